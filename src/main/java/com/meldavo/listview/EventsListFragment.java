package com.meldavo.listview;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meldavo.ApplicationManager;
import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.EventListItemAdapter;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.permissions.PermissionsManager;

import java.util.ArrayList;

/**
 * Fragment showing the events list, optionally split into upcoming and past tabs, with pull to
 * refresh and search. It listens for event content and app configuration broadcasts only while
 * resumed, and it reshapes the list whenever permissions or configuration change.
 */
public class EventsListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	// The list view.
	ListView listView;

	// The events list tabs.
	View eventsListTabs;

	// The bottom line for upcoming events tab.
	View bottomUpcomingTabLine;

	// The bottom line for past events tab.
	View bottomPastTabLine;

	// The upcoming events radio button.
	private RadioButton upcomingEventsButton;

	// The past events radio button.
	private RadioButton pastEventsButton;

	// Past Events Layout.
	View pastEventsLayout;

	// Upcoming Events Layout.
	View upcomingEventsLayout;

	// The empty events text view.
	TextView txtEmptyEventsTextView;

	// The currently selected tab view.
	private View currentTabSelectedView;

	// The handler used to post view updates to the main thread.
	private Handler handler = new Handler();

	// The  Broadcast Receivers for Events
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals("BROADCAST_EXTRACT_EVENT_CONTENT_STARTED")
					|| action.equals("BROADCAST_EXTRACT_EVENT_CONTENT_FINISHED")
					|| action.equals("BROADCAST_DOWNLOAD_EVENT_CONTENT_FAILED")
					|| action.equals("BROADCAST_EXTRACT_EVENT_CONTENT_PROGRESS_INFO")
					|| action.equals("BROADCAST_DOWNLOAD_EVENT_CONTENT_STARTED")
					|| action.equals("BROADCAST_DOWNLOAD_EVENT_CONTENT_FINISHED")
					|| action.equals("BROADCAST_DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO")) {

				String eventIdentifier = intent.getStringExtra("BROADCAST_PARAM_EVENT_IDENTIFIER");

				// Progress broadcasts without an identifier are ignored.
				if (eventIdentifier != null) {
					updateViewAppearance(eventIdentifier);
				}

			} else if (action.equals("BROADCAST_EVENT_STATUS_UPDATED")) {

				// Getting the event status
				String eventIdentifier = intent.getStringExtra("BROADCAST_PARAM_EVENT_IDENTIFIER");

				// Updating the view appearance for the specified event.
				updateViewAppearance(eventIdentifier);

			}

			// Starting the refreshing animation when the prebundled events extraction has been finished.
			else if (action.equals("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED")) {

				if (EventsManager.getInstance().isEventsListEnabled()) {

					// The host must be an EventsListActivity or this cast fails.
					EventsListActivity eventsListActivity = (EventsListActivity) (getActivity());

					// The refresh spinner is started only if no configuration update or event
					// content download/extraction is already running.
					if (eventsListActivity.isAppPerformingConfigurationUpdate() == false && EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted() == false) {
						startEventsListRefreshingAnimation();
					}

				}

			} else if (action.equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED")) {

				// Getting parameters from the intent.
				boolean updateExists = intent.getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false);

				// The spinner stops whether or not an update arrived. The list is rebuilt only
				// when there is new configuration.
				stopEventsListRefreshingAnimation();

				if (updateExists) {
					createEventsListLayout();
				}

			} else if (action.equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED")
					|| action.equals("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED")
					|| action.equals("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED")) {

				stopEventsListRefreshingAnimation();

				// Updating the status of event items.
				ArrayList<Event> events = EventsManager.getInstance().getEvents();

				// Updating the download status of events on the events list.
				if (events != null) {
					// After a failure, every row is restyled because any event's download status
					// may be stale.
					for (Event item : events) {
						updateViewAppearance(item.getIdentifier());
					}

				}

			} else if (action.equals("BROADCAST_UPDATE_PERMISSIONS_FINISHED")) {

				// Creating events list layout.
				createEventsListLayout();

			}

		}

	};

	// The adapter for event items.
	private EventListItemAdapter eventListItemAdapter;

	// The pull to refresh layout.
	SwipeRefreshLayout swipeRefreshLayout;;

	private boolean eventsListTabsEnabled;

	private boolean searchEventsListEnabled;

	@Override
	public void onStart() {
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.events_list_fragment, container, false);

		listView = (ListView) rootView.findViewById(android.R.id.list);

		eventsListTabs = rootView.findViewById(R.id.eventsListTabs);

		bottomUpcomingTabLine = rootView.findViewById(R.id.bottom_upcoming_tab_line);

		bottomPastTabLine = rootView.findViewById(R.id.bottom_past_tab_line);

		upcomingEventsButton = (RadioButton) rootView.findViewById(R.id.rdBtnUpcomingEvents);

		pastEventsButton = (RadioButton) rootView.findViewById(R.id.rdbPastEvents);

		pastEventsLayout = rootView.findViewById(R.id.pastEventsLayout);

		upcomingEventsLayout = rootView.findViewById(R.id.upcomingEventsLayout);

		txtEmptyEventsTextView = (TextView) rootView.findViewById(R.id.txtNoEvents);

		// Setting the pull to refresh functionality for events list.
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

		// Setting the color scheme for SwipeRefreshLayout.
		swipeRefreshLayout.setColorScheme(R.color.swip_refresh_layout_1, R.color.swip_refresh_layout_2, R.color.swip_refresh_layout_3,
				R.color.swip_refresh_layout_4);

		// Setting the listener for SwipeRefreshLayout.
		swipeRefreshLayout.setOnRefreshListener(this);

		// Creating the events list layout.
		createEventsListLayout();

		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		unregisterBroadcastReceivers();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		registerBroadcastReceivers();

		// Detecting if the application is being launched for the first time.
		boolean appLaunchedForTheFirstTime = ApplicationManager.getAppSharedPreferences(getActivity()).getBoolean(
				"application_launched_for_first_time", true);

		// If the application isn't being launched for the first time and events list is enabled, the checking for new app configuration update will be done as soon as the activity was
		// resumed.
		if (!appLaunchedForTheFirstTime && EventsManager.getInstance().isEventsListEnabled()) {

			EventsListActivity eventsListActivity = (EventsListActivity) (getActivity());

			// Whatever this returns, the spinner is started and the update is requested below.
			if (eventsListActivity.appConfigurationUpdateCanBePerformed() == false) {

			}

			startEventsListRefreshingAnimation();

			eventsListActivity.performAppConfigurationUpdate(false, false);

		}

	}

	/**
	 * Register broadcast receivers.
	 */
	private void registerBroadcastReceivers() {

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("BROADCAST_EXTRACT_EVENT_CONTENT_STARTED");
		intentFilter.addAction("BROADCAST_EXTRACT_EVENT_CONTENT_FINISHED");
		intentFilter.addAction("BROADCAST_DOWNLOAD_EVENT_CONTENT_FAILED");
		intentFilter.addAction("BROADCAST_EXTRACT_EVENT_CONTENT_PROGRESS_INFO");
		intentFilter.addAction("BROADCAST_DOWNLOAD_EVENT_CONTENT_STARTED");
		intentFilter.addAction("BROADCAST_DOWNLOAD_EVENT_CONTENT_FINISHED");
		intentFilter.addAction("BROADCAST_DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO");
		intentFilter.addAction("BROADCAST_EVENT_STATUS_UPDATED");
		intentFilter.addAction("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED");
		intentFilter.addAction("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED");
		intentFilter.addAction("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED");
		intentFilter.addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
		intentFilter.addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED");
		intentFilter.addAction("BROADCAST_UPDATE_PERMISSIONS_FINISHED");

		// Registered in onResume and unregistered in onPause, so the pair always matches.
		// Unregistering a receiver that was never registered would throw IllegalArgumentException.
		getActivity().registerReceiver(broadcastReceiver, intentFilter, Constants.BROADCAST_PERMISSION, null);
	}

	/**
	 * Unregister broadcast receivers.
	 */
	private void unregisterBroadcastReceivers() {

		if (broadcastReceiver != null) {

			getActivity().unregisterReceiver(broadcastReceiver);

		}

	}

	/**
	 * Creating the adapter.
	 * 
	 * @param events The events.
	 */
	private void createAdapter(ArrayList<Event> events) {

		// Creating the events list adapter.
		eventListItemAdapter = new EventListItemAdapter(getActivity(), R.layout.events_list_item, events, isEventsListTabsEnabled(), isSearchEventsListEnabled());

		// Replacing the adapter resets the list to the new data, so row views from the old adapter
		// are discarded.
		listView.setAdapter(eventListItemAdapter);

	}

	/**
	 * Always returns a new list, and never null. When app-level login applies and permissions
	 * exist, inaccessible events are dropped first. In every case, events marked Hidden are then
	 * removed. A null input with no permission filtering yields an empty list.
	 */
	private ArrayList<Event> getNonHiddenEvents(ArrayList<Event> events) {

		ArrayList<Event> accessibleEvents = events;
		ArrayList<Event> nonHiddenEvents = new ArrayList<Event>();

		if (EventsManager.getInstance().isAppLevelLoginEnabled() && PermissionsManager.getInstance(getActivity()).permissionsExist()) {
			ArrayList<Event> temp = new ArrayList<Event>();
			for (Event e : events) {
				boolean isEventAccessible = PermissionsManager.getInstance(getActivity()).isEventAccessible(e);
				if (isEventAccessible) {
					temp.add(e);
				}
			}
			accessibleEvents = temp;
		}

		if (accessibleEvents != null) {
			for (Event event : accessibleEvents) {

				if (event.getAccessibilityStatus() != Event.EventAccessibilityStatus.Hidden) {
					nonHiddenEvents.add(event);
				}

			}
		}
		return nonHiddenEvents;
	}

	/**
	 * Creating the events list layout.
	 */
	public void createEventsListLayout() {

		// Getting the events.
		ArrayList<Event> events = EventsManager.getInstance().getUpcomingAndPastEvents();
		// The result is never null, so the size check below is safe.
		events = getNonHiddenEvents(events);

		// If there are events.
		if (events.size() > 0) {

			// Enabling the events list.
			createAdapter(events);

			// Checking if the events list tabs can be enable or not.
			configureTabsVisibility();

			// Setting the search Events list as has just been enabled
			setSearchEventsListEnabled(false);

			txtEmptyEventsTextView.setVisibility(View.GONE);

			// If events list tabs are enabled.
			if (isEventsListTabsEnabled()) {

				eventsListTabs.setVisibility(View.VISIBLE);
				// a tab hidden by an earlier build may have events now
				upcomingEventsLayout.setVisibility(View.VISIBLE);
				upcomingEventsButton.setVisibility(View.VISIBLE);
				pastEventsLayout.setVisibility(View.VISIBLE);
				pastEventsButton.setVisibility(View.VISIBLE);

				// Setting the color of line at the bottom of upcoming tab.
				bottomUpcomingTabLine.setBackgroundDrawable(new ColorDrawable(EventsManager.getInstance().getPrimaryColor()));
				bottomUpcomingTabLine.setVisibility(View.VISIBLE);

				// Setting the color of line at the bottom of past tab.
				bottomPastTabLine.setBackgroundDrawable(new ColorDrawable(EventsManager.getInstance().getPrimaryColor()));
				bottomPastTabLine.setVisibility(View.VISIBLE);

				// Upcoming events button.
				ArrayList<Event> upComingEvents = getNonHiddenEvents(EventsManager.getInstance().getUpComingEvents());
				upcomingEventsButton.setTag(getNonHiddenEvents(upComingEvents));
				upcomingEventsButton.setEnabled(true);
				upcomingEventsButton.setOnClickListener(selectEventTabListener);
				upcomingEventsButton.setText(LocalizationManager.getString("upcoming_events"));

				// Past events button.
				ArrayList<Event> pastEvents = getNonHiddenEvents(EventsManager.getInstance().getPastEvents());
				// Each tab button's tag holds the list it displays. createAdapter reads it back
				// whenever that tab is selected or search is cleared.
				pastEventsButton.setTag(pastEvents);
				pastEventsButton.setEnabled(true);
				pastEventsButton.setOnClickListener(selectEventTabListener);
				pastEventsButton.setText(LocalizationManager.getString("past_events"));

				// Setting the current tab selection
				if (currentTabSelectedView != null)
					currentTabSelectedView.setBackgroundDrawable(setRadioButtonSelected());
				else {
					// Initilizing the displayed tab to upcoming events tab.
					upcomingEventsButton.setBackgroundDrawable(setRadioButtonSelected());

					// Keeping the reference of currently selected event tab.
					currentTabSelectedView = upcomingEventsButton;
				}
				// If there are no past events, hiding the past tab.
				if (pastEvents != null && pastEvents.size() == 0) {
					pastEventsLayout.setVisibility(View.GONE);
					pastEventsButton.setVisibility(View.GONE);
					// Keeping the reference of currently selected event tab.
					currentTabSelectedView = upcomingEventsButton;
					upcomingEventsButton.setBackgroundDrawable(setRadioButtonSelected());
				}

				// When there are no upcoming events, the past tab becomes the selected one. This
				// check runs after the past check, so it overrides any earlier selection.
				if (upComingEvents != null && upComingEvents.size() == 0) {
					upcomingEventsLayout.setVisibility(View.GONE);
					upcomingEventsButton.setVisibility(View.GONE);
					// Keeping the reference of currently selected event tab.
					currentTabSelectedView = pastEventsButton;
					pastEventsButton.setBackgroundDrawable(setRadioButtonSelected());
				}
			} else {
				eventsListTabs.setVisibility(View.GONE);
				// Clearing the selection means a later rebuild with tabs defaults back to the
				// upcoming tab.
				currentTabSelectedView = null; // resetting the currently selected tab id
			}

			// With the tabs hidden, the selection is null and the adapter built from all events
			// above stays in place. Otherwise the list is narrowed to the selected tab.
			if (currentTabSelectedView != null) {
				createAdapter((ArrayList<Event>) currentTabSelectedView.getTag());
			}

		} else {
			// With no visible events, the list is emptied, the tabs are hidden and the empty
			// message is shown.
			createAdapter(events);
			eventsListTabs.setVisibility(View.GONE);
			currentTabSelectedView = null;
			txtEmptyEventsTextView.setText(LocalizationManager.getString("no_events"));

			txtEmptyEventsTextView.setVisibility(View.VISIBLE);
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void configureTabsVisibility() {
		// Getting the screen height.
		int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

		// Getting the action bar height.
		TypedValue tv = new TypedValue();
		// Resolves the theme's actionBarSize dimension so it can be converted to pixels below.
		getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

		// Getting the events list height.
		int eventsListHeight = getTotalHeightofListView();

		// Checking if the events list height + action bar height is less than the screen height then we don't need to show events list tabs.
		if ((eventsListHeight + actionBarHeight) < screenHeight) {
			// Disabling the events list tabs.
			setEventsListTabsEnabled(false);
		} else {

			// Enabling the events list tabs.
			setEventsListTabsEnabled(true);
		}
	}

	// On search view query change or submit
	private void searchEventsList(String query) {

		// hiding the empty search message
		txtEmptyEventsTextView.setVisibility(View.GONE);

		// TextUtils.isEmpty also covers null. An empty query restores the tabbed view instead of
		// filtering.
		if (query != null && !TextUtils.isEmpty(query)) {

			// Getting the upcoming events
			ArrayList<Event> upcomingEvents = EventsManager.getInstance().getUpComingEvents();
			ArrayList<Event> tempUpcomingEvents = new ArrayList<Event>();

			upcomingEvents = getNonHiddenEvents(upcomingEvents);
			for (Event event : upcomingEvents) {

				// A match is a case-insensitive substring of the title, start date, end date or
				// location. Each of those getters must return non-null text, or this line throws.
				if (event.getListItemTitleText().toLowerCase().contains(query.toLowerCase()) || event.getStartDate().toLowerCase().contains(query.toLowerCase())
						|| event.getEndDate().toLowerCase().contains(query.toLowerCase()) || event.getListItemTitleText().toLowerCase().contains(query.toLowerCase())
						|| event.getListItemLocationText().toLowerCase().contains(query.toLowerCase())) {
					tempUpcomingEvents.add(event);
				}

			}

			// Getting the past events
			ArrayList<Event> pastEvents = EventsManager.getInstance().getPastEvents();
			ArrayList<Event> tempPastEvents = new ArrayList<Event>();

			pastEvents = getNonHiddenEvents(pastEvents);
			for (Event event : pastEvents) {

				if (event.getListItemTitleText().toLowerCase().contains(query.toLowerCase()) || event.getStartDate().toLowerCase().contains(query.toLowerCase())
						|| event.getEndDate().toLowerCase().contains(query.toLowerCase()) || event.getListItemTitleText().toLowerCase().contains(query.toLowerCase())
						|| event.getListItemLocationText().toLowerCase().contains(query.toLowerCase())) {
					tempPastEvents.add(event);
				}

			}

			// The filtered lists are stored in EventsManager as well as shown here.
			EventsManager.getInstance().setTempPastEvents(tempPastEvents);
			EventsManager.getInstance().setTempUpComingEvents(tempUpcomingEvents);

			// Results are shown as one untabbed list, with upcoming matches before past ones.
			ArrayList<Event> allEvents = new ArrayList<Event>(tempUpcomingEvents);
			allEvents.addAll(tempPastEvents);

			setEventsListTabsEnabled(false);
			eventsListTabs.setVisibility(View.GONE);
			setSearchEventsListEnabled(true);

			createAdapter(allEvents);

			// if there is no events matched with the search query
			if (allEvents.size() == 0) {
				txtEmptyEventsTextView.setText(LocalizationManager.getString("empty_search_text"));

				txtEmptyEventsTextView.setVisibility(View.VISIBLE);

			}

		} else {
			// search query is empty

			// disabling the search events list
			setEventsListTabsEnabled(true);
			eventsListTabs.setVisibility(View.VISIBLE);
			setSearchEventsListEnabled(false);

			if (currentTabSelectedView != null) {
				createAdapter((ArrayList<Event>) currentTabSelectedView.getTag());
			}
		}
	}

	/**
	 * Gets the view of specific event list item from an event identifier.
	 * 
	 * @param eventIdentifier The event identifier.
	 * @return The event view.
	 */
	private View getEventsListItemViewFromIdentifier(String eventIdentifier) {

		// If the event identifier is not null, and event list adapter is not null.
		if (eventIdentifier != null && eventListItemAdapter != null) {

			// Looping through the events list items.
			for (int index = 0; index < eventListItemAdapter.getCount(); index++) {
				Event event = (Event) (listView.getItemAtPosition(index));

				if (event != null && event.getIdentifier().equals(eventIdentifier)) {
					// Child views only exist for the visible rows, indexed from the first visible position.
					return listView.getChildAt(index - listView.getFirstVisiblePosition());
				}
			}

		}

		return null;
	}

	/**
	 * Returns the height of ListView argument.
	 * 
	 * @return The events list height.
	 */
	private int getTotalHeightofListView() {

		ListAdapter listAdapter = listView.getAdapter();

		listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The list's measured height is multiplied by the item count, and one divider per item is
		// added. For example, a measured height of 600px, 5 items and 2px dividers give 600*5 +
		// 5*2 = 3010px. This method reads the adapter, so an adapter must already be set.
		int totalHeight = listView.getMeasuredHeight() * listAdapter.getCount() + (listAdapter.getCount() * listView.getDividerHeight());
		return totalHeight;
	}

	/**
	 * Sets the radio button unselected.
	 */
	private Drawable setRadioButtonUnSelected() {
		// The unselected background is inset more from the top than the selected one, so the selected one appears taller.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics());

		ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
		shapeDrawable.getPaint().setColor(EventsManager.getInstance().getPrimaryColor());

		LayerDrawable shape = new LayerDrawable(new Drawable[] { shapeDrawable });
		// Only the top inset is set, so the color fills the rest of the button.
		shape.setLayerInset(0, 0, padding, 0, 0);

		StateListDrawable states = new StateListDrawable();

		// An empty state set matches every state, so this background is used regardless of pressed
		// or checked state.
		states.addState(new int[] {}, shape);

		return states;
	}

	/**
	 * Sets the radio button selected.
	 */
	private Drawable setRadioButtonSelected() {
		// The selected background is inset less from the top than the unselected one, so it appears taller.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, getResources().getDisplayMetrics());

		ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
		shapeDrawable.getPaint().setColor(EventsManager.getInstance().getPrimaryColor());

		LayerDrawable shape = new LayerDrawable(new Drawable[] { shapeDrawable });
		shape.setLayerInset(0, 0, padding, 0, 0);

		StateListDrawable states = new StateListDrawable();

		states.addState(new int[] {}, shape);

		return states;
	}

	// Selecting the currently selected tab.
	private View.OnClickListener selectEventTabListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			currentTabSelectedView = v;

			// Both buttons are restyled on every click, so exactly one ever looks selected.
			if (v.getId() == R.id.rdbPastEvents) {
				pastEventsButton.setBackgroundDrawable(setRadioButtonSelected());
				upcomingEventsButton.setBackgroundDrawable(setRadioButtonUnSelected());
			} else if (v.getId() == R.id.rdBtnUpcomingEvents) {
				upcomingEventsButton.setBackgroundDrawable(setRadioButtonSelected());
				pastEventsButton.setBackgroundDrawable(setRadioButtonUnSelected());
			}

			// Creating the adapter for the list view of selected tab.
			createAdapter((ArrayList<Event>) currentTabSelectedView.getTag());

		}

	};

	/**
	 * Performing the permissions update, if permissions already exist.
	 */
	private void performPermissionsUpdate() {

		// If permissions already exist.
		if (PermissionsManager.getInstance(getActivity()).permissionsExist()) {
			PermissionsManager.getInstance(getActivity()).checkForPermissionsUpdates();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {

		// Performing a app configuration update.
		((EventsListActivity) (getActivity())).performAppConfigurationUpdate(true, false);

		// The spinner is not started here, because SwipeRefreshLayout shows it itself when the
		// user swipes.
		performPermissionsUpdate();

	}

	/**
	 * Starts the events list refreshing animation.
	 */
	public void startEventsListRefreshingAnimation() {
		swipeRefreshLayout.setRefreshing(true);
	}

	/**
	 * Stops the events list refreshing animation.
	 */
	public void stopEventsListRefreshingAnimation() {
		swipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Updates event view appearance change according to as download status.
	 * 
	 * @param eventIdentifier The event identifier.
	 */
	private void updateViewAppearance(final String eventIdentifier) {

		// Handling the broadcast on main thread.
		if (EventsManager.getInstance().isEventsListEnabled()) {
			// The handler is bound to the main looper, so the row lookup and restyle run on the UI
			// thread after the current message finishes. That gives the list a chance to lay out
			// first.
			handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Getting the event view from the event identifier whose download status changed.
					View viewToBeUpdated = getEventsListItemViewFromIdentifier(eventIdentifier);

					// If the event view is found.
					if (viewToBeUpdated != null) {

						// Updating its look.
						eventListItemAdapter.updateViewAppearanceAccordingToEventContentStatus(viewToBeUpdated);
					}

				}
			});
		}

	}

	/**
	 * Returns true if events list tabs are enabled or not.
	 */
	private boolean isEventsListTabsEnabled() {
		return eventsListTabsEnabled;
	}

	private void setEventsListTabsEnabled(boolean isEventsListTabsEnabled) {
		this.eventsListTabsEnabled = isEventsListTabsEnabled;
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The search item exists only when tabs were enabled at the moment the menu was built.
		if (isEventsListTabsEnabled()) {
			SearchView searchView = new SearchView(getActivity());
			searchView.setOnQueryTextListener(this);
			searchView.setQueryHint(LocalizationManager.getString("search"));

			menu.add(Menu.FIRST, R.id.search, 0, LocalizationManager.getString("search")).setIcon(R.drawable.action_search).setTitle(LocalizationManager.getString("search"))
					.setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// Refresh and exit are always added and always kept in the overflow.
		menu.add(Menu.FIRST, R.id.refresh, 1, LocalizationManager.getString("refresh")).setTitle(LocalizationManager.getString("refresh"))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(Menu.FIRST, R.id.exit, 1, LocalizationManager.getString("exit")).setTitle(LocalizationManager.getString("exit")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Checking for refresh event.
		if (item.getItemId() == R.id.refresh) {

			// A menu refresh has no swipe gesture, so the spinner has to be started by hand.
			startEventsListRefreshingAnimation();

			((EventsListActivity) (getActivity())).performAppConfigurationUpdate(true, false);

			// Updating permissions.
			performPermissionsUpdate();
			// If the menu item is exit
		} else if (item.getItemId() == R.id.exit) {
			getActivity().finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		searchEventsList(query);
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchEventsList(query);
		return false;
	}

	public boolean isSearchEventsListEnabled() {
		return searchEventsListEnabled;
	}

	public void setSearchEventsListEnabled(boolean searchEventsListEnabled) {
		this.searchEventsListEnabled = searchEventsListEnabled;
	}

}
