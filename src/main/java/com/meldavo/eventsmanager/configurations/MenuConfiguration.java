/*
 * Builds the drawer menu from an event's android_menu section: the array's first entry carries the
 * layout version, and MenuParser turns the whole array into sections using that version.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.menu.MenuParser;
import com.meldavo.menu.MenuSection;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * android_menu: the drawer menu, {"menu": [{"configuration": {"version": n}}, section or item,
 * ...]}.
 */
public class MenuConfiguration extends EventConfiguration {

    public MenuConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_menu");
    }

    public ArrayList<MenuSection> getMenuSections() throws Exception {
        JSONArray menu = config.optJSONArray("menu");
        if (menu == null) {
            return new ArrayList<MenuSection>();
        }
        // getVersion reads the same array again to fetch the layout version.
        return MenuParser.parseMenuItems(getVersion(), menu);
    }

    /** The version of the menu layout (menu[0].configuration.version). */
    public int getVersion() {
        JSONArray menu = config.optJSONArray("menu");
        if (menu == null || menu.length() == 0) {
            return 0;
        }
        // Any failure reading the first entry, such as one that isn't a JSON object, gives version
        // 0, as an absent or empty menu does.
        try {
            return MenuParser.getMenuShortcutsVersion(menu.getJSONObject(0));
        } catch (Exception e) {
            return 0;
        }
    }
}
