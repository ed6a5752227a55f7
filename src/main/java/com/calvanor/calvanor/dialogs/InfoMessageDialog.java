/*
 * Wraps an InfoMessageView in a dialog and forwards the view's dismiss result through this
 * dialog's notifyDismiss. When the model asks for it, the dialog also closes itself five seconds
 * after its layout is built.
 */
package com.calvanor.calvanor.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.views.InfoMessageView;

public class InfoMessageDialog extends CalvaNorDialog {
	private InfoMessageModel infoMessage;

	public InfoMessageDialog(Activity activity, InfoMessageModel model, final CalvaNorDialogListener listener) {
		super(activity, listener);
		infoMessage = model;
	}

	@Override
	protected View initLayout() {
		View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_info_message, null);
		// Relays the embedded view's result and message unchanged to this dialog's own listener.
		CalvaNorDialogListenerImpl infoListener = new CalvaNorDialogListenerImpl() {
			@Override
			public void onDismiss(CalvaNorDialog dialog, Result result, String message) {
				notifyDismiss(result, message);
			}
		};
		InfoMessageView infoView = dlgView.findViewById(R.id.info_message_view);
		infoView.setListener(infoListener);
		infoView.updateUI(infoMessage);

		if (infoMessage.isDimissOnTimeout()) {
			// A Handler made without arguments posts to the current thread's Looper, so initLayout
			// is expected to run on a thread that has one, normally the main thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The user may already have closed the dialog within the 5000 ms delay, so it
					// is dismissed only if it is still showing.
					if (isShowing()) {
						InfoMessageDialog.this.dismiss();
					}
				}
			}, 5000);
		}

		return dlgView;
	}
}
