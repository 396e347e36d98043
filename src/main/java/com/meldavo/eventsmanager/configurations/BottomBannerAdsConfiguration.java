/*
 * Reads the bottom banner from an event's android_bottom_banner_ads section: the
 * bottom_banner_ad.png bitmap from the event package, the link string, and an enabled flag that
 * passes false as its default.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_bottom_banner_ads: the banner under the lists (bottom_banner_ad.png) and the link it opens. */
public class BottomBannerAdsConfiguration extends EventConfiguration {

    public BottomBannerAdsConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_bottom_banner_ads");
    }

    public Bitmap getImage() {
        return getBitmap("bottom_banner_ad.png");
    }

    public String getLink() {
        return getString("link");
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }
}
