/*
 * Shows a single checkbox bound to a boolean in the event's shared preferences. The box starts
 * from the stored value, which defaults to false, and every toggle writes the new value back
 * straight away. onResume sets the settings title and logs a screen view.
 */
package com.meldavo.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;

/**
 * The event's settings: whether content updates are downloaded only over Wi-Fi (event preference
 * "onlyWifi", read by Event.checkForUpdates).
 */
public class SettingsFragment extends BaseFragment {

    public static final String PREFERENCE_ONLY_WIFI = "onlyWifi";

    public SettingsFragment() {
        super();
        setLayout(R.layout.settings_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CheckBox onlyWifi = (CheckBox) view.findViewById(R.id.settings_only_wifi);
        onlyWifi.setText(LocalizationManager.getString("settings_only_wifi"));
        // The initial state is set before the listener is attached, so loading it does not trigger
        // a write.
        onlyWifi.setChecked(EventsManager.getEventSharedPreferences(getActivity()).getBoolean(PREFERENCE_ONLY_WIFI, false));
        onlyWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so each toggle is already stored when this returns.
                EventsManager.getEventSharedPreferences(getActivity()).edit().putBoolean(PREFERENCE_ONLY_WIFI, isChecked).commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(LocalizationManager.getString("menu_section_general_settings"));
        LoggingUtils.logViewInGA(Constants.SETTINGS_SCREEN);
    }
}
