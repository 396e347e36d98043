/*
 * Lets the logged attendee edit and save their profile fields. Fields are filled from
 * EventsManager's logged attendee when the view is built, and again on any details fetch broadcast
 * that arrives while no save is running. Saving sends all fields to an update task and, on
 * success, re-fetches the details. The next fetch broadcast then ends the save and moves on
 * through continueAfterSave. The edited and saved flags carry this sequence across broadcasts.
 */
package com.meldavo.nativenetworking.editprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingConstants.AttendeeDetailsUpdateResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.widget.MegProcessDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged attendee's own profile: shown from /me, saved with PUT me, then re-fetched. After
 * saving, the availability screen or the attendee list follows when the flags ask for it.
 */
public class EditProfileFragment extends NetworkingBaseFragment implements View.OnClickListener {

	/**
	 * Entry i here, in FIELD_IDS and in the values array of fillFields describes the same field,
	 * so all three must keep the same order and length. Each key also forms the hint resource name
	 * "input_field_hint_" plus key.
	 */
	private static final String[] FIELD_KEYS = {"title", "first_name", "last_name", "position", "company", "about_me",
			"about_my_company", "tags", "phone", "websites", "twitter", "xing", "linkedin"};
	private static final int[] FIELD_IDS = {R.id.edtTxtTitle, R.id.edtTxtFirstName, R.id.edtTxtLastName, R.id.edtTxtPosition,
			R.id.edtTxtCompany, R.id.edtTxtAboutMe, R.id.edtTxtAboutMyCompany, R.id.edtTxtTags, R.id.edtTxtPhone,
			R.id.edtTxtWebsite, R.id.edtTxtTwitter, R.id.edtTxtXing, R.id.edtTxtLinkedin};

	/**
	 * Filled in onCreateView; entries are null until the view exists.
	 */
	private EditText[] fields = new EditText[FIELD_IDS.length];
	private Button btnSave;
	private MegProcessDialog progressDialog;
	/**
	 * edited spans from a save click to the end of that save; saved marks a successful update
	 * whose re-fetch is still pending.
	 */
	private boolean edited;
	private boolean saved;

	public static EditProfileFragment newInstance(boolean showAttendeesList, boolean isNetworkingMeetingsEnabled, String redirectMeglink) {
		EditProfileFragment fragment = new EditProfileFragment();
		fragment.getParameters().putBoolean("showAttendeesList", showAttendeesList);
		fragment.getParameters().putBoolean("isNetworkingMeetingsEnabled", isNetworkingMeetingsEnabled);
		fragment.setRedirectMeglink(redirectMeglink);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nn_edit_profile_fragment, container, false);
		for (int i = 0; i < FIELD_IDS.length; i++) {
			fields[i] = (EditText) view.findViewById(FIELD_IDS[i]);
			fields[i].setHint(LocalizationManager.getString("input_field_hint_" + FIELD_KEYS[i]));
		}
		btnSave = (Button) view.findViewById(R.id.btnSaveProfile);
		btnSave.setText(LocalizationManager.getString("button_label_save_profile"));
		btnSave.setOnClickListener(this);
		progressDialog = new MegProcessDialog(getActivity());
		progressDialog.setLoadingDialogCancelable(true);
		fillFields(EventsManager.getInstance().getLoggedAttendee());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(LocalizationManager.getString("screen_title_edit_profile"));
		IntentFilter filter = new IntentFilter(NetworkingConstants.BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED);
		filter.addAction(NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER);
		filter.addAction(NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE);
		filter.addAction(NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED);
		getActivity().registerReceiver(receiver, filter, Constants.BROADCAST_PERMISSION, null);
		// Registering first lets the fetch result reach the receiver.
		NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(true);
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		// With the receiver gone, no update result can reach this screen to close the dialog, so
		// it is closed here.
		if (progressDialog.isLoadingDialogShowing()) {
			progressDialog.dismissLoadingDialog();
		}
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}

	@Override
	protected void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
		super.handleNetworkStateChange(wasOnline, isOnline);
		// btnSave is only assigned in onCreateView, so the toggle is skipped when no view has been
		// built.
		if (btnSave != null) {
			btnSave.setEnabled(isOnline);
		}
	}

	private void fillFields(Attendee attendee) {
		if (attendee == null) {
			return;
		}
		String[] values = {attendee.getTitle(), attendee.getFirstName(), attendee.getLastName(), attendee.getPosition(),
				attendee.getCompany(), attendee.getAboutMe(), attendee.getAboutMyCompany(), attendee.getTags(), attendee.getPhone(),
				attendee.getWebSites() != null ? TextUtils.join(", ", attendee.getWebSites()) : null, attendee.getTwitter(),
				attendee.getXing(), attendee.getLinkedIn()};
		for (int i = 0; i < fields.length; i++) {
			fields[i].setText(values[i]);
		}
	}

	@Override
	public void onClick(View v) {
		JSONObject details = new JSONObject();
		try {
			for (int i = 0; i < fields.length; i++) {
				// Every field is sent trimmed, including empty ones; only websites becomes a JSON
				// array instead of a string.
				String value = fields[i].getText().toString().trim();
				if ("websites".equals(FIELD_KEYS[i])) {
					details.put(FIELD_KEYS[i], new JSONArray(NetworkingUtils.stringToArrayList(value, ", ")));
				} else {
					details.put(FIELD_KEYS[i], value);
				}
			}
		} catch (JSONException e) {
			return;
		}
		// Set only after the object is built, so a JSONException leaves the flags untouched and
		// starts no request.
		edited = true;
		progressDialog.showLoadingDialog();
		new UpdateAttendeeDetailsTask(getActivity(), details).execute();
	}

	/**
	 * With meetings enabled, the availability screen receives showAttendeesList and the redirect
	 * meglink and makes the list-or-back choice after its own save; otherwise that choice is made
	 * here.
	 */
	private void continueAfterSave() {
		boolean showAttendeesList = getParameters().getBoolean("showAttendeesList");
		if (getParameters().getBoolean("isNetworkingMeetingsEnabled")) {
			FragmentUtils.openAvailabilityScreen(getActivity(), showAttendeesList, getRedirectMeglink());
		} else if (showAttendeesList) {
			FragmentUtils.openAttendeesListScreen(getActivity());
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (NetworkingConstants.BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED.equals(action)) {
				AttendeeDetailsUpdateResult result = (AttendeeDetailsUpdateResult) intent
						.getSerializableExtra(NetworkingConstants.BROADCAST_PARAM_RESULT);
				// Success does not end the save yet: the dialog stays up until the re-fetch
				// reports back.
				if (result == AttendeeDetailsUpdateResult.AttendeeDetailsUpdateSucceeded) {
					saved = true;
					NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(true);
				} else {
					// Any other result ends the save, so later fetch broadcasts refill the fields
					// again.
					edited = false;
					if (progressDialog.isLoadingDialogShowing()) {
						progressDialog.dismissLoadingDialog();
					}
					if (result == AttendeeDetailsUpdateResult.SessionTokenInvalid) {
						NetworkingUtils.logoutUser(getActivity());
						FragmentUtils.openLoginScreen(getActivity(), NetworkingConstants.EDIT_PROFILE_MEGLINK);
					} else {
						Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (edited) {
				if (!saved) {
					return;
				}
				// the profile was saved and re-fetched (or the re-fetch failed): go on
				edited = false;
				saved = false;
				if (progressDialog.isLoadingDialogShowing()) {
					progressDialog.dismissLoadingDialog();
				}
				continueAfterSave();
			} else if (NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER.equals(action)) {
				fillFields(EventsManager.getInstance().getLoggedAttendee());
			}
		}
	};
}
