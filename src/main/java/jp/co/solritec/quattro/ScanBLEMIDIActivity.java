/*
 * Finds Bluetooth LE devices that advertise the MIDI service and hands the chosen one to the bound
 * MIDIDriver service. onCreate binds the service, checks the adapter and asks to turn Bluetooth on
 * if needed. When the service connects, the location permission is checked or requested, and then
 * a ten-second scan runs. Each new address seen by scanCallback becomes a list row. Tapping a row,
 * or an automatic match on the saved device name, calls connectBluetooth, records the device in
 * shared preferences and finishes. The finished flag marks a closing screen so later callbacks do
 * no work.
 */
package jp.co.solritec.quattro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;
import jp.co.solritec.MIDIClient.MIDIDriver;
import jp.co.solritec.gc011_app.R;

@TargetApi(Build.VERSION_CODES.M)
public class ScanBLEMIDIActivity extends Activity
{
	/**
	 * Name last chosen by the user, read once from "device_selected"; scan hits with this name are
	 * connected automatically.
	 */
	private String selectedDeviceName;
	/**
	 * From the "auto" extra, which defaults to true when absent.
	 */
	private boolean autoConnect;
	/**
	 * List row for one scan hit: the advertised name, which may be null, and the device. toString
	 * supplies the text the row shows.
	 */
	static class BleDevice
	{
		private String name = null;
		private BluetoothDevice device = null;
		
		BleDevice(String name, BluetoothDevice device)
		{
			this.name = name;
			this.device = device;
		}
		
		public String getAddress()
		{
			return this.device.getAddress();
		}
		
		public BluetoothDevice getDevice()
		{
			return this.device;
		}
		
		public String getName() { return this.name; }
		
		@Override
		public String toString()
		{
			return this.name;
		}
	}
	
	/**
	 * 1 while a scan started by startScan is running, 0 otherwise; the scan button reads it to
	 * toggle between start and stop.
	 */
	private int scanState = 0;
	/**
	 * Set when the service binds and cleared when it disconnects; row taps connect nothing while
	 * it is null.
	 */
	private MIDIDriver midiDriver = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private List<BleDevice> devices = null;
	private ArrayAdapter<BleDevice> adapter = null;
	private ListView listView = null;
	private Button scanButton = null;
	private ImageView closeButton = null;
	private boolean finished = false;
	/**
	 * Runs the timer that ends each scan; stopScan cancels it, so an earlier timer never stops a
	 * later scan.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Joins with commas and drops the final one: ["A","B"] gives "A,B", and an empty list gives
	 * "".
	 */
	private String joinList(List<String> items) 
	{
		int count = items.size();
		String joined = "";
		for (int i = 0; i < count; i++) 
		{
			joined = joined + items.get(i) + ",";
		}
		if (joined.length() > 0)
			joined = joined.substring(0, joined.length() - 1);

		return joined;
	}
	
	private void startScan()
	{
		// Stops any running scan and its timer first, so a restart leaves just one scan and one
		// pending stop.
		stopScan();
		this.devices.clear();
		this.adapter.notifyDataSetChanged();
		
		// Ends the scan after 10000 ms, that is 10 seconds.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				stopScan();
			}
		}, 10000);

		ParcelUuid uuid = new ParcelUuid(CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(uuid).build();
		
		List<ScanFilter> list = new ArrayList<ScanFilter>();
		list.add(filter);
		
		ScanSettings.Builder builder = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		builder.setNumOfMatches(3);
		builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
		ScanSettings settings = builder.build();
		
		// This is null when Bluetooth is off; then no scan starts and scanState stays 0.
		BluetoothLeScanner le = this.bluetoothAdapter.getBluetoothLeScanner();
		if (le != null)
		{
			le.startScan(list, settings, this.scanCallback);
			this.scanState = 1;
			this.scanButton.setText(R.string.ble_scan_stop);
		}
	}
	
	/**
	 * Auto-connect path. It connects only when the address is already in the comma list
	 * "key_list_device", and moves that address to the end so the most recent device is last.
	 * Devices not in the list are left for the user to tap.
	 */
	private void connectDevice(BleDevice selectedDevice)
	{
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(this.getApplication().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		//midi device list 更新
		List<String> midiDeviceList;
		String storedList = prefs.getString("key_list_device", "");
		Log.d("CONSOLE", storedList);
		midiDeviceList = new ArrayList<String>(Arrays.asList(storedList.split(",")));

		if (midiDeviceList.contains(selectedDevice.getAddress()))
		{
			midiDeviceList.remove(selectedDevice.getAddress());
			midiDeviceList.add(selectedDevice.getAddress());
			editor.putString("key_list_device", joinList(midiDeviceList));
			editor.apply();

			this.midiDriver.connectBluetooth(selectedDevice.getDevice());
			this.finish();
			this.finished = true;
		}

	}
	
	private void stopScan()
	{
		// Only a running scan is stopped on the scanner, while the timer and button are reset on
		// every call. Calling it when idle does no harm, including from onDestroy after a null
		// adapter, since scanState stays 0 then.
		if (this.scanState == 1)
		{
			// The scanner is null once Bluetooth is off, and the scan with it.
			BluetoothLeScanner le = this.bluetoothAdapter.getBluetoothLeScanner();
			if (le != null) le.stopScan(this.scanCallback);
		}
		this.handler.removeCallbacksAndMessages(null);
		this.scanState = 0;
		this.scanButton.setText(R.string.ble_scan);
	}
	
	/**
	 * Stores the device name under "device_selected" for later auto-connect, and moves or adds its
	 * address to the end of "key_list_device".
	 */
	private void saveSelectedDevice(BleDevice selectedDevice)
	{
		// 選択されたデバイス名を保存する
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(this.getApplication().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("device_selected", selectedDevice.getName());

		//midi device list 更新
		List<String> midiDeviceList;
		String storedList = prefs.getString("key_list_device", "");
		midiDeviceList = new ArrayList<String>(Arrays.asList(storedList.split(",")));

		if(midiDeviceList.contains(selectedDevice.getAddress())){
			midiDeviceList.remove(selectedDevice.getAddress());
		}

		midiDeviceList.add(selectedDevice.getAddress());
		editor.putString("key_list_device", joinList(midiDeviceList));
		editor.apply();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request 1 is the enable-Bluetooth prompt from onCreate; any answer other than OK closes
		// the screen.
		if (requestCode == 1)
		{
			if (resultCode != RESULT_OK)
			{
				finish();
				this.finished = true;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_ble_midi);

		selectedDeviceName = getApplicationContext().getSharedPreferences(this.getApplication().getPackageName(), Context.MODE_PRIVATE).getString("device_selected","");
		autoConnect = this.getIntent().getBooleanExtra("auto", true);
		this.devices = new ArrayList<BleDevice>();
		this.scanButton = findViewById(R.id.button1);
		this.scanButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (scanState == 0)
				{
					startScan();
				}
				else
				{
					stopScan();
				}
			}
		});
		this.closeButton = findViewById(R.id.imageView1);
		this.closeButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				finish();
				finished = true;
			}
		});
		this.listView = findViewById(R.id.listView1);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
			{
				// The scan is stopped first, so it stops even when the service is not yet bound
				// and no connection follows.
				stopScan();
				if(midiDriver != null && devices.get(position).getDevice() != null)
				{
					saveSelectedDevice(devices.get(position));
					midiDriver.connectBluetooth(devices.get(position).getDevice());
					finish();
					finished = true;
				}
			}
		});
		this.adapter = new ArrayAdapter<BleDevice>(this, android.R.layout.simple_list_item_1, this.devices);
		this.listView.setAdapter(this.adapter);
		// Bound before the adapter check, so a screen that finishes below is still bound and the
		// unbind in onDestroy has a match.
		bindService(new Intent(this, MIDIDriver.class), this.serviceConnection, BIND_AUTO_CREATE);
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		if (this.bluetoothAdapter == null)
		{
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			this.finished = true;
			return;
		}
		if (!this.bluetoothAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, 1);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		stopScan();
		unbindService(this.serviceConnection);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		// Request 2 is the location permission asked for in onServiceConnected; granting it starts
		// the scan that was held back there.
		if (requestCode == 2)
		{
			// An interrupted request delivers empty results
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				Toast.makeText(this, R.string.ble_cannot_scan, Toast.LENGTH_SHORT).show();
			}
			else
			{
				startScan();
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Scanning stops when the screen leaves view and is not restarted on return; the scan
		// button starts it again.
		stopScan();
	}

	/**
	 * Scanning starts from here, so no scan runs before the driver is available to connect to.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{	
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			midiDriver = ((MIDIDriver.LocalBinder)binder).getService();
			// A screen finished in onCreate (no adapter) has nothing to scan with.
			if (finished)
			{
				return;
			}
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
		        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
		        return;
			}

			startScan();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			midiDriver = null;
		}
	};
	
	private ScanCallback scanCallback = new ScanCallback(){
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			if (!finished)
			{
				// A device is reported many times during one scan, so rows are kept unique by
				// address.
				boolean exist = false;
				for (BleDevice device: devices)
				{
					if (device.getAddress().equals(result.getDevice().getAddress()))
					{
						exist = true;
						break;
					}
				}
				if (exist)
				{
					return;
				}
				BleDevice newDevice = new BleDevice(result.getScanRecord().getDeviceName(), result.getDevice());
				SharedPreferences connectionStatePrefs = getApplicationContext().getSharedPreferences(getApplication().getPackageName(), Context.MODE_PRIVATE);
				// Auto-connect is skipped while "key_is_connecting" holds "connected".
				String isConnecting = connectionStatePrefs.getString("key_is_connecting", "");
				if(autoConnect && !isConnecting.equals("connected") && selectedDeviceName.equals(newDevice.getName()))
				{
					connectDevice(newDevice);
				}
				Log.e("device", String.valueOf(newDevice.getName()));
				// adapter wraps devices, so add also grows the list searched above.
				adapter.add(newDevice);
				adapter.notifyDataSetChanged();
			}
		}
	};
}
