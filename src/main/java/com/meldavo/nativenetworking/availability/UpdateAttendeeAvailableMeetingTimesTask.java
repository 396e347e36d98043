/*
 * Sends the logged attendee's blocked time spans for the current event to the server on a
 * background thread and broadcasts the outcome. doInBackground wraps the given array in a JSON
 * body, issues an authenticated PUT through NetworkingHttp and maps the status to a result.
 * onPostExecute puts that result in one finish broadcast.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult;
import com.meldavo.nativenetworking.communication.NetworkingHttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PUT availability?event_uuid=... {"blocked_time_spans": [{"start_time","end_time"}]} (seconds).
 */
public class UpdateAttendeeAvailableMeetingTimesTask extends AsyncTask<Void, Void, AttendeeAvailableMeetingTimesUpdateResult> {

	private final Context context;
	private final JSONArray blockedTimeSpans;

	public UpdateAttendeeAvailableMeetingTimesTask(Context context, JSONArray blockedTimeSpans) {
		this.context = context;
		this.blockedTimeSpans = blockedTimeSpans;
	}

	@Override
	protected AttendeeAvailableMeetingTimesUpdateResult doInBackground(Void... params) {
		JSONObject body = new JSONObject();
		try {
			body.put(NetworkingConstants.AVAILABLE_TIMES_BLOCKED_TIME_SPANS, blockedTimeSpans);
		} catch (JSONException e) {
			// A body that cannot be built fails the task without any request being sent.
			return AttendeeAvailableMeetingTimesUpdateResult.RequestFailed;
		}
		String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		int status = NetworkingHttp.request(context, "PUT", "availability?event_uuid=" + eventUuid, body, true).status;
		// Only 200 and 401 are told apart; 403, other errors and the -1 of a failed request all
		// become RequestFailed.
		if (status == 200) {
			return AttendeeAvailableMeetingTimesUpdateResult.AttendeeAvailableMeetingTimesUpdateSucceeded;
		} else if (status == 401) {
			return AttendeeAvailableMeetingTimesUpdateResult.SessionTokenInvalid;
		}
		return AttendeeAvailableMeetingTimesUpdateResult.RequestFailed;
	}

	@Override
	protected void onPostExecute(AttendeeAvailableMeetingTimesUpdateResult result) {
		Intent intent = new Intent(NetworkingConstants.BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED);
		// The enum travels as a Serializable extra under BROADCAST_PARAM_RESULT.
		intent.putExtra(NetworkingConstants.BROADCAST_PARAM_RESULT, result);
		context.sendBroadcast(intent);
	}
}
