package com.meldavo.listview;

import android.content.Context;

import com.meldavo.utils.DateTimeUtils;

/** A day of the sessions date selector; its label is the day's formatted date. */
public class DateSpinnerItem {

	private final long millis;
	private final String date;

	public DateSpinnerItem(Context context, long millis) {
		this.millis = millis;
		// The label is formatted once, at construction. toString returns it, so a spinner adapter
		// shows it.
		this.date = DateTimeUtils.getFormattedDate(context, millis);
	}

	public long getMillis() {
		return millis;
	}

	public String getDate() {
		return date;
	}

	@Override
	public String toString() {
		return date;
	}
}
