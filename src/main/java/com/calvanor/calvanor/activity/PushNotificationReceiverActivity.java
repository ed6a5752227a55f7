/*
 * Passes a tapped push notification's extras on to the app and closes itself without showing any
 * UI. When the message extra is empty it just finishes. Otherwise it checks AccountManager's
 * current activity: if one is set, the extras go out as a BROADCAST_PUSH_NOTIFICATION local
 * broadcast; if not, CalvanorActivity starts in a new task with the same extras. Both copies add
 * PUSH_NOTIFICATION_SERVICE set to true.
 */
package com.calvanor.calvanor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvanor.calvanor.AccountManager;

/**
 * Receiver Activity for Push Notifications
 */
public class PushNotificationReceiverActivity extends FragmentActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String pushMessage = intent.getStringExtra("push_notification_message");
        String pushUrl = intent.getStringExtra("push_notification_url");
        String pushUrlText = intent.getStringExtra("push_notification_urlLinkText");
        String pushData = intent.getStringExtra("push_notification_data");
        // Hide-popup defaults to false when absent and is forwarded on both paths.
        boolean hidePopup = intent.getBooleanExtra("push_notification_hidepopup",false);
        // A null or empty message drops the notification, even when a URL or data is present.
        if (!TextUtils.isEmpty(pushMessage)) {
            String currentActivity = AccountManager.getInstance().getCurrentActivity();
            // A non-empty current activity means the app's UI is running, so the extras go out as
            // a local broadcast. Otherwise CalvanorActivity is started in a new task with the same
            // extras.
            if (!TextUtils.isEmpty(currentActivity)) {
                Intent notificationIntent = new Intent("BROADCAST_PUSH_NOTIFICATION");
                notificationIntent.putExtra("PUSH_NOTIFICATION_SERVICE", true);
                notificationIntent.putExtra("push_notification_message", pushMessage);
                // Data and hide-popup are always copied, even when null, while the URL and link
                // text are added only when non-empty, so receivers can test whether those two are
                // present.
                notificationIntent.putExtra("push_notification_data", pushData);
                notificationIntent.putExtra("push_notification_hidepopup",hidePopup);
                if (!TextUtils.isEmpty(pushUrl)) {
                    notificationIntent.putExtra("push_notification_url", pushUrl);
                }
                if (!TextUtils.isEmpty(pushUrlText)) {
                    notificationIntent.putExtra("push_notification_urlLinkText", pushUrlText);
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notificationIntent);
                PushNotificationReceiverActivity.this.finish();
            } else {
                Intent notificationIntent = new Intent(PushNotificationReceiverActivity.this, CalvanorActivity.class);
                // Starts CalvanorActivity in a new task, because the current-activity check found
                // no running UI.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("PUSH_NOTIFICATION_SERVICE", true);
                notificationIntent.putExtra("push_notification_message", pushMessage);
                notificationIntent.putExtra("push_notification_data", pushData);
                notificationIntent.putExtra("push_notification_hidepopup",hidePopup);
                if (!TextUtils.isEmpty(pushUrl)) {
                    notificationIntent.putExtra("push_notification_url", pushUrl);
                }
                if (!TextUtils.isEmpty(pushUrlText)) {
                    notificationIntent.putExtra("push_notification_urlLinkText", pushUrlText);
                }
                startActivity(notificationIntent);
                finish();
            }
        } else {
            finish();
        }
    }
}
