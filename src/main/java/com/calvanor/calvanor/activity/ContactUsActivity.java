/*
 * Lists support topics in a vertical list and routes the user's choice. A topic with alert text
 * first shows a dialog, and the topic is handled only if the user continues. handleSupportItem
 * then branches on the topic's action. The three transaction actions open ViewTransactionsActivity
 * with an email subject and body, plus a filter for the two narrower ones. "chatbot" opens
 * LaunchUrlActivity with the topic name as the message, and any other action logs an analytics
 * event and composes a support email. A floating button opens the chatbot with no message.
 */
package com.calvanor.calvanor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.ContactUsViewAdapter;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.SupportAlertDialog;
import com.calvanor.calvanor.helpers.EmailHelper;
import com.calvanor.calvanor.views.LinearLayoutManagerWithSmoothScroller;
import com.calvanor.payrangesdk.models.PRSupportItem;
import com.calvanor.payrangesdk.models.PRSupportItemExtraInfo;

import java.util.List;

public class ContactUsActivity extends CalvaNorBaseActivity {

    private RecyclerView recyclerView;
    private ContactUsViewAdapter supportAdapter;
    private Button chatbotButton;

    /**
     * Wraps each non-empty text in its own paragraph and skips empty ones. Example: texts "A", ""
     * and "B" give "<p>A   </p><p>B   </p>". A null list or an empty list gives "".
     */
    private String buildExtraInfoHtml(final List<PRSupportItemExtraInfo> extraInfoList){
        if (extraInfoList != null){
            StringBuilder builder = new StringBuilder();
            for (PRSupportItemExtraInfo info: extraInfoList) {
                if (!TextUtils.isEmpty(info.getText())){
                    builder.append("<p>");
                    builder.append(info.getText());
                    builder.append("   </p>");
                }
            }
            return builder.toString();
        } else {
            return "";
        }
    }


    private void handleSupportItem(final PRSupportItem supportItem) {
        if (supportItem != null) {
            // The same subject, built from the topic id and name by the hyphen_separated_strings
            // resource, is used for both the transactions route and the email route.
            String supportEmailSubject = getString(R.string.hyphen_separated_strings, supportItem.getId(), supportItem.getName());
            if (isTransactionsAction(supportItem.getAction())) {
                Intent i = new Intent(this, ViewTransactionsActivity.class);
                i.putExtra("EXTRA_SUPPORT_EMAIL_SUBJECT", supportEmailSubject);
                i.putExtra("EXTRA_SUPPORT_EMAIL_BODY_LINES", buildExtraInfoHtml(supportItem.getExtraInfoList()));
                // show_transactions means the full list, so no filter is passed; show_purchases or
                // show_fundings is passed as the filter value. getAction is known to be non-empty
                // here because isTransactionsAction checked it.
                if (!supportItem.getAction().equals("show_transactions")){
                    i.putExtra("EXTRA_FILTER_TRANSACTIONS", supportItem.getAction());
                }
                startActivity(i);
            } else {
                // The null check matters on this branch, since a topic reaching it may have no
                // action at all.
                if (supportItem.getAction() != null && supportItem.getAction()
                        .equals("chatbot")) {
                    Intent i = new Intent(this,
                            LaunchUrlActivity.class);
                    i.putExtra("LAUNCH_TYPE", "chatbot");
                    i.putExtra("USER_MSG", supportItem.getName());
                    startActivity(i);
                } else{
                    // Every other action, including a null or empty one, ends in a support email
                    // with the extra info as the body.
                    FlurryManager.logEvent("EVENT_SUPPORT_REQUEST",
                            FlurryManager.getDataMap("action",
                                    "CONTACT_US"));
                    EmailHelper.sendSupportEmail(this, supportEmailSubject, buildExtraInfoHtml(supportItem.getExtraInfoList()), null);
                }
            }
        }
    }

    private void setupViews() {
        LinearLayoutManager layoutManager = new LinearLayoutManagerWithSmoothScroller(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        chatbotButton = findViewById(R.id.contact_chatbot_fab);
        chatbotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryManager.logEvent("EVENT_CHAT_FAB_CONTACT");
                Intent i = new Intent(ContactUsActivity.this,
                        LaunchUrlActivity.class);
                i.putExtra("LAUNCH_TYPE", "chatbot");
                ContactUsActivity.this.startActivity(i);
            }
        });
        recyclerView = findViewById(R.id.contact_us_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        supportAdapter = new ContactUsViewAdapter(this, new ContactUsViewAdapter.ActionListener() {
            @Override
            public void onSupportItemSelect(final PRSupportItem item) {
                if (item != null) {
                    // show the item's alert first, if it has one
                    if (item.getAlert() != null && !TextUtils.isEmpty(item.getAlert().getMessage())){
                        new SupportAlertDialog(ContactUsActivity.this, item, new CalvaNorDialogListenerImpl(){
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String resultData) {
                                super.onDismiss(dialog, result, resultData);
                                // Only CONTINUE goes on; dismissing the dialog any other way drops
                                // the selection.
                                if (CalvaNorDialog.Result.CONTINUE.equals(result)){
                                    handleSupportItem(item);
                                }
                            }
                        }).show();
                    } else {
                       handleSupportItem(item);
                    }
                }

            }
        });
        recyclerView.setAdapter(supportAdapter);
        // Fills the adapter after it is attached, so items appear through the listener set above.
        supportAdapter.updateItems();
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly, then plays the slide-out-right animation; the up button goes
        // through the same path.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setActionBarTitle(R.string.contact_us);

        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The match is exact and case-sensitive on the three action strings, with null or empty
     * treated as no match.
     */
    private boolean isTransactionsAction(String action) {
        return !TextUtils.isEmpty(action) && (action.equals("show_purchases") ||
                action.equals("show_fundings") ||
                action.equals("show_transactions"));
    }
}
