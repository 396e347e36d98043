/*
 * Shows a title-less dialog with a password field and localized Verify and Cancel buttons. The
 * field exists only after onCreate, so getPassword and setPassword work only once the dialog has
 * been created. Cancel dismisses the dialog here; Verify does nothing in this class unless a
 * subclass overrides onClick.
 */
package com.meldavo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;

/**
 * Password prompt with Verify and Cancel buttons. Both buttons call onClick, which the caller
 * overrides to check the entered password.
 */
public class AuthenticationDialog extends Dialog implements View.OnClickListener {

	private EditText passwordField;

	public AuthenticationDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws when a window feature is
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_authentication);

		((TextView) findViewById(R.id.txtAuthenticationDialogTitle)).setText(LocalizationManager.getString("enter_password"));
		passwordField = (EditText) findViewById(R.id.edtAuthenticationDialogPassword);
		passwordField.setHint(LocalizationManager.getString("input_field_hint_password"));

		Button verifyButton = (Button) findViewById(R.id.btnAuthenticationDialogVerify);
		verifyButton.setText(LocalizationManager.getString("verify"));
		verifyButton.setOnClickListener(this);

		Button cancelButton = (Button) findViewById(R.id.btnAuthenticationDialogCancel);
		cancelButton.setText(LocalizationManager.getString("cancel"));
		cancelButton.setOnClickListener(this);
	}

	public String getPassword() {
		return passwordField.getText().toString();
	}

	public void setPassword(String password) {
		passwordField.setText(password);
	}

	@Override
	public void onClick(View v) {
		// Any other button, Verify included, is left to an overriding onClick.
		if (v.getId() == R.id.btnAuthenticationDialogCancel) {
			dismiss();
		}
	}
}
