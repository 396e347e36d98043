/*
 * Wraps the given list in a standard ArrayAdapter and satisfies MEGAdapter with fixed results. It
 * returns no sub-adapter, index 0 and no title, and its init and image-service hooks do nothing.
 * Display therefore comes entirely from ArrayAdapter using the given layout and text view ids.
 */
package com.meldavo.nativenetworking.tags;

import android.content.ContentValues;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.meldavo.adapters.MEGAdapter;
import com.meldavo.utils.ImageServiceActivityComponent;

import java.util.ArrayList;
import java.util.Hashtable;

public class TagsArrayAdapter<T> extends ArrayAdapter<T> implements MEGAdapter
{
	public TagsArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList<T> objects)
	{
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public MEGAdapter getAdapterWithItemIndex(int itemIndex)
	{
		// Returns null for every index, so callers must not expect a nested adapter here.
		return null;
	}

	@Override
	public int decodeAdapterIndex(int adapterItemIndex)
	{
		return 0;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public void initFrom(ContentValues item, Hashtable<String, Object> cloneProperties)
	{
		
	}

	@Override
	public void setImageServiceComponents(AdapterView<?> view, ImageServiceActivityComponent component, int topItems)
	{
		
	}

}
