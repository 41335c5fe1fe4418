/*
 * Receives MIDI bytes and their timestamp as forwarded by InputHandle.receive.
 */
package jp.co.solritec.MIDIClient;

public interface DataListener {
	public void onData(byte[] data, long timestamp);
}
