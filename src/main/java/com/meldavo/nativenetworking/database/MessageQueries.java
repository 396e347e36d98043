/*
 * Stores and reads chat messages in the MESSAGES table. Messages enter as ContentValues taken from
 * the message objects through storeMessage or updateNetworkingMessage. Reads return cursors for
 * one message, one conversation, outgoing undelivered messages or the inbox; the inbox joins
 * ATTENDEES and MEETING and keeps one row per conversation or message. Read-state changes and
 * updates notify the "allConversations" key plus a participant key through userDb.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.message.Inboxable;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.Arrays;
import java.util.Date;

public class MessageQueries {

    private static MessageQueries instance;
    private UserDatabaseHelper userDb;

    public MessageQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    public static MessageQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageQueries.class) {
                if (instance == null)
                    instance = new MessageQueries(context);
            }
        }
        return instance;
    }

    /**
     * CONFLICT_IGNORE leaves an already stored row with the same key untouched, so storing a
     * duplicate changes nothing.
     */
    public void storeMessage(Inboxable message) {
        userDb.getWritableDatabase().insertWithOnConflict("MESSAGES", null, message.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Marks one message read without notifying any observers, unlike markAllConversationsAsRead.
     */
    public void markMessageAsRead(String messageUUID) {
        ContentValues cv = new ContentValues();
        cv.put("READ", 1);
        userDb.getWritableDatabase().update("MESSAGES", cv, "UUID=?", new String[]{String.valueOf(messageUUID)});
    }

    /**
     * Marks every message with this remote participant as read, then notifies the inbox key and
     * the attendee's key.
     */
    public void markAllConversationsAsRead(String attendeeId) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("READ", 1);
        db.update("MESSAGES", cv, "REMOTE_PARTICIPANT_UUID=?", new String[]{String.valueOf(attendeeId)});
        userDb.notifyObserversOnUIThread("allConversations");
        userDb.notifyObserversOnUIThread(attendeeId);
    }

    /**
     * Observers are notified even when no row matched; the result is true only if at least one
     * message row was updated.
     */
    public boolean updateNetworkingMessage(NetworkingMessage networkingMessage) {
        int rows;
        SQLiteDatabase db = userDb.getWritableDatabase();
        rows = db.update("MESSAGES", networkingMessage.toContentValues(), "UUID=?", new String[]{String.valueOf(networkingMessage.getUuid())});
        userDb.notifyObserversOnUIThread("allConversations");
        userDb.notifyObserversOnUIThread(networkingMessage.getRemoteParticipantUuid());
        if (rows > 0) {
            return true;
        }
        return false;
    }

    /**
     * Selects outgoing messages (IS_INCOMING 0) with DELIVERY_STATUS 0 and a non-null DATE, oldest
     * first.
     */
    public Cursor getPendingConversations() {
        StringBuilder query = new StringBuilder();

        query.append("WHERE ")
                .append("IS_INCOMING").append("=0 AND ")
                .append("DELIVERY_STATUS").append("=0 AND ")
                .append("DATE").append(" NOT NULL ")
                .append(" ORDER BY ").append("DATE").append(" ASC ");
        Cursor cursor = userDb.query("MESSAGES", query.toString());

        return cursor;
    }

    /**
     * Returns the cursor already moved to its first row; an unknown UUID gives a cursor with no
     * rows.
     */
    public Cursor getMessageCursor(String messageID) {
        String qs = "SELECT * FROM MESSAGES WHERE UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(messageID));
        Cursor cursor = userDb.rawQuery(qs);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * maxTime is compared in milliseconds from Date.getTime, so only messages strictly older than
     * it are returned; a null maxTime returns the whole conversation. LENGTH of empty or null TEXT
     * is not above 0, so such rows are dropped, and results run oldest to newest.
     */
    public Cursor getConversationsCursor(String attendeeId, Date maxTime) {
        StringBuilder query = new StringBuilder();

        // Add Remote Participant and Date Filter
        query.append("WHERE ")
                .append("REMOTE_PARTICIPANT_UUID")
                .append("=")
                .append(DatabaseUtils.sqlEscapeString(String.valueOf(attendeeId)))
                .append(" ");
        if (maxTime != null) {
            query.append(" AND ")
                    .append("DATE")
                    .append(" < ");
            query.append(maxTime.getTime());
        }
        query.append(" AND LENGTH(").append("TEXT").append(") > 0");
        // Add Order By Statement
        query.append(" ORDER BY ").append("DATE");
        return userDb.query("MESSAGES", query.toString());
    }

    /**
     * True when at least one row with this UUID was deleted.
     */
    public boolean deleteMessage(String messageId) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        int result = db.delete("MESSAGES", "UUID = ?", new String[]{String.valueOf(messageId)});
        return (result > 0);
    }

    /**
     * Deletes every message with this remote participant; true when at least one row was removed.
     */
    public boolean deleteConversation(String remoteParticipantUuid) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        int result = db.delete("MESSAGES", "REMOTE_PARTICIPANT_UUID = ?", new String[]{String.valueOf(remoteParticipantUuid)});
        return (result > 0);
    }

    /**
     * Selects every MESSAGES column plus the listed attendee and meeting columns, built by
     * userDb.columns, and passes them into the grouped inbox query.
     */
    public Cursor getInboxMessagesCursor() {
        String select = "MESSAGES" + ".*, " +
                attendeeColumns() + ", " +
                meetingColumns();
        String query = inboxMessagesQuery(select);
        return userDb.rawQuery(query);
    }

    /**
     * GROUP BY keeps one row per key: TYPE 1 groups by remote participant, any other type is
     * grouped by its own UUID. MAX(DATE) makes SQLite return each group's newest row (bare-column
     * behaviour). The outer order puts newest first and unread before read on equal dates.
     */
    private String inboxMessagesQuery(String selectColumns){
        return "SELECT *, MAX(DATE) FROM " +
                "(" +
                "SELECT " + selectColumns +

                "\n  FROM " + "MESSAGES" +

                "\n  LEFT JOIN " + "ATTENDEES" +
                " ON " + "MESSAGES" + "." + "REMOTE_PARTICIPANT_UUID" + "=" +
                "ATTENDEES" + "." + "UUID" +

                "\n  LEFT JOIN " + "MEETING" +
                " ON " + "MESSAGES" + "." + "MEETING_UUID" + "=" +
                "MEETING" + "." + "UUID" +

                "\n  ORDER BY " + "DATE" + " ASC) " +
                "\n GROUP BY (CASE " +
                "WHEN TYPE=" + 1 + " THEN " + "REMOTE_PARTICIPANT_UUID" + " " +
                "ELSE " + "UUID" + " " +
                "END)" +
                "\n ORDER BY " + "DATE" + " DESC, " + "READ" + " ASC;";
    }

    private String meetingColumns() {
        return userDb.columns(Arrays.asList(new String[] {"END_DATE",
                "START_DATE",
                "LOCATION",
                "INITIATED_BY_REMOTE_ATTENDEE" }),
                "MEETING");
    }

    private String attendeeColumns() {
        return userDb.columns(Arrays.asList(new String[] {"UUID",
                "FULL_NAME",
                "FIRST_NAME",
                "LAST_NAME",
                "POSITION",
                "COMPANY",
                "TABLE_IMAGE_URL",
                "TITLE" }),
                "ATTENDEES");
    }

}
