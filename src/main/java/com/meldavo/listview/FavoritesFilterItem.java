package com.meldavo.listview;

/** One entry of the favourites filter spinner: its title and the grouping it selects. */
public class FavoritesFilterItem {

	public enum FavoritesFilterType {
		BY_DATE, BY_LOCATION, BY_TRACK, ALPHABETICALLY, BY_CATEGORY
	}

	private final String title;
	private final FavoritesFilterType filterType;

	public FavoritesFilterItem(String title, int index, FavoritesFilterType filterType) {
		this.title = title;
		this.filterType = filterType;
	}

	/**
	 * This returns the grouping type, not a query string.
	 */
	public FavoritesFilterType getFilterQuery() {
		return filterType;
	}

	/**
	 * A spinner adapter shows the title through toString.
	 */
	@Override
	public String toString() {
		return title;
	}
}
