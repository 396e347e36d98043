/*
 * Maps one message between its fields, a MESSAGES cursor row and ContentValues for writing it
 * back. A new message gets a random UUID and, if an event is current, that event's uuid.
 * initFromCursor overwrites every field from a row, and toContentValues writes every field back,
 * with booleans stored as 1 or 0.
 */
package com.meldavo.nativenetworking.messaging;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.Inboxable;

import java.util.Date;
import java.util.UUID;

/**
 * One MESSAGES row: a chat message (TYPE 1), a meeting message (TYPE 2) or a beacon message (TYPE
 * 4). DATE is epoch milliseconds.
 */
public class NetworkingMessage implements Inboxable {

	private String uuid;
	private String remoteParticipantUuid;
	private Date dateTime;
	private String text;
	private boolean incoming;
	private boolean sent;
	private boolean read;
	private String eventUuid;
	private String relatedEntityUuid;
	private int type;
	private String meetingUuid;
	private int meetingStatus;
	private String title;
	private String url;

	public NetworkingMessage() {
		// A fresh random UUID, for a message created on the device.
		this(UUID.randomUUID().toString());
	}

	public NetworkingMessage(String uuid) {
		this.uuid = uuid;
		// With no current event, eventUuid stays null until setEventUuid or initFromCursor sets
		// it.
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		}
	}

	public String getUuid() {
		return uuid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getRemoteParticipantUuid() {
		return remoteParticipantUuid;
	}

	public void setRemoteParticipantUuid(String remoteParticipantUuid) {
		this.remoteParticipantUuid = remoteParticipantUuid;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public long getDate() {
		// A missing time reads as 0, the epoch.
		return dateTime != null ? dateTime.getTime() : 0L;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setEventUuid(String eventUuid) {
		this.eventUuid = eventUuid;
	}

	public void setMeetingUuid(String meetingUuid) {
		this.meetingUuid = meetingUuid;
	}

	public void setMeetingStatus(int meetingStatus) {
		this.meetingStatus = meetingStatus;
	}

	/**
	 * Reads columns by name, so the cursor must include every column listed; any nonzero flag
	 * reads as true.
	 */
	public void initFromCursor(Cursor c) {
		uuid = c.getString(c.getColumnIndex("UUID"));
		remoteParticipantUuid = c.getString(c.getColumnIndex("REMOTE_PARTICIPANT_UUID"));
		int dateIx = c.getColumnIndex("DATE");
		// A NULL DATE stays null here rather than becoming the epoch, so a round trip keeps it
		// absent.
		dateTime = c.isNull(dateIx) ? null : new Date(c.getLong(dateIx));
		text = c.getString(c.getColumnIndex("TEXT"));
		incoming = c.getInt(c.getColumnIndex("IS_INCOMING")) != 0;
		// DELIVERY_STATUS holds only whether the message was sent.
		sent = c.getInt(c.getColumnIndex("DELIVERY_STATUS")) != 0;
		read = c.getInt(c.getColumnIndex("READ")) != 0;
		eventUuid = c.getString(c.getColumnIndex("EVENT_UUID"));
		relatedEntityUuid = c.getString(c.getColumnIndex("RELATED_ENTITY_UUID"));
		type = c.getInt(c.getColumnIndex("TYPE"));
		meetingUuid = c.getString(c.getColumnIndex("MEETING_UUID"));
		meetingStatus = c.getInt(c.getColumnIndex("MEETING_STATUS"));
		title = c.getString(c.getColumnIndex("TITLE"));
		url = c.getString(c.getColumnIndex("URL"));
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("UUID", uuid);
		cv.put("REMOTE_PARTICIPANT_UUID", remoteParticipantUuid);
		// DATE is left out when unknown instead of being written as 0.
		if (dateTime != null) {
			cv.put("DATE", dateTime.getTime());
		}
		cv.put("TEXT", text);
		// Example: incoming true, sent false, read true gives IS_INCOMING 1, DELIVERY_STATUS 0,
		// READ 1.
		cv.put("IS_INCOMING", incoming ? 1 : 0);
		cv.put("DELIVERY_STATUS", sent ? 1 : 0);
		cv.put("READ", read ? 1 : 0);
		cv.put("EVENT_UUID", eventUuid);
		cv.put("RELATED_ENTITY_UUID", relatedEntityUuid);
		cv.put("TYPE", type);
		cv.put("MEETING_UUID", meetingUuid);
		cv.put("MEETING_STATUS", meetingStatus);
		cv.put("TITLE", title);
		cv.put("URL", url);
		return cv;
	}
}
