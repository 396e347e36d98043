package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.eventsmanager.EventsManagerConstants;
import com.meldavo.utils.Utils;

import org.json.JSONObject;

/**
 * android_data: the event's SQLite database. "files" maps a language to its database file
 * ({"en": "database.sqlite", "de": "database_de.sqlite"}); the device language is used when the
 * event has it, else the default language, else database.sqlite.
 */
public class DataConfiguration extends EventConfiguration {

    public DataConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_data");
    }

    public String getDefaultLanguage() {
        return getString("default_language");
    }

    public String getDatabaseName() {
        JSONObject files = config.optJSONObject("files");
        if (files != null) {
            // The device language is tried first; a null fallback makes a missing language yield
            // null rather than an empty name.
            String name = files.optString(Utils.getDeviceDefaultLanguage(), null);
            // The default language is tried only when the device language has no entry.
            if (name == null && getDefaultLanguage() != null) {
                name = files.optString(getDefaultLanguage(), null);
            }
            // A name whose file is not in the package falls back to the default database. The
            // default language is not tried in that case.
            if (name != null && getPackageFile(name).exists()) {
                return name;
            }
        }
        return EventsManagerConstants.DATABASE_NAME;
    }

    public String getDatabasePath() {
        return getPackageFile(getDatabaseName()).getAbsolutePath();
    }
}
