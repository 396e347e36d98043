/*
 * Builds one SQL query over MEETING left-joined with ATTENDEES, filtered by uuid when one is
 * given. It registers its content observer under a key matching that filter. Both observer methods
 * derive the key from the final field, so unregister removes what register added.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.MEGCursorLoader;

/**
 * Loads the meetings (or one meeting) joined with the remote attendee, ordered by start time.
 * MEETING has no _id, so the rowid is aliased for CursorAdapter.
 */
public class MeetingLoader extends MEGCursorLoader {

	private final String meetingUuid;

	public MeetingLoader(Context context, String meetingUuid) {
		super(context);
		this.meetingUuid = meetingUuid;
	}

	private String observerKey() {
		// A null uuid means the full list, observed under the shared all-meetings key.
		return meetingUuid != null ? meetingUuid : UserDatabaseHelper.ALL_MEETINGS_OBSERVER;
	}

	@Override
	protected void registerObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).registerContentObserver(observerKey(), observer);
	}

	@Override
	public Cursor loadCursor() {
		// LEFT JOIN keeps a meeting whose attendee row is absent, with the attendee columns null.
		String query = "SELECT MEETING.rowid AS _id, MEETING.*, ATTENDEES.FULL_NAME, ATTENDEES.FIRST_NAME, ATTENDEES.LAST_NAME,"
				+ " ATTENDEES.POSITION, ATTENDEES.COMPANY, ATTENDEES.TABLE_IMAGE_URL"
				+ " FROM MEETING LEFT JOIN ATTENDEES ON MEETING.REMOTE_ATTENDEE_UUID=ATTENDEES.UUID";
		if (meetingUuid != null) {
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
			query += " WHERE MEETING.UUID=" + DatabaseUtils.sqlEscapeString(meetingUuid);
		}
		// The cast sorts numeric strings by value: "900" comes before "1000", which text ordering
		// would reverse.
		query += " ORDER BY CAST(MEETING.START_DATE AS INTEGER)";
		return UserDatabaseHelper.getInstance(getContext()).rawQuery(query);
	}

	@Override
	protected void unregisterObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(observerKey(), observer);
	}
}
