/*
 * Completes a XING OAuth sign-in. In the background, the request token and verifier are traded for
 * an access token. The token and secret of that access token are posted as JSON to the xing_login
 * endpoint, and the HTTP status becomes a LoginWithXingAccessTokenResult. On a 200 with a session
 * token, the token is stored, permissions are parsed and the login flag is written. Back on the UI
 * thread, onPostExecute asks the manager to refresh the logged attendee details and then
 * broadcasts BROADCAST_LOGIN_WITH_XING_FINISHED. The steps share the accessToken, response and
 * result fields.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class GetXingAccessTokenAndLoginWithXingAccessTokenTask extends AsyncTask<String, Void, Void> {
	
	private Context context;
	/**
	 * Written only when execute returns; a null here is read as RequestFailed.
	 */
	private HttpResponse response = null;
	private OAuthService xingOAuthService;
	private Token requestToken;
	private Token accessToken;
	private String verifierString;
	/**
	 * Broadcast as Undefined when the token exchange yields no access token, because no later step
	 * runs and sets it.
	 */
	private NetworkingConstants.LoginWithXingAccessTokenResult result = NetworkingConstants.LoginWithXingAccessTokenResult.Undefined;
	
	public GetXingAccessTokenAndLoginWithXingAccessTokenTask(Context context, OAuthService xingOAuthService, Token requestToken, String verifier) {
		super();
		this.context = context;
		this.xingOAuthService = xingOAuthService;
		this.requestToken = requestToken;
		this.verifierString = verifier;

	}

	/**
	 * The varargs are unused. The login step depends on the accessToken written by the first call,
	 * so the order matters.
	 */
	@Override
	protected Void doInBackground(String... params) {
		retrieveAccessToken();
		loginWithAccessToken();
		return null;
	}

	/**
	 * The attendee refresh is started for every outcome, including failed logins, before the
	 * broadcast is sent.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// Refresh the logged in attendee details
		NativeNetworkingManager.getInstance(context).fetchLoggedAttendeeDetailsFromServer(false);

		// The result enum is attached as a Serializable extra under BROADCAST_PARAM_RESULT.
		Intent myIntent = new Intent("BROADCAST_LOGIN_WITH_XING_FINISHED");
		myIntent.putExtra("BROADCAST_PARAM_RESULT", this.result);
		context.sendBroadcast(myIntent);
	}
	
	/**
	 * Any exception from the OAuth exchange is only printed. accessToken stays null and result
	 * keeps its current value.
	 */
	private void retrieveAccessToken() {
		try {
			Verifier verifier = new Verifier(verifierString);
			//Save this token for further requests
			accessToken = xingOAuthService.getAccessToken(requestToken, verifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * No access token means no request and no response handling. A false from performRequest means
	 * RequestFailed is already set.
	 */
	private void loginWithAccessToken() {
		boolean requestPerformed = false;
		
		if(accessToken != null){
			requestPerformed = performRequest();
		}
		
		if(requestPerformed == true){
			handleResponse();
		}
	}
	
	/**
	 * Returns false only when building or executing the POST throws, after setting RequestFailed.
	 * Any status code, error statuses included, returns true.
	 */
	private boolean performRequest() {
		boolean noExceptionDetected = true;

		// Gather request parameters
		JSONObject requestJSON = getRequestJSON();
		
		// Setup request
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		// Only the connect phase is limited to 10000 ms.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); // Timeout Limit
		String host = getHost();
		String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
		// Host H and key K produce H/v1/networks/K/auth/xing_login.
		String apiUrl = String.format("%s/v1/networks/%s/auth/xing_login", host, apiKey);
		
		// Execute request
		try{
			HttpPost httpPost = new HttpPost(apiUrl);
			// If getRequestJSON returned null, this toString throws inside the try and the call
			// ends as RequestFailed.
			StringEntity entity = new StringEntity(requestJSON.toString(), "UTF-8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httpPost.setEntity(entity);
			this.response = httpClient.execute(httpPost);		
		}catch(Exception exception){
			result = NetworkingConstants.LoginWithXingAccessTokenResult.RequestFailed;
			noExceptionDetected = false;
		}
		
		return noExceptionDetected;
	}
	
	/**
	 * Translates the status code into a result. Exceptions during parsing or storing are caught
	 * and reported as RequestFailed.
	 */
	private void handleResponse() {
		try {
			if(response == null){
				result = NetworkingConstants.LoginWithXingAccessTokenResult.RequestFailed;
				return;
			}
			
			StatusLine statusLine = this.response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			switch (statusCode) {
			// Login Successful
			case 200:
				{ // new scope to declare variables
					JSONObject responseJSON = NetworkingUtils.getJSONObjectFromResponseBody(this.response);
					String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(responseJSON);
					// A 200 whose body has no non-empty session token is treated as RequestFailed,
					// and nothing is saved.
					if (!TextUtils.isEmpty(sessionToken)){
						// Store Session Token in memory
						NativeNetworkingManager.getInstance(context).setSessionToken(sessionToken);
	
						// parse permissions
						JSONObject permissionsJsonObject = NetworkingUtils.getPermissionsFromJsonObject(responseJSON);
						// A throw here lands in the catch as RequestFailed after the session token
						// was already stored, and the login flag is not set.
						PermissionsManager.getInstance(context).parsePermissions(permissionsJsonObject);
						
						// Store login state in memory (Shared Preferences)
						ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).commit();
						result = NetworkingConstants.LoginWithXingAccessTokenResult.LoginSucceeded;
					}else {
						result = NetworkingConstants.LoginWithXingAccessTokenResult.RequestFailed;
					}
				}
				break;
			// 401 alone maps to LoginFailedInvalidCredentials; 422 and all other codes give
			// RequestFailed.
			case 401:
			// User credentials wrong
				result = NetworkingConstants.LoginWithXingAccessTokenResult.LoginFailedInvalidCredentials;
			break;
			case 422:
				result = NetworkingConstants.LoginWithXingAccessTokenResult.RequestFailed;
			break;
			default:
				result = NetworkingConstants.LoginWithXingAccessTokenResult.RequestFailed;
			break;
			}
		} catch (Exception exception) {
			result = NetworkingConstants.LoginWithXingAccessTokenResult.RequestFailed;		
		}
	}
	
	/**
	 * Serialises the access token as {"oauth_token": token, "oauth_secret": secret}. It is called
	 * only with a non-null accessToken and returns null on JSONException.
	 */
	private JSONObject getRequestJSON() {
		JSONObject requestJSON = new JSONObject();
		try {
			requestJSON.put("oauth_token", accessToken.getToken());
			requestJSON.put("oauth_secret", accessToken.getSecret());
		} catch (JSONException e) {
			requestJSON = null;
		}
		return requestJSON;
	}
	
    /**
     * Re-read from NativeNetworkingManager each time it is called.
     */
    private String getHost(){
        return NativeNetworkingManager.getInstance(context).getApiHost();
    }
}
