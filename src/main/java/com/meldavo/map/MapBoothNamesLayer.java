/*
 * Places a title card over the map for each booth-linked annotation of a floor. setupFromCursor
 * clears the layer and builds an AnnotationWrapper per row. getTitleView then makes a view from
 * that annotation's BOOTH_LOCATION and BOOTH rows, and each view gets its normalized centroid as a
 * tag, which onLayout turns into pixel offsets. removeAllViews and removeAnnotationTitle keep the
 * titles map in step with the children, so callers can hide one title or learn which ones are
 * shown.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Layer put over the map that shows, at the centroid of each booth annotation of the floor, the
 * booth's name and its booth number.
 */
public class MapBoothNamesLayer extends AbsoluteLayout {

	/** The title views by annotation uuid. */
	private final Map<String, View> titles = new HashMap<String, View>();

	public MapBoothNamesLayer(Context context) {
		super(context);
	}

	/** Adds a title for every annotation of the cursor (ANNOTATION rows of one floor) linked to booths. */
	public void setupFromCursor(Cursor annotations) {
		removeAllViews();
		if (annotations == null || annotations.isClosed())
			return;
		// Rewinds first, so a cursor that was already read through is read again from its first
		// row.
		annotations.moveToPosition(-1);
		while (annotations.moveToNext()) {
			ContentValues values = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(annotations, values);
			AnnotationWrapper annotation = new AnnotationWrapper(values);
			String uuid = annotation.getUuid();
			// A scale of 1 by 1 keeps the point normalized (the centroid, or else the box centre);
			// onLayout scales it to the layer's size.
			PointF point = annotation.getCentroidNormalizedPoint(1, 1);
			// Rows without a uuid or a position are skipped, and so is the annotation that
			// MapViewFragment reports as visible.
			if (TextUtils.isEmpty(uuid) || point == null || uuid.equals(MapViewFragment.getVisibleAnnotation()))
				continue;
			View title = getTitleView(annotation);
			if (title != null) {
				title.setTag(R.id.contents, point);
				// The 0,0 position is replaced in onLayout from the point stored in the tag.
				addView(title, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
				titles.put(uuid, title);
			}
		}
		requestLayout();
	}

	private View getTitleView(AnnotationWrapper annotation) {
		Context context = getContext();
		String[] projection = new String[] { EntityColumns._ID, EntityColumns.BOOTH_LOCATION.BOOTH, EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER };
		Cursor boothLocations = DBQueriesProvider.getBoothLocationQuery(context, annotation.getUuid(),
				EntityColumns.BOOTH_LOCATION.ANNOTATION, projection).toCursor(context);
		if (boothLocations == null)
			return null;
		StringBuilder boothUuids = new StringBuilder();
		String boothNumber = null;
		while (boothLocations.moveToNext()) {
			// Booth uuids are gathered as quoted SQL literals joined by commas, such as 'a','b',
			// for the in clause below; the first booth number met is kept.
			if (!TextUtils.isEmpty(boothLocations.getString(1)))
				boothUuids.append(boothUuids.length() > 0 ? "," : "").append(android.database.DatabaseUtils.sqlEscapeString(boothLocations.getString(1)));
			if (boothNumber == null)
				boothNumber = boothLocations.getString(2);
		}
		boothLocations.close();
		if (boothUuids.length() == 0)
			return null;

		Cursor booths = DBQueriesProvider.getBoothQuery(context, null, EntityColumns.UUID + " in (" + boothUuids + ")").toCursor(context);
		if (booths == null)
			return null;
		String name = null;
		// One booth gives its ROW_TOP as the name, several give the localised multiple-companies
		// text, and none gives no title at all.
		if (booths.getCount() == 1 && booths.moveToFirst())
			name = booths.getString(booths.getColumnIndex(EntityColumns.ROW_TOP));
		else if (booths.getCount() > 1)
			name = LocalizationManager.getString("map_view_annotation_multiple_companies");
		booths.close();
		if (name == null)
			return null;
		// Without a booth number, the annotation's LABEL becomes the second line.
		if (TextUtils.isEmpty(boothNumber))
			boothNumber = annotation.annotationValues.getAsString(EntityColumns.LABEL);

		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		view.setBackgroundResource(R.drawable.map_booth_name_background);
		view.addView(getLine(name, CurrentEventConfigurationProvider.getMapExhibitorInfoTopTextColor(), 11));
		if (!TextUtils.isEmpty(boothNumber))
			view.addView(getLine(boothNumber, CurrentEventConfigurationProvider.getMapExhibitorInfoBottomTextColor(), 9));
		return view;
	}

	private TextView getLine(String text, int color, float size) {
		TextView line = new TextView(getContext());
		line.setText(text);
		line.setTextColor(color);
		line.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		line.setSingleLine(true);
		return line;
	}

	/** The annotations whose titles are shown. */
	public Set<String> getMapBoothTitlesVisibleUuids() {
		return titles.keySet();
	}

	/** Hides the title of an annotation (while its popup is shown). */
	public void removeAnnotationTitle(String annotationUuid) {
		View title = titles.remove(annotationUuid);
		if (title != null)
			removeView(title);
	}

	@Override
	public void removeAllViews() {
		titles.clear();
		super.removeAllViews();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;
		// each title is centred on its point
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			PointF p = (PointF) view.getTag(R.id.contents);
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			// Centres the view on its point: point x 0.5 in an 800-pixel-wide layer with a
			// 100-pixel-wide view gives x = 400 - 50 = 350. The params are set before
			// super.onLayout, which places the children from them.
			params.x = (int) (p.x * w - view.getMeasuredWidth() / 2f);
			params.y = (int) (p.y * h - view.getMeasuredHeight() / 2f);
		}
		super.onLayout(changed, l, t, r, b);
	}
}
