/*
 * Turns a booth or annotation into a map focus. It finds the annotation's UUID, reads that
 * annotation's row from the database and, when the row carries a normalized centroid, bounding box
 * and SVG path, opens the map fragment focused on it; otherwise it opens the maps collection link.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.main.FragmentLauncher;

public class MapUtils {
	public static void showInMap(FragmentActivity activity, ContentValues booth, String annotationUUID)	{
		
		// An explicit annotationUUID wins; the booth's annotation column is read only when the
		// argument is null or empty.
		if (TextUtils.isEmpty(annotationUUID) && booth != null) {
			annotationUUID = booth.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
		}

		// With no UUID the query is skipped and the cursor stays null, which leads to the
		// collection link.
		Cursor c = TextUtils.isEmpty(annotationUUID) ? null : DBQueriesProvider.getAnnotationQuery(activity, annotationUUID, EntityColumns.UUID, true).toCursor(activity);
		AnnotationWrapper annotation = null;
		if (c != null && c.moveToFirst()) {
			ContentValues values = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(c, values);
			annotation = new AnnotationWrapper(values);
			c.close();
		}
		if (annotation != null && annotation.centroidNormalized != null && annotation.boundingBoxNormalized != null && annotation.svgPathNormalized != null) { // required - annotation mapped in the map with svg points
			MapParentViewFragment.focusAnnotation(activity, annotation.annotationValues.getAsString(EntityColumns.ANNOTATION.UUID),
					annotation.annotationValues
							.getAsString(EntityColumns.MAP_LOCATION));
		} 
		else {
			// annotation not found, just show list of maps
			FragmentLauncher.handleMeglink(activity, "menu_section_your_event_maps", "meglink://maps/collection", 0, null);
		}		
	}
}
