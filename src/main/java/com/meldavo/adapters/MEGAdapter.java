package com.meldavo.adapters;

import android.content.ContentValues;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.meldavo.utils.ImageServiceActivityComponent;

import java.util.Hashtable;

/**
 * An adapter that can be a section of a MultiAdapter: it resolves a list position to the adapter
 * that holds the row and to the row's index inside that adapter.
 */
public interface MEGAdapter extends ListAdapter, SpinnerAdapter {

	/**
	 * For a nested section, the innermost adapter that holds the row at this index.
	 */
	MEGAdapter getAdapterWithItemIndex(int itemIndex);

	/**
	 * The row's index inside the adapter returned by getAdapterWithItemIndex.
	 */
	int decodeAdapterIndex(int adapterItemIndex);

	String getTitle();

	void initFrom(ContentValues item, Hashtable<String, Object> cloneProperties);

	/**
	 * topItems is the list position of this adapter's first row.
	 */
	void setImageServiceComponents(AdapterView<?> view, ImageServiceActivityComponent component, int topItems);
}
