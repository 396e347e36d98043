/*
 * Lists the section keys of each kind of detail screen from android_detail_screens, split by
 * getSegments, plus two display switches that both pass true as their default, so a section
 * without them keeps header shading and webview descriptions on.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_detail_screens: the sections (comma separated keys) of each kind of detail screen. */
public class DetailScreensConfiguration extends EventConfiguration {

    public DetailScreensConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_detail_screens");
    }

    public boolean isSectionHeaderShadingEnabled() {
        return getBoolean("section_header_shading_enabled", true);
    }

    public boolean isShowDescriptionInWebviewEnabled() {
        return getBoolean("description_in_webview_enabled", true);
    }

    public String[] getLocationTabs() {
        return getSegments("location_tabs");
    }

    /**
     * The key is attendee_sections, not attendee_tabs like its neighbours.
     */
    public String[] getAttendeesTabs() {
        return getSegments("attendee_sections");
    }

    public String[] getSessionTabs() {
        return getSegments("session_tabs");
    }

    public String[] getProductTabs() {
        return getSegments("product_tabs");
    }

    public String[] getPersonTabs() {
        return getSegments("person_tabs");
    }

    /**
     * Exhibitor screens read company_tabs, so the stored key and the method name differ.
     */
    public String[] getExhibitorTabs() {
        return getSegments("company_tabs");
    }
}
