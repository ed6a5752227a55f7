/*
 * Gives a deactivated account two ways out: reactivate through the API, or sign out after
 * confirming. Both the up icon and the back key are disabled, so the screen closes only through
 * one of these buttons. A successful activation clears the deactivated flag on the cached user,
 * opens CalvanorActivity and finishes this screen. A failed activation shows an error dialog and
 * leaves the user here to try again.
 */
package com.calvanor.calvanor.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;

public class ActivateAccountActivity extends CalvaNorBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_account);
        setActionBarTitle(R.string.activate_title);
        // Hides the up icon in the custom action bar view; together with the empty onBackPressed,
        // this leaves the two buttons as the only way off this screen.
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            View v = actionBar.getCustomView();
            ImageView up_icon = v.findViewById(R.id.up_icon);
            up_icon.setVisibility(View.GONE);
        }
        Button activate = findViewById(R.id.activate);
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without stored auth credentials the tap does nothing: no request is sent and no
                // message is shown.
                if (AccountManager.getInstance().hasAuthCredentials()){
                    CalvaNorSDK.INSTANCE.getApiManager().activateUser(new PRApiResultCallback<PRBaseResponse>(){
                        @Override
                        public void onResponse(final PRBaseResponse response) {
                            if(PRLog.ENABLE_LOGS){
                                Utils.showToast(getApplicationContext(), "Activated Account!");
                            }
                            // Clears the flag on the cached user so other screens treat the
                            // account as active without refetching it; skipped when no user is
                            // cached.
                            if (AccountManager.getInstance().getUser() != null){
                                AccountManager.getInstance().getUser().setDeactivated(false);
                            }
                            Intent intent = new Intent(getApplicationContext(), CalvanorActivity.class);
                            startActivity(intent);
                            // Finishing here keeps this screen out of the back stack, so back from
                            // CalvanorActivity cannot return to it.
                            finish();
                        }

                        @Override
                        public void onError(final PRBaseResponse errorResponse) {
                            new ErrorDialog(ActivateAccountActivity.this,
                                    getString(R.string.network_error),
                                    getString(R.string.activate_account_failed),
                                    null).show();
                        }
                    });
                }

            }
        });

        Button logOut = findViewById(R.id.log_me_out);
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmDialog(ActivateAccountActivity.this,
                        new CalvaNorDialogListenerImpl(){
                            @Override
                            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String resultData) {
                                // Only DONE signs out; any other result leaves the screen open.
                                if (result == CalvaNorDialog.Result.DONE){
                                    logOut();
                                }
                            }
                        }).show();
            }
        });
    }

    /**
     * Passes a source label to signOut, then closes the screen.
     */
    private void logOut() {
        accountManager.signOut("activate_dialog_btn");
        finish();
    }

    /**
     * Not calling super means the back key never closes this screen.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
