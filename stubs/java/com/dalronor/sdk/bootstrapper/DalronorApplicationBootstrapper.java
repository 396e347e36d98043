// Stand-in for the Dalronor beacons SDK's application bootstrapper (the SDK is not served; no
// beacon scanning here): it only logs the service's state as the app sets it.
package com.dalronor.sdk.bootstrapper;

import android.app.Application;
import android.util.Log;

public class DalronorApplicationBootstrapper {
    private static final String TAG = "DalronorBootstrapper";

    public DalronorApplicationBootstrapper(Application application) {
    }

    public void activateService(String apiKey) {
        Log.i(TAG, "Beacon service activated" + (apiKey == null ? " without an API key" : ""));
    }

    public void hostApplicationInForeground() {
        Log.i(TAG, "Host application in foreground");
    }

    public void hostApplicationInBackground() {
        Log.i(TAG, "Host application in background");
    }
}
