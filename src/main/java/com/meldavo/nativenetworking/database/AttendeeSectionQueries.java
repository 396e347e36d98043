/*
 * Stores the current event's attendee sections in ATTENDEE_SECTIONS and reads one back by label.
 * insertAttendeeSections turns a JSON list into rows whose key combines the event UUID and label,
 * with the list position as DISPLAY_ORDER, then notifies "sectionInfo" observers. updateSection
 * writes prepared values, and getSection reads them back for the current event.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.user_database.UserDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeSectionQueries {

    private static AttendeeSectionQueries instance;

    /**
     * Column definitions for ATTENDEE_SECTIONS; the UUID definition declares ON CONFLICT REPLACE
     * for a duplicate key.
     */
    public static final String[] columns =
            {
                    "_id INTEGER",
                    "UUID TEXT PRIMARY KEY NOT NULL ON CONFLICT REPLACE",
                    "LABEL TEXT",
                    "EVENT_UUID TEXT",
                    "DISPLAY_ORDER INTEGER",
                    "ITEMS_COUNT INTEGER",
                    "URL TEXT",
                    "ETAG TEXT",
                    "ITEMS_FETCHED INTEGER"
            };

    private UserDatabaseHelper userDb;

    public AttendeeSectionQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    public static AttendeeSectionQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (AttendeeSectionQueries.class) {
                if (instance == null)
                    instance = new AttendeeSectionQueries(context);
            }
        }
        return instance;
    }

    /**
     * The array position becomes DISPLAY_ORDER, so the first section gets 0. The UUID joins event
     * and label: event "e1" with label "Speakers" gives "e1_Speakers". Importing the same label
     * again for that event therefore targets the same key, while the same label in another event
     * gets its own row.
     */
    public void insertAttendeeSections(JSONArray attendeeSections) {
        String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        for (int i = 0; i < attendeeSections.length(); i++) {
            JSONObject s = attendeeSections.optJSONObject(i);
            ContentValues cv = getSectionContentValues(s);
            cv.put("DISPLAY_ORDER", i);
            cv.put("EVENT_UUID", eventUuid);
            String label = cv.getAsString("LABEL");
            cv.put("UUID", eventUuid + "_" + label);
            userDb.insertOrReplace("ATTENDEE_SECTIONS", cv);
        }
        userDb.notifyObserversOnUIThread("sectionInfo");
    }

    public void updateSection(ContentValues sectionContentValues, boolean notifyObservers) {
        userDb.insertOrReplace("ATTENDEE_SECTIONS", sectionContentValues);
        if (notifyObservers)
            userDb.notifyObserversOnUIThread("sectionInfo");
    }

    /**
     * Matches on both the label and the current event UUID; it starts from an empty ContentValues,
     * which is returned unchanged when no row matches.
     */
    public ContentValues getSection(String sectionLabel) {
        SQLiteDatabase db = userDb.getReadableDatabase();
        String table = "ATTENDEE_SECTIONS";
        String[] columns = null;
        String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        String selection = "LABEL=? AND EVENT_UUID=?";
        String[] selectionArgs = new String[]{String.valueOf(sectionLabel), String.valueOf(eventUuid)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        ContentValues contentValues = new ContentValues();
        if (cursor != null && cursor.moveToFirst()) {
            contentValues = userDb.getContentValuesFromCursor(cursor);
        }
        if (cursor != null)
            cursor.close();
        return contentValues;
    }

    /**
     * optString yields an empty string for a missing key, so absent fields are stored as "" rather
     * than null; ITEMS_COUNT takes the string form of "count".
     */
    private ContentValues getSectionContentValues(JSONObject section) {
        ContentValues cv = new ContentValues();
        cv.put("LABEL", section.optString("label"));
        cv.put("ITEMS_COUNT", section.optString("count"));
        cv.put("URL", section.optString("url"));
        return cv;
    }

}
