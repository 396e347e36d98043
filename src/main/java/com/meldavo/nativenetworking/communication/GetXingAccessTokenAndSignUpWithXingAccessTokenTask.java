/*
 * Sends XING OAuth credentials to the server under the current session. The request token and
 * verifier are exchanged in the background for an access token. That access token is posted as
 * JSON to xing_add with the stored session token in an X-Session-Token header. A 200 sets both the
 * sign-up and login flags in shared preferences, and a 401 reports an invalid session token. The
 * result moves through the accessToken, response and result fields and is broadcast from
 * onPostExecute.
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

public class GetXingAccessTokenAndSignUpWithXingAccessTokenTask extends AsyncTask<String, Void, Void> {
	
	private Context context;
	/**
	 * Filled only when execute returns; null is handled as RequestFailed.
	 */
	private HttpResponse response = null;
	private OAuthService xingOAuthService;
	private Token requestToken;
	private Token accessToken;
	private String verifierString;
	/**
	 * Remains Undefined only if getAccessToken returns null without throwing, since nothing then
	 * assigns it.
	 */
	private NetworkingConstants.SignUpWithXingAccessTokenResult result = NetworkingConstants.SignUpWithXingAccessTokenResult.Undefined;
	
	public GetXingAccessTokenAndSignUpWithXingAccessTokenTask(Context context, OAuthService xingOAuthService, Token requestToken, String verifier){
		super();
		this.context = context;
		this.xingOAuthService = xingOAuthService;
		this.requestToken = requestToken;
		this.verifierString = verifier;
	}

	/**
	 * The varargs are not read. The request runs only when the exchange produced an access token.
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
	 * Runs on the UI thread. The enum travels as a Serializable extra and is read back with
	 * getSerializableExtra.
	 */
	@Override
	protected void onPostExecute(Void result) {
		Intent myIntent = new Intent("BROADCAST_SIGN_UP_WITH_XING_FINISHED");
		myIntent.putExtra("BROADCAST_PARAM_RESULT", this.result);
		context.sendBroadcast(myIntent);
	}
	
	/**
	 * OAuth failures are reported as RequestFailed.
	 */
	private void retrieveAccessToken() {
		// On an exception the assignment never happens, so accessToken keeps its initial null and
		// doInBackground skips the request.
		try{
			Verifier verifier = new Verifier(verifierString);
			accessToken = xingOAuthService.getAccessToken(requestToken, verifier);
		}catch(Exception exception){
			result = NetworkingConstants.SignUpWithXingAccessTokenResult.RequestFailed;
		}
	}
	
	/**
	 * A false from performRequest already carries RequestFailed, so handleResponse is not needed
	 * then.
	 */
	private void signUpWithAccessToken() {
		boolean requestPerformed = performRequest();
		if(requestPerformed == true){
			handleResponse();
		}
	}
	
	/**
	 * True means execute returned, whatever the status. False means building or sending threw, and
	 * RequestFailed is set.
	 */
	private boolean performRequest() {
		boolean noExceptionDetected = true;
		
		// Gather request parameters
		JSONObject requestJSON = getRequestJSON();
		
		// Setup request
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		// Bounds only connection setup, at 10 seconds.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); // Timeout Limit
		String host = getHost();
		String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
		// Host H and API key K give H/v1/networks/K/auth/xing_add.
		String apiUrl = String.format("%s/v1/networks/%s/auth/xing_add", host, apiKey);
		
		// Execute request
		try{
			HttpPost httpPost = new HttpPost(apiUrl);
			// The session token is taken from the manager when the request is built. A 401 reply
			// is mapped to SessionTokenInvalid below.
			String sessionToken = NativeNetworkingManager.getInstance(context).getSessionToken();
			httpPost.setHeader("X-Session-Token", sessionToken);
			// A null request object makes toString throw here, which the catch turns into
			// RequestFailed.
			StringEntity entity = new StringEntity(requestJSON.toString(), "UTF-8");
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httpPost.setEntity(entity);
			this.response = httpClient.execute(httpPost);		
		}catch(Exception exception){
			result = NetworkingConstants.SignUpWithXingAccessTokenResult.RequestFailed;
			noExceptionDetected = false;
		}
		
		return noExceptionDetected;
	}
	
	private void handleResponse() {
		try{
			if(response == null){
				result = NetworkingConstants.SignUpWithXingAccessTokenResult.RequestFailed;
				return;
			}
			
			StatusLine statusLine = this.response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			switch(statusCode){
				// Both preference writes follow the success result. If one throws, the catch
				// overwrites the result with RequestFailed.
				case 200:
					// Sign Up Successful
					result = NetworkingConstants.SignUpWithXingAccessTokenResult.SignUpSucceeded;
					// Store state in memory
					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).commit();
					// Store login state in memory as well (Shared Preferences), because Sign Up includes login after Sign Up was successfull
					ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).commit();
					break;
				case 401:
					// Session token invalid
					result = NetworkingConstants.SignUpWithXingAccessTokenResult.SessionTokenInvalid;
					break;
				// 422 and any other unlisted code both end as RequestFailed.
				case 422:
					result = NetworkingConstants.SignUpWithXingAccessTokenResult.RequestFailed;
					break;
				default:
					result = NetworkingConstants.SignUpWithXingAccessTokenResult.RequestFailed;
					break;
			}
		}catch(Exception exception){
			result = NetworkingConstants.SignUpWithXingAccessTokenResult.RequestFailed;
		}
	}
	
	/**
	 * Returns {"oauth_token": token, "oauth_secret": secret} for the non-null access token, or
	 * null on JSONException.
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
     * Looked up from the NativeNetworkingManager instance each time.
     */
    private String getHost(){
        return NativeNetworkingManager.getInstance(context).getApiHost();
    }
}
