package stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

/**
 * Stand-in for a USB MIDI device under Robolectric: one interface of class audio, subclass 3 (MIDI
 * streaming), with a bulk IN and a bulk OUT endpoint that carry a given number of cables. The two
 * shadows below answer the connection's descriptor requests for it, hand what it sends to bulk
 * reads, and keep what the app writes to it. Register them with {@code @Config(shadows = ...)}.
 */
public class VirtualUsbMidiDevice {
    static VirtualUsbMidiDevice current;

    public final UsbDevice device;
    private final String product;
    private final int cables;
    private final UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    private final BlockingQueue<byte[]> toApp = new LinkedBlockingQueue<byte[]>();
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();

    /** A MIDI device, or with midi false a device whose only interface is of another class. */
    public VirtualUsbMidiDevice(String product, int cables, boolean midi) {
        this.product = product;
        this.cables = cables;
        UsbInterface usbIf = midi ? new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0)
                : new UsbInterface(1, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        usbIf.setEndpoints(new Parcelable[] {in, new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbIf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", product, "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, true, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        current = this;
    }

    /** The device sends USB-MIDI packets (4 bytes each). */
    public void send(int... packets) {
        byte[] data = new byte[packets.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) packets[i];
        }
        toApp.add(data);
    }

    /** What the app has written to the device so far. */
    public synchronized byte[] received() {
        return fromApp.toByteArray();
    }

    private synchronized void write(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        fromApp.write(data, 0, data.length);
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowConnection extends ShadowUsbDeviceConnection {
        final BlockingQueue<UsbRequest> done = new LinkedBlockingQueue<UsbRequest>();

        @Implementation
        protected byte[] getRawDescriptors() {
            // Only length, type and iProduct are set; a device returns its full descriptors,
            // configurations included, not an otherwise zeroed 18-byte device descriptor.
            byte[] descriptor = new byte[18];
            descriptor[0] = 18;
            descriptor[1] = 1;
            descriptor[15] = 2; // iProduct
            return descriptor;
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Request type, request, index and length are ignored; only the descriptor type in
            // value's high byte picks an answer, and any other type gives -1.
            if ((value >> 8) == 3) { // string descriptor: the product name
                byte[] text = current.product.getBytes(StandardCharsets.UTF_16LE);
                buffer[0] = (byte) (text.length + 2);
                buffer[1] = 3;
                System.arraycopy(text, 0, buffer, 2, text.length);
                return text.length + 2;
            }
            if ((value >> 8) == 5) { // endpoint descriptor with its class-specific part
                buffer[0] = 7;
                buffer[1] = 5;
                buffer[2] = (byte) value;
                buffer[7] = 5;
                buffer[8] = 0x25;
                buffer[12] = (byte) current.cables;
                return 16;
            }
            return -1;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                current.write(ByteBuffer.wrap(buffer, 0, length));
                return length;
            }
            try {
                // A timeout of 0 returns at once here, whereas on a device 0 waits without end.
                byte[] data = current.toApp.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) {
                    return -1;
                }
                System.arraycopy(data, 0, buffer, 0, data.length);
                return data.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Implementation
        @Override
        protected UsbRequest requestWait() {
            try {
                // Gives null after 100 ms if nothing has completed; the real call blocks until a
                // request completes.
                return done.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    @Implements(UsbRequest.class)
    public static class ShadowRequest extends ShadowUsbRequest {
        @org.robolectric.annotation.RealObject UsbRequest request;
        private ShadowConnection connection;

        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = (ShadowConnection) org.robolectric.shadow.api.Shadow.extract(connection);
            return true;
        }

        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer) {
            // Every queued buffer is taken as written to the device and completed at once,
            // whatever the endpoint's direction.
            current.write(buffer);
            connection.done.add(request);
            return true;
        }

        @Implementation
        @Override
        protected void close() {
        }
    }
}
