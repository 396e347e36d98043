/*
 * Binds booth-location rows. The base cursor adapter fills each row, and then both text lines are
 * set to 15sp. The lower line always shows the booth number. The upper line is replaced by the top
 * text of the linked location, found by its UUID, when there is one.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;

public class BoothLocationAdapter extends CustomSimpleCursorAdapter {

    public BoothLocationAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView locationUpper = (TextView) view.findViewById(R.id.rowTitle);
        locationUpper.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        TextView locationLower = (TextView) view.findViewById(R.id.rowBottom);
        locationLower.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        ContentValues boothLocation = new ContentValues();
        // The cursor row at this position is copied into ContentValues so its columns can be read
        // by name.
        DatabaseUtils.copyCursorToContentValues((Cursor) getItem(position), boothLocation);

        String boothNumber = boothLocation.getAsString(EntityColumns.BOOTH_NUMBER);
        locationLower.setText(boothNumber);

        String locationUuid = boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION);

        if (!TextUtils.isEmpty(locationUuid)) {
            // One database lookup runs per bound row, and the first matching location row is used.
            ContentValues locationValues = DBQueriesProvider.getLocationFirstRowQuery(parent.getContext(), locationUuid, EntityColumns.UUID, false).toContentValues(parent.getContext());

            if (locationValues != null) {
                String rowTop = locationValues.getAsString(EntityColumns.ROW_TOP);
                // If no location is found, or it has no top text, the upper line keeps whatever
                // the base adapter bound.
                if (!TextUtils.isEmpty(rowTop)) {
                    locationUpper.setText(rowTop);
                }
            }
        }

        return view;
    }
}
