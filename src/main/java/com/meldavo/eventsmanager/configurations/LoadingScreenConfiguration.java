package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;

/** android_loading_screen: the loading screen shown while the event opens (loading_screen.png), for duration seconds. */
public class LoadingScreenConfiguration extends EventConfiguration {

    public LoadingScreenConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_loading_screen");
    }

    public boolean isEnabled() {
        // Off unless the configuration sets enabled.
        return getBoolean("enabled", false);
    }

    public int getDuration() {
        // A missing duration reads as 0 seconds.
        return getInt("duration", 0);
    }

    public Bitmap getImage() {
        return getBitmap("loading_screen.png");
    }
}
