/*
 * Shows event attendees as a sectioned list that fills from local database loaders and refreshes
 * each section over the network. Loader id 0 loads the list of sections. When it first returns
 * rows, each section label starts its own content loader, keyed by the label's hash code. The sets
 * of loaded and in-flight sections, plus the map of failed refreshes, are what let later adapter
 * callbacks, network callbacks and network-state changes start, retry or skip work. Search text
 * and a tag picked in the action bar list become a SQL filter, which is applied by restarting
 * every section loader already started.
 */
package com.meldavo.nativenetworking.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.tags.FetchTagsFromServerTask;
import com.meldavo.nativenetworking.tags.Tag;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeesListFragment extends NetworkingBaseFragment implements AttendeeSectionAdapter.OnSectionRefreshRequiredObserver, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, ActionBar.OnNavigationListener {

	private TextView emptyAttendeesListText;

	private AttendeeSectionAdapter sectionAdapter;
	/**
	 * LIKE suffixes built from the search text, one from its lowercase form and one from its
	 * uppercase form; null when no text is entered.
	 */
	private String[] searchQueriesArray;
	/**
	 * Cached SQL filter passed to new section loaders; null means getSearchQuery rebuilds it from
	 * searchQueriesArray, and a tag filter is stored here directly.
	 */
	private String query;

	private String title;
	/**
	 * True until the first non-empty section list has started a content loader for every section;
	 * reset each time the view is created.
	 */
	private boolean fetchSectionsFromDB = true;
	/**
	 * List position saved in onDestroyView and restored in onResume; -1 means nothing to restore.
	 */
	private int firstVisiblePosition = -1;
	private MultiAdapter tagsAdapter;
	boolean tagsFilterEnabled;
	private int spinnerItemSelected;
	boolean hideActionBarList = false;
	boolean favoritesListOn = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setStandardNavigationMode();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sectionAdapter = new AttendeeSectionAdapter(getActivity(), null, R.layout.nn_list_item_attendees_group, R.layout.nn_list_item_attendees_child, this);
		sectionAdapter.setImageLoader(getVolley().getImageLoader());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.nn_attendees_list_fragment, container, false);
		emptyAttendeesListText = (TextView)rootView.findViewById(R.id.no_attendees);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Reset so that the new view asks for the content of every section again, since
		// onDestroyView cleared the loader set.
		fetchSectionsFromDB = true;

		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(sectionAdapter);
		listView.setOnItemClickListener(this);
		NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
		handleViewLayout(currentNetworkState == NetworkStateManager.NetworkState.Online);
		// Id 0 is the section-list loader; section content loaders use label hash codes.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onResume() {
		// Registered before the tag fetch starts, so this receiver handles the tag broadcasts for
		// as long as the fragment stays resumed; onPause unregisters it.
		registerBroadcastReceivers();

		getActivity().setTitle(title);

		// restore list position
		ListView lv = (ListView) getView().findViewById(R.id.listView);
		// Position 0 is also skipped, since the list already opens at the top.
		if (firstVisiblePosition > 0) {
			lv.setSelectionFromTop(firstVisiblePosition, 0);
			firstVisiblePosition = -1;
		}

		// Only requests the section list when the adapter is still empty.
		this.fetchSectionsFromServer();
		this.fetchTagsFromServer();
		super.onResume();
	}

	@Override
	public void onPause() {
		unregisterBroadcastReceivers();
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		setStandardNavigationMode();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Cleared so that the next view starts its loaders and network requests again instead of
		// treating them as already running.
		sectionContentLoaderSet.clear();
		sectionNetworkRequestSet.clear();
		sectionNetworkRequestFailedEtagMap.clear();

		ListView lv = (ListView) getView().findViewById(R.id.listView);
		firstVisiblePosition = lv.getFirstVisiblePosition();

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/* Loader callbacks */

	private Set<String> sectionNetworkRequestSet = new HashSet<String>();
	/**
	 * Labels whose content loader has been started; restartSearchQuery restarts exactly these.
	 * sectionNetworkRequestSet above holds labels with a network refresh in flight.
	 */
	private Set<String> sectionContentLoaderSet = new HashSet<String>();
	/**
	 * Label to etag of the last failed refresh, kept until a successful response so the refresh
	 * can be retried with the same etag.
	 */
	private Map<String, String> sectionNetworkRequestFailedEtagMap = new HashMap<String, String>();

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<Cursor> loader = null; 
		if (id == 0) {
			loader = new SectionInfoCursorLoader(getActivity());
		} else {
			// The content loader takes the search filter current at creation time, so a filter
			// change needs the loader to be restarted.
			String label = args.getString("label");
			String query = getSearchQuery();
			sectionAdapter.setSearchOn(!TextUtils.isEmpty(query));
			sectionAdapter.setFavoritesListOn(favoritesListOn);
			loader = new SectionContentCursorLoader(getActivity(), label, query);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader instanceof SectionContentCursorLoader) {
			String sectionLabel = ((SectionContentCursorLoader) loader).getSectionLabel();
			sectionAdapter.changeSectionCursor(sectionLabel, cursor);
		} else if (loader instanceof SectionInfoCursorLoader) {
			// Cursors that are already closed are skipped entirely, and only the notify and layout
			// steps below run.
			if (!cursor.isClosed()) {
				sectionAdapter.changeAllSectionsCursor(cursor);
				// Done only on the first non-empty section list after view creation, so later
				// reloads of the section list do not request every section again.
				if (fetchSectionsFromDB) {
					if (cursor.moveToFirst()) {
						fetchSectionsFromDB = false;
						do {
							int ix = cursor.getColumnIndex("LABEL");
							String sectionName = cursor.getString(ix);
							onSectionRequired(sectionName);
						} while (cursor.moveToNext());
					}
				}
			}
		}
		// Runs after every load, whatever the loader, and then re-evaluates the empty-list layout
		// against the current network state.
		notifyDataUpdated();

		NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
		boolean isOnline = currentNetworkState == NetworkStateManager.NetworkState.Online;
		this.handleViewLayout(isOnline);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/* Adapter callback for required actions */

	@Override
	public void onSectionRequired(String sectionLabel) {
		// The set removes duplicates: a label already loading is not restarted here, and
		// restartSearchQuery handles filter changes.
		if (!sectionContentLoaderSet.contains(sectionLabel)) {
			sectionContentLoaderSet.add(sectionLabel);
			Bundle args = new Bundle();
			args.putString("label", sectionLabel);
			getLoaderManager().restartLoader(sectionLabel.hashCode(), args, this);
		}
	}

	/**
	 * Returns whether a refresh is in flight for the section. An unseen label sends a request and
	 * returns true. A label still in flight with no recorded failure returns true. A label that
	 * failed returns false when offline; when online it is cleared and this method runs again, so
	 * a new request is sent. Example: after an error while online, onErrorResponse has already
	 * removed the label, so the first branch resends at once.
	 */
	@Override
	public boolean onSectionRefreshRequired(String sectionLabel, String etag) {
		boolean networkRequestInProcess;
		
		if (!sectionNetworkRequestSet.contains(sectionLabel)) {
			sectionNetworkRequestSet.add(sectionLabel);
			Request<?> request = AttendeeSectionContentRequest.newRequest(getActivity(), sectionLabel, etag, jsonObjectVolleyListener, this);
			getVolley().sendJSONRequest(request);
			// The local loader is also started so the section shows stored rows while the request
			// runs.
			this.onSectionRequired(sectionLabel);
			networkRequestInProcess = true;
		} else {
			if (sectionNetworkRequestFailedEtagMap.containsKey(sectionLabel)) {
				networkRequestInProcess = false;
				if (NetworkStateManager.getInstance().isConnectedToNetwork(getActivity())) {
					sectionNetworkRequestSet.remove(sectionLabel);
					networkRequestInProcess = onSectionRefreshRequired(sectionLabel, etag);
				}
			} else {
				networkRequestInProcess = true;
			}
		}
		return networkRequestInProcess;
	}

	/* Responses Callback (common callback for the handled network requests) */

	private Response.Listener<JSONObject> jsonObjectVolleyListener = new Response.Listener<JSONObject>() {
		// Forwards to the shared onResponse so that JSON object and JSON array requests are
		// handled in one place.
		@Override
		public void onResponse(Request<JSONObject> request, JSONObject responseObject, Response<JSONObject> response) {
			AttendeesListFragment.this.onResponse(request, responseObject, response);
		}
	};

	/**
	 * Used for the section-list request, which returns a JSON array.
	 */
	private Response.Listener<JSONArray> jsonArrayVolleyListener = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(Request<JSONArray> request, JSONArray responseObject, Response<JSONArray> response) {
			AttendeesListFragment.this.onResponse(request, responseObject, response);
		}
	};

	@Override
	public void onResponse(Request request, Object responseObject, Response response) {
		// Only section content responses touch the bookkeeping; other successful requests have no
		// effect here.
		if (request instanceof AttendeeSectionContentRequest) {
			String sectionLabel = ((AttendeeSectionContentRequest) request).getSectionLabel();
			// Clearing both entries lets the next onSectionRefreshRequired for this label send a
			// new request.
			sectionNetworkRequestFailedEtagMap.remove(sectionLabel);
			sectionNetworkRequestSet.remove(sectionLabel);
			this.notifyDataUpdated();
		}
	}

	@Override
	public void onErrorResponse(Request request, VolleyError error) {
		if (request instanceof AttendeeSectionContentRequest) {
			String sectionLabel = ((AttendeeSectionContentRequest) request).getSectionLabel();
			// The etag is kept so a later retry asks for the same version.
			sectionNetworkRequestFailedEtagMap.put(sectionLabel, ((AttendeeSectionContentRequest) request).getEtag());
			if (getActivity() != null) {
				// The label is freed only when online; offline it stays marked in flight until
				// handleNetworkStateChange retries it.
				if (NetworkStateManager.getInstance().isConnectedToNetwork(getActivity())) {
					sectionNetworkRequestSet.remove(sectionLabel);
					this.notifyDataUpdated();
				}
			}
		} else if (request instanceof AttendeeInfoRequest) {
			if (getView() != null) {
				ListView lv = (ListView) getView().findViewById(R.id.listView);
				if (lv != null) {
					lv.setEmptyView(null);
					// A failed section-list request with nothing to show reveals the not-connected
					// layout instead of the list's empty view.
					if (sectionAdapter.getCount() == 0) {
						getView().findViewById(R.id.layout_not_connected).setVisibility(View.VISIBLE);
					}
				}
			}
		}

		NetworkResponse response = error.networkResponse;
		// 403 logs the user out completely and 401 uses the lighter logout; either way the app
		// restarts under app-level login, or else opens the access-code or login screen with a
		// link back to this list.
		if (response != null && response.statusCode == 403) {
			NetworkingUtils.logoutUserCompletely(this.getActivity());
			if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
				MultiEventsApplication.getInstance().restartApplication(this.getActivity());
			} else {
				FragmentUtils.openAccessCodeScreen(getActivity(), "meglink://attendees/collection");
			}
		} else if (response != null && response.statusCode == 401) {
			NetworkingUtils.logoutUser(this.getActivity());
			if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
				MultiEventsApplication.getInstance().restartApplication(this.getActivity());
			} else {
				FragmentUtils.openLoginScreen(getActivity(), "meglink://attendees/collection");
			}
		}
	}

	/* Click on a list item row */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows whose section info has no child cursor are ignored; otherwise the attendee UUID
		// read from the cursor builds the link that opens the detail screen.
		AttendeeSectionInfo attendeeSectionInfo = sectionAdapter.getItem(position);
		Cursor c = attendeeSectionInfo.getChildCursor();
		if (c != null) {
			// When a search is active the event icon is put back, since expanding search made it
			// transparent.
			if (sectionAdapter != null && sectionAdapter.isSearchOn()) {
				if (CurrentEventConfigurationProvider.isActionBarIconEnabled()) {
					getActionBar(getActivity()).setIcon(new BitmapDrawable(CurrentEventConfigurationProvider.getEventIcon()));
				}
			}
			String attendeeUuid = c.getString(c.getColumnIndex("UUID"));
			String meglink = "meglink://attendees/" + attendeeUuid;
			FragmentUtils.openAttendeesDetailViewScreen(getActivity(), meglink);
		}
	}

	/* Network State */

	@Override
	protected void handleNetworkStateChange(boolean previousStateOnline, boolean currentStateOnline) {
		// Going online retries the section list if it is still empty, and retries every failed
		// section with its stored etag.
		super.handleNetworkStateChange(previousStateOnline, currentStateOnline);
		if (getView() != null) {
			ListView lv = (ListView) getView().findViewById(R.id.listView);
			if (lv != null) {
				this.handleViewLayout(currentStateOnline);

				if (sectionAdapter.getCount() == 0) {
					this.fetchSectionsFromServer();
				}
				if (sectionNetworkRequestFailedEtagMap.size() > 0) {
					// Removing the failed labels from the in-flight set first makes
					// onSectionRefreshRequired take its send branch for each one.
					sectionNetworkRequestSet.removeAll(sectionNetworkRequestFailedEtagMap.keySet());
					for (Map.Entry<String, String> sectionRequest : sectionNetworkRequestFailedEtagMap.entrySet()) {
						this.onSectionRefreshRequired(sectionRequest.getKey(), sectionRequest.getValue());
					}
					sectionAdapter.shouldNotifyDataSetChanged(lv);
				}
			}
		}
	}

	/* Search */

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		// The navigation mode comes from the base fragment, and handleNavigationMode switches it
		// to the tag list when tags are available.
		super.onCreateOptionsMenu(menu, inflater);
		getActionBar(getActivity()).setNavigationMode(getNavigationMode());
		addSearchView(menu);
		addHomeMenuItem(menu);
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing search restores the icon and the tag list navigation, drops both the search
		// patterns and the cached filter, and reloads all sections unfiltered.
		if (CurrentEventConfigurationProvider.isActionBarIconEnabled()) {
			getActionBar(getActivity()).setIcon(new BitmapDrawable(CurrentEventConfigurationProvider.getEventIcon()));
		}
		handleNavigationMode();
		Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		searchQueriesArray = null;
		setSearchQuery(null);
		restartSearchQuery();
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		getActionBar(getActivity()).setIcon(android.R.color.transparent);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		// Clearing the view's text after submit leaves filtering driven by text changes only.
		searchView.setQuery("", true);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (!TextUtils.isEmpty(newText)) {
			searchMenuItem.expandActionView();
			// Two patterns cover both letter cases. Example: "O'Neil" gives " like '%o''neil%'"
			// and " like '%O''NEIL%'".
			searchQueriesArray = new String[] { " like '%" + escapeSqlLiteral(newText.toLowerCase()) + "%'", " like '%" + escapeSqlLiteral(newText.toUpperCase()) + "%'" };
		} else {
			searchQueriesArray = null;
		}
		// The cached filter is cleared so getSearchQuery rebuilds it from the new patterns when
		// the loaders restart.
		setSearchQuery(null);
		restartSearchQuery();
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (itemPosition == spinnerItemSelected) {
			spinnerItemSelected = itemPosition;
		}
		// Position 0 of tagsAdapter is the "all tags" title string, which leaves no filter; a Tag
		// item sets a TAGS LIKE filter, for example TAGS like '%Design%', and only when the tag
		// filter is enabled.
		Object item = tagsAdapter.getItem(itemPosition);
		// A selected tag replaces any text search filter, because getSearchQuery keeps a non-empty
		// cached query as it is.
		setSearchQuery(null);
		if (!(item instanceof String)) {
			if (item instanceof Tag) {
				if (isTagsFilterEnabled()) {
					String tagsColumnFilter = "TAGS";
					String tagsColumnFilterSQL = tagsColumnFilter + " like '%" + escapeSqlLiteral(((Tag) item).getTitle()) + "%'";
					setSearchQuery(tagsColumnFilterSQL);
				}
			}
		}
		restartSearchQuery();
		return true;
	}

	private void createTagsAdapter(ArrayList<Tag> availableTagsList) {
		tagsAdapter = new MultiAdapter();
		// The first adapter holds one title entry, so the tags start at position 1 in the combined
		// adapter.
		tagsAdapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(getActivity(), new String[] { LocalizationManager.getString("all_tags") }));
		tagsAdapter.addAdapter(TagsManager.getTagsArrayAdapter(getActivity(), availableTagsList));
	}

	public boolean isTagsFilterEnabled() {
		return tagsFilterEnabled;
	}

	public void setTagsFilterEnabled(boolean tagsFilterEnabled) {
		this.tagsFilterEnabled = tagsFilterEnabled;
	}

	@Override
	public void setTitle(String title) {
		if (TextUtils.isEmpty(title)) {
			// A non-empty title is treated as a localization key, not as display text.
			this.title = LocalizationManager.getString("menu_section_networking_attendees");
		} else {
			this.title = LocalizationManager.getString(title);
		}
	}

	public AttendeeSectionAdapter getSectionAdapter() {
		return sectionAdapter;
	}

	public void enableHideDisableActionBarList(boolean hideActionBarList) {
		this.hideActionBarList = hideActionBarList;
	}

	public void restartSearchQuery() {
		// Only sections whose loaders have already started are reloaded, and nothing is reloaded
		// while the fragment is hidden.
		if (sectionContentLoaderSet != null && sectionContentLoaderSet.size() > 0) {
			if (!this.isHidden()) {
				for (String sectionLabel : sectionContentLoaderSet) {
					Bundle args = new Bundle();
					args.putString("label", sectionLabel);
					getLoaderManager().restartLoader(sectionLabel.hashCode(), args, this);
				}
			}
		}
	}

	public void setSearchQuery(String query) {
		this.query = query;
	}

	public void setFavoritesListOn(boolean favoritesListOn) {
		this.favoritesListOn = favoritesListOn;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the cached filter when it is non-empty. Otherwise, with search patterns present, it
	 * ORs every column against every pattern and wraps the result in parentheses. Example with
	 * text "ab": "(FULL_NAME like '%ab%' or FULL_NAME like '%AB%' or LAST_NAME like '%ab%' or ...
	 * TAGS like '%AB%')". With no patterns it returns the current query unchanged.
	 */
	private String getSearchQuery() {
		if (TextUtils.isEmpty(query) && searchQueriesArray != null && searchQueriesArray.length > 0) {
			setSearchQuery("");
			String filterColumns[] = this.getAttendeesSearchFilterColumns();
			if (filterColumns.length > 0) {
				for (int j = 0; j < filterColumns.length; j++) {
					String filterColumn = filterColumns[j];
					if (j > 0) {
						query += " or ";
					}
					for (int i = 0; i < searchQueriesArray.length; i++) {
						query += filterColumn + searchQueriesArray[i] + " or ";
					}
					if (query != null && query.length() > 3) {
						// Strips the trailing " or " (four characters) left after each column's
						// inner loop.
						query = query.substring(0, query.length() - 4);
					}
				}
				query = "(".concat(query).concat(")");
			}
		}
		this.setSearchQuery(query);

		return query;
	}

	private String[] getAttendeesSearchFilterColumns() {
		List<String> filterColumnsList = new ArrayList<String>();
		filterColumnsList.add("FULL_NAME");
		filterColumnsList.add("LAST_NAME");
		filterColumnsList.add("FIRST_NAME");
		filterColumnsList.add("POSITION");
		filterColumnsList.add("COMPANY");
		filterColumnsList.add("TITLE");
		filterColumnsList.add("TAGS");
		String[] filterColumns = new String[filterColumnsList.size()];
		filterColumnsList.toArray(filterColumns);
		return filterColumns;
	}

	/* UI Helper */

	private void notifyDataUpdated() {
		// Skipped when there is no view, since network callbacks can arrive after onDestroyView.
		if (getView() != null) {
			ListView lv = (ListView) getView().findViewById(R.id.listView);
			sectionAdapter.shouldNotifyDataSetChanged(lv);
		}
	}

	private void handleViewLayout(boolean currentStateOnline) {
		ListView listView = (ListView) getView().findViewById(R.id.listView);
		// The list is swapped for the custom message only when it is empty and either offline or
		// searching; the search message wins when both hold.
		if (sectionAdapter != null && sectionAdapter.getCount() == 0 && (!currentStateOnline || sectionAdapter.isSearchOn())) {
			listView.setVisibility(View.GONE);
			getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
			listView.setEmptyView(null);
			emptyAttendeesListText.setVisibility(View.VISIBLE);
			if (!currentStateOnline) {
				emptyAttendeesListText.setText(LocalizationManager.getString("attendees_list_empty_text"));
			}
			if (sectionAdapter.isSearchOn()) {
				emptyAttendeesListText.setText(LocalizationManager.getString("empty_search_text"));
			}
		} else {
			listView.setVisibility(View.VISIBLE);
			// In the other case the standard empty view takes over while data loads.
			listView.setEmptyView(getView().findViewById(android.R.id.empty));
			emptyAttendeesListText.setVisibility(View.GONE);
		}
	}

	private void fetchSectionsFromServer() {
		// The section list is requested only while the adapter has no rows, so resumes and
		// reconnects do not resend it once data exists.
		if (sectionAdapter.getCount() == 0) {
			Request<?> request = AttendeeInfoRequest.newRequest(getActivity(), jsonArrayVolleyListener, this);
			getVolley().sendJSONRequest(request);
		}
	}

	private void fetchTagsFromServer() {
		FetchTagsFromServerTask fetchTagsTask = new FetchTagsFromServerTask(getActivity());
		fetchTagsTask.execute();
	}

	private void setStandardNavigationMode() {
		ActionBar actionBar = getActionBar(getActivity());
		if (actionBar != null) {
			getActionBar(getActivity()).setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getActionBar(getActivity()).setDisplayShowTitleEnabled(true);
		}
	}

	private void handleNavigationMode() {
		ActionBar actionBar = getActionBar(getActivity());
		if (actionBar != null) {
			// The tag list replaces the title only when tags were fetched and hiding it is not
			// enabled; this needs tagsAdapter, which is created in the same receiver step that
			// enables the filter.
			if (isTagsFilterEnabled() && !isHideActionBarListEnabled()) {
				setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionBar.setNavigationMode(getNavigationMode());
				actionBar.setListNavigationCallbacks(tagsAdapter, this);
			} else {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
	}

	private boolean isHideActionBarListEnabled() {
		return hideActionBarList;
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		outState.putInt("spinnerItemSelected", spinnerItemSelected);
		super.saveInstanceState(outState);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			if (getView() != null) {
				// The spinner index is restored only once a view exists.
				spinnerItemSelected = savedInstanceState.getInt("spinnerItemSelected");
			}
		}
	}

	/* Register BroadcastReceivers */

	private void registerBroadcastReceivers() {
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_TAGS_FETCHED_FROM_SERVER"), Constants.BROADCAST_PERMISSION, null);
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE"), Constants.BROADCAST_PERMISSION, null);
	}

	/* Unregister BroadcastReceivers */

	private void unregisterBroadcastReceivers() {
		// Undoes both registrations, which share one receiver instance.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	/* Tags related BroadcastReceiver */

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// A successful fetch with at least one tag builds the tag adapter and enables filtering;
		// an empty result or a failure disables it. The navigation mode is refreshed only on the
		// success broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BROADCAST_TAGS_FETCHED_FROM_SERVER")) {
				String fetchedTagsJson = intent.getStringExtra("BROADCAST_PARAM_RESULT");
				ArrayList<Tag> tagsArray = TagsManager.retrieveAvailableTagsListFromJsonString(fetchedTagsJson);
				if (tagsArray != null && tagsArray.size() > 0) {
					createTagsAdapter(tagsArray);
					setTagsFilterEnabled(true);
				} else {
					setTagsFilterEnabled(false);
				}
				handleNavigationMode();
			} else if (intent.getAction().equals("BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE")) {
				setTagsFilterEnabled(false);
			}
		}
	};

}
