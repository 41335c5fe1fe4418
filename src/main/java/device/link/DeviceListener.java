/*
 * Callbacks for connection outcomes; each receives the settings map the connection was started
 * with.
 */
package device.link;

import java.util.HashMap;

public interface DeviceListener {
    public void onConnected(HashMap<String, Object> settings);
    public void onDisconnected(HashMap<String, Object> settings);
    public void onConnectFailed(HashMap<String, Object> settings);
}
