package com.meldavo.service;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands out the HTTP(S) client used for the app's server calls.
 */
public class HttpsNetworkManager {

    public static HttpClient getDefaultHttpClient() {
        // Returns a new client on every call; nothing is shared between calls.
        return new DefaultHttpClient();
    }
}
