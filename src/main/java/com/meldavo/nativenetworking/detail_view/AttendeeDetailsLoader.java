/*
 * Loads the ATTENDEES row for one attendee UUID as a cursor, and registers for the user database
 * helper's change notifications under that same UUID so the loader hears only about that attendee.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.MEGCursorLoader;

public class AttendeeDetailsLoader extends MEGCursorLoader {
    private String attendeeUuid;

    public AttendeeDetailsLoader(Context context, String attendeeUuid) {
        super(context);
        this.attendeeUuid = attendeeUuid;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(this.getContext()).registerContentObserver(attendeeUuid, observer);
    }

    @Override
    public Cursor loadCursor() {
        // Quotes in the UUID are doubled so the value stays inside the SQL string literal
        String where = " WHERE " + "UUID" + "='" + String.valueOf(this.attendeeUuid).replace("'", "''") + "'";
        Cursor cursor = UserDatabaseHelper.getInstance(this.getContext()).query("ATTENDEES", where);
        return cursor;
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(this.getContext()).unregisterContentObserver(attendeeUuid, observer);
    }
}
