/*
 * Draws a favourite marker at each normalized centroid read from a cursor. setupFromCursor parses
 * column 0 of each row through AnnotationWrapper and keeps the points that parse. It then
 * invalidates the view, so onDraw redraws the markers scaled to the view's current size.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.meldavo.R;
import com.meldavo.database.generated.EntityColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer put over the map that marks the annotations of favourite booths: one marker at each
 * centroid of the cursor (a single column of normalized centroids).
 */
public class MapFavoriteView extends View {

	private final List<PointF> points = new ArrayList<PointF>();
	private final Drawable marker;

	public MapFavoriteView(Context context) {
		super(context);
		marker = context.getResources().getDrawable(R.drawable.map_favorite_marker);
	}

	public void setupFromCursor(Cursor centroids) {
		points.clear();
		if (centroids != null && !centroids.isClosed()) {
			centroids.moveToPosition(-1);
			while (centroids.moveToNext()) {
				ContentValues values = new ContentValues();
				// Only the centroid column is put in, so the wrapper's box and path stay null.
				values.put(EntityColumns.ANNOTATION.CENTROID_NORMALIZED, centroids.getString(0));
				PointF point = new AnnotationWrapper(values).centroidNormalized;
				if (point != null)
					points.add(point);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// Half sizes centre the marker on its point: a 40 by 40 marker at 100,200 gets the bounds
		// 80,180 to 120,220.
		int mw = marker.getIntrinsicWidth() / 2, mh = marker.getIntrinsicHeight() / 2;
		for (PointF p : points) {
			int x = (int) (p.x * w), y = (int) (p.y * h);
			marker.setBounds(x - mw, y - mh, x + mw, y + mh);
			marker.draw(canvas);
		}
	}
}
