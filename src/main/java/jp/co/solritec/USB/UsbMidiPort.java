/*
 * Turns the MIDI bytes given to send() into 4-byte USB-MIDI event packets for one cable, posting
 * each packet as a Message to the writer's Handler. That Handler queues the packets for the bulk
 * write thread. Channel messages use running status, so data bytes after one reuse its status.
 * SysEx bytes are collected and sent only when F7 arrives, split into packets of up to 3 bytes.
 * getEndpointInfo reports the names given to the constructor; open, close and flush do nothing.
 */
package jp.co.solritec.USB;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import jp.co.solritec.MIDIClient.MidiRegistry.MidiEndpoint;

public final class UsbMidiPort implements MidiEndpoint {

    private final UsbMidiOutputWriter writer;
    private final String deviceName;
    private final String entityName;
    private final String endpointUid;
    /**
     * Only its low four bits survive in header byte 0 after cable << 4 and the byte cast.
     */
    private final int cable;

    /**
     * Holds the last channel status for running status, 0x01 while a SysEx is being collected, and
     * 0 otherwise. It is kept across calls, so a message or SysEx may span several send
     * calls.
     */
    private byte runningStatus = 0;
    /**
     * Number of bytes in sysexBuffer, counting the leading F0 byte.
     */
    private int sysexLength = 0;
    /**
     * Fixed size; collection stops one short of the end so the closing F7 always has a slot.
     */
    private byte[] sysexBuffer = new byte[512];

    public UsbMidiPort(UsbMidiOutputWriter writer, String deviceName, String entityName, String endpointUid, int cable) {
        this.writer = writer;
        this.deviceName = deviceName;
        this.entityName = entityName;
        this.endpointUid = endpointUid;
        this.cable = cable;
    }

    @Override
    public HashMap<String, Object> getEndpointInfo() {
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("MIDIDeviceNameKey", deviceName);
        property.put("MIDIEntityNameKey", entityName);
        property.put("MIDIEndpointUIDKey", endpointUid);
        property.put("MIDIEndpointIndexKey", entityName);
        return property;
    }

    @Override
    public void send(byte[] bytes) {
        int inIndex = 0;
        int inLength = bytes.length;

        // Packets go through this Handler rather than straight to USB, so this method never blocks
        // on the transfer.
        Handler handler = writer.getHandler(); // bulkTransferを行うスレッドのHandlerを取得します。

        while (inLength > 0) { // 1パケット分のmidiデータ
            // Without a new status byte the last channel status is reused. Example: 90 3C 64 3E 64
            // yields packets 09 90 3C 64 and 09 90 3E 64 on cable 0.
            byte data0 = runningStatus;
            if ((bytes[inIndex] & 0x80) != 0) { // ステータスバイトであるかを判定
                data0 = bytes[inIndex++];
                --inLength;
            }

            // パケットの構築とバイトデータの切り出しをします。
            byte cin = 0;
            int consumed = 0;

            // Channel messages use the status nibble as CIN; system common messages use 0x02, 0x03
            // or 0x05 and real-time bytes use 0x0F.
            switch (data0 & 0xF0) {
                case 0x80: // Note Off
                    cin = 0x08;
                    runningStatus = data0;
                    consumed = 3;
                    break;
                case 0x90: // Note On
                    cin = 0x09;
                    runningStatus = data0;
                    consumed = 3;
                    break;
                case 0xA0: // Poly Key Pressure
                    cin = 0x0A;
                    runningStatus = data0;
                    consumed = 3;
                    break;
                case 0xB0: // CC
                    cin = 0x0B;
                    runningStatus = data0;
                    consumed = 3;
                    break;
                case 0xC0: // Program Change
                    cin = 0x0C;
                    runningStatus = data0;
                    consumed = 2;
                    break;
                case 0xD0: // Channel Pressure
                    cin = 0x0D;
                    runningStatus = data0;
                    consumed = 2;
                    break;
                case 0xE0: // Bender
                    cin = 0x0E;
                    runningStatus = data0;
                    consumed = 3;
                    break;
                case 0xF0:
                    switch (data0 & 0xFF) {
                        case 0xF0: // System Exclusive
                            // No packet is made yet; the 0x01 marker sends later data bytes to the
                            // default branch (0x01 & 0xF0 is 0), where they are stored.
                            runningStatus = 0x01;
                            sysexLength = 0;
                            sysexBuffer[sysexLength++] = data0;
                            break;
                        case 0xF1: // MTC Quarter Frame
                        case 0xF3: // Song Select
                            cin = 0x02;
                            consumed = 2;
                            break;
                        case 0xF2: // Song Position
                            cin = 0x03;
                            consumed = 3;
                            break;
                        // Dropped without a packet, and runningStatus stays unchanged.
                        case 0xF4: // (Undefined)
                        case 0xF5: // (Undefined)
                            break;
                        case 0xF6: // Tune Request
                            cin = 0x05;
                            consumed = 1;
                            break;
                        case 0xF7: // End of Exclusive
                            // A SysEx cut short by another message is dropped here, so an F7 sends
                            // only the SysEx it ends, and an F7 on its own sends nothing.
                            if (runningStatus != 0x01) sysexLength = 0;
                            // With running status cleared, data bytes after a SysEx are skipped
                            // until a new status byte arrives.
                            runningStatus = 0x00;
                            if (sysexLength > 0) {
                                int sysexIndex = 0;
                                // Example: F0 7E 7F 09 01 plus F7 gives 6 bytes, sent as CIN 4 (F0
                                // 7E 7F) then CIN 7 (09 01 F7). With 5 bytes, CIN 6 carries the
                                // last two.
                                sysexBuffer[sysexLength++] = (byte) 0xF7;
                                while (sysexLength > 0) {
                                    byte[] sysexData = new byte[4];
                                    if (sysexLength > 3) {
                                        sysexData[0] = (byte) ((cable << 4) | 0x04);
                                        sysexData[1] = sysexBuffer[sysexIndex++];
                                        sysexData[2] = sysexBuffer[sysexIndex++];
                                        sysexData[3] = sysexBuffer[sysexIndex++];
                                    } else if (sysexLength == 3) {
                                        sysexData[0] = (byte) ((cable << 4) | 0x07);
                                        sysexData[1] = sysexBuffer[sysexIndex++];
                                        sysexData[2] = sysexBuffer[sysexIndex++];
                                        sysexData[3] = sysexBuffer[sysexIndex++];
                                    } else if (sysexLength == 2) {
                                        sysexData[0] = (byte) ((cable << 4) | 0x06);
                                        sysexData[1] = sysexBuffer[sysexIndex++];
                                        sysexData[2] = sysexBuffer[sysexIndex++];
                                        sysexData[3] = 0;
                                    } else if (sysexLength == 1) {
                                        sysexData[0] = (byte) ((cable << 4) | 0x05);
                                        sysexData[1] = sysexBuffer[sysexIndex++];
                                        sysexData[2] = 0;
                                        sysexData[3] = 0;
                                    }
                                    handler.sendMessage(Message.obtain(handler, 0, sysexData));
                                    // Goes below 0 after the final short packet, hence the reset
                                    // after the loop.
                                    sysexLength -= 3;
                                }
                                sysexLength = 0;
                            }
                            break;
                        case 0xF8: // Clock
                        case 0xFA: // Start
                        case 0xFB: // Continue
                        case 0xFC: // Stop
                        case 0xFE: // Active Sensing
                        case 0xFF: // System Reset
                            // Real-time bytes leave runningStatus alone, so a clock inside a SysEx
                            // is sent at once and collection goes on.
                            cin = 0x0F;
                            consumed = 1;
                            break;
                        case 0xF9: // (Undefined)
                        case 0xFD: // (Undefined)
                            break;
                    }
                    break;
                default:
                    // Data bytes without a channel status: collected inside SysEx, skipped otherwise.
                    if (runningStatus > 0 && sysexLength < (sysexBuffer.length - 1)) {
                        sysexBuffer[sysexLength++] = bytes[inIndex];
                    }
                    ++inIndex;
                    --inLength;
                    break;
            }

            if (consumed > 0) {
                // Create an event packet and queue it for send.
                byte[] packet = new byte[4];
                // Header byte is cable in the high nibble, CIN in the low; cable 1 with a Note On
                // gives 0x19.
                packet[0] = (byte) ((cable << 4) | cin);
                packet[1] = data0;

                // Depending on size configure the remaining bytes.
                if (consumed == 1) {
                    packet[2] = 0;
                    packet[3] = 0;
                } else if (consumed == 2) {
                    packet[2] = bytes[inIndex++];
                    --inLength;
                    packet[3] = 0;
                } else {
                    packet[2] = bytes[inIndex++];
                    --inLength;
                    packet[3] = bytes[inIndex++];
                    --inLength;
                }

                // Each packet is its own Message, and the Handler's thread queues them in the
                // order posted.
                handler.sendMessage(Message.obtain(handler, 0, packet));
            }
        }
    }

    @Override
    public void close() {
    }

    public void flush() {
    }

    @Override
    public void open() {
        // ready once set up
    }

    /**
     * Blocks until the writer's thread has ended.
     */
    public void stopWriter() {
        writer.stop();
    }
}
