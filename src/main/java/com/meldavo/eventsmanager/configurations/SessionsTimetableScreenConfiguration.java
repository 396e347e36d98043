/*
 * Timetable options from android_sessions_timetable_screen: an enabled switch and the
 * location_displayed_horizontally layout flag, both defaulting to false.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_sessions_timetable_screen: the sessions timetable. */
public class SessionsTimetableScreenConfiguration extends EventConfiguration {

    public SessionsTimetableScreenConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_sessions_timetable_screen");
    }

    public boolean isLocationYAxisEnabled() {
        return getBoolean("location_displayed_horizontally", false);
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }
}
