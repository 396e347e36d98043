/*
 * Asks the networking API to send a password reset for an email address and broadcasts the outcome
 * as a PasswordResendResult. The URL is built at construction. The background step PUTs a JSON
 * body holding the email and, only when the send completed, translates the status code into
 * result. onPostExecute then broadcasts result, which every background path has assigned by then.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.PasswordResendResult;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RequestPasswordTask
 * Async task for executing request password
 */
public class RequestPasswordTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String emailAddress;
    private String urlString;
    private HttpResponse response = null;
    /**
     * Shared between the background step and onPostExecute; Undefined is only a starting value and
     * is replaced on every path.
     */
    private PasswordResendResult result = PasswordResendResult.Undefined;

    /**
     * Simple constructor for AsyncTask initialization
     * @param context Context which should perform the operation, typically Activity / Fragment
     */
    public RequestPasswordTask(Context context, String emailAddress) {
        this.context = context;
        this.emailAddress = emailAddress;
        
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        // The endpoint is fixed when the task is created: host H and key K give
        // H/v1/networks/K/auth/password_reset.
        urlString = String.format("%s/v1/networks/%s/auth/password_reset", apiHost, apiKey);
    }

    @Override
    protected Void doInBackground(Void... params) {
        performRequestPassword();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The broadcast goes out for success and failure alike; the outcome is carried only in the
        // result extra.
        Intent broadcastIntent = new Intent("BROADCAST_PASSWORD_RESEND_FINISHED");
        broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", result);
        context.sendBroadcast(broadcastIntent);
    }

    private void performRequestPassword() {
        // perform request
        boolean success = performRequest();

        // Skipped after a thrown exception, since performRequest has already set RequestFailed.
        if (success == true) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        // get required parameters
        
        JSONObject requestJSON = this.getRequestJSON();

        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Limits only connection setup, to 10000 ms.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        boolean success;
        try {
            // create request
            HttpPut post = new HttpPut(urlString);
            // If the JSON body is null, toString throws inside the try and the catch reports
            // RequestFailed.
            StringEntity entity = new StringEntity(requestJSON.toString(), HTTP.UTF_8);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(entity);

            // execute request
            response = client.execute(post);

            // Set as soon as a response is received, regardless of its status code.
            success = true;
        }
        catch (Exception e) {
        	result = PasswordResendResult.RequestFailed;
            success = false;
        }

        return success;
    }

    private void handleResponse() {
        try {
            if (response == null) {
                result = PasswordResendResult.RequestFailed;
            }
            else {
                int statusCode = response.getStatusLine().getStatusCode();


                switch (statusCode) {
                    // Only 200 counts as success, and the response body is not read.
                    case 200: {
                        // handle password resend succeeded
                        result = PasswordResendResult.PasswordResendSucceeded;
                        break;
                    }

                    // 404 maps to EmailNotFound; 422 and every other status report RequestFailed.
                    case 404: {
                        // handle email not found
                        result = PasswordResendResult.EmailNotFound;
                        break;
                    }

                    case 422: {
                        // handle request failed, unprocessable entity
                        result = PasswordResendResult.RequestFailed;
                        break;
                    }

                    default: {
                        // handled like unprocessable entity
                        result = PasswordResendResult.RequestFailed;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any runtime error while reading the response also ends as RequestFailed.
            result = PasswordResendResult.RequestFailed;
        }
    }
    
    private JSONObject getRequestJSON() {
    	JSONObject requestJSON = new JSONObject();
    	
    	try {
    		requestJSON.put("email", emailAddress);
    	}
    	catch (JSONException e) {
    		requestJSON = null;
    	}
    	
    	return requestJSON;
    }

}
