/*
 * A header shown while no machine is connected, with an animation, title, description and an
 * optional button chosen by one of seven mode constants. updateState switches between modes and
 * hides the whole view for MODE_NONE. Tapping either the animation or the button reports the
 * current mode to the activity given to setListener.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.CalvanorActivity;

/**
 * Controls the UX layouts for the app when not connected to a machine and scanning
 */
public class ScanningView extends LinearLayout {

    /**
     * Values passed to updateState and reported back through onScanningViewBtnTapped; 0 hides the
     * view.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_SEARCHING = 1;
    public static final int MODE_BLE_OFF = 2;
    public static final int MODE_BLE_PERMS = 3;
    public static final int MODE_LOC_PERMS = 4;
    public static final int MODE_NO_BKS_BLE = 5;
    public static final int MODE_NO_BKS_NET = 6;

    private LottieAnimationView animationView;
    private TextView titleText;
    private TextView descText;
    private Button actionButton;

    /**
     * Starts at MODE_NONE; only updateState changes it, and taps report it.
     */
    private int mode = 0;

    private CalvanorActivity listener;


    public ScanningView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.home_header_view, this);

        animationView = findViewById(R.id.home_header_anim);
        titleText = findViewById(R.id.home_header_title);
        descText = findViewById(R.id.home_header_desc);
        actionButton = findViewById(R.id.home_header_btn);

        // set listeners for animation and button actions
        animationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before setListener is called are ignored.
                if (listener != null) {
                    listener.onScanningViewBtnTapped(mode);
                }
            }
        });
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onScanningViewBtnTapped(mode);
                }
            }
        });
    }

    public void updateState(int mode) {
        // update the view based on parameter passed
        if (mode == 0) {
            this.mode = mode;
            setVisibility(GONE);
            animationView.pauseAnimation();
        } else {
            setVisibility(VISIBLE);
            animationView.playAnimation();
            // Repeating the current mode only shows the view again and resumes its animation, so
            // repeated calls with the same mode do not reload the animation or text.
            if (mode == this.mode) {
                return;
            }
            this.mode = mode;

            AccountManager.getInstance().isGuestSession();

            // A nonzero mode outside these cases is stored and the view shown, but the previous
            // animation and texts stay.
            switch (mode) {
                case MODE_SEARCHING:
                    animationView.setAnimation(R.raw.anim_searching);
                    titleText.setText("Searching");
                    descText.setText("for CalvaNor enabled machines near you");
                    // INVISIBLE keeps the button's space, so the header keeps the same height as
                    // in the other modes.
                    actionButton.setVisibility(INVISIBLE);
                    break;
                case MODE_BLE_OFF:
                    animationView.setAnimation(R.raw.anim_ble_off);
                    titleText.setText("Bluetooth is OFF");
                    descText.setText("Turn ON to find and pay machines near you");
                    actionButton.setText("Open Settings");
                    actionButton.setVisibility(VISIBLE);
                    break;
                case MODE_BLE_PERMS:
                    animationView.setAnimation(R.raw.anim_ble_permissions);
                    titleText.setText("Bluetooth Permission Needed");
                    descText.setText("to find and pay machines near you");
                    actionButton.setText("Try Again");
                    actionButton.setVisibility(VISIBLE);
                    break;
                case MODE_LOC_PERMS:
                    animationView.setAnimation(R.raw.anim_loc_permissions);
                    titleText.setText("Location Permission Needed");
                    descText.setText("to find and pay machines near you");
                    actionButton.setText("Open Settings");
                    actionButton.setVisibility(VISIBLE);
                    break;
                case MODE_NO_BKS_BLE:
                    animationView.setAnimation(R.raw.anim_no_machines);
                    titleText.setText("No CalvaNor Machine Found");
                    descText.setText("within Bluetooth Range");
                    actionButton.setText("Scan Again");
                    actionButton.setVisibility(VISIBLE);
                    break;
                case MODE_NO_BKS_NET:
                    animationView.setAnimation(R.raw.anim_no_internet);
                    titleText.setText("No Internet Available");
                    descText.setText("Please check your cellular / wifi settings");
                    actionButton.setText("Check Internet");
                    actionButton.setVisibility(VISIBLE);
                    break;
            }

            // Plays the newly loaded animation; the earlier call ran the one loaded before the
            // switch.
            animationView.playAnimation();
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * The listener must be the CalvanorActivity itself, which receives onScanningViewBtnTapped.
     */
    public void setListener(CalvanorActivity listener) {
        this.listener = listener;
    }
}
