/*
 * Turns one cursor of sections and a map of per-section attendee cursors into a flat row list that
 * a ListView shows as headers and attendees. Every cursor change rebuilds the list in rebuildRows
 * and then notifies the view. While rebuilding, it asks the observer to load sections with no open
 * cursor and to refresh each section, with refresh accepted at most once per label. Each row keeps
 * a reference to its section cursor plus a position, and getView moves that cursor to the position
 * before reading an attendee.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flattens the attendee sections (ATTENDEE_SECTIONS rows) and each section's attendee cursor into
 * one list: a header row per section followed by its attendees.
 */
public class AttendeeSectionAdapter extends BaseAdapter {

	/**
	 * Called from rebuildRows: onSectionRequired fires on every rebuild for each section without
	 * an open cursor, while onSectionRefreshRequired is asked only until it returns true for a
	 * label.
	 */
	public interface OnSectionRefreshRequiredObserver {
		void onSectionRequired(String sectionLabel);

		/** Returns true while a request for the section is in flight. */
		boolean onSectionRefreshRequired(String sectionLabel, String etag);
	}

	private final Context context;
	private final int groupLayout;
	private final int childLayout;
	private final OnSectionRefreshRequiredObserver observer;
	private Cursor sectionsCursor;
	private final Map<String, Cursor> sectionCursors = new HashMap<String, Cursor>();
	/**
	 * Labels whose refresh the observer accepted; never cleared, so each label is refreshed at
	 * most once per adapter instance.
	 */
	private final Set<String> refreshRequested = new HashSet<String>();
	/**
	 * Replaced as a whole by rebuildRows, never edited in place.
	 */
	private List<AttendeeSectionInfo> rows = new ArrayList<AttendeeSectionInfo>();
	private ImageLoader imageLoader;
	private boolean searchOn;
	private boolean favoritesListOn;

	public AttendeeSectionAdapter(Context context, Cursor sectionsCursor, int groupLayout, int childLayout,
			OnSectionRefreshRequiredObserver observer) {
		this.context = context;
		this.sectionsCursor = sectionsCursor;
		this.groupLayout = groupLayout;
		this.childLayout = childLayout;
		this.observer = observer;
		rebuildRows();
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setSearchOn(boolean searchOn) {
		this.searchOn = searchOn;
	}

	public boolean isSearchOn() {
		return searchOn;
	}

	public void setFavoritesListOn(boolean favoritesListOn) {
		this.favoritesListOn = favoritesListOn;
	}

	/**
	 * The previous cursor for the label is replaced without being closed here.
	 */
	public void changeSectionCursor(String sectionLabel, Cursor cursor) {
		sectionCursors.put(sectionLabel, cursor);
		rebuildRows();
		notifyDataSetChanged();
	}

	public void changeAllSectionsCursor(Cursor cursor) {
		sectionsCursor = cursor;
		rebuildRows();
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the rows, e.g. after setSearchOn or setFavoritesListOn, which change which sections
	 * are kept but do not rebuild on their own.
	 */
	public void shouldNotifyDataSetChanged(ListView listView) {
		rebuildRows();
		notifyDataSetChanged();
	}

	private void rebuildRows() {
		List<AttendeeSectionInfo> newRows = new ArrayList<AttendeeSectionInfo>();
		// With no sections cursor, a closed one, or one with no rows, the list becomes empty.
		if (sectionsCursor != null && !sectionsCursor.isClosed() && sectionsCursor.moveToFirst()) {
			int labelIx = sectionsCursor.getColumnIndex("LABEL");
			int countIx = sectionsCursor.getColumnIndex("ITEMS_COUNT");
			int etagIx = sectionsCursor.getColumnIndex("ETAG");
			do {
				String label = sectionsCursor.getString(labelIx);
				String count = sectionsCursor.getString(countIx);
				String etag = sectionsCursor.getString(etagIx);
				Cursor cursor = sectionCursors.get(label);
				// A closed cursor counts as missing, so its section shows no attendees and is
				// requested again.
				if (cursor != null && cursor.isClosed()) {
					cursor = null;
				}
				if (cursor == null && observer != null) {
					observer.onSectionRequired(label);
				}
				// The refresh check receives the section's stored ETAG; a false result leaves the
				// label to be asked again on the next rebuild.
				if (observer != null && !refreshRequested.contains(label)
						&& observer.onSectionRefreshRequired(label, etag)) {
					refreshRequested.add(label);
				}
				int size = cursor != null ? cursor.getCount() : 0;
				// In search or favorites mode, empty sections are left out entirely; otherwise
				// they keep a header with no attendee rows.
				if (size == 0 && (searchOn || favoritesListOn)) {
					continue;
				}
				// The header count comes from ITEMS_COUNT when that is set, otherwise from the
				// cursor size. For example, an empty ITEMS_COUNT with 3 loaded attendees shows 3,
				// while ITEMS_COUNT 120 shows 120 even if only 20 are loaded.
				newRows.add(new AttendeeSectionInfo(label, TextUtils.isEmpty(count) ? String.valueOf(size) : count, null, -1));
				for (int i = 0; i < size; i++) {
					newRows.add(new AttendeeSectionInfo(label, null, cursor, i));
				}
			} while (sectionsCursor.moveToNext());
		}
		rows = newRows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public AttendeeSectionInfo getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Types 0 and 1 keep header and attendee views in separate recycling pools, so the
		// convertView passed to getView matches the row's layout.
		return rows.get(position).isHeader() ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked or selected.
		return !rows.get(position).isHeader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AttendeeSectionInfo info = rows.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		if (info.isHeader()) {
			View view = convertView != null ? convertView : inflater.inflate(groupLayout, parent, false);
			((TextView) view.findViewById(R.id.txtVwSectionTitle)).setText(info.getSectionLabel());
			((TextView) view.findViewById(R.id.txtVwSectionCount)).setText(info.getItemsCount());
			return view;
		}
		View view = convertView != null ? convertView : inflater.inflate(childLayout, parent, false);
		Cursor cursor = info.getChildCursor();
		// getChildCursor returns null when the cursor was closed or cannot move to the row's
		// position, and the row's views are then not filled.
		if (cursor != null) {
			Attendee attendee = Attendee.attendeeFromCursor(cursor);
			((TextView) view.findViewById(R.id.txtVwFullName)).setText(attendee.getFullName());
			setTextOrHide((TextView) view.findViewById(R.id.txtVwPosition), attendee.getPosition());
			setTextOrHide((TextView) view.findViewById(R.id.txtVwCompany), attendee.getCompany());
			NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
			// Image setup is skipped until setImageLoader has been called.
			if (imageLoader != null) {
				Utils.setupItemImageUrlWithPlaceHolder(imageLoader, image, attendee.getInitials(), attendee.getTableImageUrl(), 19);
			}
		}
		return view;
	}

	private static void setTextOrHide(TextView textView, String text) {
		textView.setText(text);
		// Null or empty text hides the view so no blank line remains; visibility is set on every
		// call because views are recycled.
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
