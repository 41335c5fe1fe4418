/*
 * Serves as a MidiClient's receiving side. Open, close, connect, message and endpoint-list calls
 * are forwarded to the client's registry together with this handle. Bytes handed to receive reach
 * whatever DataListener is attached.
 */
package jp.co.solritec.MIDIClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class InputHandle {
	/**
	 * Weak so the handle does not keep its client alive; each call below dereferences it.
	 */
	private WeakReference<MidiClient> client = null;

	public DataListener listener = null;

	public InputHandle(MidiClient client) {
		this.client = new WeakReference<MidiClient>(client);
	}

	public void open() {
		client.get().registry.open(this);
	}

	public void close() {
		client.get().registry.close(this);
	}

	public ArrayList<HashMap<String, Object>> getEndpointInfos() {
		return client.get().registry.getInputEndpointInfos();
	}

	public void connectEndpoint(HashMap<String, Object> endpointInfo) {
		// A false result hands the endpoint info to the client's listener, which must be set then
		// because it is called without a null check.
		if (!client.get().registry.connectEndpoint(this, endpointInfo)) {
			client.get().listener.onInputEndpoint(endpointInfo);
		}
	}

	public void sendMessage(HashMap<String, Object> msg) {
		client.get().registry.sendMessage(this, msg);
	}

	public void receive(byte[] data, long timestamp) {
		// Data is dropped while no listener is set; MidiClient.close clears it before closing the
		// handle.
		if (listener != null) {
			listener.onData(data, timestamp);
		}
	}
}
