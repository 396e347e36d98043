/*
 * Carries one inbox message between the MESSAGES table and the app. fromCursor reads a row into
 * the fields, and toContentValues writes them back under the same column names, so a stored
 * message reads back with the same values.
 */
package com.meldavo.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldavo.Constants;

/**
 * An inbox message that is not a networking chat or meeting message, such as a push or beacon
 * message (type 4). Stored in MESSAGES: the author in REMOTE_PARTICIPANT_UUID, the content in
 * TEXT and the link in URL.
 */
public class Message implements Inboxable {

    private String uuid;
    private int type;
    private long timestamp;
    private String authorId;
    private String content;
    private String link;
    private boolean isRead;
    private String eventUuid;

    public Message(String uuid, int type, long timestamp, String authorId, String content, String link,
                   boolean isRead, String eventUuid) {
        this.uuid = uuid;
        this.type = type;
        this.timestamp = timestamp;
        this.authorId = authorId;
        this.content = content;
        this.link = link;
        this.isRead = isRead;
        this.eventUuid = eventUuid;
    }

    /**
     * Reads the row the cursor is currently on and does not move it. READ counts as read only when
     * it equals 1, matching the 1 or 0 that toContentValues writes.
     */
    public static Message fromCursor(Cursor cursor) {
        return new Message(
                cursor.getString(cursor.getColumnIndex("UUID")),
                cursor.getInt(cursor.getColumnIndex("TYPE")),
                cursor.getLong(cursor.getColumnIndex("DATE")),
                cursor.getString(cursor.getColumnIndex("REMOTE_PARTICIPANT_UUID")),
                cursor.getString(cursor.getColumnIndex("TEXT")),
                cursor.getString(cursor.getColumnIndex("URL")),
                cursor.getInt(cursor.getColumnIndex("READ")) == 1,
                cursor.getString(cursor.getColumnIndex("EVENT_UUID")));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("UUID", uuid);
        cv.put("TYPE", type);
        cv.put("DATE", timestamp);
        cv.put("REMOTE_PARTICIPANT_UUID", authorId);
        cv.put("TEXT", content);
        cv.put("URL", link);
        cv.put("READ", isRead ? 1 : 0);
        cv.put("EVENT_UUID", eventUuid);
        // IS_INCOMING is written as 1 for every Message and is not read back by fromCursor.
        cv.put("IS_INCOMING", 1);
        return cv;
    }

    /**
     * Same form that InboxFragment builds for a tap and that markMessageAsReadByMeglink strips
     * off; e.g. for uuid "abc" the link is the constant followed by "abc", and stripping the
     * constant gives "abc" back.
     */
    public String getDetailViewMeglink() {
        return Constants.MESSAGE_DETAIL_VIEW_MEGLINK + uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public boolean isRead() {
        return isRead;
    }
}
