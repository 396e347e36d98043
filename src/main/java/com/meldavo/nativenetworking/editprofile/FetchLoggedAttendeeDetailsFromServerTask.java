/*
 * Fetches the signed-in attendee's profile from the networking API off the main thread and reports
 * the outcome as a broadcast. doInBackground sends a GET with the session token and, when an
 * attendee is already stored, its ETag for a conditional request; checkResponse then maps the
 * status code onto flag fields. The flags and the parsed attendee are written in the background
 * and read only in onPostExecute, which stores a newly fetched attendee, may open the messaging
 * connection, and picks one broadcast action.
 */
package com.meldavo.nativenetworking.editprofile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchLoggedAttendeeDetailsFromServerTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * When true, a successful fetch does not start the messaging connection, and the flag is
     * passed along in the success broadcast.
     */
    private boolean taskTriggeredByEditProfile;

    private HttpResponse response;
    /**
     * Set for every failure outcome; sessionTokenInvalid and attendeeNotActivated only refine
     * which failure broadcast goes out.
     */
    private boolean communicationFailed;
    private boolean sessionTokenInvalid;
    private boolean attendeeNotActivated;
    /**
     * Set on a 304 reply; the stored attendee is left as it is, and the success path sends the
     * unchanged broadcast.
     */
    private boolean attendeeContentNotModified;

    private Attendee loggedAttendee;
    private Attendee fetchedAttendee;
    private JSONObject fetchedAttendeeJSON;

    public FetchLoggedAttendeeDetailsFromServerTask(Attendee loggedAttendee, Context context, boolean taskTriggeredByEditProfile) {
        this.loggedAttendee = loggedAttendee;
        this.context = context;
        this.taskTriggeredByEditProfile = taskTriggeredByEditProfile;
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean responseSuccess = performRequest();
        // performRequest returns false only when executing the request throws, and then no status
        // is examined.
        if (responseSuccess) {
            checkResponse();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // fetchedAttendee stays null on a 304, on every error status, and when the JSON cannot be
        // turned into an attendee, so only a parsed 200 reply is stored.
        if (fetchedAttendee != null) {
            EventsManager.getInstance().storeLoggedAttendee(fetchedAttendee, fetchedAttendeeJSON);

            if (!taskTriggeredByEditProfile) {
                NNMessagingManager.getInstance(context).connectToMessagingServerImmediate();
            }
        }

        Intent broadcastIntent;
        // On failure, token-invalid is chosen first, then not-activated, then the generic failure;
        // otherwise a 304 gives the unchanged action and a 200 the fetched action.
        if (!communicationFailed) {
            if (attendeeContentNotModified) {
                broadcastIntent = new Intent("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED");
            } else {
                broadcastIntent = new Intent("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER");
            }

            broadcastIntent.putExtra("BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE", taskTriggeredByEditProfile);
        } else {
            if (sessionTokenInvalid) {
                broadcastIntent = new Intent("BROADCAST_SESSION_TOKEN_INVALID");
            } else if (attendeeNotActivated) {
                broadcastIntent = new Intent("BROADCAST_ATTENDEE_NOT_ACTIVATED");
            } else {
                broadcastIntent = new Intent("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE");
            }
        }
        context.sendBroadcast(broadcastIntent);
    }

    private boolean performRequest() {
        boolean responseSuccess = true;
        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
        // Only the connection timeout, 10000 ms, is set here; every other setting comes from the
        // client HttpsNetworkManager returns.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        String hostName = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();

        try {
            String url = String.format("%s/v1/networks/%s/me", hostName, apiKey);
            HttpGet httpGet =  new HttpGet(url);
            httpGet.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());

            if (this.loggedAttendee != null) {
                // With an ETag sent, the server may answer 304 with no body, which checkResponse
                // records as unchanged content.
                httpGet.setHeader("If-None-Match", loggedAttendee.getEtag());
            }

            response = httpClient.execute(httpGet);
        } catch (Exception e) {
            communicationFailed = true;
            responseSuccess = false;
            e.printStackTrace();
        }

        return responseSuccess;
    }

    private void checkResponse() {
        try {
            if (response == null) {
                communicationFailed = true;
                System.err.println("Received null response in FetchLoggedAttendeeDetailsFromServerTask request.");
            } else {
                // If handling a 200 throws, for example when the ETag header is absent and
                // getFirstHeader returns null, the catch below counts it as a communication
                // failure.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        processResponse(response);
                        break;
                    case 304:
                        attendeeContentNotModified = true;
                        break;
                    case 401:
                        communicationFailed = true;
                        sessionTokenInvalid = true;
                        System.err.println("Received response with status 401 (session token not sent) in FetchLoggedAttendeeDetailsFromServerTask request.");
                        break;
                    case 403:
                        communicationFailed = true;
                        attendeeNotActivated = true;
                        System.err.println("Received response with status 403 (attendee not activated) in FetchLoggedAttendeeDetailsFromServerTask.");
                        break;
                    // Any other status, including other 2xx and 3xx codes, is treated as a failure
                    // with no specific reason flag.
                    default:
                        System.err.println(String.format("Received response with unknown status code (%s) in FetchLoggedAttendeeDetailsFromServerTask request.", response.getStatusLine().getStatusCode()));
                        communicationFailed = true;
                        break;
                }
            }
        } catch (Exception e) {
            communicationFailed = true;
            e.printStackTrace();
        }
    }

    private void processResponse(HttpResponse response) {
        String etag = response.getFirstHeader("ETag").getValue();

        // The JSON is kept in a field so onPostExecute can store it alongside the attendee built
        // from it.
        fetchedAttendeeJSON = NetworkingUtils.getJSONObjectFromResponseBody(response);

        try {
            fetchedAttendee = Attendee.attendeeFromJSON(fetchedAttendeeJSON, etag);
        } catch (JSONException e) {
            // On a parse error fetchedAttendee stays null, so nothing is stored and the generic
            // failure broadcast is sent.
            communicationFailed = true;
            e.printStackTrace();
        }

    }
}
