/*
 * Settings screen for beacon messages. The checkbox mirrors the choice stored by BeaconsManager
 * and writes each change straight back. The info text appears only when the event configuration
 * enables it, and the bar title falls back to a localized default when the fragment has none.
 */
package com.meldavo.beacons;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;

/**
 * Beacon settings: whether beacon messages are shown, and the beacons info text when the app
 * configuration asks for it.
 */
public class BeaconsSettingsFragment extends BaseFragment {

    public BeaconsSettingsFragment() {
        super();
        setLayout(R.layout.beacons_settings_fragment);
    }

    public static BeaconsSettingsFragment newInstance() {
        return new BeaconsSettingsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView info = (TextView) view.findViewById(R.id.beacons_info);
        if (EventsManager.getInstance().isBeaconsShowInfoScreenEnabled()) {
            info.setText(LocalizationManager.getString("beacons_info_text"));
        } else {
            // GONE takes no layout space, so no blank gap is left where the text would be.
            info.setVisibility(View.GONE);
        }
        CheckBox enabled = (CheckBox) view.findViewById(R.id.beacons_enabled);
        enabled.setText(LocalizationManager.getString("beacons_messages_enabled"));
        // The state is set before the listener is attached, so filling in the box does not write
        // the same value back.
        enabled.setChecked(BeaconsManager.getInstance(getActivity()).isBeaconMessagesEnabled());
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BeaconsManager.getInstance(getActivity()).setBeaconMessagesEnabled(isChecked);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // getTitle() wins when it is set; the localized menu name covers a fragment made without a
        // title.
        getActivity().setTitle(getTitle() != null ? getTitle() : LocalizationManager.getString("menu_section_general_ibeacons"));
    }
}
