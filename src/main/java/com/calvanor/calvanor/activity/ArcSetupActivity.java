/*
 * Runs the setup in two modes chosen by the autoStartSetup extra. With the extra, it fetches the
 * setup URL at once. Without it, it shows an intro screen whose Get started button appears only
 * for a user who is not yet ARC verified. setupId is the shared state that links the steps:
 * fetchSetupUrl sets it, onSaveInstanceState keeps it across recreation, and onResume uses it to
 * decide whether to verify. Both a verification result and a failed fetch in auto mode close the
 * screen after a short delay.
 */
package com.calvanor.calvanor.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRARCGetSetupUrl;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;

/**
 * Flow: fetch a setup URL and open it in a custom tab. When the user comes back, onResume sees
 * setupId set, checks the setup with the server and closes the screen.
 */
public class ArcSetupActivity extends CalvaNorBaseActivity {

    /**
     * Both are filled only from a successful fetch response; setupId being non-null means the
     * custom tab has already been launched.
     */
    private String setupUrl;
    private String setupId;

    private ImageView statusImage;
    private TextView statusText;
    private ProgressBar progressBar;
    private ImageView infoImage;
    private TextView descriptionText;
    private Button getStartedButton;
    private LinearLayout videoButton;
    /**
     * Created in onCreate and used only to post the delayed finish.
     */
    private Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arc_setup);

        statusImage = findViewById(R.id.arc_status_img);
        statusText = findViewById(R.id.arc_status_text);
        progressBar = findViewById(R.id.arc_status_progress);
        infoImage = findViewById(R.id.arc_info_img);
        descriptionText = findViewById(R.id.arc_screen_desc);
        getStartedButton = findViewById(R.id.arc_screen_get_started);
        videoButton = findViewById(R.id.arc_video_btn);

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchSetupUrl();
            }
        });

        final ArcSetupActivity arcActivity = this;
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(arcActivity, Uri.parse("https://vimeo.com/793448387"));
            }
        });

        handler = new Handler();
        // The intent extra is read only on a fresh start; after recreation the saved state
        // decides, so the screen keeps the mode it had.
        boolean isStartingSetupCall = false;
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            if (extras != null){
                isStartingSetupCall = extras.getBoolean("autoStartSetup");
            }
        } else {
            isStartingSetupCall = savedInstanceState
                    .getBoolean("autoStartSetup");
            // Restoring setupId is what lets a recreated screen skip a second fetch and still
            // verify in onResume.
            setupId = savedInstanceState.getString("setupId");
        }
        if (isStartingSetupCall){
            //opening arc setup url
            if (setupId == null) {
                fetchSetupUrl();
            }
        } else {
            // Intro mode: the status views are hidden and the description is shown instead.
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            infoImage.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
            PRUser user = accountManager.getUser();

            // The button stays hidden when there is no cached user or the user is already
            // verified, so those users see only the description.
            if (user != null && !user.isArcVerified()){
                getStartedButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void checkSetupStatus(){
        // The server result decides only the text shown; both success and error then close the
        // screen after the delay.
        statusText.setText("Verifying Registration");
        final ArcSetupActivity activity = this;
        CalvaNorSDK.INSTANCE.getApiManager().checkArcSetup(this.setupId, new PRApiResultCallback<PRUser>() {
            @Override
            public void onResponse(PRUser response) {
                activity.statusText.setText("Verfied Successfully!");
                finishAfterDelay();


            }

            @Override
            public void onError(PRBaseResponse errorResponse) {
                activity.statusText.setText("Setup not completed");
                finishAfterDelay();
            }

        });
    }

    /**
     * Hides the spinner right away, then finishes 3000 ms later so the status text stays readable
     * first.
     */
    private void finishAfterDelay(){
        progressBar.setVisibility(View.GONE);
        final ArcSetupActivity activity = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 3000);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle extras = getIntent().getExtras();
        // Saves autoStartSetup as true once setupId exists. Example: the intro was opened without
        // the extra, the user tapped Get started and the URL was fetched. After recreation,
        // onCreate takes the auto branch, sees the restored setupId and does not fetch again, and
        // onResume verifies.
        boolean autoStart = extras != null && extras.getBoolean("autoStartSetup");
        outState.putBoolean("autoStartSetup", autoStart || setupId != null);
        outState.putString("setupId", setupId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setupId is set only after a setup URL was fetched and the tab launched. Returning from
        // the tab therefore checks the setup, which closes the screen, while the first resume
        // keeps it open.
        if (this.setupId != null){
            checkSetupStatus();
        }
    }

    private void fetchSetupUrl(){
        final ArcSetupActivity arcActivity = this;
        // Example in auto mode: onCreate fetches; the first onResume sees no setupId and does
        // nothing; the response stores the id and opens the tab; returning from the tab resumes
        // the screen, which checks the setup, shows the result and finishes after 3000 ms.
        CalvaNorSDK.INSTANCE.getApiManager().getArcSetupUrl(new PRApiResultCallback<PRARCGetSetupUrl>() {
            @Override
            public void onResponse(PRARCGetSetupUrl response) {
                statusText.setText("Opening Secure Link");
                setupUrl = response.getUrl();
                // setupId must be set before the tab launches, because the onResume that follows
                // the user's return relies on it.
                setupId = response.getId();
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(arcActivity, Uri.parse(setupUrl));

            }

            @Override
            public void onError(PRBaseResponse response) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Could not open secure link");
                // The intro screen keeps its Get started button for another try.
                if (getStartedButton.getVisibility() != View.VISIBLE) {
                    finishAfterDelay();
                }
            }
        });
    }
}
