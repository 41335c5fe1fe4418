package jp.co.solritec.USB;

import java.util.HashMap;

import jp.co.solritec.MIDIClient.MidiRegistry;

/**
 * Input-only endpoint: send, flush, open and close do nothing. The constructor adds the port as a
 * listener of its pipe.
 */
public final class UsbInputPort implements MidiRegistry.MidiEndpoint {
    private final UsbMidiInputReader pipe;
    private final String deviceName;    // デバイスのnameプロパティ

    private final String entityName;    // UI表示
    private final String endpointUid;

    public UsbInputPort( final UsbMidiInputReader pipe, String deviceName, String entityName, String uid) {
        this.pipe = pipe;
        this.deviceName = deviceName;

        this.entityName = entityName;
        this.endpointUid = uid;

        // パケット到着コールバックにリスナーをつなげる
        pipe.addListener(this);
    }

    @Override
    public HashMap<String, Object> getEndpointInfo() {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("MIDIDeviceNameKey", this.deviceName);
        ret.put("MIDIEntityNameKey", entityName);
        ret.put("MIDIEndpointUIDKey", endpointUid);
        // The index key holds the entity name, the same value as MIDIEntityNameKey.
        ret.put("MIDIEndpointIndexKey", entityName);

        return ret;
    }

    @Override
    public void send(byte[] packet) {
        // not support
    }

    public void flush() {
        // not support
    }

    @Override
    public void open() {
        // ready once set up
    }

    @Override
    public void close() {
    }

    /**
     * Stops the whole pipe, which the other cable ports of the same endpoint share.
     */
    public void releasePipe() {
        this.pipe.stop();
    }
}
