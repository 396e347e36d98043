/*
 * Sends an email and password, together with the current session token, to the API's email_add
 * endpoint and broadcasts the result. The background step posts the credentials. Only when the
 * post completed does it map the status code onto result, and for 422 an error code read from the
 * body, setting errorMessage alongside on failures. On success it marks both sign-up and login as
 * done in the app preferences. onPostExecute broadcasts result under BROADCAST_PARAM_RESULT.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.SignUpWithEmailAndPasswordResult;
import com.meldavo.nativenetworking.NetworkingUtils;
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
 * SignupWithEmailAndPasswordTask
 * Async task for executing signup with email and password
 */
public class SignupWithEmailAndPasswordTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String email;
    private String password;

    private HttpResponse response = null;
    private SignUpWithEmailAndPasswordResult result = SignUpWithEmailAndPasswordResult.Undefined;
    /**
     * Set next to RequestFailed with a short reason: the exception message, "Empty response",
     * "Wrong input parameters", or the unexpected status code.
     */
    private String errorMessage;

    /**
     * Simple constructor for AsyncTask initialization
     * @param context Context which should perform the operation, typically Activity / Fragment
     * @param email attendee email address
     * @param password attendee password
     */
    public SignupWithEmailAndPasswordTask(Context context, String email, String password) {
        this.context = context;
        this.email = email;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void... params) {
        signUpWithEmailAndPassword();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Intent broadcastIntent = new Intent("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED");
        broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", result);
        context.sendBroadcast(broadcastIntent);
    }

    private void signUpWithEmailAndPassword() {
        // perform request
        boolean success = performRequest();

        // If the post threw, result and errorMessage are already set, so the response is not
        // examined.
        if (success == true) {
            handleResponse();
        }
    }

    private boolean performRequest() {
    	// Starts true and is cleared only by the catch; status checking is left to handleResponse.
    	boolean success = true;
        // get required parameters
        JSONObject requestJSON = this.getRequestJSON();

        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Sets a 10000 ms connect timeout only.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        // With host H and key K this is H/v1/networks/K/auth/email_add.
        String urlString = String.format("%s/v1/networks/%s/auth/email_add", apiHost, apiKey);

        try {
            // create request
            HttpPost post = new HttpPost(urlString);
            // The session token ties the credentials to the current session; a 401 reply is mapped
            // to SignUpFailedSessionTokenInvalid.
            post.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());

            // A null body from getRequestJSON throws here and is reported through the catch as
            // RequestFailed with the exception's message.
            StringEntity entity = new StringEntity(requestJSON.toString(), HTTP.UTF_8);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(entity);

            // execute request
            response = client.execute(post);
        }
        catch (Exception e) {
            result = SignUpWithEmailAndPasswordResult.RequestFailed;
            errorMessage = e.getMessage();
            success = false;
        }

        return success;
    }

    private void handleResponse() {
        try {
            if (response == null) {
                result = SignUpWithEmailAndPasswordResult.RequestFailed;
                errorMessage = "Empty response";
            }
            else {
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    case 200: {
                        // handle sign up succeeded
                        result = SignUpWithEmailAndPasswordResult.SignUpSucceeded;
                        // Both flags are written with separate synchronous commits, so a
                        // successful sign-up also counts as a successful login for code that reads
                        // the login flag.
                        ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).commit();
                        ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).commit();
                        break;
                    }

                    case 401: {
                        // handle sign up failed, session token invalid
                        result = SignUpWithEmailAndPasswordResult.SignUpFailedSessionTokenInvalid;
                        break;
                    }

                    case 422: {
                        // handle request failed, unprocessable entity
                        String code = NetworkingUtils.getCodeFromResponseBody(response);

                        // The body's code decides the 422 outcome:
                        // signup_failure_email_already_taken gives SignUpFailedEmailTaken, and
                        // missing_fields gives RequestFailed with an input message.
                        if (code.equals("signup_failure_email_already_taken")) {
                            result = SignUpWithEmailAndPasswordResult.SignUpFailedEmailTaken;
                        }
                        else if (code.equals("missing_fields")) {
                        	result = SignUpWithEmailAndPasswordResult.RequestFailed;
                        	errorMessage = "Wrong input parameters";
                        }
                        break;
                    }

                    default: {
                        // handled like unprocessable entity
                    	result = SignUpWithEmailAndPasswordResult.RequestFailed;
                    	// For example, a 500 reply gives the message "Other status code: 500".
                    	errorMessage = String.format("Other status code: %d", statusCode);
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions while reading the status or the body, including one thrown while reading
            // the 422 code, end here and keep their message.
            result = SignUpWithEmailAndPasswordResult.RequestFailed;
            errorMessage = e.getMessage();
        }
    }
    
    private JSONObject getRequestJSON() {
    	JSONObject requestJSON = new JSONObject();
    	
    	try {
    		requestJSON.put("email", email);
    		requestJSON.put("password", password);
    	}
    	catch (JSONException e) {
    		requestJSON = null;
    	}
    	
    	return requestJSON;
    }

}
