/*
 * Holds one drawer menu section: header settings fixed in the constructor, plus an item list that
 * only grows. addItems appends items in the order given, and getMenuItems hands back that same
 * list, so changes made through the returned list show up in the section.
 */
package com.meldavo.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the drawer menu: a header and its items.
 */
public class MenuSection {

    private final String uuid;
    private final String title;
    private final boolean expandable;
    private final boolean expanded;
    private final boolean headerVisible;
    /**
     * Starts empty; duplicates are kept, since addAll appends without checking.
     */
    private final ArrayList<MenuShortcutItem> menuItems = new ArrayList<MenuShortcutItem>();

    public MenuSection(String uuid, String title, boolean expandable, boolean expanded, boolean headerVisible) {
        this.uuid = uuid;
        this.title = title;
        this.expandable = expandable;
        this.expanded = expanded;
        this.headerVisible = headerVisible;
    }

    public void addItems(ArrayList<MenuShortcutItem> items) {
        menuItems.addAll(items);
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public List<MenuShortcutItem> getMenuItems() {
        return menuItems;
    }
}
