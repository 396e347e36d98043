package com.meldavo.nativenetworking.database;

/**
 * Link table ATTENDEE_SECTION_ATTENDEES between attendees and attendee sections. It has no UUID
 * column: AttendeeQueries.deleteAttendeesByLabel relies on UUID in its sub-select meaning the
 * outer ATTENDEES row.
 */
public class AttendeeSectionsAttendeesQueries {

	/**
	 * The key with ON CONFLICT REPLACE makes inserting an existing pair replace it, so a link is
	 * never duplicated.
	 */
	public static final String[] columns =
			{
					"ATTENDEE_UUID TEXT NOT NULL",
					"ATTENDEE_SECTION_UUID TEXT NOT NULL",
					"PRIMARY KEY (ATTENDEE_UUID, ATTENDEE_SECTION_UUID) ON CONFLICT REPLACE"
			};
}
