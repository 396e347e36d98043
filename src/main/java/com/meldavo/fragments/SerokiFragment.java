package com.meldavo.fragments;

import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * The web page behind the general configuration's Seroki link.
 */
public class SerokiFragment extends WebviewFragment {

    public static SerokiFragment newInstance() {
        return new SerokiFragment();
    }

    /**
     * The URL comes from the event configuration, so newInstance stores no KEY_URL.
     */
    @Override
    protected String getUrl() {
        return CurrentEventConfigurationProvider.getSerokiLink();
    }
}
