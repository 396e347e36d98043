/*
 * Shows the event's drawer menu as an expandable list. onCreateView builds the list and its
 * listeners, then calls refresh. refresh reads the menu sections, records item titles in blackList
 * and rebuilds the MenuAdapter, keeping the selected position and setting the unread news count,
 * then expands sections. The sections field is shared by the group listener, setSelected and
 * refresh, and only refresh replaces it. setSelected and refreshBadges do nothing until an adapter
 * exists.
 */
package com.meldavo.menu;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The drawer menu of the open event, built from its menu configuration. A tap on an item opens
 * its meglink.
 */
public class MenuFragment extends BaseFragment {

    /**
     * Titles of the menu items: they are localisation keys, so a screen whose stored title is one
     * of them shows the localised text instead.
     */
    public static Collection<String> blackList = new HashSet<String>();

    private ExpandableListView listView;
    private MenuAdapter adapter;
    private List<MenuSection> sections = new ArrayList<MenuSection>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ExpandableListView(getActivity());
        listView.setGroupIndicator(null);
        listView.setBackgroundColor(getResources().getColor(R.color.startup_menu_background));
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // sections that can't be folded stay open
                return !sections.get(groupPosition).isExpandable();
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                MenuShortcutItem item = (MenuShortcutItem) adapter.getChild(groupPosition, childPosition);
                // The tapped item is marked and redrawn before its meglink is opened.
                adapter.setSelected(groupPosition, childPosition);
                adapter.notifyDataSetChanged();
                LoggingUtils.logEventInGA("Menu screen", "Menu Item", item.getTitle());
                LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "switched_to_screen|" + item.getLocation());
                // The opened screen is titled with the localised text of the item's title.
                FragmentLauncher.handleMeglink(getActivity(), LocalizationManager.getString(item.getTitle()), item.getLocation(), 0, null);
                // Returning true marks the click as handled.
                return true;
            }
        });
        refresh();
        return listView;
    }

    /** Re-reads the menu configuration and the badge counts. */
    public void refresh() {
        // Before onCreateView there is no list to fill, so nothing is read.
        if (listView == null) {
            return;
        }
        // A failing or null configuration leaves an empty menu instead of an error.
        try {
            ArrayList<MenuSection> menuSections = CurrentEventConfigurationProvider.getMenuJson();
            sections = menuSections != null ? menuSections : new ArrayList<MenuSection>();
        } catch (Exception e) {
            LoggingUtils.logMessage("Menu configuration could not be read", e);
            sections = new ArrayList<MenuSection>();
        }
        // blackList only grows, so titles from earlier reads stay in it.
        for (MenuSection section : sections) {
            for (MenuShortcutItem item : section.getMenuItems()) {
                if (item.getTitle() != null) {
                    blackList.add(item.getTitle());
                }
            }
        }

        // The selection is taken from the old adapter before it is replaced, so a refresh keeps
        // the marked item; it is -1,-1 when there is no adapter yet.
        int selectedGroup = adapter != null ? adapter.getSelectedGroupPosition() : -1;
        int selectedChild = adapter != null ? adapter.getSelectedChildPosition() : -1;
        adapter = new MenuAdapter(getActivity(), sections);
        adapter.setSelected(selectedGroup, selectedChild);
        adapter.setUnreadEventNewsitems(getUnreadNewsCount());
        listView.setAdapter(adapter);
        // Open sections are expanded, and so are sections that can't be folded, which the group
        // click listener then keeps open.
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).isExpanded() || !sections.get(i).isExpandable()) {
                listView.expandGroup(i);
            }
        }
    }

    private int getUnreadNewsCount() {
        try {
            Cursor cursor = DBQueriesProvider.getUnReadEventNewsQuery().toCursor(getActivity());
            if (cursor == null) {
                return 0;
            }
            // The unread count is the number of rows the query returns; a null cursor or any
            // failure counts as 0.
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Marks the item whose location or uuid is the given one; no match leaves the selection. */
    public void setSelected(String locationOrUuid) {
        if (adapter == null || locationOrUuid == null) {
            return;
        }
        for (int group = 0; group < sections.size(); group++) {
            List<MenuShortcutItem> items = sections.get(group).getMenuItems();
            for (int child = 0; child < items.size(); child++) {
                MenuShortcutItem item = items.get(child);
                // The first match in section order, then item order, wins.
                if (locationOrUuid.equals(item.getLocation()) || locationOrUuid.equals(item.getUuid())) {
                    adapter.setSelected(group, child);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /** Redraws the rows (badges). */
    public void refreshBadges() {
        if (adapter != null) {
            // This only redraws the rows: the unread count set in refresh stays as it was.
            adapter.notifyDataSetChanged();
        }
    }
}
