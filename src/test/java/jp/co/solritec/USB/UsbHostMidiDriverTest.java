/*
 * Tests UsbHostMidiDriver under Robolectric against VirtualUsbMidiDevice, whose shadows stand in
 * for the USB connection and request classes. start adds the device to the shadow UsbManager with
 * or without permission, then builds the service, the registry and the client. It registers the
 * driver and its receivers and idles the looper so the device setup runs. The tests cover
 * converting USB-MIDI packets to and from MIDI bytes, one endpoint per cable, detaching,
 * permission grants, reader threads stopping on destroy, and devices without a MIDI interface.
 */
package jp.co.solritec.USB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.solritec.MIDIClient.ClientListener;
import jp.co.solritec.MIDIClient.MidiClient;
import jp.co.solritec.MIDIClient.MidiRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.VirtualUsbMidiDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VirtualUsbMidiDevice.ShadowConnection.class, VirtualUsbMidiDevice.ShadowRequest.class})
public class UsbHostMidiDriverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VirtualUsbMidiDevice usb;
    private ServiceController<UsbHostMidiDriver> controller;
    private MidiRegistry registry;
    private MidiClient client;
    private final List<byte[]> received = new ArrayList<byte[]>();
    private int changes;

    // The client's listener is set before the receivers are registered, so the first setup already
    // counts as a change; the first test expects 1.
    private void start(VirtualUsbMidiDevice device, boolean permitted) {
        usb = device;
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device.device, permitted);
        controller = Robolectric.buildService(UsbHostMidiDriver.class).create();
        registry = new MidiRegistry(app);
        client = new MidiClient(registry);
        client.listener = new ClientListener() {
            public void onEndpointsChanged() { changes++; }
            public void onInputEndpoint(HashMap<String, Object> d) { }
            public void onOutputEndpoint(HashMap<String, Object> d) { }
        };
        client.inputHandle.listener = (data, timestamp) -> received.add(data);
        registry.addDriver(controller.get());
        controller.get().registerReceivers();
        idle();
    }

    @After
    public void tearDown() {
        registry.release();
        // The service is stopped before it is destroyed.
        controller.get().stop();
        controller.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // The names are sorted so the order in which endpoints are listed does not matter.
    private List<Object> names(List<HashMap<String, Object>> infos, String key) {
        List<Object> names = new ArrayList<Object>();
        for (HashMap<String, Object> info : infos) {
            names.add(info.get(key));
        }
        names.sort(null);
        return names;
    }

    @Test
    public void midiStreamingInterfaceCarriesMessagesBothWaysUntilDetached() throws Exception {
        start(new VirtualUsbMidiDevice("Synth", 1, true), true);
        ArrayList<HashMap<String, Object>> inputs = client.inputHandle.getEndpointInfos();
        ArrayList<HashMap<String, Object>> outputs = client.outputHandle.getEndpointInfos();
        assertEquals(Arrays.asList("Synth"), names(inputs, "MIDIEntityNameKey"));
        assertEquals(Arrays.asList("4660:22136:1:0:2:128:0"), names(inputs, "MIDIEndpointUIDKey"));
        // The input and output UIDs differ only in their sixth field, 128 for input and 0 for
        // output. The last field is the cable number, starting at 0.
        assertEquals(Arrays.asList("4660:22136:1:0:2:0:0"), names(outputs, "MIDIEndpointUIDKey"));
        assertEquals(1, changes);

        client.inputHandle.connectEndpoint(inputs.get(0));
        client.inputHandle.open();
        // Each 4-byte USB-MIDI packet starts with the cable number in the high nibble and the code
        // index in the low nibble. 0x09 carries a note-on, and 0x04 carries three bytes of a SysEx
        // that starts or continues. 0x06 ends a SysEx with two bytes, here 0x03 0xF7, followed by
        // one pad byte. The SysEx pieces join into one 8-byte message.
        usb.send(0x09, 0x90, 60, 100, 0x04, 0xF0, 0x7E, 0x7F, 0x04, 0x09, 0x01, 0x02, 0x06, 0x03, 0xF7, 0);
        waitFor(() -> received.size() == 2);
        assertArrayEquals(new byte[] {(byte) 0x90, 60, 100}, received.get(0));
        assertArrayEquals(new byte[] {(byte) 0xF0, 0x7E, 0x7F, 0x09, 0x01, 0x02, 0x03, (byte) 0xF7}, received.get(1));

        client.outputHandle.connectEndpoint(outputs.get(0));
        client.outputHandle.open();
        client.outputHandle.sendData(new byte[] {(byte) 0x91, 60, 100, 62, 90});
        client.outputHandle.sendData(new byte[] {(byte) 0xF0, 0x7E, 0x7F, 0x09, 0x01, (byte) 0xF7});
        idle();
        // Running status is expanded, so each note gets its own 0x09 packet with status 0x91. The
        // 6-byte SysEx splits into a 0x04 packet with three bytes and a 0x07 packet that ends it
        // with three bytes.
        byte[] expected = {0x09, (byte) 0x91, 60, 100, 0x09, (byte) 0x91, 62, 90,
                0x04, (byte) 0xF0, 0x7E, 0x7F, 0x07, 0x09, 0x01, (byte) 0xF7};
        waitFor(() -> usb.received().length >= expected.length);
        assertArrayEquals(expected, usb.received());

        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, usb.device);
        // Detaching removes every endpoint and counts as the second change.
        app.sendBroadcast(detached);
        idle();
        assertTrue(client.inputHandle.getEndpointInfos().isEmpty());
        assertTrue(client.outputHandle.getEndpointInfos().isEmpty());
        assertEquals(2, changes);
    }

    @Test
    public void eachCableIsAnEndpointOfItsOwn() throws Exception {
        start(new VirtualUsbMidiDevice("Synth", 2, true), true);
        ArrayList<HashMap<String, Object>> inputs = client.inputHandle.getEndpointInfos();
        // With two cables, the entity names get the suffixes (1) and (2).
        assertEquals(Arrays.asList("Synth (1)", "Synth (2)"), names(inputs, "MIDIEntityNameKey"));
        HashMap<String, Object> second = new HashMap<String, Object>();
        second.put("MIDIEndpointUIDKey", "4660:22136:1:0:2:128:1");
        client.inputHandle.connectEndpoint(second);
        client.inputHandle.open();
        // The first byte 0x19 puts the second note on cable 1, the only connected endpoint. The
        // pause and idle that follow show that the cable 0 note is not delivered late.
        usb.send(0x09, 0x90, 1, 1, 0x19, 0x90, 2, 2);
        waitFor(() -> received.size() == 1);
        Thread.sleep(50);
        idle();
        assertEquals(1, received.size());
        assertArrayEquals(new byte[] {(byte) 0x90, 2, 2}, received.get(0));
    }

    @Test
    public void deviceWithoutPermissionIsSetUpOnlyOnceGranted() {
        start(new VirtualUsbMidiDevice("Synth", 1, true), false);
        assertTrue(client.inputHandle.getEndpointInfos().isEmpty());

        Intent refused = new Intent("jp.co.solritec.USB.USB_PERMISSION");
        refused.putExtra(UsbManager.EXTRA_DEVICE, usb.device);
        // A permission broadcast without EXTRA_PERMISSION_GRANTED counts as a refusal and sets
        // nothing up.
        app.sendBroadcast(refused);
        idle();
        assertTrue(client.inputHandle.getEndpointInfos().isEmpty());

        Intent granted = new Intent(refused).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        app.sendBroadcast(granted);
        idle();
        assertEquals(1, client.inputHandle.getEndpointInfos().size());
    }

    @Test
    public void destroyedServiceStopsTheReadersOfItsDevices() {
        start(new VirtualUsbMidiDevice("Synth", 1, true), true);
        controller.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // After destroy, no reader thread for the device is left running.
            assertFalse(thread instanceof UsbMidiInputReader.BulkReadThread);
        }
        start(usb, true); // a running service again, for tearDown
    }

    @Test
    public void deviceWithoutMidiInterfaceGivesNoEndpoints() {
        // A device reported without a MIDI streaming interface yields no endpoints in either
        // direction.
        start(new VirtualUsbMidiDevice("Keyboard", 1, false), true);
        assertTrue(client.inputHandle.getEndpointInfos().isEmpty());
        assertTrue(client.outputHandle.getEndpointInfos().isEmpty());
    }
}
