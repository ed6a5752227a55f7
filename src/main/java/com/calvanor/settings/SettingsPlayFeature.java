/*
 * Clickable row that asks for confirmation. When the dialog ends with DONE, it turns the user's
 * experience flag on and sends the user through AccountManager.updateUser. A declined dialog, an
 * update error and a successful update each end with the listener receiving PLAY_SETTING.
 */
package com.calvanor.settings;

import android.app.Activity;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.settings.types.SettingsClickableItem;

public class SettingsPlayFeature extends SettingsClickableItem {
    private final SettingsChangedListener settingsChangedListener;

    public SettingsPlayFeature(Activity activity, SettingsChangedListener settingsChangedListener) {
        super(activity, R.string.settings_user_reset_play);
        this.settingsChangedListener = settingsChangedListener;
    }

    private void updatePlayExperience(final boolean enable) {
        // Requires a signed-in user, since the result is used without a null check; the shared
        // user object is changed in place before the request is sent.
        final PRUser prUser = AccountManager.getInstance().getUser();
        prUser.setEnableExperienceL(enable);
        AccountManager.getInstance().updateUser(prUser, new PRApiResultCallback<PRUser>() {
           @Override
           public void onError(PRBaseResponse error) {
               // On error the in-place change is undone by storing the opposite value, e.g.
               // enable=true is set back to false.
               prUser.setEnableExperienceL(!enable);
               settingsChangedListener.onSettingsChanged("PLAY_SETTING");
           }

           @Override
           public void onResponse(PRUser response) {
               settingsChangedListener.onSettingsChanged("PLAY_SETTING");
           }
       });
    }

    @Override
    public void onClick(SettingsAdapter adapter) {
        new ConfirmDialog(getActivity(), R.string.settings_user_reset_play,
                R.string.settings_user_play_feature_alert, R.string.dialog_yes, com.tapjoy.sdk.R.string.no,
                new CalvaNorDialogListenerImpl(){

                    @Override
                    public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String value) {
                        // Only DONE enables the feature; any other result just notifies the
                        // listener.
                        if (result.equals(CalvaNorDialog.Result.DONE)) {
                            // Always called with true here, so this row can only switch the
                            // feature on.
                            updatePlayExperience(true);
                        } else {
                            settingsChangedListener.onSettingsChanged("PLAY_SETTING");
                        }
                    }
                }).show();
    }
}
