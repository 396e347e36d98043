/*
 * Floor plan options from android_maps: two booth-info text colours, both defaulting to #ffffff,
 * and three switches, booth info on by default, favourites and navigation off.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_maps: the floor plan options. */
public class MapsConfiguration extends EventConfiguration {

    public MapsConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_maps");
    }

    /**
     * The bottom text colour is exposed as the location colour, the top one as the title colour.
     */
    public int getExhibitorInfoLocationColor() {
        return getColor("booth_info_bottom_text_color", "#ffffff");
    }

    public int getExhibitorInfoTitleColor() {
        return getColor("booth_info_top_text_color", "#ffffff");
    }

    public boolean isExhibitorInfoEnabled() {
        return getBoolean("booth_info_enabled", true);
    }

    public boolean isFavoritesEnabled() {
        return getBoolean("favorites_enabled", false);
    }

    public boolean isNavigationEnabled() {
        return getBoolean("navigation_enabled", false);
    }
}
