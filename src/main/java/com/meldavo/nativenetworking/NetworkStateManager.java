/*
 * Caches whether the device is online and broadcasts only real changes. The constructor reads the
 * state once and registers for system connectivity broadcasts. Each broadcast recomputes the
 * state; a differing value moves current into previous before the change broadcast goes out. The
 * singleton is built from the application context on the first getInstance call.
 */
package com.meldavo.nativenetworking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.meldavo.MultiEventsApplication;
import com.meldavo.utils.NetworkUtils;

/**
 * Follows the connectivity of the device and sends BROADCAST_NETWORK_STATE_CHANGED when it goes
 * online or offline.
 */
public class NetworkStateManager {

    public enum NetworkState {
        Online, Offline
    }

    private static NetworkStateManager instance;

    private NetworkState currentNetworkState;
    private NetworkState previousNetworkState;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkState newState = NetworkUtils.isInternetActivated(context) ? NetworkState.Online : NetworkState.Offline;
            // Repeated connectivity broadcasts with an unchanged state send nothing; e.g. Online
            // then Offline leaves previous Online and current Offline, and sends one broadcast.
            if (newState != currentNetworkState) {
                previousNetworkState = currentNetworkState;
                currentNetworkState = newState;
                context.sendBroadcast(new Intent("BROADCAST_NETWORK_STATE_CHANGED"));
            }
        }
    };

    private NetworkStateManager(Context context) {
        currentNetworkState = NetworkUtils.isInternetActivated(context) ? NetworkState.Online : NetworkState.Offline;
        // Previous starts equal to current, so before any change both report the same state.
        previousNetworkState = currentNetworkState;
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized NetworkStateManager getInstance() {
        if (instance == null) {
            instance = new NetworkStateManager(MultiEventsApplication.getAppContext());
        }
        return instance;
    }

    public NetworkState getCurrentNetworkState() {
        return currentNetworkState;
    }

    public NetworkState getPreviousNetworkState() {
        return previousNetworkState;
    }

    /**
     * Asks the system on each call instead of returning the cached state.
     */
    public boolean isConnectedToNetwork(Context context) {
        return NetworkUtils.isInternetActivated(context);
    }
}
