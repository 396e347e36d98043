/*
 * Answers whether beacons can be used at all and keeps the user's choice to get beacon messages.
 * One shared instance holds the application context, and both preference methods read and write
 * the same key in the app's shared preferences.
 */
package com.meldavo.beacons;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;

/**
 * Whether beacons can be used (enabled in the app configuration and a Bluetooth LE device), and
 * the user's choice to get beacon messages.
 */
public class BeaconsManager {

    public static final String PREFERENCE_BEACON_MESSAGES_ENABLED = "beacon_messages_enabled";

    private static BeaconsManager instance;
    private final Context context;

    private BeaconsManager(Context context) {
        // The application context is kept so that the long-lived singleton does not hold on to the
        // Activity it was first asked from.
        this.context = context.getApplicationContext();
    }

    public static synchronized BeaconsManager getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconsManager(context);
        }
        return instance;
    }

    public boolean isBeaconServiceAvailable() {
        return EventsManager.getInstance().isBeaconsEnabled()
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBeaconMessagesEnabled() {
        // Defaults to true, so messages stay on until the user turns them off.
        return ApplicationManager.getAppSharedPreferences(context).getBoolean(PREFERENCE_BEACON_MESSAGES_ENABLED, true);
    }

    public void setBeaconMessagesEnabled(boolean enabled) {
        ApplicationManager.getAppSharedPreferences(context).edit().putBoolean(PREFERENCE_BEACON_MESSAGES_ENABLED, enabled).commit();
    }
}
