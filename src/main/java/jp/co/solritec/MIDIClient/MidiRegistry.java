/*
 * Routes MIDI between driver endpoints and client handles. Drivers are added and started, and
 * their endpoint lists are concatenated for clients. connections maps each handle to the endpoint
 * it was connected to. openHandles records which handles are open, and opening works in either
 * order with connecting. LocalBroadcastManager broadcasts deliver input by endpoint UID to the
 * open input handles, drop connections to removed endpoints, and tell every client when the
 * endpoints change.
 */
package jp.co.solritec.MIDIClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Joins the MIDI drivers to the clients: each driver lists its endpoints, each client's handles
 * are connected to one of them. Input from the drivers arrives as LocalBroadcastManager broadcasts
 * on the main thread and is handed to the open input handles connected to its endpoint.
 */
public class MidiRegistry {
	/**
	 * One port of a device, as a driver hands it out.
	 */
	public interface MidiEndpoint {
		public void send(byte[] data);
		public void open();
		public void close();
		public HashMap<String, Object> getEndpointInfo();
	}

	/**
	 * A driver: a source of endpoints.
	 */
	public interface MidiDriverListener {
		public ArrayList<HashMap<String, Object>> getInputEndpointInfos();
		public ArrayList<HashMap<String, Object>> getOutputEndpointInfos();
		public MidiEndpoint findInputEndpoint(HashMap<String, Object> endpointInfo);
		public MidiEndpoint findOutputEndpoint(HashMap<String, Object> endpointInfo);
		public Set<MidiEndpoint> getInputEndpoints();
		public Set<MidiEndpoint> getOutputEndpoints();
		public void start();
		public void stop();
	}

	private final Context context;
	private final List<MidiClient> clients = new ArrayList<MidiClient>();
	private final List<MidiDriverListener> drivers = new ArrayList<MidiDriverListener>();
	// handle (InputHandle or OutputHandle) -> its endpoint
	private final Map<Object, MidiEndpoint> connections = new HashMap<Object, MidiEndpoint>();
	/**
	 * Kept apart from connections, so a handle opened before it is connected gets its endpoint
	 * opened when it is connected.
	 */
	private final Set<Object> openHandles = new HashSet<Object>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("MIDIServer.INPUT".equals(action)) {
				String uid = intent.getStringExtra("uid");
				byte[] data = intent.getByteArrayExtra("data");
				long msec = intent.getLongExtra("msec", 0);
				// Walks a copy, so a receive that connects other handles cannot disturb the
				// iteration.
				for (Map.Entry<Object, MidiEndpoint> c : new ArrayList<Map.Entry<Object, MidiEndpoint>>(connections.entrySet())) {
					// Only open input handles whose endpoint's MIDIEndpointUIDKey equals the
					// broadcast uid get the data.
					if (c.getKey() instanceof InputHandle && openHandles.contains(c.getKey()) && uid.equals(uidOf(c.getValue()))) {
						((InputHandle) c.getKey()).receive(data, msec);
					}
				}
			} else if ("MIDIServer.REMOVE_IN".equals(action) || "MIDIServer.REMOVE_OOT".equals(action)) {
				// Drops every connection whose endpoint UID is listed; the handles stay in
				// openHandles, so reconnecting them opens the new endpoint at once.
				List<String> uids = Arrays.asList(intent.getStringArrayExtra("uids"));
				for (Iterator<MidiEndpoint> it = connections.values().iterator(); it.hasNext(); ) {
					if (uids.contains(uidOf(it.next()))) {
						it.remove();
					}
				}
			} else {
				// Any other action in the filter, that is MIDIServer.ADD or MIDIServer.REMOVE,
				// notifies all clients; the copy lets a client add or remove clients while being
				// notified.
				for (MidiClient client : new ArrayList<MidiClient>(clients)) {
					client.notifyEndpointsChanged();
				}
			}
		}
	};

	/**
	 * Registers the receiver at once; release must be called to unregister it.
	 */
	public MidiRegistry(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction("MIDIServer.INPUT");
		filter.addAction("MIDIServer.ADD");
		filter.addAction("MIDIServer.REMOVE");
		filter.addAction("MIDIServer.REMOVE_IN");
		filter.addAction("MIDIServer.REMOVE_OOT");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	private static Object uidOf(MidiEndpoint endpoint) {
		return endpoint.getEndpointInfo().get("MIDIEndpointUIDKey");
	}

	public void addClient(MidiClient client) {
		clients.add(client);
	}

	public void removeClient(MidiClient client) {
		clients.remove(client);
	}

	/**
	 * The driver is started as soon as it is added, and it stays in the list until release.
	 */
	public void addDriver(MidiDriverListener driver) {
		drivers.add(driver);
		driver.start();
	}

	/**
	 * Stops the drivers in the order they were added and unregisters the receiver; clients,
	 * connections and open handles are left as they are.
	 */
	public void release() {
		for (MidiDriverListener driver : drivers) {
			driver.stop();
		}
		drivers.clear();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * Concatenates the lists in driver order; the same endpoint from two drivers appears twice.
	 */
	public ArrayList<HashMap<String, Object>> getInputEndpointInfos() {
		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
		for (MidiDriverListener driver : drivers) {
			ret.addAll(driver.getInputEndpointInfos());
		}
		return ret;
	}

	public ArrayList<HashMap<String, Object>> getOutputEndpointInfos() {
		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
		for (MidiDriverListener driver : drivers) {
			ret.addAll(driver.getOutputEndpointInfos());
		}
		return ret;
	}

	/**
	 * The first driver that finds the endpoint wins, and the handle's earlier mapping is replaced.
	 * When no driver finds it, false is returned and any existing connection stays.
	 */
	public boolean connectEndpoint(Object handle, HashMap<String, Object> endpointInfo) {
		for (MidiDriverListener driver : drivers) {
			MidiEndpoint endpoint = (handle instanceof InputHandle) ? driver.findInputEndpoint(endpointInfo) : driver.findOutputEndpoint(endpointInfo);
			if (endpoint != null) {
				connections.put(handle, endpoint);
				if (openHandles.contains(handle)) {
					endpoint.open();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Works before the handle is connected; only the mark is kept until then.
	 */
	public void open(Object handle) {
		openHandles.add(handle);
		MidiEndpoint endpoint = connections.get(handle);
		if (endpoint != null) {
			endpoint.open();
		}
	}

	public void close(Object handle) {
		openHandles.remove(handle);
		MidiEndpoint endpoint = connections.get(handle);
		if (endpoint != null) {
			endpoint.close();
		}
	}

	/**
	 * Data for a handle with no endpoint is dropped.
	 */
	public void sendData(OutputHandle handle, byte[] data) {
		MidiEndpoint endpoint = connections.get(handle);
		if (endpoint != null) {
			endpoint.send(data);
		}
	}

	/**
	 * Output handles send the "data" bytes. Any other handle is treated as an InputHandle and gets
	 * them as received input, which needs a Long under "msec".
	 */
	public void sendMessage(Object handle, HashMap<String, Object> msg) {
		byte[] data = (byte[]) msg.get("data");
		if (handle instanceof OutputHandle) {
			sendData((OutputHandle) handle, data);
		} else {
			((InputHandle) handle).receive(data, (Long) msg.get("msec"));
		}
	}
}
