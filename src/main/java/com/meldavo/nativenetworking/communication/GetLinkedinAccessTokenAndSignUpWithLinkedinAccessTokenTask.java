/*
 * Sends LinkedIn OAuth credentials to the server under the current session. On a background thread
 * the request token and verifier are exchanged for an access token. That token's token and secret
 * are posted as JSON to linkedin_v1_add, with the stored session token in an X-Session-Token
 * header. A 200 writes both the sign-up flag and the login flag to shared preferences. The
 * accessToken, response and result fields carry state between steps, and onPostExecute broadcasts
 * the final SignUpWithLinkedinAccessTokenResult.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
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

public class GetLinkedinAccessTokenAndSignUpWithLinkedinAccessTokenTask extends AsyncTask<String, Void, Void> {
	
	private Context context;
	/**
	 * Assigned only by a completed execute call; handleResponse treats null as RequestFailed.
	 */
	private HttpResponse response = null;
	private OAuthService linkedinOAuthService;
	private Token requestToken;
	private Token accessToken;
	private String verifierString;
	/**
	 * Stays Undefined only if nothing assigns it, for example when getAccessToken returns null
	 * without throwing.
	 */
	private NetworkingConstants.SignUpWithLinkedinAccessTokenResult result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.Undefined;
	
	public GetLinkedinAccessTokenAndSignUpWithLinkedinAccessTokenTask(Context context, OAuthService linkedinOAuthService, Token requestToken, String verifier){
		super();
		this.context = context;
		this.linkedinOAuthService = linkedinOAuthService;
		this.requestToken = requestToken;
		this.verifierString = verifier;
	}

	/**
	 * The null check sits here, so a failed token exchange never reaches the request code. The
	 * varargs are ignored.
	 */
	@Override
	protected Void doInBackground(String... params) {
		retrieveAccessToken();
		if(accessToken != null){
			signUpWithAccessToken();
		}
		return null;
	}

	/**
	 * Runs on the UI thread. The enum goes in as a Serializable extra, so a receiver reads it with
	 * getSerializableExtra.
	 */
	@Override
	protected void onPostExecute(Void result) {
		Intent myIntent = new Intent("BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED");
		myIntent.putExtra("BROADCAST_PARAM_RESULT", this.result);
		context.sendBroadcast(myIntent);
	}
	
	/**
	 * An exception from the OAuth service is reported as RequestFailed and leaves the access
	 * token null.
	 */
	private void retrieveAccessToken() {
		try{
			Verifier verifier = new Verifier(verifierString);
			accessToken = linkedinOAuthService.getAccessToken(requestToken, verifier);
		}catch(Exception exception){
			// Setting null explicitly guarantees the check in doInBackground skips the request,
			// even if an earlier step had left a value.
			accessToken = null;
			result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.RequestFailed;
		}
	}
	
	/**
	 * performRequest returns false only after it has already set RequestFailed, so skipping
	 * handleResponse keeps that outcome.
	 */
	private void signUpWithAccessToken() {
		boolean requestPerformed = performRequest();
		if(requestPerformed == true){
			handleResponse();
		}
	}
	
	/**
	 * Returns true whenever execute returns, whatever the status code. It returns false, with
	 * RequestFailed set, if building or sending the POST throws.
	 */
	private boolean performRequest() {
		boolean noExceptionDetected = true;
		
		// Gather request parameters
		JSONObject requestJSON = getRequestJSON();
		
		// Setup request
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		// Sets a 10-second limit on establishing the connection only; reading the response is not
		// bounded here.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); // Timeout Limit
		String host = getHost();
		String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
		// Host H and API key K give H/v1/networks/K/auth/linkedin_v1_add.
		String apiUrl = String.format("%s/v1/networks/%s/auth/linkedin_v1_add", host, apiKey);
		
		// Execute request
		try{
			HttpPost httpPost = new HttpPost(apiUrl);
			// Read from the manager at call time, so the request uses whatever session is current.
			// A 401 reply is mapped to SessionTokenInvalid below.
			String sessionToken = NativeNetworkingManager.getInstance(context).getSessionToken();
			httpPost.setHeader("X-Session-Token", sessionToken);
			// A null request object makes toString throw here, and the catch turns it into
			// RequestFailed.
			StringEntity entity = new StringEntity(requestJSON.toString(), "UTF-8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httpPost.setEntity(entity);
			this.response = httpClient.execute(httpPost);		
		}catch(Exception exception){
			result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.RequestFailed;
			noExceptionDetected = false;
		}
		
		return noExceptionDetected;
	}
	
	private void handleResponse() {
		try{
			if(response == null){
				result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.RequestFailed;
				return;
			}
			
			StatusLine statusLine = this.response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			switch(statusCode){
				// The result is set before the two preference writes. If either write throws, the
				// catch replaces it with RequestFailed.
				case 200:
					// Sign Up Successful
					result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.SignUpSucceeded;
					// Store state in memory
					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).commit();
					// Store login state in memory as well (Shared Preferences), because Sign Up includes login after Sign Up was successfull
					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).commit();
					break;
				case 401:
					// Session token invalid
					result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.SessionTokenInvalid;
					break;
				// 422 and every unlisted status both end as RequestFailed.
				case 422:
					result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.RequestFailed;
					break;
				default:
					result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.RequestFailed;
					break;
			}
		}catch(Exception exception){
			result = NetworkingConstants.SignUpWithLinkedinAccessTokenResult.RequestFailed;
		}
	}
	
	/**
	 * Builds {"oauth_token": token, "oauth_secret": secret}. It is only reached with a non-null
	 * accessToken, and it returns null on JSONException.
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
     * Fetched from the NativeNetworkingManager instance on each call.
     */
    private String getHost(){
        return NativeNetworkingManager.getInstance(context).getApiHost();
    }
}
