/*
 * Runs one sync at a time, using a count of in-flight Volley requests as the busy flag. sync sends
 * the section list request and sets the count to one; the sections listener swaps that one for one
 * request per section, and each content response or error lowers the count by one. sync does
 * nothing until the count is back to zero. Every change to the count happens under the instance
 * lock, and each content request carries the section's stored ETAG.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the attendee sections of the current event and then each section's attendees into the
 * user database, without any screen. A run already in progress is not started again.
 */
public class AttendeesSyncManager implements Response.ErrorListener {

	private static AttendeesSyncManager instance;

	private final Context context;
	private int pendingRequests;

	private AttendeesSyncManager(Context context) {
		this.context = context;
	}

	public static synchronized AttendeesSyncManager getInstance(Context context) {
		if (instance == null) {
			// Holds the application context, since the singleton outlives any activity.
			instance = new AttendeesSyncManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void sync() {
		if (pendingRequests > 0) {
			return;
		}
		pendingRequests = 1;
		VolleyNetworkQueue.getInstance(context).sendJSONRequest(AttendeeInfoRequest.newRequest(context, sectionsListener, this));
	}

	private final Response.Listener<JSONArray> sectionsListener = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(Request<JSONArray> request, JSONArray sections, Response<JSONArray> response) {
			synchronized (AttendeesSyncManager.this) {
				// Decrements for the list response before adding one per section; for example, 4
				// sections leave the count at 4, and sync stays blocked until all 4 answer.
				pendingRequests--;
				for (int i = 0; sections != null && i < sections.length(); i++) {
					JSONObject section = sections.optJSONObject(i);
					if (section == null) {
						continue;
					}
					String label = section.optString("label");
					String etag = AttendeeSectionQueries.getInstance(context).getSection(label).getAsString("ETAG");
					pendingRequests++;
					VolleyNetworkQueue.getInstance(context).sendJSONRequest(
							AttendeeSectionContentRequest.newRequest(context, label, etag, sectionContentListener, AttendeesSyncManager.this));
				}
			}
		}
	};

	private final Response.Listener<JSONObject> sectionContentListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(Request<JSONObject> request, JSONObject content, Response<JSONObject> response) {
			synchronized (AttendeesSyncManager.this) {
				pendingRequests--;
			}
		}
	};

	@Override
	public synchronized void onErrorResponse(Request request, VolleyError error) {
		pendingRequests--;
	}
}
