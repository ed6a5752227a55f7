/*
 * Receives Firebase data messages and routes each one by app state. When the app process is in the
 * foreground and the message does not ask for a native alert, it either sends an in-app local
 * broadcast or, if the popup is hidden, silently reloads the user. Otherwise it posts a system
 * notification whose tap opens PushNotificationReceiverActivity, with the same fields passed as
 * extras. In either case, a valid campaign parsed from the "data" field is then reported to the
 * SDK as received or disabled. New Firebase tokens are passed to the account manager for
 * registration.
 */
package com.calvanor.calvanor.services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.PushNotificationReceiverActivity;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PushNotificationService extends FirebaseMessagingService {

    private static final String LOG_TAG = "PUSH_NOTIFICATION";

    /**
     * Incremented after each posted notification and used as both the notification ID and the
     * PendingIntent request code. This keeps successive notifications from replacing one another
     * or sharing extras. It starts at zero again whenever a new service instance is created.
     */
    private int notificationId = 0;

    @Override
    public void onNewToken(final String token) {
        sendRegistrationToServer(token);
    }

    private int getNotificationIcon() {
        return R.drawable.calvanor_logo;
    }

    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            // A null process list is treated as background, which sends the message down the
            // system-notification path.
            if (runningAppProcesses == null) {
                return false;
            }
            final String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
                // Matches only the process whose name equals the package name, so another process
                // of the app being in the foreground does not count.
                if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showNotification(final Map<String, String> data) {
        if (data == null) {
            return;
        }
        final String title = data.get("title");
        final String body = data.get("body");
        final String image = data.get("image");
        final String pushData = data.get("data");
        boolean hideNotification = false;
        // Only the exact lowercase string "true" sets the flag; "TRUE", "1" or a missing key leave
        // it false.
        if (!TextUtils.isEmpty(data.get("hidePopup")) && "true".equals(data.get("hidePopup"))) {
            hideNotification = true;
        }
        boolean nativeAlert = false;
        if (!TextUtils.isEmpty(data.get("nativeAlert")) && "true".equals(data.get("nativeAlert"))) {
            nativeAlert = true;
        }
        String url = null;
        String urlText = null;
        if (!TextUtils.isEmpty(pushData)) {
            try {
                JSONObject pushDataJSON = new JSONObject(pushData);
                // getString throws when a key is missing, and the catch leaves the rest as null.
                // With data {"url":"u"}, url becomes "u" but urlText stays null. A missing "url"
                // leaves both null even if "urlLinkText" is present, and malformed JSON also
                // leaves both null.
                url = pushDataJSON.getString("url");
                urlText = pushDataJSON.getString("urlLinkText");
            } catch (Exception e) {
                // Do nothing
            }
        }
        boolean isAppInForeground = isAppInForeground();
        if (PRLog.ENABLE_LOGS) {
            PRLog.d(LOG_TAG, "isAppInForeground = " + isAppInForeground);
            PRLog.d(LOG_TAG, "title = " + title);
            PRLog.d(LOG_TAG, "body = " + body);
            PRLog.d(LOG_TAG, "image = " + image);
            PRLog.d(LOG_TAG, "data = " + pushData);
            PRLog.d(LOG_TAG, "url = " + url);
            PRLog.d(LOG_TAG, "urlLinkText = " + urlText);
            PRLog.d(LOG_TAG, "hidePopup = " + hideNotification);
        }
        // A foreground app with nativeAlert set still falls to the system-notification branch
        // below, as does any background state regardless of hidePopup.
        if (isAppInForeground && !nativeAlert) {
            if (!hideNotification) {
                Intent intent = new Intent("BROADCAST_PUSH_NOTIFICATION");
                intent.putExtra("PUSH_NOTIFICATION_SERVICE", true);
                intent.putExtra("push_notification_message", body);
                intent.putExtra("push_notification_data", pushData);
                if (!TextUtils.isEmpty(url)) {
                    intent.putExtra("push_notification_url", url);
                }
                if (!TextUtils.isEmpty(urlText)) {
                    intent.putExtra("push_notification_urlLinkText", urlText);
                }
                // The local broadcast reaches only receivers registered in this app process for
                // the "BROADCAST_PUSH_NOTIFICATION" action.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                // Siliently force a reload
                AccountManager.getInstance().reloadUser(null);
            }
        } else {
            Context context = getBaseContext();
            Intent intent = new Intent(context, PushNotificationReceiverActivity.class);
            intent.putExtra("PUSH_NOTIFICATION_SERVICE", true);
            intent.putExtra("push_notification_message", body);
            intent.putExtra("push_notification_data", pushData);
            // Unlike the broadcast path, here the hidden flag is passed on for the receiving
            // activity to act on, and the notification is still posted.
            intent.putExtra("push_notification_hidepopup", hideNotification);
            if (!TextUtils.isEmpty(url)) {
                intent.putExtra("push_notification_url", url);
            }
            if (!TextUtils.isEmpty(urlText)) {
                intent.putExtra("push_notification_urlLinkText", urlText);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            final String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setSound(soundUri)
                            .setSmallIcon(getNotificationIcon());

            if (!TextUtils.isEmpty(image)) {
                try {
                    // Picasso's get() downloads synchronously on the calling thread, which works
                    // here because Firebase delivers onMessageReceived off the main thread. A
                    // failed load leaves the notification without a large icon.
                    Bitmap bitmap = Picasso.with(getApplicationContext()).load(image).get();
                    if (bitmap != null) {
                        notificationBuilder.setLargeIcon(bitmap);
                    }
                } catch (Exception e) {
                    notificationBuilder.setLargeIcon(null);
                }
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From Android 8 (API 26), a notification needs a channel. Creating a channel that
                // already exists with this ID does not make a duplicate, so calling this on every
                // message is harmless.
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);

                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(notificationId++ /* ID of notification */, notificationBuilder.build());
        }
        // Track "Push Received" if the app is in the foreground or notifications are enabled,
        // and "Push Disabled" if notifications are disabled for this app
        boolean areNotificationsEnabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        // Tracking runs after either branch. With the app in the foreground and notifications
        // disabled, both events are sent; in the background with notifications disabled, only
        // "Push Disabled" is sent. Messages without data, or with an invalid campaign, send
        // nothing.
        if (!TextUtils.isEmpty(pushData)) {
            PRCampaign campaign = Utils.parseCampaignFromPushJSON(pushData);
            if (campaign != null && campaign.isValid()) {
                if (isAppInForeground || areNotificationsEnabled) {
                    CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(
                            new PREventTrackingData("Push Notification", "Push Received", campaign)), null);
                }
                if (!areNotificationsEnabled) {
                    CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(
                            new PREventTrackingData("Push Notification", "Push Disabled", campaign)), null);
                }
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage.getData());
    }

    public void sendRegistrationToServer(String token) {
        if (token != null) {
            AccountManager.getInstance().registerPushId(token);
        }
    }
}
