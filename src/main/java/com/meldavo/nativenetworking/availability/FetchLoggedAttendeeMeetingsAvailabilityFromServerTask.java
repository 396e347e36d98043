/*
 * Fetches the logged attendee's meeting availability for the current event off the UI thread and
 * reports the outcome as a broadcast. doInBackground sends an authenticated GET through
 * NetworkingHttp. onPostExecute, back on the UI thread, picks one of four broadcast actions from
 * the status.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.communication.NetworkingHttp;

/**
 * GET availability?event_uuid=... : the event time spans, the meeting interval and the logged
 * attendee's blocked spans. The JSON text goes out in BROADCAST_PARAM_RESULT.
 */
public class FetchLoggedAttendeeMeetingsAvailabilityFromServerTask extends AsyncTask<Void, Void, NetworkingHttp.Result> {

	private final Context context;

	public FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(Context context) {
		this.context = context;
	}

	@Override
	protected NetworkingHttp.Result doInBackground(Void... params) {
		String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		return NetworkingHttp.request(context, "GET", "availability?event_uuid=" + eventUuid, null, true);
	}

	@Override
	protected void onPostExecute(NetworkingHttp.Result response) {
		Intent intent;
		// Success needs both a 200 and a parsed body. A 200 without JSON, any other status, and
		// the -1 of a failed request all end in the failure broadcast, while 401 and 403 get their
		// own actions.
		if (response.status == 200 && response.json != null) {
			intent = new Intent(NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER);
			intent.putExtra(NetworkingConstants.BROADCAST_PARAM_RESULT, response.json.toString());
		} else if (response.status == 401) {
			intent = new Intent(NetworkingConstants.BROADCAST_SESSION_TOKEN_INVALID);
		} else if (response.status == 403) {
			intent = new Intent(NetworkingConstants.BROADCAST_ATTENDEE_NOT_ACTIVATED);
		} else {
			intent = new Intent(NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE);
		}
		context.sendBroadcast(intent);
	}
}
