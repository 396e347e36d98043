/*
 * Runs one meeting API call off the main thread and reports the outcome in a toast. The factories
 * set the method, path and JSON body. doInBackground sends it through NetworkingHttp and, on
 * success, stores the returned meeting. onPostExecute picks the toast text.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.communication.NetworkingHttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meeting calls of the networking API: POST meetings {"event_uuid","invitee_uuid"} asks another
 * attendee for a meeting (the server picks the first slot both have free); PUT meetings/{uuid}
 * {"status"} accepts, declines or cancels one. The meeting returned is stored in MEETING.
 */
public class MeetingRequestTask extends AsyncTask<Void, Void, Boolean> {

	private final Context context;
	private final String method;
	private final String path;
	/**
	 * Filled by the factory before the task is returned; a JSONException there is only printed,
	 * leaving that key out of the request.
	 */
	private final JSONObject body = new JSONObject();

	public static MeetingRequestTask requestMeeting(Context context, String inviteeUuid) {
		MeetingRequestTask task = new MeetingRequestTask(context, "POST", "meetings");
		try {
			task.body.put("event_uuid", EventsManager.getInstance().getCurrentEvent().getUuid());
			task.body.put("invitee_uuid", inviteeUuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return task;
	}

	public static MeetingRequestTask updateStatus(Context context, String meetingUuid, int status) {
		MeetingRequestTask task = new MeetingRequestTask(context, "PUT", "meetings/" + meetingUuid);
		try {
			task.body.put("status", Meeting.statusToString(status));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return task;
	}

	private MeetingRequestTask(Context context, String method, String path) {
		// The application context, so the task holds no reference to the calling activity while it
		// runs.
		this.context = context.getApplicationContext();
		this.method = method;
		this.path = path;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		NetworkingHttp.Result response = NetworkingHttp.request(context, method, path, body, true);
		// Only 200 or 201 with a parsed JSON body counts as success; anything else is reported as
		// failure and nothing is stored.
		if ((response.status == 200 || response.status == 201) && response.json != null) {
			// The single meeting object is wrapped in a one-element array so the bulk store can
			// take it.
			GetAllMeetingRequest.storeMeetings(context, new JSONArray().put(response.json));
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		// Success texts differ by method: POST is a new request, PUT a status change.
		Toast.makeText(context, LocalizationManager.getString(succeeded
				? ("POST".equals(method) ? "meeting_request_sent" : "meeting_status_updated")
				: "error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
	}
}
