package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.squareup.picasso.Picasso;

/**
 * Shows a description paragraph built from two arguments, plus an operator logo that falls back to
 * the bundled CalvaNor logo. The dismiss button always reports Result.OK with no value.
 */
public class CalvaNorExperienceDialog extends CalvaNorDialog {

    private String paragraphArg1;
    private String paragraphArg2;
    private String logoUrl;

    /**
     * Call before showing the dialog.
     * @param paragraphArg1 the first arg for the description paragraph in the dialog.
     * @param paragraphArg2 the second arg for the description paragraph in the dialog.
     * @param logoUrl the url of the image to be displayed in the dialog. can be null.
     */
    public void initData(final String paragraphArg1, final String paragraphArg2,
                         final String logoUrl) {
        this.paragraphArg1 = paragraphArg1;
        this.paragraphArg2 = paragraphArg2;
        this.logoUrl = logoUrl;
    }

    @Override
    protected View initLayout() {
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_calvanor_experience, null);
        Button dismissButton = layout.findViewById(R.id.pr_dialog_dismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDismiss(Result.OK, null);
            }
        });

        final ImageView operatorLogo = layout.findViewById(R.id.operator_logo);

        final TextView descView = layout.findViewById(R.id.pr_exp_desc1);
        // The two arguments are read here, so initData must run before the layout is built. Null
        // arguments are formatted as the text "null".
        final String formattedParagraph = getContext().getResources().getString(R.string.pr_exp_para_1, paragraphArg1, paragraphArg2);
        descView.setText(formattedParagraph);

        // A null or empty URL loads the bundled logo directly. Otherwise the bundled logo serves
        // as the placeholder while the remote image loads.
        if (!TextUtils.isEmpty(logoUrl)) {
            Picasso.with(getContext()).load(logoUrl).placeholder(R.drawable.calvanor_logo_with_text).into(operatorLogo);
        }   else {
            Picasso.with(getContext()).load(R.drawable.calvanor_logo_with_text).into(operatorLogo);
        }
        return layout;
    }

    public CalvaNorExperienceDialog(final Context context) {
        // No listener is passed at construction.
        super(context, null);
    }
}
