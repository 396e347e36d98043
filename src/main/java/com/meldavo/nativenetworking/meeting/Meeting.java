/*
 * Holds one meeting and converts in both directions: between status text and status number, and
 * between a MEETING row and its fields. meetingFromCursor reads the same columns that
 * toContentValues writes, with booleans stored as 0 or 1.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A meeting between the logged attendee and a remote attendee; one MEETING row. Status: 1
 * requested, 2 accepted, 3 declined, 4 cancelled, 5 cancelled by the remote attendee.
 */
public class Meeting {

	public static final int STATUS_REQUESTED = 1;
	public static final int STATUS_ACCEPTED = 2;
	public static final int STATUS_DECLINED = 3;
	public static final int STATUS_CANCELLED = 4;
	public static final int STATUS_CANCELLED_BY_REMOTE = 5;

	/**
	 * Indexed by status number, so entry 0 is a placeholder and the order must follow the STATUS_
	 * constants; statusToInt starts its search at 1 to skip the null.
	 */
	private static final String[] STATUS_STRINGS = {null, "requested", "accepted", "declined", "cancelled", "cancelled_by_remote"};

	private String uuid;
	private long startDate;
	private long endDate;
	private boolean initiatedByRemoteAttendee;
	private String remoteAttendeeUuid;
	private int status;
	private String location;
	private boolean read;

	public static int statusToInt(String status) {
		if (status != null) {
			// Names match ignoring case and surrounding spaces, e.g. " Accepted " gives 2.
			for (int i = 1; i < STATUS_STRINGS.length; i++) {
				if (STATUS_STRINGS[i].equalsIgnoreCase(status.trim())) {
					return i;
				}
			}
			try {
				// Text holding a number is taken as that number, e.g. "4" gives 4 and "9" gives 9.
				return Integer.parseInt(status.trim());
			} catch (NumberFormatException e) {
			}
		}
		// Null or unrecognized text such as "pending" falls back to requested (1).
		return STATUS_REQUESTED;
	}

	public static String statusToString(int status) {
		// Numbers outside 1 to 5, such as 0 or 9, map to "requested" rather than throwing.
		return status > 0 && status < STATUS_STRINGS.length ? STATUS_STRINGS[status] : STATUS_STRINGS[STATUS_REQUESTED];
	}

	public static Meeting meetingFromCursor(Cursor c) {
		// Reads the cursor's current row, so the caller must have positioned it; a column missing
		// from the result gives index -1 from getColumnIndex.
		Meeting m = new Meeting();
		m.uuid = c.getString(c.getColumnIndex("UUID"));
		m.startDate = c.getLong(c.getColumnIndex("START_DATE"));
		m.endDate = c.getLong(c.getColumnIndex("END_DATE"));
		m.initiatedByRemoteAttendee = c.getInt(c.getColumnIndex("INITIATED_BY_REMOTE_ATTENDEE")) != 0;
		m.remoteAttendeeUuid = c.getString(c.getColumnIndex("REMOTE_ATTENDEE_UUID"));
		m.status = c.getInt(c.getColumnIndex("STATUS"));
		m.location = c.getString(c.getColumnIndex("LOCATION"));
		m.read = c.getInt(c.getColumnIndex("READ")) != 0;
		return m;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public boolean isInitiatedByRemoteAttendee() {
		return initiatedByRemoteAttendee;
	}

	public void setInitiatedByRemoteAttendee(boolean initiatedByRemoteAttendee) {
		this.initiatedByRemoteAttendee = initiatedByRemoteAttendee;
	}

	public String getRemoteAttendeeUuid() {
		return remoteAttendeeUuid;
	}

	public void setRemoteAttendeeUuid(String remoteAttendeeUuid) {
		this.remoteAttendeeUuid = remoteAttendeeUuid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusString() {
		return statusToString(status);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Writes every field, including READ from the read flag, which only meetingFromCursor sets.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("UUID", uuid);
		cv.put("START_DATE", startDate);
		cv.put("END_DATE", endDate);
		cv.put("REMOTE_ATTENDEE_UUID", remoteAttendeeUuid);
		cv.put("INITIATED_BY_REMOTE_ATTENDEE", initiatedByRemoteAttendee ? 1 : 0);
		cv.put("STATUS", status);
		cv.put("LOCATION", location);
		cv.put("READ", read ? 1 : 0);
		return cv;
	}
}
