/*
 * Exposes three string settings of an event's android_bitplaces section, customer_id,
 * customer_secret and ua_release_id, each read through the inherited getString on every call.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_bitplaces: the location-messaging account of the event. */
public class BitplacesConfiguration extends EventConfiguration {

    public BitplacesConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_bitplaces");
    }

    public String getCustomerId() {
        return getString("customer_id");
    }

    public String getCustomerSecret() {
        return getString("customer_secret");
    }

    public String getUaReleaseId() {
        return getString("ua_release_id");
    }
}
