/*
 * Builds a Volley JSON request for the meetings endpoint of the configured API host and key,
 * sending the session token as a header. storeMeetings writes one MEETING row per meeting plus the
 * remote attendee's embedded profile, notifies observers of each meeting's uuid, then notifies the
 * all-meetings key once. All of this happens before the listener receives the response.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET meetings?event_uuid=... : the logged attendee's meetings of the current event, stored in
 * MEETING while the response is parsed.
 */
public class GetAllMeetingRequest extends JsonObjectRequest {

	private final Context context;

	public static Request<?> createRequest(Context context, JSONObject body, Response.Listener listener,
			Response.ErrorListener errorListener) {
		String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
		String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
		String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		String url = String.format("%s/v1/networks/%s/meetings?event_uuid=%s", apiHost, apiKey, eventUuid);
		GetAllMeetingRequest request = new GetAllMeetingRequest(context, url, body, listener, errorListener);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
		request.setHeaders(headers);
		return request;
	}

	@SuppressWarnings("unchecked")
	private GetAllMeetingRequest(Context context, String url, JSONObject body, Response.Listener listener,
			Response.ErrorListener errorListener) {
		super(url, body, listener, errorListener);
		this.context = context.getApplicationContext();
		// Caching is off, so each request reaches the server and stores fresh meetings.
		setShouldCache(false);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse networkResponse) {
		Response<JSONObject> response = super.parseNetworkResponseUnpacked(networkResponse);
		// Meetings are stored only when the body parsed; a body without a meetings array stores
		// nothing but still sends the all-meetings notification.
		if (response.result != null) {
			storeMeetings(context, response.result.optJSONArray("meetings"));
		}
		return response;
	}

	static void storeMeetings(Context context, JSONArray meetings) {
		Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
		String loggedUuid = loggedAttendee != null ? loggedAttendee.getUuid() : null;
		for (int i = 0; meetings != null && i < meetings.length(); i++) {
			JSONObject json = meetings.optJSONObject(i);
			if (json == null) {
				continue;
			}
			String initiatorUuid = json.optString("initiator_uuid");
			String inviteeUuid = json.optString("invitee_uuid");
			// A meeting counts as remotely initiated when the logged attendee is the invitee. With
			// no logged attendee, loggedUuid is null and equals returns false, so every meeting is
			// treated as initiated locally.
			boolean initiatedByRemote = inviteeUuid.equals(loggedUuid);
			Meeting meeting = new Meeting();
			meeting.setUuid(json.optString("uuid"));
			// Server times are seconds and are multiplied into milliseconds, e.g. 1500000000
			// becomes 1500000000000.
			meeting.setStartDate(json.optLong("start_time") * 1000);
			meeting.setEndDate(json.optLong("end_time") * 1000);
			meeting.setInitiatedByRemoteAttendee(initiatedByRemote);
			// The remote attendee is the other party: the initiator of an invitation received, or
			// the invitee of one sent.
			meeting.setRemoteAttendeeUuid(initiatedByRemote ? initiatorUuid : inviteeUuid);
			// The status text goes through statusToInt, so an unknown value is stored as
			// requested.
			meeting.setStatus(Meeting.statusToInt(json.optString("status")));
			// A JSON null location is stored as null rather than as text.
			meeting.setLocation(json.isNull("location") ? null : json.optString("location"));
			// read is never set on this object, so the row is written with READ 0.
			MeetingQueries.getInstance(context).insertMeetingRequest(meeting.toContentValues());
			JSONObject remote = json.optJSONObject(initiatedByRemote ? "initiator" : "invitee");
			if (remote != null) {
				try {
					// The embedded profile is stored without an ETag; a parse or insert error is
					// logged and the meeting row is kept.
					AttendeeQueries.getInstance(context).insertAttendee(Attendee.attendeeFromJSON(remote, null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(meeting.getUuid());
		}
		UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(UserDatabaseHelper.ALL_MEETINGS_OBSERVER);
	}
}
