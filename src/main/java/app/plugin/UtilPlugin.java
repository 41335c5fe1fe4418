/*
 * Converts between text and hex strings for scripts under the name "util", using UTF-8 and the
 * bridge's hexToBytes and bytesToHex helpers.
 */
package app.plugin;

import android.webkit.JavascriptInterface;

import java.io.UnsupportedEncodingException;

/**
 * Util plug-in for conversions between text and hex strings
 */

public class UtilPlugin extends JsBridge {

    public UtilPlugin(BaseBridge host) {
        super(host);
    }

    @Override
    public void release() {

    }

    @Override
    public String getName() {
        return "util";
    }

    @JavascriptInterface
    public String text(String data) {
        String result = "";
        try {
            // The hex input is decoded to bytes first, and those bytes are read as UTF-8; on an
            // encoding exception the result stays empty.
            result = new String(hexToBytes(data), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore exception
        }
        return result;
    }

    @JavascriptInterface
    public String bytes(String text) {
        String result = "";
        try {
            // The inverse of text: the string is encoded as UTF-8 and each byte written as hex, so
            // text(bytes(s)) gives back s.
            result = bytesToHex(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // ignore exception
        }
        return result;
    }
}
