/*
 * Serves as a MidiClient's sending side: each call looks up the client through a weak reference
 * and forwards to its registry, passing this handle along, while endpoint infos come from the
 * registry's output list.
 */
package jp.co.solritec.MIDIClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class OutputHandle {
	private WeakReference<MidiClient> client = null;

	public OutputHandle(MidiClient client) {
		this.client = new WeakReference<MidiClient>(client);
	}

	public void open() {
		client.get().registry.open(this);
	}

	public void close() {
		client.get().registry.close(this);
	}

	public void connectEndpoint(HashMap<String, Object> endpointInfo) {
		// A false result hands the endpoint info to the client's onOutputEndpoint, so the client
		// listener must be set then.
		if (!client.get().registry.connectEndpoint(this, endpointInfo)) {
			client.get().listener.onOutputEndpoint(endpointInfo);
		}
	}

	public void sendMessage(HashMap<String, Object> msg) {
		client.get().registry.sendMessage(this, msg);
	}

	/**
	 * Raw bytes go to the registry as given; sendMessage passes a map instead.
	 */
	public void sendData(byte[] data) {
		client.get().registry.sendData(this, data);
	}

	public ArrayList<HashMap<String, Object>> getEndpointInfos() {
		return client.get().registry.getOutputEndpointInfos();
	}
}
