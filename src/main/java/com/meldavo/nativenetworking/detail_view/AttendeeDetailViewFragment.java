/*
 * Builds one attendee's detail screen by restarting loader 0 when the view is created, and again
 * when the network state changes while a view exists; every finished load rebuilds all section
 * views from scratch. onLoadFinished decides, at most once per fragment instance, whether to start
 * a server fetch, then buildSections asks the section query and adapter factories for each
 * configured section, runs each query on the user database and adds every adapter row to the
 * linear layout. The section cursors it opens are kept in a list and closed before each rebuild
 * and when the view is destroyed. Meeting requests from the networking buttons come back through
 * onMeetingRequest.
 */
package com.meldavo.nativenetworking.detail_view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.detailview.DetailViewSectionAdapterFactory;
import com.meldavo.detailview.DetailViewSectionManager;
import com.meldavo.detailview.DetailViewSectionQueryFactory;
import com.meldavo.detailview.sections.NetworkingButtonsAdapter;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.MeetingRequestTask;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.MeglinkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detail screen of one attendee (meglink://attendees/{uuid}), built from the attendee sections of
 * the event configuration over the ATTENDEES row of the user database. The full profile is fetched
 * from the server when only the list fields are stored.
 */
public class AttendeeDetailViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		NetworkingButtonsAdapter.OnMeetingRequestListener {

	/**
	 * Fallback section order for when the event configuration lists none for attendees; a name
	 * needs a branch in getSectionAdapter, or that section is skipped.
	 */
	private static final String[] DEFAULT_SECTIONS = {"ImageAndTitle", "NetworkingButtons", "AboutMe", "Tags", "AboutMyCompany",
			"AttendeeContactDetails"};

	private LinearLayout layoutSections;
	/**
	 * Set on the first server fetch, so later loads of this fragment instance never start another
	 * fetch, whatever the stored row holds.
	 */
	private boolean detailsRequested;
	/**
	 * Cursors opened by the latest buildSections; this fragment owns them and closes them at the
	 * next rebuild or in onDestroyView.
	 */
	private final List<Cursor> sectionCursors = new ArrayList<Cursor>();

	public static BaseFragment getInstance(String meglink) {
		AttendeeDetailViewFragment fragment = new AttendeeDetailViewFragment();
		fragment.getParameters().putString("meglink", meglink);
		return fragment;
	}

	private String getMeglink() {
		return getParameters().getString("meglink");
	}

	private String getAttendeeUuid() {
		return MeglinkUtils.getUuidFromDetailViewMeglink(getMeglink());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nn_attendee_detail_fragment, container, false);
		layoutSections = (LinearLayout) view.findViewById(R.id.layoutAttendeeSections);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// restartLoader rather than initLoader, so a recreated view always gets a fresh load and
		// onLoadFinished runs again to fill the new layout.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(LocalizationManager.getString("screen_title_attendee_details"));
	}

	@Override
	public void onDestroyView() {
		// Closes the section cursors before the view goes away; layoutSections keeps pointing at
		// the old layout until onCreateView runs again.
		closeSectionCursors();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addHomeMenuItem(menu);
	}

	@Override
	protected void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
		super.handleNetworkStateChange(wasOnline, isOnline);
		// Network changes can arrive while no view exists, and a rebuild then would have no layout
		// to fill. While a view exists, the reload refreshes the networking buttons, whose
		// connected flag is read in getSectionAdapter.
		if (getView() != null) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AttendeeDetailsLoader(getActivity(), getAttendeeUuid());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// moveToFirst both tests that the attendee row exists and positions the cursor for the
		// column reads below. A fetch starts when the row is missing, DETAILS_FETCHED is 0 or ETAG
		// is NULL; for example, a row stored from a list with DETAILS_FETCHED 0 starts one fetch.
		boolean stored = cursor != null && cursor.moveToFirst();
		// The !stored test comes first, so getInt and isNull are never called on a null or empty
		// cursor.
		if (!detailsRequested && (!stored || cursor.getInt(cursor.getColumnIndex("DETAILS_FETCHED")) == 0
				|| cursor.isNull(cursor.getColumnIndex("ETAG")))) {
			detailsRequested = true;
			new FetchAttendeeDetailsFromServerTask(getActivity(), getAttendeeUuid()).execute();
		}
		// Sections are rebuilt on every load, whether or not a fetch started, so the stored data
		// shows while the fetch runs.
		buildSections();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void buildSections() {
		// Closes the previous load's cursors and drops their views first, so repeated loads
		// neither leak cursors nor duplicate sections.
		closeSectionCursors();
		layoutSections.removeAllViews();
		List<String> sections = DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
		// A null or empty configuration falls back to DEFAULT_SECTIONS.
		if (sections == null || sections.isEmpty()) {
			sections = Arrays.asList(DEFAULT_SECTIONS);
		}
		String meglink = getMeglink();
		for (String section : sections) {
			ListViewFragment.ListQueryProvider queryProvider = DetailViewSectionQueryFactory.getQueryForDetailViewSection(getActivity(), section, meglink);
			MegCursorAdapter adapter = getSectionAdapter(section, meglink);
			// A section with no query or no adapter is skipped, for example a configured name that
			// has no branch in getSectionAdapter.
			if (queryProvider == null || queryProvider.query == null || adapter == null) {
				continue;
			}
			Cursor cursor = UserDatabaseHelper.getInstance(getActivity()).rawQuery(queryProvider.query);
			// The cursor is recorded before the emptiness check, so an empty section's cursor is
			// still closed later.
			sectionCursors.add(cursor);
			adapter.changeCursor(cursor);
			if (adapter instanceof ContactDetailAdapter) {
				((ContactDetailAdapter) adapter).initContactDetails(cursor, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
			}
			// An empty section adds nothing, not even a header.
			if (adapter.getCount() == 0) {
				continue;
			}
			// The image/title and button sections render without a header. The others get a header
			// whose text is the localized key "tab_title_" plus the section name, e.g.
			// tab_title_AboutMe.
			if (!"ImageAndTitle".equals(section) && !"NetworkingButtons".equals(section)) {
				TextView header = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.nn_attendee_detail_section_header, layoutSections, false);
				header.setText(LocalizationManager.getString("tab_title_" + section));
				layoutSections.addView(header);
			}
			// Each adapter row is inflated once, with no recycled view, and added straight to the
			// LinearLayout, so the whole screen is built at once rather than scrolled through a
			// list.
			for (int i = 0; i < adapter.getCount(); i++) {
				layoutSections.addView(adapter.getView(i, null, layoutSections));
			}
		}
	}

	private MegCursorAdapter getSectionAdapter(String section, String meglink) {
		if ("ImageAndTitle".equals(section)) {
			return DetailViewSectionAdapterFactory.getImageTitleSection(getActivity(), meglink);
		} else if ("NetworkingButtons".equals(section)) {
			NetworkingButtonsAdapter buttons = DetailViewSectionAdapterFactory.getNetworkingButtonsSection(getActivity());
			// The connected flag is read at build time; handleNetworkStateChange triggers a reload
			// so the flag follows the network state.
			buttons.setIsConntected(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online);
			// avoidLoop comes from the same parameters bundle as the meglink and is false when
			// absent.
			buttons.setAvoidLooping(getParameters().getBoolean("avoidLoop", false));
			buttons.setMeetingRequestListener(this);
			return buttons;
		} else if ("AboutMe".equals(section)) {
			return DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), "ABOUT_ME");
		} else if ("AboutMyCompany".equals(section)) {
			return DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), "ABOUT_MY_COMPANY");
		} else if ("Tags".equals(section)) {
			return DetailViewSectionAdapterFactory.getNetworkingTagsSectionAdapter(getActivity(), "TAGS");
		} else if ("AttendeeContactDetails".equals(section)) {
			return DetailViewSectionAdapterFactory.getContactDetailsSection(getActivity(), meglink);
		}
		return null;
	}

	private void closeSectionCursors() {
		for (Cursor cursor : sectionCursors) {
			cursor.close();
		}
		sectionCursors.clear();
	}

	@Override
	public void onMeetingRequest(Attendee attendee) {
		MeetingRequestTask.requestMeeting(getActivity(), attendee.getUuid()).execute();
	}
}
