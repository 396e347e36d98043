/*
 * Looks up a ticket by e-mail address: the search button starts a background task that queries the
 * ticketing service with the current event's API key. Back on the main thread, the task either
 * shows a toast when nothing came back, or saves the answer in the event's preferences and pushes
 * a detail screen showing it onto the back stack.
 */
package com.meldavo.amiando;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amiando.AmiandoTicketService;
import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

/**
 * Ticket lookup: the user enters the e-mail address the ticket was bought with, and the ticketing
 * service is asked with the event's Amiando key. A ticket found is stored in the event
 * preferences under AMIANDO_TICKET_IDENTIFIER and shown in place of this screen.
 */
public class AmiandoFragment extends BaseFragment {

    /**
     * Public preference key under which the ticket answer is saved, so the saved ticket can be
     * read under the same key elsewhere.
     */
    public static final String AMIANDO_TICKET_IDENTIFIER = Constants.AMIANDO_TICKET_RESPONSE;

    public AmiandoFragment() {
        super();
        setLayout(R.layout.amiando_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.amiando_info)).setText(LocalizationManager.getString("amiando_info"));
        final EditText email = (EditText) view.findViewById(R.id.amiando_email);
        email.setHint(LocalizationManager.getString("email"));
        Button search = (Button) view.findViewById(R.id.amiando_search);
        search.setText(LocalizationManager.getString("amiando_find_ticket"));
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed but not otherwise checked, so an empty field is still
                // sent. Each click needs a new task, because an AsyncTask can run only once.
                new TicketLookupTask(getActivity()).execute(email.getText().toString().trim());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getTitle() != null ? getTitle() : LocalizationManager.getString("menu_section_amiando"));
    }

    /**
     * Static and holding the activity, not the fragment, so the task keeps no reference to the
     * fragment itself.
     */
    private static class TicketLookupTask extends AsyncTask<String, Void, String> {

        private final FragmentActivity activity;

        TicketLookupTask(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... emails) {
            // Runs off the main thread; a null answer means no ticket was found, which is how
            // onPostExecute treats it.
            return AmiandoTicketService.findTicket(CurrentEventConfigurationProvider.getAmiandoApiKey(), emails[0]);
        }

        @Override
        protected void onPostExecute(String ticket) {
            if (ticket == null) {
                Toast.makeText(activity, LocalizationManager.getString("amiando_no_ticket_found"), Toast.LENGTH_LONG).show();
                return;
            }
            // commit writes synchronously before the detail screen opens, so the ticket is already
            // saved when it is shown.
            EventsManager.getEventSharedPreferences(activity).edit().putString(AMIANDO_TICKET_IDENTIFIER, ticket).commit();
            BaseFragment detail = FragmentLauncher.getAmiandoDetailViewFragment(activity, ticket, true);
            FragmentLauncher.addFragmentToBackStack(activity, detail, "meglink://amiando");
        }
    }
}
