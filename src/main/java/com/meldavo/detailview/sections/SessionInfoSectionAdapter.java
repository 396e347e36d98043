/*
 * Renders a session's time range and duration as a single row built from the cursor's first row.
 * getView copies that row into ContentValues and hands it to configureSessionDetails. That method
 * fills the time and duration views only when the view exists and both start and end epoch strings
 * are non-empty; otherwise the views are left as the layout inflated them.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.DateTimeUtils;

import java.util.Calendar;

public class SessionInfoSectionAdapter extends MegCursorAdapter {
	Context context;
	int layout;
	String meglink;
	
	public SessionInfoSectionAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		this.context = context;
		this.layout = layout;
	}
	
	public void setMeglink(final String meglink) {
		this.meglink = meglink;
	}

	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		// The count is 1 whenever the cursor has rows, but getView also skips a closed cursor and
		// then returns the bare inflated layout.
		return ((cursor != null) && (cursor.getCount() > 0)) ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call and convertView is ignored.
		View view = inflater.inflate(layout, null);
		final Cursor cursor = getCursor();
		if ((cursor != null) && (!cursor.isClosed()) && (cursor.getCount() > 0)) {
			if (cursor.moveToFirst()) {
				final ContentValues entityValues = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor,
						entityValues);
				
				configureSessionDetails(view, entityValues);
			}
		}
		return view;
	}
	
	private void configureSessionDetails(final View parent,
			final ContentValues entityValues) {

		String startTimeEpoch,
			endTimeEpoch;

		startTimeEpoch = entityValues
				.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
		endTimeEpoch = entityValues
				.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);

		TextView timeTextView = (TextView) parent.findViewById(R.id.time);
		if ((timeTextView != null) && (!TextUtils.isEmpty(startTimeEpoch))
				&& (!TextUtils.isEmpty(endTimeEpoch))) {
			Calendar startTime = DateTimeUtils
					.parseDatabaseTimeToCalendar(startTimeEpoch);
			Calendar endTime = DateTimeUtils
					.parseDatabaseTimeToCalendar(endTimeEpoch);
			String timeLabel = LocalizationManager
					.getString("meg_time") + ": ";
			CharSequence sessionTime;
			CharSequence pattern;

			// Follows the device's 12/24-hour setting. For example, "hh:mm a" gives "09:00 AM -
			// 10:30 AM", while "kk:mm" in Android's DateFormat counts hours 1-24, so midnight
			// shows as 24:00.
			if (DateTimeUtils.is12HoursFormat(context)) {
				pattern = "hh:mm a";
			} else {
				pattern = "kk:mm";
			}

			sessionTime = DateFormat.format(pattern, startTime) + " - "
					+ DateFormat.format(pattern, endTime);

			timeTextView.setVisibility(View.VISIBLE);
			// The text is the localized label plus the range, e.g. label "Time" yields "Time:
			// 09:00 - 10:30".
			timeTextView.setText(timeLabel + sessionTime);
		}

		TextView durationTextView = (TextView) parent
				.findViewById(R.id.duration);
		if ((durationTextView != null) && (!TextUtils.isEmpty(startTimeEpoch))
				&& (!TextUtils.isEmpty(endTimeEpoch))) {

			// Epoch values are in milliseconds; duration is shown in minutes
			CharSequence duration = String.valueOf((Long
					.parseLong(endTimeEpoch) - Long.parseLong(startTimeEpoch)) / (1000 * 60));

			// Integer division truncates. A difference of 5,400,000 ms shows 90, and 119,999 ms
			// shows 1. Non-numeric epoch strings make Long.parseLong throw NumberFormatException.
			durationTextView.setVisibility(View.VISIBLE);
			durationTextView.setText(LocalizationManager
					.getString("duration")
					+ ": "
					+ duration
					+ " "
					+ LocalizationManager.getString("mins"));
		}
	}
}
