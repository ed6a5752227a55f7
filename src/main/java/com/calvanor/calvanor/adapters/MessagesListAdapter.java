/*
 * Feeds alert messages into a swipeable list: each row shows an icon, title, date, body and an
 * optional link, with a delete action behind the swipe. Opening the swipe or tapping the row marks
 * the message read, and delete removes it. Both go through updateMessageStatusAt, which changes
 * the local list only when the SDK reports success. Link taps open a mail composer, in-app routing
 * through CustomUrlHelper, or a Custom Tab, depending on the URL. Campaign events are reported as
 * messages are appended, shown and read, and as their links are tapped.
 */
package com.calvanor.calvanor.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.CalvanorActivity;
import com.calvanor.calvanor.helpers.CustomUrlHelper;
import com.calvanor.calvanor.helpers.EmailHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRMessageStatus;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAlertMessage;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PREventTrackingData;
import com.calvanor.payrangesdk.models.PRId;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesListAdapter extends ArraySwipeAdapter {

    private final Activity activity;
    /**
     * Replaced on every link tap that needs in-app routing; only the latest helper is kept.
     */
    private CustomUrlHelper customUrlHelper;
    /**
     * The list passed in or created by appendData, used as is rather than copied, so appends and
     * deletions change it in place.
     */
    private List<PRAlertMessage> messages;

    public MessagesListAdapter(Activity activity, List<PRAlertMessage> messages) {
        // The layout id passed here matches the one getView inflates itself.
        super(activity, R.layout.layout_notification_message);
        this.activity = activity;
        this.messages = messages;
    }

    /**
     * Cached in each row view's tag so the view lookups run once per inflated view.
     */
    private static class MessageItemHolder {
        SwipeLayout swipe;
        LinearLayout itemSurface;
        ImageView icon;
        TextView title;
        TextView subtitle;
        TextView desc;
        TextView deleteView;
        TextView urlText;
        /**
         * Kept so the previous row's listener can be removed when the view is reused.
         */
        SwipeLayout.SwipeListener swipeListener;
    }

    /**
     * Adds new messages at the end, reports a Message Received event for those carrying a
     * campaign, and redraws; a null argument only redraws.
     */
    public void appendData(List<PRAlertMessage> messages) {
        if (this.messages == null) {
            this.messages = new ArrayList<>();
        }

        if (messages != null) {
            this.messages.addAll(messages);
            trackReceivedCampaigns(messages);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageItemHolder holder;
        // Only a view not handed back for reuse is inflated; a reused view brings its holder in
        // its tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_notification_message, parent, false);
            holder = new MessageItemHolder();
            holder.swipe = convertView.findViewById(R.id.swipe);
            holder.itemSurface = convertView.findViewById(R.id.item_surface_view);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.title = convertView.findViewById(R.id.title);
            holder.subtitle = convertView.findViewById(R.id.subtitle);
            holder.desc = convertView.findViewById(R.id.desc);
            holder.urlText = convertView.findViewById(R.id.url_text);
            holder.deleteView = convertView.findViewById(R.id.delete_view);
            convertView.setTag(holder);
        } else {
            holder = (MessageItemHolder) convertView.getTag();
        }
        final PRAlertMessage alert = messages.get(position);
        final LinearLayout surface = holder.itemSurface;
        // Without this removal a reused row would collect one listener per bind, and opening it
        // would mark every message it had ever shown as read.
        if (holder.swipeListener != null) {
            holder.swipe.removeSwipeListener(holder.swipeListener);
        }
        holder.swipeListener = new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Opening the swipe counts as reading the message. Position is the one captured at
                // bind time; out-of-range positions are rejected in updateMessageStatusAt.
                updateMessageStatusAt(position, alert.getId(), PRMessageStatus.READ, surface);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftEdge, int topEdge) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        };
        holder.swipe.addSwipeListener(holder.swipeListener);
        // Tapping the row body marks the message read before any alert dialog opens.
        holder.itemSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMessageStatusAt(position, alert.getId(), PRMessageStatus.READ, surface);

                // Checked again because the list may have shrunk since this row was bound, for
                // example after a delete.
                if (position >= 0 && position < messages.size()) {
                    // Only alert-type messages open a dialog; others are just marked read.
                    PRAlertMessage alertMessage = getItem(position);
                    if (alertMessage.isAlert()) {
                        CalvanorActivity.showUserAlertMessageDialog(activity, alertMessage);
                    }
                }
            }
        });
        if (!TextUtils.isEmpty(alert.getIconUrl())) {
            Picasso.with(getContext()).load(alert.getIconUrl()).into(holder.icon);
        }
        holder.title.setText(alert.getTitle());
        // The creation time is in epoch seconds and shows as abbreviated month, day and four-digit
        // year.
        holder.subtitle.setText(Utils.epochSecs2DateString(alert.getCreated(), "MMM dd, yyyy"));
        holder.desc.setText(alert.getMessage());
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No view is passed because a deleted row is removed rather than recoloured.
                updateMessageStatusAt(position, alert.getId(), PRMessageStatus.DELETE, null);
            }
        });
        // The link line shows only when both the URL and its link text are non-empty.
        if (!TextUtils.isEmpty(alert.getUrl()) && !TextUtils.isEmpty(alert.getUrlLinkText())) {
            holder.urlText.setText(alert.getUrlLinkText());
            holder.urlText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tap is reported for campaign messages before the link is opened.
                    PRCampaign campaign = getMessageCampaign(alert);
                    if (campaign != null) {
                        CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(
                                new PREventTrackingData("Message Center",
                                        "Message Link Tapped", campaign)), null);
                    }

                    String url = alert.getUrl();
                    // Links are routed in order: mailto first, then the custom scheme or download
                    // page, then anything else in a Custom Tab.
                    if (url.startsWith("mailto:")) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        // The search runs on a mailto link, so a match always sits past index 0.
                        // For the support address, the body carries the message id and the user
                        // id, and a fixed subject is added; other mail links open unchanged.
                        if (url.indexOf("support@vendor.example") > 0) {
                            PRId profile = AccountManager.getInstance().getUser();
                            // Without a signed-in profile the body is left out, but the subject is
                            // still set below.
                            if (profile != null) {
                                Map<String, String> data = new HashMap<>();
                                data.put(activity.getString(R.string.message_id), alert.getId());
                                String emailHtml = EmailHelper.getEmailHtml(activity, data, profile.getId(), null, null);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, emailHtml);
                            }
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    activity.getString(R.string.message_center_support_subject));
                        }
                        activity.startActivity(emailIntent);
                    } else if (url.startsWith("payr://") || url.indexOf("vendor.example/download") > 0) {
                        // Of the helper's callbacks only coupon redemption does anything here: it
                        // clears the stored custom URL preference whatever the result.
                        customUrlHelper = new CustomUrlHelper(activity, new CustomUrlHelper.CustomUrlResultListener() {
                            @Override
                            public void onCouponRedemption(boolean successful) {
                                CustomUrlHelper.clearCustomUrlPref();
                            }

                            @Override
                            public void onPhoneLogin(String registrationId) {

                            }

                            @Override
                            public void openFundingBar() {
                            }

                            @Override
                            public void hideFundingBar() {

                            }

                            @Override
                            public void onScanToPay(String machineId) {

                            }
                        });
                        customUrlHelper.parseCustomUrl(url, false);
                        customUrlHelper.handleCustomUrl();

                    } else {
                        // Any other URL opens in a Custom Tab.
                        new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
                    }
                }
            });
            holder.urlText.setVisibility(View.VISIBLE);
        } else {
            holder.urlText.setVisibility(View.GONE);
        }
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a named colour and throws
        // IllegalArgumentException on anything else.
        if (!TextUtils.isEmpty(alert.getTitleColor())) {
            holder.title.setTextColor(Color.parseColor(alert.getTitleColor()));
        }
        // The background is set on every bind, so a reused row never keeps the unread highlight of
        // a message shown before.
        if (PRMessageStatus.UNREAD.equals(alert.getStatus())) {
            holder.itemSurface.setBackgroundColor(ContextCompat.getColor(activity, R.color.unread_message_bg));
        } else {
            holder.itemSurface.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        }
        return convertView;
    }


    /**
     * Sends one status request per unread message and flips each local status only when its
     * request succeeds; failures are ignored, and nothing here redraws the rows.
     */
    public void markAllRead() {
        if (messages != null && !messages.isEmpty()) {
            for (final PRAlertMessage a : messages) {
                if (PRMessageStatus.UNREAD.equals(a.getStatus())) {
                    CalvaNorSDK.INSTANCE.getApiManager().updateMessageStatus(a.getId(), PRMessageStatus.READ,
                            new PRApiResultCallback<PRBaseResponse>() {
                                @Override
                                public void onResponse(PRBaseResponse response) {
                                    a.setMessageStatus(PRMessageStatus.READ);
                                }

                                @Override
                                public void onError(PRBaseResponse error) {
                                }
                            });
                }
            }
        }
    }

    /**
     * Tracks indices start to end-1, and end itself may be at most the size: with 5 messages, end
     * may be at most 5. Only valid campaigns are sent, in one batch, and only when the account has
     * auth credentials.
     */
    public void trackCampaignsDisplayed(int start, int end) {
        // A start past end runs the loop zero times; a negative start, an end past the size or an
        // empty list sends nothing.
        if (messages != null && messages.size() > 0 && start >= 0 && end <= messages.size()) {
            List<PREventTrackingData> eventTrackingData = new ArrayList<>();
            for (; start < end; start++) {
                PRCampaign campaign = getMessageCampaign(messages.get(start));
                if (campaign != null && campaign.isValid()) {
                    eventTrackingData.add(new PREventTrackingData(
                            "Message Center",
                            "Message Displayed",
                            campaign));
                }
            }
            if (eventTrackingData.size() > 0 && AccountManager.getInstance().hasAuthCredentials()) {
                CalvaNorSDK.INSTANCE.getApiManager().trackEvents(eventTrackingData, null);
            }
        }
    }

    /**
     * Sends the status change for the message at adapterPosition and applies it locally only on
     * success. DELETE removes the message and redraws the list. READ whitens itemView, when given,
     * and stores the new status. A failure shows a toast and changes nothing. Every call sends a
     * request, even for a message that is already read.
     */
    private void updateMessageStatusAt(final int adapterPosition, String messageId,
                                      final PRMessageStatus status, final View itemView) {
        if (adapterPosition >= 0 && adapterPosition < messages.size()) {
            final PRAlertMessage message = getItem(adapterPosition);
            if (message != null) {
                PRCampaign campaign = getMessageCampaign(message);

                PRApiResultCallback apiResultCallback = new PRApiResultCallback<PRBaseResponse>() {
                    @Override
                    public void onResponse(PRBaseResponse response) {
                        if (PRMessageStatus.DELETE.equals(status)) {
                            // Removed by object, not index, so a position shift before the reply
                            // arrives still removes the right message.
                            messages.remove(message);
                            notifyDataSetChanged();
                        } else if (PRMessageStatus.READ.equals(status)) {
                            if (itemView != null) {
                                itemView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                            }
                            message.setMessageStatus(status);
                        }
                    }

                    @Override
                    public void onError(PRBaseResponse error) {
                        Utils.showNormalToast(getContext(), R.string.server_unreachable);
                    }
                };

                CalvaNorSDK.INSTANCE.getApiManager().updateMessageStatus(
                        message.getId(),
                        status,
                        apiResultCallback
                );

                // The read event goes out at once, without waiting for the server's reply, and is
                // sent only for messages with a campaign.
                if (campaign != null && PRMessageStatus.READ.equals(status)) {
                    CalvaNorSDK.INSTANCE.getApiManager().trackEvents(Collections.singletonList(
                            new PREventTrackingData("Message Center",
                                    "Message Read", campaign)), null);
                }
            }
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe library looks up the SwipeLayout of each row by this id.
        return R.id.swipe;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public PRAlertMessage getItem(int position) {
        // A position at or past the end yields the last message; the callers here check the range
        // before calling.
        if (position >= messages.size()) {
            return messages.get(messages.size() - 1);
        }
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when a message is deleted.
        return position;
    }

    private PRCampaign getMessageCampaign(PRAlertMessage message) {
        // Null when the message, its data or the campaign is missing.
        return message != null && message.getData() != null ? message.getData().getCampaign() : null;
    }

    private void trackReceivedCampaigns(List<PRAlertMessage> messages) {
        List<PREventTrackingData> eventTrackingDataList = new ArrayList<>();
        for (PRAlertMessage message : messages) {
            PRCampaign campaign = getMessageCampaign(message);
            if (campaign != null) {
                eventTrackingDataList.add(new PREventTrackingData("Message Center", "Message Received", campaign));
            }
        }

        // Sent as one batch, and only when at least one message had a campaign and the account has
        // auth credentials.
        if (eventTrackingDataList.size() > 0 && AccountManager.getInstance().hasAuthCredentials()) {
            CalvaNorSDK.INSTANCE.getApiManager().trackEvents(eventTrackingDataList, null);
        }
    }
}
