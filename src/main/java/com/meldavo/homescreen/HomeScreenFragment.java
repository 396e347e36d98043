/*
 * Runs the event home screen: it themes the layout from the current event configuration, shows a
 * horizontal shortcut gallery, and provides an omni search across several entity lists. Search
 * text is debounced through a Handler, turned into SQL LIKE fragments in searchQuery, and run as a
 * chain of loaders whose ids index searchResultOrder, one adapter per result group. Each finished
 * loader adds or removes its group in the shared SearchAdapter and starts the next id. A broadcast
 * receiver, registered in onResume and removed in onPause, re-applies the configuration when one
 * of three configuration packages is updated.
 */
package com.meldavo.homescreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.SearchAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.fragments.SettingsFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.CenterLockHorizontalScrollview;
import com.meldavo.widget.MegEditText;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenFragment extends BaseFragment implements TextWatcher,
        LoaderManager.LoaderCallbacks<Cursor>, OnClickListener,
        OnScrollListener, OnChildClickListener {
    /**
     * Counts beforeTextChanged calls; it is only incremented, so the omni search analytics events
     * fire once per fragment instance.
     */
    int counter = 0;
    /**
     * Created in onCreateView on the UI thread, so the delayed search runnable also runs there and
     * can touch views.
     */
    private Handler mHandler;
    /**
     * The pending debounced search; onTextChanged cancels it before posting a new one, so only the
     * last keystroke within 200 ms runs a query.
     */
    private Runnable searchQueryRunnable;
    /**
     * Result adapters in registration order; a position here is both the group order and the
     * loader id used by onCreateLoader and onLoadFinished.
     */
    private ArrayList<CustomSimpleCursorAdapter> searchResultOrder;
    View view;
    HomeScreenAdapter adapter;
    /**
     * SQL fragments appended after the filter column, one per case variant; onCreateLoader passes
     * them to the query and onChildClick ORs them into the opened list's query.
     */
    String[] searchQuery;
    private SearchAdapter searchListAdapter;
    TextView txtSearchResultsTextView;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only package-update broadcasts for the i18n, home screen and data packages trigger a
            // refresh; other packages are ignored.
            if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
                if (packageName.equals("android_i18n")
                        || packageName.equals("android_home_screen")
                        || packageName.equals("android_data")) {
                    updateFragment();
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        //Google Analytics
        LoggingUtils.logViewInGA("Home screen");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addOmniSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because the view helpers and the delayed search
        // runnable look widgets up through it after onCreateView returns.
        view = inflater.inflate(R.layout.home_screen_fragment, container, false);
        mHandler = new Handler();
        getActivity().supportInvalidateOptionsMenu();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the posted search runnable, which checks view for null, does nothing once the
        // view is gone.
        view = null;
        txtSearchResultsTextView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; the receiver is only registered while the
        // fragment is resumed.
        registerBroadcastReceivers();
        createOrUpdateViews();
        // Loader id 1 runs the query of the second registered adapter; onLoadFinished then chains
        // through the higher ids.
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onPause() {
        unregisterBroadcastReceivers();
        super.onPause();
    }

    private void createOrUpdateViews() {
        // Does nothing before onCreateView or after onDestroyView, when view is null.
        if (view != null) {
            int home_screen_background_color = CurrentEventConfigurationProvider.getHomeScreenBackgroundColor();
            int home_screen_shortcuts_background_color = CurrentEventConfigurationProvider.getHomeScreenShortcutsBackgroundColor();
            view.findViewById(R.id.home_screen).setBackgroundColor(home_screen_background_color);
            view.findViewById(R.id.home_title).setBackgroundColor(home_screen_background_color);
            view.findViewById(R.id.search_layout).setBackgroundColor(home_screen_background_color);
            view.findViewById(R.id.gallery_layout).setBackgroundColor(home_screen_shortcuts_background_color);
            ImageView homeScreenEventLogo = (ImageView)view.findViewById(R.id.homeScreenEventLogo);
            homeScreenEventLogo.setImageBitmap(CurrentEventConfigurationProvider.getHomeScreenEventImage());
            // Search results start hidden; the debounced runnable in onTextChanged shows them once
            // the box holds text.
            view.findViewById(R.id.omniSearchList).setVisibility(View.GONE);
            MegEditText searchLeftBox = (MegEditText)view.findViewById(R.id.searchLeftBox);
            searchLeftBox.setHint(LocalizationManager.getString("search_hint_home_screen"));
            txtSearchResultsTextView = (TextView) view.findViewById(R.id.txtEmptySearchResults);
            txtSearchResultsTextView.setText(LocalizationManager.getString("empty_search_text"));
            txtSearchResultsTextView.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColorString()));
            txtSearchResultsTextView.setVisibility(View.GONE);
            try {
                // The shortcut gallery is only built when the app type is not "KMnew", compared
                // case-insensitively; any exception from the check or the gallery setup is printed
                // and not rethrown, so the rest of the screen still shows.
                if (!EventsManager.getInstance().getAppType().equalsIgnoreCase("KMnew")){
                    addGalleryLayout();
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    @Override
    public void updateFragment() {
        // Refreshes the home screen configuration before re-applying it, so colors, logo, texts
        // and gallery reflect the newly installed package.
        HomeScreenConfiguration homeScreenConfiguration = (HomeScreenConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen");
        homeScreenConfiguration.update();
        createOrUpdateViews();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        getActivity().setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
        super.onCreateOptionsMenu(menu, inflater);
        // All items go into group 1; the events-list item is added only when the events list is
        // enabled.
        menu.add(1,
                R.id.menu_section_general_settings, 0, LocalizationManager.getString("menu_section_general_settings"))
                .setIcon(R.drawable.menu_icons_settings_normal)
                .setTitle(LocalizationManager.getString("menu_section_general_settings"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(1,
                R.id.updateOnWifiButton, 0, LocalizationManager.getString("update"))
                .setIcon(R.drawable.menu_icons_update_normal)
                .setTitle(LocalizationManager.getString("update"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if (EventsManager.getInstance().isEventsListEnabled()) {
            menu.add(1, R.id.all_events, 0, LocalizationManager.getString("all_events"))
                    .setTitle(LocalizationManager.getString("all_events"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemActionPerformed;
        if (item.getItemId() == R.id.updateOnWifiButton) {
            LoggingUtils.logEventInGA("Home screen", "Update", null);
            LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "switched_to_screen|" + "meglink://home_screen/update/");
            Toast.makeText(getActivity(), LocalizationManager.getString("looking_for_updates"), Toast.LENGTH_SHORT).show();
            // The manual-update flag is committed synchronously before checkForUpdates is called,
            // so the flag is already stored when the update check starts.
            EventsManager.getEventSharedPreferences(getActivity()).edit().putBoolean("update_manual_enabled", true).commit();
            EventsManager.getInstance().getCurrentEvent().checkForUpdates(getActivity());
            itemActionPerformed = true;
        } else if (item.getItemId() == R.id.menu_section_general_settings) {
            LoggingUtils.logEventInGA("Home screen", "Settings", null);
            LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "switched_to_screen|" + "meglink://home_screen/settings/");
            SettingsFragment fragment = new SettingsFragment();
            BaseFragment.pushFragmentToBackStack(getActivity().getSupportFragmentManager(),
                    fragment,
                    "meglink://general/settings",
                    getActivity());
            itemActionPerformed = true;
        } else if (item.getItemId() == R.id.all_events) {
            LoggingUtils.logEventInGA("Home screen", "All Events", null);
            LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "switched_to_screen|" + "All Events");
            FragmentLauncher.handleMeglink(getActivity(), null, "meglink://events", 0, null);
            itemActionPerformed = true;
        } else {
            // Item ids not handled here fall through to the base fragment's result.
            itemActionPerformed = super.onOptionsItemSelected(item);
        }
        return itemActionPerformed;
    }
    
    @SuppressWarnings("deprecation")
	private void addGalleryLayout() throws Exception {
        // Places the search block above the gallery with 10 px side and bottom margins;
        // changeSearchBoxPosition(1) repeats this layout when the search is reset.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 10);
        params.addRule(RelativeLayout.ABOVE, R.id.gallery_layout);
        view.findViewById(R.id.search_layout).setLayoutParams(params);
        ArrayList<MenuShortcutItem> homeScreenMenuItems = CurrentEventConfigurationProvider.getHomeJson();
        adapter = new HomeScreenAdapter(getActivity(), homeScreenMenuItems, true);
        View galleryLayout = view.findViewById(R.id.gallery_layout);
        galleryLayout.setVisibility(View.VISIBLE);

        CenterLockHorizontalScrollview centerLockHorizontalScrollview = (CenterLockHorizontalScrollview) view.findViewById(R.id.scrollView);
        centerLockHorizontalScrollview.setAdapter(adapter);
        // Centers on the middle shortcut: 5 items give index 2, 4 items also give index 2.
        centerLockHorizontalScrollview.setCenter(adapter.getCount() / 2);
    }

    /**
     * Builds the search groups, wires the result list and search box, and starts the first query;
     * it needs view, so it runs from onActivityCreated after onCreateView.
     */
    private void addOmniSearch() {
        searchResultOrder = new ArrayList<CustomSimpleCursorAdapter>();
        // Stays null unless description search is enabled, in which case addListQuery adds the
        // description column to the matched columns.
        String[] filterColumns = null;
        if (CurrentEventConfigurationProvider.isSearchInDescriptionsEnabled()) {
            List<String> filterColumnsList = new ArrayList<String>();
            filterColumnsList.add(EntityColumns.DESCRIPTION);
            filterColumns = new String[filterColumnsList.size()];
            filterColumnsList.toArray(filterColumns);
        }

        // Registration order fixes the loader ids: exhibitors 0, categories 1, products 2,
        // sessions 3, then documents and persons; categories never get the description column.
        addListQuery("menu_section_your_event_exhibitors", null, filterColumns,
                DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
		addListQuery("menu_section_your_event_categories", null, null,
                DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
		addListQuery("menu_section_your_event_products", null, filterColumns,
                DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
		addListQuery("menu_section_your_event_sessions", null, filterColumns,
                DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        // With document passwords enabled, documents are searched fully only after authentication,
        // otherwise through the restricted documents query, and they are left out entirely when
        // that query is empty, which moves persons down to id 4.
        if (CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()) {
            DatabaseEntityAliases alias = DatabaseEntityAliases.DOCUMENT;
            if (EventsManager.getEventSharedPreferences(getActivity()).getBoolean(alias + "_authenticated", false)) {
                addListQuery("menu_section_your_event_documents", null, filterColumns,
                        DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
            } else {
                String query = DBQueriesProvider.documentsQuery(getActivity());
                if (!TextUtils.isEmpty(query)) {
                    addListQuery("menu_section_your_event_documents", query, filterColumns,
                            DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
                }
            }
        } else {
            addListQuery("menu_section_your_event_documents", null, filterColumns,
                    DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
        }
		addListQuery("menu_section_meg_persons", null, filterColumns,
                DatabaseEntityHelper.DatabaseEntityAliases.PERSON);

        searchListAdapter = new SearchAdapter(searchResultOrder);
        ExpandableListView searchListView = (ExpandableListView) view.findViewById(R.id.omniSearchList);
        // A transparent cache hint keeps the list's scrolling background from being drawn with a
        // solid color.
        searchListView.setCacheColorHint(0);
        searchListView.setAdapter(searchListAdapter);
        searchListView.setOnChildClickListener(this);
        searchListView.setOnScrollListener(this);
        searchListView.setFastScrollEnabled(true);

        ImageView cancel_button = (ImageView) view.findViewById(R.id.cancel_button);
        cancel_button.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        cancel_button.setVisibility(View.GONE);
        ImageView search_icon = (ImageView) view.findViewById(R.id.search_icon);
        search_icon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		view.findViewById(R.id.cancel_button).setOnClickListener(this);
        // A 1 px stroked rectangle in a darker shade of the home background (factor 0.7) draws the
        // border around the search box.
        ShapeDrawable rectShapeDrawable = new ShapeDrawable(new RectShape()); // pre defined border
        Paint paint = rectShapeDrawable.getPaint();
        paint.setColor(ColorUtils.darkerColor(CurrentEventConfigurationProvider.getHomeScreenBackgroundColor(), 0.7f));
        paint.setStyle(Paint.Style.STROKE); // border
        paint.setStrokeWidth(1);
        view.findViewById(R.id.search).setBackgroundDrawable(rectShapeDrawable);

        ((TextView)view.findViewById(R.id.searchLeftBox)).addTextChangedListener(this);
        // Restarts loader id 1, the same start point used in onResume; loader 0 is started by the
        // text search.
        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Uses the row's top column as the column the search fragments are appended to.
     */
    private CustomSimpleCursorAdapter addListQuery(String title, String query, String[] filterColumns,
                                   DatabaseEntityAliases entity) {
        return addListQuery(title, query, filterColumns, entity, EntityColumns.ROW_TOP);
    }

    private CustomSimpleCursorAdapter addListQuery(String title, String query, String[] filterColumns,
                                   DatabaseEntityAliases entity, String filterColumn) {
        // Each search group gets its own adapter from the factory; the section title also becomes
        // the query provider's entity title.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), entity);
        adapter.setImageLoader(getVolley().getImageLoader());

        adapter.setDetailSectionTitle(title);
        adapter.getQueryProvider().entityTitle = title;

        // A null query or filterColumns keeps whatever the factory configured, so only explicit
        // overrides replace it.
        if (query != null) {
            adapter.getQueryProvider().query = query;
        }

        adapter.getQueryProvider().filterColumn = filterColumn;
        adapter.getQueryProvider().entity = entity;

        if (filterColumns != null) {
            adapter.getQueryProvider().filterColumns = filterColumns;
        }

        adapter.setImageServiceComponents((ExpandableListView) view.findViewById(R.id.omniSearchList), activityComponent, 0);
        // Adding here gives this adapter the next loader id.
        searchResultOrder.add(adapter);
        return adapter;
    }

    /**
     * Position 0 moves the search box to the top for typing, hiding the title and gallery and
     * showing the cancel button; position 1 puts it back under the title and hides the keyboard;
     * other values only reset the box layout params.
     */
    @SuppressWarnings("deprecation")
	public void changeSearchBoxPosition(int position) {
        RelativeLayout.LayoutParams searchBoxParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View gallery = view.findViewById(R.id.gallery_layout);
        if (position == 0) {
            view.findViewById(R.id.home_title).setVisibility(View.GONE);
            gallery.setVisibility(View.GONE);
            view.findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
            searchBoxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            searchBoxParams.setMargins(10, 10, 10, 0);
            view.findViewById(R.id.searchLeftBox).requestFocus();
            Utils.showKeyBoard(getActivity(), view.findViewById(R.id.searchLeftBox));
        } else if (position == 1){
            view.findViewById(R.id.home_title).setVisibility(View.VISIBLE);
            // The gallery is only restored for app types other than "KMnew", mirroring
            // createOrUpdateViews; otherwise the box just gets bottom margins.
            if (!EventsManager.getInstance().getAppType().equalsIgnoreCase("KMnew")){
                gallery.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 0, 10, 10);
                params.addRule(RelativeLayout.ABOVE, R.id.gallery_layout);
                view.findViewById(R.id.search_layout).setLayoutParams(params);
            }else{
                searchBoxParams.setMargins(10, 0, 10, 10);
            }
            searchBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
            searchBoxParams.addRule(RelativeLayout.BELOW, R.id.home_title);
            Utils.hideKeyBoard(getActivity(), view.findViewById(R.id.searchLeftBox).getWindowToken());
        }

        view.findViewById(R.id.search).setLayoutParams(searchBoxParams);
    }

    /**
     * Registered only on the cancel button in addOmniSearch: it restores the layout, clears the
     * text, which schedules hiding the results through onTextChanged, and hides the keyboard.
     */
    @Override
    public void onClick(View v) {
        changeSearchBoxPosition(1);
        ((EditText)view.findViewById(R.id.searchLeftBox)).setText("");
        // Called with a null list only to reuse its keyboard-hiding code.
        onScrollStateChanged(null, OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        onScrollStateChanged(null, OnScrollListener.SCROLL_STATE_IDLE);
        // Group positions come from the SearchAdapter, which holds only groups with results, so
        // the adapter is fetched from it rather than from searchResultOrder.
        CustomSimpleCursorAdapter cursorAdapter = searchListAdapter.getGroupAdapter(groupPosition);
        Cursor c = (Cursor) cursorAdapter.getItem(childPosition);
        String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
        DatabaseEntityAliases entity = cursorAdapter.getQueryProvider().entity;
        // Documents are downloaded by UUID instead of opening a detail screen.
        if (entity.name().equalsIgnoreCase(DatabaseEntityAliases.DOCUMENT.name())) {
            Cursor documentCursor = (Cursor) cursorAdapter.getItem(childPosition);
            FragmentUtils.downloadDocument(getActivity(),
                    documentCursor.getString(documentCursor.getColumnIndex(EntityColumns.UUID)));
        } else {
            // The opened list gets its own query provider whose query is the adapter's query ANDed
            // with the current search, so its rows match the search results.
            ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider(cursorAdapter.getQueryProvider());
            if (searchQuery != null) {
                if (!TextUtils.isEmpty(queryProvider.query)) {
                    queryProvider.query += " and ";
                } else {
                    queryProvider.query = "";
                }
                // With two fragments this yields "(" + ROW_TOP + " like '%abc%'" + " or " +
                // ROW_TOP + " like '%ABC%'" + ")".
                queryProvider.query += "(" + EntityColumns.ROW_TOP
                        + TextUtils.join(" or " + EntityColumns.ROW_TOP, searchQuery) + ")";
            }
            String meglink = "meglink://" + entity.name() + "/" + uuid;
            FragmentLauncher.handleMeglink(getActivity(), null, meglink, childPosition, queryProvider);
        }
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Fires on the first edit only; clearing the box from onClick also counts as an edit.
        if(counter == 0){
            LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "omni_search|");
            LoggingUtils.logEventInGA("Home screen", "Omni search", null);
        }
        counter++;
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Cancels the pending search so rapid typing runs one query 200 ms after the last change.
        mHandler.removeCallbacks(searchQueryRunnable);
        // Reads the box directly instead of using s; the runnable captures this value, so a later
        // edit cannot change what it searches.
        final String text = ((EditText) view.findViewById(R.id.searchLeftBox)).getText().toString();
        if (TextUtils.isEmpty(text)) {
            changeSearchBoxPosition(1);
        } else {
            changeSearchBoxPosition(0);
        }
        searchQueryRunnable = new Runnable() {
            public void run() {
            	if (view != null) {
	                // An empty box only hides the results and leaves searchQuery and the adapters
	                // as they were.
	                if (TextUtils.isEmpty(text)) {
	                	 view.findViewById(R.id.omniSearchList).setVisibility(View.GONE);
	                } else {
	                    view.findViewById(R.id.omniSearchList).setVisibility(View.VISIBLE);
	                    // Quotes are doubled for SQL, and both a lower- and an upper-case pattern
	                    // are built; typing O'Neil gives " like '%o''neil%'" and " like
	                    // '%O''NEIL%'".
	                    searchQuery =
	                            new String[] {" like '%" + text.toLowerCase().replace("'", "''") + "%'",
	                                    " like '%" + text.toUpperCase().replace("'", "''") + "%'" };
	                    if (searchResultOrder.size() > 0) {
	                    	// Skips the query when the fragment is no longer attached, since
	                    	// getLoaderManager needs a host activity.
	                    	if(isAdded()){
	                    		// Starting at loader 0 re-queries every group in order, because
	                    		// onLoadFinished starts the next id.
	                    		getLoaderManager().restartLoader(0, null, HomeScreenFragment.this);
                    		}
	                    }
	                }
            	}
            }
        };
        mHandler.postDelayed(searchQueryRunnable, 200);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Before any text is typed the loaders still run, with a condition that matches no rows.
        if (searchQuery == null) {
            searchQuery = new String[] {" = '---'" }; //do not show anything
        }
        // The loader id selects the adapter whose query provider defines the entity, columns and
        // base query.
        CustomSimpleCursorAdapter adapter = searchResultOrder.get(id);
        ListQueryProvider listProvider = adapter.getQueryProvider();
        return DBQueriesProvider.getQueryForListQueryProvider(getActivity(),
                listProvider, searchQuery, null).toCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(txtSearchResultsTextView != null) {
            txtSearchResultsTextView.setVisibility(View.GONE);
        }
        ExpandableListView searchListView = (ExpandableListView) view.findViewById(R.id.omniSearchList);
        int id = loader.getId();
        CustomSimpleCursorAdapter adapter = searchResultOrder.get(loader.getId());
        // A group with rows is added and expanded; an empty result removes the group, so only
        // groups with hits are shown.
        if (cursor != null && cursor.getCount() > 0) {
            adapter.changeCursor(cursor);
            int index = searchListAdapter.addGroup(adapter);
            // Expands only when the list already has at least index + 1 rows, guarding against an
            // index past its current size.
            if(searchListView.getCount() > index) {
                if (!searchListView.isGroupExpanded(index)) {
                    searchListView.expandGroup(index);
                }
            }
        } else {
            searchListAdapter.removeGroup(adapter);
        }
        // Sums the rows of earlier non-empty groups plus one header row each; with earlier groups
        // of 3, 0 and 2 rows, count is 4 + 3 = 7, and 8 is passed on.
        int count = 0;
        for (int i=0; i<id; i++) {
            int size = searchResultOrder.get(i).getCount();
            if (size > 0) {
                count += size + 1;
            }
        }
        adapter.setImageServiceComponents((ExpandableListView) view.findViewById(R.id.omniSearchList), activityComponent, count + 1);
        searchListAdapter.notifyDataSetChanged();
        // Starts the next group's loader, so groups load one after another until the last adapter.
        if (searchResultOrder.size() > loader.getId() + 1) {
            getLoaderManager().restartLoader(loader.getId() + 1, null, this);
        }
        // When no group has results the list is hidden and the empty-results text is shown
        // instead.
        if (searchListAdapter.getGroupCount() == 0) {
            searchListView.setVisibility(View.GONE);
            if(txtSearchResultsTextView != null) {
                txtSearchResultsTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Hides the keyboard whenever scrolling changes state, and when called directly after a click;
     * both arguments are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.findViewById(R.id.searchLeftBox).getWindowToken(), 0);
    }

    private void registerBroadcastReceivers() {
        // The receiver only accepts broadcasts from senders holding the app's broadcast
        // permission.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"), Constants.BROADCAST_PERMISSION, null);
    }

    private void unregisterBroadcastReceivers() {
        // Must match the register in onResume; unregistering a receiver that is not registered
        // throws.
        getActivity().unregisterReceiver(broadcastReceiver);
    }
}
