package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a networked device on this machine (127.0.0.1). It listens on UDP 9314; a discovery
 * packet (the port to answer on, 4 bytes big-endian) is answered by connecting back and sending the
 * device's 84 bytes of information. It accepts the control connection on its own port, answers each
 * heartbeat with a heartbeat, and sends each command back as a frame with status 0. It can be told
 * to go silent and to drop the link.
 */
public class VirtualRwcDevice {
    private final DatagramSocket discovery;
    private final ServerSocket control;
    private final byte[] info = new byte[84];
    /** Every packet the app sent on the control connection, header and payload. */
    public final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    private volatile boolean silent = false;
    private volatile Socket link = null;

    public VirtualRwcDevice(String uid, String name) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(loopback, 9314));
        control = new ServerSocket(0, 1, loopback);
        putInt(0, control.getLocalPort());
        putInt(4, 1);
        putInt(8, 2);
        putInt(12, 3);
        putText(16, uid);
        putText(32, "Maker");
        putText(48, "1.0");
        putText(56, name);
        thread(this::answerDiscovery);
        thread(this::serveControl);
    }

    public int port() {
        return control.getLocalPort();
    }

    public void goSilent() {
        silent = true;
    }

    public void dropLink() throws IOException {
        link.close();
    }

    public void close() throws IOException {
        discovery.close();
        control.close();
        if (link != null) {
            link.close();
        }
    }

    private void putInt(int offset, int v) {
        for (int i = 0; i < 4; i++) {
            info[offset + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    private void putText(int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, info, offset, bytes.length);
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void thread(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery() throws IOException {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[4], 4);
            discovery.receive(packet);
            byte[] d = packet.getData();
            int port = ((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
            try (Socket answer = new Socket(packet.getAddress(), port)) {
                answer.getOutputStream().write(info);
            }
        }
    }

    private void serveControl() throws IOException {
        while (true) {
            Socket socket = control.accept();
            link = socket;
            silent = false;
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] header = new byte[4];
                    in.readFully(header);
                    byte[] packet = new byte[4 + (((header[2] & 0xff) << 8) | (header[3] & 0xff))];
                    System.arraycopy(header, 0, packet, 0, 4);
                    in.readFully(packet, 4, packet.length - 4);
                    received.add(packet);
                    if (silent) {
                        continue;
                    }
                    int type = (header[0] >> 4) & 0x0f;
                    if (type == 1 && packet.length == 5 && packet[4] == 0) {
                        out.write(packet); // heartbeat
                    } else if (type == 2) {
                        int len = packet.length - 4 + 1;
                        byte[] frame = new byte[4 + len];
                        frame[0] = 0x20;
                        frame[2] = (byte) (len >> 8);
                        frame[3] = (byte) len;
                        System.arraycopy(packet, 4, frame, 5, packet.length - 4);
                        out.write(frame);
                    }
                }
            } catch (IOException e) {
                socket.close();
            }
        }
    }
}
