/*
 * Static logging helpers. logMessage writes to logcat. The two Google Analytics methods fetch the
 * tracker from the application and silently do nothing when none can be obtained. logInAnalytics
 * only writes an info line to logcat after splitting its "event|parameter" argument.
 */
package com.meldavo.logging;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meldavo.MultiEventsApplication;

/**
 * Logging to logcat and Google Analytics (the tracker of the open event, when it has a key).
 */
public class LoggingUtils {

    private static final String TAG = "Meldavo";

    public static void logMessage(String message, Throwable throwable) {
        // With a throwable the message is logged as an error with its stack trace; without one it
        // is logged as a warning.
        if (throwable != null) {
            Log.e(TAG, message, throwable);
        } else {
            Log.w(TAG, message);
        }
    }

    private static Tracker getTracker() {
        // Any exception thrown while getting the tracker is turned into null, and the GA methods
        // check for that.
        try {
            return MultiEventsApplication.getInstance().getDefaultTracker();
        } catch (Exception e) {
            // no event open yet
            return null;
        }
    }

    public static void logEventInGA(String category, String action, String label) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
            // A null label is left unset on the hit instead of being sent.
            if (label != null) {
                builder.setLabel(label);
            }
            tracker.send(builder.build());
        }
    }

    public static void logViewInGA(String screenName) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            // The screen name stays set on the tracker, so later hits from the same tracker carry
            // it too.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /** Usage event in the form "event_name|parameter". */
    public static void logInAnalytics(Context context, String eventAndParameter) {
        if (eventAndParameter == null) {
            return;
        }
        // The string is split at the first '|': "a|b|c" gives event "a" and parameter "b|c".
        // Without a '|' the whole string is the event and the parameter is empty.
        int separator = eventAndParameter.indexOf('|');
        String event = separator < 0 ? eventAndParameter : eventAndParameter.substring(0, separator);
        String parameter = separator < 0 ? "" : eventAndParameter.substring(separator + 1);
        // Nothing is sent to an analytics service here. The result is one logcat line, with the
        // parameter in parentheses only when it is non-empty.
        Log.i(TAG, "analytics: " + event + (parameter.length() > 0 ? " (" + parameter + ")" : ""));
    }
}
