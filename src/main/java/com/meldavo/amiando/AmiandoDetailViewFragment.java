/*
 * Shows a stored ticket text: if it parses as a JSON object, each field becomes a line of
 * localised key, colon and value; otherwise the raw text is shown as it is.
 */
package com.meldavo.amiando;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.main.BaseFragment;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The stored ticket: each field of the ticketing service's answer on its own line.
 */
public class AmiandoDetailViewFragment extends BaseFragment {

    private static final String KEY_TICKET = "ticket";

    public AmiandoDetailViewFragment() {
        super();
        setLayout(R.layout.amiando_detail_fragment);
    }

    /**
     * Must be called before the view is created, since onViewCreated reads the ticket from the
     * parameters.
     */
    public void setTicketDetails(String ticketString) {
        getParameters().putString(KEY_TICKET, ticketString);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String ticket = getParameters().getString(KEY_TICKET);
        StringBuilder details = new StringBuilder();
        try {
            JSONObject json = new JSONObject(ticket);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key doubles as the localisation key for its label, e.g. a field named email
                // is labelled with the string stored under email.
                details.append(LocalizationManager.getString(key)).append(": ").append(json.optString(key)).append('\n');
            }
        } catch (Exception e) {
            details.append(ticket);
        }
        ((TextView) view.findViewById(R.id.amiando_ticket_details)).setText(details.toString().trim());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Falls back to the localised section name when the fragment was given no title.
        getActivity().setTitle(getTitle() != null ? getTitle() : LocalizationManager.getString("menu_section_amiando"));
    }
}
