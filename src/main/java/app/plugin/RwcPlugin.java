/*
 * Connects scripts under the name "rwc" to a remote device: discovery, connecting from JSON
 * settings, sending hex-encoded frames and tuning keepalive and timeout. The constructor wires a
 * DiscoveryServer to FoundListener and a RemoteDevice to a single ConnectionListener for both
 * state and frame callbacks. Those callbacks turn device events into form-feed-separated strings
 * for runScript, encoding maps as JSON and frames as hex. After release both fields are null, so
 * the script-facing methods rely on release coming last.
 */
package app.plugin;

import android.webkit.JavascriptInterface;

import java.util.HashMap;

import device.link.DeviceListener;
import device.link.DiscoveryListener;
import device.link.DiscoveryServer;
import device.link.FrameListener;
import device.link.RemoteDevice;
import org.json.JSONException;
import org.json.JSONObject;

public class RwcPlugin extends JsBridge {

    public RwcPlugin(BaseBridge host) {
        super(host);

        discoverer = new DiscoveryServer();
        discoverer.listener = new FoundListener();
        connection = new RemoteDevice();
        ConnectionListener listener = new ConnectionListener();
        connection.listener = listener;
        // One listener instance serves both connection state and incoming frames.
        connection.controller.frameListener = listener;
    }

    @Override
    public void release() {
        // Listeners are detached before destroy and disconnect, so the shut-down objects no longer
        // hold this plugin's handlers.
        if (discoverer != null) {
            discoverer.listener = null;
            discoverer.destroy();
            discoverer = null;
        }
        if (connection != null) {
            connection.controller.frameListener = null;
            connection.listener = null;
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public String getName() {
        return "rwc";
    }

    @JavascriptInterface
    public void connect(String settings) throws JSONException {
        HashMap<String, Object> parameters = new HashMap<>();
        JSONObject object = new JSONObject(settings);
        parameters.put("RWCDeviceAddressKey", object.getString("RWCDeviceAddressKey"));
        parameters.put("RWCDevicePortNoKey", object.getString("RWCDevicePortNoKey"));
        parameters.put("RWCDeviceUIDKey", object.getString("RWCDeviceUIDKey"));
        parameters.put("RWCDeviceCapsKey", object.getString("RWCDeviceCapsKey"));
        parameters.put("RWCDeviceImageKey", object.getString("RWCDeviceImageKey"));
        parameters.put("RWCDeviceStatusKey", object.getString("RWCDeviceStatusKey"));
        parameters.put("RWCDeviceManufacturerKey", object.getString("RWCDeviceManufacturerKey"));
        parameters.put("RWCDeviceVersionKey", object.getString("RWCDeviceVersionKey"));
        parameters.put("RWCDeviceNameKey", object.getString("RWCDeviceNameKey"));

        connection.connect(parameters);
    }

    @JavascriptInterface
    public String device() {
        String result = null;

        HashMap<String, Object> object = connection.settings;
        if (object != null) {
            result = new JSONObject(object).toString();
        }

        return result;
    }

    @JavascriptInterface
    public void disconnect() {
        // Calls reset rather than disconnect, so the RemoteDevice stays in place for a later
        // connect.
        connection.reset();
    }

    @JavascriptInterface
    public void discovery() {
        discoverer.broadcast();
    }

    @JavascriptInterface
    public void inputmode(int mode) {
        connection.receiver.sendCommand(mode);
    }

    @JavascriptInterface
    public int keepalive() {
        return connection.getMaxMissed();
    }

    @JavascriptInterface
    public int keepalive(int i) {
        connection.setMaxMissed(i);
        // Returns the value read back from the connection rather than the argument, so the script
        // sees what was actually kept.
        return connection.getMaxMissed();
    }

    @JavascriptInterface
    public void send(String data) {
        // The script passes the frame as a hex string, which is turned back into raw bytes here.
        connection.controller.send(hexToBytes(data));
    }

    @JavascriptInterface
    public int timeout() {
        return connection.getConnectTimeout();
    }

    @JavascriptInterface
    public int timeout(int i) {
        connection.setConnectTimeout(i);
        // Like keepalive, reports the timeout read back after setting it.
        return connection.getConnectTimeout();
    }

    /**
     * These null initializers run before the constructor body regardless of their position, so the
     * constructor's assignments are not overwritten.
     */
    private DiscoveryServer discoverer = null;
    private RemoteDevice connection = null;

    private class FoundListener implements DiscoveryListener {
        @Override
        public void onDeviceFound(HashMap<String, Object> info) {
            JSONObject object = new JSONObject(info);

            runScript(getName() + "\f" + "found" + "\f" + object.toString());
        }
    }

    private class ConnectionListener implements DeviceListener, FrameListener {
        @Override
        public void onConnected(HashMap<String, Object> parameters) {
            JSONObject object = new JSONObject(parameters);

            runScript(getName() + "\f" + "connected" + "\f" + object.toString());
        }

        @Override
        public void onFrame(byte[] frame, long timestamp, int value) {
            // A frame produces four fields: name, "message", the frame in hex and the timestamp;
            // the value argument is not forwarded.
            runScript(getName() + "\f" + "message" + "\f" + bytesToHex(frame) + "\f" + String.valueOf(timestamp));
        }

        @Override
        public void onDisconnected(HashMap<String, Object> parameters) {
            JSONObject object = new JSONObject(parameters);

            runScript(getName() + "\f" + "closed" + "\f" + object.toString());
        }

        @Override
        public void onConnectFailed(HashMap<String, Object> parameters) {
            JSONObject object = new JSONObject(parameters);

            runScript(getName() + "\f" + "connectfailed" + "\f" + object.toString());
        }
    }
}
