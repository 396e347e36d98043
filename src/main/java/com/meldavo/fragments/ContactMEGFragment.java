/*
 * Shows a localised contact text and a button that logs an analytics event and opens an e-mail to
 * the address and subject taken from LocalizationManager. The texts are set once the view exists;
 * the title and the screen-view log are set on each resume.
 */
package com.meldavo.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.Utils;

/**
 * How to reach the makers of the app: a text and a button that writes them an e-mail.
 */
public class ContactMEGFragment extends BaseFragment {

    public ContactMEGFragment() {
        super();
        // The layout is set in the constructor, so the base fragment inflates it.
        setLayout(R.layout.contact_meg_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.contact_meg_text)).setText(LocalizationManager.getString("contact_meg_text"));
        Button email = (Button) view.findViewById(R.id.contact_meg_email);
        email.setText(LocalizationManager.getString("contact_meg_email_button"));
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged before the mail app opens, so it counts taps, not mails sent.
                LoggingUtils.logEventInGA(Constants.CONTACT_MEG_CATEGORY, "Send e-mail", null);
                Utils.sendEmail(getActivity(), LocalizationManager.getString("contact_meg_email_address"),
                        LocalizationManager.getString("contact_meg_email_subject"), null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A title given to the fragment wins over the localised menu_section_general_meg text.
        getActivity().setTitle(getTitle() != null ? getTitle() : LocalizationManager.getString("menu_section_general_meg"));
        LoggingUtils.logViewInGA(Constants.CONTACT_MEG_SCREEN);
    }
}
