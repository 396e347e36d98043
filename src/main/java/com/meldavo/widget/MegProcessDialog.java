package com.meldavo.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.meldavo.LocalizationManager;

/** The app's "loading" dialog: an indeterminate progress dialog shown while a request runs. */
public class MegProcessDialog {

	private final ProgressDialog dialog;

	public MegProcessDialog(Context context) {
		// Holo spinner: the Material one is a framework-internal drawable class that Robolectric can't inflate
		dialog = new ProgressDialog(context, android.R.style.Theme_Holo_Light_Dialog);
		dialog.setIndeterminate(true);
		// The message is read once, here. A language change later does not alter a dialog that
		// already exists.
		dialog.setMessage(LocalizationManager.getString("loading"));
	}

	public void setLoadingDialogCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public boolean isLoadingDialogShowing() {
		return dialog.isShowing();
	}

	public void showLoadingDialog() {
		dialog.show();
	}

	/**
	 * Dismisses only when showing, so calling it twice, or before showLoadingDialog, does nothing.
	 */
	public void dismissLoadingDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
