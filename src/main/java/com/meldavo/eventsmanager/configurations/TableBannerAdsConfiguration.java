/*
 * Reads the in-list banner from android_table_banner_ads: the table_banner_ad.png bitmap from the
 * event package, the link string, and an enabled flag defaulting to false.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_table_banner_ads: the banner inside the lists (table_banner_ad.png) and the link it opens. */
public class TableBannerAdsConfiguration extends EventConfiguration {

    public TableBannerAdsConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_table_banner_ads");
    }

    public Bitmap getImage() {
        return getBitmap("table_banner_ad.png");
    }

    public String getLink() {
        return getString("link");
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }
}
