/*
 * Completes a LinkedIn OAuth sign-in on a background thread. The saved request token and the
 * user's verifier are exchanged for an access token. The token and secret of that access token are
 * then posted as JSON to the network's linkedin_v1_login endpoint, and the HTTP status picks the
 * result. A 200 that carries a session token stores that token, parses permissions and sets the
 * login flag in shared preferences. The steps hand state to each other through the accessToken,
 * response and result fields, so they must run in the order doInBackground calls them.
 * onPostExecute then broadcasts the result.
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

public class GetLinkedinAccessTokenAndLoginWithLinkedinAccessTokenTask extends AsyncTask<String, Void, Void> {
	
	private Context context;
	/**
	 * Set only when execute in performRequest returns. handleResponse reads it afterwards and
	 * treats null as RequestFailed.
	 */
	private HttpResponse response = null;
	private OAuthService linkedinOAuthService;
	private Token requestToken;
	private Token accessToken;
	private String verifierString;
	/**
	 * If no access token is obtained, no step assigns this on that path, so Undefined is what gets
	 * broadcast.
	 */
	private NetworkingConstants.LoginWithLinkedinAccessTokenResult result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.Undefined;
	
	public GetLinkedinAccessTokenAndLoginWithLinkedinAccessTokenTask(Context context, OAuthService linkedinOAuthService, Token requestToken, String verifier) {
		super();
		this.context = context;
		this.linkedinOAuthService = linkedinOAuthService;
		this.requestToken = requestToken;
		this.verifierString = verifier;

	}

	/**
	 * Runs off the UI thread. The varargs are not read, because every input comes from the
	 * constructor. The login step reads the field the token step writes, so the two calls cannot
	 * be swapped.
	 */
	@Override
	protected Void doInBackground(String... params) {
		retrieveAccessToken();
		loginWithAccessToken();
		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground returns. The enum is added as a Serializable
	 * extra, so a receiver reads it back with getSerializableExtra and a cast to
	 * LoginWithLinkedinAccessTokenResult.
	 */
	@Override
	protected void onPostExecute(Void result) {
		Intent myIntent = new Intent("BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED");
		myIntent.putExtra("BROADCAST_PARAM_RESULT", this.result);
		context.sendBroadcast(myIntent);
	}
	
	/**
	 * Exchanges the request token and verifier for an access token through the OAuth service. An
	 * exception is only printed, which leaves accessToken null and result untouched.
	 */
	private void retrieveAccessToken() {
		try {
			Verifier verifier = new Verifier(verifierString);
			//Save this token for further requests
			accessToken = linkedinOAuthService.getAccessToken(requestToken, verifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Skips the network call when there is no access token. A response is interpreted only when
	 * performRequest reported no exception, and either skip keeps the current result.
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
	 * Returns false and sets RequestFailed only if building or executing the POST throws. A
	 * non-200 status is not an exception, so it still returns true and is sorted out in
	 * handleResponse.
	 */
	private boolean performRequest() {
		boolean noExceptionDetected = true;

		// Gather request parameters
		JSONObject requestJSON = getRequestJSON();
		
		// Setup request
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		// 10000 ms limits only the time to establish the connection; it does not bound the wait
		// for the reply.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); // Timeout Limit
		String host = getHost();
		String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
		// With host H and API key K this gives H/v1/networks/K/auth/linkedin_v1_login; a host
		// ending in a slash would produce a double slash.
		String apiUrl = String.format("%s/v1/networks/%s/auth/linkedin_v1_login", host, apiKey);
		
		// Execute request
		try{
			HttpPost httpPost = new HttpPost(apiUrl);
			// If getRequestJSON returned null, toString throws inside this try, and the attempt is
			// reported as RequestFailed.
			StringEntity entity = new StringEntity(requestJSON.toString(), "UTF-8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httpPost.setEntity(entity);
			this.response = httpClient.execute(httpPost);		
		}catch(Exception exception){
			result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.RequestFailed;
			noExceptionDetected = false;
		}
		
		return noExceptionDetected;
	}
	
	/**
	 * Maps the HTTP status to a result. Any exception while reading the body or storing state also
	 * becomes RequestFailed.
	 */
	private void handleResponse() {
		try {
			if(response == null){
				result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.RequestFailed;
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
					// A 200 without a non-empty session token counts as RequestFailed, and nothing
					// is stored.
					if (!TextUtils.isEmpty(sessionToken)){
						// Store Session Token in memory
						NativeNetworkingManager.getInstance(context).setSessionToken(sessionToken);
	
						// parse permissions
						JSONObject permissionsJsonObject = NetworkingUtils.getPermissionsFromJsonObject(responseJSON);
						// If parsing throws, the catch below reports RequestFailed even though the
						// session token was already set, and the login flag is not written.
						PermissionsManager.getInstance(context).parsePermissions(permissionsJsonObject);
						
						// Store login state in memory (Shared Preferences)
						ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).commit();
						result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.LoginSucceeded;
					}else {
						result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.RequestFailed;
					}
				}
				break;
			// Only 401 yields LoginFailedInvalidCredentials; 422 and every other status end as
			// RequestFailed.
			case 401:
			// User credentials wrong
				result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.LoginFailedInvalidCredentials;
			break;
			case 422:
				result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.RequestFailed;
			break;
			default:
				result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.RequestFailed;
			break;
			}
		} catch (Exception exception) {
			result = NetworkingConstants.LoginWithLinkedinAccessTokenResult.RequestFailed;		
		}
	}
	
	/**
	 * Produces {"oauth_token": token, "oauth_secret": secret}; it is reached only when accessToken
	 * is non-null. A JSONException makes it return null.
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
     * Looked up from the NativeNetworkingManager instance on every call, not cached.
     */
    private String getHost(){
        return NativeNetworkingManager.getInstance(context).getApiHost();
    }

}
