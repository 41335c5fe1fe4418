/*
 * Finds USB audio interfaces of subclass 3 on attached devices, opens them, and exposes each bulk
 * endpoint's cables as MidiRegistry ports: one UsbMidiInputReader per IN endpoint shared by
 * UsbInputPort objects, one UsbMidiOutputWriter per OUT endpoint shared by UsbMidiPort objects.
 * Devices enter setupDevice through onDeviceAttached, from start or from the base class's
 * permission broadcast, and leave through onDeviceDetached and closeDevice. Three maps keyed by
 * UsbDevice hold the shared state between onCreate and onDestroy. Clients bind, call
 * registerReceivers, query ports through the MidiDriverListener methods and receive MIDIServer.*
 * local broadcasts.
 */
package jp.co.solritec.USB;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.solritec.MIDIClient.MidiRegistry;

/**
 * Bound service that turns USB MIDI Streaming interfaces into MidiRegistry endpoints. Per device it
 * keeps one connection and sets of input and output ports, keyed by the UsbDevice, and reports
 * changes with MIDIServer.* intents.
 */
public class UsbHostMidiDriver extends UsbDriverService implements UsbMidiInputReader.PacketCallback, MidiRegistry.MidiDriverListener{

    // セットアップされたデバイスのコネクション
    private Map<UsbDevice, UsbDeviceConnection> connections = null;
    // セットアップされたデバイスのインプット・ポート
    private Map<UsbDevice, Set<MidiRegistry.MidiEndpoint>> inputs = null;
    // セットアップされたデバイスのアウトプット・ポート
    private Map<UsbDevice, Set<MidiRegistry.MidiEndpoint>> outputs = null;

    /**
     * Set by registerReceivers and never cleared; start and stop do nothing until then, so a
     * client that never calls registerReceivers gets no devices.
     */
    private boolean started = false;

    /**
     * Service (local binder)
     */
    public class DriverBinder extends Binder {
        /**
         * Clients in the same process get the service object itself and call its methods directly.
         */
        public UsbHostMidiDriver getService() { return UsbHostMidiDriver.this; };
    }

    private final IBinder binder = new DriverBinder();

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    // vendor:product:interface:index:type:direction:cable 形式のUID
    private String endpointUid( UsbDevice device, UsbInterface usbIf, UsbEndpoint point, int index, int cable ) {
        // Example: vendor 1234, product 5678, interface 0, second endpoint (index 1), bulk type 2,
        // IN direction 128, cable 3 gives "1234:5678:0:1:2:128:3"; index counts within one
        // direction's endpoint list, so an IN and an OUT endpoint can share an index and differ
        // only by direction.
        return String.valueOf(device.getVendorId()) + ":"
            + String.valueOf(device.getProductId()) + ":"
            + String.valueOf(usbIf.getId()) + ":"
            + String.valueOf(index) + ":"
            + String.valueOf(point.getType()) + ":"
            + String.valueOf(point.getDirection()) + ":"
            + String.valueOf(cable);
    }

    private void notifyRemoved( Set<MidiRegistry.MidiEndpoint> ins, Set<MidiRegistry.MidiEndpoint> outs ) {
        if( ins != null ) {
            // UIDs go into a set, so duplicates collapse before being sent as a String array.
            final Intent intent = new Intent("MIDIServer.REMOVE_IN");
            Set<String> uids = new HashSet<String>();
            for( MidiRegistry.MidiEndpoint p : ins ) {
                uids.add(p.getEndpointInfo().get("MIDIEndpointUIDKey").toString());
            }
            String[] ret = new String[uids.size()];
            uids.toArray(ret);
            intent.putExtra("uids", ret);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        if( outs != null ) {
            final Intent intent = new Intent("MIDIServer.REMOVE_OOT");
            Set<String> uids = new HashSet<String>();
            for( MidiRegistry.MidiEndpoint p : outs ) {
                uids.add(p.getEndpointInfo().get("MIDIEndpointUIDKey").toString());
            }
            String[] ret = new String[uids.size()];
            uids.toArray(ret);
            intent.putExtra("uids", ret);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // REMOVE is sent after the per-direction broadcasts, even when both sets are null.
        final Intent intent = new Intent("MIDIServer.REMOVE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void notifyAdded() {
        // Sent after every onDeviceAttached, whether or not setupDevice created any port.
        final Intent intent = new Intent("MIDIServer.ADD");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected int getCableCount(UsbDeviceConnection conn, UsbEndpoint point) {
        int ret = 0;

        // Asks for 16 bytes of the descriptor addressed to this endpoint and takes byte 12 as the
        // cable count only when more than 12 bytes came back.
        final byte[] desc = new byte[16];
        // GET_DESCRIPTOR (ENDPOINT)
        if( conn.controlTransfer( UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN
                            , 6
                            , 0x500 | point.getAddress()
                            , 0
                            , desc, desc.length, 2000 ) > 12 ) {
            ret = desc[12];
        }

        // The count is clamped to 1..16: a short or failed transfer or a zero byte gives 1, a
        // negative byte such as 0xF0 (-16) also gives 1, and 20 gives 16, so every endpoint yields
        // at least one port.
        ret = Math.max(ret, 1);
        ret = Math.min(ret, 16);

        return ret;
    }

    // ---------------------------------------------------------------------------------
    // UsbMidiInputReader.PacketCallback
    // ---------------------------------------------------------------------------------
    // MIDI Input
    @Override
    public void onPacket(MidiRegistry.MidiEndpoint p, byte[] packet, long timestamp) {
        // Each packet becomes one MIDIServer.INPUT broadcast naming its port by UID, with the raw
        // bytes and the reader's timestamp.
        final Intent intent = new Intent("MIDIServer.INPUT");
        intent.putExtra("uid", p.getEndpointInfo().get("MIDIEndpointUIDKey").toString());
        intent.putExtra("data", packet);
        intent.putExtra("msec", timestamp);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------
    // MidiRegistry.MidiDriverListener
    // ---------------------------------------------------------------------------------
    @Override
    public Set<MidiRegistry.MidiEndpoint> getOutputEndpoints() {
        // Collects every device's output ports into a new set, so changing the result does not
        // touch the outputs map.
        Set<MidiRegistry.MidiEndpoint> ret = new HashSet<>();
        for( Set<MidiRegistry.MidiEndpoint> set : outputs.values() ) {
            if( set == null )
                continue;

            ret.addAll(set);
        }

        return ret;
    }

    @Override
    public synchronized ArrayList<HashMap<String, Object>> getOutputEndpointInfos() {
        // Each info map comes from the port's getEndpointInfo; null sets and null ports are
        // skipped.
        ArrayList<HashMap<String, Object>> ret = new ArrayList<>();
        for( Set<MidiRegistry.MidiEndpoint> set : outputs.values() ) {
            if( set == null )
                continue;

            for( MidiRegistry.MidiEndpoint p : set ) {
                if( p == null )
                    continue;

                ret.add(p.getEndpointInfo());
            }
        }

        return ret;
    }

    @Override
    public MidiRegistry.MidiEndpoint findOutputEndpoint(HashMap<String, Object> properties ) {
        // Compares the wanted UID string with each port's UID value and returns the first match in
        // map iteration order, or null when no output port has it; properties must contain the UID
        // key.
        String uid = properties.get("MIDIEndpointUIDKey").toString();
        for( Set<MidiRegistry.MidiEndpoint> set : outputs.values() ) {
            if( set == null )
                continue;

            for( MidiRegistry.MidiEndpoint p : set ) {
                if( p == null )
                    continue;

                if( uid.equals(p.getEndpointInfo().get("MIDIEndpointUIDKey")) ) {
                    return p;
                }
            }
        }

        return null;
    }

    @Override
    public Set<MidiRegistry.MidiEndpoint> getInputEndpoints() {
        // Same flattening as getOutputEndpoints, over the inputs map.
        Set<MidiRegistry.MidiEndpoint> ret = new HashSet<>();
        for( Set<MidiRegistry.MidiEndpoint> set : inputs.values() ) {
            if( set == null )
                continue;

            ret.addAll(set);
        }

        return ret;
    }

    @Override
    public synchronized ArrayList<HashMap<String, Object>> getInputEndpointInfos() {
        ArrayList<HashMap<String, Object>> ret = new ArrayList<>();
        for( Set<MidiRegistry.MidiEndpoint> set : inputs.values() ) {
            if( set == null )
                continue;

            for( MidiRegistry.MidiEndpoint p : set ) {
                if( p == null )
                    continue;

                ret.add(p.getEndpointInfo());
            }
        }

        return ret;
    }

    @Override
    public MidiRegistry.MidiEndpoint findInputEndpoint(HashMap<String, Object> properties) {
        // Mirrors findOutputEndpoint over input ports.
        String uid = properties.get("MIDIEndpointUIDKey").toString();
        for( Set<MidiRegistry.MidiEndpoint> set : inputs.values() ) {
            if( set == null )
                continue;

            for( MidiRegistry.MidiEndpoint p : set ) {
                if( p == null )
                    continue;

                if( uid.equals(p.getEndpointInfo().get("MIDIEndpointUIDKey")) ) {
                    return p;
                }
            }
        }

        return null;
    }

    // ---------------------------------------------------------------------------------
    // UsbDriverService callback
    // ---------------------------------------------------------------------------------
    @Override
    protected synchronized void onDeviceAttached(UsbDevice device) {
        // synchronized on the service, so setup cannot interleave with closeDevice or the
        // synchronized endpoint info queries.
        setupDevice(device);
        notifyAdded();
    }

    @Override
    protected synchronized void onDeviceDetached(UsbDevice device) {
        // 通知用に、閉じる前のポートを取っておく。
        Set<MidiRegistry.MidiEndpoint> ins = inputs.get(device);
        // closeDevice removes both entries, so they must be read first; either may be null for a
        // device without ports in that direction.
        Set<MidiRegistry.MidiEndpoint> outs = outputs.get(device);

        closeDevice(device);
        notifyRemoved(ins, outs);
    }

    protected synchronized void closeDevice(UsbDevice device) {
        // Output ports stop their writers and input ports release their pipe before the connection
        // is closed.
        Set<MidiRegistry.MidiEndpoint> set = outputs.get(device);
        if( set != null ) {
            for( MidiRegistry.MidiEndpoint p : set ) {
                if( p == null )
                    continue;
                ((UsbMidiPort) p).stopWriter();
            }
        }
        outputs.remove(device);
        
        set = inputs.get(device);
        if( set != null ) {
            for( MidiRegistry.MidiEndpoint p : set ) {
                if( p == null )
                    continue;
                ((UsbInputPort) p).releasePipe();
            }
        }
        // releasePipe is called once per port, so a pipe shared by several cables gets several
        // stop calls.
        inputs.remove(device);

        UsbDeviceConnection conn = connections.get(device);
        if( conn != null)
            conn.close();

        // Entries are removed even when absent, so closing an unknown device does nothing.
        connections.remove(device);
    }

    // デバイスをセットアップする
    protected synchronized void setupDevice(UsbDevice device) {
        // Device class 0 means the class is given per interface; a device declaring a class at
        // device level is skipped entirely.
        if(device.getDeviceClass() != 0 ) {
            return;
        }

        int interfaceCount = device.getInterfaceCount();
        for (int num = 0; num < interfaceCount; ++num) {
            UsbInterface usbIf = device.getInterface(num);
            // Audioクラス、サブクラス 3 (MIDI Streaming) のみ扱う
            if(!(matchesValue(usbIf.getInterfaceClass(),     UsbConstants.USB_CLASS_AUDIO) &&
                matchesValue(usbIf.getInterfaceSubclass(),  3))) {
                continue;
            }

            List<UsbEndpoint> point_ins = this.getEndpoints( usbIf, UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK );
            List<UsbEndpoint> point_outs = this.getEndpoints( usbIf, UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK );
            if( point_ins.size() == 0 && point_outs.size() == 0 )
                continue;

            // インプット・ポートもアウトプット・ポートも持たないAudio Interfaceは
            // このケースを処理せずに、すぐに次のエントリを処理する。

            UsbDeviceConnection conn = connections.get(device);
            // The connection is opened once per device and reused by later interfaces; if opening
            // fails, this interface is skipped and the next matching one tries again.
            if( conn == null ) {
                conn = openDevice(device);
                if( conn == null )
                    continue;

                connections.put(device, conn);
            }

            // Falls back to the system device name when there is no product string.
            String deviceName = readProductString(conn);
            if( deviceName == null )
                deviceName = device.getDeviceName();

            // An interface that can't be claimed gives no ports.
            if(!conn.claimInterface(usbIf, true))
            {
                conn.releaseInterface(usbIf);
                continue;
            }

            // 1つのAudioInterfaceが1つ以上のポートを持っている場合に、
            // すべてのMIDIポートを一旦、1つのセットにまとめてから、
            // 1つのデバイスエントリとしてinputs, outputsに格納する。
            // 0個のポートを持つInterfaceのケースはここでは扱われない。
            if( point_ins.size() > 0 ) {
                // Starting from the device's current set lets a second matching interface add to
                // the first one's ports instead of replacing them.
                Set<MidiRegistry.MidiEndpoint> ins = inputs.get(device);
                int n;
                for( n = 0; n < point_ins.size(); ++n ) {
                    UsbEndpoint point = point_ins.get(n);

                    // パイプ・リーダーは1端点につき1つ。
                    UsbMidiInputReader pipe = new UsbMidiInputReader(conn, point, this);
                    // All cables of this endpoint share the reader built above; each UsbInputPort
                    // adds itself to it as a listener.
                    int cableCount = this.getCableCount(conn, point);
                    for( int k = 0; k < cableCount; ++k ) {
                        String name = deviceName;
                        // Example: device "Synth" with two IN endpoints of two cables each gives
                        // "Synth #1 (1)", "Synth #1 (2)", "Synth #2 (1)" and "Synth #2 (2)"; with
                        // one endpoint and one cable the name is just "Synth".
                        if( point_ins.size() > 1 ) {
                            // エンドポイントが複数あるときはエンドポイント番号を表示。
                            name += " #" + (n + 1);
                        }
                        if( cableCount > 1 ) {
                            // 1端点(パイプ)を複数ケーブルで共有しているときはケーブル番号を表示。
                            name += " (" + (k + 1) + ")";
                        }

                        // n and k keep UIDs distinct within this interface and direction, and
                        // since only vendor, product and descriptor values go in, the UID repeats
                        // when the same model is attached again.
                        String uid = endpointUid(device, usbIf, point, n, k);
                        UsbInputPort port = new UsbInputPort(pipe, deviceName, name, uid);

                        if( ins == null ) {
                            ins = new HashSet<>();
                        }

                        ins.add(port);
                    }
                }

                // ins is non-null here because every endpoint yields at least one cable.
                inputs.put(device, ins);
            }

            if( point_outs.size() > 0 ) {
                Set<MidiRegistry.MidiEndpoint> outs = outputs.get(device);
                int n;
                for( n = 0; n < point_outs.size(); ++n ) {
                    UsbEndpoint point = point_outs.get(n);

                    // ライターは1端点につき1つ。
                    UsbMidiOutputWriter writer = new UsbMidiOutputWriter(conn, point);
                    int cableCount = this.getCableCount(conn, point);
                    for( int k = 0; k < cableCount; ++k ) {
                        String name = deviceName;
                        if( point_outs.size() > 1 ) {
                            // エンドポイントが複数あるときはエンドポイント番号を表示。
                            name += " #" + (n + 1);
                        }
                        if( cableCount > 1 ) {
                            // 1端点(パイプ)を複数ケーブルで共有しているときはケーブル番号を表示。
                            name += " (" + (k + 1) + ")";
                        }

                        String uid = endpointUid(device, usbIf, point, n, k);
                        // Unlike input ports, each output port receives its cable number k, while
                        // all cables share one writer.
                        UsbMidiPort port = new UsbMidiPort(writer, deviceName, name, uid, k);

                        if( outs == null ) {
                            outs = new HashSet<>();
                        }

                        outs.add(port);
                    }
                }
                outputs.put(device, outs);
            }
        }
    }

    public void registerReceivers() {
        // started must be set before start runs, since start returns at once while it is false.
        started = true;
        // Receivers are registered before scanning, so a permission requested by start comes back
        // to a registered receiver.
        registerAttachReceiver();
        registerDetachReceiver();
        registerPermissionReceiver();

        start();
    }

    // ---------------------------------------------------------------------------------
    // Service implement
    // ---------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        // The maps exist only from here until onDestroy; the listener and callback methods
        // dereference them without a null check.
        connections = new HashMap<>();
        inputs = new HashMap<>();
        outputs = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps attach or permission broadcasts from setting up devices during
        // teardown.
        unregisterReceivers();
        // Devices still set up are closed, with their pipes and writers.
        stop();

        // stop has closed each device holding a connection; clearing drops entries left for any
        // other device.
        connections.clear();
        inputs.clear();
        outputs.clear();
        connections = null;
        inputs = null;
        outputs = null;
    }

    // ---------------------------------------------------------------------------------
    // Driver implement
    // ---------------------------------------------------------------------------------
    @Override
    public void start() {
        if( !started )
            return;

        // Devices already permitted are set up now; the rest are set up later when the permission
        // broadcast reports a grant.
        List<UsbDevice> devices = this.getDeviceList();
        for( int n = 0; n < devices.size(); ++n ) {
            UsbDevice device = devices.get(n);
            if( device == null )
                continue;

            if( this.hasPermission(device) ) {
                this.onDeviceAttached(device);
            }
            else {
                this.requestPermission(device);
            }
        }
    }

    @Override
    public void stop() {
        if( !started )
            return;

        // closeDevice() が connections を変更するため、キーのコピーを走査する
        for( UsbDevice device : new ArrayList<>(connections.keySet()) ) {
            if( device == null )
                continue;

            // Going through onDeviceDetached means each device also sends its removal broadcasts;
            // only devices holding a connection are visited.
            this.onDeviceDetached(device);
        }
    }
}
