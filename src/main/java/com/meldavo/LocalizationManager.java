/*
 * Maps a string key to display text. When an event is current, it looks the key up in that event's
 * localization JSON for the device language, falling back to the default language's table. With no
 * current event, or on any failure, it tries an Android string resource named by the key and
 * finally returns the key itself.
 */
package com.meldavo;

import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.I18nConfiguration;

import java.util.Locale;

import org.json.JSONObject;

public class LocalizationManager {

    public static String getString(String string) {
        String stringToReturn = string;
        try {
            if (EventsManager.getInstance().getCurrentEvent() == null) {
                stringToReturn = getStringResourceByName(stringToReturn);
            } else {
                I18nConfiguration i18nConfiguration = (I18nConfiguration) EventsManager.getInstance()
                        .getCurrentEvent().getConfiguration("android_i18n");
                String currentLanguageId = Locale.getDefault().getLanguage();
                JSONObject localizations = (JSONObject) i18nConfiguration.getLocalizations().get(
                        currentLanguageId);
                // There is no table for the device language. If the default language has none
                // either, the next line throws and the catch below handles it.
                if (localizations == null) {
                    localizations = (JSONObject) i18nConfiguration.getLocalizations().get(
                            CurrentEventConfigurationProvider.getDefaultLanguageId());
                }
                stringToReturn = localizations.getString(string);
            }
        } catch (Exception e) {
            // Here stringToReturn still holds the original key, because the event branch assigns
            // it only after a lookup succeeds.
            stringToReturn = getStringResourceByName(stringToReturn);
        }
        return stringToReturn;
    }

    private static String getStringResourceByName(String string) {
        try {
            String packageName = MultiEventsApplication.getAppContext().getPackageName();
            int resId = MultiEventsApplication.getAppContext().getResources()
                    .getIdentifier(string, "string", packageName);
            string = MultiEventsApplication.getAppContext().getString(resId);
        } catch (Exception e) {
        }
        return string;
    }
}
