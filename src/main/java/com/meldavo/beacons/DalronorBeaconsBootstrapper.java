package com.meldavo.beacons;

import android.app.Application;

import com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper;

/**
 * The app's Dalronor bootstrapper: MultiEventsApplication makes it and drives the SDK's beacon service through it.
 */
public class DalronorBeaconsBootstrapper extends DalronorApplicationBootstrapper {

    public DalronorBeaconsBootstrapper(Application application) {
        // Adds nothing to the SDK bootstrapper; all behaviour comes from the superclass.
        super(application);
    }
}
