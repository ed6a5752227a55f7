/*
 * Builds support e-mails and hands them to a mail app. The support senders assemble an HTML body
 * with getEmailHtml, then pass it to sendEmail. sendEmail wraps the body in an ACTION_SENDTO
 * intent addressed to the support address from resources and starts it from the given context.
 */
package com.calvanor.calvanor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the mail composer, for support mails with the user's id and the phone's details in an
 * HTML body.
 */
public class EmailHelper {

    public static void sendSupportEmail(Activity activity, String subject, String htmlLines, String transactionId) {
        // The session id fills the user id field, so it appears under the session id label.
        String html = getEmailHtml(activity, null, AccountManager.getInstance().getSessionId(), htmlLines, transactionId);
        sendEmail(activity, activity.getString(R.string.customer_support_email), subject, html, null);
    }

    public static void sendUPCScanUploadFailEmail(Activity activity, String offerId, String amount, String userId, String upcCode) {
        // A HashMap keeps no order, so these three lines may appear in any order in the body.
        Map<String, String> data = new HashMap<>();
        data.put("Offer Id", offerId);
        data.put("Amount", amount);
        data.put("UPC", upcCode);
        sendEmail(activity, activity.getString(R.string.customer_support_email), "UPC scan upload failed",
                getEmailHtml(activity, data, userId, null, null), null);
    }

    public static void contactSupport(Context context, String userId) {
        sendEmail(context, context.getString(R.string.customer_support_email),
                context.getString(R.string.customer_support_subject),
                getEmailHtml(context, null, userId, null, null), null);
    }

    /**
     * The body is read as HTML. With no chooser title the composer intent is started as it is.
     */
    public static void sendEmail(Context context, String to, String subject, String body, String chooserTitle) {
        // A bare mailto: URI with SENDTO limits the choice to apps that handle mail; the recipient
        // goes in EXTRA_EMAIL instead.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml turns the markup into styled text, so the paragraphs built below appear as
        // separate lines.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body == null ? "" : body));
        Intent intent = chooserTitle == null ? emailIntent : Intent.createChooser(emailIntent, chooserTitle);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Room for the user's text, then the given lines, the data pairs, the transaction and user
     * ids, and the app and phone versions.
     */
    public static String getEmailHtml(Context context, Map<String, String> data, String userId, String htmlLines, String transactionId) {
        StringBuilder html = new StringBuilder("<br/><br/><br/>");
        if (!TextUtils.isEmpty(htmlLines)) {
            // htmlLines goes in unescaped, so it may carry its own markup. Keys and values added
            // through appendLine are escaped instead.
            html.append(htmlLines);
        }
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                appendLine(html, entry.getKey(), entry.getValue());
            }
        }
        if (!TextUtils.isEmpty(transactionId)) {
            appendLine(html, "Transaction Id", transactionId);
        }
        if (!TextUtils.isEmpty(userId)) {
            appendLine(html, context.getString(R.string.customer_support_field_sessionid), userId);
        }
        appendLine(html, "App Version", PhoneMetaInfoHelper.getAppVersion(context));
        appendLine(html, "Device", PhoneMetaInfoHelper.getDeviceName());
        appendLine(html, "Android", Build.VERSION.RELEASE);
        return html.toString();
    }

    /**
     * Writes one paragraph line. For example, key UPC with value A<B gives <p>UPC : A&lt;B</p>,
     * and a null value leaves nothing after the colon.
     */
    private static void appendLine(StringBuilder html, String key, String value) {
        html.append("<p>").append(TextUtils.htmlEncode(key)).append(" : ")
                .append(TextUtils.htmlEncode(value == null ? "" : value)).append("</p>");
    }
}
