/*
 * Forwards remote-notification events from local broadcasts to the script side under the plugin
 * name "notification", and lets scripts read the stored device token. The constructor registers
 * one receiver for a token-refresh action and a notification-received action; release unregisters
 * that same receiver. Each event becomes a form-feed-separated string handed to runScript.
 */
package app.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class NotificationPlugin extends JsBridge {

    public NotificationPlugin(BaseBridge host) {
        super(host);

        IntentFilter filter = new IntentFilter();
        filter.addAction("RemoteNotification.ACTION_REFRESH_TOKEN");
        filter.addAction("RemoteNotification.RECEIVED");
        // Instance field initializers run after super(host) and before the rest of this body, so
        // receiver is already set here even though it is declared further down.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void release() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public String getName() {
        return "notification";
    }

    @JavascriptInterface
    public int badge() {

        return 0;
    }

    @JavascriptInterface
    public int badge(int count) {

        return 0;
    }

    @JavascriptInterface
    public String token() {
        String destinationPackage = getContext().getPackageName();
        // The preferences file is named after the app package, and a missing "device-token" entry
        // yields an empty string rather than null.
        SharedPreferences preferences = getContext().getSharedPreferences(destinationPackage, Activity.MODE_PRIVATE);
        String deviceToken = preferences.getString("device-token", "");

        Log.d("notification", "fcm device token: " + deviceToken);
        return deviceToken;
    }

    // Forwards token refreshes and received notifications to the script side
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("RemoteNotification.ACTION_REFRESH_TOKEN")) {
                String token = intent.getStringExtra("token");

                // A refresh with token "abc" produces "notification\frefresh\fabc"; a missing
                // extra is concatenated as the text "null".
                runScript(getName() + "\f" + "refresh" + "\f" + token);

                return;
            }

            // Any other action falls through both checks and is ignored.
            if (action.equals("RemoteNotification.RECEIVED")) {
                String data = intent.getStringExtra("data");
                runScript(getName() + "\f" + "received" + "\f" + data);
                return;
            }
        }
    };
}
