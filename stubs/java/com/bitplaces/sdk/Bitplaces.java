// Stand-in for the Bitplaces location SDK (not served; no geofencing here): it takes the event's
// customer credentials and only logs that it started. The real SDK would send the
// bitplace_notification_* broadcasts that the app's BitplacesNotificationReceiver handles.
package com.bitplaces.sdk;

import android.app.Application;
import android.util.Log;

public final class Bitplaces {
    private static final String TAG = "Bitplaces";

    private Bitplaces() {
    }

    public static void start(Application application, String customerId, String customerSecret, String uaReleaseId) {
        Log.i(TAG, "Started for customer " + customerId + ", release " + uaReleaseId
                + (customerSecret == null || customerSecret.isEmpty() ? " without a secret" : ""));
    }
}
