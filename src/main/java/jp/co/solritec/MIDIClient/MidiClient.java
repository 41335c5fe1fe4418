/*
 * Ties a registry to one InputHandle and one OutputHandle and relays endpoint-change events to an
 * optional ClientListener.
 */
package jp.co.solritec.MIDIClient;

public class MidiClient {
	public ClientListener listener = null;
	public InputHandle inputHandle = null;
	public OutputHandle outputHandle = null;
	protected MidiRegistry registry = null;

	public MidiClient(MidiRegistry registry) {
		this.registry = registry;
		this.registry.addClient(this);
		inputHandle = new InputHandle(this);
		outputHandle = new OutputHandle(this);
	}

	/**
	 * Unregisters from the registry first, then closes both handles before dropping them, since
	 * they reach the registry through this client.
	 */
	public void close() {
		registry.removeClient(this);
		inputHandle.listener = null;
		inputHandle.close();
		outputHandle.close();
		inputHandle = null;
		outputHandle = null;
		listener = null;
	}

	public void notifyEndpointsChanged() {
		if (listener != null) {
			listener.onEndpointsChanged();
		}
	}

	public void refreshEndpoints() {
		if (listener != null) {
			listener.onEndpointsChanged();
		}
	}
}
