package device.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.VirtualRwcDevice;

public class RemoteDeviceTest {
    private VirtualRwcDevice device;
    /**
     * A copy-on-write list lets the test thread scan the events while callbacks are still adding
     * entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final RemoteDevice connection = new RemoteDevice();

    @Before
    public void setUp() throws Exception {
        // This is set before any link object exists, so discovery broadcasts reach the stub on
        // loopback.
        System.setProperty("device.link.broadcast", "127.0.0.1");
        device = new VirtualRwcDevice("UID-1", "Mixer");
        connection.listener = new DeviceListener() {
            public void onConnected(HashMap<String, Object> settings) { events.add("connected " + settings.get("RWCDeviceNameKey")); }
            public void onDisconnected(HashMap<String, Object> settings) { events.add("closed"); }
            public void onConnectFailed(HashMap<String, Object> settings) { events.add("connectfailed"); }
        };
        connection.controller.frameListener = (data, nth, status) -> events.add("frame " + Arrays.toString(data) + " " + nth + " " + status);
    }

    @After
    public void tearDown() throws Exception {
        connection.disconnect();
        device.close();
    }

    /**
     * Polls up to 600 times, 10 ms apart, for about six seconds. It then asserts, so a timeout
     * fails the test instead of hanging.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private HashMap<String, Object> settings(int port) {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("RWCDeviceAddressKey", "127.0.0.1");
        settings.put("RWCDevicePortNoKey", String.valueOf(port));
        settings.put("RWCDeviceNameKey", "Mixer");
        return settings;
    }

    /**
     * Returns true if any packet the stub received equals the given bytes exactly. The arguments
     * are ints narrowed to bytes, so values such as 0x20 can be written plainly.
     */
    private boolean received(int... packet) {
        for (byte[] p : device.received) {
            byte[] expected = new byte[packet.length];
            for (int i = 0; i < packet.length; i++) {
                expected[i] = (byte) packet[i];
            }
            if (Arrays.equals(expected, p)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void discoveryReportsEachAnsweringDeviceOncePerBroadcast() throws Exception {
        List<HashMap<String, Object>> found = new CopyOnWriteArrayList<HashMap<String, Object>>();
        DiscoveryServer server = new DiscoveryServer();
        server.listener = found::add;
        server.broadcast();
        waitFor(() -> found.size() == 1);
        HashMap<String, Object> info = found.get(0);
        // The record built from one device's answer has nine keys. The port comes back in the same
        // form as device.port().
        assertEquals(9, info.size());
        assertEquals("127.0.0.1", info.get("RWCDeviceAddressKey"));
        assertEquals(device.port(), info.get("RWCDevicePortNoKey"));
        assertEquals("UID-1", info.get("RWCDeviceUIDKey"));
        assertEquals("Mixer", info.get("RWCDeviceNameKey"));
        assertEquals("Maker", info.get("RWCDeviceManufacturerKey"));
        assertEquals("1.0", info.get("RWCDeviceVersionKey"));
        assertEquals(3, info.get("RWCDeviceStatusKey"));
        // A second broadcast reports the same device again, so answers are not merged across
        // broadcasts.
        server.broadcast();
        waitFor(() -> found.size() == 2);
        server.destroy();
    }

    @Test
    public void commandsGoOutAndFramesComeBackCountedFromConnect() throws Exception {
        connection.connect(settings(device.port()));
        waitFor(() -> events.contains("connected Mixer"));
        connection.controller.send(new byte[] {0x0A, 0x0B});
        // Frames are numbered from 0 after the connect, so the reply to the second command is
        // numbered 1.
        waitFor(() -> events.contains("frame [10, 11] 0 0"));
        // The command goes out as a 4-byte header followed by its two payload bytes. Bytes 2 and 3
        // of the header hold the payload length, here 2.
        assertTrue(received(0x20, 0, 0, 2, 0x0A, 0x0B));
        connection.controller.send(new byte[] {0x0C});
        waitFor(() -> events.contains("frame [12] 1 0"));

        connection.setMaxMissed(5);
        connection.receiver.sendCommand(2);
        // Both setMaxMissed and sendCommand must put their own packet on the wire, so the test
        // waits until the stub has seen both.
        waitFor(() -> received(0x10, 0, 0, 5, 1, 0, 0, 0, 5) && received(0x10, 0, 0, 2, 11, 2));

        connection.disconnect();
        device.dropLink();
        Thread.sleep(100);
        // A deliberate disconnect followed by the stub dropping the link adds no "closed" event.
        // The 100 ms pause gives any late callback time to show up in this list.
        assertEquals(Arrays.asList("connected Mixer", "frame [10, 11] 0 0", "frame [12] 1 0"), events);
    }

    @Test
    public void silentDeviceIsDroppedAfterTheMissedHeartbeats() throws Exception {
        connection.connect(settings(device.port()));
        waitFor(() -> events.contains("connected Mixer"));
        connection.setMaxMissed(1);
        // With a limit of one missed heartbeat, the link still survives 2.5 s while the stub keeps
        // answering.
        Thread.sleep(2500); // heartbeats are answered: the link stays
        assertEquals(1, events.size());
        device.goSilent();
        waitFor(() -> events.contains("closed"));
        // Dropping the device also clears the connection's settings.
        assertNull(connection.settings);
    }

    @Test
    public void closedPortGivesConnectFailed() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there. A connect to that port is therefore refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        connection.connect(settings(closedPort));
        waitFor(() -> events.contains("connectfailed"));
    }

    @Test
    public void packetsCarryLengthAndChecksumAndNamelessDiscoveryIsNoDevice() {
        // Type 3 with payload {1, 2} becomes a 7-byte packet. Its length field, bytes 2 and 3 read
        // big-endian, is 3 because it counts the trailing checksum byte as well as the payload.
        assertArrayEquals(new byte[] {0x23, 1, 0, 3, 1, 2, 3}, Protocol.buildPacket(3, new byte[] {1, 2}, true));
        byte[] header = {0x21, 0, 0x01, 0x02};
        assertEquals(2, Protocol.packetType(header));
        // The length field 0x01 0x02 reads as 1 × 256 + 2 = 258.
        assertEquals(258, Protocol.payloadLength(header));
        // A blank 84-byte discovery answer parses to null rather than to a device.
        assertNull(Protocol.parseDiscovery(new byte[84], "127.0.0.1"));
    }
}
