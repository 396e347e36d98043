// Stand-in for the BeaconInside SDK's ActionReceiver (the SDK is not served): the callback the
// SDK calls with a beacon campaign's action and its data.
package com.beaconinside.androidsdk.utils;

import android.os.Bundle;

public interface ActionReceiver {
    void onAction(String action, int i, Bundle data);
}
