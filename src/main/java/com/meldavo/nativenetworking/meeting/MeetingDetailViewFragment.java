/*
 * Shows one meeting and lets the user answer or cancel it. onCreateView inflates the layout and
 * hides all three action buttons. onViewCreated restarts a MeetingLoader for the "meetingUuid"
 * parameter. Each onLoadFinished fills the texts and image, picks the visible buttons from status
 * and initiator, and marks the meeting read once. onClick either opens the remote attendee's
 * screen or sends the chosen status with MeetingRequestTask. It relies on the fields meeting and
 * remoteAttendeeUuid, which the load sets, so clicks before the first load do nothing.
 */
package com.meldavo.nativenetworking.meeting;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

/**
 * One meeting (parameter "meetingUuid"): the remote attendee, time, location and status, with
 * accept/decline for a request from the remote attendee and cancel for a pending or accepted one.
 */
public class MeetingDetailViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Root view from onCreateView; setupButton and the loader callbacks find their widgets in it,
	 * so it must be set before either runs.
	 */
	private View view;
	private Meeting meeting;
	private String remoteAttendeeUuid;
	private boolean markedAsRead;

	private String getMeetingUuid() {
		return getParameters().getString("meetingUuid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.nn_meeting_detail_fragment, container, false);
		setupButton(R.id.btnAcceptMeeting, "button_label_accept_meeting");
		setupButton(R.id.btnDeclineMeeting, "button_label_decline_meeting");
		setupButton(R.id.btnCancelMeeting, "button_label_cancel_meeting");
		view.findViewById(R.id.layoutMeetingAttendee).setOnClickListener(this);
		return view;
	}

	/**
	 * Labels a button from the localization key, routes its clicks to onClick and hides it. Only
	 * onLoadFinished makes buttons visible, so a meeting that never loads shows none.
	 */
	private void setupButton(int id, String labelKey) {
		Button button = (Button) view.findViewById(id);
		button.setText(LocalizationManager.getString(labelKey));
		button.setOnClickListener(this);
		button.setVisibility(View.GONE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Restarting discards any existing loader 0 and builds a new MeetingLoader through
		// onCreateLoader, so the callbacks work against the view just created.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(LocalizationManager.getString("screen_title_meeting"));
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new MeetingLoader(getActivity(), getMeetingUuid());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor, such as for an unknown uuid, leaves the screen as inflated: empty texts
		// and all buttons hidden.
		if (cursor == null || !cursor.moveToFirst()) {
			return;
		}
		meeting = Meeting.meetingFromCursor(cursor);
		Attendee attendee = Attendee.attendeeFromCursor(cursor);
		remoteAttendeeUuid = meeting.getRemoteAttendeeUuid();
		((TextView) view.findViewById(R.id.txtVwMeetingAttendee)).setText(attendee.getFullName());
		((TextView) view.findViewById(R.id.txtVwMeetingAttendeePosition)).setText(attendee.getPosition());
		((TextView) view.findViewById(R.id.txtVwMeetingAttendeeCompany)).setText(attendee.getCompany());
		((TextView) view.findViewById(R.id.txtVwMeetingTime)).setText(MeetingsAdapter.formatTimeSpan(meeting));
		((TextView) view.findViewById(R.id.txtVwMeetingLocation)).setText(meeting.getLocation());
		((TextView) view.findViewById(R.id.txtVwMeetingStatus)).setText(LocalizationManager.getString("meeting_status_" + meeting.getStatusString()));
		Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), (NetworkImageView) view.findViewById(R.id.image),
				attendee.getInitials(), attendee.getTableImageUrl(), 19);
		// Example: REQUESTED by the remote attendee shows Accept and Decline; REQUESTED by this
		// user or ACCEPTED shows Cancel; any other status shows no button.
		boolean requestToMe = meeting.getStatus() == Meeting.STATUS_REQUESTED && meeting.isInitiatedByRemoteAttendee();
		boolean cancellable = meeting.getStatus() == Meeting.STATUS_ACCEPTED
				|| (meeting.getStatus() == Meeting.STATUS_REQUESTED && !meeting.isInitiatedByRemoteAttendee());
		view.findViewById(R.id.btnAcceptMeeting).setVisibility(requestToMe ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnDeclineMeeting).setVisibility(requestToMe ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btnCancelMeeting).setVisibility(cancellable ? View.VISIBLE : View.GONE);
		// The loader can deliver more than once; the flag limits the read marking to one call per
		// fragment instance.
		if (!markedAsRead) {
			markedAsRead = true;
			MeetingQueries.getInstance(getActivity()).markMeetingAsRead(meeting.getUuid());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layoutMeetingAttendee) {
			// Null until a load has finished, so a tap on the attendee row before that is ignored.
			if (remoteAttendeeUuid != null) {
				FragmentUtils.openAttendeesDetailViewScreen(getActivity(), "meglink://attendees/" + remoteAttendeeUuid);
			}
			return;
		}
		if (meeting == null) {
			return;
		}
		// Besides the attendee row, only the three action buttons reach here, so anything not
		// Accept or Decline is Cancel. The task stores the returned meeting; this method does not
		// change the view itself.
		int status = v.getId() == R.id.btnAcceptMeeting ? Meeting.STATUS_ACCEPTED
				: v.getId() == R.id.btnDeclineMeeting ? Meeting.STATUS_DECLINED : Meeting.STATUS_CANCELLED;
		MeetingRequestTask.updateStatus(getActivity(), meeting.getUuid(), status).execute();
	}
}
