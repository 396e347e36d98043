/*
 * Splash screen settings from android_splash_screen: an enabled switch defaulting to false, a
 * duration defaulting to 0, the splash_screen.png bitmap from the event package and a link string.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_splash_screen: the splash screen shown when the event opens (splash_screen.png), for duration seconds. */
public class SplashScreenConfiguration extends EventConfiguration {

    public SplashScreenConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_splash_screen");
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }

    public int getDuration() {
        return getInt("duration", 0);
    }

    public Bitmap getImage() {
        return getBitmap("splash_screen.png");
    }

    public String getLink() {
        return getString("link");
    }
}
