/*
 * Lets a plain ArrayAdapter be a section of a MultiAdapter by acting as its own leaf: it holds
 * every row itself, so lookups return this adapter and indexes unchanged, it has no title, and the
 * cloning and image hooks do nothing.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.meldavo.utils.ImageServiceActivityComponent;

import java.util.Hashtable;

/** An ArrayAdapter of plain items (titles, filter entries, days) usable as a MultiAdapter section. */
public class MEGArrayAdapter extends ArrayAdapter<Object> implements MEGAdapter {

	public MEGArrayAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public MEGAdapter getAdapterWithItemIndex(int itemIndex) {
		return this;
	}

	/**
	 * Identity, e.g. row 3 of this adapter is item 3 of its array.
	 */
	@Override
	public int decodeAdapterIndex(int adapterItemIndex) {
		return adapterItemIndex;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void initFrom(ContentValues item, Hashtable<String, Object> cloneProperties) {
	}

	@Override
	public void setImageServiceComponents(AdapterView<?> view, ImageServiceActivityComponent component, int topItems) {
	}
}
