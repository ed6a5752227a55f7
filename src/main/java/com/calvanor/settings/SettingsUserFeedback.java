/*
 * Clickable row that logs a support-request event and opens a chooser for a mailto intent to the
 * support address, with subject and body taken from string resources. When a user is signed in,
 * the body ends with a signature made of blank lines and the current session id, built from HTML.
 * The constructor only sets the row's label resource.
 */
package com.calvanor.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.settings.types.SettingsClickableItem;

public class SettingsUserFeedback extends SettingsClickableItem {

    @Override
    public void onClick(SettingsAdapter adapter) {

        FlurryManager.logEvent("EVENT_SUPPORT_REQUEST", FlurryManager.getDataMap("action", "FEEDBACK"));

        Resources resources = activity.getResources();
        String email = resources.getString(R.string.customer_support_email);
        String subject = resources.getString(R.string.customer_support_subject);
        String body = resources.getString(R.string.customer_support_body);
        // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle email addresses.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Spanned signature = buildSessionSignature();
        if (signature != null) {
            // Appending the Spanned to a String uses its plain text, so the HTML line breaks
            // become newlines and any styling is dropped.
            body += signature;
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        String chooserTitle = resources.getString(R.string.customer_support_chooser_title);
        activity.startActivity(Intent.createChooser(emailIntent, chooserTitle));
    }

    private Spanned buildSessionSignature(){
        Spanned signature = null;
        // Returns null when no user is signed in, and onClick then leaves the body unchanged.
        if (AccountManager.getInstance().getUser() != null) {
            signature = Html.fromHtml("<br/><br/><br/><br/><br/><br/><br/><br/>" +
                    "<p>" + activity.getResources().getString(R.string.customer_support_field_sessionid) + " : "
                    + AccountManager.getInstance().getSessionId()
                    + "</p>");
        }
        return signature;
    }

    public SettingsUserFeedback(Activity activity) {
        super(activity, R.string.settings_tell_us_about_your_experience);

    }
}
