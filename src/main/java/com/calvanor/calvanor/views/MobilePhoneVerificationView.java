/*
 * Phone verification panel that shows the number being verified and passes back and resend taps to
 * a MobileVerificationViewListener.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class MobilePhoneVerificationView extends LinearLayout {
    private final TextView mobileNumberText;
    private MobileVerificationViewListener listener;

    /**
     * Inflates its layout into this vertical LinearLayout; the click handlers call the listener
     * without checking it, so setListener has to be called before the user can tap back or resend.
     */
    public MobilePhoneVerificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.mobile_verification_view, this);
        mobileNumberText = findViewById(R.id.mobile_number_text);
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackClicked();
            }
        });
        findViewById(R.id.resend_sms).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResendClicked();
            }
        });
    }

    public void setListener(MobileVerificationViewListener listener) {
        this.listener = listener;
    }

    /**
     * The text is shown exactly as given, with no formatting applied.
     */
    public void setPhoneNumber(String phoneNumber) {
        mobileNumberText.setText(phoneNumber);
    }

    public interface MobileVerificationViewListener {
        void onBackClicked();
        void onResendClicked();
    }
}
