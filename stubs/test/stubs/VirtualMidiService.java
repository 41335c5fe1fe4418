package stubs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for Android's MIDI system service (IMidiManager) and one virtual MIDI device with one
 * input and one output port, so that the real MidiManager, MidiDevice and ports run under
 * Robolectric. What the device sends travels through a FIFO to the app's MidiOutputPort; what the
 * app sends to the device's input port lands in a file.
 */
public class VirtualMidiService implements InvocationHandler {
    public final MidiDeviceInfo info;
    private final File fromDevice;
    private final File toDevice;
    private final List<Closeable> openFiles = new ArrayList<Closeable>();
    private final List<MidiDeviceInfo> devices = new ArrayList<MidiDeviceInfo>();
    private IMidiDeviceListener listener;
    /** The Bluetooth MIDI device the app asked to open last. */
    public BluetoothDevice openedBluetoothDevice;
    /** How many times the app closed an opened device. */
    public int closed;
    private final IMidiDeviceServer server;
    // the app's side of the FIFO, to see what it has not read yet
    private FileInputStream pending;

    /** Registers the service; the device is present from the start. Call before the driver is created. */
    public static VirtualMidiService install(File dir, String product) throws Exception {
        VirtualMidiService service = new VirtualMidiService(dir, product);
        IMidiManager manager = (IMidiManager) Proxy.newProxyInstance(IMidiManager.class.getClassLoader(),
                new Class<?>[] {IMidiManager.class}, service);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, manager);
        return service;
    }

    private VirtualMidiService(File dir, String product) throws Exception {
        fromDevice = new File(dir, "from-device");
        toDevice = new File(dir, "to-device");
        if (new ProcessBuilder("mkfifo", fromDevice.getPath()).start().waitFor() != 0) {
            throw new IOException("mkfifo failed");
        }
        toDevice.createNewFile();
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 7, 1, 1, new String[] {"in"}, new String[] {"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        devices.add(info);
        server = (IMidiDeviceServer) Proxy.newProxyInstance(IMidiDeviceServer.class.getClassLoader(),
                new Class<?>[] {IMidiDeviceServer.class}, this);
    }

    /** The device sends MIDI bytes: one packet as the MIDI service frames it. */
    public void send(byte[] midi, long timestampNanos) throws IOException {
        byte[] packet = new byte[midi.length + 9];
        packet[0] = 1;
        System.arraycopy(midi, 0, packet, 1, midi.length);
        for (int i = 0; i < 8; i++) {
            packet[midi.length + 1 + i] = (byte) (timestampNanos >> (8 * i));
        }
        try (FileOutputStream out = new FileOutputStream(fromDevice)) {
            out.write(packet);
        }
        // a FIFO keeps no packet boundaries: wait until the port has read this one
        for (int i = 0; i < 500 && pending != null && pending.available() > 0; i++) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** All the packets the app has sent to the device's input port. */
    public byte[] received() throws IOException {
        return Files.readAllBytes(toDevice.toPath());
    }

    public void remove() throws Exception {
        devices.remove(info);
        listener.onDeviceRemoved(info);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "getDevices":
        case "getDevicesForTransport":
            // Both calls give every device whatever transport is asked for, while the real service
            // filters by transport.
            return devices.toArray(new MidiDeviceInfo[0]);
        case "registerListener":
            listener = (IMidiDeviceListener) args[1];
            return null;
        case "openBluetoothDevice":
            // The real service connects over Bluetooth LE; here the device is only recorded.
            openedBluetoothDevice = (BluetoothDevice) args[1];
            // fall through: it opens as the virtual device
        case "openDevice":
            ((IMidiDeviceOpenCallback) args[2]).onDeviceOpened(server, new Binder());
            return null;
        case "closeDevice":
            // Only counted; the files opened for the device's ports stay open.
            closed++;
            return null;
        case "getDeviceInfo":
            return info;
        case "openInputPort":
            FileOutputStream in = new FileOutputStream(toDevice, true);
            openFiles.add(in);
            return in.getFD();
        case "openOutputPort":
            // read-write, so opening the FIFO does not wait for a writer and reads block for data
            RandomAccessFile out = new RandomAccessFile(fromDevice, "rw");
            openFiles.add(out);
            pending = new FileInputStream(out.getFD());
            return out.getFD();
        case "asBinder":
            return new Binder();
        default:
            return null;
        }
    }
}
