/*
 * Keeps attendee rows in the ATTENDEES table and links them to sections through
 * ATTENDEE_SECTION_ATTENDEES. Sections are filtered by the current event from EventsManager.
 * Section pages arrive as JSON through insertAttendees. It upserts list-level values marked
 * DETAILS_FETCHED 0, then deletes the section's attendees that are missing from the page. Full
 * profiles go through the full-value builder, which marks DETAILS_FETCHED 1. Reads return one
 * Attendee by UUID or a name-sorted cursor of a section's attendees, and writes that callers ask
 * to announce notify userDb observers keyed by attendee UUID, section label or "allConversations".
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.user_database.UserDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeQueries {

    private static AttendeeQueries instance;

    /**
     * Column definitions for ATTENDEES as name and SQL type pairs; UUID is the primary key, and
     * DETAILS_FETCHED records which value builder last wrote the row.
     */
    public static final String[] columns =
            {
                    "_id INTEGER",
                    "UUID TEXT PRIMARY KEY",
                    "TITLE TEXT",
                    "FULL_NAME TEXT",
                    "FIRST_NAME TEXT",
                    "LAST_NAME TEXT",
                    "COMPANY TEXT",
                    "POSITION TEXT",
                    "TAGS TEXT",
                    "URL TEXT",
                    "TABLE_IMAGE_URL TEXT",
                    "IMAGE_URL TEXT",
                    "DETAIL_IMAGE_URL TEXT",
                    "ABOUT_ME TEXT",
                    "ABOUT_MY_COMPANY TEXT",
                    "PHONE TEXT",
                    "EMAIL TEXT",
                    "WEBSITES TEXT",
                    "TWITTER TEXT",
                    "XING TEXT",
                    "LINKEDIN TEXT",
                    "ETAG TEXT",
                    "DETAILS_FETCHED INTEGER"
            };

    private UserDatabaseHelper userDb;

    public AttendeeQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    /**
     * Lazily creates the shared instance under a class lock; once it exists, the Context passed in
     * later calls is ignored.
     */
    public static AttendeeQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (AttendeeQueries.class) {
                if (instance == null)
                    instance = new AttendeeQueries(context);
            }
        }
        return instance;
    }

    /**
     * Returns null when no row matches; the UUID is quoted with sqlEscapeString, and a null uuid
     * becomes the text "null" through String.valueOf.
     */
    public Attendee getAttendee(String uuid) {
        String where = " WHERE UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(uuid));
        Attendee attendee = null;
        Cursor cursor = userDb.query("ATTENDEES", where);
        if (cursor != null && cursor.moveToFirst()) {
            attendee = Attendee.attendeeFromCursor(cursor);
        }
        if (cursor != null)
            cursor.close();
        return attendee;
    }

    /**
     * The where text is passed with no arguments, and SQLiteDatabase.delete with a null where
     * removes every row; returns true when at least one row was deleted.
     */
    public boolean deleteAttendees(String where) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        int result = db.delete("ATTENDEES", where, null);
        return (result > 0);
    }

    /**
     * Deletes attendees linked to any section with this label in the current event, keeping those
     * whose UUID appears in attendeeUuids. That argument is a comma-separated list of already
     * quoted SQL strings such as 'a','b'. A null list removes every attendee of the section.
     */
    public boolean deleteAttendeesByLabel(String label, String attendeeUuids) {
        String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        String where = "UUID IN ";
        where += "(SELECT ATTENDEE_UUID FROM ATTENDEE_SECTION_ATTENDEES WHERE ATTENDEE_SECTION_UUID IN ";
        where += "(SELECT UUID FROM ATTENDEE_SECTIONS WHERE LABEL=? AND EVENT_UUID=?)";
        if (attendeeUuids != null) {
            where += "AND UUID NOT IN (" + attendeeUuids + ")";
        }
        where += ");";
        SQLiteDatabase db = userDb.getWritableDatabase();
        // The label and the event UUID bind, in that order, to the two placeholders in the inner
        // ATTENDEE_SECTIONS query.
        int result = db.delete("ATTENDEES", where, new String[]{String.valueOf(label), String.valueOf(eventUuid)});
        if (result > 0) {
            return true;
        }
        return false;
    }

    /**
     * Each element becomes partial values and is upserted with a link to attendeeSectionUuid, and
     * the escaped UUIDs are collected. A page with UUIDs a and b builds 'a','b' once the trailing
     * comma is removed, and every other attendee of sectionLabel is then deleted. An empty array
     * skips the delete, so stored attendees stay. With notifyObserver true, each attendee's UUID
     * key is notified, then the section label key.
     */
    public void insertAttendees(String attendeeSectionUuid, String sectionLabel, JSONArray jsonArray, boolean notifyObserver) throws JSONException {
        userDb.getWritableDatabase();
        StringBuilder addedAttendees = new StringBuilder();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            Attendee attendee = Attendee.attendeeFromJSON(obj, null);
            ContentValues cv = getContentValuesFromPartialAttendee(attendee);
            insertOrReplaceAttendee(cv, attendeeSectionUuid, notifyObserver);
            // Escaped here so the list can be spliced straight into the NOT IN clause of
            // deleteAttendeesByLabel.
            addedAttendees.append(DatabaseUtils.sqlEscapeString(String.valueOf(attendee.getUuid()))).append(',');
        }
        if (addedAttendees.length() > 0) {
            addedAttendees.deleteCharAt(addedAttendees.length() - 1);
            deleteAttendeesByLabel(sectionLabel, addedAttendees.toString());
        }
        if (notifyObserver)
            userDb.notifyObserversOnUIThread(sectionLabel);
    }

    public void insertOrReplaceFullAttendee(Attendee attendee, String attendeeSectionUuid, boolean notifyObservers) {
        insertOrReplaceAttendee(getContentValuesFromFullAttendee(attendee), attendeeSectionUuid, notifyObservers);
    }

    /**
     * Writes the attendee row first. When both the attendee UUID and the section UUID are
     * non-empty, it also writes a link row tying them together; without that link the attendee
     * never appears in getAttendeesWithSectionLabel. Observers are notified under the attendee's
     * UUID.
     */
    public void insertOrReplaceAttendee(ContentValues cv, String attendeeSectionUuid, boolean notifyObservers) {
        String attendeeUuid = cv.getAsString("UUID");
        userDb.insertOrReplace("ATTENDEES", cv);
        if (!TextUtils.isEmpty(attendeeUuid) && !TextUtils.isEmpty(attendeeSectionUuid)) {
            ContentValues cvAttendeeSectionAttendees = new ContentValues();
            cvAttendeeSectionAttendees.put("ATTENDEE_UUID", attendeeUuid);
            cvAttendeeSectionAttendees.put("ATTENDEE_SECTION_UUID", attendeeSectionUuid);
            userDb.insertOrReplace("ATTENDEE_SECTION_ATTENDEES", cvAttendeeSectionAttendees);
        }
        if (notifyObservers)
            userDb.notifyObserversOnUIThread(cv.getAsString("UUID"));
    }

    /**
     * db.insert returns -1 on failure, so false means nothing was written; only a successful
     * insert notifies the "allConversations" key.
     */
    public boolean insertAttendee(Attendee attendee) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        ContentValues cv = getContentValuesFromFullAttendee(attendee);
        long id = db.insert("ATTENDEES", null, cv);
        if (id == -1) {
            return false;
        } else {
            userDb.notifyObserversOnUIThread("allConversations");
            return true;
        }
    }

    /**
     * True when at least one row with the attendee's UUID was updated; no observers are notified
     * here.
     */
    public boolean updateAttendee(Attendee attendee) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        ContentValues cv = getContentValuesFromFullAttendee(attendee);
        int result = db.update("ATTENDEES", cv, "UUID = ? ", new String[]{attendee.getUuid()});
        if (result == 0) {
            return false;
        }
        return true;
    }

    /**
     * Tries an update first and falls back to an insert when no row matched, so observers hear
     * about the change only on the insert path.
     */
    public boolean insertOrUpdateAttendee(Attendee attendee) {
        boolean updated = updateAttendee(attendee);
        if (updated == false) {
            updated = insertAttendee(attendee);
        }
        return updated;
    }

    /**
     * The extra where is wrapped in parentheses so an OR inside it cannot widen results beyond the
     * label and current-event filter. Rows sort by last name, then first name, then UUID as a
     * tie-break for equal names, each with LOCALIZED collation.
     */
    public Cursor getAttendeesWithSectionLabel(String label, String where) {
        String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        String rawQuery = "SELECT ATTENDEES.* FROM ATTENDEES INNER JOIN ATTENDEE_SECTION_ATTENDEES ON ";
        rawQuery += "ATTENDEES.UUID=ATTENDEE_SECTION_ATTENDEES.ATTENDEE_UUID INNER JOIN ATTENDEE_SECTIONS ON ";
        rawQuery += "ATTENDEE_SECTION_ATTENDEES.ATTENDEE_SECTION_UUID=ATTENDEE_SECTIONS.UUID WHERE ";
        rawQuery += "ATTENDEE_SECTIONS.LABEL=" + DatabaseUtils.sqlEscapeString(String.valueOf(label))
                + " AND ATTENDEE_SECTIONS.EVENT_UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(eventUuid));
        if (!TextUtils.isEmpty(where)) {
            rawQuery += " AND (";
            rawQuery += where;
            rawQuery += ")";
        }

        rawQuery += " ORDER BY";
        // No space is added after ORDER BY because attendeeOrderSubQuery starts each column with
        // one.
        rawQuery += attendeeOrderSubQuery(new String[] {"LAST_NAME", "FIRST_NAME", "UUID"});
        return userDb.rawQuery(rawQuery);
    }

    /**
     * Same lookup as getAttendee but through a raw SELECT *; returns null when the UUID is not
     * found.
     */
    public Attendee retrieveAttendeeWithDetails(String attendeeUuid) {
        Attendee attendee = null;
        String queryString = String.format("SELECT * FROM ATTENDEES WHERE UUID = %s",
                DatabaseUtils.sqlEscapeString(String.valueOf(attendeeUuid)));
        Cursor attendeeCursor = userDb.rawQuery(queryString);
        if (attendeeCursor != null && attendeeCursor.moveToFirst()) {
            attendee = Attendee.attendeeFromCursor(attendeeCursor);
        }
        if (attendeeCursor != null)
            attendeeCursor.close();
        return attendee;
    }

    /**
     * Builds list-level values only: detail columns such as ABOUT_ME, PHONE and EMAIL are left
     * out, and DETAILS_FETCHED is set to 0.
     */
    private ContentValues getContentValuesFromPartialAttendee(Attendee attendee) {
        ContentValues cv = new ContentValues();
        cv.put("UUID", attendee.getUuid());
        cv.put("TITLE", attendee.getTitle());
        cv.put("FULL_NAME", attendee.getFullName());
        cv.put("FIRST_NAME", attendee.getFirstName());
        cv.put("LAST_NAME", attendee.getLastName());
        cv.put("COMPANY", attendee.getCompany());
        cv.put("POSITION", attendee.getPosition());
        cv.put("TAGS", attendee.getTags());
        cv.put("URL", attendee.getUrl());
        cv.put("TABLE_IMAGE_URL", attendee.getTableImageUrl());
        cv.put("DETAILS_FETCHED", 0);
        return cv;
    }

    /**
     * Builds every column, including the detail fields, and sets DETAILS_FETCHED to 1. WEBSITES
     * goes through NetworkingUtils.arrayListToString with a "|" separator and is left out of the
     * values when the list is null.
     */
    private ContentValues getContentValuesFromFullAttendee(Attendee attendee) {
        ContentValues cv = new ContentValues();
        cv.put("UUID", attendee.getUuid());
        cv.put("TITLE", attendee.getTitle());
        cv.put("FULL_NAME", attendee.getFullName());
        cv.put("FIRST_NAME", attendee.getFirstName());
        cv.put("LAST_NAME", attendee.getLastName());
        cv.put("COMPANY", attendee.getCompany());
        cv.put("POSITION", attendee.getPosition());
        cv.put("URL", attendee.getUrl());
        cv.put("TABLE_IMAGE_URL", attendee.getTableImageUrl());
        cv.put("IMAGE_URL", attendee.getImageUrl());
        cv.put("DETAIL_IMAGE_URL", attendee.getDetailImageUrl());
        cv.put("ABOUT_ME", attendee.getAboutMe());
        cv.put("ABOUT_MY_COMPANY", attendee.getAboutMyCompany());
        cv.put("TAGS", attendee.getTags());
        cv.put("PHONE", attendee.getPhone());
        cv.put("EMAIL", attendee.getEmail());
        if (attendee.getWebSites() != null)
            cv.put("WEBSITES", NetworkingUtils.arrayListToString(attendee.getWebSites(), "|"));
        cv.put("TWITTER", attendee.getTwitter());
        cv.put("XING", attendee.getXing());
        cv.put("LINKEDIN", attendee.getLinkedIn());
        cv.put("ETAG", attendee.getEtag());
        cv.put("DETAILS_FETCHED", 1);
        return cv;
    }

    /**
     * For {"A", "B"} this returns " A COLLATE LOCALIZED ASC, B COLLATE LOCALIZED ASC", with no
     * comma after the last column; an empty array returns "".
     */
    private String attendeeOrderSubQuery(String[] columns) {
        String subQuery = "";
        for (int i = 0; i < columns.length; i++) {
            subQuery += " " + columns[i] + " COLLATE LOCALIZED ASC";
            if (i != (columns.length - 1))
                subQuery += ",";
        }
        return subQuery;
    }

}
