/*
 * Shows the user's messages in a paged list. onCreate builds the views with an empty adapter and
 * fetches the first page at offset 0. The "load more" footer fetches the next page, using the
 * adapter's current count as the offset. Each response appends to the adapter and removes the
 * footer once a short page shows nothing more remains. Leaving the screen marks all messages read
 * and reloads the user.
 */
package com.calvanor.calvanor.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.MessagesListAdapter;
import com.calvanor.calvanor.helpers.ProgressBarHandler;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRAlertMessage;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRMessageList;
import com.calvanor.payrangesdk.models.PRUser;

import java.util.ArrayList;
import java.util.List;

public class MessageCenterActivity extends CalvaNorBaseActivity {
    /**
     * The messages list view.
     */
    private ListView messagesList;
    private MessagesListAdapter messagesAdapter;
    /**
     * Separate from the base class's progressDialog, so the base show and dismiss helpers never
     * touch it.
     */
    private ProgressDialog progressDialog2;
    /**
     * This is showed the footer view of the list.
     */
    private TextView loadMoreView;
    /**
     * Page size taken from the public config, or 10 when no config is loaded yet; it decides when
     * the footer is removed.
     */
    private int messagesPerPage;
    private TextView noMessagesView;
    private LinearLayout progressBar;
    private ProgressBarHandler progressHandler;


    /**
     * Private class to load more listview items.
     */
    private class loadMoreListView extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog2 = new ProgressDialog(MessageCenterActivity.this);
            progressDialog2.setMessage(getString(R.string.progress_please_wait));
            progressDialog2.setIndeterminate(true);
            progressDialog2.setCancelable(false);
            progressDialog2.show();
        }

        /**
         * This only posts loadMessages to the UI thread, so the dialog is dismissed once the call
         * is posted. The fetch itself is tracked by the progress bar that loadMessages shows.
         */
        protected Void doInBackground(Void... unused) {
            runOnUiThread(new Runnable() {
                public void run() {
                    loadMessages(messagesAdapter.getCount());
                }
            });
            return null;
        }

        protected void onPostExecute(Void unused) {
            progressDialog2.dismiss();
        }
    }

    /**
     * offset is the number of messages already loaded, 0 for the first page. The request is
     * asynchronous, and both the error and the response path hide the progress bar again.
     */
    private void loadMessages(int offset) {
        progressBar.setVisibility(View.VISIBLE);
        progressHandler.show();
        CalvaNorSDK.INSTANCE.getApiManager().fetchUserMessages(offset,
                new PRApiResultCallback<PRMessageList>() {
            @Override
            public void onError(PRBaseResponse error) {
                progressBar.setVisibility(View.GONE);
                progressHandler.hide();
                Utils.showNormalToast(MessageCenterActivity.this, R.string.server_unreachable);
            }

            @Override
            public void onResponse(PRMessageList response) {
                List<PRAlertMessage> messages = response.getMessages();
                if (messages != null) {
                    if (messages.size() > 0) {
                        // When earlier messages are present, the list moves to one row past the
                        // first visible row before the new page is appended.
                        if (messagesAdapter.getCount() != 0) {
                            final int currentPosition = messagesList.getFirstVisiblePosition();
                            messagesList.setSelectionFromTop(currentPosition + 1, 0);
                        }
                        messagesAdapter.appendData(messages);
                        // Paging stops when either the total or the new page is short of a full
                        // page. With 10 per page, a first page of 7 gives a count of 7 and removes
                        // the footer. Pages of 10 then 4 keep the footer after the first and
                        // remove it after the second.
                        if ((messagesAdapter.getCount() < messagesPerPage) || (messages.size() < messagesPerPage)) {
                            messagesList.removeFooterView(loadMoreView);
                        }
                        messagesList.setVisibility(View.VISIBLE);
                        noMessagesView.setVisibility(View.GONE);
                    } else if (messagesAdapter.getCount() > 0) {
                        messagesList.removeFooterView(loadMoreView);
                    } else {
                        // An empty first page shows the no-messages text and ends paging, so the
                        // footer is removed.
                        messagesList.removeFooterView(loadMoreView);
                        noMessagesView.setVisibility(View.VISIBLE);
                    }
                } else if (messagesAdapter == null || messagesAdapter.getCount() <= 0) {
                    messagesList.setVisibility(View.GONE);
                    noMessagesView.setVisibility(View.VISIBLE);
                } else {
                    messagesList.removeFooterView(loadMoreView);
                }
                progressBar.setVisibility(View.GONE);
                progressHandler.hide();
            }
        });
    }

    private void initViews() {
        getCallingActivity();
        // Without a public config, getPublicConfigJSON is called and this screen keeps the default
        // of 10 for its lifetime.
        if (AccountManager.getInstance().getPublicConfig() != null) {
            messagesPerPage = AccountManager.getInstance().getPublicConfig().getUserMessagesPerPage();
        } else {
            AccountManager.getInstance().getPublicConfigJSON();
            messagesPerPage = 10;
        }

        progressBar = findViewById(R.id.progressbar);
        progressHandler = new ProgressBarHandler(getApplicationContext(), progressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressHandler.show();

        List<PRAlertMessage> messages = new ArrayList<PRAlertMessage>();
        messagesAdapter = new MessagesListAdapter(this, messages);
        // Single mode of the swipe library lets only one row be swiped open at a time.
        messagesAdapter.setMode(Attributes.Mode.Single);

        messagesList = findViewById(R.id.messages_list);
        messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
                // The end index is clamped to the adapter count because the visible range can
                // include the footer. For example, first 5 with 6 visible and 10 messages gives
                // the range 5 to 10, not 11.
                messagesAdapter.trackCampaignsDisplayed(firstVisible, Math.min(firstVisible + visibleCount, messagesAdapter.getCount()));
            }
        });
        loadMoreView = new TextView(this);
        loadMoreView.setText(getResources().getString(R.string.load_more));
        // Set the right padding for this view
        loadMoreView.setPadding(10, 20, 10, 20);
        // Add the footer view to the ListView
        messagesList.addFooterView(loadMoreView);
        // Set after the footer is added, so the footer shows below the messages from the start.
        messagesList.setAdapter(messagesAdapter);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // An AsyncTask instance can run only once, so each click creates a new one.
                new loadMoreListView().execute();
            }
        });

        noMessagesView = findViewById(R.id.no_messages);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        setActionBarTitle(R.string.message_center);
        initViews();
        loadMessages(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read state is updated locally before the user reload. Its response refreshes the
        // hamburger badge only when the framework action bar has a custom view.
        if (messagesAdapter != null) {
            messagesAdapter.markAllRead();
        }
        AccountManager.getInstance().reloadUser(new PRApiResultCallback<PRUser>() {
            @Override
            public void onError(PRBaseResponse error) {
            }

            @Override
            public void onResponse(PRUser response) {
                ActionBar actionBar = getActionBar();
                if ((actionBar != null) && (actionBar.getCustomView() != null)) {
                    CalvanorActivity.decideHamburgerBadgeVisibility();
                }
            }
        });
    }
}
