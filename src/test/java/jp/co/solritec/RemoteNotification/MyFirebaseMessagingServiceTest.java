/*
 * Checks that MyFirebaseMessagingService turns an incoming message into a notification on channel
 * "ch1" that opens MainActivity with the message's data as extras. Messages are built with
 * RemoteMessage.Builder, and the result is read back through Robolectric's shadow of
 * NotificationManager.
 */
package jp.co.solritec.RemoteNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import jp.co.solritec.gc011_app.R;
import jp.co.solritec.quattro.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    @Test
    public void messageBecomesANotificationThatOpensTheAppWithItsData() {
        // The gcm.n.* entries give the message a notification title and body, next to the plain
        // data entry "song".
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "New song").addData("gcm.n.body", "Listen now")
                .addData("song", "42").build());
        // The notification is posted under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("ch1", notification.getChannelId());
        // The channel is created with the app's channel_name string as its visible name.
        assertEquals(app.getString(R.string.channel_name), manager.getNotificationChannel("ch1").getName());
        assertEquals("New song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listen now", notification.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_AUTO_CANCEL makes a tap on the notification dismiss it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("song"));
        // Besides the data, the intent carries a marker extra whose key is the package name.
        assertTrue(open.hasExtra("jp.co.solritec.RemoteNotification"));

        // data alone still gives a notification, in place of the first
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("song", "7").build());
        // The second message reuses id 0, so it replaces the first notification instead of adding
        // one.
        assertEquals(1, shadowOf(manager).size());
        notification = shadowOf(manager).getNotification(0);
        // A message with data only yields a notification with no title, but its tap intent still
        // carries the new data.
        assertNull(notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("song"));
    }
}
