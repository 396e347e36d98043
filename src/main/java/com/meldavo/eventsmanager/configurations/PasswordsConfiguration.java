/*
 * Reads the event password and the documents password from android_passwords, each with an enabled
 * and a case-sensitive flag; all four flags default to false, so a section without them asks for
 * no password.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_passwords: the event password and the documents password. */
public class PasswordsConfiguration extends EventConfiguration {

    public PasswordsConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_passwords");
    }

    public boolean isDocumentsPasswordCaseSensitive() {
        return getBoolean("documents_password_case_sensitive", false);
    }

    public String getDocumentsPasswordValue() {
        // Returned as stored, with no check for null or empty.
        return getString("documents_password_value");
    }

    public boolean isDocumentsPasswordEnabled() {
        return getBoolean("documents_password_enabled", false);
    }

    public String getEventPasswordValue() {
        return getString("event_password_value");
    }

    public boolean isEventPasswordCaseSensitive() {
        return getBoolean("event_password_case_sensitive", false);
    }

    public boolean isEventPasswordEnabled() {
        return getBoolean("event_password_enabled", false);
    }
}
