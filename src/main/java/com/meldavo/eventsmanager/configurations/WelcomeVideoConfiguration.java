package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import java.io.File;

/** android_welcome_video: the video shown when the event is first opened (welcome_video.mp4). */
public class WelcomeVideoConfiguration extends EventConfiguration {

    public WelcomeVideoConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_welcome_video");
    }

    public File getFile() {
        // The File is returned whether or not welcome_video.mp4 is in the package.
        return getPackageFile("welcome_video.mp4");
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }
}
