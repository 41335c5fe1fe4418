/*
 * Keeps one TCP connection to a device on a background worker thread and reports its life through
 * onConnected, onConnectFailed and onLost. connect starts the worker, which connects and then
 * calls readPacket in a loop until a read fails or closeConnection stops it. A heartbeat thread
 * runs beside the read loop, and closing the socket is how it ends the loop. send writes through
 * the worker, so data sent before the socket opens or after teardown is dropped.
 */
package device.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

abstract class Connection {

    /**
     * Seconds; multiplied by 1000 for Socket.connect, so 5 gives 5000 ms.
     */
    protected int connectTimeout = 5;
    /**
     * Heartbeats allowed without an incoming packet; zero or less turns heartbeats off entirely.
     */
    protected int maxMissed = 3;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int seconds) {
        connectTimeout = seconds;
    }

    private InetSocketAddress address = null;
    private Socket socket = null;
    private ConnectThread worker = null;
    private volatile boolean running = false;
    private volatile boolean connected = false;

    protected synchronized void connect(String server, int port) {
        running = true;
        address = new InetSocketAddress(server, port);
        socket = new Socket();
        worker = new ConnectThread();
        worker.start();
    }

    synchronized void send(byte[] data) {
        if (worker != null) {
            worker.write(data);
        }
    }

    abstract boolean readPacket(DataInputStream input);

    public int getMaxMissed() {
        return maxMissed;
    }

    /**
     * Also tells the device the new limit in a packet; without an open socket only the local value
     * changes.
     */
    public void setMaxMissed(int maxMissed) {
        this.maxMissed = maxMissed;
        this.send(Protocol.buildMaxMissed(maxMissed));
    }

    /**
     * Clearing running first lets the worker end without calling onLost; closing the socket
     * unblocks its pending read, and join waits until its cleanup is done.
     */
    protected synchronized void closeConnection() {
        running = false;
        if (worker != null) {
            try {
                socket.close();
            } catch (IOException e) {}
            try {
                worker.join();
            } catch (InterruptedException e) {}
            socket = null;
            worker = null;
        }
    }

    abstract void onLost();

    abstract void onConnected();

    abstract void onConnectFailed();

    private class ConnectThread extends Thread 
    {
        private DataInputStream input = null;
        private DataOutputStream output = null;

        /**
         * Synchronized so heartbeats and sends from other threads do not interleave their bytes;
         * write errors are ignored.
         */
        synchronized void write(byte[] data) {
            if (output == null) {
                return;
            }
            if (data == null) {
                return;
            }
            try {
                output.write(data);
            } catch (IOException e) {}
        }

        @Override
        public void run() {
            try {
                socket.connect(address, connectTimeout * 1000);
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                onConnectFailed();
                return;
            }
            // connected gates the heartbeat and stays true only while the read loop runs.
            connected = true;
            onConnected();
            HeartbeatThread heartbeat = new HeartbeatThread(this);
            heartbeat.start();
            for (;;) {
                if (!running) {
                    break;
                }
                if (!readPacket(input)) {
                    break;
                }
                // Any complete packet counts as proof of life and clears the miss count.
                heartbeat.resetMissed();
            }
            heartbeat.requestStop();
            connected = false;
            // running is still true only when the connection dropped on its own, so onLost fires
            // for losses but not after closeConnection.
            if (running) {
                running = false;
                onLost();
            }
            try {
                heartbeat.join();
            } catch (InterruptedException e) {}
            input = null;
            output = null;
            try {
                socket.close();
            } catch (IOException e) {}
        }
    }

    // Sends a heartbeat every second and closes the socket once more than
    // maxMissed heartbeats went by without a packet being read.
    private class HeartbeatThread extends Thread 
    {
        private ConnectThread owner = null;
        private volatile boolean running = true;
        // reset by the worker while this thread counts
        private final AtomicInteger missedCount = new AtomicInteger();

        public HeartbeatThread(ConnectThread owner) {
            this.owner = owner;
        }

        public void requestStop() {
            running = false;
        }

        public void resetMissed() {
            missedCount.set(0);
        }

        @Override
        public void run() {
            long lastBeat = System.currentTimeMillis();

            // Wakes every 100 ms so requestStop takes effect quickly, but beats only once at least
            // 1000 ms have passed.
            while (running) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
                long now = System.currentTimeMillis();
                if (now - lastBeat < 1000) {
                    continue;
                }
                lastBeat = now;
                if (!connected) {
                    continue;
                }
                if (maxMissed <= 0) {
                    continue;
                }
                owner.write(Protocol.buildHeartbeat());
                // With maxMissed 3 and no packets, the count reaches 4 on the fourth beat, about
                // four seconds in, and the socket is closed.
                if (missedCount.incrementAndGet() > maxMissed) {
                    try {
                        socket.close();
                    } catch (IOException e) {}
                    break;
                }
            }
            owner = null;
        }
    }

}
