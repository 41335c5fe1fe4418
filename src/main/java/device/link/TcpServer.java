/*
 * Runs a listening socket whose accept thread serves one client at a time on a separate
 * ClientThread, waiting for it to finish before accepting again. Subclasses supply handleClient,
 * which is called repeatedly until it returns false or running is cleared, plus connect and
 * disconnect hooks. start binds the socket and launches the accept thread. stop closes the current
 * client, then the server socket, joining both threads.
 */
package device.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

abstract class TcpServer implements Runnable {

    /**
     * 0 asks the system for a free port.
     */
    private int port = 0;
    private ServerSocket serverSocket = null;
    private Thread acceptThread = null;
    private ClientThread clientThread = null;
    /**
     * Guards clientThread between the accept thread and stopClient.
     */
    private Object clientLock = new Object();
    /**
     * Shared with the client thread: stopClient clears it to end the client loop quietly, and a
     * client ending on its own clears it too.
     */
    private boolean running = false;

    boolean connected;

    TcpServer(int port) {
        this.port = port;
    }

    protected synchronized void start() {
        running = true;
        try {
            serverSocket = new ServerSocket(port);
            acceptThread = new Thread(this);
            acceptThread.start();
        } catch (IOException e) {}
    }

    abstract boolean handleClient(DataInputStream input, 
        DataOutputStream output);

    void stopClient() {
        running = false;
        synchronized (clientLock) {
            if (clientThread != null) {
                // Closing the socket unblocks any read in handleClient so join can return.
                clientThread.closeSocket();
                try {
                    clientThread.join();
                } catch (InterruptedException e) {}
            }
        }
    }

    protected synchronized void stop() {
        stopClient();
        if (acceptThread != null) {
            try {
                // Closing the server socket makes the blocked accept throw, which ends run.
                serverSocket.close();
            } catch (IOException e) {}
            try {
                acceptThread.join();
            } catch (InterruptedException e) {}
            serverSocket = null;
            acceptThread = null;
        }
    }

    abstract void onDisconnected();

    abstract void onConnected();

    // Serves one client at a time until the server socket is closed.
    @Override
    public void run() {
        while (true) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                synchronized (clientLock) {
                    clientThread = new ClientThread(socket);
                    clientThread.start();
                }
                try {
                    // join keeps the accept thread from taking a second client while one is
                    // served.
                    clientThread.join();
                } catch (InterruptedException e) {}
                synchronized (clientLock) {
                    clientThread = null;
                }
                socket.close();
            } catch (IOException e) {
                break;
            }
        }
    }

    private class ClientThread extends Thread 
    {
        private Socket socket = null;

        ClientThread(Socket socket) {
            this.socket = socket;
        }

        void closeSocket() {
            try {
                socket.close();
            } catch (IOException e) {}
        }

        @Override
        public void run() {
            try {
                DataInputStream input = 
                    new DataInputStream(socket.getInputStream());
                DataOutputStream output = 
                    new DataOutputStream(socket.getOutputStream());
                connected = true;
                onConnected();
                for (;;) {
                    if (!running) {
                        break;
                    }
                    if (!handleClient(input, output)) {
                        break;
                    }
                }
                connected = false;
                // running still true means the client ended by itself, so onDisconnected fires;
                // after stopClient it does not.
                if (running) {
                    running = false;
                    onDisconnected();
                }
                socket.close();
            } catch (IOException e) {}
        }
    }
    
}
