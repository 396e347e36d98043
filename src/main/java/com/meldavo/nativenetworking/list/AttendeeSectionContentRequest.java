/*
 * Fetches one attendee section of the current event from the networking API with Volley and
 * mirrors the reply into the local database before the listener receives it. The static factory
 * builds the URL from the API host, key, event uuid and encoded section label, and adds the
 * session token and the caller's etag as If-None-Match. During parsing, the stored section row is
 * either refilled from the returned items or emptied, stamped with the response ETag, and
 * observers keyed by the section label are notified. The parsed JSON is passed on unchanged.
 */
package com.meldavo.nativenetworking.list;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeSectionContentRequest extends JsonObjectRequest {

    /**
     * Not final so setContext can swap it; it is only used to reach the database helpers while
     * parsing.
     */
    private Context context;

    private final String sectionLabel;
    /**
     * Kept so parsing can tell whether the request was conditional.
     */
    private String etag;

    public static AttendeeSectionContentRequest newRequest(Context context, String sectionLabel, String etag,
            Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener) {
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        // The label is URL-encoded, so a section named "VIP Guests" is sent as
        // section=VIP%20Guests.
        String urlString = String.format("%s/v1/networks/%s/attendees?event_uuid=%s&section=%s", apiHost, apiKey, eventUuid,
                Uri.encode(sectionLabel));
        AttendeeSectionContentRequest attendeeRequest = new AttendeeSectionContentRequest(context, urlString, sectionLabel, onSuccessListener,
                onErrorListener);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
        headers.put("If-None-Match", etag);
        attendeeRequest.etag = etag;
        attendeeRequest.setHeaders(headers);
        return attendeeRequest;
    }

    public AttendeeSectionContentRequest(Context context, String url, String sectionLabel, Response.Listener<JSONObject> onSuccessListener,
            Response.ErrorListener onErrorListener) {
        super(url, null, onSuccessListener, onErrorListener);
        this.context = context;
        this.sectionLabel = sectionLabel;
        // With caching off, every response reaches parsing, which is where the database is
        // updated.
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        // The parent turns the body into JSON first, and the database work below reads that
        // result.
        Response<JSONObject> responseObj = super.parseNetworkResponseUnpacked(response);
        String etag = response.headers.get("ETag");
        ContentValues section = AttendeeSectionQueries.getInstance(context).getSection(sectionLabel);
        String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        // Section rows are keyed per event, so the label "Speakers" in event "e1" becomes
        // "e1_Speakers".
        String sectionUuid = eventUuid + "_" + sectionLabel;
        JSONObject json = responseObj.result;
        // The database is touched only when no etag was sent or the returned ETag differs from the
        // stored one, ignoring case. Otherwise the stored rows stay as they are.
        if (TextUtils.isEmpty(this.etag) || !etag.equalsIgnoreCase(section.getAsString("ETAG"))) {
            if (!json.isNull("items")
                    && json.optJSONArray("items").length() > 0) {
                section.put("UUID", sectionUuid);
                section.put("URL", json.optString("URL"));
                section.put("ITEMS_COUNT", json.optString("count"));
                // The ETag is cleared before the attendees are inserted and only written back
                // after the insert succeeds. If the insert fails, no stored ETag matches the
                // server, so the next fetch rewrites the section.
                section.putNull("ETAG");
                AttendeeSectionQueries.getInstance(context).updateSection(section, false);
                JSONArray attendeesArray = json.optJSONArray("items");
                try {
                    AttendeeQueries.getInstance(null).insertAttendees(sectionUuid, sectionLabel, attendeesArray,
                            false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error, parsing stops without setting the ETag or notifying
                    // observers.
                    return responseObj;
                }
                section.put("ETAG", etag);
                AttendeeSectionQueries.getInstance(context).updateSection(section, true);
                UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(sectionLabel);
            } else if (!json.isNull("items")) {
                section.put("UUID", sectionUuid);
                section.put("EVENT_UUID", eventUuid);
                section.put("URL", json.optString("URL"));
                section.put("ITEMS_COUNT", 0);
                section.put("ETAG", etag);
                AttendeeQueries.getInstance(context).deleteAttendeesByLabel(sectionLabel, null);
                AttendeeSectionQueries.getInstance(context).updateSection(section, true);
                UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(sectionLabel);
                UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("sectionInfo");
            }
        }
        return responseObj;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    /**
     * Returns the etag sent with the request, not the one from the response.
     */
    public String getEtag() {
        return etag;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
