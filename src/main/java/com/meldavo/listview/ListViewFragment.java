/*
 * Shows one or more database-backed sections in a single ListView, with a search box, an optional
 * action-bar spinner that filters by track or booth location, and a bottom banner that slides away
 * while the list scrolls. Each CustomSimpleCursorAdapter in queryProviderVector is a section of
 * the MultiAdapter, and its index is also its loader id; ids 999 and 1000 load the spinner rows
 * instead. Typing a search sets searchQueriesArray, picking a spinner entry sets filter, and both
 * call restartSearchQuery. onCreateLoader builds each section query from its provider plus those
 * two fields, and onLoadFinished swaps the cursor in and toggles the empty text. onResume
 * registers a package-update receiver and restarts every loader; onPause unregisters the receiver.
 */
package com.meldavo.listview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.MapUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Registers itself as the callback for loaders, text edits, clicks, scrolling, row taps, spinner
 * navigation and row-bottom taps, so every one of these events reads and writes the same instance
 * fields.
 */
public class ListViewFragment extends BaseFragment
		implements
			LoaderManager.LoaderCallbacks<Cursor>,
			TextWatcher,
			View.OnClickListener,
			AbsListView.OnScrollListener,
			AdapterView.OnItemClickListener,
			ActionBar.OnNavigationListener,
			BaseFragment.OnListRowBottomClickListener {

	/**
	 * Section loader ids run 0, 1, 2 and so on, so a fragment must hold fewer than 999 sections
	 * for its ids to stay clear of these two.
	 */
	private static final int TRACK_FILTER_QUERY_ID = 999;
	private static final int LOCATION_FILTER_QUERY_ID = 1000;

	/**
	 * Loader ids whose restart has not delivered yet, and ids asked to restart meanwhile: the
	 * support LoaderManager can leave a third overlapping restart pending for good.
	 */
	private final Set<Integer> loadingIds = new HashSet<Integer>();
	private final Set<Integer> reloadIds = new HashSet<Integer>();

	/**
	 * Public no-argument constructor that the Android framework uses when it recreates the
	 * fragment; the search box stays at its default of visible.
	 */
	public ListViewFragment() {
		super();
	}

	/**
	 * Keeps the meglink for shortcut registration and hides the search box, unlike the no-argument
	 * constructor.
	 */
	public ListViewFragment(String meglink) {
		super();
		this.meglink = meglink;
		setIncludedInShortcuts(meglink);
		showSearchBox = false;
	}

	/**
	 * Appends another instance's sections and sub-adapters to this one, then copies its hint,
	 * title, banner flag, entity and search-box flag; restoreInstanceState uses it to take over a
	 * freshly built fragment's setup.
	 */
	protected void selfInit(ListViewFragment listFragment) {
		queryProviderVector.addAll(listFragment.queryProviderVector);
		for (MEGAdapter adapter : listFragment.adapter.getAdapters())
			this.adapter.addAdapter(adapter);
		setSearchBoxHint(listFragment.searchBoxHint);
		setTitle(listFragment.title);
		setBottomAdViewEnabled(listFragment.bottomAdViewEnabled);
		entity = listFragment.entity;
		showSearchBox = listFragment.showSearchBox;
	}

	/**
	 * Sets the same meglink, shortcut and search-box state that the constructor already set, so
	 * both paths give the same object.
	 */
	public static ListViewFragment newInstance(String meglink) {
		ListViewFragment listViewFragment = new ListViewFragment(meglink);
		listViewFragment.meglink = meglink;
		listViewFragment.setIncludedInShortcuts(meglink);
		listViewFragment.showSearchBox = false;
		return listViewFragment;
	}

	/**
	 * Holds the parts of one section's SQL query, which DBQueriesProvider reads when a loader is
	 * created, plus the section layout and list id settings.
	 */
	public static class ListQueryProvider {
		public String query, entityTitle, sectionColumnName;
		public String[] projection;
		public String filterColumn = EntityColumns.TITLE;
		public String[] filterColumns = new String[] { EntityColumns.TITLE };
		public String join, sortOrder, groupBy;
		public DatabaseEntityHelper.DatabaseEntityAliases entity;
		public boolean showSections;
		public int listItemLayout, listId;
		public boolean disableSearch;

		public ListQueryProvider() {
		}

		/**
		 * A null source leaves every field at its default. filterColumn and filterColumns are not
		 * copied, so the copy keeps the TITLE defaults, and the projection array is shared with
		 * the source rather than cloned.
		 */
		public ListQueryProvider(ListQueryProvider listQueryProvider) {
			if (listQueryProvider != null) {
				this.query = listQueryProvider.query;
				this.entity = listQueryProvider.entity;
				this.sortOrder = listQueryProvider.sortOrder;
				this.projection = listQueryProvider.projection;
				this.showSections = listQueryProvider.showSections;
				this.sectionColumnName = listQueryProvider.sectionColumnName;
				this.listItemLayout = listQueryProvider.listItemLayout;
				this.listId = listQueryProvider.listId;
				this.entityTitle = listQueryProvider.entityTitle;
				this.disableSearch = listQueryProvider.disableSearch;
				this.groupBy = listQueryProvider.groupBy;
				this.join = listQueryProvider.join;
			}
		}

		public String getQuery() {
			return query;
		}
	}

	/**
	 * Index i holds the adapter for loader id i; each adapter carries its own ListQueryProvider.
	 */
	private Vector<CustomSimpleCursorAdapter> queryProviderVector = new Vector<CustomSimpleCursorAdapter>();

	/**
	 * adapter joins all sections into the list. filterAdapter feeds the spinner: entry 0 is an
	 * "all" title string and the cursor rows from loader 999 or 1000 follow it.
	 */
	private MultiAdapter adapter = new MultiAdapter(), filterAdapter;
	private int listLayout = R.layout.list_view_fragment;

	/**
	 * filter is an SQL condition built from the spinner choice; null means every row is shown.
	 */
	private String title, searchBoxHint, filter;
	private DatabaseEntityHelper.DatabaseEntityAliases entity;

	private ListViewItemClickListener onItemClickListener = new ListViewItemClickListenerImpl();
	private boolean showSearchBox = true;
	private CustomSimpleCursorAdapter tracksAdapter, locationsAdapter;
	private TextView emptyTextView;
	/**
	 * Holds two LIKE clauses, one lowercase and one uppercase, for the current search text; it is
	 * null when the search is empty.
	 */
	private String[] searchQueriesArray;
	private Handler mHandler;
	boolean outAnimRunning = false;
	ListView listView;
	/**
	 * Slides the banner image back to y 0 over 500 ms. Clearing unhideAllowed first stops the
	 * scroll callbacks from scheduling it again until the next hide animation has ended.
	 */
	private Runnable unhideRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			if (getView() != null && getView().findViewById(R.id.adViewBottom) != null) {
				unhideAllowed = false;
				View banner = getView().findViewById(R.id.adViewBottom);
				ImageView adViewImage = (ImageView) banner.findViewById(R.id.adViewBottomImage);
				adViewImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
				ViewPropertyAnimator.animate(adViewImage).y(0).setDuration(500);
			}
		}
	};
	private boolean bottomAdViewEnabled;
	/**
	 * spinnerItemSelected is the spinner index that is saved and restored; applyLastSelectedItem
	 * guards it right after a restore (see onNavigationItemSelected).
	 */
	private int spinnerItemSelected;
	private boolean applyLastSelectedItem;
	boolean unhideAllowed;
	private String meglink;
	boolean isFavoritesList = false;
	boolean disableActionBarList = false;
	boolean isScrollToTimeEnabled = false;
	/**
	 * Maps a list position to its section value in milliseconds; scrollToPosition rebuilds it on
	 * each call.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Integer, Long> sectionPositions = new HashMap<Integer, Long>();

	/**
	 * The setters below only touch views that exist, so calling them again here applies values
	 * stored before the view was built. The spinner is shown only under the same track-then-booth
	 * checks that onCreate used to build filterAdapter, so the adapter handed to the action bar is
	 * already set up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (TextUtils.isEmpty(searchBoxHint))
			searchBoxHint = LocalizationManager.getString("search");
		setShowSearchBox(showSearchBox);
		setSearchBoxHint(searchBoxHint);
		setTitle(title);
		ActionBar actionBar = getActionBar(getActivity());
		if (actionBar != null) {
			if (disableActionBarList)
				setStandardNavigationMode();
			else if (isTrackFilterEnabled(getListQueryProviderQuery()) || isBoothLocationFilterEnabled()) {
				setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionBar.setNavigationMode(getNavigationMode());
				actionBar.setListNavigationCallbacks(filterAdapter, this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mHandler = new Handler();
		super.onCreate(savedInstanceState);
		// The track filter wins over the booth location filter, so at most one spinner adapter is
		// built.
		if (isTrackFilterEnabled(getListQueryProviderQuery()))
			createTracksAdapter();
		else if (isBoothLocationFilterEnabled())
			createLocationsAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), listLayout, null);
		view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		((EditText) view.findViewById(R.id.searchEditBox)).addTextChangedListener(this);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(getAdapter());
		// A cache colour hint of 0 and a ColorDrawable(0) selector make row backgrounds and the
		// pressed highlight transparent.
		listView.setCacheColorHint(0);
		listView.setSelector(new ColorDrawable(0));
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		View adview = view.findViewById(R.id.adViewBottom);
		// The banner appears only if the layout has one and the feature is enabled; otherwise it
		// keeps its layout visibility and gets no click handler.
		if (adview != null && bottomAdViewEnabled) {
			adview.setVisibility(View.VISIBLE);
			adview.setOnClickListener(this);
		}
		ImageView searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
		searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		ImageView searchCancelButton = (ImageView) view.findViewById(R.id.searchCancelButton);
		searchCancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		searchCancelButton.setOnClickListener(this);
		emptyTextView = (TextView) view.findViewById(R.id.emptyText);
		emptyTextView.setText(getEmptyListText());
		return view;
	}

	@Override
	public void onResume() {
		// The receiver is registered here and unregistered in onPause, so the two calls always
		// come in pairs.
		registerBroadcastReceivers();
		if (emptyTextView != null)
			emptyTextView.setVisibility(View.VISIBLE);
		// Each id goes through restartLoader, so a loader that is already loading is marked for
		// reload rather than restarted a second time.
		if (isTrackFilterEnabled(getListQueryProviderQuery()))
			restartLoader(TRACK_FILTER_QUERY_ID);
		else if (isBoothLocationFilterEnabled())
			restartLoader(LOCATION_FILTER_QUERY_ID);
		if (getQueryProviderVector() != null) {
			int size = getQueryProviderVector().size();
			for (int i = 0; i < size; i++) {
				restartLoader(i);
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Resets the action bar to standard navigation when leaving, except for a favorites list,
		// which never switches to list mode.
		unregisterBroadcastReceivers();
		if (searchMenuItem != null)
			searchMenuItem.collapseActionView();
		if (!isFavoritesList)
			setStandardNavigationMode();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Clears the sections and drops the adapter; updateFragment checks adapter for null
		// because of this.
		if (queryProviderVector != null)
			queryProviderVector.clear();
		if (adapter != null)
			adapter = null;

		super.onDestroy();
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		// The entity is saved by name so restoreInstanceState can turn it back into the enum with
		// valueOf.
		if (entity != null)
			outState.putString("entity", entity.toString());
		outState.putInt("spinnerItemSelected", spinnerItemSelected);
		// A query is saved only when there is exactly one section. With one section and an empty
		// query, any older "filterApplied" value is removed so a stale query is not restored.
		if (queryProviderVector.size() == 1) {
			String query = queryProviderVector.firstElement().getQueryProvider().query;
			if (!TextUtils.isEmpty(query)) {
				outState.putString("filterApplied", query);
			} else {
				outState.remove("filterApplied");
			}
		}
		super.saveInstanceState(outState);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if (savedInstanceState != null && getView() != null) {
			String entityString = savedInstanceState.getString("entity");
			String query = savedInstanceState.getString("filterApplied");
			if (!TextUtils.isEmpty(entityString)) {
				DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases
						.valueOf(entityString);
				ListViewFragment listFragment = (ListViewFragment) ListViewFragmentFactory.getListViewFragment(
						getActivity(), entity, query, true, meglink);
				selfInit(listFragment);
			}
			spinnerItemSelected = savedInstanceState.getInt("spinnerItemSelected");
			// Makes the next spinner callbacks keep the restored index until that index itself is
			// reported back.
			applyLastSelectedItem = true;
		}
	}

	private void setStandardNavigationMode() {
		ActionBar actionBar = getActionBar(getActivity());
		if (actionBar != null) {
			getActionBar(getActivity()).setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getActionBar(getActivity()).setDisplayShowTitleEnabled(true);
		}
	}

	/**
	 * Compares the entity with BOOTH by name, ignoring case, and also needs the event setting on
	 * and a list that is not favorites.
	 */
	private boolean isBoothLocationFilterEnabled() {
		return entity != null
				&& entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name())
				&& CurrentEventConfigurationProvider.isExhibitorLocationFilterEnabled() && !isFavoritesList;
	}

	@SuppressWarnings("deprecation")
	private MEGArrayAdapter getArrayAdapterForFilterTitle(String title) {
		MEGArrayAdapter mainFilterTitleAdapter = new MEGArrayAdapter(getActivity(),
				R.layout.action_bar_spinner_item, android.R.id.text1, new String[] { title }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
				((TextView) view.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider
						.getEventFontColor());
				return view;
			}
		};
		return mainFilterTitleAdapter;
	}

	/**
	 * Spinner entry 0 reads "all_locations", and the location rows come from loader 1000. The
	 * cursor stays null until that load finishes, and the colour swatch is hidden on every row.
	 */
	private void createLocationsAdapter() {
		filterAdapter = new MultiAdapter();
		filterAdapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(getActivity(),
				new String[] { LocalizationManager.getString("all_locations") }));
		locationsAdapter = new CustomSimpleCursorAdapter(getActivity(), R.layout.action_bar_spinner_item, null,
				new String[] { EntityColumns.BOOTH.LOCATION_TITLE }, new int[] { android.R.id.text1 }) {
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
				((TextView) view.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider
						.getEventFontColor());
				View colorView = view.findViewById(R.id.spinnerColor);
				if (colorView != null)
					colorView.setVisibility(View.GONE);
				return view;
			}
		};
		filterAdapter.addAdapter(locationsAdapter);
	}

	/**
	 * Spinner entry 0 reads "all_tracks", and the track rows come from loader 999. TRACK.COLOR is
	 * parsed as a decimal integer colour; rows with no colour hide the swatch.
	 */
	private void createTracksAdapter() {
		filterAdapter = new MultiAdapter();
		filterAdapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(getActivity(),
				new String[] { LocalizationManager.getString("all_tracks") }));
		tracksAdapter = new CustomSimpleCursorAdapter(getActivity(), R.layout.action_bar_spinner_item, null,
				new String[] { EntityColumns.TRACK.TITLE }, new int[] { android.R.id.text1 }) {
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
				Cursor item = (Cursor) getItem(position);
				String trackColor = item.getString(item.getColumnIndex(EntityColumns.TRACK.COLOR));
				View trackColorView = view.findViewById(R.id.spinnerColor);
				if (!TextUtils.isEmpty(trackColor)) {
					trackColorView.setVisibility(View.VISIBLE);
					view.findViewById(R.id.spinnerColorContainer).setVisibility(View.VISIBLE);
					trackColorView.setBackgroundColor(Integer.parseInt(trackColor));
					((TextView) view.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider
							.getEventFontColor());
				} else
					trackColorView.setVisibility(View.GONE);
				return view;
			}
		};
		filterAdapter.addAdapter(tracksAdapter);
	}

	@Override
	public void updateFragment() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
		if (filterAdapter != null)
			filterAdapter.notifyDataSetChanged();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		if (id == TRACK_FILTER_QUERY_ID) {
			loader = DBQueriesProvider.getTracksQueryForEntity(getActivity(), getEntity(),
					getListQueryProviderQuery()).toCursorLoader(getActivity());
		} else if (id == LOCATION_FILTER_QUERY_ID) {
			loader = DBQueriesProvider.getBoothLocationFilterQuery(getActivity(), getListQueryProviderQuery())
					.toCursorLoader(getActivity());
		} else {
			ListQueryProvider provider = queryProviderVector.get(id).getQueryProvider();
			loader = DBQueriesProvider.getQueryForListQueryProvider(getActivity(), provider, searchQueriesArray,
					filter).toCursorLoader(getActivity());
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Frees the id first so that a pending reload can start. The cursor just delivered is
		// still applied below. For example, typing "a" and then "ab" queues the "ab" restart; when
		// the "a" result arrives it is shown, and the "ab" load starts.
		loadingIds.remove(loader.getId());
		if (reloadIds.remove(loader.getId()))
			restartLoader(loader.getId());
		if (loader.getId() == TRACK_FILTER_QUERY_ID) {
			if (tracksAdapter != null) {
				tracksAdapter.changeCursor(cursor);
				refreshFilterAdapterAndActionBar();
			}
		} else if (loader.getId() == LOCATION_FILTER_QUERY_ID) {
			if (locationsAdapter != null) {
				locationsAdapter.changeCursor(cursor);
				refreshFilterAdapterAndActionBar();
			}
		} else {
			// The cursor is swapped only into the adapter whose index equals the loader id; the
			// other sections keep their current rows.
			CustomSimpleCursorAdapter cursorAdapter = queryProviderVector.get(loader.getId());
			cursorAdapter.changeCursor(cursor);
			updateTopViewsImageServiceInAdapters();
			adapter.notifyDataSetChanged();
			// The progress bar is hidden as soon as any one section finishes loading.
			getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			if (cursor != null) {
				// The empty-search text replaces the list only while a search is active and no
				// section has a hit. An empty result with no search leaves the list visible.
				int resultCount = 0;
				for (CustomSimpleCursorAdapter sectionAdapter : queryProviderVector)
					resultCount += sectionAdapter.getCount();
				if (resultCount == 0) {
					if (emptyTextView != null && searchQueriesArray != null) {
						getView().findViewById(android.R.id.list).setVisibility(View.GONE);
						emptyTextView.setVisibility(View.VISIBLE);
						emptyTextView.setText(LocalizationManager.getString("empty_search_text"));
					}
				} else {
					getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
					if (emptyTextView != null)
						emptyTextView.setVisibility(View.GONE);
				}
			}
			// Auto-scroll happens only when the feature is on and the current event is running
			// now.
			if (isScrollToTimeEnabled && EventsManager.getInstance().isCurrentEventRunningNow())
				scrollToPosition(cursorAdapter);
		}
	}

	/**
	 * Selecting the saved index is posted to the message queue so the spinner sees the new rows
	 * first. It is skipped unless the action bar is in list mode.
	 */
	private void refreshFilterAdapterAndActionBar() {
		filterAdapter.notifyDataSetChanged();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (getView() != null
						&& getActionBar(getActivity()) != null
						&& getActionBar(getActivity()).getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
					getActionBar(getActivity()).setSelectedNavigationItem(spinnerItemSelected);
				}
			}
		});
	}

	/**
	 * Positions with a section value are collected anew on each call, from the rows of the given
	 * adapter only, into sectionPositions. The TreeMap walks them in list order. A date-style
	 * section is chosen when it formats to the same day as now. Any other section is chosen if it is the first one at or after the current time.
	 * If nothing matches, the list stays at the top.
	 */
	private void scrollToPosition(CustomSimpleCursorAdapter cursorAdapter) {
		if (listView == null)
			return;
		// Resets to the top first, so the list stays there when no section matches below.
		listView.setSelection(0);
		if (listView.getAdapter() == null)
			return;
		sectionPositions.clear();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Only rows that belong to the given adapter are built; getSectionValue is read right
			// after building that row's view.
			View view = adapter.getAdapterWithItemIndex(i) == cursorAdapter ? listView.getAdapter().getView(i, null, listView) : null;
			if (view != null) {
				String sectionValue = cursorAdapter.getSectionValue();
				// A section value must be a string of whole milliseconds, or Long.parseLong
				// throws.
				if (!TextUtils.isEmpty(sectionValue))
					sectionPositions.put(i, Long.parseLong(sectionValue));
			}
		}

		Calendar currentTimeCalendar = Calendar
				.getInstance(EventsManager.getInstance().getCurrentEvent().getTimeZone());
		long currentMillis = currentTimeCalendar.getTimeInMillis();

		Map<Integer, Long> sortedSectionPositions = new TreeMap<Integer, Long>(sectionPositions);
		for (Map.Entry<Integer, Long> entry : sortedSectionPositions.entrySet()) {
			long sectionValueMillis = entry.getValue();
			int position = entry.getKey();
			String sectionValueConverted = cursorAdapter.convertSectionValue(Long.toString(sectionValueMillis));
			if (DateTimeUtils.isDateString(sectionValueConverted)) {
				String currentDateSection = cursorAdapter.convertSectionValue(Long.toString(currentMillis));
				if (sectionValueConverted.equalsIgnoreCase(currentDateSection)) {
					listView.setSelection(position);
					cursorAdapter.setScrollSectionInMillis(sectionValueMillis);
					return;
				}
			} else if (currentMillis <= sectionValueMillis) {
				listView.setSelection(position);
				cursorAdapter.setScrollSectionInMillis(sectionValueMillis);
				return;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Passes the list and activityComponent to every sub-adapter after each section load.
	 */
	protected void updateTopViewsImageServiceInAdapters() {
		ListView lv = ((ListView) getView().findViewById(android.R.id.list));
		adapter.setImageServiceComponents(lv, activityComponent, 0);
	}

	public void setIsScrollToTimeEnabled(boolean isScrollToTimeEnabled) {
		this.isScrollToTimeEnabled = isScrollToTimeEnabled;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
		if (isTitleUpdateAllowed())
			getActivity().setTitle(title + "");
	}

	public void setListLayout(int listLayout) {
		this.listLayout = listLayout;
	}

	public void setEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
		this.entity = entity;
	}

	public DatabaseEntityHelper.DatabaseEntityAliases getEntity() {
		return entity;
	}

	/**
	 * Only BOOTH and SESSION lists can have a track filter, and never a favorites list;
	 * DatabaseUtils decides this from the given section query.
	 */
	public boolean isTrackFilterEnabled(String query) {
		boolean isTrackFilterEnabled = false;
		if (!isFavoritesList && entity != null) {
			switch (entity) {
			case BOOTH:
				isTrackFilterEnabled = DatabaseUtils.isTracksForEntityEnabled(getActivity(), query,
						DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
				break;
			case SESSION:
				isTrackFilterEnabled = DatabaseUtils.isTracksForEntityEnabled(getActivity(), query,
						DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
				break;
			default:
				break;
			}
		}
		return isTrackFilterEnabled;
	}

	/**
	 * With a single section its query is used; with two or more, the second section's query is
	 * used. It returns null when there are no sections.
	 */
	public String getListQueryProviderQuery() {
		ListQueryProvider provider = null;
		if (queryProviderVector != null && queryProviderVector.size() > 0)
			if (queryProviderVector.size() <= 1)
				provider = queryProviderVector.get(0).getQueryProvider();
			else
				provider = queryProviderVector.get(1).getQueryProvider();
		return provider != null ? provider.query : null;
	}

	public void addAdapter(MEGAdapter adapter) {
		this.adapter.addAdapter(adapter);
	}

	protected MultiAdapter getAdapter() {
		return adapter;
	}

	/**
	 * indexOf returns the first match, so adding an adapter that is already present restarts its
	 * earlier index. It calls the LoaderManager directly without recording the id in loadingIds; a
	 * fragment that is not added yet starts the loader in onResume.
	 */
	public void addListQueryProvider(CustomSimpleCursorAdapter cursorAdapter) {
		queryProviderVector.add(cursorAdapter);
		int position = queryProviderVector.indexOf(cursorAdapter);
		if (isAdded())
			getLoaderManager().restartLoader(position, null, this);
	}

	/** Restarts the loader now, or once its running restart has delivered. */
	protected void restartLoader(int id) {
		// Set.add returns false when the id is already loading, so the id is queued in reloadIds
		// and onLoadFinished restarts it later.
		if (loadingIds.add(id))
			getLoaderManager().restartLoader(id, null, this);
		else
			reloadIds.add(id);
	}

	public Vector<CustomSimpleCursorAdapter> getQueryProviderVector() {
		return queryProviderVector;
	}

	public void setIsFavoritesList(boolean isFavoritesList) {
		this.isFavoritesList = isFavoritesList;
	}

	public void setDisableActionBarList(boolean disableActionBarList) {
		this.disableActionBarList = disableActionBarList;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.searchCancelButton) {
			EditText et = (EditText) getView().findViewById(R.id.searchEditBox);
			et.setText(null);
			Utils.hideKeyBoard(getActivity(), et.getWindowToken());
		} else if (view.getId() == R.id.adViewBottom) {
			if (!TextUtils.isEmpty(CurrentEventConfigurationProvider.getBottomBannerAdsLink()))
				FragmentLauncher.handleMeglink(getActivity(), null,
						CurrentEventConfigurationProvider.getBottomBannerAdsLink(), 0, null);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		boolean result = false;
		// Right after a restore, positions other than the saved one do not overwrite
		// spinnerItemSelected. For example, with 3 saved, a callback for 0 leaves it at 3, and a
		// later callback for 3 clears the guard.
		if (!applyLastSelectedItem || itemPosition == spinnerItemSelected) {
			applyLastSelectedItem = false;
			spinnerItemSelected = itemPosition;
		}

		// A String item is the "all" entry and leaves filter null. A Cursor item builds an
		// equality condition on the entity's table. Anything else returns false without reloading.
		Object item = filterAdapter.getItem(itemPosition);
		filter = null;
		if (item instanceof String) {
			// the "all" entry is selected, so no filter is applied
		} else if (item instanceof Cursor) {
			if (isTrackFilterEnabled(getListQueryProviderQuery())) {
				String trackUuid = ((Cursor) item).getString(((Cursor) item).getColumnIndex(EntityColumns.TRACK.UUID));
				// sqlEscapeString wraps the value in single quotes and doubles any quotes inside
				// it, giving a condition of the form table.column='value'.
				filter = DatabaseEntityHelper.getTableName(getEntity()) + "." + EntityColumns.TRACK_UUID + "="
						+ android.database.DatabaseUtils.sqlEscapeString(String.valueOf(trackUuid));
			} else if (isBoothLocationFilterEnabled()) {
				String locationTitle = ((Cursor) item).getString(((Cursor) item)
						.getColumnIndex(EntityColumns.BOOTH.LOCATION_TITLE));
				filter = DatabaseEntityHelper.getTableName(getEntity()) + "." + EntityColumns.LOCATION_TITLE + "="
						+ android.database.DatabaseUtils.sqlEscapeString(String.valueOf(locationTitle));
			}
		} else {
			return result;
		}
		restartSearchQuery();
		result = true;
		return result;
	}

	public void setOnItemOnClickListener(ListViewItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public ListViewItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View listItemView, int selectedPosition, long id) {
		// Hide the keyboard as soon as a list item is clicked.
		if (getView() != null) {
			Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
			if (CurrentEventConfigurationProvider.isActionBarIconEnabled())
				getActionBar(getActivity()).setIcon(
						new BitmapDrawable(CurrentEventConfigurationProvider.getEventIcon()));
		}
		if (onItemClickListener != null)
			onItemClickListener.onItemClick(getActivity(), adapterView, listItemView, selectedPosition,
					searchQueriesArray);
	}

	@Override
	public void rowBottomClickListener(View view) {
		if (getView() != null) {
			Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		}
		searchMenuItem.collapseActionView();
		searchView.setQuery("", true);
		searchQueriesArray = null;
		filter = null;
		switch (entity) {
		case BOOTH:
			ContentValues boothLocationCursorValues = (ContentValues) view.getTag(R.id.booth_type);
			LoggingUtils.logEventInGA("Detail view", "Show in map", "(" + entity + "):" + view.getTag(R.id.title));
			MapUtils.showInMap(getActivity(), boothLocationCursorValues, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		setTitle(title);
		getActionBar(getActivity()).setNavigationMode(getNavigationMode());
		addSearchView(menu);
		addHomeMenuItem(menu);
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		if (CurrentEventConfigurationProvider.isActionBarIconEnabled())
			getActionBar(getActivity()).setIcon(
					new BitmapDrawable(CurrentEventConfigurationProvider.getEventIcon()));
		getActionBar(getActivity()).setNavigationMode(getNavigationMode());
		Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		searchQueriesArray = null;
		restartSearchQuery();
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	public void setAdViewInListItemsEnabled(boolean enable) {
		this.adapter.setAdViewEnabled(enable);
	}

	public void setBottomAdViewEnabled(boolean enable) {
		this.bottomAdViewEnabled = enable;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (bottomAdViewEnabled && getView() != null && getView().findViewById(R.id.adViewBottom) != null) {
			mHandler.removeCallbacks(unhideRunnable);
			if (unhideAllowed) {
				mHandler.postDelayed(unhideRunnable, 200);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The keyboard is hidden on every change of scroll state, idle included.
		if (getView() != null) {
			View searchEditBox = getView().findViewById(R.id.searchEditBox);
			if (searchEditBox != null) {
				Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
			}
		}
		// When scrolling starts, the banner image slides down by the banner's height over 500 ms.
		// outAnimRunning stops a second hide from starting while one is running.
		if (bottomAdViewEnabled && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && getView() != null
				&& getView().findViewById(R.id.adViewBottom) != null) {
			mHandler.removeCallbacks(unhideRunnable);
			final View adView = getView().findViewById(R.id.adViewBottom);
			if (!outAnimRunning) {
				ImageView adViewImage = (ImageView) adView.findViewById(R.id.adViewBottomImage);
				adViewImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
				outAnimRunning = true;
				unhideAllowed = false;
				final ViewPropertyAnimator animator = ViewPropertyAnimator.animate(adViewImage);
				animator.y(adView.getHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The listener is detached first so it handles only this hide. On normal
						// end it allows unhiding and schedules it; on cancel unhideAllowed stays
						// false.
						animator.setListener(null);
						if (outAnimRunning) {
							outAnimRunning = false;
							unhideAllowed = true;
							mHandler.postDelayed(unhideRunnable, 200);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						outAnimRunning = false;
					}
				});
				animator.start();
			}
			// This covers a hide that has already finished: the unhide is scheduled again.
			if (unhideAllowed) {
				mHandler.postDelayed(unhideRunnable, 200);
			}
		}
	}

	public boolean isShowSearchBox() {
		return showSearchBox;
	}

	/**
	 * The value is always stored; the layout is updated only when it exists, and otherwise
	 * onActivityCreated applies the value.
	 */
	public void setShowSearchBox(boolean showSearchBox) {
		this.showSearchBox = showSearchBox;
		if (getView() != null && getView().findViewById(R.id.searchBoxLayout) != null)
			getView().findViewById(R.id.searchBoxLayout).setVisibility(this.showSearchBox ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setSearchBoxHint(String searchBoxHint) {
		this.searchBoxHint = searchBoxHint;
		if (getView() != null && getView().findViewById(R.id.searchEditBox) != null) {
			EditText et = (EditText) getView().findViewById(R.id.searchEditBox);
			et.setHint(this.searchBoxHint);
		}
	}

	/**
	 * A hidden fragment restarts nothing. An exception from any restart is printed and ends the
	 * loop, so the ids after it are not restarted.
	 */
	public void restartSearchQuery() {
		try {
			int size = getQueryProviderVector().size();
			for (int i = 0; i < size; i++) {
				if (!isHidden()) {
					restartLoader(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The text is read from the edit box itself. Each single quote is doubled for the SQL
		// literal; for example "Bob's" gives " like '%bob''s%'" and " like '%BOB''S%'".
		String text = ((EditText) getView().findViewById(R.id.searchEditBox)).getText().toString();
		boolean textEmpty = TextUtils.isEmpty(text);
		if (!textEmpty)
			searchQueriesArray = new String[] { " like '%" + text.toLowerCase().replace("'", "''") + "%'",
					" like '%" + text.toUpperCase().replace("'", "''") + "%'" };
		else
			searchQueriesArray = null;
		restartSearchQuery();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		if (searchView != null)
			searchView.setQuery("", true);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		boolean textEmpty = TextUtils.isEmpty(text);
		if (!textEmpty) {
			searchMenuItem.expandActionView();
			searchQueriesArray = new String[] { " like '%" + text.toLowerCase().replace("'", "''") + "%'",
					" like '%" + text.toUpperCase().replace("'", "''") + "%'" };
		} else
			searchQueriesArray = null;
		restartSearchQuery();
		return true;
	}

	private void registerBroadcastReceivers() {
		// Only broadcasts from senders holding Constants.BROADCAST_PERMISSION are delivered.
		getActivity().registerReceiver(broadcastReceiver,
				new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"), Constants.BROADCAST_PERMISSION, null);
	}

	private void unregisterBroadcastReceivers() {
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Only the four listed package names trigger a refresh; updates to any other package are
	 * ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
				String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
				if (packageName.equals("android_i18n") || packageName.equals("android_table_banner_ads")
						|| packageName.equals("android_bottom_banner_ads") || packageName.equals("android_data")) {
					updateFragment();
				}
			}
		}
	};
}
