/*
 * Reads an event's analytics keys from its android_analytics section: one string getter each for
 * localytics_key and google_analytics_key.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_analytics: the analytics keys of the event. */
public class AnalyticsConfiguration extends EventConfiguration {

    public AnalyticsConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_analytics");
    }

    public String getLocalyticsKey() {
        return getString("localytics_key");
    }

    public String getGoogleAnalyticsKey() {
        return getString("google_analytics_key");
    }
}
