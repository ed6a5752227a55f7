/*
 * Bottom-sheet dialog that shows a biometric prompt. The constructors inflate a fixed layout and
 * look up its views, and the setters then fill in the title, subtitle, description, status and
 * button text. Pressing the cancel button closes the sheet and reports cancellation to the
 * optional BiometricCallback. The setters rely on initViews having already run in the constructor.
 */
package com.calvanor.calvanor.helpers.biometrics;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.calvanor.calvanor.R;

public class BiometricDialogV23
        extends BottomSheetDialog
        implements View.OnClickListener {

    /**
     * Application context, used only to read the package name for the icon lookup.
     */
    private Context appContext;

    private Button cancelButton;
    private ImageView logoView;
    private TextView titleView;
    private TextView statusView;
    private TextView descriptionView;
    private TextView subtitleView;
    /**
     * Set only by the constructor that takes a callback; otherwise it stays null, and cancel only
     * dismisses the sheet.
     */
    private BiometricCallback callback;

    public BiometricDialogV23(@NonNull Context context) {
        super(context, R.style.BottomSheetDialogTheme);
        appContext = context.getApplicationContext();
        initViews();
    }

    public BiometricDialogV23(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        appContext = context.getApplicationContext();
        initViews();
    }

    protected BiometricDialogV23(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void initViews() {
        // Inflated with no parent and then set as the sheet content, so the findViewById calls
        // below resolve inside this layout.
        View sheetView = getLayoutInflater().inflate(R.layout.view_bottom_sheet, null);
        setContentView(sheetView);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        logoView = findViewById(R.id.img_logo);
        titleView = findViewById(R.id.item_title);
        statusView = findViewById(R.id.item_status);
        subtitleView = findViewById(R.id.item_subtitle);
        descriptionView = findViewById(R.id.item_description);

        loadAppIcon();
    }

    private void loadAppIcon() {
        try {
            // Any lookup failure, such as an unknown package name, is caught and printed, and the
            // logo view keeps whatever image the layout gives it.
            Drawable icon = getContext().getPackageManager().getApplicationIcon(appContext.getPackageName());
            logoView.setImageDrawable(icon);
        } catch (Exception nnf) {
            nnf.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Dismisses first, then reports cancellation; with no callback, the click only closes the
        // sheet.
        dismiss();
        if (callback != null) {
            callback.onAuthenticationCancelled();
        }
    }

    public void setButtonText(String buttonText) {
        cancelButton.setText(buttonText);
    }

    public BiometricDialogV23(@NonNull Context context, BiometricCallback callback) {
        super(context, R.style.BottomSheetDialogTheme);
        appContext = context.getApplicationContext();
        this.callback = callback;
        initViews();
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void updateStatus(String status) {
        statusView.setText(status);
    }

}
