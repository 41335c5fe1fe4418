package jp.co.solritec.quattro;

import jp.co.solritec.Sound.SoundDriver;

public class MidiFilter
{
	public static boolean bypass = false;
	public static boolean sent = false;
	public static boolean transposeDown = false;
	
	public static byte[] filter(byte[] in, long timestamp)
	{
		// Active sensing and timing clock are dropped.
		if (in[0] == (byte)0xFE || in[0] == (byte)0xF8) // 必要ならここで落とす
		{
			return null;
		}
		else if (in[0] == (byte)0xF0) // SYXはエンジンには渡さない
		{
			return in;
		}

		byte[] message = in.clone();
		// Clears the channel of channel messages, so all channels are handled alike.
		if ((message[0] & 0xF0) != 0xF0) message[0] &= 0xF0;
		if (!bypass)
		{
			if (transposeDown && (message[0] == (byte)0x90 || message[0] == (byte)0x80) && message[1] >= 12)
			{
				// One octave down, for note on and off only, where there is an octave below.
				message[1] -= 12;
			}
			sent = true;
			SoundDriver.sendMidiMessage(message, System.nanoTime());
		}
		// Only note on and off are returned.
		if (message[0] == (byte)0x90 || message[0] == (byte)0x80)
		{
			return message;
		}
		else
		{
			return null;			
		}
	}
}
