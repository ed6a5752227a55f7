/*
 * Lets the user pick one reason for deactivating their account from a fixed list, then confirms
 * and sends the deactivation. CustomAdapter turns the reasons_for_deactivation string array into
 * rows, sized so that seven rows fill the list. Tapping a row stores its text in selectedReason,
 * enables Continue and moves the check mark. Continue shows DeactivateUserDialog; on DONE, and
 * only with stored credentials, it calls deactivateUser with that reason. Success sends a
 * finish-activity broadcast with 1 and closes this screen, while failure shows a network error
 * dialog.
 */
package com.calvanor.calvanor.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.DeactivateUserDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

import java.util.ArrayList;

/**
 * Activity For selecting the Reason of deactivation
 */
public class ReasonForDeactivation extends CalvaNorBaseActivity {

    private Button continueButton;
    private ListView reasonsList;

    /**
     * Set only by a row tap, and Continue stays disabled until then, so it is non-null when the
     * request is sent.
     */
    private String selectedReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reason_for_deactivation);
        setActionBarTitle(R.string.title_activity_reason_for_deactivation);

        reasonsList = findViewById(R.id.reasons_list);
        continueButton = findViewById(R.id.continueBtn);
        // Stays disabled until a reason is chosen; the blue background is applied when a row is
        // first selected.
        continueButton.setEnabled(false);


        final CustomAdapter adapter = new CustomAdapter(this);
        reasonsList.setAdapter(adapter);

        reasonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                continueButton.setEnabled(true);
                continueButton.setBackground(getResources().getDrawable(R.drawable.round_blue_with_blue_border));
                TextView textView = view.findViewById(R.id.reason);
                // The reason is read back from the row's text view, so the value sent is the
                // displayed string.
                selectedReason = textView.getText().toString();
                // Clear previous selections
                for (int j = 0; j < parent.getChildCount(); j++) {
                    parent.getChildAt(j).findViewById(R.id.check_image).setVisibility(View.INVISIBLE);
                }
                view.findViewById(R.id.check_image).setVisibility(View.VISIBLE);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeactivateUserDialog dlg = new DeactivateUserDialog(ReasonForDeactivation.this, new CalvaNorDialogListenerImpl() {
                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String clientReferenceString) {
                        //user pressed Ok on Dialog

                        if(result == CalvaNorDialog.Result.DONE) {
                            // Without stored auth credentials, the DONE result does nothing and
                            // the screen stays open.
                            if (AccountManager.getInstance().hasAuthCredentials()) {
                                CalvaNorSDK.INSTANCE.getApiManager().deactivateUser(selectedReason, new PRApiResultCallback<PRBaseResponse>() {
                                    @Override
                                    public void onResponse(PRBaseResponse calvaNor) {
                                        if (PRLog.ENABLE_LOGS) {
                                            // The toast appears only when SDK logging is enabled.
                                            Utils.showNormalToast(getApplicationContext(), "Deactivated Account!");
                                        }

                                        // inform sign out
                                        LocalBroadCastHelper.sendLocalBroadcastFinishActivity(getApplicationContext(), 1);
                                        // This screen closes right after the broadcast; the 1
                                        // matches the activityId that ProfileActivity's receiver
                                        // checks for.
                                        finish();
                                    }

                                    @Override
                                    public void onError(PRBaseResponse error) {
                                            // Every failure, whatever its status, shows the same
                                            // network error and deactivation-failed texts.
                                            ErrorDialog errDlg = new ErrorDialog(ReasonForDeactivation.this,
                                                    ReasonForDeactivation.this.getString(R.string.network_error),
                                                    ReasonForDeactivation.this.getString(R.string.deactivation_failed), null);
                                            errDlg.show();
                                    }
                                });
                            }

                        }
                    }
                });

                dlg.show();
            }
        });
    }

    class CustomAdapter extends BaseAdapter {
        private final ArrayList<Reason> reasons;
        private final String[] reasonNames ;
        private final Context context;

        CustomAdapter(Context context) {
            reasons = new ArrayList<>();
            this.context = context;
            // Row data comes from this string array: its order sets the row order and its length
            // sets getCount.
            reasonNames = context.getResources().getStringArray(R.array.reasons_for_deactivation) ;

            loadReasons();
        }

        /**
         * Load reasons string
         */
        private void loadReasons() {
            // Clearing first prevents duplicate rows if loading runs again.
            reasons.clear();
            for (String reason : reasonNames) {
                // Every row gets the same check drawable; the image's visibility, not the image
                // itself, marks the selection.
                reasons.add(new Reason(R.drawable.check, reason));
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int index, View reuseView, ViewGroup parent) {
            ReasonViewHolder holder;

            if (reuseView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                reuseView = inflater.inflate(R.layout.reason_deactivation_list_row, parent, false);
                // Row height is (list height - 6 divider heights) / 7, so seven rows with six
                // dividers between them fill the list. Example: a 1400 px list with 2 px dividers
                // gives (1400 - 12) / 7 = 198 px, with integer division dropping the remainder.
                reuseView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (reasonsList.getHeight() - reasonsList.getDividerHeight() * 6) / 7));
                reuseView.requestLayout();
                holder = new ReasonViewHolder(reuseView);
                reuseView.setTag(holder);
            }
            else {
                // Recycled rows reuse the holder stored in their tag, so findViewById runs only
                // when a row is inflated.
                holder = (ReasonViewHolder) reuseView.getTag();
            }

            Reason item = reasons.get(index);
            bindRow(holder, item);
            return reuseView;
        }

        /**
         * Bind by updating Reason UI screen
         *
         * @param viewHolder the ViewHolder of the reason
         * @param r          the reason
         */
        private void bindRow(ReasonViewHolder viewHolder, Reason r) {
            viewHolder.checkImage.setImageResource(r.icon);
            viewHolder.reasonText.setText(r.text);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return reasons.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(int position) {
            return reasons.get(position);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            // The position serves as the id; the list does not change after loading.
            return position;
        }

        /**
         * Viewholder for reason adapter
         */
        private class ReasonViewHolder {
            final ImageView checkImage;

            final TextView reasonText;

            private ReasonViewHolder(View view) {

                checkImage = view.findViewById(R.id.check_image);
                reasonText = view.findViewById(R.id.reason);
            }
        }
    }

    /**
     * Represents a reason for deactivation
     */
    private class Reason {
        private final int icon;

        private final String text;

        private Reason(int icon, String title) {
            this.icon = icon;
            this.text = title;
        }
    }
}
