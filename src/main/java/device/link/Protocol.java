/*
 * Builds the packets sent over a device link, reads the length and type from received headers, and
 * unpacks a device's discovery answer. Every builder goes through one private method, which writes
 * the 4-byte header, copies the payload and appends the optional checksum. Received data, control
 * and event packets are accepted and dropped. Frames go to a FrameListener with a running number
 * that init sets back to zero. Discovery answers are read at fixed offsets into a map of named
 * values.
 */
package device.link;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The device's wire format. A packet is a 4-byte header and a payload: header byte 0 holds the
 * type in its high nibble (0 data, 1 control, 2 command or frame, 3 event) and the ns in its low
 * nibble, byte 1 the flags (1: the payload's last byte is the sum of the others, modulo 256), bytes
 * 2 and 3 the payload length, big-endian. Control payloads are [code, value...].
 */
abstract class Protocol extends Connection {

    /**
     * Used by decodeText for the zero-padded text fields of a discovery answer.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // frames handed on since the connection began
    private long frames = 0;

    /**
     * Sets the counter back to zero, so the next frame handed on is numbered 0.
     */
    void init() {
        frames = 0;
    }

    /**
     * Masking each byte stops sign extension, so the result is always 0 to 65535; bytes 0x01 and
     * 0x2C give 300.
     */
    static int payloadLength(byte[] header) {
        return ((header[2] & 0xff) << 8) | (header[3] & 0xff);
    }

    /**
     * The mask keeps the type in 0 to 15 even when byte 0 is negative; 0x93 (-109) shifts to -7,
     * and -7 & 0x0f gives 9.
     */
    static int packetType(byte[] header) {
        return (header[0] >> 4) & 0x0f;
    }

    // Data, control and event packets from the device have no consumer here; reading them is
    // enough to keep the link alive.
    void handleData(byte[] header, byte[] payload) {
    }

    void handleControl(byte[] header, byte[] payload) {
    }

    void handleEvent(byte[] payload) {
    }

    /**
     * A frame's payload is [status][frame bytes].
     */
    void sendFrame(byte[] payload, int size, FrameListener frameListener) {
        // With no room for a status byte, nothing is handed on and the frame number is not used
        // up.
        if (size < 1) {
            return;
        }
        // Hands on payload[1] up to size as the frame, and the status as 0 to 255; frames++ passes
        // the current count and then steps it. With size 5, four frame bytes go out, and payload
        // bytes from index size onward are never read.
        frameListener.onFrame(Arrays.copyOfRange(payload, 1, size), frames++, payload[0] & 0xff);
    }

    private static byte[] packet(int type, int ns, byte[] payload, boolean checksummed) {
        // The length in the header counts the checksum byte, so it always equals the number of
        // bytes after the header.
        int len = payload.length + (checksummed ? 1 : 0);
        byte[] packet = new byte[4 + len];
        // Type 2 with ns 3 gives 0x23.
        packet[0] = (byte) ((type << 4) | ns);
        packet[1] = (byte) (checksummed ? 1 : 0);
        // Big-endian length: 300 is written as 0x01, 0x2C.
        packet[2] = (byte) (len >> 8);
        packet[3] = (byte) len;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        if (checksummed) {
            // Sums the unsigned bytes, and the cast keeps the sum modulo 256; payload 0x10, 0xF0,
            // 0x05 sums to 261, which is stored as 0x05.
            int sum = 0;
            for (byte b : payload) {
                sum += b & 0xff;
            }
            packet[packet.length - 1] = (byte) sum;
        }
        return packet;
    }

    /**
     * Commands and frames to the device go out as type 2.
     */
    static byte[] buildPacket(int ns, byte[] data, boolean checksummed) {
        return packet(2, ns, data, checksummed);
    }

    /**
     * Control code 0 with no value.
     */
    static byte[] buildHeartbeat() {
        return packet(1, 0, new byte[] {0}, false);
    }

    /**
     * Control code 1 followed by n big-endian, so n = 5 sends 1, 0, 0, 0, 5.
     */
    static byte[] buildMaxMissed(int n) {
        byte[] value = encodeInt(n);
        return packet(1, 0, new byte[] {1, value[0], value[1], value[2], value[3]}, false);
    }

    static byte[] buildCommand(byte code, byte value) {
        return packet(1, 0, new byte[] {code, value}, false);
    }

    /**
     * Big-endian with two's complement: 0x01020304 gives 1, 2, 3, 4, and -1 gives four 0xFF bytes.
     */
    static byte[] encodeInt(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * Inverse of encodeInt; reads the four bytes starting at offset.
     */
    private static int decodeInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
            | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Stops at the first zero byte or at the end of the field, so a field filled right to its end
     * still decodes.
     */
    private static String decodeText(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, UTF8);
    }

    /**
     * The 84 bytes a device sends when it answers a discovery: control port, caps, image and
     * status (ints), then UID (16), manufacturer (16), version (8) and name (28) as zero-padded
     * UTF-8. Returns null when the UID is empty.
     */
    static HashMap<String, Object> parseDiscovery(byte[] data, String address) {
        // Read first: when the field's first byte is zero, the text is empty and no map is built.
        String uid = decodeText(data, 16, 16);
        if (uid.isEmpty()) {
            return null;
        }
        HashMap<String, Object> device = new HashMap<String, Object>();
        // data must hold all 84 bytes, or a decode throws an index exception.
        device.put("RWCDeviceAddressKey", address);
        device.put("RWCDevicePortNoKey", decodeInt(data, 0));
        device.put("RWCDeviceCapsKey", decodeInt(data, 4));
        device.put("RWCDeviceImageKey", decodeInt(data, 8));
        device.put("RWCDeviceStatusKey", decodeInt(data, 12));
        device.put("RWCDeviceUIDKey", uid);
        device.put("RWCDeviceManufacturerKey", decodeText(data, 32, 16));
        device.put("RWCDeviceVersionKey", decodeText(data, 48, 8));
        device.put("RWCDeviceNameKey", decodeText(data, 56, 28));
        return device;
    }
}
