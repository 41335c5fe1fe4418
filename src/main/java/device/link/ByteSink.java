/*
 * Receives blocks of bytes as a buffer plus a valid count, and can be flushed.
 */
package device.link;

public interface ByteSink {
    public void write(byte[] data, int size);
    public void flush();
}
