/*
 * Shows a fixed support message with Cancel and Email buttons. Email starts a support contact
 * through EmailHelper with the user id, or an empty string when there is none, then closes with
 * Result.DONE; Cancel only calls cancel(). The message is a string resource id given at
 * construction.
 */
package com.calvanor.calvanor.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.EmailHelper;
import com.calvanor.payrangesdk.models.PRUser;

public class CustomerSupportDialog extends CalvaNorDialog {
	private final String userId;
	/**
	 * String resource id, applied with setText in initLayout.
	 */
	private final int messageId;

	@Override
	protected View initLayout() {
		View dlgView = LayoutInflater.from(getContext())
				.inflate(R.layout.dialog_customer_support, null);

		Button cancel = dlgView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		Button emailUs = dlgView.findViewById(R.id.email_us);
		emailUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or null id is passed on as an empty string, so EmailHelper never
				// receives null from here.
				EmailHelper.contactSupport(getContext(), TextUtils.isEmpty(userId) ? "" : userId);
				notifyDismiss(Result.DONE, null);
			}
		});

		TextView message = dlgView.findViewById(R.id.message);
		message.setText(messageId);

		return dlgView;
	}

	public CustomerSupportDialog(Context context, int messageId, PRUser user, CalvaNorDialogListener listener) {
		// A null user is turned into an empty id before delegating to the string-based
		// constructor.
		this(context, messageId, user != null ? user.getId() : "", listener);
	}

	public CustomerSupportDialog(Context context, int messageId, String userId, CalvaNorDialogListener listener) {
		super(context, listener);
		this.messageId = messageId;
		this.userId = userId;
	}
}
