/*
 * Base for networking fragments that shows or hides a "not connected" banner as the network state
 * changes and reacts to failed requests by logging the user out. A 403 response logs out
 * completely and restarts the app or opens the access-code screen; a 401, or the matching
 * no-response error message, ends the session and restarts the app or opens the login screen.
 * Whenever the options menu is built, and after any other error without a response, the session
 * token is checked, and a missing one is handled like a 401. Subclass layouts must contain
 * layout_not_connected and txt_not_connected.
 */
package com.meldavo.nativenetworking;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.FragmentUtils;

/**
 * Base class for all fragments extending from networking funcionalities.
 *
 */
public abstract class NetworkingBaseFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The banner starts hidden only when the current state is exactly Online.
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        boolean isOnline =  currentState == NetworkStateManager.NetworkState.Online;
        view.findViewById(R.id.layout_not_connected).setVisibility(isOnline ? View.GONE: View.VISIBLE);
        TextView txtVwNotConnected = (TextView)view.findViewById(R.id.txt_not_connected);
        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
    }

    @Override
    protected void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        // The view is null before onViewCreated and after it has been destroyed, so a state change
        // at those times is ignored.
        if (getView() != null) {
            View noInternetConnLayout = getView().findViewById(R.id.layout_not_connected);
            noInternetConnLayout.setVisibility(isOnline ? View.GONE: View.VISIBLE);
        }
    }

    @Override
    public void onErrorResponse(Request request, VolleyError volleyError) {
        super.onErrorResponse(request, volleyError);
        NetworkResponse response = volleyError.networkResponse;
        // A response with a status other than 403 or 401 gets no handling here beyond the
        // superclass call.
        if (response != null) {
            if (response.statusCode == 403) {
                NetworkingUtils.logoutUserCompletely(getActivity());
                if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
                    MultiEventsApplication.getInstance().restartApplication(getActivity());
                } else {
                    FragmentUtils.openAccessCodeScreen(getActivity(), "meglink://attendees/collection");
                }
            } else if (response.statusCode == 401) {
                sessionTokenInvalid();
            }
        }
        else if ("No authentication challenges found".equalsIgnoreCase(volleyError.getMessage())){
            sessionTokenInvalid();
        } else {
        	checkSessionTokenExists();
        }
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs the token check each time the menu is built, so a fragment opened without a session
        // is sent away at once.
        checkSessionTokenExists();
    }

    /**
     * Returns whether a non-empty token is stored; when it is false, logout and navigation have
     * already been started.
     */
    protected boolean checkSessionTokenExists() {
        String sessionToken = NativeNetworkingManager.getInstance(getActivity()).getSessionToken();
        boolean exists = !TextUtils.isEmpty(sessionToken);
        if (!exists) {
            sessionTokenInvalid();
        }

        return exists;
    }

    private void sessionTokenInvalid() {
    	NetworkingUtils.logoutUser(getActivity());
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            MultiEventsApplication.getInstance().restartApplication(getActivity());
        } else {
            // Subclasses can set the meglink to return to after login; empty or null falls back to
            // the attendee collection.
            String redirectUrl = TextUtils.isEmpty(getRedirectMeglink()) ? "meglink://attendees/collection" : getRedirectMeglink();
            FragmentUtils.openLoginScreen(getActivity(), redirectUrl);
        }
    }
}
