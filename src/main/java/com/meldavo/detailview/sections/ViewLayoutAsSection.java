/*
 * Wraps one layout resource as a one-row MEGAdapter so it can sit among other sections. The row is
 * inflated once and then reused through convertView; it is enabled and carries the listener only
 * when a listener was passed. Toward MEGAdapter it is its own single part: it has no title,
 * indices pass through unchanged, and the init and image-service hooks do nothing.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.meldavo.adapters.MEGAdapter;
import com.meldavo.utils.ImageServiceActivityComponent;

import java.util.Hashtable;

/**
 * A list section of one row that shows a fixed layout (e.g. the space kept free under the bottom
 * banner); the row reacts to taps only when a click listener is given.
 */
public class ViewLayoutAsSection extends BaseAdapter implements MEGAdapter {

	private final int layoutResId;
	/**
	 * May be null, in which case the row is disabled.
	 */
	private final View.OnClickListener onClickListener;

	private ViewLayoutAsSection(int layoutResId, View.OnClickListener onClickListener) {
		this.layoutResId = layoutResId;
		this.onClickListener = onClickListener;
	}

	/**
	 * Construction happens only through here; the result is typed as MEGAdapter, so callers see
	 * only the section interface.
	 */
	public static MEGAdapter asSection(int layoutResId, View.OnClickListener onClickListener) {
		return new ViewLayoutAsSection(layoutResId, onClickListener);
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return onClickListener != null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated against the parent without attaching, so the layout's own layout parameters
		// apply.
		View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
		if (onClickListener != null) {
			view.setOnClickListener(onClickListener);
		}
		return view;
	}

	@Override
	public MEGAdapter getAdapterWithItemIndex(int itemIndex) {
		// With a single row, every index maps to this adapter and decodes to itself.
		return this;
	}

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
