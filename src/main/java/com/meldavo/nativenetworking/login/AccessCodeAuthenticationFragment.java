/*
 * Collects an access code, sends it through NativeNetworkingManager and gets the answer back as a
 * broadcast rather than a return value. The submit button starts the request and shows the
 * progress dialog. The receiver, registered only between onResume and onPause, closes the dialog
 * and picks the next screen from the result. Every screen this fragment opens receives the
 * redirect meglink given to newInstance.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeAuthenticationResult;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.widget.MegProcessDialog;

/**
 * First networking step: the access code the attendee received. A valid code authenticates the
 * device and leads to the sign-up; an already activated account leads to the login.
 */
public class AccessCodeAuthenticationFragment extends BaseFragment implements View.OnClickListener {

	private EditText edtTxtAccessCode;
	private TextView txtVwValidationMessage;
	private Button btnSubmit;
	private MegProcessDialog progressDialog;

	/**
	 * The redirect meglink is handed on unchanged to whichever screen this fragment opens next:
	 * signup, login or the resend screen.
	 */
	public static AccessCodeAuthenticationFragment newInstance(String redirectMeglink) {
		AccessCodeAuthenticationFragment fragment = new AccessCodeAuthenticationFragment();
		fragment.setRedirectMeglink(redirectMeglink);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nn_access_code_fragment, container, false);
		((TextView) view.findViewById(R.id.txtVwAccessCodeInfo)).setText(LocalizationManager.getString("label_access_code_info"));
		edtTxtAccessCode = (EditText) view.findViewById(R.id.edtTxtAccessCode);
		edtTxtAccessCode.setHint(LocalizationManager.getString("input_field_hint_access_code"));
		// Caps input at ACCESS_CODE_MAX_VALUE_LENGTH characters; the length filter cuts longer
		// pasted text, so no longer code can come from this field.
		edtTxtAccessCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.ACCESS_CODE_MAX_VALUE_LENGTH)});
		txtVwValidationMessage = (TextView) view.findViewById(R.id.txtVwAccessCodeValidationMessage);
		// Stays hidden until an empty submit or an AuthenticationFailed result makes
		// showValidationMessage show it.
		txtVwValidationMessage.setVisibility(View.GONE);
		btnSubmit = (Button) view.findViewById(R.id.btnSubmitAccessCode);
		btnSubmit.setText(LocalizationManager.getString("button_label_submit_access_code"));
		btnSubmit.setOnClickListener(this);
		Button btnResend = (Button) view.findViewById(R.id.btnResendAccessCode);
		btnResend.setText(LocalizationManager.getString("button_label_resend_access_code"));
		btnResend.setOnClickListener(this);
		progressDialog = new MegProcessDialog(getActivity());
		// The dialog can be cancelled by the user, but the request itself keeps running and its
		// broadcast still reaches the receiver while the fragment is resumed.
		progressDialog.setLoadingDialogCancelable(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(getTitle())) {
			getActivity().setTitle(getTitle());
		}
		// Registered with the broadcast permission, so only senders holding it reach this
		// receiver. A result broadcast while the fragment is paused is not delivered here.
		getActivity().registerReceiver(receiver, new IntentFilter(NetworkingConstants.BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED), Constants.BROADCAST_PERMISSION, null);
	}

	@Override
	public void onPause() {
		// Unregisters first so no result reaches a paused fragment. The dialog is then closed,
		// because no receiver is left to close it.
		getActivity().unregisterReceiver(receiver);
		if (progressDialog.isLoadingDialogShowing()) {
			progressDialog.dismissLoadingDialog();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmitAccessCode) {
			// Trimmed before the check, so a code made only of spaces counts as empty and shows
			// the invalid-code message without sending a request.
			String code = edtTxtAccessCode.getText().toString().trim();
			if (code.length() == 0) {
				showValidationMessage("validation_message_invalid_access_code");
				return;
			}
			// Clears a message left by an earlier failed attempt before the new request starts.
			txtVwValidationMessage.setVisibility(View.GONE);
			progressDialog.showLoadingDialog();
			// No result is returned here. The outcome arrives as
			// BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED and is handled by the receiver below.
			NativeNetworkingManager.getInstance(getActivity()).performAccessCodeAuthorization(code);
		} else if (v.getId() == R.id.btnResendAccessCode) {
			FragmentUtils.openAccessCodeResendScreen(getActivity(), getRedirectMeglink());
		}
	}

	private void showValidationMessage(String key) {
		txtVwValidationMessage.setText(LocalizationManager.getString(key));
		txtVwValidationMessage.setVisibility(View.VISIBLE);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Guarded because the user may already have cancelled the dialog.
			if (progressDialog.isLoadingDialogShowing()) {
				progressDialog.dismissLoadingDialog();
			}
			// A missing or unexpected result matches none of the three named cases and ends in the
			// generic request-failed toast.
			AccessCodeAuthenticationResult result = (AccessCodeAuthenticationResult) intent
					.getSerializableExtra(NetworkingConstants.BROADCAST_PARAM_RESULT);
			if (result == AccessCodeAuthenticationResult.AuthenticationSucceeded) {
				FragmentUtils.openSignupScreen(getActivity(), getRedirectMeglink());
			} else if (result == AccessCodeAuthenticationResult.AccountAlreadyActivated) {
				FragmentUtils.openLoginScreen(getActivity(), getRedirectMeglink());
			} else if (result == AccessCodeAuthenticationResult.AuthenticationFailed) {
				showValidationMessage("validation_message_invalid_access_code");
			} else {
				Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
