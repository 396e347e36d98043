/*
 * Builds an expandable list whose groups are search-result adapters, shown in the rank each holds
 * in the constructor's list, whatever order they are added in. Each group header is the localised
 * section title of its adapter, and each child row is that adapter's own row view.
 */
package com.meldavo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.meldavo.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of the home screen: one group per entity that has hits, in the order of the
 * given adapters; the group header is the entity's localised title.
 */
public class SearchAdapter extends BaseExpandableListAdapter {

	/**
	 * Used only to rank adapters; this class reads it and never changes it.
	 */
	private final List<CustomSimpleCursorAdapter> order;
	/**
	 * The groups shown; a group's position is its index here, so adding or removing a group shifts
	 * every later group.
	 */
	private final List<CustomSimpleCursorAdapter> groups = new ArrayList<CustomSimpleCursorAdapter>();

	public SearchAdapter(ArrayList<CustomSimpleCursorAdapter> order) {
		this.order = order;
	}

	/** Shows the adapter as a group (once) and returns its group index. */
	public int addGroup(CustomSimpleCursorAdapter adapter) {
		// Skips past the groups ranked lower. For example, with order [A, B, C] and groups [A, C],
		// adding B stops at C at index 1, giving [A, B, C]. An adapter missing from order has rank
		// -1 and goes first.
		if (!groups.contains(adapter)) {
			int rank = order.indexOf(adapter);
			int index = 0;
			while (index < groups.size() && order.indexOf(groups.get(index)) < rank) {
				index++;
			}
			groups.add(index, adapter);
		}
		return groups.indexOf(adapter);
	}

	public void removeGroup(CustomSimpleCursorAdapter adapter) {
		groups.remove(adapter);
	}

	public CustomSimpleCursorAdapter getGroupAdapter(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItem(childPosition);
	}

	/**
	 * Ids are positions and shift as groups come and go, hence hasStableIds returns false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItemId(childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(LocalizationManager.getString(groups.get(groupPosition).getDetailSectionTitle()));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is not reused, since it may be a row inflated by another group's adapter.
		return groups.get(groupPosition).getView(childPosition, null, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
