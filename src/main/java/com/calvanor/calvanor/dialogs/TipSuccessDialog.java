/*
 * Confirms a sent tip, with wording that depends on whether it was sent by email. In the email
 * case it shows the user's address and both success lines; otherwise it shows a thank-you title
 * and the tip amount. Done dismisses with Result.DONE. Tweet URL-encodes a fixed message and opens
 * Twitter's tweet-compose URL with it, and the dialog stays open. bindMessages reads the views
 * found in initLayout, so it runs last there.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;

import java.net.URLEncoder;

public class TipSuccessDialog extends CalvaNorDialog implements View.OnClickListener {

    private final boolean sentByEmail;
    private final String tipAmount;
    private TextView titleView;
    private TextView tipSuccessMsg1;
    private TextView tipSuccessMsg2;
    private TextView nextStepMsg1;
    private TextView nextStepMsg2;

    public TipSuccessDialog(Context context, String tipAmount, boolean sentByEmail, CalvaNorDialogListener listener) {
        super(context, listener);
        this.tipAmount = tipAmount;
        this.sentByEmail = sentByEmail;
    }

    private void postTweet(String url){
        // The text must already be URL-encoded. resolveActivity returning null means no app
        // handles the intent, and startActivity is skipped instead of throwing
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + url));
        PackageManager pm = getContext().getPackageManager();
        if (intent.resolveActivity(pm) != null) {
            getContext().startActivity(intent);
        }
    }

    private void bindMessages() {
        if (sentByEmail) {
            // The email branch keeps the layout's title and first next-step text and only fills in
            // the address line.
            nextStepMsg2.setText(context.getString(R.string.sent_to_colon, AccountManager.getInstance().getUser().getEmail()));
            tipSuccessMsg1.setVisibility(View.VISIBLE);
            tipSuccessMsg2.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(context.getString(R.string.thank_you));
            nextStepMsg1.setText(context.getString(R.string.tip_sent_successfully));
            nextStepMsg2.setText(context.getString(R.string.tip_amount_colon_s, tipAmount));
            tipSuccessMsg1.setVisibility(View.GONE);
            tipSuccessMsg2.setVisibility(View.GONE);
        }
    }

    @Override
    protected View initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View mainLayout = inflater.inflate(R.layout.dialog_tip_success, null);
        titleView = mainLayout.findViewById(R.id.title);
        tipSuccessMsg1 = mainLayout.findViewById(R.id.tip_success_msg_1);
        tipSuccessMsg2 = mainLayout.findViewById(R.id.tip_success_msg_2);
        nextStepMsg1 = mainLayout.findViewById(R.id.next_step_msg_1);
        nextStepMsg2 = mainLayout.findViewById(R.id.next_step_msg_2);

        Button doneButton = mainLayout.findViewById(R.id.cancel);
        Button tweetButton = mainLayout.findViewById(R.id.tweet_btn);
        doneButton.setOnClickListener(this);
        tweetButton.setOnClickListener(this);
        bindMessages();
        return mainLayout;
    }

    @Override
    public void onClick(View view) {
    if(view.getId() == R.id.cancel){
            notifyDismiss(Result.DONE, null);
        }else if(view.getId() == R.id.tweet_btn){
            try {
                // URLEncoder uses form encoding, so spaces become '+'. Any failure is swallowed,
                // and the tweet is simply not opened.
                String url = URLEncoder.encode(getContext().getString(R.string.tip_success_tweet_message), "UTF-8");
                postTweet(url);
            } catch (Exception e) {
                //Unable to encode url. Do nothing
            }

        }
    }
}
