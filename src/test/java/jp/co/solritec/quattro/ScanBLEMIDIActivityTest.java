/*
 * Drives ScanBLEMIDIActivity under Robolectric, with the MIDI system service replaced by a
 * VirtualMidiService and the app's MIDIDriver bound in process. It then checks the scan list, the
 * saved choice, the Bluetooth open that the choice triggers, the scan button and the start-up
 * failures. Main-looper work is run before each check.
 */
package jp.co.solritec.quattro;

import static jp.co.solritec.quattro.BleMidiManagerTest.advertisement;
import static jp.co.solritec.quattro.BleMidiManagerTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import jp.co.solritec.MIDIClient.MIDIDriver;
import jp.co.solritec.gc011_app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import stubs.VirtualMidiService;

@RunWith(RobolectricTestRunner.class)
public class ScanBLEMIDIActivityTest {
    /**
     * Two advertiser addresses: only REMEMBERED is tapped and stored, and OTHER shows that a
     * device not stored is never opened by itself.
     */
    static final String OTHER = "00:11:22:33:44:03";
    static final String REMEMBERED = "00:11:22:33:44:04";

    /**
     * VirtualMidiService makes its FIFO and file in this folder, which is fresh for each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private VirtualMidiService midi;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Must come before the MIDIDriver is built below, as install requires.
        midi = VirtualMidiService.install(folder.getRoot(), "Synth");
        MIDIDriver driver = Robolectric.buildService(MIDIDriver.class).create().get();
        // Binding to the driver's component now yields this instance's binder, so the activity
        // talks to the driver built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MIDIDriver.class), driver.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private ScanBLEMIDIActivity open() {
        ScanBLEMIDIActivity activity = Robolectric.buildActivity(ScanBLEMIDIActivity.class).setup().get();
        // Runs whatever the activity posted to the main thread while starting, so it has settled
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tappedDeviceIsRememberedAndConnectedAndFoundAgainConnectsByItself() {
        shadowOf(adapter).setEnabled(true);
        ScanBLEMIDIActivity activity = open();
        scan(adapter, advertisement(adapter.getRemoteDevice(OTHER), "Other"));
        scan(adapter, advertisement(adapter.getRemoteDevice(REMEMBERED), "Remembered"));
        ListView list = activity.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        // Items keep the order they were seen in, so the second advertisement sits at index 1 and
        // shows its name.
        assertEquals("Remembered", list.getAdapter().getItem(1).toString());

        shadowOf(list).performItemClick(1);
        assertEquals("Remembered", prefs.getString("device_selected", null));
        // The stored list begins with a comma, so one saved address reads "," + address.
        assertEquals("," + REMEMBERED, prefs.getString("key_list_device", null));
        // The open only reaches the service once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REMEMBERED, midi.openedBluetoothDevice.getAddress());
        assertTrue(activity.isFinishing());

        midi.openedBluetoothDevice = null;
        ScanBLEMIDIActivity again = open();
        scan(adapter, advertisement(adapter.getRemoteDevice(OTHER), "Other"));
        // A device that is not in the stored list is only listed, not opened.
        assertNull(midi.openedBluetoothDevice);
        scan(adapter, advertisement(adapter.getRemoteDevice(REMEMBERED), "Remembered"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REMEMBERED, midi.openedBluetoothDevice.getAddress());
        assertTrue(again.isFinishing());
    }

    @Test
    public void buttonStopsAndRestartsTheScanAndCloseFinishes() {
        shadowOf(adapter).setEnabled(true);
        ScanBLEMIDIActivity activity = open();
        Button button = activity.findViewById(R.id.button1);
        assertEquals(app.getString(R.string.ble_scan_stop), button.getText().toString());
        button.performClick();
        assertEquals(app.getString(R.string.ble_scan), button.getText().toString());
        // Stopping unregisters every scan callback from the adapter's LE scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        button.performClick();
        assertEquals(app.getString(R.string.ble_scan_stop), button.getText().toString());
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false); // Bluetooth goes off during the scan
        // Even with Bluetooth off and background LE scanning unavailable, the press returns the
        // button to its scan label and the screen stays open.
        button.performClick();
        assertEquals(app.getString(R.string.ble_scan), button.getText().toString());
        assertFalse(activity.isFinishing());
        // Only imageView1 finishes the screen; none of the button presses above did.
        activity.findViewById(R.id.imageView1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingBluetoothFinishesTheScreen() {
        ScanBLEMIDIActivity activity = open();
        // With the adapter left disabled, the activity asks the user to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Answering that request with RESULT_CANCELED ends the screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdapterShowsNotSupported() {
        // With no adapter reported, the activity shows the not-supported toast and finishes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ScanBLEMIDIActivity activity = open();
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
