/*
 * Reads USB-MIDI event packets from a bulk IN endpoint on a background thread that the constructor
 * starts. Each decoded MIDI message goes to the callback together with the MidiEndpoint whose
 * listeners index equals the packet's cable number. The thread regroups raw reads into whole
 * 4-byte packets and decodes channel and system messages by their first MIDI byte. It collects
 * SysEx per cable until an end packet arrives. stop() clears the running flag, interrupts the
 * thread and blocks until it exits.
 */
package jp.co.solritec.USB;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.solritec.MIDIClient.MidiRegistry.MidiEndpoint;

public final class UsbMidiInputReader {
    
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private final PacketCallback callback;

    /**
     * Null after stop(), so later stop() calls return at once.
     */
    private BulkReadThread readThread = null;

    /**
     * Entry i receives messages from cable i, so the order of addListener calls decides the
     * mapping; packets on a cable with no entry yet are dropped.
     */
    List<MidiEndpoint> listeners = null;

    /**
     * Called on the read thread with a fresh array per message and a millisecond timestamp derived
     * from System.nanoTime.
     */
    public interface PacketCallback {
        void onPacket(MidiEndpoint midiEndpoint, byte[] packet, long timestamp);
    }
    
    /**
     * パケット読み込みスレッド
     */
    final class BulkReadThread extends Thread {

        /**
         * Read from the outer endpoint field during construction, so endpoint must be assigned
         * before this thread is created.
         */
        private final int packetSize = endpoint.getMaxPacketSize();
        private final byte[] packetBuffer = new byte[packetSize];

        /**
         * Twice the packet size because at most 3 leftover bytes remain from the previous read,
         * plus one read of up to packetSize.
         */
        private final byte[] accumulator = new byte[packetSize * 2];
        /**
         * Holds the whole packets to parse, so the accumulator can shift its leftover bytes
         * without overwriting them.
         */
        private final byte[] alignedBuffer = new byte[packetSize * 2];
        private int accumulated = 0;

        /**
         * One buffer per cable number 0 to 15, the full range of the 4-bit cable field; each grows
         * on demand.
         */
        private final byte[][] sysexBuffers = new byte[16][512];
        /**
         * Bytes collected so far per cable; reset to 0 only after an end packet has been
         * delivered.
         */
        private final int[] sysexLengths = new int[16];

        /**
         * While true, run sleeps in one-second steps instead of reading; interruptRead clears it.
         */
        volatile boolean paused = false;
        volatile boolean running = true;

        /**
         * Grows the buffer to double its size or to the needed length, whichever is larger.
         * Example: 510 bytes held and 3 more arrive, 513 > 512, so the buffer becomes 1024 bytes.
         */
        private void appendSysex(int cable, byte[] source, int offset, int count) {
            int length = sysexLengths[cable];
            if (length + count > sysexBuffers[cable].length) {
                sysexBuffers[cable] = Arrays.copyOf(sysexBuffers[cable], Math.max(sysexBuffers[cable].length * 2, length + count));
            }
            System.arraycopy(source, offset, sysexBuffers[cable], length, count);
            sysexLengths[cable] = length + count;
        }

        void parsePackets(byte[] packetsArray, int packetsLength) {

            // One timestamp is shared by every message in this batch.
            long timestamp = System.nanoTime() / 1000000;

            // run passes only multiples of 4, so each step reads one whole packet: byte 0 holds
            // cable and CIN, bytes 1 to 3 the MIDI data.
            int numPackets = packetsLength / 4;
            int packetIndex = 0;
            while (numPackets > 0) {
                byte[] message = null;
                int messageLength = 0;

                // Decoding goes by the first MIDI byte, not the CIN; data bytes below 0x80 match
                // no case and leave messageLength at 0.
                byte byte0 = packetsArray[packetIndex + 1];

                switch (byte0 & 0xF0) {
                    case 0x80:	// Note Off
                    case 0x90:	// Note On
                    case 0xA0:	// Poly Key Pressure
                    case 0xB0:	// CC
                    case 0xE0:	// Bender
                        messageLength = 3;
                        break;
                    case 0xC0:	// Program Change
                    case 0xD0:	// Channel Pressure
                        messageLength = 2;
                        break;
                    case 0xF0:		// System
                        switch (byte0 & 0xFF) {
                            case 0xF8:	// Timing Clock
                            case 0xFA:	// Start
                            case 0xFB:	// Continue
                            case 0xFC:	// Stop
                            case 0xFE:	// Active Sensing
                            case 0xFF:	// Reset
                                messageLength = 1;
                                break;
                            case 0xF1:	// MTC Quarter Frame
                                messageLength = 2;
                                break;
                            case 0xF3:	// Song Select
                                messageLength = 2;
                                break;
                            case 0xF2:	// Song Position
                                messageLength = 3;
                                break;
                            case 0xF6:	// Tune Request
                                messageLength = 1;
                                break;
                            // System Exclusive and undefined messages:
                            // handled below by the packet's CIN.
                            case 0xF0:
                            case 0xF4:	// (Undefined System Common)
                            case 0xF5:	// (Undefined System Common)
                            case 0xF7:	// End of Exclusive
                            case 0xF9:	// (Undefined Real Time)
                            case 0xFD:	// (Undefined Real Time)
                                break;
                        }
                        break;
                }

                // Cable number from the high nibble, 0 to 15, which indexes both sysexBuffers and
                // listeners.
                final int cable = (packetsArray[packetIndex + 0] & 0xF0) >> 4;
                // Fixed-length messages are copied at their true length, dropping the packet's
                // padding bytes.
                if (messageLength > 0) {
                    message = new byte[messageLength];
                    System.arraycopy(packetsArray, packetIndex + 1, message, 0, message.length);

                    if (cable < listeners.size())
                        callback.onPacket(listeners.get(cable), message, timestamp);

                } else {
                    // Messages without a fixed length are routed by the CIN in the low nibble. A
                    // start or continue packet appends 3 bytes. An end packet appends its last 1
                    // to 3 bytes, delivers everything collected and resets the cable. Example: CIN
                    // 4 with F0 7E 7F, then CIN 6 with 09 F7, delivers 5 bytes.
                    switch (packetsArray[packetIndex + 0] & 0x0F) {
                        case 0x04:		// SysEx Starts or Continues: 3byte
                            appendSysex(cable, packetsArray, packetIndex + 1, 3);
                            break;
                        case 0x05:		// SysEx Ends with 1byte, Single byte system common message
                            appendSysex(cable, packetsArray, packetIndex + 1, 1);

                            // A copy is delivered so the cable's buffer can be reused for the next
                            // SysEx.
                            message = new byte[sysexLengths[cable]];
                            System.arraycopy(sysexBuffers[cable], 0, message, 0, message.length);
                            if (cable < listeners.size())
                                callback.onPacket(listeners.get(cable), message, timestamp);

                            sysexLengths[cable] = 0;
                            break;
                        case 0x06:		// SysEx Ends with 2byte
                            appendSysex(cable, packetsArray, packetIndex + 1, 2);

                            message = new byte[sysexLengths[cable]];
                            System.arraycopy(sysexBuffers[cable], 0, message, 0, message.length);
                            if (cable < listeners.size())
                                callback.onPacket(listeners.get(cable), message, timestamp);

                            sysexLengths[cable] = 0;
                            break;
                        case 0x07:		// SysEx Ends with 3byte
                            appendSysex(cable, packetsArray, packetIndex + 1, 3);

                            message = new byte[sysexLengths[cable]];
                            System.arraycopy(sysexBuffers[cable], 0, message, 0, message.length);
                            if (cable < listeners.size())
                                callback.onPacket(listeners.get(cable), message, timestamp);

                            sysexLengths[cable] = 0;
                            break;
                        // Single bytes with a known length were already delivered above; undefined
                        // ones reaching here are dropped.
                        case 0x0F:		// Single Byte
                            break;
                    }
                }
                numPackets--;
                packetIndex += 4;
            }
        }

        @Override
        public void run() {
            while (running) {
                while (paused) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                // Waits up to 100 ms; a timeout or error returns 0 or less and the loop retries,
                // so running is rechecked at least that often.
                final int packetByteNum = connection.bulkTransfer(endpoint, packetBuffer, packetSize, 100);
                if (packetByteNum <= 0)
                    continue;

                // Appends after any leftover bytes, since a read need not end on a packet
                // boundary.
                System.arraycopy(packetBuffer, 0, accumulator, accumulated, packetByteNum);
                accumulated += packetByteNum;
                if (accumulated >= 4) {
                    // Example: 3 leftover bytes plus a 62-byte read give 65, so 64 bytes are
                    // parsed and 1 byte moves to the front.
                    int aligned = accumulated / 4 * 4;
                    // Copied out before the leftover shift, which would otherwise overwrite the
                    // start of the data about to be parsed.
                    System.arraycopy(accumulator, 0, alignedBuffer, 0, aligned);
                    int leftover = accumulated - aligned;
                    if (leftover > 0) {
                        System.arraycopy(accumulator, aligned, accumulator, 0, leftover);
                        accumulated = leftover;
                    } else {
                        accumulated = 0;
                    }
                    parsePackets(alignedBuffer, aligned);
                }
            }
        }
    }
    
    /**
     * Reading starts at once; messages that arrive before any listener is added are dropped.
     */
    public UsbMidiInputReader(UsbDeviceConnection connection, UsbEndpoint endpoint, PacketCallback callback) {
        // Ports are added from the caller's thread while the read thread already delivers.
        this.listeners = new CopyOnWriteArrayList<MidiEndpoint>();
        this.connection = connection;
        this.endpoint = endpoint;
        this.callback = callback;
        // endpoint must already be set here because the thread's field initialisers read its max
        // packet size.
        readThread = new BulkReadThread();
        readThread.setPriority(Thread.NORM_PRIORITY + 3);
        readThread.start();
    }

    /**
     * 読み込みスレッドの停止
     */
    public void stop() {
        if (readThread == null)
            return;

        // The loop ends at its next check of running, after any bulkTransfer in progress returns
        // within its 100 ms timeout.
        readThread.running = false;
        interruptRead();
        // Polls every 100 ms; interrupts of the calling thread are swallowed so stop always waits
        // for the thread to end.
        while (readThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        readThread = null;
    }

    public void addListener(MidiEndpoint midiEndpoint) {
        listeners.add(midiEndpoint);
    }

    /**
     * Clears paused first so the paused loop exits when the interrupt wakes its sleep; readThread
     * is non-null only until stop() completes.
     */
    public void interruptRead() {
        readThread.paused = false;
        readThread.interrupt();
    }


}
