/*
 * Keeps Bluetooth LE GATT connections inside a bound service, at most one per address, and
 * announces each one that comes up, goes down or fails to come up. Each announcement is a
 * LocalBroadcastManager broadcast with the address as the "address" extra. connect records the new
 * connection in gatts. The shared callback adds and removes addresses in connected, and closes and
 * forgets a connection once it reports disconnected, so gatts holds only pending or live
 * connections. The service's monitor guards both collections, because the callback can run on a
 * different thread from the callers.
 */
package jp.co.solritec.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Bound service that keeps the GATT connections to BLE MIDI devices, one per address, and
 * broadcasts each change of their state with the device's address.
 */
public class CoreMIDIBLEDriver extends Service {
	/** The BLE MIDI service that MIDI devices advertise. */
	public static final UUID MIDI_SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

	public static final String ACTION_GATT_CONNECTED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED";
	/** A connection that ended before it was up. */
	public static final String ACTION_GATT_CONNECT_FAILED = "jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED";

	/**
	 * Snapshot of the name and address of one connected device, built by getConnectedDevices.
	 */
	public static class DeviceInfo {
		private final String name;
		private final String address;

		DeviceInfo(String name, String address) {
			this.name = name;
			this.address = address;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}
	}

	/**
	 * Hands in-process clients the service object itself.
	 */
	public class LocalBinder extends Binder {
		public CoreMIDIBLEDriver getService() {
			return CoreMIDIBLEDriver.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	// every GATT connection opened and not yet closed, by address
	private final Map<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();
	/**
	 * Addresses that reported connected and have not yet reported disconnected;
	 * getConnectedDevices looks each one up in gatts.
	 */
	private final Set<String> connected = new HashSet<String>();

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			String action;
			synchronized (CoreMIDIBLEDriver.this) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					connected.add(address);
					action = ACTION_GATT_CONNECTED;
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// remove is true only when the address had been connected, which tells a
					// dropped link apart from an attempt that never got up.
					action = connected.remove(address) ? ACTION_GATT_DISCONNECTED : ACTION_GATT_CONNECT_FAILED;
					// Dropping the entry lets a later connect open a new connection, and close
					// releases this one.
					gatts.remove(address);
					gatt.close();
				} else {
					// Intermediate states, such as connecting or disconnecting, send no broadcast.
					return;
				}
			}
			// The broadcast is sent after the lock is released.
			Intent intent = new Intent(action);
			intent.putExtra("address", address);
			LocalBroadcastManager.getInstance(CoreMIDIBLEDriver.this).sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Opens a GATT connection to the device, unless one is open or being opened. */
	public synchronized void connect(String address) {
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// With no adapter, or with a connection already pending or open for this address, the call
		// does nothing.
		if (adapter == null || gatts.containsKey(address)) {
			return;
		}
		// The callback's synchronized block waits until this method returns, so the entry is
		// already in gatts when any state change for it is handled.
		gatts.put(address, adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback));
	}

	/** Ends the connection; the broadcast follows once it is down. */
	public synchronized void disconnect(String address) {
		// The entry stays in gatts until the callback reports the link down; an unknown address
		// does nothing.
		BluetoothGatt gatt = gatts.get(address);
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public synchronized List<DeviceInfo> getConnectedDevices() {
		List<DeviceInfo> ret = new ArrayList<DeviceInfo>();
		for (String address : connected) {
			// Builds a new list on every call, with the name as the remote device reports it.
			ret.add(new DeviceInfo(gatts.get(address).getDevice().getName(), address));
		}
		return ret;
	}

	@Override
	public synchronized void onDestroy() {
		// Closes every connection without any broadcast.
		for (BluetoothGatt gatt : gatts.values()) {
			gatt.close();
		}
		gatts.clear();
		connected.clear();
	}
}
