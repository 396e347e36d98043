/*
 * Builds the fragment for each kind of list screen, choosing a private builder through a switch on
 * the database entity alias. Most builders follow the same steps. They create a ListViewFragment
 * from the meglink and turn table and bottom banner ads on or off from the current event
 * configuration. They get a cursor adapter for the entity from AdapterFactory and fill in the
 * fields of its ListQueryProvider: selection, section column, sort order, filter column and
 * entity. They register that adapter both as a query provider and as a display adapter, then add
 * an optional bottom-banner section and a click listener. The public entry points then set the
 * entity, the favorites flag or the title on the result, and two further helpers build the
 * favorites filter choices and the spinner adapter that shows them.
 */
package com.meldavo.listview;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.BoothLocationAdapter;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.ViewLayoutAsSection;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.FavoritesFilterItem.FavoritesFilterType;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.news.NewsRSSDownloadManagerTask;
import com.meldavo.utils.MeglinkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; every member is static, so fragments built here share nothing except the
 * adapters and configuration they read at build time.
 */
public class ListViewFragmentFactory {

	/**
	 * Builds a favorites list for one entity. Only SESSION, BOOTH, DOCUMENT, PRODUCT, PERSON,
	 * ATTENDEES and BRAND produce a fragment; any other alias returns null. Only the SESSION and
	 * BOOTH builders use filterType, to choose grouping and sort order. The entity must be
	 * non-null, because both the log string and the switch dereference it.
	 */
	public static BaseFragment getFavoritesListFragment(FragmentActivity context,
			DatabaseEntityAliases entity, String query, boolean openRecommendations, String meglink, FavoritesFilterType filterType) {
		// The view is logged before the switch, so an alias that ends up with no fragment is still
		// logged.
		LoggingUtils.logViewInGA("List view (" + entity.toString() + ")");
		BaseFragment fragment = null;
		switch (entity) {
		case SESSION:
			fragment = getFilteredSessionsListFragment(context, query, meglink, filterType, entity);
			break;
		case BOOTH:
			fragment = getFilteredExhibitorsListFragment(context, query, openRecommendations, meglink, filterType, entity);
			break;
		case DOCUMENT:
			// With document passwords enabled, an unauthenticated user still gets a favorites
			// list, but narrowed to the documents query. The caller's query is wrapped in
			// parentheses so its own OR terms stay grouped: query "a or b" with documentsQuery "c"
			// becomes "(a or b) and c".
			if (CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()) {
				SharedPreferences eventSharedPreferences = EventsManager.getEventSharedPreferences(context);
				// The flag is read from the event's shared preferences under the entity's string
				// form followed by "_authenticated", with false when it is absent.
				if (eventSharedPreferences.getBoolean(entity + "_authenticated", false)) {
					fragment = getDocumentsListFragment(context, query, openRecommendations, meglink);
				} else {
					String documentsQuery = DBQueriesProvider.documentsQuery(context);
					// When the documents query is empty no fragment is created here, so the method
					// returns null for this case.
					if (!TextUtils.isEmpty(documentsQuery)) {
						fragment = getDocumentsListFragment(context, "(" + query + ") and " + documentsQuery, openRecommendations, meglink);
					}
				}
			} else {
				fragment = getDocumentsListFragment(context, query, openRecommendations, meglink);
			}
			break;
		case PRODUCT:
			fragment = getProductsListFragment(context, query, openRecommendations, meglink);
			break;
		case PERSON:
			fragment = getSpeakersListFragment(context, query, meglink);
			break;
		case ATTENDEES:
			fragment = getAttendeesListFragment(query);
			break;
		case BRAND:
			fragment = getBrandsListFragment(context, query, meglink);
			break;
		default:
			break;
		}
		// The instanceof test is false for null and for the AttendeesListFragment from the
		// ATTENDEES case, so only ListViewFragment results are tagged with the entity and marked
		// as a favorites list.
		if (fragment instanceof ListViewFragment) {
			((ListViewFragment) fragment).setEntity(entity);
			((ListViewFragment)fragment).setIsFavoritesList(true);
		}
		return fragment;
	}
	
	/**
	 * Builds the normal list screen for an entity and picks its title. A null return means no
	 * screen was made, either because the alias is not handled or because the documents password
	 * dialog was shown instead.
	 */
	public static BaseFragment getListViewFragment(FragmentActivity context,
			DatabaseEntityAliases entity, String query, boolean openRecommendations, String meglink) {
		LoggingUtils.logViewInGA("List view (" + entity.toString() + ")");
		BaseFragment fragment = null;
		String title = null;
		// A meglink containing "lists" means the screen belongs to a flexible list. The title is
		// then the LISTS menu item title stored in the database under the uuid taken from that
		// meglink. The entity branches below replace it with a localized default only when the
		// meglink is non-null and lacks "lists", so a null meglink leaves those entities untitled.
		if (meglink != null && meglink.contains("lists")) {
			String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
			title = DatabaseUtils.getMenuItemTitleFromDatabase(context, uuid, DatabaseEntityAliases.LISTS);
		}
		switch (entity) {
		case SESSION:
			// Sessions use a dedicated SessionsListViewFragment with its all-day flag set to true,
			// instead of a generic ListViewFragment.
			fragment = getAllDaySessionsListFragment(meglink, query);
			if (meglink != null && !meglink.contains("lists")) {
				title = LocalizationManager.getString("menu_section_your_event_sessions");
			}
			break;
		case BOOTH:
			fragment = getExhibitorsListFragment(context, query, openRecommendations, meglink);
			if (meglink != null && !meglink.contains("lists")) {
				title = LocalizationManager.getString("menu_section_your_event_exhibitors");
			}
			break;
		case DOCUMENT:
			if (meglink != null && !meglink.contains("lists")) {
				title = LocalizationManager.getString("menu_section_your_event_documents");
			}
			// Unlike the favorites path, an unauthenticated user gets the password dialog here
			// instead of any list. The dialog is given the entity, query and meglink. The fragment
			// stays null, so no title is set and null is returned.
			if (CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()) {
				SharedPreferences eventSharedPreferences = EventsManager.getEventSharedPreferences(context);
				if (eventSharedPreferences.getBoolean(entity + "_authenticated", false)) {
					fragment =  getDocumentsListFragment(context, query, openRecommendations, meglink);
				} else {
					//Show password dialog
					MegDialogManager.showDocumentsAuthenticationDialog(context, entity, query, meglink);
				}
			} else {
				fragment = getDocumentsListFragment(context, query, openRecommendations, meglink);
			}
			break;
		case PRODUCT:
			fragment = getProductsListFragment(context, query, openRecommendations, meglink);
			if (meglink != null && !meglink.contains("lists")) {
				title = LocalizationManager.getString("menu_section_your_event_products");
			}
			break;
		// PERSON and PEOPLE share the same speakers list and title.
		case PERSON:
		case PEOPLE:
			fragment = getSpeakersListFragment(context, query, meglink);
			if (meglink != null && !meglink.contains("lists")) {
				title = LocalizationManager.getString("menu_section_your_event_speakers");
			}
			break;
		case BRAND:
			fragment = getBrandsListFragment(context, query, meglink);
			if (meglink != null && !meglink.contains("lists")) {
				title = LocalizationManager.getString("menu_section_your_event_brands");
			}
			break;
		// These four favorites and notes aliases are all handled by FavoritesListViewFragment,
		// which receives the alias itself. Their title is whatever the meglink check above
		// produced.
		case MY_NOTES_FAVORITES:
		case MY_NOTES_ONLY:
		case MY_FAVORITES_ONLY:
		case MY_FAVORITES:
			fragment = FavoritesListViewFragment.newInstance(entity, meglink);
			break;
		// Top sponsors reuse the exhibitors builder and its BOOTH adapters. The fragment is later
		// tagged with TOP_SPONSOR rather than BOOTH.
		case TOP_SPONSOR:
			fragment = getExhibitorsListFragment(context, query, openRecommendations, meglink);
			if (meglink != null && !meglink.contains("lists")) {
				title = LocalizationManager.getString("menu_section_your_event_top_sponsors");
			}
			break;
		// For LISTS the title always comes from the database, whether or not the meglink contains
		// "lists".
		case LISTS:
			fragment = getFlexibleListsListFragment(context, query, meglink);
			String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
			title = DatabaseUtils.getMenuItemTitleFromDatabase(context, uuid, DatabaseEntityAliases.LISTS);
			break;
		case PRODUCT_CATEGORY:
			fragment = getProductCategoriesListFragment(context, query, meglink);
			title = LocalizationManager.getString("menu_section_your_event_categories");
			break;
		case EVENT_NEWS:
			fragment = getEventNewsListFragment(context, meglink);
			title = LocalizationManager.getString("menu_section_notifications_eventnews");
			break;
		// The map screen is not a ListViewFragment, so only its title is set below.
		case MAP:
			fragment = new MapParentViewFragment();
			title = LocalizationManager.getString("menu_section_your_event_maps");
			break;
		case LOCATION:
			// The query is passed as the selection, which the locations builder matches against
			// the booth column of booth locations. No navigation meglink is given.
			fragment = getLocationsListFragment(context, query, meglink, null, true);
			title = LocalizationManager.getString("multiple_locations");
			break;
		default:
			break;
		}
		if (fragment instanceof ListViewFragment) {
			((ListViewFragment) fragment).setEntity(entity);
		}
		// The title may still be null here, for example for SESSION with a null meglink.
		if (fragment != null) {
			fragment.setTitle(title);
		}
		return fragment;
	}

	/**
	 * Builds the brands list with one BRAND adapter, grouped by first letter and with cell swipe
	 * enabled.
	 */
	private static BaseFragment getBrandsListFragment(
			FragmentActivity context, String query, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		// The same adapter object serves as the query provider, whose ListQueryProvider holds the
		// selection, and as the display adapter. Both registrations below are needed.
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BRAND);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		queryProvider.query = query;
		adapter.setCellSwipeEnabled(true);
		adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		
		// The banner section is added after the entity adapter, so it comes later in the
		// fragment's adapter order.
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return fragment;
	}

	/**
	 * Builds the event news list. Each call starts a new NewsRSSDownloadManagerTask. No query or
	 * ad flags are set, and the adapter's query provider is used as AdapterFactory returns it.
	 */
	private static ListViewFragment getEventNewsListFragment(
			FragmentActivity context, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		new NewsRSSDownloadManagerTask(context).execute();
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.EVENT_NEWS);
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return fragment;
	}

	/**
	 * Builds the exhibitors list. When openRecommendations is true, two BOOTH adapters are
	 * stacked: first a block of recommended rows, then the full list grouped by first letter.
	 */
	private static ListViewFragment getExhibitorsListFragment(FragmentActivity context, String query,
			boolean openRecommendations, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		if (openRecommendations) {
			CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BOOTH);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			// The recommended selection is the recommended column equal to 1, followed by " and  "
			// and the query when the query is non-empty. For example, query "x=2" gives
			// "<recommended column>=1 and  x=2", and a null or empty query gives just the "=1"
			// test.
			StringBuilder concartenatedQuery = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(query)) {
				concartenatedQuery.append(" and  ").append(query);
			}
			queryProvider.query = concartenatedQuery.toString();
			// The section column and the displayed section are both the recommended column, so the
			// recommended block gets its own header.
			queryProvider.sectionColumnName = EntityColumns.BOOTH.RECOMMENDED;
			adapter.setCellSwipeEnabled(true);
			adapter.setDisplaySection(true, EntityColumns.BOOTH.RECOMMENDED);
			fragment.addListQueryProvider(adapter);
			fragment.addAdapter(adapter);
		}
		
		// This second adapter takes the caller's query unchanged, including null, and is added
		// whether or not recommendations are shown.
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BOOTH);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		queryProvider.query = query;
		adapter.setCellSwipeEnabled(true);
		adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return fragment;
	}

	/**
	 * Builds a favorites exhibitors list. It has the same optional recommended block as the plain
	 * exhibitors list, but its main adapter is marked as a favorites adapter. That adapter's
	 * section, sort and filter columns come from DatabaseEntityHelper for the entity and
	 * filterType pair, so changing the filter type changes both grouping and order.
	 */
	private static ListViewFragment getFilteredExhibitorsListFragment(FragmentActivity context, String query,
			boolean openRecommendations, String meglink, FavoritesFilterType filterType, DatabaseEntityAliases entity) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		if (openRecommendations) {
			CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BOOTH);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			StringBuilder concartenatedQuery = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(query)) {
				concartenatedQuery.append(" and  ").append(query);
			}
			queryProvider.query = concartenatedQuery.toString();
			queryProvider.sectionColumnName = EntityColumns.BOOTH.RECOMMENDED;
			adapter.setCellSwipeEnabled(true);
			adapter.setDisplaySection(true, EntityColumns.BOOTH.RECOMMENDED);
			fragment.addListQueryProvider(adapter);
			fragment.addAdapter(adapter);
		}
		
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.BOOTH);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		adapter.setIsFavoritesAdapter(true);
		queryProvider.query = query;
		// The same helper call supplies the section column, the filter column and the displayed
		// section, which keeps all three on the same column.
		queryProvider.sectionColumnName = DatabaseEntityHelper.getSectionColumnFromFilterType(entity, filterType);
		queryProvider.sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entity, filterType);
		queryProvider.filterColumn = DatabaseEntityHelper.getSectionColumnFromFilterType(entity, filterType);
		// The provider's entity is BOOTH, set explicitly here rather than taken from the entity
		// parameter.
		queryProvider.entity = DatabaseEntityAliases.BOOTH;
		adapter.setCellSwipeEnabled(true);
		adapter.setDisplaySection(true, DatabaseEntityHelper.getSectionColumnFromFilterType(entity, filterType));
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return fragment;
	}
	
	/**
	 * Builds a flexible lists screen from a single LISTS adapter, with the selection as its query
	 * and no section header.
	 */
	private static ListViewFragment getFlexibleListsListFragment(FragmentActivity context, String selection, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());
		
		// Here the banner section is added before the list adapter, whereas the other builders add
		// it after.
		if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
        }
		
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context,
				DatabaseEntityHelper.DatabaseEntityAliases.LISTS);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		queryProvider.query = selection;
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return fragment;
	}
	
	/**
	 * Builds the product categories list. It is sorted by the alias's default sort order from
	 * DatabaseEntityHelper and grouped by first letter, both in the query provider and in the
	 * display.
	 */
	private static ListViewFragment getProductCategoriesListFragment(
			FragmentActivity context, String query, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT_CATEGORY);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		queryProvider.query = query;
		queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT_CATEGORY);
		queryProvider.sectionColumnName = EntityColumns.FIRST_LETTER;
		adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		
		return fragment;
	}

	/**
	 * Builds the documents list. It has the same optional recommended block as exhibitors, and
	 * both adapters use the documents sort order from DatabaseEntityHelper. The main list is
	 * grouped by first letter.
	 */
	private static ListViewFragment getDocumentsListFragment(FragmentActivity context, String query,
			boolean openRecommendations, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		if (openRecommendations) {
			CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.DOCUMENT);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			StringBuilder concartenatedQuery = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(query)) {
				concartenatedQuery.append(" and  ").append(query);
			}
			queryProvider.query = concartenatedQuery.toString();
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.DOCUMENT);
			queryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
			adapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
			fragment.addListQueryProvider(adapter);
			fragment.addAdapter(adapter);
		}
		
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.DOCUMENT);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		queryProvider.query = query;
		queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.DOCUMENT);
		// The main adapter's provider is tagged with DOCUMENT; the recommended provider above is
		// not.
		queryProvider.entity = DatabaseEntityAliases.DOCUMENT;
		adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return fragment;
	}

	/**
	 * Builds a favorites sessions list from one favorites-marked SESSION adapter. It has no
	 * recommended block. Grouping and sort order come from filterType through
	 * DatabaseEntityHelper, and unlike the exhibitors variant no filter column is set.
	 */
	private static BaseFragment getFilteredSessionsListFragment(FragmentActivity context, String query, String meglink, FavoritesFilterType filterType,
			DatabaseEntityAliases entity) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.SESSION);
		adapter.setIsFavoritesAdapter(true);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		queryProvider.query = query;
		queryProvider.entity = DatabaseEntityAliases.SESSION;
		queryProvider.sectionColumnName = DatabaseEntityHelper.getSectionColumnFromFilterType(entity, filterType);
		queryProvider.sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entity, filterType);
		adapter.setDisplaySection(true, DatabaseEntityHelper.getSectionColumnFromFilterType(entity, filterType));
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return fragment;
	}
	
	/**
	 * Passes the all-day flag as true. Note that the argument order is meglink first, then query,
	 * which is the reverse of this method's parameters.
	 */
	private static BaseFragment getAllDaySessionsListFragment(String meglink, String query) {
		return SessionsListViewFragment.newInstance(true, meglink, query);
	}

	/**
	 * Builds a sessions list grouped by start time epoch. Scroll-to-time is enabled only while the
	 * current event is running.
	 */
	private static ListViewFragment getSessionsListFragment(FragmentActivity context, String query, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		fragment.setIsScrollToTimeEnabled(EventsManager.getInstance()
				.isCurrentEventRunningNow());
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.SESSION);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		queryProvider.query = query;
		queryProvider.sectionColumnName = EntityColumns.START_TIME_EPOCH;
		adapter.setDisplaySection(true, EntityColumns.START_TIME_EPOCH);
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		return fragment;
	}
	
	/**
	 * Builds the locations list for one booth, with the search box hidden. The adapter is a
	 * BoothLocationAdapter made directly, with an empty column-to-view mapping, rather than one
	 * from AdapterFactory. Its query provider is created fresh and attached to it.
	 */
	public static ListViewFragment getLocationsListFragment(FragmentActivity context,
			String selection, String meglink, String navigationMeglink, boolean isFloating) {

		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setShowSearchBox(false);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider
				.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		
		int layout = R.layout.theme_tradeshow_list_item_myplan_common;
		// The adapter starts with no cursor.
		CustomSimpleCursorAdapter locationAdapter = new BoothLocationAdapter(context, layout, null, new String[0], new int[0]);
		
		ListQueryProvider queryProvider = new ListQueryProvider();
		queryProvider.entity = DatabaseEntityAliases.BOOTH_LOCATION;
		// Escape quotes so the booth uuid cannot break out of the SQL literal
		String escapedSelection = selection == null ? null : selection.replace("'", "''");
		// Worked example: selection "ab'c" becomes "ab''c", giving the query <booth
		// column>='ab''c'.
		queryProvider.query = EntityColumns.BOOTH_LOCATION.BOOTH + "='" + escapedSelection + "'";
		locationAdapter.setQueryProvider(queryProvider);
		fragment.addListQueryProvider(locationAdapter);
		fragment.addAdapter(locationAdapter);
		
		// A single listener instance is kept in a local variable and registered for item clicks.
		ListViewItemClickListener navListener = new ListViewItemClickListenerImpl();
		fragment.setOnItemOnClickListener(navListener);
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return fragment;
	}

	/**
	 * Builds the speakers list. The filter column is the full name, and the display is grouped by
	 * first letter.
	 */
	private static ListViewFragment getSpeakersListFragment(FragmentActivity context, String query, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider
				.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PERSON);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		queryProvider.query = query;
		queryProvider.filterColumn = EntityColumns.FULL_NAME;
		queryProvider.entity = DatabaseEntityAliases.PERSON;
		adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return fragment;
	}
	
	/**
	 * Builds the favorites attendees list, which is not a ListViewFragment and uses none of the
	 * adapter setup. The title is passed the key string itself rather than a value looked up
	 * through LocalizationManager.
	 */
	private static AttendeesListFragment getAttendeesListFragment(String query) {

		AttendeesListFragment attendeesList = new AttendeesListFragment();
		attendeesList.setTitle("menu_section_your_event_favorites");
		attendeesList.setSearchQuery(query);
		attendeesList.enableHideDisableActionBarList(true);
		attendeesList.setFavoritesListOn(true);

		return attendeesList;

	}

	/**
	 * Builds the products list. It has the same optional recommended block as exhibitors and is
	 * then grouped by first letter.
	 */
	private static ListViewFragment getProductsListFragment(FragmentActivity context, String query,
			boolean openRecommendations, String meglink) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		if (openRecommendations) {
			CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			StringBuilder concartenatedQuery = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(query)) {
				concartenatedQuery.append(" and  ").append(query);
			}
			queryProvider.query = concartenatedQuery.toString();
			queryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
			adapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
			fragment.addListQueryProvider(adapter);
			fragment.addAdapter(adapter);
		}
		
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT);
		// Each getQueryProvider call sets one field on the provider object that call returns.
		adapter.getQueryProvider().query = query;
		adapter.getQueryProvider().entity = DatabaseEntityAliases.PRODUCT;
		adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return fragment;
	}
	
	/**
	 * Builds a favorites products list, mirroring the favorites exhibitors builder. It has an
	 * optional recommended block, then a favorites adapter whose section, sort and filter columns
	 * come from filterType.
	 */
	private static BaseFragment getFilteredProductsListFragment(FragmentActivity context, String query,
			boolean openRecommendations, String meglink, FavoritesFilterType filterType, DatabaseEntityAliases entity) {
		ListViewFragment fragment = ListViewFragment.newInstance(meglink);
		fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
		fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled());
		if (openRecommendations) {
			CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT);
			ListQueryProvider queryProvider = adapter.getQueryProvider();
			StringBuilder concartenatedQuery = new StringBuilder(EntityColumns.SESSION.RECOMMENDED).append("=1");
			if (!TextUtils.isEmpty(query)) {
				concartenatedQuery.append(" and  ").append(query);
			}
			queryProvider.query = concartenatedQuery.toString();
			queryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
			adapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
			fragment.addListQueryProvider(adapter);
			fragment.addAdapter(adapter);
		}
		
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(context, DatabaseEntityAliases.PRODUCT);
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		adapter.setIsFavoritesAdapter(true);
		queryProvider.query = query;
		queryProvider.sectionColumnName = DatabaseEntityHelper.getSectionColumnFromFilterType(entity, filterType);
		queryProvider.sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entity, filterType);
		queryProvider.filterColumn = DatabaseEntityHelper.getSectionColumnFromFilterType(entity, filterType);
		queryProvider.entity = DatabaseEntityAliases.PRODUCT;
		adapter.setDisplaySection(true, DatabaseEntityHelper.getSectionColumnFromFilterType(entity, filterType));
		fragment.addListQueryProvider(adapter);
		fragment.addAdapter(adapter);
		fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		if (CurrentEventConfigurationProvider
				.isBottomBannerAdsEnabled()) {
			fragment.addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
		}
		return fragment;
	}
	
	/**
	 * Builds the sort and group choices offered for a favorites list. SESSION always starts with
	 * "by date", and BOOTH always starts with "alphabetically". Each other option is added only
	 * when DatabaseUtils reports its column as enabled for the entity. Any other entity gets an
	 * empty list.
	 */
	public static List<FavoritesFilterItem> getFavoritesFilterListForEntity(Context context, DatabaseEntityAliases currentEntity) {
		List<FavoritesFilterItem> favoritesFilterList = new ArrayList<FavoritesFilterItem>();
		switch (currentEntity) {
		case SESSION:
			// The numeric ids are fixed per option, not per list position. If location is disabled
			// for sessions, "by track" keeps id 2 while sitting at index 1 of the list.
			favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_date"), 0, FavoritesFilterType.BY_DATE));
			if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, currentEntity, EntityColumns.LOCATION_TITLE)) {
				favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_location"), 1, FavoritesFilterType.BY_LOCATION));
			}
			if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, currentEntity, EntityColumns.TRACK_TITLE)) {
				favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_track") , 2, FavoritesFilterType.BY_TRACK));
			}
			break;
		case BOOTH:
			favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("alphabetically"), 0, FavoritesFilterType.ALPHABETICALLY));
			if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, currentEntity, EntityColumns.LOCATION_TITLE)) {
				favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_location"), 1, FavoritesFilterType.BY_LOCATION));
			}
			if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, currentEntity, EntityColumns.FIRST_PRODUCT_CATEGORY)) {
				favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_category"), 2, FavoritesFilterType.BY_CATEGORY));
			}
			if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, currentEntity, EntityColumns.TRACK_TITLE)) {
				favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_track") , 3, FavoritesFilterType.BY_TRACK));
			}
			break;
		default:
			break;
		}
		return favoritesFilterList;
	}
	
	/**
	 * Wraps the filter items in a MEGArrayAdapter inside a MultiAdapter so they can head a list.
	 * The list is first copied into an array of the same size, because the array adapter is built
	 * from an array.
	 */
	public static MultiAdapter getListViewHeaderAdapterForFavoriteEntity(Context context, List<FavoritesFilterItem> filterSpinnerList) {
		FavoritesFilterItem [] array = new FavoritesFilterItem[filterSpinnerList.size()];
		filterSpinnerList.toArray(array);
		MultiAdapter filterAdapter = new MultiAdapter();
		MEGArrayAdapter adapter = new MEGArrayAdapter(context, getSpinnerLayout(), android.R.id.text1, array) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				View colorView = view.findViewById(R.id.spinnerColor);
				if (colorView != null) {
					colorView.setVisibility(View.GONE);
				}
				return view;
			}

		};
		filterAdapter.addAdapter(adapter);
		return filterAdapter;
	}
	
	
	/**
	 * Both the filter adapter above and any outside caller use this one spinner row layout.
	 */
	public static int getSpinnerLayout(){
		return R.layout.action_bar_spinner_item;
	}
}
