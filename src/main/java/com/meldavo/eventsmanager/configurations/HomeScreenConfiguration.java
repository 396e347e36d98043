/*
 * Supplies the home screen from an event's android_home_screen section: the shortcut gallery
 * parsed by MenuParser, shortcut background and foreground colours as ints and as strings, the
 * screen background colour, and the event logo bitmap.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.eventsmanager.EventsManagerConstants;
import com.meldavo.menu.MenuParser;
import com.meldavo.menu.MenuShortcutItem;

import org.json.JSONArray;

import java.util.ArrayList;

/** android_home_screen: the shortcut gallery, its colours, the background and the event logo. */
public class HomeScreenConfiguration extends EventConfiguration {

    public HomeScreenConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_home_screen");
    }

    public ArrayList<MenuShortcutItem> getShortcuts() throws Exception {
        JSONArray shortcuts = config.optJSONArray("shortcuts");
        // A section without a shortcuts array gives an empty list and never reaches MenuParser,
        // whose parsing is what the throws clause covers.
        if (shortcuts == null) {
            return new ArrayList<MenuShortcutItem>();
        }
        return MenuParser.parseShortcutItems(shortcuts);
    }

    public int getShortcutsBackgroundColor() {
        return getColor("shortcuts_background_color", "#000000");
    }

    public String getShortcutsBackgroundColorString() {
        // Same key and default as getShortcutsBackgroundColor, so the two defaults must change
        // together.
        return getColorString("shortcuts_background_color", "#000000");
    }

    public int getShortcutsForegroundColor() {
        return getColor("shortcuts_foreground_color", "#FFFFFF");
    }

    public String getShortcutsForegroundColorString() {
        // Same key and default as getShortcutsForegroundColor.
        return getColorString("shortcuts_foreground_color", "#FFFFFF");
    }

    public int getBackgroundColor() {
        return getColor("background_color", "#ffffff");
    }

    public Bitmap getEventLogoImage() {
        return getBitmap(EventsManagerConstants.HOME_SCREEN_EVENT_LOGO_FILE);
    }
}
