/*
 * Shows the list of meetings from two sources that run side by side. A loader with id 0 fills the
 * shared adapter's cursor. A request for all meetings is sent each time the view is created, and
 * again whenever connectivity is reported as online. Tapping a row reads that row's UUID column
 * and opens the meeting's detail screen. The title is resolved in setTitle but only applied in
 * onResume, so setTitle has to run first, or the activity title is set to null.
 */
package com.meldavo.nativenetworking.meeting;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.utils.FragmentUtils;

public class MeetingsListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private String title;
    private MeetingsAdapter meetingsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The adapter starts with no cursor and shows nothing until onLoadFinished hands it one.
        // It is built once per fragment instance, so a recreated view reattaches this same
        // adapter.
        meetingsAdapter = new MeetingsAdapter(getActivity(), null);
        // The image loader has to be set before any row is drawn, which is why it is wired here,
        // ahead of the view.
        meetingsAdapter.setImageLoader(getVolley().getImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meetings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView lstVwMessages = (ListView)view.findViewById(R.id.lstVwMessages);
        lstVwMessages.setAdapter(meetingsAdapter);
        lstVwMessages.setOnItemClickListener(this);

        TextView txtVwNoMessages = (TextView)view.findViewById(R.id.txtVwNoMessages);

        // The text is set before setEmptyView, so the placeholder is already labelled whenever the
        // list has no rows.
        txtVwNoMessages.setText(LocalizationManager.getString("no_meetings"));

        lstVwMessages.setEmptyView(txtVwNoMessages);
        // restartLoader discards any earlier loader with id 0, so every new view queries afresh
        // instead of reusing a previous result.
        getLoaderManager().restartLoader(0, null, this);

        
        // The network refresh starts at the same time as the local load and does not wait for it.
        sendMeetingsRequest();
    }

    @Override
    protected void handleNetworkStateChange(boolean previousStateOnline, boolean currentStateOnline) {
        super.handleNetworkStateChange(previousStateOnline, currentStateOnline);
        // This fires whenever the new state is online, whatever the previous state was, so
        // online-to-online reports also resend the request.
        if(currentStateOnline) {
            sendMeetingsRequest();
        }
    }

    @Override
    public void onResume() {
        // The title field is whatever setTitle last stored, already localized.
        getActivity().setTitle(title);
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addHomeMenuItem(menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so any loader id gets the same meeting query with a null
        // second argument.
        return new MeetingLoader(getActivity(), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        meetingsAdapter.changeCursor(cursor);
        meetingsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This relies on the adapter's items being Cursors positioned on the tapped row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);

        // If the cursor has no UUID column, getColumnIndex returns -1 and the following getString
        // cannot succeed.
        int uuidColumnIndex = cursor.getColumnIndex("UUID");
        String meetingUuid = cursor.getString(uuidColumnIndex);
       
        FragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingUuid);
    }
    
    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        super.onErrorResponse(request, error);

        // A failure only shows a short toast; the list keeps whatever rows the loader last
        // delivered.
        Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void setTitle(String title) {
        // For example, null or "" gives the localized "menu_section_general_meetings", while "abc"
        // is treated as a key and gives LocalizationManager.getString("abc").
        if(TextUtils.isEmpty(title)) {
            this.title = LocalizationManager.getString("menu_section_general_meetings");
        } else {
            this.title = LocalizationManager.getString(title);
        }
    }

    private void sendMeetingsRequest() {
        // This fragment is passed for both callback arguments of the request, and the second
        // argument is null.
        getVolley().sendJSONRequest(
                GetAllMeetingRequest.createRequest(getActivity(), null, this, this));
    }

}
