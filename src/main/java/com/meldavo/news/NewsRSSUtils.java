/*
 * Converts an RSS pubDate string into a date for display, shown in the current event's time zone.
 * The date format comes from the device's date-format setting, or the locale's medium date format
 * when that setting is empty. If parsing or formatting throws, the trimmed input string is
 * returned unchanged.
 */
package com.meldavo.news;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsRSSUtils
{
	public static String getRssNewsDisplayDate(Context context, String pubDate)
    {
        // This trimmed input is the fallback returned when anything below throws.
        String formattedDate = pubDate.trim();
        String formattedTime = "";
        Event event = EventsManager.getInstance().getCurrentEvent();
        TimeZone timeZone = event.getTimeZone();

        try
        {
            // English locale keeps day and month names parseable whatever the device language; the
            // "Z" offset in the string fixes the instant.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            sourceFormat.setTimeZone(timeZone);
            Date sourceDate = sourceFormat.parse(pubDate.trim());
            
            long when = sourceDate.getTime();
            
            String strDateFormat = Settings.System.getString(context.getContentResolver(), 
                    Settings.System.DATE_FORMAT);
            SimpleDateFormat showFormat;
            
            // An empty or null system setting falls back to the medium date format for the
            // context's locale.
            if(TextUtils.isEmpty(strDateFormat))
                showFormat = (SimpleDateFormat)DateFormat.getMediumDateFormat(context);
            else
                showFormat = new SimpleDateFormat(strDateFormat);
            
            // Display in the event's zone means the shown day follows the event's location rather
            // than the device's.
            showFormat.setTimeZone(timeZone);
                    
            formattedDate = showFormat.format(new Date(when));
            // formattedTime is never filled, so a successful result always ends with a single
            // trailing space.
            formattedDate = formattedDate.concat(" ").concat(formattedTime);
            
        }
        catch(Exception ex)
        {
        	// do nothing - display default date
        }

        return formattedDate;
    }
}
