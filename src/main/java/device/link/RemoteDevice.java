/*
 * Ties a device connection to its two data channels and reports connection events to a
 * DeviceListener. connect resets any previous session, starts the receive and send servers, then
 * opens the control connection from the settings map. Each incoming packet is a 4-byte header
 * followed by a payload whose length the header gives, routed by packet type.
 */
package device.link;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

public class RemoteDevice extends Protocol {

    public HashMap<String, Object> settings = null;
    public DeviceListener listener = null;

    public final CommandSender controller;
    public final ReceiveChannel receiver;
    public final SendChannel sender;

    private byte[] header = new byte[4];
    /**
     * Largest payload accepted; a longer length ends the connection.
     */
    private byte[] payload = new byte[32 * 1024];

    public RemoteDevice() {
        init();
        controller = new CommandSender(this);
        receiver = new ReceiveChannel(this);
        sender = new SendChannel(this);
    }

    /**
     * read may return fewer bytes than asked, so this loops; false on end of stream or error.
     */
    private boolean readFully(DataInputStream input, byte[] data, int len) {
        int pos = 0;
        int remaining = len;
        while (remaining > 0) {
            int n;
            try {
                n = input.read(data, pos, remaining);
            } catch (IOException e) {
                return false;
            }
            if (n < 0) {
                return false;
            }
            pos += n;
            remaining -= n;
        }
        return true;
    }

    public void connect(HashMap<String, Object> settings) {
        reset();
        this.settings = settings;
        // Without settings the listener is told of failure with null and nothing starts.
        if (settings == null) {
            onConnectFailed();
            return;
        }
        receiver.start();
        sender.start();
        connect(settings.get("RWCDeviceAddressKey").toString(), 
            Integer.parseInt(settings.get("RWCDevicePortNoKey").toString()));
    }

    @Override
    boolean readPacket(DataInputStream input) {
        // Without a listener the read loop stops, ending the connection.
        if (listener == null) {
            return false;
        }
        if (!readFully(input, header, header.length)) {
            return false;
        }
        int len = payloadLength(header);
        if (len > payload.length) {
            return false;
        }
        if (!readFully(input, payload, len)) {
            return false;
        }
        // Other types are read and dropped without closing the connection.
        switch (packetType(header)) {
        case 0:
            handleData(header, payload);
            break;
        case 1:
            handleControl(header, payload);
            break;
        case 2:
            controller.dispatch(payload, len);
            break;
        case 3:
            handleEvent(payload);
            break;
        }
        return true;
    }

    @Override
    void onLost() {
        if (listener != null) {
            listener.onDisconnected(settings);
        }
        // Cleared only after the listener has seen which device was lost.
        settings = null;
    }

    @Override
    void onConnected() {
        if (listener != null) {
            listener.onConnected(settings);
        }
    }

    @Override
    void onConnectFailed() {
        if (listener != null) {
            listener.onConnectFailed(settings);
        }
        settings = null;
    }

    /**
     * Unlike reset, also drops the listener, so later events go unreported.
     */
    public void disconnect() {
        reset();
        listener = null;
    }

    public void reset() {
        closeConnection();
        receiver.stop();
        sender.stop();
        settings = null;
        init();
    }

}
