/*
 * Builds an uncached Volley request for the current event's attendee metadata and, while parsing
 * the JSON array reply, inserts the attendee sections into the local database before the listener
 * receives the result.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AttendeeInfoRequest extends JsonArrayRequest {
    private Context context;

    /**
     * Use this factory instead of the bare constructor: it builds the URL from the API host, key
     * and current event, and it sets the context and session-token header that the request depends
     * on.
     */
    public static AttendeeInfoRequest newRequest(Context context,
                                                 Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener) {
        String hostName = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        // getCurrentEvent must return an event when this runs, since its UUID is read with no null
        // check.
        String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        String url = String.format("%s/v1/networks/%s/attendees?event_uuid=%s&meta_data_only=1", hostName, apiKey, eventUuid);
        AttendeeInfoRequest attendeeInfoRequest = new AttendeeInfoRequest(url, responseListener, errorListener);
        attendeeInfoRequest.setContext(context);

        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
        attendeeInfoRequest.setHeaders(requestHeaders);

        return attendeeInfoRequest;
    }

    public AttendeeInfoRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.setShouldCache(false);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse networkResponse) {
        Response<JSONArray> response =  super.parseNetworkResponseUnpacked(networkResponse);
        // Sections are written from the parsed array before it is returned, so the listener sees
        // the data only after the insert; the context must already be set, which newRequest
        // ensures.
        AttendeeSectionQueries.getInstance(this.context).insertAttendeeSections(response.result);
        return response;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
