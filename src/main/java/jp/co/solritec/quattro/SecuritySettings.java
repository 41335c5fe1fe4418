/*
 * Loads native library "misc" on first use and returns the byte array its native method yields.
 */
package jp.co.solritec.quattro;

import android.content.Context;

public class SecuritySettings
{
	static 
	{
		System.loadLibrary("misc");
	}
	
	public static byte[] getCryptoKey(Context context)
	{
		return native_getAppCryptoKey(context);
	}
	
	private native static byte[] native_getAppCryptoKey(Context context);
}
