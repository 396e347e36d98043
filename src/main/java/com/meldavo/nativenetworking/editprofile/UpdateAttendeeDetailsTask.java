/*
 * Sends the edited profile as a PUT on a background thread and maps the HTTP status to an update
 * result. That result is broadcast on the main thread for any registered receiver; nothing is
 * handed back to the caller directly.
 */
package com.meldavo.nativenetworking.editprofile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingConstants.AttendeeDetailsUpdateResult;
import com.meldavo.nativenetworking.communication.NetworkingHttp;

import org.json.JSONObject;

/**
 * PUT me with the edited profile fields (the keys of the /me body).
 */
public class UpdateAttendeeDetailsTask extends AsyncTask<Void, Void, AttendeeDetailsUpdateResult> {

	private final Context context;
	private final JSONObject details;

	public UpdateAttendeeDetailsTask(Context context, JSONObject details) {
		this.context = context;
		this.details = details;
	}

	@Override
	protected AttendeeDetailsUpdateResult doInBackground(Void... params) {
		// Only the status is used; any response body is ignored.
		int status = NetworkingHttp.request(context, "PUT", "me", details, true).status;
		if (status == 200) {
			return AttendeeDetailsUpdateResult.AttendeeDetailsUpdateSucceeded;
		} else if (status == 401) {
			return AttendeeDetailsUpdateResult.SessionTokenInvalid;
		}
		// Any status other than 200 or 401, e.g. 500, is reported as RequestFailed.
		return AttendeeDetailsUpdateResult.RequestFailed;
	}

	@Override
	protected void onPostExecute(AttendeeDetailsUpdateResult result) {
		// The broadcast goes out for every outcome, failures included, so listeners waiting on the
		// update always hear back.
		Intent intent = new Intent(NetworkingConstants.BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED);
		intent.putExtra(NetworkingConstants.BROADCAST_PARAM_RESULT, result);
		context.sendBroadcast(intent);
	}
}
