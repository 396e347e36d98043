/*
 * Binds each cursor row, which carries both meeting and attendee columns, into a meetings list
 * item. Each bind reads a Meeting and an Attendee from the same row and fills the texts. It loads
 * the avatar only after setImageLoader has been called. formatTimeSpan is shared with the detail
 * screen.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.Utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Meetings list rows: the remote attendee, the time span, the location and the status.
 */
public class MeetingsAdapter extends CursorAdapter {

	/**
	 * Optional; while null, bindView skips the avatar.
	 */
	private ImageLoader imageLoader;

	public MeetingsAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.nn_list_item_meeting, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Meeting meeting = Meeting.meetingFromCursor(cursor);
		Attendee attendee = Attendee.attendeeFromCursor(cursor);
		((TextView) view.findViewById(R.id.txtVwMeetingAttendee)).setText(attendee.getFullName());
		((TextView) view.findViewById(R.id.txtVwMeetingTime)).setText(formatTimeSpan(meeting));
		((TextView) view.findViewById(R.id.txtVwMeetingLocation)).setText(meeting.getLocation());
		((TextView) view.findViewById(R.id.txtVwMeetingStatus)).setText(
				LocalizationManager.getString("meeting_status_" + meeting.getStatusString()));
		if (imageLoader != null) {
			Utils.setupItemImageUrlWithPlaceHolder(imageLoader, (NetworkImageView) view.findViewById(R.id.image),
					attendee.getInitials(), attendee.getTableImageUrl(), 19);
		}
	}

	/**
	 * Gives "<medium date> <short start time> - <short end time>" in the default locale and time
	 * zone. The end date is not printed, so a meeting ending on a later day shows only its start
	 * day.
	 */
	static String formatTimeSpan(Meeting meeting) {
		DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
		DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
		return day.format(new Date(meeting.getStartDate())) + " " + time.format(new Date(meeting.getStartDate())) + " - "
				+ time.format(new Date(meeting.getEndDate()));
	}
}
