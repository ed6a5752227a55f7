/*
 * Shows a reward in one of three layouts chosen by the two flags. Congrats binds the reward's own
 * texts, subtitle, expiry and image; info-only shows fixed success strings with the expiry date
 * filled in; with neither flag, the reward texts appear under a fixed-height image section.
 * initLayout finds all the views and then calls bindImage, which picks the mode and loads the
 * image with a mode-specific placeholder. OK and cancel dismiss with Result.DONE. The tweet
 * button, shown in place of OK when the reward has a tweet message and a label, opens a Twitter
 * share page and leaves the dialog open.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.models.PRReward;
import com.squareup.picasso.Picasso;

public class RewardsDialog extends CalvaNorDialog implements View.OnClickListener {
  private final PRReward reward;
  private final boolean isInfoOnly;
  private final boolean isCongrats;

  private RelativeLayout imageSection;
  private ImageView rewardImage;
  private TextView imageTitleView;
  private TextView titleView;
  private TextView subtitleView;
  private TextView descriptionView;
  private TextView expiryView;
  private Button okButton;
  private LinearLayout tweetButtons;
  private Button tweetButton;

  public RewardsDialog(final Context context, PRReward reward, boolean isInfoOnly, boolean isCongrats) {
    // When both flags are true, isCongrats wins; see bindImage.
    super(context, null);
    this.isInfoOnly = isInfoOnly;
    this.isCongrats = isCongrats;
    this.reward = reward;
  }

  private void shareTweet(String message) {
    final Uri webpage = Uri.parse("https://twitter.com/intent/tweet?text=" + message);
    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
    // The intent is started only when some installed activity can handle it, which avoids an
    // ActivityNotFoundException when none can.
    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
      getContext().startActivity(intent);
    }
  }

  private void bindTexts() {
    // Each text view is shown only when its reward text is non-empty and is set to GONE otherwise,
    // so an empty text takes no space.
    if (!TextUtils.isEmpty(reward.getBannerText())) {
      imageTitleView.setText(reward.getBannerText());
      imageTitleView.setVisibility(View.VISIBLE);
    } else {
      imageTitleView.setVisibility(View.GONE);
    }

    if (!TextUtils.isEmpty(reward.getSubMessage())) {
      titleView.setText(reward.getSubMessage());
      titleView.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.GONE);
    }

    if (!TextUtils.isEmpty(reward.getMessage())) {
      descriptionView.setText(reward.getMessage());
      descriptionView.setVisibility(View.VISIBLE);
    } else {
      descriptionView.setVisibility(View.GONE);
    }

    // Calling it here means every mode that binds reward texts also chooses between the OK button
    // and the tweet row.
    bindTweetButtons();
 }

  private void setViewHeightDip(View view, int dip) {
    // Writes into the view's existing layout params, so the view must already have them.
    view.getLayoutParams().height = Utils.convertDipToPixel(getContext(), dip);
  }

  private void bindTweetButtons() {
    // Both the tweet message and its label must be non-empty; otherwise the OK button is shown
    // with the reward's button text.
    if (!TextUtils.isEmpty(reward.getTweetMessage()) &&
        !TextUtils.isEmpty(reward.getTweetButtonLabel())) {
      tweetButton.setText(reward.getTweetButtonLabel());
      okButton.setVisibility(View.GONE);
      tweetButtons.setVisibility(View.VISIBLE);
    } else {
      okButton.setText(reward.getButtonText());
      okButton.setVisibility(View.VISIBLE);
      tweetButtons.setVisibility(View.GONE);
    }
  }

  private void bindImage() {
    String url = reward.getImageUrl();
    int defaultDrawableRes;
    // isCongrats is checked first, so a dialog built with both flags true gets the congrats
    // layout.
    if (isCongrats || isInfoOnly) {
      if (isCongrats) {
        bindTexts();

        if (!TextUtils.isEmpty(reward.getSubMessage2())) {
          subtitleView.setText(reward.getSubMessage2());
          subtitleView.setVisibility(View.VISIBLE);
        } else {
          subtitleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(reward.getExpiryText())) {
          expiryView.setText(reward.getExpiryText());
          expiryView.setVisibility(View.VISIBLE);
        } else {
          expiryView.setVisibility(View.GONE);
        }

      } else {
        imageTitleView.setText(getContext().getString(R.string.reward_success_heading));
        titleView.setText(getContext().getString(R.string.reward_success_title));
        subtitleView.setText(getContext().getString(R.string.reward_success_subtitle));
        descriptionView.setText(getContext().getString(R.string.reward_success_description));
        expiryView.setText(getContext().getString(R.string.reward_success_expires, reward.getOfferExpiry()));
        // A null URL makes Picasso skip the request and show only the placeholder, so info-only
        // mode always shows reward_congrats.
        url = null;
        bindTweetButtons();
      }

      defaultDrawableRes = R.drawable.reward_congrats;

      expiryView.setVisibility(View.VISIBLE);
    } else {
      // Only the mode with neither flag fixes the image section at 209 dip; the other modes keep
      // the layout's height.
      setViewHeightDip(imageSection, 209);
      defaultDrawableRes = R.drawable.reward_info;
      subtitleView.setVisibility(View.GONE);
      bindTexts();
    }
    // In congrats mode and in the mode with neither flag, the reward's own image URL is loaded,
    // with that mode's drawable as the placeholder while it loads.
    Picasso.with(getContext()).load(url).placeholder(defaultDrawableRes).into(rewardImage);
  }

  @Override
  protected View initLayout() {
    final LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_rewards, null);
    imageSection = layout.findViewById(R.id.reward_image_section);
    rewardImage = layout.findViewById(R.id.dialog_reward_image);
    imageTitleView = layout.findViewById(R.id.dialog_reward_image_title);
    titleView = layout.findViewById(R.id.dialog_reward_title);
    subtitleView = layout.findViewById(R.id.dialog_reward_subtitle);
    descriptionView = layout.findViewById(R.id.dialog_reward_description);
    expiryView = layout.findViewById(R.id.dialog_reward_expiry);

    okButton = layout.findViewById(R.id.okay);
    okButton.setOnClickListener(this);
    tweetButtons =  layout.findViewById(R.id.tweet_buttons_layout);
    tweetButton = layout.findViewById(R.id.tweet_btn);
    tweetButton.setOnClickListener(this);
    layout.findViewById(R.id.cancel).setOnClickListener(this);
    // This call must come after every findViewById above, because the binding methods write to
    // those fields.
    bindImage();

    return layout;
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.okay:
      // OK and cancel report the same result, so the listener cannot tell them apart.
      case R.id.cancel:
        notifyDismiss(Result.DONE, null);
        break;
      case R.id.tweet_btn:
        // The dialog stays open after sharing.
        shareTweet(reward.getTweetMessage());
        break;
    }
  }
}
