/*
 * Cursor loader over the ATTENDEE_SECTIONS rows of the current event. The observer uses the shared
 * section-info key, so any notification there reloads the list.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.MEGCursorLoader;

/**
 * Loads the attendee sections of the current event in display order; reloads on "sectionInfo".
 */
public class SectionInfoCursorLoader extends MEGCursorLoader {

	public SectionInfoCursorLoader(Context context) {
		super(context);
	}

	@Override
	protected void registerObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).registerContentObserver(UserDatabaseHelper.SECTION_INFO_OBSERVER, observer);
	}

	@Override
	public Cursor loadCursor() {
		// The current event is read on each load, so a reload after switching events returns the
		// new event's sections.
		String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		// String.valueOf turns a null uuid into the text null, and sqlEscapeString wraps the value
		// in single quotes and doubles any quote inside it, e.g. abc becomes 'abc'.
		return UserDatabaseHelper.getInstance(getContext()).query("ATTENDEE_SECTIONS",
				"WHERE EVENT_UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(eventUuid)) + " ORDER BY DISPLAY_ORDER");
	}

	@Override
	protected void unregisterObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(UserDatabaseHelper.SECTION_INFO_OBSERVER, observer);
	}
}
