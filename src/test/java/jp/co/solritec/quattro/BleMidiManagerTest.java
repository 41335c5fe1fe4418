/*
 * Drives BleMidiManager through Robolectric's Bluetooth shadows. Fake advertisements are pushed
 * into every registered LE scan callback, the manager's device list is read back as JSON, and
 * connect toggles are checked by counting the GATT clients opened on the shadow device. setUp
 * enables the adapter, grants fine location and binds a real CoreMIDIBLEDriver before the manager
 * is built. tearDown destroys the manager so each test gets a new one. MainActivityTest reuses
 * advertisement and scan.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.List;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BleMidiManagerTest {
    /**
     * Two fixed addresses: SYNTH advertises a name, NAMELESS advertises none.
     */
    static final String SYNTH = "00:11:22:33:44:01";
    static final String NAMELESS = "00:11:22:33:44:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BleMidiManager manager;

    /** A BLE MIDI advertisement: the MIDI service UUID, and the name when there is one. */
    static ScanResult advertisement(BluetoothDevice device, String name) {
        // Raw advertising data is a run of length, type, payload structures; 17 covers the type
        // byte plus 16 UUID bytes, and type 0x07 is the complete list of 128-bit service UUIDs.
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(17);
        adv.write(0x07);
        long lsb = CoreMIDIBLEDriver.MIDI_SERVICE_UUID.getLeastSignificantBits();
        long msb = CoreMIDIBLEDriver.MIDI_SERVICE_UUID.getMostSignificantBits();
        // BLE carries a 128-bit UUID little-endian, so the low long goes first, each long from its
        // lowest byte; write keeps only the low 8 bits of each shifted value.
        for (int i = 0; i < 16; i++) {
            adv.write((int) ((i < 8 ? lsb : msb) >> (8 * (i % 8))));
        }
        if (name != null) {
            // The length counts the type byte 0x09 (complete local name) plus the name bytes,
            // which equal name.length() only for single-byte characters such as "Synth".
            adv.write(name.length() + 1);
            adv.write(0x09);
            adv.write(name.getBytes(), 0, name.length());
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -50, 0);
    }

    /**
     * Only scans the manager has started have callbacks here; with none registered the result is
     * silently dropped.
     */
    static void scan(BluetoothAdapter adapter, ScanResult result) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Before
    public void setUp() {
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Fine location must be granted up front, or the manager would not start a scan and scan()
        // would reach no callback.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CoreMIDIBLEDriver driver = Robolectric.buildService(CoreMIDIBLEDriver.class).create().get();
        // The driver's binder is registered so the manager's bindService receives it; the idle at
        // the end of setUp delivers that connection on the main looper.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreMIDIBLEDriver.class), driver.onBind(null));
        manager = BleMidiManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
    }

    @After
    public void tearDown() {
        // Clears the singleton so the next getInstance builds a fresh manager, as the no-adapter
        // test relies on.
        BleMidiManager.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the device entry in the form the page hands back to toggleConnect, or null when no
     * entry has that address.
     */
    private String entry(String address) throws Exception {
        JSONArray list = new JSONArray(manager.getDevicesJson());
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("MIDIEndpointUIDKey").equals(address)) {
                return list.getJSONObject(i).toString();
            }
        }
        return null;
    }

    private List<BluetoothGatt> gatts(String address) {
        return shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
    }

    @Test
    public void scannedDevicesAreListedOnceAndToggleConnectsAndDisconnects() throws Exception {
        // The same device advertised twice must be listed once; the nameless one gets the default
        // "MIDI_Device", and the entity name appends " (Bluetooth)" to the device name.
        scan(adapter, advertisement(adapter.getRemoteDevice(SYNTH), "Synth"));
        scan(adapter, advertisement(adapter.getRemoteDevice(SYNTH), "Synth"));
        scan(adapter, advertisement(adapter.getRemoteDevice(NAMELESS), null));
        JSONArray list = new JSONArray(manager.getDevicesJson());
        assertEquals(2, list.length());
        JSONObject synth = list.getJSONObject(0);
        assertEquals("Synth", synth.getString("MIDIDeviceNameKey"));
        assertEquals("Synth (Bluetooth)", synth.getString("MIDIEntityNameKey"));
        assertEquals(SYNTH, synth.getString("MIDIEndpointIndexKey"));
        assertEquals("MIDI_Device", list.getJSONObject(1).getString("MIDIDeviceNameKey"));

        manager.toggleConnect(entry(SYNTH));
        manager.toggleConnect(entry(SYNTH)); // still connecting: ignored
        // A single GATT proves the second toggle opened no second connection.
        assertEquals(1, gatts(SYNTH).size());
        BluetoothGatt gatt = gatts(SYNTH).get(0);
        // Reports the link up; idle then runs the manager's callbacks posted to the main looper.
        shadowOf(gatt).notifyConnection(SYNTH);
        idle();

        // a new scan keeps the connected device from the driver
        manager.refreshDevices();
        assertEquals(1, new JSONArray(manager.getDevicesJson()).length());
        // Toggling a connected device disconnects and closes its GATT, so the next refresh, with
        // no scan result, lists nothing.
        manager.toggleConnect(entry(SYNTH));
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        manager.refreshDevices();
        assertEquals(0, new JSONArray(manager.getDevicesJson()).length());
    }

    @Test
    public void failedConnectReturnsTheDeviceToDisconnected() throws Exception {
        scan(adapter, advertisement(adapter.getRemoteDevice(SYNTH), "Synth"));
        manager.toggleConnect(entry(SYNTH));
        // the link drops before it was up
        shadowOf(adapter.getRemoteDevice(SYNTH)).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // This toggle connects again, giving a second GATT, only because the failure returned the
        // device to disconnected.
        manager.toggleConnect(entry(SYNTH));
        assertEquals(2, gatts(SYNTH).size());
    }

    @Test
    public void withoutAnAdapterEachRefreshScansNothing() {
        BleMidiManager.destroy();
        // With Bluetooth unsupported there is no adapter; a refresh must still succeed and yield
        // an empty JSON array.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        manager = BleMidiManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        manager.refreshDevices();
        assertEquals("[]", manager.getDevicesJson());
    }

    @Test
    public void unknownOrMalformedDevicesAreIgnored() {
        scan(adapter, advertisement(adapter.getRemoteDevice(SYNTH), "Synth"));
        // An unknown address, an entry missing the other keys, and text that is not JSON must all
        // be dropped without opening a GATT.
        manager.toggleConnect("{\"MIDIDeviceNameKey\":\"x\",\"MIDIEntityNameKey\":\"x\",\"MIDIEndpointUIDKey\":\"00:00:00:00:00:09\",\"MIDIEndpointIndexKey\":\"x\"}");
        manager.toggleConnect("{\"MIDIEndpointUIDKey\":\"" + SYNTH + "\"}");
        manager.toggleConnect("not json");
        assertTrue(gatts(SYNTH).isEmpty());
    }
}
