/*
 * Options of the sessions list from android_sessions_screen: title ordering, reminders with their
 * interval and several display switches.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_sessions_screen: options of the sessions list. */
public class SessionsScreenConfiguration extends EventConfiguration {

    public SessionsScreenConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_sessions_screen");
    }

    public boolean isOrderByTitleEnabled() {
        return getBoolean("sessions_ordered_by_title", false);
    }

    public int getReminderDuration() {
        // Passes 0 as the default interval.
        return getInt("reminders_interval", 0);
    }

    public boolean isReminderEnabled() {
        return getBoolean("reminders_enabled", false);
    }

    public boolean isShowSubsessionsInLocationEnabled() {
        return getBoolean("show_subsessions_in_locations", false);
    }

    public boolean isShowStarInListEnabled() {
        return getBoolean("show_star_in_list", false);
    }

    public boolean isShowSpeakersInListEnabled() {
        return getBoolean("show_speakers_in_list", false);
    }

    public boolean isShowDateSelectorEnabled() {
        // The only switch here defaulting to true, so the date selector shows unless the section
        // turns it off.
        return getBoolean("show_date_selector", true);
    }
}
