/*
 * Builds the title bar ads of an event from android_titlebar_ads: each object in ads becomes an
 * immutable item with id, seconds to show, optional link and the image file in the event package.
 * The list is rebuilt on every getTitlebarAdsList call and keeps the order of the ads array;
 * display_order is returned separately as ids.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * android_titlebar_ads: ads shown in turn in the title bar, {"enabled", "display_order": "id1, id2",
 * "ads": [{"id", "duration", "link", "filename"}]}.
 */
public class TitlebarAdsConfiguration extends EventConfiguration {

    /**
     * Immutable value for one ad; the file is kept and decoded only when getImage is called.
     */
    public static class TitlebarAdItem {
        private final String id;
        private final int duration;
        private final String link;
        private final File file;

        public TitlebarAdItem(String id, int duration, String link, File file) {
            this.id = id;
            this.duration = duration;
            this.link = link;
            this.file = file;
        }

        public String getId() {
            return id;
        }

        /** Seconds the ad stays up. */
        public int getDuration() {
            return duration;
        }

        public String getLink() {
            return link;
        }

        /**
         * Decodes the file again on every call and returns null when it is missing from the
         * package.
         */
        public Bitmap getImage() {
            return file.exists() ? Utils.getDecodedBitmapFromFile(file.getAbsolutePath()) : null;
        }
    }

    public static class TitlebarAdsList {
        private final ArrayList<TitlebarAdItem> items;

        public TitlebarAdsList(ArrayList<TitlebarAdItem> items) {
            this.items = items;
        }

        public ArrayList<TitlebarAdItem> getTitleBarAdItems() {
            return items;
        }
    }

    public TitlebarAdsConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_titlebar_ads");
    }

    public TitlebarAdsList getTitlebarAdsList() {
        ArrayList<TitlebarAdItem> items = new ArrayList<TitlebarAdItem>();
        JSONArray ads = config.optJSONArray("ads");
        if (ads != null) {
            for (int i = 0; i < ads.length(); i++) {
                // Entries that aren't objects are skipped.
                JSONObject ad = ads.optJSONObject(i);
                if (ad != null) {
                    // duration defaults to 5 seconds when absent; isNull is checked first so a
                    // JSON null link yields null instead of a text value.
                    items.add(new TitlebarAdItem(ad.optString("id"), ad.optInt("duration", 5),
                            ad.isNull("link") ? null : ad.optString("link", null), getPackageFile(ad.optString("filename"))));
                }
            }
        }
        return new TitlebarAdsList(items);
    }

    public String[] getDisplayOrder() {
        // getTitlebarAdsList does not apply this order to its list.
        return getSegments("display_order");
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }
}
