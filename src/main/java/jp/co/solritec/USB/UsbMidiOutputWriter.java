/*
 * Sends queued byte arrays to a USB bulk OUT endpoint from a background thread that the
 * constructor starts. Producers post byte[] Messages to the Handler from getHandler(); its
 * callback adds them to a queue under that queue's lock and interrupts the thread so it skips its
 * idle sleep. The thread takes one array per loop, splits it into max-packet-size chunks and waits
 * for each chunk's UsbRequest to complete before sending the next. stop() ends the loop and blocks
 * until the thread exits.
 */
package jp.co.solritec.USB;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public final class UsbMidiOutputWriter {
    
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;

    private BulkWriteThread writeThread = null;
    /**
     * Shared by the Handler's thread and the write thread; each access locks on it.
     */
    private final Queue<byte[]> pendingQueue = new LinkedList<byte[]>();
    /**
     * Queue size seen just before the last poll; 0 means nothing was found and the thread may
     * idle.
     */
    private int pendingCount = 0;
    

    /**
     * Created along with the writer, so it is bound to the constructing thread's Looper, and
     * handleMessage runs on that thread.
     */
    final private Handler handler = new Handler(new Handler.Callback() {
        @Override
        synchronized public boolean handleMessage(Message msg) {
            if (msg.obj instanceof byte[]) {

                byte[] midiData = (byte[])msg.obj;
                // Add data and wakeup writing thread
                synchronized (pendingQueue) {
                    pendingQueue.add(midiData);
                }
                // The interrupt wakes an idle sleep, or sets the flag that the later
                // Thread.interrupted check sees, so new data skips the 100 ms idle.
                if (writeThread != null && writeThread.running)
                    writeThread.interrupt();

                return true;
            }
            // Other message payloads are left to default Handler handling.
            return false;
        }
    });
    
    /**
     * パケット書き込みスレッド
     */
    final private class BulkWriteThread extends Thread {

        private final int packetSize = endpoint.getMaxPacketSize();
        private final byte[] packetBuffer = new byte[packetSize];

        private int chunkLength = 0;
        private byte[] currentData = null;
        private int remaining = 0;
        /**
         * Created on the first data and reused for every chunk; closed when run ends.
         */
        private UsbRequest request = null;
        
        volatile boolean paused = false;
        volatile boolean running = true;
        
        @Override
        public void run() {

            while (running) {

                int timeout = 0;
                currentData = null;

                synchronized (pendingQueue) {
                    pendingCount = pendingQueue.size();
                    if (pendingCount > 0) {
                        currentData = pendingQueue.poll();
                    }
                }

                if (currentData != null) {
                    
                    remaining = currentData.length;

                    if(request == null){
                        request = new UsbRequest();
                        request.initialize(connection, endpoint);
                    }

                    // Example with packetSize 64 and 130 bytes: chunks of 64, 64 and 130 % 64 = 2
                    // bytes.
                    for (int offset = 0; offset < remaining; offset += packetSize) {
                        if ((offset + packetSize) > remaining)
                            chunkLength = remaining % packetSize;
                        else
                            chunkLength = packetSize;

                        // copy chunk into reusable buffer
                        System.arraycopy(currentData, offset, packetBuffer, 0, chunkLength);

                        // write packet
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            // Retries until the request is accepted or running is cleared. The
                            // wait loop after it keeps the next copy into packetBuffer from
                            // overwriting a chunk still in flight.
                            while (running && (!request.queue(ByteBuffer.wrap(packetBuffer, 0, chunkLength)))) { }
                        } else {
                            while (running && (!request.queue(ByteBuffer.wrap(packetBuffer), chunkLength))) { }
                        }
                        // Block until this request has completed.
                        while (running && (!request.equals(connection.requestWait()))) { }
                    }
                }

                // Idle briefly when nothing was queued, then wait while paused.
                if (pendingCount == 0 && !Thread.interrupted())
                    timeout = 100;
                else if (paused == true)
                    timeout = 1000;

                // Sleeps 100 ms when idle, and while paused keeps sleeping in one-second steps
                // until interruptWrite clears it; an interrupt ends a sleep early.
                while (timeout > 0) {
                    try {
                        Thread.sleep(timeout);
                    } catch (InterruptedException e) {
                    }
                    timeout = paused == true ? 1000 : 0;
                }
            }
                
            if(request != null)
                request.close();
        }
    }
    
    /**
     * endpoint must be assigned before the thread is created, since its field initialisers read
     * the max packet size.
     */
    public UsbMidiOutputWriter(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        writeThread = new BulkWriteThread();
        writeThread.start();
    }

    public Handler getHandler() {
        return handler;
    }

    public void stop() {
        if(writeThread == null)
            return;
        
        // Also ends the queue and wait loops, which stop retrying once running is false.
        writeThread.running = false;
        interruptWrite();
        while(writeThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        writeThread = null;
    }

    /**
     * Clears paused so a paused sleep loop ends after the interrupt; writeThread is non-null only
     * until stop() completes.
     */
    public void interruptWrite() {
        writeThread.paused = false;
        writeThread.interrupt();
    }

}
