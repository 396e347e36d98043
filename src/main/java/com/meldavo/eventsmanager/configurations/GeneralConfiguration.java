/*
 * Reads an event's android_general section: display name, the icon bitmap and path, four colours,
 * the Seroki link, the Amiando key and a set of feature switches, each default passed next to its
 * key. Colours are turned into ints by getColor with a hex fallback, except the primary colour,
 * which defers to the app-wide colour held by EventsManager when the event sets none. Every getter
 * reads the section afresh on each call.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.eventsmanager.EventsManager;

/** android_general: name, colours, icon (icon.png) and general switches of the event. */
public class GeneralConfiguration extends EventConfiguration {

    /**
     * Shared by getEventIcon and getEventIconFilePath so the bitmap and the path handed out point
     * at the same package file.
     */
    private static final String ICON_FILE = "icon.png";

    public GeneralConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_general");
    }

    public String getDisplayName() {
        return getString("display_name");
    }

    public Bitmap getEventIcon() {
        return getBitmap(ICON_FILE);
    }

    public String getEventIconFilePath() {
        return getPackageFile(ICON_FILE).getAbsolutePath();
    }

    public int getFontColor() {
        return getColor("default_font_color", "#ffffff");
    }

    public int getBackgroundColor() {
        return getColor("default_background_color", "#ffffff");
    }

    public int getSecondaryColor() {
        return getColor("secondary_event_color", "#f6ce3c");
    }

    public int getPrimaryColor() {
        String color = getString("primary_event_color");
        // An absent or empty primary_event_color returns EventsManager's app-wide primary colour
        // instead of the #f6ce3c default; "" takes that branch, while "#112233" goes on to
        // getColor.
        if (color == null || color.length() == 0) {
            return EventsManager.getInstance().getPrimaryColor();
        }
        return getColor("primary_event_color", "#f6ce3c");
    }

    public String getPrimaryColorString() {
        // Has no EventsManager fallback, unlike getPrimaryColor.
        return getColorString("primary_event_color", "#f6ce3c");
    }

    public String getSerokiUrl() {
        return getString("seroki_link");
    }

    public boolean isNgnMyplanSyncEnabled() {
        return getBoolean("ngn_sync_enabled", false);
    }

    public String getAmiandoKey() {
        return getString("amiando_api_key");
    }

    public boolean isRssImagesEnabled() {
        return getBoolean("news_list_icons_enabled", false);
    }

    public boolean isSearchInDescriptionsEnabled() {
        return getBoolean("search_in_description_enabled", true);
    }

    public boolean isDocumentsListIconsEnabled() {
        return getBoolean("documents_list_icons_enabled", true);
    }

    public boolean isDeleteMyFavoritesEnabled() {
        return getBoolean("favorites_notes_deletion_enabled", false);
    }

    public boolean isActionBarIconEnabled() {
        return getBoolean("action_bar_icon_enabled", true);
    }

    public boolean isFavoritesFilterEnabled() {
        return getBoolean("favorites_filter_enabled", true);
    }

    public String[] getFavoritesListTabsOrderArray() {
        // Tab keys of the favourites list in display order, as split by getSegments.
        return getSegments("favorites_list_tab_order");
    }

    public boolean isExhibitorLocationFilterEnabled() {
        return getBoolean("location_filter_enabled", true);
    }
}
