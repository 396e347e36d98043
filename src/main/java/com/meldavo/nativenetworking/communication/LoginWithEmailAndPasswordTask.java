/*
 * Logs an attendee in with an email and password against the networking API and reports the
 * outcome by broadcast. doInBackground builds a JSON body and posts it. Only when the post
 * returned without throwing does it map the HTTP status onto the result field. onPostExecute then
 * asks the networking manager to refresh the logged attendee's details and broadcasts result.
 * Every path through performRequest and handleResponse assigns result before that broadcast.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.LoginWithEmailAndPasswordResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginWithEmailAndPasswordTask
 * Async task for executing login with email and password
 */
public class LoginWithEmailAndPasswordTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String email;
    private String password;

    private HttpResponse response = null;
    /**
     * Holds Undefined until the background step replaces it; the broadcast sends whatever value
     * this has when onPostExecute runs.
     */
    private LoginWithEmailAndPasswordResult result = LoginWithEmailAndPasswordResult.Undefined;


    /**
     * Simple constructor for AsyncTask initialization
     * @param context Context which should perform the operation, typically Activity / Fragment
     * @param email attendee email address
     * @param password attendee password
     */
    public LoginWithEmailAndPasswordTask(Context context, String email, String password) {
        this.context = context;
        this.email = email;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void... params) {
        loginWithEmailAndPassword();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Runs whatever the result, so the attendee-details fetch starts even after a login that
        // did not succeed; false is passed straight through to the manager.
        NativeNetworkingManager.getInstance(context).fetchLoggedAttendeeDetailsFromServer(false);
        Intent broadcastIntent = new Intent("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED");
        // Receivers read the enum under BROADCAST_PARAM_RESULT; it goes in as a Serializable
        // extra, which every Java enum is.
        broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", result);
        context.sendBroadcast(broadcastIntent);
    }

    private void loginWithEmailAndPassword() {
        // perform request
        boolean success = performRequest();

        // handleResponse is skipped when the post threw, because performRequest has already set
        // RequestFailed and response may still be null.
        if (success == true) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        // Starts true and is cleared only in the catch; the response status is not checked here,
        // handleResponse does that.
        boolean success = true;
        
        // get required parameters
        JSONObject requestJSON = this.getRequestJSON();

        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Sets only the connect timeout, 10000 ms or ten seconds; time spent waiting for the
        // response body is not limited here.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        // With host H and key K this gives H/v1/networks/K/auth/email_login.
        String urlString = String.format("%s/v1/networks/%s/auth/email_login", apiHost, apiKey);

        try {
            // create request
            HttpPost post = new HttpPost(urlString);
            // If getRequestJSON returned null, toString throws here inside the try, so the catch
            // reports RequestFailed without sending anything.
            StringEntity entity = new StringEntity(requestJSON.toString(), HTTP.UTF_8);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(entity);

            // execute request
            response = client.execute(post);
        }
        catch (Exception e) {
            // Any failure building or executing the request, including I/O errors and connect
            // timeouts, ends here.
            result = LoginWithEmailAndPasswordResult.RequestFailed;
            success = false;
        }

        return success;
    }

    private void handleResponse() {
        try {
            if (response == null) {
                result = LoginWithEmailAndPasswordResult.RequestFailed;
            }
            else {
                int statusCode = response.getStatusLine().getStatusCode();

                switch (statusCode) {
                    case 200: {
                        // handle log in succeeded
                        JSONObject responseJSON = NetworkingUtils.getJSONObjectFromResponseBody(response);
                        String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(responseJSON);
                        // A 200 without a session token in the body counts as a failed request
                        // rather than a login; the token, the permissions and the login flag are
                        // stored only when the token is present.
                        if (TextUtils.isEmpty(sessionToken) == false) {
                            NativeNetworkingManager.getInstance(context).setSessionToken(sessionToken);

                            JSONObject permissionsJsonObject = NetworkingUtils.getPermissionsFromJsonObject(responseJSON);
                            // Permissions are parsed from the same response body, after the
                            // session token has been stored.
                            PermissionsManager.getInstance(context).parsePermissions(permissionsJsonObject);

                            // commit writes the flag synchronously and its boolean outcome is
                            // ignored.
                            ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).commit();
                            result = LoginWithEmailAndPasswordResult.LoginSucceeded;
                        }
                        else {
                            result = LoginWithEmailAndPasswordResult.RequestFailed;
                        }

                        break;
                    }

                    // Only 401 maps to invalid credentials; 422 and every other status fall back
                    // to RequestFailed.
                    case 401: {
                        // handle log in failed, invalid credentials
                        result = LoginWithEmailAndPasswordResult.LoginFailedInvalidCredentials;
                        break;
                    }

                    case 422: {
                        // handle request failed, unprocessable entity
                        result = LoginWithEmailAndPasswordResult.RequestFailed;
                        break;
                    }

                    default: {
                        // handled like unprocessable entity
                        result = LoginWithEmailAndPasswordResult.RequestFailed;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Catches errors from reading or parsing the body, for example malformed JSON, so they
            // report RequestFailed instead of escaping the background step.
            result = LoginWithEmailAndPasswordResult.RequestFailed;
        }
    }
    
    private JSONObject getRequestJSON() {
    	JSONObject requestJSON = new JSONObject();
    	
    	try {
    		requestJSON.put("email", email);
    		requestJSON.put("password", password);
    	}
    	catch (JSONException e) {
    		// A null return here is handled by the catch in performRequest.
    		requestJSON = null;
    	}
    	
    	return requestJSON;
    }

}
