/*
 * Renders a detail-view section as at most one row holding two networking buttons for the attendee
 * read from the cursor's first row. getView reads that attendee, tints both buttons with the
 * event's primary color, then picks labels, enabled state and visibility from two things: whether
 * the attendee is the logged-in user, and the event's meetings and messages flags. onClick routes
 * by button id and again by the logged-in check. For oneself it opens profile editing or
 * availability. For others it opens a conversation or passes a meeting request to the listener.
 * The setters only store flags and a listener, which getView and onClick read when they next run.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;

public class NetworkingButtonsAdapter extends MegCursorAdapter implements View.OnClickListener {
	Context context;
	int layout;
	/**
	 * Used only on the logged-in attendee's own view, where it enables the edit and availability
	 * buttons. It defaults to false, so they stay disabled until setIsConntected(true) is called
	 * before the next getView.
	 */
	private boolean isConnected;
	private Button btnTopButton;
	private Button btnBottomButton;
	/**
	 * Assigned in getView from the cursor's first row and read again in onClick. If the cursor is
	 * null, closed or empty, the value from the previous getView is kept.
	 */
	private Attendee attendee;
	private String fragmentTitle;
	/**
	 * When true, the message button pops the back stack instead of opening a new conversation
	 * screen.
	 */
	private boolean avoidLooping;
	private OnMeetingRequestListener meetingRequestListener;
	
	public NetworkingButtonsAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		this.context = context;
		this.layout = layout;
	}
	
	public void setAvoidLooping(boolean avoidLooping) {
		this.avoidLooping = avoidLooping;
	}

	// The section is shown as a single row whenever the cursor has data
	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		// A closed cursor counts as empty, so the section disappears rather than drawing stale
		// data.
		return ((cursor != null) && (!cursor.isClosed()) && (cursor.getCount() > 0)) ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call and convertView is ignored, so the button fields
		// always point at the most recently built row.
		View view = inflater.inflate(layout, null);
		
		final Cursor cursor = getCursor();
		if ((cursor != null) && (!cursor.isClosed())) {
			if (cursor.moveToFirst()) {
				attendee = Attendee.attendeeFromCursor(cursor);
			}
		}
		
		btnTopButton = (Button) view.findViewById(R.id.top_button);
		btnTopButton.setBackgroundDrawable(NetworkingUtils
				.getNetworkingButtonSelector(CurrentEventConfigurationProvider.getEventPrimaryColor()));
		btnTopButton.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider
				.getEventPrimaryColorString()));
		btnTopButton.setOnClickListener(this);
		
		btnBottomButton = (Button) view.findViewById(R.id.bottom_button);
		btnBottomButton.setBackgroundDrawable(NetworkingUtils
				.getNetworkingButtonSelector(CurrentEventConfigurationProvider.getEventPrimaryColor()));
		btnBottomButton.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider
				.getEventPrimaryColorString()));
		btnBottomButton.setOnClickListener(this);
		
		boolean isMeetingsEnabled = EventsManager.getInstance().isNetworkingMeetingsEnabled();
		boolean isMessagesEnabled = EventsManager.getInstance().isNetworkingMessagesEnabled();
		
		if ((NativeNetworkingManager.getInstance(context)
				.isLoggedAttendee(attendee))) {
			
			btnTopButton.setText(LocalizationManager.getString("attendee_details_button_title_edit"));
			// Editing the profile is only allowed while connected.
			btnTopButton.setEnabled(isConnected);
			if(isMeetingsEnabled){
				btnBottomButton.setText(LocalizationManager.getString("attendee_details_button_title_availability"));
				btnBottomButton.setEnabled(isConnected);
			}else{
				// With meetings off, the owner sees only the edit button, stretched to fill the
				// row.
				btnBottomButton.setVisibility(View.GONE);
				adjustSingleNetworkingButtonLayout(btnTopButton);
			}
			
		} else{
			
			if(isMessagesEnabled){
				btnTopButton.setText(LocalizationManager.getString("attendee_details_button_title_message"));
			}else{
				btnTopButton.setVisibility(View.GONE);
			}
			if(isMeetingsEnabled){
				btnBottomButton.setText(LocalizationManager.getString("attendee_details_button_title_meeting"));
			}else{
				btnBottomButton.setVisibility(View.GONE);
			}
			
			// The single-button layout applies only when exactly one feature is on. If both are
			// off, both buttons are hidden with no layout change. If both are on, the default
			// two-button layout stays.
			if(isMeetingsEnabled && !isMessagesEnabled){
				adjustSingleNetworkingButtonLayout(btnBottomButton);
			}else if(!isMeetingsEnabled && isMessagesEnabled){
				adjustSingleNetworkingButtonLayout(btnTopButton);
			}
		}
		return view;
	}
	
	private void adjustSingleNetworkingButtonLayout(Button button) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// LayoutParams margins are in raw pixels, not density-independent units.
		layoutParams.setMargins(30, 30, 30, 40);
		button.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.top_button){
			
			if(NativeNetworkingManager.getInstance(context).isLoggedAttendee(attendee)){
				// Every branch here casts context to FragmentActivity, so the adapter must be
				// built with such an activity.
				FragmentUtils.openEditProfileScreen((FragmentActivity)context, false, false, null);
			}else{
				if(!avoidLooping){
					FragmentUtils.openConversationScreen(((FragmentActivity) context), attendee.getUuid());
				}else{
					// Return to the conversation that is already on the back stack
					((FragmentActivity) context).getSupportFragmentManager().popBackStack();
				}
			}
		}else if(v.getId() == R.id.bottom_button){
			if(NativeNetworkingManager.getInstance(context).isLoggedAttendee(attendee)){
				FragmentUtils.openAvailabilityScreen((FragmentActivity) context, false, null);
			}else{
				// Without a registered listener, a meeting-button click on another attendee does
				// nothing.
				if(meetingRequestListener != null){
					meetingRequestListener.onMeetingRequest(attendee);
				}
			}
		}
	}
	
	public void setIsConntected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void setFragmentTitle(String fragmentTitle) {
		this.fragmentTitle  = fragmentTitle;
	}
	
	public void setMeetingRequestListener(OnMeetingRequestListener meetingRequestListener) {
		this.meetingRequestListener = meetingRequestListener;
	}
	
	public static interface OnMeetingRequestListener{
		void onMeetingRequest(Attendee attendee);
	}
}
