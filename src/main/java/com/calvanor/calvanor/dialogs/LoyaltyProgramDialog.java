/*
 * Shows a loyalty summary for one device: the operator's logo, a dollar-to-points text, and the
 * current user's point balance in the device's currency. All of it is filled in once, when
 * initLayout runs on the first show. No listener is passed, so closing the dialog only hides it
 * and informs nobody.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.models.PRDeviceInfo;
import com.calvanor.payrangesdk.models.PRLoyaltyPointsConfig;
import com.calvanor.payrangesdk.models.PROperatorInfo;
import com.squareup.picasso.Picasso;

public class LoyaltyProgramDialog extends CalvaNorDialog {

    private final PRDeviceInfo deviceInfo;

    public LoyaltyProgramDialog(Context context, PRDeviceInfo deviceInfo) {
        super(context, null);
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected View initLayout() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_loyalty_program, null);

        TextView lppSubtitle = layout.findViewById(R.id.lpp_subtitle);
        TextView lppDesc1 = layout.findViewById(R.id.lpp_desc1);
        TextView userPoints = layout.findViewById(R.id.user_points);
        ImageView operatorLogo = layout.findViewById(R.id.operator_logo);


        PROperatorInfo operatorInfo = deviceInfo.getOperatorInfo();
        PRLoyaltyPointsConfig pointsConfig = deviceInfo.getLoyaltyPointsConfig();

        // Logo and both texts are set only when operator info and points config both exist;
        // otherwise the layout's own defaults stay.
        if (operatorInfo != null && pointsConfig != null) {
            Picasso.with(getContext())
                    .load(operatorInfo.getCompanyLogoUrl())
                    .placeholder(R.drawable.calvanor_logo_with_text)
                    .into(operatorLogo);

            // The dollar amount is fixed; with a config of 10 points, both strings are formatted
            // with "$1.00" and 10.
            String value = "$1.00";
            lppSubtitle.setText(getContext().getString(R.string.dollar_to_points, value, pointsConfig.getLoyaltyPoints()));
            lppDesc1.setText(getContext().getString(R.string.loyalty_points_desc_1,
                    value, pointsConfig.getLoyaltyPoints(), operatorInfo.getCompanyName()));

        }

        // With no user, the balance view keeps its layout default.
        if(AccountManager.getInstance().getUser() != null) {
            userPoints.setText( String.valueOf(AccountManager.getInstance().getUser().getPoints(deviceInfo.getCurrency())));
        }

        return layout;
    }
}
