/*
 * Shows a push notification's message with one action button and records display and link taps as
 * campaign tracking events. When the notification has a link, the link is parsed into a
 * CustomUrlHelper while the layout is built, and a tap on the button hands it over for handling.
 * The stored custom URL preference is cleared on every button tap and on cancel.
 */
package com.calvanor.calvanor.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.PushNotification;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PREventTrackingData;

import java.util.Collections;

/**
 * Dialog to display information regarding push notifications
 */
public class PushNotificationInfoDialog extends CalvaNorDialog {
  private final PushNotification pushNotification;
  private final CustomUrlHelper urlHelper;

  public PushNotificationInfoDialog(final Activity ctx,
                                    final PushNotification pushNotification,
                                    final CustomUrlHelper.CustomUrlResultListener customUrlResultListener,
                                    final CalvaNorDialog.CalvaNorDialogListener listener) {
    super(ctx, listener);
    this.pushNotification = pushNotification;
    // The helper is built from the Activity at construction, so it exists before initLayout parses
    // the link.
    this.urlHelper = new CustomUrlHelper(ctx, customUrlResultListener);
  }

  private void trackEvent(final String event, final PRCampaign campaign) {
    // Events are sent only for a non-null campaign that reports itself valid; otherwise nothing is
    // tracked.
    if (campaign != null && campaign.isValid()) {
      CalvaNorSDK.INSTANCE.getApiManager().trackEvents(
              Collections.singletonList(new PREventTrackingData("Push Notification", event, campaign)),
              null);
    }
  }

  @Override
  protected View initLayout() {
    final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_push_notification_info, null);

    final TextView bodyTextView = view.findViewById(R.id.message_body);

    final Button actionButton = view.findViewById(R.id.action_button);
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        if (pushNotification != null && !TextUtils.isEmpty(pushNotification.getLinkUrl())) {
          trackEvent("Push Link Tapped", pushNotification.getCampaign());
          // This relies on the parseCustomUrl call made for the same link in initLayout.
          urlHelper.handleCustomUrl(true);
        }
        // The preference is cleared whether or not a link was present.
        CustomUrlHelper.clearCustomUrlPref();
        dismiss();
      }
    });

    if (pushNotification != null) {
      bodyTextView.setText(pushNotification.getMessage());
      // Without a link, the button keeps its layout text and only dismisses.
      if (!TextUtils.isEmpty(pushNotification.getLinkUrl())) {
        if (urlHelper != null) {
          urlHelper.parseCustomUrl(pushNotification.getLinkUrl(), true);
        }
        if (!TextUtils.isEmpty(pushNotification.getLinkText())) {
          actionButton.setText(pushNotification.getLinkText());
        }
      }
      // Recorded each time the layout is built for a notification.
      trackEvent("Push Displayed", pushNotification.getCampaign());
    }

    return view;
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    // Cancelling with back or an outside tap also clears the stored URL, matching the button path.
    super.onCancel(dialog);
    if (urlHelper != null) {
      CustomUrlHelper.clearCustomUrlPref();
    }
  }
}
