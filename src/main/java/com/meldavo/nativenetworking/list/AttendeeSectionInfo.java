package com.meldavo.nativenetworking.list;

import android.database.Cursor;

/**
 * One row of the flattened attendee list: a section header, or an attendee of a section.
 */
public class AttendeeSectionInfo {

	private final String sectionLabel;
	private final String itemsCount;
	private final Cursor childCursor;
	private final int childPosition;

	/**
	 * A header has a null cursor and position -1. An attendee row has a null itemsCount.
	 */
	AttendeeSectionInfo(String sectionLabel, String itemsCount, Cursor childCursor, int childPosition) {
		this.sectionLabel = sectionLabel;
		this.itemsCount = itemsCount;
		this.childCursor = childCursor;
		this.childPosition = childPosition;
	}

	public String getSectionLabel() {
		return sectionLabel;
	}

	public String getItemsCount() {
		return itemsCount;
	}

	public boolean isHeader() {
		return childCursor == null;
	}

	/**
	 * For an attendee row, the section cursor moved to that attendee; null for a header.
	 */
	public Cursor getChildCursor() {
		// The cursor is shared by every row of the section and is moved on each call. Read the
		// attendee before another row's getChildCursor runs.
		if (childCursor == null || childCursor.isClosed() || !childCursor.moveToPosition(childPosition)) {
			return null;
		}
		return childCursor;
	}
}
