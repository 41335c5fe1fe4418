package jp.co.solritec.Sound;

import android.util.Log;

/**
 * Stand-in for the app's sound engine, which is not part of these sources: it logs each MIDI
 * message it is given, in hex, instead of playing it.
 */
public class SoundDriver
{
	public static void sendMidiMessage(byte[] message, long timestamp)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : message)
		{
			hex.append(String.format("%02X", b));
		}
		Log.d("SoundDriver", hex + " @" + timestamp);
	}
}
