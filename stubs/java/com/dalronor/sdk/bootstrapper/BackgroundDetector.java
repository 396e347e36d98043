// Stand-in for the Dalronor beacons SDK's BackgroundDetector (the SDK is not served): tells the
// bootstrapper when the app's first activity starts and when its last one stops.
package com.dalronor.sdk.bootstrapper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class BackgroundDetector implements Application.ActivityLifecycleCallbacks {
    private final DalronorApplicationBootstrapper bootstrapper;
    private int startedActivities;

    public BackgroundDetector(DalronorApplicationBootstrapper bootstrapper) {
        this.bootstrapper = bootstrapper;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            bootstrapper.hostApplicationInForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            bootstrapper.hostApplicationInBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
