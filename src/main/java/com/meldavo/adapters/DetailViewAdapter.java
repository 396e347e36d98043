/*
 * Builds an expandable list for a detail screen, where each group is a section backed by its own
 * MegCursorAdapter and the group's children are that adapter's rows. Sections are added with
 * addGroup under a position key and shown in ascending key order. Group headers are hidden for
 * image, title, image_title, session_info and survey sections. When shading is on, a header's
 * background alpha depends on its position and on how many header-less sections come before it.
 */
package com.meldavo.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.utils.ColorUtils;
import com.meldavo.widget.MegTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Special adapter for detail view which contains cursor adapter for each section and it inherits expandable list adapter
 */
public class DetailViewAdapter extends BaseExpandableListAdapter {

    // Adapters which hold the information about the detail view sections, keyed by position
    private HashMap<Integer, MegCursorAdapter> detailViewChildAdapters = new HashMap<>();

    /**
     * Adapters in ascending position order, rebuilt from detailViewChildAdapters on every
     * addGroup; all group and child lookups read this list.
     */
    private Vector<MegCursorAdapter> groupVector = new Vector<>();

    @Override
    public int getGroupCount() {
        return groupVector.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group has as many children as its section adapter has rows.
        return groupVector.get(groupPosition).getCount();
    }

    @Override
    public MegCursorAdapter getGroup(int groupPosition) {
        return groupVector.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupVector.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The digits are concatenated, so group 1, child 2 gives 12, and group 3, child 10 gives
        // 310.
        return Integer.parseInt("" + groupPosition + childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = View.inflate(parent.getContext(), R.layout.detail_view_group_expandable, null);

        RelativeLayout layoutGroup = (RelativeLayout) view.findViewById(R.id.layoutGroup);

        MegTextView txtVwGroupTitle = (MegTextView) view.findViewById(R.id.txtVwGroupTitle);

        ImageView imgVwGroupSeparator = (ImageView) view.findViewById(R.id.imgVwGroupSeparator);

        String section = groupVector.get(groupPosition).getDetailSection();

        // A header-less section collapses its whole header, so only its children are visible.
        if (!sectionHasHeader(section)) {
            layoutGroup.setVisibility(View.GONE);
            txtVwGroupTitle.setVisibility(View.GONE);
            imgVwGroupSeparator.setVisibility(View.GONE);
        } else {
            int alpha;

            if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()) {
                // The alpha is derived from the group position and the number of header-less
                // sections before it.
                alpha = ColorUtils.getGroupBackgroundAlpha(groupPosition, getNumberOfAdaptersWithoutSectionHeader(groupPosition));

                imgVwGroupSeparator.setVisibility(View.GONE);
            } else {
                // Without shading the header is fully opaque, and the separator image marks the
                // boundary instead.
                alpha = 255;

                imgVwGroupSeparator.setVisibility(View.VISIBLE);
            }

            layoutGroup.setBackgroundDrawable(ColorUtils.getGroupBackground(alpha));

            txtVwGroupTitle.setText(groupVector.get(groupPosition).getDetailSectionTitle());
            txtVwGroupTitle.setTextColor(parent.getContext().getResources().getColor(android.R.color.white));
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child position is used directly as the row position in that section's adapter.
        return groupVector.get(groupPosition).getView(childPosition, null, null);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        String section = groupVector.get(groupPosition).getDetailSection();

        // This list differs from sectionHasHeader: brands rows keep a header but are not
        // selectable, and survey rows have no header but are selectable.
        return !(section.equalsIgnoreCase("image")
                || section.equalsIgnoreCase("title")
                || section.equalsIgnoreCase("image_title")
                || section.equalsIgnoreCase("session_info")
                || section.equalsIgnoreCase("brands"));
    }

    public void addGroup(int position, MegCursorAdapter groupChildAdapter) {
        // A second add at the same position replaces the adapter stored there.
        detailViewChildAdapters.put(position, groupChildAdapter);

        // This will order the adapters by position
        Map<Integer, MegCursorAdapter> treeMap = new TreeMap<>(detailViewChildAdapters);

        // The vector is rebuilt in full from the sorted copy, so adding positions 3 and then 1
        // yields the groups in order [1, 3].
        groupVector.clear();

        for (Map.Entry<Integer, MegCursorAdapter> entry : treeMap.entrySet()) {
            groupVector.add(entry.getValue());
        }

        groupChildAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    public void clearAllChildAdapters() {
        // Only the map is cleared. groupVector keeps showing the current groups until the next
        // addGroup rebuilds it from the emptied map.
        detailViewChildAdapters.clear();
    }

    private int getNumberOfAdaptersWithoutSectionHeader(int groupPosition) {
        int adapterCounter = 0;

        // Only groups before groupPosition are counted, since the subList end is exclusive. For
        // example, sections [image, title, contact] give 2 for group 2.
        for (MegCursorAdapter childAdapter : groupVector.subList(0, groupPosition)) {
            String sectionName = childAdapter.getDetailSection();

            if (!sectionHasHeader(sectionName)) {
                adapterCounter++;
            }
        }

        return adapterCounter;
    }

    private boolean sectionHasHeader(String section) {
        return !(section.equalsIgnoreCase("image")
                || section.equalsIgnoreCase("title")
                || section.equalsIgnoreCase("image_title")
                || section.equalsIgnoreCase("session_info")
                || section.equalsIgnoreCase("survey"));
    }
}
