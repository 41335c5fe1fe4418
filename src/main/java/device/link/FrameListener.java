/*
 * Callback for one frame's bytes together with its nth and status values.
 */
package device.link;

public interface FrameListener {
    void onFrame(byte[] data, long nth, int status);
}
