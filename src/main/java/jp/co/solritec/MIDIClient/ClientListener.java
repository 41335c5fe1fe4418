/*
 * Callbacks a MidiClient makes when endpoints change, and for endpoint infos its handles pass on
 * after a failed connect.
 */
package jp.co.solritec.MIDIClient;

import java.util.HashMap;

public interface ClientListener {
	public void onEndpointsChanged();
	public void onInputEndpoint(HashMap<String, Object> endpointInfo);
	public void onOutputEndpoint(HashMap<String, Object> endpointInfo);
}
