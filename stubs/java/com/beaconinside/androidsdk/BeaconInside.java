// Stand-in for the BeaconInside SDK's entry point (the SDK is not served; no beacon scanning here):
// it takes the app's API key and the receiver of beacon actions, and only logs that it started.
package com.beaconinside.androidsdk;

import android.app.Application;
import android.util.Log;

import com.beaconinside.androidsdk.utils.ActionReceiver;

public final class BeaconInside {
    private static final String TAG = "BeaconInside";

    private BeaconInside() {
    }

    public static void initialize(Application application, String apiKey, ActionReceiver receiver) {
        Log.i(TAG, "Beacon service started for " + receiver.getClass().getSimpleName()
                + (apiKey == null ? " without an API key" : ""));
    }
}
