/*
 * Asks the server to send either the access code or a new password to an e-mail address, with the
 * mode fixed when the fragment is created. The mode is stored as the enum's name in the parameters
 * bundle and restored in onCreate. It then picks the texts in onCreateView and the request in
 * onClick. Results come back as broadcasts; one receiver listens for both resend actions and tells
 * them apart by the result's enum type.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeResendResult;
import com.meldavo.nativenetworking.NetworkingConstants.PasswordResendResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.widget.MegProcessDialog;

/**
 * Asks the server to send the access code again, or a new password, to an e-mail address.
 */
public class ResendCredentialsFragment extends BaseFragment implements View.OnClickListener {

	public enum ResendCredentialsType { ACCESS_CODE, PASSWORD }

	/**
	 * Used when the parameters hold no type name.
	 */
	private ResendCredentialsType type = ResendCredentialsType.ACCESS_CODE;
	private EditText edtTxtEmail;
	private TextView txtVwInfo;
	private TextView txtVwValidationMessage;
	private MegProcessDialog progressDialog;

	public static ResendCredentialsFragment newInstance(ResendCredentialsType type, String redirectMeglink) {
		ResendCredentialsFragment fragment = new ResendCredentialsFragment();
		// Stored as the constant's name, a plain string, and turned back into the enum with
		// valueOf in onCreate.
		fragment.getParameters().putString("resendCredentialsType", type.name());
		fragment.setRedirectMeglink(redirectMeglink);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String typeName = getParameters().getString("resendCredentialsType");
		if (typeName != null) {
			// A name that matches no constant makes valueOf throw IllegalArgumentException. Names
			// written by newInstance always match.
			type = ResendCredentialsType.valueOf(typeName);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nn_resend_credentials_fragment, container, false);
		// The mode picks both the info text and the button label below, so the two always agree.
		boolean accessCode = type == ResendCredentialsType.ACCESS_CODE;
		txtVwInfo = (TextView) view.findViewById(R.id.txtVwResendInfo);
		txtVwInfo.setText(LocalizationManager.getString(accessCode ? "label_access_code_resend_info" : "label_password_resend_info"));
		edtTxtEmail = (EditText) view.findViewById(R.id.edtTxtEmail);
		edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
		edtTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		txtVwValidationMessage = (TextView) view.findViewById(R.id.txtVwResendValidationMessage);
		txtVwValidationMessage.setVisibility(View.GONE);
		Button btnResend = (Button) view.findViewById(R.id.btnResendCredentials);
		btnResend.setText(LocalizationManager.getString(accessCode ? "button_label_resend_access_code" : "button_label_resend_password"));
		btnResend.setOnClickListener(this);
		progressDialog = new MegProcessDialog(getActivity());
		progressDialog.setLoadingDialogCancelable(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(getTitle())) {
			getActivity().setTitle(getTitle());
		}
		IntentFilter filter = new IntentFilter(NetworkingConstants.BROADCAST_ACCESS_CODE_RESEND_FINISHED);
		// Both actions are registered in either mode, so a result of either kind reaches the
		// receiver while the fragment is resumed.
		filter.addAction(NetworkingConstants.BROADCAST_PASSWORD_RESEND_FINISHED);
		getActivity().registerReceiver(receiver, filter, Constants.BROADCAST_PERMISSION, null);
	}

	@Override
	public void onPause() {
		// Unregisters before closing the dialog, so no result reaches a paused fragment and no
		// dialog stays up without a receiver to close it.
		getActivity().unregisterReceiver(receiver);
		if (progressDialog.isLoadingDialogShowing()) {
			progressDialog.dismissLoadingDialog();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Only the resend button uses this listener, so no view id check is made before reading
		// the field.
		String email = edtTxtEmail.getText().toString().trim();
		// An address the validator rejects stops here, before the progress dialog or any request.
		if (!NetworkingUtils.isEmailValid(email)) {
			showValidationMessage("validation_message_invalid_email");
			return;
		}
		txtVwValidationMessage.setVisibility(View.GONE);
		progressDialog.showLoadingDialog();
		// The request is picked by the mode, but the result's action is not checked against it in
		// the receiver.
		if (type == ResendCredentialsType.ACCESS_CODE) {
			NativeNetworkingManager.getInstance(getActivity()).performRequestAccessCodeTask(email);
		} else {
			NativeNetworkingManager.getInstance(getActivity()).performRequestPasswordTask(email);
		}
	}

	private void showValidationMessage(String key) {
		txtVwValidationMessage.setText(LocalizationManager.getString(key));
		txtVwValidationMessage.setVisibility(View.VISIBLE);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (progressDialog.isLoadingDialogShowing()) {
				progressDialog.dismissLoadingDialog();
			}
			// Kept as Object because the value may come from either result enum. Identity
			// comparisons against each enum's constants sort it, and a null or any other value
			// falls through to the toast.
			Object result = intent.getSerializableExtra(NetworkingConstants.BROADCAST_PARAM_RESULT);
			if (result == AccessCodeResendResult.AccessCodeResendSucceeded) {
				// On success the info text is replaced and the form stays on screen. The user is
				// not moved to another screen.
				txtVwInfo.setText(LocalizationManager.getString("label_access_code_resend_succeeded"));
			} else if (result == PasswordResendResult.PasswordResendSucceeded) {
				txtVwInfo.setText(LocalizationManager.getString("label_password_resend_succeeded"));
			} else if (result == AccessCodeResendResult.EmailNotFound || result == PasswordResendResult.EmailNotFound) {
				showValidationMessage("validation_message_email_not_found");
			} else {
				Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
