/*
 * Keeps the event's texts grouped by language, rebuilt from the languages object each time update
 * runs, and exposes the configured default language.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * android_i18n: the event's texts per language, {"languages": {"en": {"key": "text", ...}, ...},
 * "default_language": "en"}.
 */
public class I18nConfiguration extends EventConfiguration {

    /**
     * Empty until update() first runs.
     */
    private Map<String, JSONObject> localizations = new HashMap<String, JSONObject>();

    public I18nConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_i18n");
    }

    @Override
    public void update() {
        super.update();
        // Filled into a new map that replaces the field only at the end, so getLocalizations never
        // returns a half-built map; a language whose value isn't an object is skipped, e.g. {"en":
        // {...}, "fr": "x"} keeps only en.
        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
        JSONObject languages = config.optJSONObject("languages");
        if (languages != null) {
            Iterator<String> keys = languages.keys();
            while (keys.hasNext()) {
                String language = keys.next();
                JSONObject texts = languages.optJSONObject(language);
                if (texts != null) {
                    map.put(language, texts);
                }
            }
        }
        localizations = map;
    }

    /** Texts by language; null for a language the event doesn't have. */
    public Map<String, JSONObject> getLocalizations() {
        return localizations;
    }

    public String getDefaultLanguage() {
        return getString("default_language");
    }
}
