/*
 * Singleton that turns requests from the app into background task objects, each built with the
 * application context and started at once: access-code checks, email login and signup, password
 * and access-code requests, device registration, profile and availability fetches, and Xing or
 * LinkedIn OAuth sign-in. The API host, API key and OAuth consumer credentials are copied from
 * EventsManager when the single instance is created. Social sign-in takes two calls:
 * loginToSocialNetworkAndReturnToApplication builds a callback URL, stores an OAuthService holding
 * it and starts the request-token task; later a sign-up or login method rebuilds the request token
 * from shared preferences and passes it with the verifier to an access-token task. The session
 * token and the login, signup and authentication flags are kept in the app shared preferences, and
 * the token is also cached in a field.
 */
package com.meldavo.nativenetworking;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.availability.FetchLoggedAttendeeMeetingsAvailabilityFromServerTask;
import com.meldavo.nativenetworking.communication.AccessCodeAuthorizationTask;
import com.meldavo.nativenetworking.communication.GetLinkedinAccessTokenAndLoginWithLinkedinAccessTokenTask;
import com.meldavo.nativenetworking.communication.GetLinkedinAccessTokenAndSignUpWithLinkedinAccessTokenTask;
import com.meldavo.nativenetworking.communication.GetLinkedinRequestTokenAndOpenLinkedinLoginPageTask;
import com.meldavo.nativenetworking.communication.GetXingAccessTokenAndLoginWithXingAccessTokenTask;
import com.meldavo.nativenetworking.communication.GetXingAccessTokenAndSignUpWithXingAccessTokenTask;
import com.meldavo.nativenetworking.communication.GetXingRequestTokenAndOpenXingLoginPageTask;
import com.meldavo.nativenetworking.communication.LoginWithEmailAndPasswordTask;
import com.meldavo.nativenetworking.communication.RegisterDeviceTask;
import com.meldavo.nativenetworking.communication.RequestAccessCodeTask;
import com.meldavo.nativenetworking.communication.RequestPasswordTask;
import com.meldavo.nativenetworking.communication.SignupWithEmailAndPasswordTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.editprofile.FetchLoggedAttendeeDetailsFromServerTask;

import java.net.URLEncoder;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.builder.api.XingApi;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * This is the main gateway to the MEG networking API. The singleton will allow
 * requesting/opening endpoint data
 *
 */
public class NativeNetworkingManager {
	/**
	 * Configuration values are read once in the constructor, so later changes in EventsManager do
	 * not reach this instance.
	 */
	private String apiHost;
	private String apiKey;
	private String xingConsumerKey;
	private String xingConsumerSecret;
	private String linkedinConsumerKey;
	private String linkedinConsumerSecret;
	private String networkingXingCallBackUrl;
	private String networkingLinkedinCallBackUrl;

	private static NativeNetworkingManager instance = null;

	private Context context;

	/**
	 * The constructor overwrites this with the stored preference value, which is null when no
	 * token has been saved.
	 */
	private String sessionToken = "";

	/**
	 * Set by loginToXingServer with a callback URL and reused by the token-exchange methods
	 * through getXingOAuthService, so a sign-in started and finished in the same process uses the
	 * same service object.
	 */
	OAuthService xingOAuthService;
	OAuthService linkedinOAuthService;

	/**
	 * The context is the application context (see getInstance), so the singleton does not keep an
	 * activity alive.
	 */
	private NativeNetworkingManager(Context context) {
		this.context = context;
		this.apiHost = EventsManager.getInstance().getNetworkApiHost();
		this.apiKey = EventsManager.getInstance().getNetworkApiKey();
		this.xingConsumerKey = EventsManager.getInstance().getXingConsumerKey();
		this.xingConsumerSecret = EventsManager.getInstance()
				.getXingConsumerSecretKey();

		this.linkedinConsumerKey = EventsManager.getInstance()
				.getLinkedinConsumerKey();
		this.linkedinConsumerSecret = EventsManager.getInstance()
				.getLinkedinConsumerSecretKey();

		this.sessionToken = ApplicationManager.getAppSharedPreferences(context)
				.getString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", null);

		this.networkingXingCallBackUrl = EventsManager.getInstance()
				.getNetworkingXingCallBackUrl();
		this.networkingLinkedinCallBackUrl = EventsManager.getInstance()
				.getNetworkingLinkedinCallBackUrl();

	}

	/**
	 * Only the context passed on the first call is used; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static NativeNetworkingManager getInstance(Context context) {
		if (instance == null) {
			synchronized (NativeNetworkingManager.class) {
				if (instance == null) {
					instance = new NativeNetworkingManager(
							context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Each of the perform, sign-up, login and register methods below builds a new task per call
	 * and starts it with execute(), so repeated calls run separate requests.
	 */
	public void performAccessCodeAuthorization(String accessCode) {
		AccessCodeAuthorizationTask accessCodeAuthorizationTask = new AccessCodeAuthorizationTask(
				context, accessCode);
		accessCodeAuthorizationTask.execute();
	}

	public void performRequestAccessCodeTask(String emailAddress) {
		RequestAccessCodeTask requestAccessCodeTask = new RequestAccessCodeTask(
				this.context, emailAddress);
		requestAccessCodeTask.execute();
	}

	public void performRequestPasswordTask(String emailAddress) {
		RequestPasswordTask requestPasswordTask = new RequestPasswordTask(
				this.context, emailAddress);
		requestPasswordTask.execute();
	}

	public void signUpWithEmailAndPassword(String email, String password) {
		SignupWithEmailAndPasswordTask signUpWithEmailAndPasswordTask = new SignupWithEmailAndPasswordTask(
				this.context, email, password);
		signUpWithEmailAndPasswordTask.execute();
	}

	public void loginWithEmailAndPassword(String email, String password) {
		LoginWithEmailAndPasswordTask loginWithEmailAndPasswordTask = new LoginWithEmailAndPasswordTask(
				this.context, email, password);
		loginWithEmailAndPasswordTask.execute();
	}

	public void registerDeviceToNetworking() {
		RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(
				this.context);
		registerDeviceTask.execute();
	}

	/**
	 * Does nothing when service is neither "xing" nor "linkedin" in any letter case, because no
	 * callback URL is chosen. eventId stays null when EventsManager has no current event.
	 */
	public void loginToSocialNetworkAndReturnToApplication(Context context,
			String service, String screen, String redirectMeglink) {
		String eventId = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventId = EventsManager.getInstance().getCurrentEvent()
					.getIdentifier();
		}
		String callbackUrlFromBundle = null;
		if (service.equalsIgnoreCase("xing")) {
			callbackUrlFromBundle = networkingXingCallBackUrl;
		} else if (service.equalsIgnoreCase("linkedin")) {
			callbackUrlFromBundle = networkingLinkedinCallBackUrl;
		}
		if (callbackUrlFromBundle != null) {
			String scheme = callbackUrlFromBundle.substring(0,
					callbackUrlFromBundle.indexOf("/") - 1);
			if (TextUtils.isEmpty(scheme)) {
				scheme = "https";
			}

			String authority = callbackUrlFromBundle.substring(
					callbackUrlFromBundle.indexOf("/") + 2,
					callbackUrlFromBundle.length());

			String redirectScreen = screen;

			String redirectMeglinkEncoded = null;
			if (!TextUtils.isEmpty(redirectMeglink)) {
				redirectMeglinkEncoded = URLEncoder.encode(redirectMeglink);
			}

			// The query tells the callback page how to return to the app: the app scheme, the
			// event, the screen and meglink to open, and the service that was used.
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(scheme)
					.authority(authority)
					.appendQueryParameter("scheme", getApplicationScheme())
					.appendQueryParameter("eventIdentifier", eventId)
					.appendQueryParameter("redirectScreen", redirectScreen)
					.appendQueryParameter("redirectMeglink",
							redirectMeglinkEncoded)
					.appendQueryParameter("service", service);

			String callBackUrl = builder.build().toString();
			// Each branch replaces the stored OAuthService for that provider with one that carries
			// this callback URL.
			if (service.equals("xing")) {
				loginToXingServer(context, callBackUrl);
			} else if (service.equals("linkedin")) {
				loginToLinkedinServer(context, callBackUrl);
			}
		}
	}

	/**
	 * Uses the xingOAuthService built by loginToSocialNetworkAndReturnToApplication in this
	 * process, or builds one without a callback when the process was recreated.
	 */
	public void signUpWithXingAuthToken(Context context, String verifierString) {
		// The request token and secret are read from preferences rather than memory, so this call
		// still works after the process has been recreated since the login page was opened.
		Token requestToken = recreateXingRequestTokenFromSharedPreferences();
		GetXingAccessTokenAndSignUpWithXingAccessTokenTask getXingAccessTokenAndSignUpWithXingAccessTokenTask = new GetXingAccessTokenAndSignUpWithXingAccessTokenTask(
				context, getXingOAuthService(), requestToken, verifierString);
		getXingAccessTokenAndSignUpWithXingAccessTokenTask.execute();
	}

	public void loginWithXingAuthToken(Context context, String verifierString) {
		Token requestToken = recreateXingRequestTokenFromSharedPreferences();
		GetXingAccessTokenAndLoginWithXingAccessTokenTask getXingAccessTokenAndLoginWithXingAccessTokenTask = new GetXingAccessTokenAndLoginWithXingAccessTokenTask(
				context, getXingOAuthService(), requestToken, verifierString);
		getXingAccessTokenAndLoginWithXingAccessTokenTask.execute();
	}

	/**
	 * Uses linkedinOAuthService from an earlier LinkedIn login in this process, or builds one,
	 * as the Xing variants do.
	 */
	public void signUpWithLinkedinAuthToken(Context context,
			String verifierString) {
		Token requestToken = recreateLinkedinRequestTokenFromSharedPreferences();
		GetLinkedinAccessTokenAndSignUpWithLinkedinAccessTokenTask getLinkedinAccessTokenAndSignUpWithLinkedinAccessTokenTask = new GetLinkedinAccessTokenAndSignUpWithLinkedinAccessTokenTask(
				context, getLinkedinOAuthService(), requestToken, verifierString);
		getLinkedinAccessTokenAndSignUpWithLinkedinAccessTokenTask.execute();
	}

	public void loginWithLinkedinAuthToken(Context context,
			String verifierString) {
		Token requestToken = recreateLinkedinRequestTokenFromSharedPreferences();
		GetLinkedinAccessTokenAndLoginWithLinkedinAccessTokenTask getLinkedinAccessTokenAndLoginWithLinkedinAccessTokenTask = new GetLinkedinAccessTokenAndLoginWithLinkedinAccessTokenTask(
				context, getLinkedinOAuthService(), requestToken, verifierString);
		getLinkedinAccessTokenAndLoginWithLinkedinAccessTokenTask.execute();
	}

	/**
	 * isUserLoggedIn, isUserSignedUp and isUserAuthenicated only read their shared-preference
	 * flags, each false when unset; this class never writes them.
	 */
	public boolean isUserLoggedIn() {
		boolean loginSuccessfull = ApplicationManager.getAppSharedPreferences(
				context).getBoolean(
				"SHARED_PREFERENCE_LOGIN_SUCCESSFULL", false);
		return loginSuccessfull;
	}

	public boolean isUserSignedUp() {
		boolean signupSuccessfull = ApplicationManager.getAppSharedPreferences(
				context).getBoolean(
				"SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false);
		return signupSuccessfull;
	}

	public boolean isUserAuthenicated() {
		boolean authenticationSuccessfull = ApplicationManager
				.getAppSharedPreferences(context).getBoolean(
						"SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL",
						false);
		return authenticationSuccessfull;
	}

	/**
	 * Does nothing unless userIsLogged() holds. The flag is passed through to the task unchanged.
	 */
	public void fetchLoggedAttendeeDetailsFromServer(
			boolean triggeredByEditProfile) {
		if (userIsLogged()) {
			Attendee loggedAttendee = EventsManager.getInstance()
					.getLoggedAttendee();
			FetchLoggedAttendeeDetailsFromServerTask fetchLoggedAttendeeDetailsFromServerTask = new FetchLoggedAttendeeDetailsFromServerTask(
					loggedAttendee, context, triggeredByEditProfile);
			fetchLoggedAttendeeDetailsFromServerTask.execute();
		}
	}

	public void fetchLoggedAttendeeAvailableMeetingTimesFromServer() {
		if (userIsLogged()) {
			FetchLoggedAttendeeMeetingsAvailabilityFromServerTask loggedAttendeeMeetingsAvailabilitiesFromServerTask = new FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(
					context);
			loggedAttendeeMeetingsAvailabilitiesFromServerTask.execute();
		}
	}

	/**
	 * Logged in means a non-null session token and at least one of the signup or login flags. The
	 * token comes from getSessionToken, which falls back to preferences.
	 */
	public boolean userIsLogged() {
		String sessionToken = NativeNetworkingManager.getInstance(context)
				.getSessionToken();
		boolean signupSuccessfull = ApplicationManager.getAppSharedPreferences(
				context).getBoolean(
				"SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false);
		boolean loginSuccessfull = ApplicationManager.getAppSharedPreferences(
				context).getBoolean(
				"SHARED_PREFERENCE_LOGIN_SUCCESSFULL", false);
		if (sessionToken != null && (signupSuccessfull || loginSuccessfull)) {
			return true;
		}
		return false;
	}

	/**
	 * Matches by uuid, not by object identity; false when either attendee is null.
	 */
	public boolean isLoggedAttendee(Attendee attendee) {
		Attendee loggedAttendee = EventsManager.getInstance()
				.getLoggedAttendee();
		return attendee != null && loggedAttendee != null
				&& loggedAttendee.getUuid().equals(attendee.getUuid());
	}

	private void loginToXingServer(Context context, String callbackUrl) {
		xingOAuthService = new ServiceBuilder().provider(XingApi.class)
				.apiKey(xingConsumerKey).apiSecret(xingConsumerSecret)
				.callback(callbackUrl).build();
		GetXingRequestTokenAndOpenXingLoginPageTask getRequestTokenAndOpenXingLoginPageTask = new GetXingRequestTokenAndOpenXingLoginPageTask(
				context, xingOAuthService);
		getRequestTokenAndOpenXingLoginPageTask.execute();

	}

	private void loginToLinkedinServer(Context context, String callbackUrl) {
		linkedinOAuthService = new ServiceBuilder()
				.provider(LinkedInApi.class).apiKey(linkedinConsumerKey)
				.apiSecret(linkedinConsumerSecret).callback(callbackUrl)
				.build();

		GetLinkedinRequestTokenAndOpenLinkedinLoginPageTask getLinkedinRequestTokenAndOpenLinkedinLoginPageTask = new GetLinkedinRequestTokenAndOpenLinkedinLoginPageTask(
				context, linkedinOAuthService);
		getLinkedinRequestTokenAndOpenLinkedinLoginPageTask.execute();
	}

	/**
	 * Builds a service without a callback only when no login in this process has created one; the
	 * stored service is kept for later calls.
	 */
	private OAuthService getXingOAuthService() {
		if (xingOAuthService == null) {
			xingOAuthService = new ServiceBuilder().provider(XingApi.class)
					.apiKey(xingConsumerKey).apiSecret(xingConsumerSecret)
					.build();
		}
		return xingOAuthService;
	}

	private OAuthService getLinkedinOAuthService() {
		if (linkedinOAuthService == null) {
			linkedinOAuthService = new ServiceBuilder()
					.provider(LinkedInApi.class).apiKey(linkedinConsumerKey)
					.apiSecret(linkedinConsumerSecret).build();
		}
		return linkedinOAuthService;
	}

	/**
	 * Each value is null when its key is missing, and the Token is still built with those nulls.
	 */
	private Token recreateXingRequestTokenFromSharedPreferences() {
		String requestTokenToken = ApplicationManager
				.getAppSharedPreferences(context)
				.getString(
						"SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN",
						null);
		String requestTokenSecret = ApplicationManager
				.getAppSharedPreferences(context)
				.getString(
						"SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET",
						null);
		Token requestToken = new Token(requestTokenToken, requestTokenSecret);
		return requestToken;
	}

	private Token recreateLinkedinRequestTokenFromSharedPreferences() {
		String requestTokenToken = ApplicationManager
				.getAppSharedPreferences(context)
				.getString(
						"SHARED_PREFERENCE_KEY_LINKEDIN_REQUEST_TOKEN",
						null);
		String requestTokenSecret = ApplicationManager
				.getAppSharedPreferences(context)
				.getString(
						"SHARED_PREFERENCE_KEY_LINKEDIN_REQUEST_TOKEN_SECRET",
						null);
		Token requestToken = new Token(requestTokenToken, requestTokenSecret);
		return requestToken;
	}

	/**
	 * Gives "meg-" followed by the application name, e.g. an app named "demo" gives "meg-demo"; it
	 * is sent as the "scheme" query parameter of the OAuth callback URL.
	 */
	private String getApplicationScheme() {
		String applicationName = NetworkingUtils.getApplicationName(context);
		String appScheme = String.format("%s-%s", "meg",
				applicationName);
		return appScheme;
	}

	/**
	 * The cached field wins when it is non-empty; otherwise the stored value is returned, which
	 * may be null.
	 */
	public String getSessionToken() {
		if (!TextUtils.isEmpty(sessionToken)) {
			return sessionToken;
		} else {
			return ApplicationManager.getAppSharedPreferences(context)
					.getString("SHARED_PREFERENCE_KEY_SESSION_TOKEN",
							null);
		}
	}

	/**
	 * Updates the cache and preferences together; commit() writes synchronously. Passing null
	 * clears both, and getSessionToken then returns null.
	 */
	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
		ApplicationManager.getAppSharedPreferences(context).edit()
				.putString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", sessionToken)
				.commit();
	}

	public String getApiHost() {
		return apiHost;
	}

	public String getApiKey() {
		return apiKey;
	}
}
