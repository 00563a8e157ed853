package com.BraleDor.sdk_android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.BraleDor.sdk_android.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM messages and token updates. Only notification payloads are shown; data payloads are
 * only logged.
 */
public class PushNotificationService extends FirebaseMessagingService {
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (!remoteMessage.getData().isEmpty()) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + data);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }
    /**
     * Called if token is regenerated.
     *
     * @param token The new token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendFCMTokenToServer(token);
    }

    /**
     * Logs the new FCM token.
     *
     * @param token The new token.
     */
    public void sendFCMTokenToServer(String token) {
        Log.d("PushNotificationService Service", "Token: "+token);
    }

    private Intent getLaunchIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            // Không có launcher activity (vd build chỉ SDK). Tránh NPE setFlags và
            // không set PendingIntent → notification chỉ hiện, không click được.
            Log.w(TAG, "No launcher activity for " + getPackageName()
                    + "; notification will not be clickable");
            return null;
        }
        // CLEAR_TOP together with SINGLE_TOP reuses a launcher activity that is already running
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private void sendNotification(String messageTitle, String messageBody) {
        try {
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "sdk_android_372";
                String description = "YOUR_NOTIFICATION_CHANNEL_DESCRIPTION";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // This channel id must match the one given to NotificationCompat.Builder below.
                // Creating an existing channel again keeps the importance the user set, so this
                // can run for every message.
                NotificationChannel mChannel = new NotificationChannel("com.BraleDor.sdk_android.SDK_ANDROID", name, importance);
                mChannel.setDescription(description);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            // The cast keeps the low 32 bits of the millisecond clock. The id can therefore be
            // negative and repeats about every 49.7 days. Two messages in the same millisecond
            // share an id, and the second replaces the first.
            int notificationId = (int) System.currentTimeMillis();

            Intent intent = getLaunchIntent();
            // Chỉ set PendingIntent khi có intent hợp lệ → click notification mở được app.
            // Dùng FLAG_UPDATE_CURRENT + requestCode=notificationId để mỗi notification
            // có PendingIntent riêng, không bị cancel lẫn nhau.
            PendingIntent pendingIntent = null;
            if (intent != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12+ (API 31+): bắt buộc 1 trong FLAG_IMMUTABLE/FLAG_MUTABLE.
                    // Với explicit content Intent, FLAG_IMMUTABLE là đủ và an toàn.
                    pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this,
                    "com.BraleDor.sdk_android.SDK_ANDROID")
                    .setSmallIcon(R.drawable.ic_next_game)
                    .setColor(getResources().getColor(R.color.white_light))
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setSound(defaultSoundUri)
                    .setGroup("com.BraleDor.sdk_android")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            mNotificationManager.notify(notificationId, mNotifyBuilder.build());
        } catch (Exception e) {
            // Bắt mọi exception để không văng tiếp lên FirebaseMessagingService → crash toàn app.
            Log.e(TAG, "sendNotification failed", e);
        }
    }
}
