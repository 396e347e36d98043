/*
 * Holds one contact's location, web, phone, email and social fields, filled from a database row by
 * one of three setters that each expect a different row shape. setValues reads a fixed column
 * order, setAttendeeContactDetailValues looks columns up by name, and setMoreTabValues copies the
 * row into ContentValues and reads the MORE_TAB column constants. The static factories run or take
 * a cursor, move to its first row, build an instance through the matching setter and return null
 * when there is no row. Fields a setter does not touch keep their defaults, so country, city, zip
 * and address stay empty strings outside setValues.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.nativenetworking.NetworkingUtils;

import java.util.Vector;

public class ContactDetail {
	private int id;
	private String uuid;
	
	private String country = "";
	private String city = "";
	private String zip = "";
	private String address = "";
	/**
	 * These start as empty vectors, but the setters may replace them with null, so callers of the
	 * getters must handle null.
	 */
	private Vector<String> webSites = new Vector<String>();
	private Vector<Phone> phones = new Vector<Phone>();
	private Vector<Email> email = new Vector<Email>();
	
	
	/**
	 * Package-private and written only by setAttendeeContactDetailValues; in the other paths they
	 * stay null.
	 */
	String twitter;
	String xing;
	String linkedin;
	
	public void setValues(Cursor c) {
		// Columns are read by position, so the query's projection must list id, uuid, country,
		// city, zip, address, websites, phone and email in exactly this order; pre-incrementing
		// from -1 makes the first read use index 0.
		int i = -1;
		id =  c.getInt(++i);
		uuid = c.getString(++i);
		country = c.getString(++i);
		city = c.getString(++i);
		zip = c.getString(++i);
		address =  c.getString(++i);
		
		String web =  c.getString(++i);
		// A value counts only with more than one non-blank character, e.g. " x " trims to "x" of
		// length 1 and sets webSites to null, while "a,b" is split on commas.
		if (web != null && web.trim().length() > 1)
			webSites = DatabaseUtils.getVectorFromCommaSeparatedString(web);
		else webSites = null;
		
		 phones =  Phone.getPhoneVector(c.getString(++i));
		
		email =  Email.getEmailVector(c.getString(++i));
	}
	
	public void setAttendeeContactDetailValues(Cursor cursor){

		// Columns are found by name here, so the projection order does not matter.
		uuid = cursor.getString(cursor.getColumnIndex("UUID"));
		String web =  cursor.getString(cursor.getColumnIndex("WEBSITES"));
		// Website lists in this row shape are separated by "|" rather than by commas.
		if (web != null && web.trim().length() > 1)
			webSites = new Vector<String>(NetworkingUtils.stringToArrayList(web, "|"));
		else
			webSites = null;

		phones =  Phone.getPhoneVector(cursor.getString(cursor.getColumnIndex("PHONE")));
		String cursorMail = cursor.getString(cursor.getColumnIndex("EMAIL"));
		// The whole EMAIL column becomes a single Email entry; when it is null or empty the email
		// field is left unchanged, which for a new instance is the empty vector.
		if (!TextUtils.isEmpty(cursorMail)){
			Vector<Email> emailVector = new Vector<Email>();
			Email mail = new Email();
			mail.setAddress(cursorMail);
			emailVector.add(mail);
			this.email = emailVector;
		}

		twitter = cursor.getString(cursor.getColumnIndex("TWITTER"));
		xing = cursor.getString(cursor.getColumnIndex("XING"));
		linkedin = cursor.getString(cursor.getColumnIndex("LINKEDIN"));
	}
	
	public void setMoreTabValues(Cursor c){
		ContentValues cv = new ContentValues();
		// Copying the row first lets the columns be read by their MORE_TAB names regardless of
		// projection order.
		DatabaseUtils.copyCursorToContentValues(c, cv);
		
		uuid = cv.getAsString(EntityColumns.MORE_TAB.UUID);
		
		String web =  cv.getAsString(EntityColumns.MORE_TAB.WEBSITE);
		if (web != null && web.trim().length() > 1)
			webSites = DatabaseUtils.getVectorFromCommaSeparatedString(web);
		else webSites = null;
		
		String phoneString = cv.getAsString(EntityColumns.MORE_TAB.PHONE);
		// Unlike setValues, phones and email also become null here when their text is null or
		// shorter than two non-blank characters.
		if (phoneString != null && phoneString.trim().length() > 1)
			phones =  Phone.getPhoneVector(phoneString);
		else phones = null;
		
		String emaiString = cv.getAsString(EntityColumns.MORE_TAB.EMAIL);
		if (emaiString != null && emaiString.trim().length() > 1)
			email =  Email.getEmailVector(emaiString);
		else email = null;
		
	}

	public int getId() { return id; }
	public String getUuid() { return uuid; }
	public String getCountry() { return country; }
	public String getCity() { return city; }
	public String getZip() { return zip; }
	public String getAddress() { return address; }
	
	public Vector<String> getWebSites() { return webSites; }
	public Vector<Phone> getPhones() { return phones; }
	public Vector<Email> getEmail() { return email; }	

	public String getXing() {
		return xing;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getLinkedin() {
		return linkedin;
	}
	
	/**
	 * Returns null when the query yields no row. The cursor is closed whether or not a row was read.
	 */
	public static ContactDetail getContactDetails(Context context, String uuid) {
		DBQuery q = DBQueriesProvider.getContactDetailsQuery(context, uuid);
		Cursor c = q.toCursor(context);
        ContactDetail cd = null;
        if (c != null && c.moveToFirst()) {
        	cd = new ContactDetail();
        	cd.setValues(c);
        }
        if (c != null)
        	c.close();
        return cd;
	}
	
	public static ContactDetail getContactDetailsFromCursor(Cursor cursor){
		ContactDetail cd = null;
		// The cursor is closed only when a row was read; an empty cursor is left open for the
		// caller.
		if (cursor !=null && cursor.getCount() > 0){
			if (cursor.moveToFirst()){
        	cd = new ContactDetail();
        	cd.setValues(cursor);
        	cursor.close();
			}
        }
        return cd;
	}
	
	public static ContactDetail getMoreTabContactDetails(Context context, String uuid) {
		// Looks up the more-tab row whose UUID column equals the given uuid.
		DBQuery q = DBQueriesProvider.getMoreTabQuery(context, EntityColumns.UUID, uuid, null, true, true);
		Cursor c = q.toCursor(context);
        ContactDetail cd = null;
        if (c != null && c.moveToFirst()) {
        	cd = new ContactDetail();
        	cd.setMoreTabValues(c);
        }
        if (c != null)
        	c.close();
        return cd;
	}
	
	public static ContactDetail getAttendeeContactDetailsFromCursor(Cursor cursor){
		ContactDetail cd = null;
		// This variant never closes the cursor, so the caller keeps ownership of it and must close
		// it.
		if (cursor != null && cursor.getCount() > 0)
			if (cursor.moveToFirst() && !cursor.isClosed()){
				cd = new ContactDetail();
				cd.setAttendeeContactDetailValues(cursor);
			}
		return cd;
	}
	
	public static ContactDetail getMoreTabContactDetailsFromCursor(Cursor cursor) {
		ContactDetail cd = null;
		if(cursor != null && cursor.getCount() > 0){
			if (cursor.moveToFirst()){
				cd = new ContactDetail();
				cd.setMoreTabValues(cursor);
				cursor.close();
			}
		}
        return cd;
	}
}
