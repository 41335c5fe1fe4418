/*
 * Tests MIDIDriver, built as a Robolectric service, through MidiRegistry and MidiClient against a
 * VirtualMidiService stub named "Synth". setUp installs the stub in a temporary folder and adds
 * the driver to the registry. It records endpoint callbacks in events and incoming messages in
 * received, then idles the main looper so the initial setup has run. The tests cover splitting and
 * joining device input into whole messages, the output format, device removal, a repeated
 * Bluetooth open, and unknown endpoints.
 */
package jp.co.solritec.MIDIClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.VirtualMidiService;

@RunWith(RobolectricTestRunner.class)
public class MIDIDriverTest {
    /**
     * Each test gets a fresh root folder for the stub, and the folder is deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private VirtualMidiService device;
    private ServiceController<MIDIDriver> controller;
    private MidiRegistry registry;
    private MidiClient client;
    private final List<byte[]> received = new ArrayList<byte[]>();
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        device = VirtualMidiService.install(folder.getRoot(), "Synth");
        controller = Robolectric.buildService(MIDIDriver.class).create();
        registry = new MidiRegistry(RuntimeEnvironment.getApplication());
        registry.addDriver(controller.get());
        client = new MidiClient(registry);
        client.listener = new ClientListener() {
            public void onEndpointsChanged() { events.add("changed"); }
            public void onInputEndpoint(HashMap<String, Object> d) { events.add("in " + d.get("MIDIEndpointUIDKey")); }
            public void onOutputEndpoint(HashMap<String, Object> d) { events.add("out " + d.get("MIDIEndpointUIDKey")); }
        };
        client.inputHandle.listener = (data, timestamp) -> received.add(data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        registry.release();
        controller.destroy();
    }

    /**
     * Each pass sleeps and then idles the looper so posted deliveries run. The final assert
     * requires the exact count, so extra messages also fail.
     */
    private void waitForMessages(int count) throws InterruptedException {
        for (int i = 0; i < 500 && received.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, received.size());
    }

    @Test
    public void deviceMessagesReachTheClientAndItsOutputReachesTheDevice() throws Exception {
        ArrayList<HashMap<String, Object>> inputs = client.inputHandle.getEndpointInfos();
        ArrayList<HashMap<String, Object>> outputs = client.outputHandle.getEndpointInfos();
        assertEquals(1, inputs.size());
        // The input UID and the output UID of the same device differ only in the last field: 1 for
        // input, 0 for output.
        assertEquals("0:Synth:1:1", inputs.get(0).get("MIDIEndpointUIDKey"));
        assertEquals("Synth", inputs.get(0).get("MIDIDeviceNameKey"));
        assertEquals("0:Synth:1:0", outputs.get(0).get("MIDIEndpointUIDKey"));

        client.inputHandle.connectEndpoint(inputs.get(0));
        client.inputHandle.open();
        // note on, a second note by running status, a SysEx split over two packets
        device.send(new byte[] {(byte) 0x91, 60, 100, 62, 90}, 2_000_000L);
        waitForMessages(2);
        device.send(new byte[] {(byte) 0xF0, 0x7E, 0x7F}, 0);
        // The 0xF7 in the second packet ends the SysEx, so the two 3-byte pieces join into the
        // single 6-byte message checked below.
        device.send(new byte[] {0x09, 0x01, (byte) 0xF7}, 0);
        waitForMessages(3);
        assertArrayEquals(new byte[] {(byte) 0x91, 60, 100}, received.get(0));
        assertArrayEquals(new byte[] {(byte) 0x91, 62, 90}, received.get(1));
        assertArrayEquals(new byte[] {(byte) 0xF0, 0x7E, 0x7F, 0x09, 0x01, (byte) 0xF7}, received.get(2));

        client.outputHandle.connectEndpoint(outputs.get(0));
        client.outputHandle.open();
        client.outputHandle.sendData(new byte[] {(byte) 0x80, 60, 0});
        // The stub receives a 12-byte block: a leading byte 1, then the note-off message, then
        // zero padding.
        assertArrayEquals(new byte[] {1, (byte) 0x80, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0}, device.received());
    }

    @Test
    public void removedDeviceTellsTheClientAndDropsTheConnection() throws Exception {
        client.inputHandle.connectEndpoint(client.inputHandle.getEndpointInfos().get(0));
        client.inputHandle.open();
        device.remove();
        // Removal is reported through the main looper, so the looper is idled before checking for
        // the change event.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("changed"));
        assertTrue(client.inputHandle.getEndpointInfos().isEmpty());

        // input for the old endpoint reaches nobody
        Intent input = new Intent("MIDIServer.INPUT");
        input.putExtra("uid", "0:Synth:1:1");
        input.putExtra("data", new byte[] {(byte) 0x90, 60, 1});
        // The broadcast is sent locally under the action MIDIServer.INPUT with the removed
        // endpoint's UID.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(input);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void deviceOpenedAgainOverBluetoothIsClosedOnce() {
        // Opening the already-known device again over Bluetooth must close the stub exactly once
        // and must not add a second endpoint.
        controller.get().connectBluetooth(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:05"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, device.closed);
        assertEquals(1, client.inputHandle.getEndpointInfos().size());
    }

    @Test
    public void unknownEndpointsAreRefusedToTheClient() {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("MIDIEndpointUIDKey", "nowhere");
        client.inputHandle.connectEndpoint(info);
        client.outputHandle.connectEndpoint(info);
        // An unknown UID still produces exactly one input callback and one output callback, in
        // that order, and nothing else.
        assertEquals(2, events.size());
        assertEquals("in nowhere", events.get(0));
        assertEquals("out nowhere", events.get(1));
    }
}
