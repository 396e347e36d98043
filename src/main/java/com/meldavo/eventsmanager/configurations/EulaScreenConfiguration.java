/*
 * Gives the licence screen its settings: the eula.html File inside the event package, which need
 * not exist, and an enabled flag defaulting to false.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import java.io.File;

/** android_eula_screen: the licence agreement the user must accept (eula.html). */
public class EulaScreenConfiguration extends EventConfiguration {

    public EulaScreenConfiguration(String eventIdentifier) {
        super(eventIdentifier, "android_eula_screen");
    }

    public File getFile() {
        return getPackageFile("eula.html");
    }

    public boolean isEnabled() {
        return getBoolean("enabled", false);
    }
}
