/*
 * A cursor adapter that binds cursor columns to views through SimpleCursorAdapter and keeps the
 * names of those columns. It also holds a detail-section title, section, entity and query
 * provider, which other code sets and reads back through the accessors. hasDataToDisplay uses the
 * stored column names to tell whether the cursor has any visible text to show.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.listview.ListViewFragment;

public class MegCursorAdapter extends SimpleCursorAdapter{
	String detailSectionTitle;
	String detailSection;
	DatabaseEntityHelper.DatabaseEntityAliases detailSectionEntity;
    String meglink;
    ListViewFragment.ListQueryProvider queryProvider;
    /**
     * These are the column names bound to views; hasDataToDisplay reads them.
     */
    private String[] from;
    
	@SuppressWarnings("deprecation")
	public MegCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.from = from;

	}
    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);
        return v;
    }
	

    public void setDetailSectionTitle(String title)
    {
        this.detailSectionTitle = title;
    }

    public String getDetailSectionTitle()
    {
        return detailSectionTitle;
    }

    public void setDetailSection(String detailSection)
    {
        this.detailSection = detailSection;
    }

    public String getDetailSection()
    {
        return detailSection;
    }

    public void setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases entity)
    {
        this.detailSectionEntity = entity;
    }

    public DatabaseEntityHelper.DatabaseEntityAliases getDetailSectionEntity()
    {
        return detailSectionEntity;
    }

    public void setQueryProvider(ListViewFragment.ListQueryProvider queryProvider)
    {
        this.queryProvider = queryProvider;
    }

    public ListViewFragment.ListQueryProvider getQueryProvider()
    {
        return this.queryProvider;
    }

	/**
	 * Returns false for a null, closed or empty cursor. Otherwise it checks only the first row,
	 * moving the cursor there, and skips names missing from the cursor (index -1). With from
	 * {"name","city"} and a first row of "" and "X", it returns true.
	 */
	public boolean hasDataToDisplay() {
		boolean hasData = false;
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && this.from != null && cursor.moveToFirst()) {
			for (String from : this.from) {
				int index = cursor.getColumnIndex(from);
				if (index >=  0) {
					String columnValue =  cursor.getString(index);
					if (!TextUtils.isEmpty(columnValue)) {
						return true;
					}
				}
			}
		}
		return hasData;
	}	
	
}
