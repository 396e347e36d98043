package com.meldavo.listview;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

/** Handles a tap on a row of a ListViewFragment's list; filterString holds the active search terms. */
public interface ListViewItemClickListener {
	/**
	 * position indexes into adapterView's adapter.
	 */
	void onItemClick(FragmentActivity activity, AdapterView<?> adapterView, View view, int position, String[] filterString);
}
