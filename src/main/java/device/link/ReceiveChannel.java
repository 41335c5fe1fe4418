/*
 * Accepts the device's incoming data stream on a local TCP port and passes it to a ByteSink in
 * whole 4-byte words. sendCommand goes over the main device connection instead.
 */
package device.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ReceiveChannel extends TcpServer {

    private WeakReference<RemoteDevice> device = null;
    public ByteSink listener = null;
    private byte[] buffer = new byte[4096 * 2];
    private int pending = 0;

    ReceiveChannel(RemoteDevice device) {
        super(0);
        this.device = new WeakReference<RemoteDevice>(device);
    }

    public void sendCommand(int cmd) {
        device.get().send(Protocol.buildCommand(
            (byte) 11, (byte) cmd));
    }

    @Override
    boolean handleClient(DataInputStream input, DataOutputStream output) {
        if (listener == null) {
            return false;
        }
        int len;
        
        try {
            // Reads after any carried-over bytes, so they join the new data.
            len = input.read(buffer, pending, buffer.length - pending);
        } catch (IOException e) {
            return false;
        }
        if (len < 0) {
            return false;
        }
        // Hand on whole 4-byte words only; leftover bytes move to the front
        // of the buffer for the next read.
        len += pending;
        // Example: 2 bytes pending and 11 read give len 13, size 12 handed on, and 1 byte moved to
        // the front.
        int size = len / 4 * 4;
        if (len / 4 > 0) {
            listener.write(buffer, size);
        }
        pending = len % 4;
        if (pending > 0) {
            for (int i = 0; i < pending; ++i) {
                buffer[i] = buffer[size + i];
            }
        }
        return true;
    }

    @Override
    void onDisconnected() {
        if (listener != null) {
            listener.flush();
        }
    }

    @Override
    void onConnected() {
        // Drops leftovers from a previous client so they do not prefix the new stream.
        pending = 0;
    }

}
