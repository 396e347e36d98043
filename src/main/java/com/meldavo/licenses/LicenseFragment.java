/*
 * Shows the licenses_text string resource rendered as HTML, titled with setTitle's value or else
 * the localised licences title.
 */
package com.meldavo.licenses;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.main.BaseFragment;

/**
 * The licences of the libraries the app ships.
 */
public class LicenseFragment extends BaseFragment {

    public LicenseFragment() {
        super();
        setLayout(R.layout.license_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.license_text)).setText(Html.fromHtml(getString(R.string.licenses_text)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a null title falls back to the localised default.
        getActivity().setTitle(getTitle() != null ? getTitle() : LocalizationManager.getString("menu_section_general_licenses"));
    }
}
