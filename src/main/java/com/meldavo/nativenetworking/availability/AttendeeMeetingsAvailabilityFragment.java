/*
 * Shows the logged attendee's meeting availability as a multiple-choice list and saves it back. On
 * each resume it registers a receiver and asks NativeNetworkingManager for the availability. The
 * fetched JSON is cut into fixed-length slots, and each slot is checked unless a blocked span
 * overlaps it. Save collects the unchecked slots as blocked spans and starts an update task. The
 * update-finished broadcast then leaves the screen, forces a new login or shows an error.
 */
package com.meldavo.nativenetworking.availability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.utils.FragmentUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged attendee's meeting availability: the event time spans cut into slots of "interval"
 * minutes, each checked while available. Unchecked slots are saved as blocked time spans.
 */
public class AttendeeMeetingsAvailabilityFragment extends NetworkingBaseFragment implements View.OnClickListener {

	/**
	 * Each entry is {start, end} in seconds since the epoch. It sits at the same index as its row
	 * in slotsAdapter and its checked state in lstVwAvailability, and both display and save rely
	 * on that alignment.
	 */
	private final List<long[]> slots = new ArrayList<long[]>();
	private ArrayAdapter<String> slotsAdapter;
	private ListView lstVwAvailability;
	private Button btnSave;

	public static AttendeeMeetingsAvailabilityFragment newInstance(boolean showAttendeesList, String redirectMeglink) {
		AttendeeMeetingsAvailabilityFragment fragment = new AttendeeMeetingsAvailabilityFragment();
		fragment.getParameters().putBoolean("showAttendeesList", showAttendeesList);
		fragment.setRedirectMeglink(redirectMeglink);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nn_availability_fragment, container, false);
		((TextView) view.findViewById(R.id.txtVwAvailabilityInfo)).setText(LocalizationManager.getString("label_availability_info"));
		lstVwAvailability = (ListView) view.findViewById(R.id.lstVwAvailability);
		lstVwAvailability.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		slotsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
		lstVwAvailability.setAdapter(slotsAdapter);
		btnSave = (Button) view.findViewById(R.id.btnSaveAvailability);
		btnSave.setText(LocalizationManager.getString("button_label_save_availability"));
		btnSave.setOnClickListener(this);
		// Saving stays off until showAvailability has built the slots, so a save cannot run before
		// fetched data is in place.
		btnSave.setEnabled(false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(LocalizationManager.getString("screen_title_availability"));
		IntentFilter filter = new IntentFilter(NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER);
		filter.addAction(NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE);
		filter.addAction(NetworkingConstants.BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED);
		// The receiver lives only between onResume and onPause. The fetch starts after registering
		// so that its result broadcast can reach this screen.
		getActivity().registerReceiver(receiver, filter, Constants.BROADCAST_PERMISSION, null);
		NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeAvailableMeetingTimesFromServer();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}

	private void showAvailability(String json) throws JSONException {
		JSONObject availability = new JSONObject(json);
		// The interval arrives in minutes and defaults to 30; times 60 gives seconds to match the
		// span times, e.g. 30 becomes 1800.
		long interval = availability.optLong(NetworkingConstants.AVAILABLE_TIMES_INTERVAL, 30) * 60;
		JSONArray eventSpans = availability.optJSONArray(NetworkingConstants.AVAILABLE_TIMES_EVENT_TIME_SPANS);
		JSONArray blockedSpans = availability.optJSONArray(NetworkingConstants.AVAILABLE_TIMES_BLOCKED_TIME_SPANS);
		DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
		DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Both lists are cleared together, so a fetch on every resume does not append duplicate
		// slots or misalign indices.
		slots.clear();
		slotsAdapter.clear();
		for (int i = 0; eventSpans != null && i < eventSpans.length(); i++) {
			JSONObject span = eventSpans.getJSONObject(i);
			long end = span.getLong(NetworkingConstants.AVAILABLE_TIMES_END_TIME);
			// A slot is added only while a full interval fits before end, so any remainder is
			// dropped: with interval 1800, start 0 and end 4500 the slots are 0-1800 and
			// 1800-3600, because 3600+1800=5400 exceeds 4500.
			for (long start = span.getLong(NetworkingConstants.AVAILABLE_TIMES_START_TIME); start + interval <= end; start += interval) {
				slots.add(new long[]{start, start + interval});
				// Span times are seconds while Date takes milliseconds, hence the factor 1000.
				Date from = new Date(start * 1000);
				slotsAdapter.add(day.format(from) + " " + time.format(from) + " - " + time.format(new Date((start + interval) * 1000)));
			}
		}
		// Checked means available.
		for (int i = 0; i < slots.size(); i++) {
			lstVwAvailability.setItemChecked(i, !isBlocked(slots.get(i), blockedSpans));
		}
		btnSave.setEnabled(true);
	}

	/**
	 * A blocked span counts when it starts before the slot ends and ends after the slot starts, so
	 * touching ends do not overlap. For slot 0-1800, block 1000-2000 matches but 1800-3600 does
	 * not, since 1800 < 1800 fails. Non-object entries are skipped, and missing times read as 0.
	 */
	private static boolean isBlocked(long[] slot, JSONArray blockedSpans) {
		for (int i = 0; blockedSpans != null && i < blockedSpans.length(); i++) {
			JSONObject span = blockedSpans.optJSONObject(i);
			if (span != null && span.optLong(NetworkingConstants.AVAILABLE_TIMES_START_TIME) < slot[1]
					&& span.optLong(NetworkingConstants.AVAILABLE_TIMES_END_TIME) > slot[0]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Each unchecked row becomes its own blocked span, so adjacent slots are not merged; with
		// every row checked the array is empty.
		JSONArray blocked = new JSONArray();
		try {
			for (int i = 0; i < slots.size(); i++) {
				if (!lstVwAvailability.isItemChecked(i)) {
					blocked.put(new JSONObject().put(NetworkingConstants.AVAILABLE_TIMES_START_TIME, slots.get(i)[0])
							.put(NetworkingConstants.AVAILABLE_TIMES_END_TIME, slots.get(i)[1]));
				}
			}
		} catch (JSONException e) {
			return;
		}
		// Disabled to stop a second save while the update runs; the update-finished broadcast
		// re-enables it whatever the result.
		btnSave.setEnabled(false);
		new UpdateAttendeeAvailableMeetingTimesTask(getActivity(), blocked).execute();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Three actions are registered, so the final else handles only the fetch-failure
			// broadcast.
			String action = intent.getAction();
			if (NetworkingConstants.BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER.equals(action)) {
				try {
					showAvailability(intent.getStringExtra(NetworkingConstants.BROADCAST_PARAM_RESULT));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (NetworkingConstants.BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED.equals(action)) {
				btnSave.setEnabled(true);
				Object result = intent.getSerializableExtra(NetworkingConstants.BROADCAST_PARAM_RESULT);
				// The result is compared by identity with the enum constants; a missing extra is
				// null and falls to the error toast.
				if (result == AttendeeAvailableMeetingTimesUpdateResult.AttendeeAvailableMeetingTimesUpdateSucceeded) {
					// The flag from newInstance chooses between the attendee list and popping back
					// to the previous screen.
					if (getParameters().getBoolean("showAttendeesList")) {
						FragmentUtils.openAttendeesListScreen(getActivity());
					} else {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				} else if (result == AttendeeAvailableMeetingTimesUpdateResult.SessionTokenInvalid) {
					NetworkingUtils.logoutUser(getActivity());
					FragmentUtils.openLoginScreen(getActivity(), NetworkingConstants.AVAILABILITY_MEGLINK + "false");
				} else {
					Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
