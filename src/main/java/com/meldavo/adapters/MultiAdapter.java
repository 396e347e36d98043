package com.meldavo.adapters;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.utils.ImageServiceActivityComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Shows several adapters one after another in one list or spinner, in the order they were added.
 * With table banner ads enabled, the banner image is shown as the first row.
 */
public class MultiAdapter extends BaseAdapter implements MEGAdapter {

	private final List<MEGAdapter> adapters = new ArrayList<MEGAdapter>();
	private boolean adViewEnabled;

	private final DataSetObserver childObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Forwards a section's change so the list re-reads the counts and positions of all
			// sections.
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(MEGAdapter adapter) {
		adapters.add(adapter);
		adapter.registerDataSetObserver(childObserver);
		notifyDataSetChanged();
	}

	public List<MEGAdapter> getAdapters() {
		return adapters;
	}

	public void setAdViewEnabled(boolean enabled) {
		// Observers are not notified here; the banner row is counted afresh on each call, from
		// whether an image exists.
		this.adViewEnabled = enabled;
	}

	private Bitmap getBannerImage() {
		return adViewEnabled ? CurrentEventConfigurationProvider.getTableBannerAdsImage() : null;
	}

	private int bannerRows() {
		return getBannerImage() != null ? 1 : 0;
	}

	/** The child holding the row and the row's index inside it, or null for the banner row. */
	private Object[] locate(int position) {
		// Example with a banner and sections of 3 and 2 rows: 0 is the banner, 4 is row 0 of the
		// second section, 6 is past the end. The banner and positions past the end both give null.
		int local = position - bannerRows();
		if (local < 0) {
			return null;
		}
		for (MEGAdapter adapter : adapters) {
			int count = adapter.getCount();
			if (local < count) {
				return new Object[] { adapter, local };
			}
			local -= count;
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = bannerRows();
		for (MEGAdapter adapter : adapters) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object[] located = locate(position);
		return located == null ? null : ((MEGAdapter) located[0]).getItem((Integer) located[1]);
	}

	@Override
	public long getItemId(int position) {
		Object[] located = locate(position);
		// -1 for the banner row.
		return located == null ? -1 : ((MEGAdapter) located[0]).getItemId((Integer) located[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The banner row is never enabled, so not all items are.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Object[] located = locate(position);
		return located != null && ((MEGAdapter) located[0]).isEnabled((Integer) located[1]);
	}

	/**
	 * One view type, as spinners require; rows are not recycled across sections, since the
	 * sections inflate different layouts.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object[] located = locate(position);
		if (located == null) {
			// A convertView is reused only when it is an ImageView; otherwise a new banner view is
			// made.
			ImageView banner = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
			banner.setAdjustViewBounds(true);
			banner.setImageBitmap(getBannerImage());
			return banner;
		}
		// a spinner hands in another section's row (it measures all rows with one view type)
		return ((MEGAdapter) located[0]).getView((Integer) located[1], null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Object[] located = locate(position);
		if (located == null) {
			// The banner looks the same in the drop-down.
			return getView(position, convertView, parent);
		}
		return ((MEGAdapter) located[0]).getDropDownView((Integer) located[1], null, parent);
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public MEGAdapter getAdapterWithItemIndex(int itemIndex) {
		Object[] located = locate(itemIndex);
		// Recurses so nested MultiAdapters resolve to the section that actually holds the row.
		return located == null ? null : ((MEGAdapter) located[0]).getAdapterWithItemIndex((Integer) located[1]);
	}

	@Override
	public int decodeAdapterIndex(int adapterItemIndex) {
		Object[] located = locate(adapterItemIndex);
		if (located == null) {
			return -1;
		}
		MEGAdapter child = (MEGAdapter) located[0];
		// Only a nested MultiAdapter needs a second decode; any other section's local index is
		// already final.
		return child instanceof MultiAdapter ? child.decodeAdapterIndex((Integer) located[1]) : (Integer) located[1];
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void initFrom(ContentValues item, Hashtable<String, Object> cloneProperties) {
	}

	/** Hands each section its first row's position in the list, so it can find its visible rows. */
	@Override
	public void setImageServiceComponents(AdapterView<?> view, ImageServiceActivityComponent component, int topItems) {
		// Example: topItems 2 with a banner and sections of 3 and 2 rows gives the sections
		// offsets 3 and 6.
		int offset = topItems + bannerRows();
		for (MEGAdapter adapter : adapters) {
			adapter.setImageServiceComponents(view, component, offset);
			offset += adapter.getCount();
		}
	}
}
