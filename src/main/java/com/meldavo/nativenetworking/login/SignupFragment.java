/*
 * Runs the sign-up screen for networking: an email and password form, optional Xing and LinkedIn
 * buttons, and a link to the login screen. A tap starts a request through NativeNetworkingManager,
 * and the result comes back later as a broadcast; broadcastReceiver dismisses the progress dialog
 * and then opens the next screen, returns to the access code screen or shows a message. Social
 * sign-up leaves the app: a per-network flag is written to shared preferences before leaving, and
 * on return newInstance builds a fresh fragment and onResume finishes the sign-up with the
 * "oauth_verifier" taken from the meglink parameters. Receivers are registered in onResume and
 * removed in onPause, so results and network-state changes are handled only while the fragment is
 * resumed.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.ApplicationManager;
import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegEditText;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;

public class SignupFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

	/**
	 * One cached instance shared through newInstance; onDestroy clears it so the next call builds
	 * a new fragment.
	 */
	private static SignupFragment signupFragment;

	/**
	 * Read once when the fragment object is constructed; used as the colour of the email/password
	 * button's background selector.
	 */
	int primaryColor = EventsManager.getInstance().getPrimaryColor();

	private View view;
	private EditText edtTxtEmail;
	private EditText edtTxtPassword;
	private MegButton btnSignUpWithXing;
	private MegTextView txtVwSignUpWithXingValidationMessage;
	private MegButton btnSignUpWithLinkedin;
	private MegTextView txtVwSignUpWithLinkedinValidationMessage;
	private View orLayout;
	private MegTextView txtVwOr;
	private MegTextView txtVwSignUpWithEmailPasswordValidationMessage;
	private MegButton btnSignupWithEmailAndPassword;
	private View alreadyHaveAnAccountLayout;
	private MegTextView txtVwAlreadyHaveAnAccount;
	private MegButton btnLoginHere;

	/**
	 * Set only by newInstance; handed on to every screen this fragment opens and to the social
	 * login launch.
	 */
	private String meglink;
	/**
	 * Created in initializeGuiRelatedVariables, and dereferenced in onResume, onPause, onClick and
	 * the result receiver, so onCreateView must run before any of them.
	 */
	private MegProcessDialog megProgressDialog;

	private LinearLayout layoutNotConnected;
	private TextView txtVwNotConnected;

	/**
	 * Returns the cached fragment unless none exists or a Xing or LinkedIn authorization flag is
	 * set. In those cases it builds a new one holding the given meglink. Example: a first call
	 * with no flags set creates fragment A; a second call returns A and ignores its meglink; after
	 * loginToXingServer sets its flag, the next call creates B with the new meglink.
	 */
	public static SignupFragment newInstance(Context context, String meglink) {
		if (signupFragment == null || isAuthorizingWithXing(context) || isAuthorizingWithLinkedin(context)) {
			signupFragment = new SignupFragment();
			signupFragment.meglink = meglink;
		}

		return signupFragment;
	}

	/**
	 * The Android framework recreates fragments through this no-argument constructor, so a
	 * recreated fragment has meglink unset until newInstance assigns it.
	 */
	public SignupFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the supplied container is not used for layout
		// parameters.
		view = View.inflate(getActivity(), R.layout.nn_signup_fragment, null);

		// Views must be looked up first, because the next two steps use every field this sets.
		initializeGuiRelatedVariables();

		setupGuiComponents();

		setupLocalizations();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title is set only when a title exists and app-level login is off, the same condition
		// that adds the home menu item.
		if (!TextUtils.isEmpty(getTitle()) && !EventsManager.getInstance().isAppLevelLoginEnabled()) {
			getActivity().setTitle(LocalizationManager.getString(getTitle()));
		}

		// Registered on each resume and paired with the unregister call in onPause.
		registerBroadcastReceivers();

		// The banner matches the state at resume time; later changes arrive through
		// networkStateBroadcastReceiver.
		if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
			layoutNotConnected.setVisibility(View.VISIBLE);
		} else {
			layoutNotConnected.setVisibility(View.GONE);
		}

		// Defaults to true when the key is absent. This fragment only ever writes false to it, in
		// the result receiver and in onPause, so after either runs the dialog is not shown again
		// on resume.
		boolean authorizationInProgress = ApplicationManager.getAppSharedPreferences(getActivity()).getBoolean("SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS", true);

		// The Xing flag was set by loginToXingServer before leaving the app.
		// signUpWithXingAuthToken clears it and sends the verifier, and the dialog is shown only
		// if it is not already up.
		if (isAuthorizingWithXing(getActivity())) {
			if (!megProgressDialog.isLoadingDialogShowing() && authorizationInProgress) {
				megProgressDialog.showLoadingDialog();
			}

			signUpWithXingAuthToken();
		}

		// Checked independently of the Xing branch, so if both flags were set both completions
		// would run.
		if (isAuthorizingWithLinkedin(getActivity())) {
			if (!megProgressDialog.isLoadingDialogShowing() && authorizationInProgress) {
				megProgressDialog.showLoadingDialog();
			}

			signUpWithLinkedinAuthToken();
		}
	}

	/**
	 * Forwards each network state broadcast to handledNetworkStateChange, which reads the current
	 * state itself rather than from the intent.
	 */
	private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handledNetworkStateChange();
		}
	};

	/**
	 * One receiver serves all three result actions. Before looking at the outcome it marks
	 * authorization as no longer in progress and dismisses the dialog, so every result ends the
	 * loading state.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS", false).commit();

			if (megProgressDialog.isLoadingDialogShowing()) {
				megProgressDialog.dismissLoadingDialog();
			}

			if (intent.getAction().equals("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED")) {

				// The result extra is cast to the enum type that belongs to this action.
				NetworkingConstants.SignUpWithEmailAndPasswordResult result = (NetworkingConstants.SignUpWithEmailAndPasswordResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");

				switch (result) {

				case SignUpSucceeded:
					handleSuccessfulSignup();
					break;

				case SignUpFailedEmailTaken:
					displaySignnupWithEmailPasswordFailedValidationMessage();
					break;

				// With an invalid session token, the token is dropped in memory, the stored
				// authentication flag is set to false, and the user returns to the access code
				// screen with the same meglink.
				case SignUpFailedSessionTokenInvalid:

					NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);

					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).commit();
					FragmentUtils.openAccessCodeScreen(getActivity(), meglink);
					break;

				// A failed request only shows a toast; other results are ignored by the default
				// branch.
				case RequestFailed:
					displayCommunicationFailureMessage();
					break;

				default:
					break;
				}

			} else if (intent.getAction().equals("BROADCAST_SIGN_UP_WITH_XING_FINISHED")) {

				// Xing results have no email-taken case; success, invalid session and failed
				// request are handled the same way as for email.
				NetworkingConstants.SignUpWithXingAccessTokenResult result = (NetworkingConstants.SignUpWithXingAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");

				switch (result) {

				case SignUpSucceeded:
					handleSuccessfulSignup();
					break;

				case SessionTokenInvalid:

					NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);

					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).commit();
					FragmentUtils.openAccessCodeScreen(getActivity(), meglink);
					break;

				case RequestFailed:
					displayCommunicationFailureMessage();
					break;

				default:
					break;
				}

			} else if (intent.getAction().equals("BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED")) {

				// LinkedIn results are handled exactly like Xing results.
				NetworkingConstants.SignUpWithLinkedinAccessTokenResult result = (NetworkingConstants.SignUpWithLinkedinAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");

				switch (result) {

				case SignUpSucceeded:
					handleSuccessfulSignup();
					break;

				case SessionTokenInvalid:

					NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);

					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).commit();
					FragmentUtils.openAccessCodeScreen(getActivity(), meglink);
					break;

				case RequestFailed:
					displayCommunicationFailureMessage();
					break;

				default:
					break;
				}

			}
		}
	};

	@Override
	public void onPause() {
		// Unregistered first, so no result is handled while the fragment is paused.
		unregisterBroadcastReceivers();

		// If the dialog was up, the in-progress flag is cleared so the next onResume does not show
		// it again; the per-network flags are left untouched.
		if (megProgressDialog.isLoadingDialogShowing()) {
			ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS", false).commit();
			megProgressDialog.dismissLoadingDialog();
		}

		// getView is null when no view was created, so the keyboard is hidden only when a window
		// token exists.
		if (getView() != null) {
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Clearing the static reference makes newInstance build a new fragment after this one is
		// destroyed.
		signupFragment = null;
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The home item appears only when app-level login is off.
		if (!EventsManager.getInstance().isAppLevelLoginEnabled()) {
			addHomeMenuItem(menu);
		}
	}

	private void initializeGuiRelatedVariables() {
		// The casts require these ids to exist in nn_signup_fragment with matching view types.
		btnSignUpWithXing = (MegButton) view.findViewById(R.id.btnSignUpWithXing);
		txtVwSignUpWithXingValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithXingValidationMessage);
		btnSignUpWithLinkedin = (MegButton) view.findViewById(R.id.btnSignUpWithLinkedin);
		txtVwSignUpWithLinkedinValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithLinkedinValidationMessage);
		orLayout = view.findViewById(R.id.nn_or_layout);
		txtVwOr = (MegTextView) view.findViewById(R.id.txtVwOr);
		edtTxtEmail = (MegEditText) view.findViewById(R.id.edtTxtEmail);
		edtTxtPassword = (MegEditText) view.findViewById(R.id.edtTxtPassword);
		txtVwSignUpWithEmailPasswordValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithEmailPasswordValidationMessage);
		btnSignupWithEmailAndPassword = (MegButton) view.findViewById(R.id.btnSignupWithEmailAndPassword);
		alreadyHaveAnAccountLayout = view.findViewById(R.id.alreadyHaveAnAccountLayout);
		txtVwAlreadyHaveAnAccount = (MegTextView) view.findViewById(R.id.txt_already_have_account);
		btnLoginHere = (MegButton) view.findViewById(R.id.btn_login_here);

		// no internet connection layout
		layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
		// Looked up inside the banner layout rather than the whole view.
		txtVwNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);

		// Cancelable, so the user can dismiss the dialog while a request is pending; the receiver
		// and onPause check isLoadingDialogShowing before dismissing.
		megProgressDialog = new MegProcessDialog(getActivity());
		megProgressDialog.setLoadingDialogCancelable(true);
	}

	private void setupGuiComponents() {

		// Each social button is shown and wired only when the event enables that network. Its
		// enabled state comes from connectivity at this moment, and later changes are applied by
		// handledNetworkStateChange.
		if (EventsManager.getInstance().isNetworkingXingEnabled()) {
			btnSignUpWithXing.setVisibility(View.VISIBLE);

			btnSignUpWithXing.setTextColor(getResources().getColor(R.color.button_text));
			btnSignUpWithXing.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(
					R.color.sign_up_with_xing_button_background)));

			btnSignUpWithXing.setOnClickListener(this);

			if (NetworkUtils.isInternetActivated(getActivity())) {
				activateSignUpWithXingButton();
			} else {
				deactivateSignUpWithXingButton();
			}

		}

		if (EventsManager.getInstance().isNetworkingLinkedinEnabled()) {
			btnSignUpWithLinkedin.setVisibility(View.VISIBLE);

			btnSignUpWithLinkedin.setTextColor(getResources().getColor(R.color.button_text));
			btnSignUpWithLinkedin.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(
					R.color.sign_up_with_linkedin_button_background)));

			btnSignUpWithLinkedin.setOnClickListener(this);

			if (NetworkUtils.isInternetActivated(getActivity())) {
				activateSignUpWithLinkedinButton();
			} else {
				deactivateSignUpWithLinkedinButton();
			}
		}

		txtVwSignUpWithXingValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
		txtVwSignUpWithXingValidationMessage.setVisibility(View.GONE);

		txtVwSignUpWithLinkedinValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
		txtVwSignUpWithLinkedinValidationMessage.setVisibility(View.GONE);

		// The "or" separator is shown only when at least one social button is.
		if (EventsManager.getInstance().isNetworkingXingEnabled() || EventsManager.getInstance().isNetworkingLinkedinEnabled()) {
			orLayout.setVisibility(View.VISIBLE);
		}

		txtVwOr.setTextColor(getResources().getColor(R.color.or_text));

		edtTxtEmail.setTextColor(getResources().getColor(R.color.input_field_text));
		edtTxtEmail.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
		// The length filter stops input beyond the maximum as it is typed.
		edtTxtEmail.setFilters(new InputFilter[] { new InputFilter.LengthFilter(NetworkingConstants.EMAIL_VALUE_MAX_LENGTH) });
		// Both fields share this fragment as their TextWatcher, so each edit re-evaluates the
		// submit button in afterTextChanged.
		edtTxtEmail.addTextChangedListener(this);
		edtTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		edtTxtPassword.setTextColor(getResources().getColor(R.color.input_field_text));
		edtTxtPassword.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
		edtTxtPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH) });
		edtTxtPassword.addTextChangedListener(this);

		txtVwSignUpWithEmailPasswordValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
		txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.GONE);

		btnSignupWithEmailAndPassword.setTextColor(getResources().getColor(R.color.button_text));
		// Starts disabled because both fields start empty; afterTextChanged or the network handler
		// enables it.
		deactivateSignUpWithEmailAndPasswordButton();
		btnSignupWithEmailAndPassword.setOnClickListener(this);
		btnSignupWithEmailAndPassword.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(primaryColor));

		// The login link is shown and wired only when isNetworkingCloseEvent returns false.
		if (!EventsManager.getInstance().isNetworkingCloseEvent()) {

			alreadyHaveAnAccountLayout.setVisibility(View.VISIBLE);

			txtVwAlreadyHaveAnAccount.setTextColor(getResources().getColor(R.color.already_have_an_account_text));

			btnLoginHere.setTextColor(getResources().getColor(R.color.login_here_button_text));
			btnLoginHere.setOnClickListener(this);
		}
	}

	private void setupLocalizations() {
		txtVwOr.setText(LocalizationManager.getString("option_separator_title"));

		btnSignUpWithXing.setText(LocalizationManager.getString("button_label_sign_up_with_xing"));

		btnSignUpWithLinkedin.setText(LocalizationManager.getString("button_label_sign_up_with_linkedin"));

		edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));

		edtTxtPassword.setHint(LocalizationManager.getString("input_field_hint_create_password"));

		btnSignupWithEmailAndPassword.setText(LocalizationManager.getString("button_label_submit_signup"));

		txtVwAlreadyHaveAnAccount.setText(LocalizationManager.getString("label_already_have_account"));

		SpannableString btnloginHereText = new SpannableString(LocalizationManager.getString("button_label_login_here"));
		// Underlines the whole label, from 0 to its length, with no span flags.
		btnloginHereText.setSpan(new UnderlineSpan(), 0, btnloginHereText.length(), 0);
		btnLoginHere.setText(btnloginHereText);

		txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
	}

	private boolean isPasswordFieldEmpty() {
		// Trimmed first, so whitespace-only input counts as empty; for example "   " gives 0.
		int characterCount = edtTxtPassword.getText().toString().trim().length();
		return (characterCount == 0);
	}

	private boolean isEmailFieldEmpty() {
		int characterCount = edtTxtEmail.getText().toString().trim().length();
		return (characterCount == 0);
	}

	/**
	 * A local check used only to enable the button: the text must be non-blank and within the
	 * maximum length. The submit path uses NetworkingUtils.isEmailValid instead.
	 */
	private boolean isEmailValid() {
		return ((edtTxtEmail.getText().length() <= NetworkingConstants.EMAIL_VALUE_MAX_LENGTH) && !isEmailFieldEmpty());
	}

	private boolean isPasswordValid() {
		return ((edtTxtPassword.getText().length() <= NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH) && !isPasswordFieldEmpty());
	}

	/**
	 * Builds the message from the same NetworkingUtils checks onClick uses, and is called only
	 * after one of them failed, so the text is never empty here. If both fail, each line gets a "-
	 * " prefix and they are joined with a newline; if only one fails, its message is shown alone
	 * without a prefix.
	 */
	private void displayEmailPasswordValidationMessage() {
		String validationMessage = "";
		String emailValidationMessage = "";
		String passwordValidationMessage = "";

		if (!NetworkingUtils.isEmailValid(edtTxtEmail.getText().toString())) {
			emailValidationMessage = LocalizationManager.getString("validation_message_invalid_email");
		}

		if (!NetworkingUtils.isPasswordValid(edtTxtPassword.getText().toString())) {
			passwordValidationMessage = LocalizationManager.getString("validation_message_invalid_password");
		}

		if (emailValidationMessage.length() > 0 && passwordValidationMessage.length() > 0) {
			emailValidationMessage = "- " + emailValidationMessage;
			passwordValidationMessage = "- " + passwordValidationMessage;
			validationMessage = String.format("%s\n%s", emailValidationMessage, passwordValidationMessage);

		} else if (emailValidationMessage.length() > 0) {
			validationMessage = emailValidationMessage;
		} else if (passwordValidationMessage.length() > 0) {
			validationMessage = passwordValidationMessage;
		}

		txtVwSignUpWithEmailPasswordValidationMessage.setText(validationMessage);
		txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
	}

	private void displaySignnupWithEmailPasswordFailedValidationMessage() {
		// Shown when the server reports the email as already taken.
		String validationMessage = LocalizationManager.getString("validation_message_email_taken");

		txtVwSignUpWithEmailPasswordValidationMessage.setText(validationMessage);
		txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
	}

	private void displayCommunicationFailureMessage() {
		// Shown as a long toast instead of in a validation field, because the failure is not tied
		// to any one input.
		String errorMessage = LocalizationManager.getString("error_message_request_failed");

		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Hides all three validation messages before a new request starts.
	 */
	private void clearValidationMessages() {
		txtVwSignUpWithXingValidationMessage.setVisibility(View.GONE);
		txtVwSignUpWithLinkedinValidationMessage.setVisibility(View.GONE);
		txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.GONE);
	}

	private void activateSignUpWithEmailAndPasswordButton() {
		btnSignupWithEmailAndPassword.setEnabled(true);
	}

	private void deactivateSignUpWithEmailAndPasswordButton() {
		btnSignupWithEmailAndPassword.setEnabled(false);
	}

	private void activateSignUpWithXingButton() {
		btnSignUpWithXing.setEnabled(true);
	}

	private void deactivateSignUpWithXingButton() {
		btnSignUpWithXing.setEnabled(false);
	}

	private void activateSignUpWithLinkedinButton() {
		btnSignUpWithLinkedin.setEnabled(true);
	}

	private void deactivateSignUpWithLinkedinButton() {
		btnSignUpWithLinkedin.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		// This will take care of hiding the keyboard upon tap.
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields are handled, since the keyboard may belong to either one.
		mgr.hideSoftInputFromWindow(edtTxtEmail.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(edtTxtPassword.getWindowToken(), 0);

		// The views are compared by identity. Social sign-up shows the dialog and clears old
		// messages before leaving the app.
		if (v == btnSignUpWithXing) {
			megProgressDialog.showLoadingDialog();
			clearValidationMessages();
			loginToXingServer();
		} else if (v == btnSignUpWithLinkedin) {
			megProgressDialog.showLoadingDialog();
			clearValidationMessages();
			loginToLinkedinServer();
		} else if (v == btnSignupWithEmailAndPassword) {
			// Ensure the given email and password are valid.
			if (NetworkingUtils.isEmailValid(edtTxtEmail.getText().toString()) && NetworkingUtils.isPasswordValid(edtTxtPassword.getText().toString())) {
				// The request is sent only when both checks pass; otherwise the message is shown
				// and no dialog appears.
				megProgressDialog.showLoadingDialog();
				clearValidationMessages();
				signUpWithEmailAndPassword();
			} else {
				displayEmailPasswordValidationMessage();
			}
		} else if (v == btnLoginHere) {
			// Writes the signup flag as true before the session token is dropped and the login
			// screen opens with the same meglink.
			ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).commit();
			// Drop the current session token before switching to the login screen.
			NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
			FragmentUtils.openLoginScreen(getActivity(), meglink);
		}
	}

	private void loginToXingServer() {

		// The flag is written before leaving the app so that newInstance and onResume recognize
		// the return. The "xing" and "signup" strings are passed to the manager as they stand.
		ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", true).commit();

		NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), "xing", "signup", meglink);
	}

	private void loginToLinkedinServer() {

		// Same as the Xing path, with the LinkedIn flag and "linkedin" as the network name.
		ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", true).commit();

		NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), "linkedin", "signup", meglink);
	}

	private void signUpWithXingAuthToken() {
		// Reset the flag so an unfinished authorization isn't picked up again on the next resume.
		ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false).commit();

		// If getMegLinkParameters returns null, no request is sent, although the flag has already
		// been cleared.
		if (getMegLinkParameters() != null) {
			String verifierString = getMegLinkParameters().get("oauth_verifier");
			NativeNetworkingManager.getInstance(getActivity()).signUpWithXingAuthToken(getActivity(), verifierString);
		}

	}

	private void signUpWithLinkedinAuthToken() {
		// Reset the flag so an unfinished authorization isn't picked up again on the next resume.
		ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false).commit();

		// Same as the Xing path, but the verifier goes to the LinkedIn sign-up call.
		if (getMegLinkParameters() != null) {
			String verifierString = getMegLinkParameters().get("oauth_verifier");
			NativeNetworkingManager.getInstance(getActivity()).signUpWithLinkedinAuthToken(getActivity(), verifierString);
		}
	}

	private void signUpWithEmailAndPassword() {
		// Both values are trimmed before sending, so leading and trailing spaces never reach the
		// server.
		String email = edtTxtEmail.getText().toString().trim();
		String password = edtTxtPassword.getText().toString().trim();

		NativeNetworkingManager nativeNetworkingManager = NativeNetworkingManager.getInstance(getActivity());
		// The outcome arrives later as BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED in
		// broadcastReceiver.
		nativeNetworkingManager.signUpWithEmailAndPassword(email, password);
	}

	/**
	 * When online, it hides the banner, enables both social buttons, and enables submit only if
	 * both local checks pass. When offline, it shows the banner and disables all three buttons.
	 * Any other state leaves the UI unchanged.
	 */
	private void handledNetworkStateChange() {
		NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();

		if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
			layoutNotConnected.setVisibility(View.GONE);
			activateSignUpWithXingButton();
			activateSignUpWithLinkedinButton();

			if (isEmailValid() && isPasswordValid()) {
				activateSignUpWithEmailAndPasswordButton();
			} else {
				deactivateSignUpWithEmailAndPasswordButton();
			}

		} else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
			layoutNotConnected.setVisibility(View.VISIBLE);
			deactivateSignUpWithEmailAndPasswordButton();
			deactivateSignUpWithXingButton();
			deactivateSignUpWithLinkedinButton();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Enable the "sign up" button only when online and both fields are filled in.
		if (NetworkUtils.isInternetActivated(getActivity()) && isEmailValid() && isPasswordValid()) {
			// Runs after each edit to either field, because both share this watcher.
			activateSignUpWithEmailAndPasswordButton();
		} else {
			deactivateSignUpWithEmailAndPasswordButton();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Nothing to do here.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Nothing to do here.
	}

	/**
	 * Defaults to false when the key is absent; being static, it lets newInstance read the flag
	 * before any fragment exists.
	 */
	private static boolean isAuthorizingWithXing(Context context) {
		boolean isAuthorizingWithXing = ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
		return isAuthorizingWithXing;
	}

	private static boolean isAuthorizingWithLinkedin(Context context) {
		boolean isAuthorizingWithLinkedin = ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS",
				false);
		return isAuthorizingWithLinkedin;
	}

	/**
	 * Fetches the logged-in attendee's details, then navigates. With app-level login it opens the
	 * events list or default event; otherwise it syncs attendees and opens the profile editor with
	 * the meetings setting, true and meglink. The device is registered with networking in both
	 * cases.
	 */
	private void handleSuccessfulSignup() {

		NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);

		if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
			FragmentUtils.openEventsListOrDefaultEvent(getActivity());
		} else {
			AttendeesSyncManager.getInstance(getActivity()).sync();

			boolean isNetworkingMeetingsEnabled = EventsManager.getInstance().isNetworkingMeetingsEnabled();
			FragmentUtils.openEditProfileScreen(getActivity(), isNetworkingMeetingsEnabled, true, meglink);
		}

        NativeNetworkingManager.getInstance(getActivity()).registerDeviceToNetworking();
	}

	private void registerBroadcastReceivers() {

		// The same receiver object is registered under three filters, and senders must hold
		// Constants.BROADCAST_PERMISSION for their broadcasts to arrive.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED"), Constants.BROADCAST_PERMISSION, null);
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SIGN_UP_WITH_XING_FINISHED"), Constants.BROADCAST_PERMISSION, null);
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED"), Constants.BROADCAST_PERMISSION, null);

		getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"), Constants.BROADCAST_PERMISSION, null);
	}

	private void unregisterBroadcastReceivers() {
		// A single unregisterReceiver call removes the receiver for all filters it was registered
		// with. It throws IllegalArgumentException if the receiver is not registered, so this
		// relies on onResume having run first.
		getActivity().unregisterReceiver(broadcastReceiver);
		getActivity().unregisterReceiver(networkStateBroadcastReceiver);
	}
}
