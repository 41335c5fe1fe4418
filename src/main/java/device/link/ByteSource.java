/*
 * Supplies bytes by filling the caller's buffer and returning how many it filled.
 */
package device.link;

public interface ByteSource {
    public int read(byte[] data);
}
