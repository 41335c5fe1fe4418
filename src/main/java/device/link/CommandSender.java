/*
 * Builds command packets for the owning device's connection and hands incoming frames to
 * frameListener through the device. The device is held weakly, so this sender does not keep it
 * alive.
 */
package device.link;

import java.lang.ref.WeakReference;

public class CommandSender {

    private WeakReference<RemoteDevice> device = null;
    private boolean checksummed = false;
    public FrameListener frameListener = null;

    CommandSender(RemoteDevice device) {
        this.device = new WeakReference<RemoteDevice>(device);
    }

    public void send(byte[] data) {
        sendPacket(data, 0);
    }

    void dispatch(byte[] data, int size) {
        if (frameListener != null) {
            device.get().sendFrame(data, size, frameListener);
        }
    }

    public void sendPacket(byte[] data, int ns) {
        // ns must lie in 0 to 15; other values, like null or empty data, drop the packet without
        // notice.
        if (ns < 0 || ns >= 16) {
            return;
        }
        if (data == null || data.length <= 0) {
            return;
        }
        device.get().send(Protocol.buildPacket(ns, data, checksummed));
    }
}
