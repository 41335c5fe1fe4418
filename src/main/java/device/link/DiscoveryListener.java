/*
 * Notified for each newly found device, with its parsed settings map.
 */
package device.link;

import java.util.HashMap;

public interface DiscoveryListener {
    public void onDeviceFound(HashMap<String, Object> device);
}
