/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification whose tap opens
 * MainActivity with the message's data pairs as extras, and stores each new registration token.
 * onMessageReceived hands title, body and data map to showNotification, which builds the intent,
 * channel and notification. onNewToken commits the token to the app's private SharedPreferences
 * before broadcasting it locally, so a receiver of the broadcast can already read the stored
 * value.
 */
package jp.co.solritec.RemoteNotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.solritec.gc011_app.R;
import jp.co.solritec.quattro.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // title and body stay null when remoteMessage.getNotification() returns null, and the
        // notification is still posted with them.
        String title = null, body = null;
        if( remoteMessage.getNotification() != null ) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // The data map is passed even when there is no notification part, so a data-only message
        // still produces a notification, just with no title or text.
        showNotification(title, body, remoteMessage.getData());
    }


    private void showNotification( String title, String body, Map<String, String> extras ) {
        // Set up an intent so that tapping the notifications returns to this app:
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if( extras != null ) {
            Bundle b = new Bundle();
            // The marker key is put before the data pairs, so a data key of the same name replaces
            // its empty value.
            b.putString("jp.co.solritec.RemoteNotification", "");
            for( String key : extras.keySet() ) {
                b.putString(key, extras.get(key));
            }

            // The PendingIntent below always uses request code 0 with FLAG_UPDATE_CURRENT, so a
            // later message replaces the extras held for an earlier one, and tapping an older
            // notification delivers the newest data.
            intent.putExtras(b);
        }

        // Create a PendingIntent with the respective Flags and Request Code
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "ch1";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri);

        // 本文をスタイルにも設定する。
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The same body goes into bigText so the expanded notification shows the full text instead
        // of one truncated line.
        bigTextStyle.bigText(body);
        notificationBuilder.setStyle(bigTextStyle);

        // 通知をタップしたらこのアプリへ戻る
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8以降に対応させる場合は下記が必要になる
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id "ch1" already exists only updates its name and
            // description, so doing it on every message keeps a single channel; it must happen
            // before notify, or Android 8 and later drop the notification.
            NotificationChannel notificationChannel =
            new NotificationChannel(channelId, getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.channel_description));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The id is always 0, so each new message replaces the notification still shown rather
        // than adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        // 新しいFCMのTokenを受け取ったらここに飛んでくる
        addToken(token);

        // トークンの更新をローカルブロードキャストで通知する。
        Intent intent = new Intent("RemoteNotification.ACTION_REFRESH_TOKEN");
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // SharedPreferenceにトークンを追加
    private void addToken( String token ) {
        String name = getApplicationContext().getPackageName();
        SharedPreferences pref = getApplicationContext().getSharedPreferences( name, MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();

        // commit writes synchronously, so the token is stored before onNewToken broadcasts it; a
        // newer token overwrites the older one under "device-token".
        editor.putString("device-token", token);
        editor.commit();
    }
}
