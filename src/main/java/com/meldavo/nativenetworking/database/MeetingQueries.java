/*
 * Writes meeting requests to the MEETING table and marks a meeting, together with its messages, as
 * read, notifying both the inbox key and the meeting's own key.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.user_database.UserDatabaseHelper;

public class MeetingQueries {

    private static MeetingQueries instance;
    private UserDatabaseHelper userDb;

    public MeetingQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    public static MeetingQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (MeetingQueries.class) {
                if (instance == null)
                    instance = new MeetingQueries(context);
            }
        }
        return instance;
    }

    /**
     * CONFLICT_REPLACE overwrites an existing row with the same key; insertWithOnConflict returns
     * -1 on error, so false means nothing was stored.
     */
    public boolean insertMeetingRequest(ContentValues cv) {
        long pk = userDb.getWritableDatabase().insertWithOnConflict("MEETING", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return (pk >= 0);
    }

    /**
     * Sets READ to 1 on the meeting's MESSAGES rows and on the MEETING row, both matched by the
     * same UUID argument, then notifies "allConversations" and the meeting UUID key.
     */
    public void markMeetingAsRead(String meetingUUID) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("READ", 1);
        String[] whereArgs = new String[]{String.valueOf(meetingUUID)};
        db.update("MESSAGES", cv, "MEETING_UUID=?", whereArgs);
        db.update("MEETING", cv, "UUID=?", whereArgs);
        userDb.notifyObserversOnUIThread("allConversations");
        userDb.notifyObserversOnUIThread(meetingUUID);
    }

}
