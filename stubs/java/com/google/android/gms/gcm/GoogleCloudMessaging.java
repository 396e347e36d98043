// Stand-in for Google Play services' GoogleCloudMessaging (not served; no push service can be
// reached here): register() hands back a token made on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final String installationId = UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The registration token for the given sender ids: "<ids>:<this installation's random id>". */
    public String register(String... senderIds) throws IOException {
        // Never fails here; the real register() asks Google's servers for the token.
        return TextUtils.join(",", senderIds) + ":" + installationId;
    }
}
