/*
 * Cursor loader for one section's attendees: loadCursor runs the section query with an optional
 * extra where clause. The observer is registered under the section label itself, so a
 * user-database notification on that label triggers a reload. Registration and unregistration use
 * the same key.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.MEGCursorLoader;

/**
 * Loads the attendees of one section (optionally filtered); reloads when the section label is
 * notified.
 */
public class SectionContentCursorLoader extends MEGCursorLoader {

	/**
	 * Also the observer key, so it must equal the label notified when this section's attendees
	 * change.
	 */
	private final String sectionLabel;
	private final String where;

	public SectionContentCursorLoader(Context context, String sectionLabel, String where) {
		super(context);
		this.sectionLabel = sectionLabel;
		this.where = where;
	}

	public String getSectionLabel() {
		return sectionLabel;
	}

	@Override
	protected void registerObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).registerContentObserver(sectionLabel, observer);
	}

	@Override
	public Cursor loadCursor() {
		return AttendeeQueries.getInstance(getContext()).getAttendeesWithSectionLabel(sectionLabel, where);
	}

	@Override
	protected void unregisterObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(sectionLabel, observer);
	}
}
