/*
 * A tappable row that shows which item was picked on the current device, or prompts the user to
 * pick one. Tapping stores a per-user shared preference flag and hides the intro badge. When a
 * device is set, the tap also opens a vend popover whose dismissal calls refresh, so the label
 * reflects the new selection. refresh reads the same flag to choose between the intro prompt with
 * badge and the plain prompt.
 */
package com.calvanor.calvanor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.VendNowPopoverDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.models.PRId;

public class TFItemSelectLayout extends RelativeLayout implements View.OnClickListener {

    private static final int NO_DEVICE_ID = -1;

    private PRDevice device;
    private TextView label;
    private ImageView badge;

    public TFItemSelectLayout(Context context, AttributeSet attrs) {
        super (context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_select_mdb_item, this);

        label = findViewById(R.id.tl_center_text);
        badge = findViewById(R.id.imgBadge);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        PRId userIdentity = AccountManager.getInstance().getUser();
        // Uses the key suffix "guest" when no user is signed in, matching the key refresh reads.
        String userId = userIdentity != null ? userIdentity.getId() : "guest";
        // The flag is written before the device check, so even a tap with no device retires the
        // intro badge.
        Utils.setSharedPrefBool(getContext(), "USED_TL_FEATURE_" + userId, true);
        badge.setVisibility(GONE);

        if (device == null) {
            return;
        }

        final VendNowPopoverDialog dialog;
        final CalvaNorDialogListenerImpl vendNowPopupDismissListener = new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String message) {
                TFItemSelectLayout.this.refresh();
            }
        };

        dialog = new VendNowPopoverDialog(getContext(), vendNowPopupDismissListener, device,
                                                                      true);
        dialog.show();
    }

    public void refresh() {
        String userId;

        PRId userIdentity = AccountManager.getInstance().getUser();
        if (userIdentity != null) {
            userId = userIdentity.getId();
        } else {
            userId = "guest";
        }

        boolean tlExecutedBefore = Utils.getSharedPrefBool(getContext(), "USED_TL_FEATURE_" + userId, false);

        // A selected label takes priority and leaves the badge as it was; otherwise the stored
        // flag picks the prompt.
        if (device != null && device.getItemSelectionLabel() != null) {
            label.setText(getResources().getString(R.string.tl_you_selected, device.getItemSelectionLabel()));
        } else if (tlExecutedBefore) {
            label.setText(R.string.tl_tap_to_select);
            badge.setVisibility(GONE);
        } else {
            label.setText(R.string.tl_tap_to_select_intro);
            badge.setVisibility(VISIBLE);
        }
    }

    /**
     * Compares by reference, so passing the same instance again does not refresh.
     */
    public void setDevice(PRDevice device) {
        if (this.device != device) {
            this.device = device;
            refresh();
        }
    }
}
