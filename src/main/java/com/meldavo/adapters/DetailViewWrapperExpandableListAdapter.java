/*
 * Sits between an expandable list and its real adapter and forwards every data, id, observer and
 * expansion call with unchanged positions. Only getGroupView adds behaviour: it hides the one
 * group view whose position was set with setHiddenGroupPosition, while keeping that row's space in
 * the list.
 */
package com.meldavo.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * Hands every call on to the detail view adapter with unchanged positions. The group that the
 * floating-group list draws pinned at its top is hidden in the list itself, so it is not drawn
 * twice.
 */
public class DetailViewWrapperExpandableListAdapter extends BaseExpandableListAdapter {

	private final BaseExpandableListAdapter wrappedAdapter;
	/**
	 * -1 matches no group, since group positions start at 0, so by default every group view is
	 * shown.
	 */
	private int hiddenGroupPosition = -1;

	public DetailViewWrapperExpandableListAdapter(BaseExpandableListAdapter wrappedAdapter) {
		this.wrappedAdapter = wrappedAdapter;
	}

	public BaseExpandableListAdapter getWrappedAdapter() {
		return wrappedAdapter;
	}

	/**
	 * Takes effect only when the list next asks for group views; nothing is notified here.
	 */
	public void setHiddenGroupPosition(int groupPosition) {
		hiddenGroupPosition = groupPosition;
	}

	/**
	 * Observers go to the wrapped adapter, so its own notifyDataSetChanged calls reach the list
	 * even though the list holds only this wrapper.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrappedAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrappedAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		wrappedAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		wrappedAdapter.notifyDataSetInvalidated();
	}

	@Override
	public int getGroupCount() {
		return wrappedAdapter.getGroupCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return wrappedAdapter.getChildrenCount(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return wrappedAdapter.getGroup(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return wrappedAdapter.getChild(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return wrappedAdapter.getGroupId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return wrappedAdapter.getChildId(groupPosition, childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return wrappedAdapter.hasStableIds();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = wrappedAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
		if (view != null) {
			// INVISIBLE, not GONE, keeps the row's height so positions and scrolling do not jump;
			// visibility is set both ways on each call because convertView may be a recycled view
			// that was hidden for another position.
			view.setVisibility(groupPosition == hiddenGroupPosition ? View.INVISIBLE : View.VISIBLE);
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return wrappedAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return wrappedAdapter.isChildSelectable(groupPosition, childPosition);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrappedAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEmpty() {
		return wrappedAdapter.isEmpty();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		wrappedAdapter.onGroupExpanded(groupPosition);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		wrappedAdapter.onGroupCollapsed(groupPosition);
	}
}
