/*
 * Runs one background GET for a single attendee. On a 200 with a JSON body it parses the profile
 * together with the response ETag and writes it through AttendeeQueries. Any other status, or a
 * parse or store failure, leaves the database unchanged and reports nothing to the caller.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.Context;
import android.os.AsyncTask;

import com.meldavo.nativenetworking.communication.NetworkingHttp;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;

/**
 * GET attendees/{uuid}: the full profile of one attendee, stored in ATTENDEES (the attendee's
 * observer reloads the detail screen).
 */
public class FetchAttendeeDetailsFromServerTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final String attendeeUuid;

	public FetchAttendeeDetailsFromServerTask(Context context, String attendeeUuid) {
		// Keeps the application context, so the task does not hold an activity that may finish
		// before the request completes.
		this.context = context.getApplicationContext();
		this.attendeeUuid = attendeeUuid;
	}

	@Override
	protected Void doInBackground(Void... params) {
		NetworkingHttp.Result response = NetworkingHttp.request(context, "GET", "attendees/" + attendeeUuid, null, true);
		if (response.status == 200 && response.json != null) {
			try {
				Attendee attendee = Attendee.attendeeFromJSON(response.json, response.etag);
				AttendeeQueries.getInstance(context).insertOrReplaceFullAttendee(attendee, null, true);
			} catch (Exception e) {
				// Parse and store errors are only logged.
				e.printStackTrace();
			}
		}
		return null;
	}
}
