/*
 * Runs as an Android bound service that opens each MIDI device the system MidiManager reports, at
 * startup and as devices are added, and wraps every port of a device as a MidiEndpoint.
 * DeviceEntry builds those endpoints and files them in inputEndpoints and outputEndpoints under
 * the entry, which the MidiDriverListener methods then search and list. Bytes arriving from a
 * device output port are cut into single MIDI messages and sent out as local broadcasts tagged
 * with the endpoint uid. Device arrival and removal are announced by further local broadcasts.
 * Device callbacks and open results are delivered on the main looper.
 */
package jp.co.solritec.MIDIClient;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiManager.DeviceCallback;
import android.media.midi.MidiManager.OnDeviceOpenedListener;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.solritec.MIDIClient.MidiRegistry.MidiDriverListener;
import jp.co.solritec.MIDIClient.MidiRegistry.MidiEndpoint;

@TargetApi(Build.VERSION_CODES.M)
public class MIDIDriver extends Service implements MidiDriverListener {
	/**
	 * Set in onCreate; every device open and callback registration goes through it.
	 */
	private MidiManager midiManager = null;

	/**
	 * Holds one opened MidiDevice. Constructing it puts its endpoint sets into the driver's two
	 * maps. It defines no equals or hashCode, so those maps and the devices set match entries by
	 * identity.
	 */
	public class DeviceEntry {
		private MidiDevice device = null;

		/**
		 * Wraps a device input port, which the app writes to, so it is filed among the driver's
		 * output endpoints; its uid ends in ":0".
		 */
		class InputPortEndpoint implements MidiEndpoint {
			private MidiInputPort inputPort = null;
			private int portIndex = 0;
			private String uid = null;

			public InputPortEndpoint(int portIndex) {
				this.portIndex = portIndex;
				uid = getPortUid(portIndex) + ":0";
			}

			@Override
			public void send(byte[] data) {
				// Data is dropped while the port is not open, and a failed write is ignored, so
				// callers get no error.
				if (inputPort != null) {
					try {
						inputPort.send(data, 0, data.length);
					} catch (IOException e) {
					}
				}
			}

			@Override
			public void open() {
				// A second open keeps the first port; if openInputPort gives null the endpoint
				// stays closed and send does nothing.
				if (inputPort == null) {
					inputPort = device.openInputPort(portIndex);
				}
			}

			@Override
			public void close() {
				if (inputPort != null) {
					try {
						inputPort.close();
					} catch (IOException e) {
					}
					// Cleared even when close throws, so a later open asks the device for a new
					// port.
					inputPort = null;
				}
			}

			@Override
			public HashMap<String, Object> getEndpointInfo() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("MIDIDeviceNameKey", getName());
				map.put("MIDIEntityNameKey", getPortName(portIndex));
				map.put("MIDIEndpointUIDKey", uid);
				map.put("MIDIEndpointIndexKey", getPortAddress(portIndex));
				return map;
			}
		}

		/**
		 * Wraps a device output port, which delivers data to the app, so it is filed among the
		 * input endpoints; its uid ends in ":1". Parser state lives per endpoint, so streams from
		 * different ports never mix.
		 */
		class OutputPortEndpoint implements MidiEndpoint {
			private MidiOutputPort outputPort = null;
			private int portIndex = 0;
			private String uid = null;

			/**
			 * Last channel status, 0 when none, or 1 while a SysEx is being collected; data bytes
			 * without their own status are read against it.
			 */
			private byte runningStatus = 0;
			private int sysexLength = 0;
			/**
			 * Holds a SysEx from its F0 on; at most 511 bytes are kept before the closing F7 is
			 * appended, so an event is at most 512 bytes and extra data bytes are lost.
			 */
			private byte sysexBuffer[] = new byte[512];

			public OutputPortEndpoint(int portIndex) {
				this.portIndex = portIndex;
				uid = getPortUid(portIndex) + ":1";
			}

			@Override
			public void send(byte[] data) {
			}

			@Override
			public void open() {
				if (outputPort == null) {
					outputPort = device.openOutputPort(portIndex);
					if (outputPort != null) {
						// Incoming bytes reach the receiver below only after this connect; close
						// disconnects the same receiver.
						outputPort.connect(receiver);
					}
				}
			}

			@Override
			public void close() {
				if (outputPort != null) {
					outputPort.disconnect(receiver);
					try {
						outputPort.close();
					} catch (IOException e) {
					}
					outputPort = null;
					// Reset so a message half received before close does not merge with bytes
					// after a reopen.
					runningStatus = 0;
					sysexLength = 0;
				}
			}

			// Splits the incoming byte stream into MIDI messages; SysEx is buffered until F7.
			private final MidiReceiver receiver = new MidiReceiver() {
				@Override
				public void onSend(byte[] data, int offset, int count, long timestamp) {
					int len;
					// Each pass handles one message or one lone byte; a byte with the top bit set
					// is consumed as status, otherwise running status applies and the byte stays
					// for the data reads. For 90 3C 64 3C 00 the first pass emits 90 3C 64 and the
					// second, by running status, emits 90 3C 00.
					while (count > 0) {
						byte b = data[offset];
						byte status;
						if ((b & 0x80) != 0) {
							status = b;
							offset++;
							count--;
						} else {
							status = runningStatus;
						}
						// len is the full message length including status; 0 routes to the SysEx
						// and lone-byte handling below, -1 drops the already consumed status byte.
						switch (status&0xf0) {
						case 0xa0:
						case 0xb0:
						case 0xe0:
						case 0x80:
						case 0x90:
							len = 3;
							runningStatus = status;
							break;
						case 0xc0:
						case 0xd0:
							len = 2;
							runningStatus = status;
							break;
						case 0xf0:
							switch (status&0xff) {
							case 0xf0:
								// running status 1 marks a SysEx in progress
								runningStatus = 1;
								len = 0;
								break;
							// System common messages leave runningStatus unchanged, so a SysEx in
							// progress goes on collecting after them.
							case 0xf1:
							case 0xf3:
								len = 2;
								break;
							case 0xf2:
								len = 3;
								break;
							// These one-byte messages are sent on their own and also leave
							// runningStatus, and any SysEx in progress, untouched.
							case 0xf6:
							case 0xfa:
							case 0xfb:
							case 0xfc:
							case 0xff:
								len = 1;
								break;
							case 0xf7:
								// a SysEx cut short by another message is not sent by a later F7
								if (runningStatus != 1) sysexLength = 0;
								runningStatus = 0;
								len = 0;
								break;
							default:
								// other system bytes are skipped
								len = -1;
								break;
							}
							break;
						default:
							// Reached with status 0 (no running status) or 1 (SysEx in progress),
							// so the byte is handled as SysEx data below.
							len = 0;
							break;
						}
						if (len > 0) {
							// The data bytes are read from this same call, straight after the
							// status.
							byte event[] = new byte[len];
							event[0] = status;
							if (len > 1) {
								event[1] = data[offset++];
								count--;
							}
							if (len > 2) {
								event[2] = data[offset++];
								count--;
							}
							broadcastInput(uid, event, timestamp);
						} else if (len == 0) {
							switch (status&0xff) {
							case 0xf0:
								// An F0 restarts the buffer, discarding any SysEx not yet closed.
								sysexLength = 0;
								sysexBuffer[sysexLength++] = status;
								break;
							// Example: F0 7E 7F F7 stores F0, 7E and 7F, then this F7 is appended
							// and the four bytes are broadcast as one event.
							case 0xf7:
								// sysexLength is 0 when no F0 was seen or the SysEx was cut short,
								// so such an F7 sends nothing.
								if (sysexLength > 0) {
									sysexBuffer[sysexLength++] = (byte)0xf7;
									byte event[] = new byte[sysexLength];
									System.arraycopy(sysexBuffer, 0, event, 0, sysexLength);
									sysexLength = 0;
									broadcastInput(uid, event, timestamp);
								}
								break;
							default:
								// Data bytes are kept only during a SysEx; the size check leaves
								// one slot for the closing F7.
								if ((runningStatus > 0) && (sysexLength < sysexBuffer.length - 1)) {
									sysexBuffer[sysexLength++] = data[offset];
								}
								// The byte is consumed even when not stored, so the loop moves on.
								offset++;
								count--;
								break;
							}
						}
					}
				}
			};

			@Override
			public HashMap<String, Object> getEndpointInfo() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("MIDIDeviceNameKey", getName());
				map.put("MIDIEntityNameKey", getPortName(portIndex));
				map.put("MIDIEndpointUIDKey", uid);
				map.put("MIDIEndpointIndexKey", getPortAddress(portIndex));
				return map;
			}
		}

		/**
		 * Must run after onCreate has made the driver maps, since it puts this entry's sets into
		 * them.
		 */
		public DeviceEntry(MidiDevice device) {
			this.device = device;
			Set<MidiEndpoint> inputs = new HashSet<MidiEndpoint>();
			Set<MidiEndpoint> outputs = new HashSet<MidiEndpoint>();
			// Device output ports become the app's input endpoints and device input ports its
			// output endpoints.
			for (int i = 0; i < getInfo().getOutputPortCount(); i++) {
				inputs.add(new OutputPortEndpoint(i));
			}
			for (int i = 0; i < getInfo().getInputPortCount(); i++) {
				outputs.add(new InputPortEndpoint(i));
			}
			inputEndpoints.put(this, inputs);
			outputEndpoints.put(this, outputs);
		}

		public String getPortName(int port) {
			String s = getName();
			// The port suffix is 1-based and given when either direction has several ports. Port 0
			// of a two-port "Synth" gives "Synth #1".
			if (getInfo().getOutputPortCount() > 1 || getInfo().getInputPortCount() > 1) {
				s += (" #" + String.valueOf(port + 1));
			}
			return s;
		}

		public void closeDevice() {
			try {
				device.close();
			} catch (IOException e) {
			}
		}

		public MidiDeviceInfo getInfo() {
			return device.getInfo();
		}

		/**
		 * Bluetooth ports all report the device's hardware address; other ports report their
		 * display name from getPortName.
		 */
		public String getPortAddress(int port) {
			MidiDeviceInfo info = getInfo();
			if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
				Bundle properties = info.getProperties();
				BluetoothDevice bd = (BluetoothDevice) properties.get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
				return bd.getAddress();
			} else {
				return getPortName(port);
			}
		}

		/**
		 * Bluetooth devices are named by PROPERTY_NAME, all others by PROPERTY_PRODUCT.
		 */
		public String getName() {
			MidiDeviceInfo info = getInfo();
			return getInfo().getProperties().getString((info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) ? MidiDeviceInfo.PROPERTY_NAME : MidiDeviceInfo.PROPERTY_PRODUCT);
		}

		/**
		 * Example: port 0 of a non-Bluetooth device named Synth gives "0:Synth:" followed by its
		 * type number, and the endpoint then adds ":0" or ":1". A Bluetooth uid is the address
		 * plus ":BLE", with no port index.
		 */
		public String getPortUid(int portIndex) {
			MidiDeviceInfo info = getInfo();
			if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
				Bundle properties = info.getProperties();
				BluetoothDevice bd = (BluetoothDevice) properties.get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
				return bd.getAddress() + ":BLE";
			} else {
				String uid = "";
				uid += (String.valueOf(portIndex) + ":");
				uid += (getName() + ":");
				uid += String.valueOf(info.getType());
				return uid;
			}
		}
	}

	private final DeviceCallback deviceCallback  = new DeviceCallback() {
		@Override
		public void onDeviceAdded(MidiDeviceInfo info) {
			openDevice(info);
		}

		@Override
		public void onDeviceRemoved(MidiDeviceInfo info) {
			// The break right after devices.remove ends the loop, so the changed set is not
			// iterated further.
			for (DeviceEntry d : devices) {
				if (d != null && d.getInfo().equals(info)) {
					Set<MidiEndpoint> in = inputEndpoints.get(d);
					Set<MidiEndpoint> out = outputEndpoints.get(d);

					if (in != null) {
						for (MidiEndpoint ep : in) {
							if (ep != null) {
								ep.close();
							}
						}
					}
					if (out != null) {
						for (MidiEndpoint ep : out) {
							if (ep != null) {
								ep.close();
							}
						}
					}

					// Ports are closed first, then the device that owns them.
					d.closeDevice();
					inputEndpoints.remove(d);
					outputEndpoints.remove(d);

					devices.remove(d);
					// The removed sets are still passed so their uids can be announced after they
					// have left the maps.
					broadcastRemoved(in, out);
					break;
				}
			}
		}
	};

	/**
	 * Entries for opened devices, at most one per MidiDeviceInfo because onDeviceOpened drops
	 * duplicates.
	 */
	private Set<DeviceEntry> devices = null;

	/**
	 * Per device entry, the endpoints the app reads from (device output ports); the next map holds
	 * those it writes to.
	 */
	private Map<DeviceEntry, Set<MidiEndpoint>> inputEndpoints;
	private Map<DeviceEntry, Set<MidiEndpoint>> outputEndpoints;

	/**
	 * Bluetooth devices are opened through their BluetoothDevice, others by info; both results
	 * arrive on the main thread in openedListener.
	 */
	private void openDevice(MidiDeviceInfo info) {
		if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
			Bundle properties = info.getProperties();
			BluetoothDevice bd = (BluetoothDevice) properties.get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
			midiManager.openBluetoothDevice(bd, openedListener, new Handler(Looper.getMainLooper()));
		} else {
			midiManager.openDevice(info, openedListener, new Handler(Looper.getMainLooper()));
		}
	}
	private final OnDeviceOpenedListener openedListener = new OnDeviceOpenedListener() {
		@Override
		public void onDeviceOpened(MidiDevice device) {
			// A null device is ignored.
			if (device != null) {
				for (DeviceEntry d : devices) {
					if (d.getInfo().equals(device.getInfo())) {
						// A device can be opened twice, from the startup scan and onDeviceAdded or
						// from connectBluetooth. Only the first entry is kept; the second is closed.
						try {
							device.close();
						} catch (IOException e) {
						}
						return;
					}
				}
				// The entry's constructor has already filed its endpoints, so by the time ADD is
				// sent they can be listed.
				devices.add(new DeviceEntry(device));
				broadcastAdded();
			}
		}
	};

	/**
	 * Lets a client bound in the same process get this service instance directly.
	 */
	public class LocalBinder extends Binder {
		public MIDIDriver getService() {
			return MIDIDriver.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		midiManager = (MidiManager) getSystemService(MIDI_SERVICE);
		// Collections are made before any device is opened, because open results fill them.
		devices = new HashSet<DeviceEntry>();
		inputEndpoints = new HashMap<DeviceEntry, Set<MidiEndpoint>>();
		outputEndpoints = new HashMap<DeviceEntry, Set<MidiEndpoint>>();

		midiManager.registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
		for (MidiDeviceInfo info : midiManager.getDevices()) {
			openDevice(info);
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops add and remove callbacks from reaching the maps during
		// teardown.
		midiManager.unregisterDeviceCallback(deviceCallback);
		for (Set<MidiEndpoint> list : inputEndpoints.values()) {
			if (list != null) {
				for (MidiEndpoint ep : list) {
					if (ep != null)
						ep.close();
				}
			}
		}
		inputEndpoints.clear();
		for (Set<MidiEndpoint> list : outputEndpoints.values()) {
			if (list != null) {
				for (MidiEndpoint ep : list) {
					if (ep != null)
						ep.close();
				}
			}
		}
		outputEndpoints.clear();

		// Devices are closed only after all their ports have been closed above.
		for (DeviceEntry d : devices) {
			d.closeDevice();
		}
		devices.clear();
	}

	/**
	 * Sends one parsed message as a MIDIServer.INPUT local broadcast; the framework's nanosecond
	 * timestamp becomes milliseconds by integer division, so 2,500,000,000 gives 2500.
	 */
	private void broadcastInput(String uid, byte[] data, long timestamp) {
		long msec = timestamp / 1000000;
		Intent intent = new Intent("MIDIServer.INPUT");
		intent.putExtra("uid", uid);
		intent.putExtra("data", data);
		intent.putExtra("msec", msec);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Sends REMOVE_IN with the uids of the removed read endpoints and a second action with the
	 * write endpoint uids, each only for a non-null set, then always a plain MIDIServer.REMOVE.
	 * Uids pass through a set, so each is listed once.
	 */
	private void broadcastRemoved(Set<MidiEndpoint> in, Set<MidiEndpoint> out) {
		if (in != null) {
			Intent intent = new Intent("MIDIServer.REMOVE_IN");
			Set<String> uidSet = new HashSet<String>();
			for (MidiEndpoint ep : in) {
				uidSet.add(ep.getEndpointInfo().get("MIDIEndpointUIDKey").toString());
			}
			String[] uids = new String[uidSet.size()];
			uidSet.toArray(uids);
			intent.putExtra("uids", uids);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		if (out != null) {
			Intent intent = new Intent("MIDIServer.REMOVE_OOT");
			Set<String> uidSet = new HashSet<String>();
			for (MidiEndpoint ep : out) {
				uidSet.add(ep.getEndpointInfo().get("MIDIEndpointUIDKey").toString());
			}
			String[] uids = new String[uidSet.size()];
			uidSet.toArray(uids);
			intent.putExtra("uids", uids);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		Intent intent = new Intent("MIDIServer.REMOVE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Carries no extras; receivers learn the new endpoints from the info lists.
	 */
	private void broadcastAdded() {
		Intent intent = new Intent("MIDIServer.ADD");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Builds a new list holding the info map of every write endpoint of every device, in HashMap
	 * iteration order, which is not fixed.
	 */
	@Override
	public synchronized ArrayList<HashMap<String, Object>> getOutputEndpointInfos() {
		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
		for (Set<MidiEndpoint> list : outputEndpoints.values()) {
			if (list != null) {
				for (MidiEndpoint ep : list) {
					if (ep != null) {
						ret.add(ep.getEndpointInfo());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Same as getOutputEndpointInfos, for the read endpoints.
	 */
	@Override
	public synchronized ArrayList<HashMap<String, Object>> getInputEndpointInfos() {
		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
		for (Set<MidiEndpoint> list : inputEndpoints.values()) {
			if (list != null) {
				for (MidiEndpoint ep : list) {
					if (ep != null) {
						ret.add(ep.getEndpointInfo());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Matches on MIDIEndpointUIDKey, which must be present in endpointInfo. Returns null when no endpoint
	 * matches.
	 */
	@Override
	public MidiEndpoint findInputEndpoint(HashMap<String, Object> endpointInfo) {
		String uid = endpointInfo.get("MIDIEndpointUIDKey").toString();
		for (Set<MidiEndpoint> list : inputEndpoints.values()) {
			if (list != null) {
				for (MidiEndpoint ep : list) {
					if (ep != null && uid.equals(ep.getEndpointInfo().get("MIDIEndpointUIDKey"))) {
						return ep;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new set merging every device's read endpoints, so changing it leaves the driver's
	 * maps as they are.
	 */
	@Override
	public Set<MidiEndpoint> getInputEndpoints() {
		Set<MidiEndpoint> ret = new HashSet<MidiEndpoint>();
		for (Set<MidiEndpoint> list : inputEndpoints.values()) {
			if (list != null) {
				ret.addAll(list);
			}
		}
		return ret;
	}

	/**
	 * Same uid match as findInputEndpoint, over the write endpoints, with the same rules.
	 */
	@Override
	public MidiEndpoint findOutputEndpoint(HashMap<String, Object> endpointInfo) {
		String uid = endpointInfo.get("MIDIEndpointUIDKey").toString();
		for (Set<MidiEndpoint> list : outputEndpoints.values()) {
			if (list != null) {
				for (MidiEndpoint ep : list) {
					if (ep != null && uid.equals(ep.getEndpointInfo().get("MIDIEndpointUIDKey"))) {
						return ep;
					}
				}
			}
		}
		return null;
	}

	@Override
	public Set<MidiEndpoint> getOutputEndpoints() {
		Set<MidiEndpoint> ret = new HashSet<MidiEndpoint>();
		for (Set<MidiEndpoint> list : outputEndpoints.values()) {
			if (list != null) {
				ret.addAll(list);
			}
		}
		return ret;
	}

	/**
	 * Opens the given Bluetooth device directly; the result arrives on the main thread in
	 * openedListener like any other open.
	 */
	public void connectBluetooth(BluetoothDevice bd) {
		midiManager.openBluetoothDevice(bd, openedListener, new Handler(Looper.getMainLooper()));
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
