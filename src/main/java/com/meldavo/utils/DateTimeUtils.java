/*
 * Formats and parses times and dates, mostly in the current event's time zone taken from
 * EventsManager, with some variants that use the device zone or a given zone id. Times follow the
 * device's 12/24-hour setting. Dates follow the system date-format setting, falling back to the
 * locale's medium format. The code also opens a calendar editor and tells time strings from date
 * strings by their last two characters.
 */
package com.meldavo.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * Reads the string as epoch milliseconds in the event's zone and swallows every exception.
     * When the event or its zone cannot be read, the result is null. A non-numeric string leaves
     * the already-built calendar set to the current time.
     */
    public static Calendar parseDatabaseTimeToCalendar(String startTime){
        Calendar cal = null;
        try {
            Event event = EventsManager.getInstance().getCurrentEvent();
            cal = Calendar.getInstance(event.getTimeZone());
            long millisecond = Long.parseLong(startTime);
            cal.setTimeInMillis(millisecond);

        } catch ( Exception e ) {
        }

        return cal;
    }
	
	public static String getFormattedTimeWithSeconds(Context context, long timeInMillis) {
		// "a" adds the AM/PM marker in 12-hour mode.
		String timeFormat = is12HoursFormat(context) ? "hh:mm:ss a"	: "kk:mm:ss";

		String formattedTime = null;
		
		Calendar customEventCalendar = parseDatabaseTimeToCalendar( Long.toString(timeInMillis) );
		// Stays null when the event calendar could not be built, so callers must handle a null
		// result.
		if ( customEventCalendar != null ) {
			formattedTime = (String) DateFormat.format(timeFormat, customEventCalendar);
		}

		return formattedTime;
	}
	
	public static String getFormattedTimeWithoutSeconds(Context context, long timeInMillis) {
		String formattedTime = null;
		String timeFormat = is12HoursFormat(context) ? "hh:mm a" : "kk:mm";

		Calendar customEventCalendar = parseDatabaseTimeToCalendar( Long.toString(timeInMillis) );
		if ( customEventCalendar != null ) {
			formattedTime = (String) DateFormat.format(timeFormat, customEventCalendar);
		}

		return formattedTime;
	}
	
	public static String getDefaultTimezoneFormattedTimeWithoutSeconds(Context context, long timeInMillis) {
		String timeFormat = is12HoursFormat(context) ? "hh:mm a" : "kk:mm";
		// Uses the device's zone instead of the event's, so the same instant can print differently
		// here than in getFormattedTimeWithoutSeconds.
		Calendar devicesTimezoneCalendar = Calendar.getInstance(TimeZone.getDefault());
		devicesTimezoneCalendar.setTimeInMillis(timeInMillis);
		String formattedTime = (String) DateFormat.format(timeFormat, devicesTimezoneCalendar);
		return formattedTime;
	}
	
	public static String getFormattedDate(Context context, long timeInMillis,String timeZoneId){

		SimpleDateFormat simpleDateFormat;

		// A user-chosen date pattern takes precedence; an empty or absent setting falls back to
		// the locale's medium format.
		String dateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (TextUtils.isEmpty(dateFormat)) {
			simpleDateFormat = (SimpleDateFormat)DateFormat.getMediumDateFormat(context);
		} else {
			simpleDateFormat = new SimpleDateFormat(dateFormat);
		}
		// TimeZone.getTimeZone returns GMT for an id it does not recognize.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));

		return simpleDateFormat.format(new Date(timeInMillis));
	}

	public static SimpleDateFormat getDateFormat(Context context){
		SimpleDateFormat simpleDateFormat;

		String dateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (TextUtils.isEmpty(dateFormat)) {
			simpleDateFormat = (SimpleDateFormat)DateFormat.getMediumDateFormat(context);
		} else {
			simpleDateFormat = new SimpleDateFormat(dateFormat);
		}
		Event event = EventsManager.getInstance().getCurrentEvent();
		// Throws NullPointerException when getCurrentEvent returns null, because its result is
		// dereferenced directly.
		simpleDateFormat.setTimeZone(event.getTimeZone());

		return simpleDateFormat;
	}
	
	public static long getFormattedDateInMillis(Context context,String time){
		SimpleDateFormat simpleDateFormat = getDateFormat(context);
		try {
			Date date = simpleDateFormat.parse(time);
			return date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// Returns zero for unparseable input, which cannot be told apart from the epoch
			// instant itself.
			return 0;
		}
		
	}
	
	public static String getFormattedDate(Context context,long timeInMillis){
		SimpleDateFormat simpleDateFormat = getDateFormat(context);
        return simpleDateFormat.format(new Date(timeInMillis));
	}
	
	public static String getMediumFormattedDate(Context context,long timeInMillis) {
		SimpleDateFormat simpleDateFormat;

		// Always uses the locale's medium format and ignores the system date-format setting that
		// getDateFormat reads.
		simpleDateFormat = (SimpleDateFormat)DateFormat.getMediumDateFormat(context);
		Event event = EventsManager.getInstance().getCurrentEvent();
		simpleDateFormat.setTimeZone(event.getTimeZone());
		return simpleDateFormat.format(new Date(timeInMillis));
	}
	
	public static boolean is12HoursFormat(Context context){
		return !DateFormat.is24HourFormat(context);
	}
	
	public static void addToCalendar( Context context, Calendar begins, Calendar ends, String title, String where)
    {
        // ACTION_EDIT with the event MIME type asks a calendar app to open a prefilled event
        // editor; begin and end are passed as epoch milliseconds.
        Intent calenderEvent = new Intent(Intent.ACTION_EDIT);
        calenderEvent.setType("vnd.android.cursor.item/event");
        calenderEvent.putExtra("beginTime", begins.getTimeInMillis());
        calenderEvent.putExtra("endTime", ends.getTimeInMillis());
        calenderEvent.putExtra("title", title);
        calenderEvent.putExtra("eventLocation", where);
        context.startActivity(calenderEvent);
    }

	// A string ending in "00", "am" or "pm" is taken to be a time rather than a date
	public static boolean isDateString(String string){

		// A string shorter than two characters throws here. For "10:00" the tail "00" gives false;
		// for "12 May" the tail "ay" gives true.
		String lastSymbols = string.substring(string.length() - 2, string.length());
		boolean isDate = true;
		if(lastSymbols.equalsIgnoreCase("00") || lastSymbols.equalsIgnoreCase("am") || lastSymbols.equalsIgnoreCase("pm")){
			isDate = false;
		}
		return isDate;
	}
}
