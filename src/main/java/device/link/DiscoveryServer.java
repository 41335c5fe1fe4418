/*
 * Finds devices on the local network: broadcast sends the port of a TCP listener in a UDP
 * datagram, and each answering device connects back and sends an 84-byte reply. The accept loop
 * hands each connection to its own thread, which parses the reply together with the peer's
 * address. A device is reported to the listener unless one with the same RWCDeviceUIDKey was
 * already seen since the last broadcast. devices is shared by these handler threads and guarded by
 * its own monitor.
 */
package device.link;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

public class DiscoveryServer extends Thread {

    private ServerSocket serverSocket = null;
    private Vector<HashMap<String, Object>> devices = 
        new Vector<HashMap<String, Object>>();
    public DiscoveryListener listener = null;

    public DiscoveryServer() {
        try {
            // Port 0 lets the system pick a free port, which broadcast then announces; if binding
            // fails no accept thread is started.
            serverSocket = new ServerSocket(0);
            start();
        } catch (IOException e) {}
    }

    /**
     * The system property device.link.broadcast points discovery elsewhere, such as 127.0.0.1.
     */
    public InetAddress broadcastAddress() throws UnknownHostException {
        return InetAddress.getByName(System.getProperty("device.link.broadcast", "255.255.255.255"));
    }

    // Announces our listening port; devices answer by connecting back to it.
    public void broadcast() {
        synchronized (devices) {
            // Starting a new round forgets earlier answers, so every device is reported again.
            devices.clear();
        }
        byte[] data = Protocol.encodeInt(serverSocket.getLocalPort());
        try {
            InetAddress broadcastAddress = broadcastAddress();
            DatagramPacket packet = new DatagramPacket(data, data.length, 
                broadcastAddress, 9314);
            try (DatagramSocket socket = new DatagramSocket()) {
                // setBroadcast is needed for the socket to send to a broadcast address.
                socket.setBroadcast(true);
                socket.send(packet);
            }
        } catch (IOException e) {}
    }

    /**
     * Closing the server socket makes accept throw, which ends run.
     */
    public void destroy() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {}
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                // Each client gets its own thread so a slow reply does not hold up other devices.
                Thread t = new Thread(new ClientHandler(this, socket));
                t.start();
            } catch (IOException e) {
                break;
            }
        }
    }

    private class ClientHandler implements Runnable {
        
        private DiscoveryServer server = null;
        private Socket socket = null;

        public ClientHandler(DiscoveryServer server, Socket socket) {
            this.server = server;
            this.socket = socket;
        }

        /**
         * Scan and insertion happen under one lock so two handlers with the same UID cannot both
         * add it; the listener is called outside the lock.
         */
        void handleDevice(HashMap<String, Object> device) {
            String newUid = device.get("RWCDeviceUIDKey").toString();
            synchronized (server.devices) {
                HashMap<String, Object> v;
                for (int i = 0; i < server.devices.size(); ++i) {
                    v = server.devices.elementAt(i);
                    String uid = v.get("RWCDeviceUIDKey").toString();
                    if (newUid.equals(uid)) {
                        return;
                    }
                }
                server.devices.addElement(device);
            }
            if (server.listener != null) {
                server.listener.onDeviceFound(device);
            }
        }

        @Override
        public void run() {
            try {
                // The 84 bytes may arrive in several reads; all of them are waited for.
                byte[] data = new byte[84];
                DataInputStream input = 
                    new DataInputStream(socket.getInputStream());
                input.readFully(data);
                HashMap<String, Object> device = Protocol.parseDiscovery(
                    data, socket.getInetAddress().getHostAddress());
                // A null result means the reply was rejected, and nothing is recorded.
                if (device != null) {
                    handleDevice(device);
                }
                socket.close();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
            server = null;
            socket = null;
        }
    }

}
