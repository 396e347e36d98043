/*
 * Registers the device's stored push-notification ARN with the networking API for the logged-in
 * user. The constructor builds the endpoint URL and reads the ARN from the app preferences.
 * doInBackground posts the ARN with the session token, but only when the ARN is non-empty and the
 * user is logged in. Nothing is broadcast and failures are dropped, so callers get no outcome.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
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
 * RegisterDeviceTask
 * Async task for executing register device 
 */
public class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String urlString;
    private HttpResponse response = null;
    
    /**
     * Read once in the constructor, so an ARN saved after construction is not sent by this
     * instance.
     */
    String arn = null;

    /**
     * Simple constructor for AsyncTask initialization
     * @param context Context which should perform the operation, typically Activity / Fragment
     */
    public RegisterDeviceTask(Context context) {
        this.context = context;
        
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        // Built at construction: host H and key K give H/v1/networks/K/register_device.
        urlString = String.format("%s/v1/networks/%s/register_device", apiHost, apiKey);
        
        arn = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", null);
    }

    @Override
    protected Void doInBackground(Void... params) {
    	// only register when a push ARN exists and the user is logged in
    	if (!TextUtils.isEmpty(arn) && NativeNetworkingManager.getInstance(context).isUserLoggedIn()) {
    		performRegisterDevice();
    	}
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    private void performRegisterDevice() {
        
        // perform request
        performRequest();
    }

    private boolean performRequest() {
        // get required parameters
        JSONObject requestJSON = this.getRequestJSON();

        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        // Stays false when building or sending fails; performRegisterDevice discards the value
        // either way.
        boolean success = false;
        try {
            // create request
            HttpPost post = new HttpPost(urlString);
            // The session token header identifies the user the ARN is registered for;
            // doInBackground checks isUserLoggedIn before calling this.
            post.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());

            StringEntity entity = new StringEntity(requestJSON.toString(), HTTP.UTF_8);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(entity);

            // execute request
            response = client.execute(post);
            // Set once execute returns, whatever the status code; the response is stored but its
            // status is not examined.
            success = true;
        }
        catch (Exception e) {
            // a failed registration is ignored
        }

        return success;

    }
    
    private JSONObject getRequestJSON() {
    	JSONObject requestJSON = new JSONObject();
    	
    	try {
    		requestJSON.put("arn", arn);
    	}
    	catch (JSONException e) {
    		requestJSON = null;
    	}
    	
    	return requestJSON;
    }

}
