/*
 * Shows the native networking login screen and handles three ways to log in: Xing, LinkedIn, and
 * email with password. onCreateView inflates the layout and wires the views, and onResume
 * registers broadcast receivers, shows the offline banner, and resumes a pending social login by
 * sending the oauth verifier from the meglink parameters. Clicks start logins through
 * NativeNetworkingManager, and each outcome comes back as a broadcast whose result value chooses
 * between success navigation, a validation message and a toast. Shared preference flags carry
 * login state across the trip out to the social network and back, and a static instance lets
 * newInstance reuse the fragment meanwhile.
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
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.meldavo.main.FragmentLauncher;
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

import java.net.URLDecoder;

/**
 * This is the fragment that will display the Login page in the Native Networking
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
    /**
     * Read once when the instance is constructed and used for the email login button's selector.
     * setupLocalizations asks EventsManager for the primary color again instead of using this
     * field.
     */
    int primaryColor = EventsManager.getInstance().getPrimaryColor();

    private View view;
    private MegButton btnLoginWithXing;
    private MegTextView txtVwLoginWithXingValidationMessage;
    private MegButton btnLoginWithLinkedin;
    private MegTextView txtVwLoginWithLinkedinValidationMessage;
    private View orLayout;
    private MegTextView txtVwOr;
    private EditText edtTxtEmail;
    private EditText edtTxtPassword;
    private MegTextView txtVwLoginWithEmailPasswordValidationMessage;
    private MegButton btnLoginWithEmailAndPassword;
    private MegButton btnForgotPassword;
    private MegTextView txtVwDontHaveAnAccount;
    private MegButton btnSignupHere;
    private LinearLayout layoutNotConnected;
    private TextView txtVwNotConnected;
    private MegProcessDialog megProgressDialog;
    /**
     * Only set by newInstance. It is passed to the social login so the return trip carries it,
     * handed on to the signup and password screens, and URL-decoded to navigate after a successful
     * login.
     */
    private String redirectMeglink;
    /**
     * Shared cached instance that lets newInstance return the same fragment. onDestroy clears it,
     * so the next call builds a fresh one.
     */
    private static LoginFragment loginFragment;

    /**
     * When a cached instance exists and neither social flag is set, the redirectMeglink argument
     * is ignored and the earlier value is kept. Example: a call with "A" creates an instance
     * holding "A"; a later call with "B" returns that same instance, still holding "A".
     */
    public static LoginFragment newInstance(Context context, String redirectMeglink) {
        //a new instance is created when none exists yet or while a login with xing or linkedin is in progress
        if (loginFragment == null || isLogingInWithXing(context) || isLogingInWithLinkedin(context)) {
            loginFragment = new LoginFragment();
            loginFragment.redirectMeglink = redirectMeglink;
        }
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent. The three setup steps must run in this order,
        // because both later steps use the fields assigned by initializeGuiRelatedVariables.
        this.view = View.inflate(getActivity(), R.layout.nn_login_fragment, null);
        initializeGuiRelatedVariables();
        setupGuiComponents();
        setupLocalizations();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so login results and network
        // changes are only handled while the fragment is resumed.
        registerBroadcastReceivers();

        // The title is applied only when getTitle returns a non-empty key and app-level login is
        // off.
        if (!TextUtils.isEmpty(getTitle()) && !EventsManager.getInstance().isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // This reflects the network state at the moment of resuming. Later changes arrive through
        // networkStateBroadcastReceiver, which also updates the buttons.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
        } else {
            layoutNotConnected.setVisibility(View.GONE);
        }

        // The default of true means a missing value counts as in progress. onPause writes false
        // when it dismisses the dialog, and so does broadcastReceiver when a result arrives, so a
        // resume after either step leaves the dialog hidden.
        boolean authorizationInProgress = ApplicationManager.getAppSharedPreferences(getActivity()).getBoolean("SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS", true);
        // loginToXingServer set this flag before the app was left for the Xing authorization.
        // Seeing it on resume means the user has come back, so the verifier is sent.
        // loginWithXingAuthToken clears the flag first, so a later resume does not send it again.
        if (isLogingInWithXing(getActivity())) {
            if (!megProgressDialog.isLoadingDialogShowing() && authorizationInProgress) {
                megProgressDialog.showLoadingDialog();
            }
            loginWithXingAuthToken();
        }
        // Same handling for LinkedIn. This check is independent of the Xing one, so if both flags
        // were set, both verifiers would be sent.
        if (isLogingInWithLinkedin(getActivity())) {
            if (!megProgressDialog.isLoadingDialogShowing() && authorizationInProgress) {
                megProgressDialog.showLoadingDialog();
            }
            loginWithLinkedinAuthToken();
        }
    }

    @Override
    public void onPause() {
        unregisterBroadcastReceivers();

        // Pausing, for example when the browser opens for a social login, closes the dialog.
        // Writing false here stops the next onResume from reopening it.
        if (megProgressDialog.isLoadingDialogShowing()) {
            // dismiss the linkedin or xing loading dialog
            ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS", false).commit();
            megProgressDialog.dismissLoadingDialog();
        }
        if (getView() != null) {
            // getView is null when the view was never created or has been torn down; the keyboard
            // is hidden only when a window token is available.
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the cached instance so that newInstance cannot hand back a destroyed fragment.
        loginFragment = null;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //the home item is only added when application level login is disabled
        if (!EventsManager.getInstance().isAppLevelLoginEnabled()) {
            addHomeMenuItem(menu);
        }
    }

    /**
     * Initializes all the class's variables related to the different gui components
     */
    private void initializeGuiRelatedVariables() {
        // Each cast must match the widget type declared for that id in nn_login_fragment, or a
        // ClassCastException is thrown when the view is created.
        btnLoginWithXing = (MegButton) view.findViewById(R.id.btnLoginWithXing);
        txtVwLoginWithXingValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithXingValidationMessage);
        btnLoginWithLinkedin = (MegButton) view.findViewById(R.id.btnLoginWithLinkedin);
        txtVwLoginWithLinkedinValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithLinkedinValidationMessage);
        orLayout = view.findViewById(R.id.nn_or_layout);
        txtVwOr = (MegTextView) view.findViewById(R.id.txtVwOr);
        edtTxtEmail = (MegEditText) view.findViewById(R.id.edtTxtEmail);
        edtTxtPassword = (MegEditText) view.findViewById(R.id.edtTxtPassword);
        txtVwLoginWithEmailPasswordValidationMessage = (MegTextView) view.findViewById(R.id.txtVwLoginWithEmailPasswordValidationMessage);
        btnLoginWithEmailAndPassword = (MegButton) view.findViewById(R.id.btnLoginWithEmailAndPassword);
        btnForgotPassword = (MegButton) view.findViewById(R.id.btnForgotPassword);
        txtVwDontHaveAnAccount = (MegTextView) view.findViewById(R.id.txtVwDontHaveAnAccount);
        btnSignupHere = (MegButton) view.findViewById(R.id.btnSignupHere);
        layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
        // This label is looked up inside the not-connected layout rather than the root view, so it
        // must be a child of that layout.
        txtVwNotConnected = (TextView) layoutNotConnected.findViewById(com.meldavo.R.id.txt_not_connected);

        // A new dialog is built each time the view is created. Being cancelable, the user can
        // close it before any result broadcast arrives.
        megProgressDialog = new MegProcessDialog(getActivity());
        megProgressDialog.setLoadingDialogCancelable(true);
    }

    /**
     * Sets up the different gui components initial view
     */
    private void setupGuiComponents() {
        // Each social button is made visible and given a click listener only when its network is
        // enabled for the event; otherwise it keeps its layout visibility and receives no clicks.
        // Its initial enabled state comes from NetworkUtils, while later changes come from
        // NetworkStateManager broadcasts.
        if (EventsManager.getInstance().isNetworkingXingEnabled()) {
            btnLoginWithXing.setVisibility(View.VISIBLE);
            //Setup button texts color
            btnLoginWithXing.setTextColor(getResources().getColor(com.meldavo.R.color.button_text));

            btnLoginWithXing.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(R.color.login_with_xing_button_background)));

            btnLoginWithXing.setOnClickListener(this);

            if (NetworkUtils.isInternetActivated(getActivity())) {
                activateLoginWithXingButton();
            } else {
                deactivateLoginWithXingButton();
            }
        }

        if (EventsManager.getInstance().isNetworkingLinkedinEnabled()) {
            btnLoginWithLinkedin.setVisibility(View.VISIBLE);
            //Setup button texts color
            btnLoginWithLinkedin.setTextColor(getResources().getColor(com.meldavo.R.color.button_text));

            btnLoginWithLinkedin.setBackgroundDrawable(NetworkingUtils.getNetworkingSocialNetworkButtonSelector(getActivity().getResources().getColor(R.color.login_with_linkedin_button_background)));

            btnLoginWithLinkedin.setOnClickListener(this);

            if (NetworkUtils.isInternetActivated(getActivity())) {
                activateLoginWithLinkedinButton();
            } else {
                deactivateLoginWithLinkedinButton();
            }
        }

        // Every validation message starts hidden; only the display methods below make them
        // visible.
        txtVwLoginWithXingValidationMessage.setTextColor(getResources().getColor(com.meldavo.R.color.validation_message_text));
        txtVwLoginWithXingValidationMessage.setVisibility(View.GONE);
        txtVwLoginWithLinkedinValidationMessage.setTextColor(getResources().getColor(com.meldavo.R.color.validation_message_text));
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.GONE);

        // The separator is shown when at least one social button is shown, so it never sits above
        // an empty social section.
        if (EventsManager.getInstance().isNetworkingXingEnabled() || EventsManager.getInstance().isNetworkingLinkedinEnabled()) {
            orLayout.setVisibility(View.VISIBLE);
        }

        txtVwOr.setTextColor(getResources().getColor(com.meldavo.R.color.or_text));

        edtTxtEmail.setTextColor(getResources().getColor(com.meldavo.R.color.input_field_text));
        edtTxtEmail.setHintTextColor(getResources().getColor(com.meldavo.R.color.input_field_hint_text));
        //Validation
        edtTxtEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.EMAIL_VALUE_MAX_LENGTH)});
        // Both fields register this fragment as their watcher, so afterTextChanged re-checks the
        // email login button after every edit to either field.
        edtTxtEmail.addTextChangedListener(this);
        // Input type is set after the filters and the watcher have been attached.
        edtTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        edtTxtPassword.setTextColor(getResources().getColor(com.meldavo.R.color.input_field_text));
        edtTxtPassword.setHintTextColor(getResources().getColor(com.meldavo.R.color.input_field_hint_text));
        //Validation
        edtTxtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH)});

        edtTxtPassword.addTextChangedListener(this);

        txtVwLoginWithEmailPasswordValidationMessage.setTextColor(getResources().getColor(com.meldavo.R.color.validation_message_text));
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.GONE);

        //Setup button texts color
        btnLoginWithEmailAndPassword.setTextColor(getResources().getColor(com.meldavo.R.color.button_text));

        // The email login button starts disabled because both fields start empty. It is enabled
        // only by afterTextChanged or by a network change while both fields are valid.
        deactivateLoginWithEmailAndPasswordButton();

        btnLoginWithEmailAndPassword.setOnClickListener(this);

        btnLoginWithEmailAndPassword.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(primaryColor));

        btnForgotPassword.setTextColor(getResources().getColor(com.meldavo.R.color.forgot_password_button_text));
        btnForgotPassword.setOnClickListener(this);

        txtVwDontHaveAnAccount.setTextColor(getResources().getColor(com.meldavo.R.color.dont_have_an_account_text));

        btnSignupHere.setTextColor(getResources().getColor(com.meldavo.R.color.signup_here_button_text));
        btnSignupHere.setOnClickListener(this);
    }

    /**
     * Sets up the different gui components localizations
     */
    private void setupLocalizations() {
        // Texts come from LocalizationManager keys. Because this runs after setupGuiComponents,
        // the primary-color text colors set here replace the colors given earlier to the
        // forgot-password and signup buttons.
        txtVwOr.setText(LocalizationManager.getString("option_separator_title"));
        btnLoginWithXing.setText(LocalizationManager.getString("button_label_login_with_xing"));
        btnLoginWithLinkedin.setText(LocalizationManager.getString("button_label_login_with_linkedin"));
        edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
        edtTxtPassword.setHint(LocalizationManager.getString("input_field_hint_password"));
        btnLoginWithEmailAndPassword.setText(LocalizationManager.getString("button_label_submit_login"));
        btnForgotPassword.setText(LocalizationManager.getString("button_label_forgot_password"));
        btnForgotPassword.setTextColor(EventsManager.getInstance().getPrimaryColor());
        txtVwDontHaveAnAccount.setText(LocalizationManager.getString("label_dont_have_account"));
        btnSignupHere.setText(LocalizationManager.getString("button_label_open_signup"));
        btnSignupHere.setTextColor(EventsManager.getInstance().getPrimaryColor());
        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
    }

    /**
     * Displays the validation message associated with having failure in the login attempt with email and password
     */
    private void displayLoginWithEmailPasswordFailedValidationMessage() {
        // Shown when the server rejects the email and password, as reported by an
        // invalid-credentials result.
        String validationMessage = LocalizationManager.getString("validation_message_invalid_credentials");
        txtVwLoginWithEmailPasswordValidationMessage.setText(validationMessage);
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the validation message associated with having failure in the login attempt with Xing
     */
    private void displayLoginWithXingFailedValidationMessage() {
        // Shown below the Xing button when the Xing verifier login returns invalid credentials.
        String validationMessage = LocalizationManager.getString("validation_message_invalid_xing_credentials");
        txtVwLoginWithXingValidationMessage.setText(validationMessage);
        txtVwLoginWithXingValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the validation message associated with having failure in the login attempt with Linkedin
     */
    private void displayLoginWithLinkedinFailedValidationMessage() {
        // Shown below the LinkedIn button when the LinkedIn verifier login returns invalid
        // credentials.
        String validationMessage = LocalizationManager.getString("validation_message_invalid_linkedin_credentials");
        txtVwLoginWithLinkedinValidationMessage.setText(validationMessage);
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the error message associated with a failed login request
     */
    private void displayCommunicationFailureMessage() {
        // Used for a RequestFailed result from any of the three login types. It is a toast rather
        // than an inline message because it is not tied to one login option.
        String errorMessage = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears all Login with email and Password, Login with Linkedin, Login with Xing validation messages
     */
    private void clearValidationMessages() {
        // Called before every login attempt, so a failure message from an earlier attempt does not
        // remain next to the new result.
        txtVwLoginWithXingValidationMessage.setVisibility(View.GONE);
        txtVwLoginWithLinkedinValidationMessage.setVisibility(View.GONE);
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.GONE);
    }

    private void activateLoginWithEmailAndPasswordButton() {
        btnLoginWithEmailAndPassword.setEnabled(true);
    }

    private void deactivateLoginWithEmailAndPasswordButton() {
        btnLoginWithEmailAndPassword.setEnabled(false);
    }

    private void activateLoginWithXingButton() {
        btnLoginWithXing.setEnabled(true);
    }

    private void deactivateLoginWithXingButton() {
        btnLoginWithXing.setEnabled(false);
    }

    private void activateLoginWithLinkedinButton() {
        btnLoginWithLinkedin.setEnabled(true);
    }

    private void deactivateLoginWithLinkedinButton() {
        btnLoginWithLinkedin.setEnabled(false);
    }

    private boolean isPasswordFieldEmpty() {
        // Trimming makes a field holding only whitespace count as empty. For example, "   " trims
        // to length 0 and returns true.
        int characterCount = edtTxtPassword.getText().toString().trim().length();
        return (characterCount == 0);
    }

    private boolean isEmailFieldEmpty() {
        int characterCount = edtTxtEmail.getText().toString().trim().length();
        return (characterCount == 0);
    }

    private boolean isEmailValid() {
        // The length is checked on the untrimmed text against the same maximum used by the input
        // filter, and the trimmed text must be non-empty. The address format is not checked: "a"
        // passes, while " " fails.
        return (edtTxtEmail.getText().length() <= NetworkingConstants.EMAIL_VALUE_MAX_LENGTH && !isEmailFieldEmpty());
    }

    private boolean isPasswordValid() {
        // Same rule as isEmailValid, with the password limit.
        return (edtTxtPassword.getText().length() <= NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH && !isPasswordFieldEmpty());
    }

    /**
     * Starts the login on the Xing server, returning to the application afterwards
     */
    private void loginToXingServer() {
        // The flag is written before leaving the app, because newInstance and onResume read it on
        // return to decide whether to continue the login. commit writes synchronously, so the flag
        // is stored before the external flow starts.
        ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", true).commit();
        NativeNetworkingManager nativeNetworkingManager = NativeNetworkingManager.getInstance(getActivity());
        // The network name, the "login" action and the redirect meglink are passed along so that
        // the return into the app can be routed back here.
        nativeNetworkingManager.loginToSocialNetworkAndReturnToApplication(getActivity(), "xing", "login", redirectMeglink);
    }

    /**
     * Starts the login on the Linkedin server, returning to the application afterwards
     */
    private void loginToLinkedinServer() {
        // Same flow as the Xing login, with the LinkedIn flag and network name.
        ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", true).commit();
        NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), "linkedin", "login", redirectMeglink);
    }

    /**
     * Sends the oauth verifier from the meglink parameters to log in with Xing
     */
    private void loginWithXingAuthToken() {
        // The flag is cleared before sending, so a repeated resume cannot submit the same verifier
        // twice. Without meglink parameters nothing is sent, and no result broadcast comes from
        // this path.
        ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false).commit();
        if (getMegLinkParameters() != null) {
            String verifierString = getMegLinkParameters().get("oauth_verifier");
            NativeNetworkingManager.getInstance(getActivity()).loginWithXingAuthToken(getActivity(), verifierString);
        }
    }

    /**
     * Sends the oauth verifier from the meglink parameters to log in with Linkedin
     */
    private void loginWithLinkedinAuthToken() {
        // Mirrors loginWithXingAuthToken for LinkedIn. The verifier is read from the same
        // "oauth_verifier" parameter.
        ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false).commit();
        if (getMegLinkParameters() != null) {
            String verifierString = getMegLinkParameters().get("oauth_verifier");
            NativeNetworkingManager.getInstance(getActivity()).loginWithLinkedinAuthToken(getActivity(), verifierString);
        }
    }

    /**
     * Sends the email and password to the login web service provided by the Native Networking module
     */
    private void loginWithEmailAndPassword() {
        // Both values are trimmed before sending, matching the blank checks used to enable the
        // button. The result comes back as the email-and-password broadcast handled by
        // broadcastReceiver.
        String email = edtTxtEmail.getText().toString().trim();
        String password = edtTxtPassword.getText().toString().trim();
        NativeNetworkingManager nativeNetworkingManager = NativeNetworkingManager.getInstance(getActivity());
        nativeNetworkingManager.loginWithEmailAndPassword(email, password);
    }


    /**
     * Online enables both social buttons, even one that is hidden, and re-checks the fields for
     * the email button. Offline disables all three buttons and shows the banner. Any other state
     * leaves the screen unchanged.
     */
    private void handledNetworkStateChange() {
        NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
            layoutNotConnected.setVisibility(View.GONE);
            activateLoginWithXingButton();
            activateLoginWithLinkedinButton();
            if (isEmailValid() && isPasswordValid()) {
                activateLoginWithEmailAndPasswordButton();
            } else {
                deactivateLoginWithEmailAndPasswordButton();
            }
        } else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            deactivateLoginWithEmailAndPasswordButton();
            deactivateLoginWithXingButton();
            deactivateLoginWithLinkedinButton();
        }
    }

    /**
     * Whether a login with xing has been started and is waiting for its authorization
     */
    private static boolean isLogingInWithXing(Context context) {
        // Defaults to false when the preference has never been written, so a fresh install is
        // never treated as mid-login.
        boolean isLogingInWithXing = ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
        return isLogingInWithXing;
    }

    /**
     * Whether a login with linkedin has been started and is waiting for its authorization
     */
    private static boolean isLogingInWithLinkedin(Context context) {
        // Same as isLogingInWithXing, reading the LinkedIn flag.
        boolean isLogingInWithLinkedin = ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false);
        return isLogingInWithLinkedin;
    }

    /**
     * Either redirects the user to the events, the attendees screen, or to the content given by the redirect meglink
     */
    private void handleSuccessfulLogin() {
        // Attendee details are requested first, then the destination is chosen. With app-level
        // login the events list or default event opens. Otherwise attendees are synced and the
        // decoded redirect opens, or the attendee list opens when there is no redirect. Example: a
        // redirect of "a%2Fb" is decoded to "a/b" before launching. The device is registered to
        // networking on every path.
        NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            FragmentUtils.openEventsListOrDefaultEvent(getActivity());
        } else {
            AttendeesSyncManager.getInstance(getActivity()).sync();
            if (!TextUtils.isEmpty(redirectMeglink)) {
                String unescapeMeglink = URLDecoder.decode(redirectMeglink);
                FragmentLauncher.handleNetworkingFragment(getActivity(), unescapeMeglink, unescapeMeglink, "", true);
            } else {
                FragmentUtils.openAttendeesListScreen(getActivity());
            }
        }

        NativeNetworkingManager.getInstance(getActivity()).registerDeviceToNetworking();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for any click, including the signup and forgot-password buttons.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(edtTxtEmail.getWindowToken(), 0);
        mgr.hideSoftInputFromWindow(edtTxtPassword.getWindowToken(), 0);
        if (v == btnLoginWithXing) {
            megProgressDialog.showLoadingDialog(); //will be hidden when the user returns from the xing server to the application
            clearValidationMessages();
            loginToXingServer();
        } else if (v == btnLoginWithLinkedin) {
            megProgressDialog.showLoadingDialog(); //will be hidden when the user returns from the linkedin server to the application
            clearValidationMessages();
            loginToLinkedinServer();
        } else if (v == btnLoginWithEmailAndPassword) {
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginWithEmailAndPassword();
        } else if (v == btnSignupHere) {
            // The authentication flag is reset only when no session token is held. The signup flag
            // is always reset before the signup screen opens with the same redirect.
            if (TextUtils.isEmpty(NativeNetworkingManager.getInstance(getActivity()).getSessionToken())) {
                ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).commit();
            }
            ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false).commit();
            FragmentUtils.openSignupScreen(getActivity(), redirectMeglink);
        } else if (v == btnForgotPassword) {
            FragmentUtils.openPasswordResendScreen(getActivity(), redirectMeglink);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after edits to either field. The button is enabled only while internet is active
        // and both fields are valid; for example, a valid email with a blank password keeps it
        // disabled.
        if (NetworkUtils.isInternetActivated(getActivity()) && isEmailValid() && isPasswordValid()) {
            activateLoginWithEmailAndPasswordButton();
        } else {
            deactivateLoginWithEmailAndPasswordButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private void registerBroadcastReceivers() {
        // One receiver handles all three login results, registered once per action. Requiring
        // Constants.BROADCAST_PERMISSION means only senders holding that permission reach it.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"), Constants.BROADCAST_PERMISSION, null);
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGIN_WITH_XING_FINISHED"), Constants.BROADCAST_PERMISSION, null);
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED"), Constants.BROADCAST_PERMISSION, null);
        getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"), Constants.BROADCAST_PERMISSION, null);
    }

    private void unregisterBroadcastReceivers() {
        // A single unregisterReceiver call removes every filter registered for that receiver, so
        // the three registrations above need only this one call.
        getActivity().unregisterReceiver(broadcastReceiver);
        getActivity().unregisterReceiver(networkStateBroadcastReceiver);
    }

    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For every login result, the progress flag is cleared and the dialog dismissed before
            // branching, whatever the outcome.
            ApplicationManager.getAppSharedPreferences(getActivity()).edit().putBoolean("SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS", false).commit();
            if (megProgressDialog.isLoadingDialogShowing()) {
                megProgressDialog.dismissLoadingDialog();
            }

            // The action decides which result enum to read from the "BROADCAST_PARAM_RESULT"
            // extra, so the sender must attach the enum type that matches its action.
            if (intent.getAction().equals("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED")) {
                NetworkingConstants.LoginWithEmailAndPasswordResult result = (NetworkingConstants.LoginWithEmailAndPasswordResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case LoginSucceeded:
                        handleSuccessfulLogin();
                        break;
                    case LoginFailedInvalidCredentials:
                        displayLoginWithEmailPasswordFailedValidationMessage();
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                    // Result values other than these three cases are ignored and leave the screen
                    // unchanged.
                    default:
                        break;
                }
            } else if (intent.getAction().equals("BROADCAST_LOGIN_WITH_XING_FINISHED")) {
                // Xing results follow the same three outcomes as email, but invalid credentials
                // show the Xing message.
                NetworkingConstants.LoginWithXingAccessTokenResult result = (NetworkingConstants.LoginWithXingAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case LoginSucceeded:
                        handleSuccessfulLogin();
                        break;
                    case LoginFailedInvalidCredentials:
                        displayLoginWithXingFailedValidationMessage();
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals("BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED")) {
                // LinkedIn results follow the same pattern, with the LinkedIn validation message.
                NetworkingConstants.LoginWithLinkedinAccessTokenResult result = (NetworkingConstants.LoginWithLinkedinAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case LoginSucceeded:
                        handleSuccessfulLogin();
                        break;
                    case LoginFailedInvalidCredentials:
                        displayLoginWithLinkedinFailedValidationMessage();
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
}
