package com.meldavo.beacons;

import android.content.Context;
import android.content.pm.PackageManager;

import com.beaconinside.androidsdk.utils.ActionReceiver;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.EventsManagerConstants;
import com.meldavo.receiver.BeaconInsideNotificationReceiver;

/**
 * Whether beacons can be used (enabled in the app configuration and a Bluetooth LE device), the
 * user's choice to get beacon messages, and the start of the configured beacon service
 * (Dalronor, or the BeaconInside action receiver).
 */
public class BeaconsManager {

    public static final String PREFERENCE_BEACON_MESSAGES_ENABLED = "beacon_messages_enabled";

    private static BeaconsManager instance;
    private final Context context;
    private boolean serviceStarted;
    private ActionReceiver beaconInsideActionReceiver;

    private BeaconsManager(Context context) {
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
        return ApplicationManager.getAppSharedPreferences(context).getBoolean(PREFERENCE_BEACON_MESSAGES_ENABLED, true);
    }

    public void setBeaconMessagesEnabled(boolean enabled) {
        ApplicationManager.getAppSharedPreferences(context).edit().putBoolean(PREFERENCE_BEACON_MESSAGES_ENABLED, enabled).commit();
    }

    /**
     * Starts the configured beacon service once, when beacons are available.
     */
    public synchronized void startBeaconService() {
        if (serviceStarted || !isBeaconServiceAvailable()) {
            return;
        }
        serviceStarted = true;
        if (EventsManagerConstants.BEACON_INSIDE_BEACONS_SERVICE.equals(EventsManager.getInstance().getBeaconService())) {
            beaconInsideActionReceiver = new BeaconInsideNotificationReceiver(context);
        } else {
            MultiEventsApplication.getInstance().initializeDalronorBeacons();
        }
    }

    /**
     * The receiver the BeaconInside SDK hands its beacon actions to, once that service is started.
     */
    public ActionReceiver getBeaconInsideActionReceiver() {
        return beaconInsideActionReceiver;
    }
}
