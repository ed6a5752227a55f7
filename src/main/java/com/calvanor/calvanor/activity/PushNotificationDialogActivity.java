package com.calvanor.calvanor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;

/**
 * Activity for Dialog when push notification is clicked
 */
public class PushNotificationDialogActivity extends Activity {

    /**
     * Shows the Dialog when push notification is clicked
     *
     * @param intent the intent used to created this activity
     */
    private void showPushNotificationDialog(Intent intent) {
        //if intends are from Push Notification then show dialog
        if (intent.getBooleanExtra("PUSH_NOTIFICATION_SERVICE",false)) {
            // The flag is removed before showing, so handling the same intent again shows nothing.
            intent.removeExtra("PUSH_NOTIFICATION_SERVICE");
            String msg = intent.getStringExtra("message");

            AlertDialog notificationDialog = new AlertDialog(this,
                    msg, getResources().getString(R.string.notification));
            notificationDialog.show();

            //removing intent after it is used to show dialog
            intent.removeExtra("message");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before any content is added to the window, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showPushNotificationDialog(getIntent());
    }
}
