/*
 * Keeps one manager per process that binds to the CoreMIDIBLEDriver service, lists Bluetooth LE
 * MIDI devices and toggles connections to them, exposing the list as JSON maps with keys such as
 * MIDIDeviceNameKey. Construction registers a local receiver for GATT broadcasts, binds the
 * service and checks the adapter. Once the service connects and location permission is granted,
 * refreshDevices seeds the list with the driver's connected devices and starts a scan filtered on
 * the MIDI service UUID; the scan callback appends addresses not yet listed. toggleConnect matches
 * a JSON map against device addresses and connects or disconnects according to the device's state,
 * which the receiver updates from driver broadcasts. The devices list is shared by the scan
 * callback, the receiver and the JSON methods, and destroy undoes the binding and the receiver.
 */
package jp.co.solritec.quattro;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;
import jp.co.solritec.gc011_app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleMidiManager implements ActivityCompat.OnRequestPermissionsResultCallback
{
    private static BleMidiManager instance = null;

    /**
     * One entry in the device list, identified by its address; the state field drives both
     * toggleConnect and the label from toString.
     */
    public class BleMidiDevice
    {
        private String name;
        private String address;
        // 0: disconnected, 1: connecting, 2: connected
        private int state = 0;

        BleMidiDevice(String name, String address)
        {
            // A scan record without a device name gives null here, so the entry still gets a
            // printable name.
            if (name == null) this.name = "MIDI_Device";
            else this.name = name;

            this.address = address;
        }

        public String getAddress()
        {
            return address;
        }

        public void setState(int state)
        {
            this.state = state;
        }

        @Override
        public String toString()
        {
            String str;
            // default falls through into case 0, so an unknown state shows the bare name; for
            // example name "Keys" in state 2 gives "Keys *".
            switch (state) {
                default:
                case 0:
                    str = name;
                    break;
                case 1:
                    str = name + " (Connecting ...)";
                    break;
                case 2:
                    str = name + " *";
                    break;
            }
            return str;
        }
    }

    /**
     * Set to 1 only after refreshDevices starts a scan and back to 0 by stopScan, so stopScan asks
     * the scanner to stop only when a scan was started.
     */
    private int scanning = 0;
    private Activity activity;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; connect and disconnect
     * assume it is set.
     */
    private CoreMIDIBLEDriver midiDriver = null;
    private List<BleMidiDevice> devices;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanner scanner = null;

    /**
     * Private so that only getInstance builds it; the bind is asynchronous, so midiDriver is
     * filled later by serviceConnection.
     */
    private BleMidiManager(Activity act)
    {
        activity = act;
        devices = new ArrayList<>();

        this.registerReceiver();

        Intent intent = new Intent(activity, CoreMIDIBLEDriver.class);
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // With no adapter, only the toast is shown. refreshDevices later creates the scanner but
        // returns before starting a scan, every time.
        if (bluetoothAdapter == null) {
            Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(i, 1);
        }
    }

    /**
     * While an instance exists, the Activity passed in is ignored; only destroy lets a later call
     * use a new one.
     */
    public static BleMidiManager getInstance(Activity act)
    {
        if (instance == null) instance = new BleMidiManager(act);
        return instance;
    }

    /**
     * Marks the entry as connecting right after asking the driver; the receiver later moves it to
     * 2 on a connected broadcast or back to 0 on a disconnect or failure.
     */
    private void connect(int index)
    {
        midiDriver.connect(devices.get(index).getAddress());
        devices.get(index).setState(1);
    }

    /**
     * Reads back the four keys that getDevicesJson writes, all as strings; a missing key makes
     * getString throw JSONException, which toggleConnect catches and prints.
     */
    static HashMap<String, Object> parseDeviceMap(String jsonMapString) throws JSONException
    {
        HashMap<String, Object> deviceMap = new HashMap<>();
        JSONObject jsonMap = new JSONObject(jsonMapString);

        deviceMap.put("MIDIDeviceNameKey", jsonMap.getString("MIDIDeviceNameKey"));
        deviceMap.put("MIDIEntityNameKey", jsonMap.getString("MIDIEntityNameKey"));
        deviceMap.put("MIDIEndpointUIDKey", jsonMap.getString("MIDIEndpointUIDKey"));
        deviceMap.put("MIDIEndpointIndexKey", jsonMap.getString("MIDIEndpointIndexKey"));

        return deviceMap;
    }

    /**
     * Unlike connect, the state is left alone here; it drops to 0 only when a disconnected
     * broadcast for this address arrives.
     */
    private void disconnect(int index)
    {
        midiDriver.disconnect(devices.get(index).getAddress());
    }

    /**
     * Unbinds, stops listening and clears the singleton, so the next getInstance builds a new
     * manager and binds again.
     */
    public static void destroy()
    {
        if (instance != null) {
            instance.unbind();
            LocalBroadcastManager.getInstance(instance.activity).unregisterReceiver(instance.gattReceiver);
            instance = null;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast to LocalBinder only succeeds for the in-process binder of the driver
            // service.
            midiDriver = ((CoreMIDIBLEDriver.LocalBinder) iBinder).getService();

            // Request code 2: location permission needed for BLE scanning
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                // The refresh is deferred; onRequestPermissionsResult with request code 2 calls
                // refreshDevices if the permission is granted.
                return;
            }

            refreshDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            midiDriver = null;
        }
    };

    /**
     * Listens only on the app-local broadcast manager for the driver's three GATT actions; destroy
     * unregisters the same receiver.
     */
    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED");
        filter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED");
        filter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED");
        LocalBroadcastManager.getInstance(activity).registerReceiver(gattReceiver, filter);
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A broadcast without an "address" extra gives null, which equals never matches, so it
            // is dropped by the check below.
            final String address = intent.getStringExtra("address");

            BleMidiDevice target = null;
            for (BleMidiDevice dev : devices) {
                if (dev.getAddress().equals(address)) {
                    target = dev;
                    break;
                }
            }
            // Broadcasts for addresses not in the list are ignored; any other action leaves the
            // state unchanged.
            if (target == null) return;

            if (action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED")) {
                target.setState(2);
            } else {
                if (action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED") ||
                    action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED")) {
                    target.setState(0);
                }
            }
        }
    };

    /**
     * Builds one map per device in list order; both endpoint keys carry the address, and
     * toggleConnect matches on MIDIEndpointUIDKey. A device "Keys" yields name "Keys" and entity
     * "Keys (Bluetooth)".
     */
    public String getDevicesJson()
    {
        List<HashMap<String, Object>> deviceList = new ArrayList<>();
        for (BleMidiDevice dev : devices) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("MIDIDeviceNameKey", dev.name);
            item.put("MIDIEntityNameKey", dev.name +" (Bluetooth)");
            item.put("MIDIEndpointUIDKey", dev.address);
            item.put("MIDIEndpointIndexKey", dev.address);
            deviceList.add(item);
        }

        JSONArray json = new JSONArray(deviceList);
        return json.toString();
    }

    /**
     * Takes a map in the format getDevicesJson produces and acts on the first entry with that
     * address: state 0 connects, 1 does nothing, 2 disconnects.
     */
    public void toggleConnect(String deviceMapString)
    {
        try {
            HashMap<String, Object> deviceMap = parseDeviceMap(deviceMapString);
            Log.d("toggleConnect", "Device count: " + devices.size());

            for (int i = 0; i < devices.size(); i++) {
                BleMidiDevice device = devices.get(i);
                // The map value is an Object holding a String, so equals compares the address
                // text.
                if (!device.address.equals(deviceMap.get("MIDIEndpointUIDKey"))) continue;

                switch (device.state) {
                    case 0:
                        connect(i);
                        return;
                    case 1:
                        // already connecting
                        return;
                    case 2:
                        disconnect(i);
                        return;
                    default: break;
                }
            }
            // Reached when no entry matches, or when a matching entry has a state outside 0 to 2.
            Log.w("toggleConnect", "Device not found. " + deviceMapString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void unbind()
    {
        activity.unbindService(serviceConnection);
    }

    /**
     * Stops any running scan, then rebuilds the list from scratch, so entries that were connecting
     * or disconnected disappear until the scan sees them again.
     */
    public void refreshDevices()
    {
        this.stopScan();
        devices.clear();

        if (midiDriver != null) {
            List<CoreMIDIBLEDriver.DeviceInfo> bleDevices = midiDriver.getConnectedDevices();
            for (CoreMIDIBLEDriver.DeviceInfo info : bleDevices) {
                BleMidiDevice device = new BleMidiDevice(info.getName(), info.getAddress());
                // Devices the driver reports as connected start in state 2 and show with the " *"
                // suffix.
                device.setState(2);
                devices.add(device);
            }
        }

        // The scanner object is created once. A missing adapter or LE scanner skips the scan.
        if (scanner == null) {
            scanner = new BleScanner();
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, so no scan starts and
        // scanning stays 0.
        if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null) {
            return;
        }
        scanner.startScan();
        scanning = 1;
    }

    public void stopScan()
    {
        if (scanning == 1 && scanner != null)  scanner.stopScan();
        scanning = 0;
    }

    /**
     * Only request code 2 is handled here; other codes are handed back to the activity's own
     * handler.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults)
    {
        if (requestCode == 2) {
            // An empty result array, as when the request is cancelled, is treated as a denial and
            // only shows the toast.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, R.string.ble_cannot_scan, Toast.LENGTH_SHORT).show();
            } else {
                refreshDevices();
            }
        } else {
            activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fetches the LE scanner from the adapter on each call rather than holding it, and uses the
     * same callback instance for start and stop, which stopScan needs to end that scan.
     */
    private class BleScanner
    {
        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                boolean isFound = false;
                // With CALLBACK_TYPE_ALL_MATCHES the same device reports repeatedly, so entries
                // are added once per address; devices already listed from the driver are not
                // duplicated.
                for (BleMidiDevice device : devices) {
                    if (device.getAddress().equals(result.getDevice().getAddress())) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) return;

                // New entries start in state 0 (disconnected).
                BleMidiDevice device = new BleMidiDevice(
                    result.getScanRecord().getDeviceName(), result.getDevice().getAddress());
                devices.add(device);
            }
        };

        void startScan()
        {
            ParcelUuid serviceUuid = new ParcelUuid(CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
            ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(serviceUuid)
                .build();

            List<ScanFilter> scanFilters = new ArrayList<>();
            scanFilters.add(scanFilter);

            // Reports every matching advertisement, and aggressive mode with the maximum match
            // count asks the scanner to report matches even from few sightings.
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

            settingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

            ScanSettings scanSettings = settingsBuilder.build();
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        }

        void stopScan()
        {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }
}
