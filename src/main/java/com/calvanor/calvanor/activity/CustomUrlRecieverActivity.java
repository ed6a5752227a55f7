/*
 * Handles incoming custom-scheme intents without showing a screen of its own. When the intent
 * carries data, CustomUrlHelper parses it, except for URLs containing oauth_state_id=, which are
 * skipped. CalvanorActivity is then opened for any intent with data, and the activity always
 * finishes.
 */
package com.calvanor.calvanor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.payrangesdk.helpers.PRLog;

/**
 * This activity will handle the custom scheme urls that contain items that should get handled by the custom URL helper
 */
public class CustomUrlRecieverActivity extends FragmentActivity {

    private final String logTag = getClass().getSimpleName();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        Uri data = intent.getData();
        boolean shouldOpenCalvanor = false;

        if (PRLog.ENABLE_LOGS){
            PRLog.d(logTag, "Custom url recieved ");
        }
        if(data != null) {
            boolean shouldHandleCustomUrl;
            if(PRLog.ENABLE_LOGS){
                PRLog.d(logTag, "Custom url data is " + data);
            }

            // Any occurrence of the parameter anywhere in the URL string is enough to skip
            // parsing.
            if(data.toString().indexOf("oauth_state_id=")  > -1) {

                if(PRLog.ENABLE_LOGS){
                    PRLog.d(logTag, "Skipping Plaid URL");
                }
                shouldHandleCustomUrl = false;
            } else {
                shouldHandleCustomUrl = true;
            }

            if(shouldHandleCustomUrl) {
                CustomUrlHelper helper = new CustomUrlHelper(this, null);
                if(PRLog.ENABLE_LOGS){
                    PRLog.d(logTag, "intent data string " + intent.getDataString());

                }

                helper.parseCustomUrlFromIntent(intent);
            }
            // Set for every URL with data, so skipped URLs still bring up the main activity.
            shouldOpenCalvanor = true;

        }
        if(shouldOpenCalvanor) {
            startActivity(new Intent(this, CalvanorActivity.class));
        }
        // Reached on every path, including intents with no data, which open nothing.
        finish();

    }

}
