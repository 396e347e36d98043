/*
 * Hosts a horizontal strip of tab views over a ViewPager of child fragments and keeps the two in
 * step through pageSelected. notifyDatasetChanged rebuilds the strip from tabsAdapter, refreshes
 * TabsPagerAdapter and moves the pager to pageSelected. A page change from a swipe or a tab click
 * updates pageSelected, the strip's selection and scroll, and the favourites filter. Pages are
 * added and removed in one child-fragment transaction per pager update and tracked by position in
 * cachedFragments. The filter changes the action bar only between onResume and onPause, which set
 * the resumed flag it checks.
 */
package com.meldavo.detailview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.meldavo.R;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.main.BaseFragment;

/**
 * A screen of tabs: a strip of tab buttons built from the tabs adapter (one row view per tab) over
 * a pager whose pages come from getFragment(position). With the favourites filter enabled, the
 * action bar shows the filter choices of the current tab's entity as list navigation.
 */
public abstract class TabsViewFragment extends BaseFragment implements ActionBar.OnNavigationListener {

	/**
	 * The bundle key under which pageSelected survives recreation; the next notifyDatasetChanged
	 * or setPageSelected applies it to the pager.
	 */
	private static final String KEY_PAGE_SELECTED = "tabsPageSelected";

	private ListAdapter tabsAdapter;
	private ViewPager viewPager;
	private LinearLayout tabsStrip;
	private HorizontalScrollView tabsScroll;
	private TabsPagerAdapter pagerAdapter;
	/**
	 * Index of the current tab; kept even while no pager exists, and clamped to the last tab when
	 * the tabs shrink.
	 */
	private int pageSelected;
	private boolean favoritesFilterEnabled;
	/**
	 * True between onResume and onPause; setUpFavoritesFilter touches the action bar only while it
	 * is set.
	 */
	private boolean resumed;
	private MultiAdapter favoritesFilterAdapter;
	/**
	 * Pages by position as the pager instantiates them; an entry goes away when the pager destroys
	 * that page.
	 */
	private final SparseArray<Fragment> cachedFragments = new SparseArray<Fragment>();

	public TabsViewFragment() {
		super();
		setLayout(R.layout.tabs_view_fragment);
	}

	public TabsViewFragment(String meglink) {
		this();
		setFragmentMegLink(meglink);
	}

	/** The page shown for the tab at position. */
	protected abstract Fragment getFragment(int position);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		tabsStrip = (LinearLayout) view.findViewById(R.id.tabs);
		tabsScroll = (HorizontalScrollView) view.findViewById(R.id.tabsScroll);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The pager adapter exists only from here on, so notifyDatasetChanged does nothing before
		// this point and is called here to build the tabs.
		pagerAdapter = new TabsPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pageSelected = position;
				updateTabsSelection();
				setUpFavoritesFilter();
			}
		});
		notifyDatasetChanged();
	}

	@Override
	public void onResume() {
		// Set before setUpFavoritesFilter so the filter can be applied on this resume.
		resumed = true;
		super.onResume();
		setUpFavoritesFilter();
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		super.saveInstanceState(outState);
		outState.putInt(KEY_PAGE_SELECTED, pageSelected);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Falls back to the current value when the key is missing.
			pageSelected = savedInstanceState.getInt(KEY_PAGE_SELECTED, pageSelected);
		}
	}

	public void setTabsAdapter(ListAdapter adapter) {
		this.tabsAdapter = adapter;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public int getPageSelected() {
		return pageSelected;
	}

	public void setPageSelected(int page) {
		this.pageSelected = page;
		// The value is always stored, but the pager moves only once it exists and the page is
		// within its count; otherwise the next notifyDatasetChanged applies it.
		if (viewPager != null && pagerAdapter != null && page < pagerAdapter.getCount()) {
			viewPager.setCurrentItem(page, false);
		}
	}

	/** The page fragment currently shown at position, or null. */
	public Fragment getCachedFragment(int position) {
		return cachedFragments.get(position);
	}

	public void setFavoritesFilterEnabled(boolean enabled) {
		this.favoritesFilterEnabled = enabled;
	}

	public boolean isFavoritesFilterEnabled() {
		return favoritesFilterEnabled;
	}

	/** The favourites filter choices (FavoritesFilterItem) of the current tab. */
	public SpinnerAdapter getFavoritesFilterAdapter() {
		return favoritesFilterAdapter;
	}

	/** Rebuilds the tab strip and the pages from the tabs adapter. */
	public void notifyDatasetChanged() {
		if (viewPager == null || pagerAdapter == null) {
			return;
		}
		int count = tabsAdapter == null ? 0 : tabsAdapter.getCount();
		// Example: with page 6 stored and now three tabs, pageSelected becomes 2; with no tabs it
		// is left unchanged.
		if (count > 0 && pageSelected >= count) {
			pageSelected = count - 1;
		}
		if (tabsStrip != null) {
			tabsStrip.removeAllViews();
			for (int i = 0; i < count; i++) {
				final int position = i;
				// Each tab is a fresh view from the tabs adapter; no convert view is reused.
				View tab = tabsAdapter.getView(i, null, tabsStrip);
				tab.setClickable(true);
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click only moves the pager; the page change listener then updates the
						// selection and the filter.
						viewPager.setCurrentItem(position);
					}
				});
				View radio = tab.findViewById(R.id.radio);
				// A radio button inside the row is made inert so the tap reaches the row's
				// listener, and its checked look follows the row's selected state.
				if (radio != null && radio != tab) {
					radio.setClickable(false);
					radio.setFocusable(false);
				}
				tabsStrip.addView(tab);
			}
		}
		// getItemPosition returns POSITION_NONE, so this call makes the pager destroy and
		// re-create every page.
		pagerAdapter.notifyDataSetChanged();
		if (count > 0) {
			viewPager.setCurrentItem(pageSelected, false);
		}
		updateTabsSelection();
		setUpFavoritesFilter();
	}

	private void updateTabsSelection() {
		if (tabsStrip == null) {
			return;
		}
		for (int i = 0; i < tabsStrip.getChildCount(); i++) {
			tabsStrip.getChildAt(i).setSelected(i == pageSelected);
		}
		if (tabsScroll != null && pageSelected < tabsStrip.getChildCount()) {
			final View selected = tabsStrip.getChildAt(pageSelected);
			// Posted so the scroll uses widths measured after the strip has been laid out.
			tabsScroll.post(new Runnable() {
				@Override
				public void run() {
					// Centres the selected tab: a 100-wide tab at left 500 in a 400-wide scroll
					// view scrolls to 500 - (400 - 100) / 2 = 350; negative results are clamped to
					// 0.
					tabsScroll.smoothScrollTo(Math.max(0, selected.getLeft() - (tabsScroll.getWidth() - selected.getWidth()) / 2), 0);
				}
			});
		}
	}

	/** The entity of the current tab, when the tabs are entity names. */
	private DatabaseEntityAliases getSelectedTabEntity() {
		if (tabsAdapter == null || pageSelected >= tabsAdapter.getCount()) {
			return null;
		}
		Object item = tabsAdapter.getItem(pageSelected);
		// Only String items are resolved to an entity; any other item gives no entity and so no
		// filter.
		return item instanceof String ? DatabaseEntityHelper.resolveToDatabaseEntity((String) item) : null;
	}

	private void setUpFavoritesFilter() {
		if (!favoritesFilterEnabled || getActivity() == null || !resumed) {
			return;
		}
		ActionBar actionBar = getActionBar(getActivity());
		if (actionBar == null) {
			return;
		}
		DatabaseEntityAliases entity = getSelectedTabEntity();
		// The entity's filter list is wrapped into the adapter that the action bar shows.
		favoritesFilterAdapter = entity == null ? null
				: ListViewFragmentFactory.getListViewHeaderAdapterForFavoriteEntity(getActivity(),
						ListViewFragmentFactory.getFavoritesFilterListForEntity(getActivity(), entity));
		// List navigation is used only when there is at least one choice; the fragment's mode and
		// the action bar's mode are both set.
		if (favoritesFilterAdapter != null && favoritesFilterAdapter.getCount() > 0) {
			setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(favoritesFilterAdapter, this);
		} else {
			setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
		// List navigation is turned off on pause so the next screen starts with the standard
		// action bar.
		if (favoritesFilterEnabled && getActivity() != null && getActionBar(getActivity()) != null) {
			getActionBar(getActivity()).setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returns false for every choice, so a selection is reported as not handled here.
		return false;
	}

	/**
	 * Pages are rebuilt on every data change, since the tabs and the filter change what they show;
	 * a rebuilt page starts afresh (no state of the page it replaces).
	 */
	private class TabsPagerAdapter extends PagerAdapter {

		/**
		 * Collects the adds and removes of one pager update; finishUpdate commits it and clears
		 * it.
		 */
		private FragmentTransaction transaction;

		@Override
		public int getCount() {
			return tabsAdapter == null ? 0 : tabsAdapter.getCount();
		}

		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Opened lazily, because the pager can call instantiateItem and destroyItem several
			// times before finishUpdate.
			if (transaction == null) {
				transaction = getChildFragmentManager().beginTransaction();
			}
			// A new fragment is requested each time and added to the pager's view by its id.
			Fragment fragment = getFragment(position);
			transaction.add(container.getId(), fragment);
			cachedFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (transaction == null) {
				transaction = getChildFragmentManager().beginTransaction();
			}
			transaction.remove((Fragment) object);
			// The entry is removed only while it still maps to this fragment, so a newer page at
			// the same position is not dropped.
			if (cachedFragments.get(position) == object) {
				cachedFragments.remove(position);
			}
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (transaction != null) {
				// commitAllowingStateLoss lets updates run after state is saved;
				// executePendingTransactions attaches the pages at once so their views exist for
				// isViewFromObject.
				transaction.commitAllowingStateLoss();
				transaction = null;
				getChildFragmentManager().executePendingTransactions();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return ((Fragment) object).getView() == view;
		}
	}
}
