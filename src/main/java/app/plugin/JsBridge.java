/*
 * Base for objects exposed to page script, each under the name from getName and freed by release.
 * Subclasses reach the page through runScript, which passes scripts to the shared host, and reach
 * Android through getContext. Static helpers convert between byte arrays and hex text and pull
 * device fields out of JSON.
 */
package app.plugin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class JsBridge {
	protected BaseBridge host;
	
	public JsBridge(BaseBridge host) {
		this.host = host;
	}
	
	//
	// api that any child class should implement
	//
	public abstract String getName();
	public abstract void release();
	
	//
	// helpers
	//
	protected void runScript(String script) {	
        host.enqueue(script);
	}
	
	// hex string and byte array convert
	private static int hexDigitValue(char c) {
		if ('0' <= c && c <= '9') return c - '0';
		if ('a' <= c && c <= 'f') return c - 'a' + 10;
		if ('A' <= c && c <= 'F') return c - 'A' + 10;
		return 0;
	}

	/**
	 * Writes two uppercase digits per byte, so {0x0A, -1} gives "0AFF".
	 */
	public static String bytesToHex(byte[] data) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0;i < data.length;i++) {
			hexString.append(String.format("%02X", data[i]));
		}
		return new String(hexString);
	}

	/**
	 * Copies four string fields. A missing key makes getString throw JSONException.
	 */
	static HashMap<String,Object> parseMidiDeviceInfo(String json) throws JSONException {
		HashMap<String,Object> info = new HashMap<String,Object> ();
		JSONObject obj = new JSONObject(json);
		info.put("MIDIDeviceNameKey", obj.getString("MIDIDeviceNameKey"));
		info.put("MIDIEntityNameKey", obj.getString("MIDIEntityNameKey"));
		info.put("MIDIEndpointUIDKey", obj.getString("MIDIEndpointUIDKey"));
		info.put("MIDIEndpointIndexKey", obj.getString("MIDIEndpointIndexKey"));
		return info;
	}

	/**
	 * Each character pair becomes one byte, high digit first: "1A" gives 0x1A (26). The loop runs
	 * length/2 times, so an odd last character is dropped.
	 */
	static byte[] hexToBytes(String s) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = s.length() / 2; i > 0; i--) {
			int high = hexDigitValue(s.charAt(0)) << 4;
			int low = hexDigitValue(s.charAt(1));
			baos.write(high | low);
			// next
			s = s.substring(2);
		}
		return baos.toByteArray();
	}
	
	// application context from the host
	protected Context getContext() {
		return host.getContext();
	}
}
