/*
 * Places marker icons and annotation bubbles over a map, each positioned from a normalized point
 * stored in the view's tag so the layer can re-place it whenever its own size changes.
 * setRouteAnnotations rebuilds the layer for one location from a RouteView's edges and its start
 * and end nodes, and may add an annotation bubble for the route's end. Bubbles are built from
 * database rows: a location row linked to the annotation when there is one, otherwise its
 * booth-location and booth rows. Taps on a bubble are passed on to the listener set through
 * setOnAnnotationClickListener.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdf.RouteView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.service.LoadImageManager;

import java.util.Iterator;
import java.util.Vector;

/**
 * Layer put over the map, which holds route markers and annotation views.
 */
public class MapMarkerLayer extends AbsoluteLayout implements View.OnClickListener{

	/**
	 * Receives taps on annotation bubbles; it stays null until setOnAnnotationClickListener is
	 * called, and until then taps are dropped.
	 */
	private OnClickListener listener;
	
	public MapMarkerLayer(Context context) {
		super(context);
	}
	
	/**
	 * The view is added at a placeholder offset of 0,0 and its normalized position (fractions of
	 * the layer's width and height, such as 0.5,0.5 for the centre) is stored under R.id.contents;
	 * requestLayout leads to layoutChildren, which turns that fraction into pixels.
	 */
	public void addMarker(View contents, PointF position) {
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
		addView(contents, params);
		contents.setTag(R.id.contents, position);
		requestLayout();
	}

	/**
	 * Removes every child first, so the layer ends up holding only the markers for locationUuid;
	 * nothing changes when routeView or its route map is null. locationUuid must not be null,
	 * since equals is called on it.
	 */
	public void setRouteAnnotations(String locationUuid, RouteView routeView) {
		if(routeView != null && routeView.getRouteMap() != null){
			
			this.removeAllViews();
			Edge edge;
			for(Iterator<Edge> itEdges = routeView.getRouteMap().iterator();itEdges.hasNext();) {
			    edge = itEdges.next();
			    // Edges whose two ends share a location are skipped; every other edge touching
			    // this location at either end gets one icon, placed at the edge's source point.
			    if(edge.source.locationUuid.equals(edge.destination.locationUuid)) continue;
			    if(locationUuid.equals(edge.source.locationUuid) || locationUuid.equals(edge.destination.locationUuid)){
			        ImageView markerView = new ImageView(getContext());
			        int markerViewResource = 0;
			        if(edge.source.nodeType != null){
                        // icon drawable is looked up by the node type name
                        try {
                            // With a node type of "ELEVATOR" the field map_icon_elevator is read
                            // from R.drawable; any lookup failure is printed and leaves the
                            // resource id at 0.
                            markerViewResource = R.drawable.class.getField("map_icon_" + edge.source.nodeType.toLowerCase()).getInt(null);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        }
			        }
			        markerView.setImageResource(markerViewResource);
			        // layoutChildren looks up R.id.annotationLayout in each child, and
			        // findViewById matches the view itself, so this id supplies the size used to
			        // anchor the icon.
			        markerView.setId(R.id.annotationLayout);
			        // The normalized coordinates are held as strings; a value that is not a number
			        // throws NumberFormatException here.
			        addMarker(markerView, new PointF(Float.parseFloat(edge.source.xNormalized), Float.parseFloat(edge.source.yNormalized)));
			    }
			}
			
			// The start and end nodes get their origin and destination icons only when they lie in
			// the location being shown.
			if(routeView.getNodeStart() != null){
			    if(locationUuid.equals(routeView.getNodeStart().locationUuid)){
                    ImageView markerView = new ImageView(getContext());
                    markerView.setImageResource(R.drawable.map_annotation_origin);
                    markerView.setId(R.id.annotationLayout);
                    addMarker(markerView, routeView.getNodeStart().getCentroidNormalizedPoint(1, 1));
			    }
			}
			if(routeView.getNodeEnd() != null){
			    if(locationUuid.equals(routeView.getNodeEnd().locationUuid)){
                    ImageView markerView = new ImageView(getContext());
                    markerView.setImageResource(R.drawable.map_annotation_destination);
                    markerView.setId(R.id.annotationLayout);
                    addMarker(markerView, routeView.getNodeEnd().getCentroidNormalizedPoint(1, 1));
			    }
                if(routeView.getNodeEnd().annotationUuid != null){
                    // The end's bubble is added only when the current edge's destination carries
                    // the same non-empty annotation UUID as the end node. The cast needs the layer
                    // to have been created with a FragmentActivity as its context.
                    if(routeView.getCurrent() != null && routeView.getCurrent().destination != null && routeView.getNodeEnd().annotationUuid.equals(routeView.getCurrent().destination.annotationUuid) && !TextUtils.isEmpty(routeView.getNodeEnd().annotationUuid))
                    {
                        String annotationUuid = routeView.getNodeEnd().annotationUuid;
                        ContentValues row = DBQueriesProvider.getAnnotationQuery(getContext(), annotationUuid, EntityColumns.UUID, true).toContentValues(getContext());
                        
                        if(row != null){
                            AnnotationWrapper annotation = new AnnotationWrapper(row);
                            this.addAnnotationFromAnnotation((FragmentActivity) getContext(), annotation);
                        }
                    }
                }
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    // Offsets are written into the children's LayoutParams before super.onLayout, so
	    // AbsoluteLayout places them with the values computed for this size.
	    int w = r - l;
	    int h = b - t;
	    layoutChildren(w, h);
	    
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Anchors each child's bottom centre on its point. Layer 1000x800, point (0.25, 0.5),
	 * annotation view 60x40: x = 250 - 30 = 220, y = 400 - 40 = 360. Each child must carry a
	 * PointF tag and contain an annotationLayout view, or this throws NullPointerException.
	 */
	private void layoutChildren(int w, int h) {
		for(int i = 0; i < this.getChildCount(); i++) {
			View view = this.getChildAt(i);
			View annotationView = view.findViewById(R.id.annotationLayout);
			PointF p = (PointF) view.getTag(R.id.contents);
			int xp = (int)(p.x*w - annotationView.getMeasuredWidth()*(float)1/2);
			int yp = (int)(p.y*h - annotationView.getMeasuredHeight());

			AbsoluteLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
			params.x = xp;
			params.y = yp;
			view.setLayoutParams(params);
		}		
	}

	private View getAnnotationButtonView(FragmentActivity activity, AnnotationWrapper annotation, String topText, String locationText, String numberText, String boothBigIcon, boolean moreThanOneBooth) {

 		// The bubble's annotationLayout gets this layer as its click listener and, further down,
 		// the annotation under R.id.contents, so a tap tells the listener which annotation was
 		// hit.
 		View markerAnnotationView = View.inflate(activity, R.layout.map_annotation_button, null);

 		View annotationLayout = markerAnnotationView.findViewById(R.id.annotationLayout);
 		if(annotationLayout != null){
 			annotationLayout.setOnClickListener(this);
 		}
 		TextView textViewBold = (TextView)markerAnnotationView.findViewById(R.id.labelTop);
 		textViewBold.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0F);
		textViewBold.setText(topText);
		if(locationText != null){
			TextView textView = (TextView)markerAnnotationView.findViewById(R.id.labelBottomLocation);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
			textView.setText(locationText);
		}
		else{
			TextView textView = (TextView)markerAnnotationView.findViewById(R.id.labelBottomLocation);
			textView.setVisibility(View.GONE);
		}

		// The number follows the location on one line: location "Hall 2" and number "B14" show as
		// "Hall 2" then ", B14"; with no location it shows "B14". A null text hides its label.
		if(numberText != null){
			TextView textView = (TextView)markerAnnotationView.findViewById(R.id.labelBottomNumber);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
			String value;
			if(locationText != null){				
				value = ", " + numberText;
			}
			else{
				value = numberText;
			}
			textView.setText(value);
		}
		else{
			TextView textView = (TextView)markerAnnotationView.findViewById(R.id.labelBottomNumber);
			textView.setVisibility(View.GONE);
		}
		markerAnnotationView.findViewById(R.id.annotationLayout).setTag(R.id.contents, annotation);

		// Several booths show the "more" graphic. For a single booth the image at boothBigIcon is
		// loaded; on success the logo background and the loaded icon are shown, otherwise the icon
		// is hidden.
		if(moreThanOneBooth){		
    		ImageView boothBigIconImageView = (ImageView) markerAnnotationView.findViewById(R.id.backgroundImage);
            boothBigIconImageView.setImageResource(R.drawable.map_annotation_graphic_more);
		}
		else{
			ImageView boothIconImageView = (ImageView) markerAnnotationView.findViewById(R.id.icon);
			boothIconImageView.setVisibility(View.VISIBLE);
			Bitmap bitmap = LoadImageManager.loadImage(activity, boothBigIcon, null, 0, true);
			if(bitmap != null){
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				ImageView boothBigIconImageView = (ImageView) markerAnnotationView.findViewById(R.id.backgroundImage);
				boothBigIconImageView.setImageResource(R.drawable.map_annotation_graphic_logo);
				boothIconImageView = (ImageView) markerAnnotationView.findViewById(R.id.icon);
				boothIconImageView.setVisibility(View.VISIBLE);
				boothIconImageView.setImageDrawable(drawable);
			}else{
                boothIconImageView.setVisibility(View.GONE);
			}
		}

		return markerAnnotationView;
	}

	private View getAnnotationViewForLocation(FragmentActivity activity, AnnotationWrapper annotation, ContentValues locationRow) {
		
		// A location-linked bubble shows the location's top and bottom rows, with no location line
		// and no booth image.
		return getAnnotationButtonView(activity, annotation, locationRow.getAsString(EntityColumns.LOCATION.ROW_TOP), null, locationRow.getAsString(EntityColumns.LOCATION.ROW_BOTTOM), null, false);
	}
	
	/**
	 * Reads the booth-location rows matching the given selection, keeps the location text of the
	 * last row that names a location, and gathers the booth UUIDs into a selection such as the
	 * UUID column "in ('b1','b2')". Returns null when no booth-location or booth rows are found.
	 */
	private View getAnnotationViewForBoothLocation(FragmentActivity activity, AnnotationWrapper annotation, String boothLocationsQueryForAnnotation){
		
		String[] boothLocationProjection = new String[]{EntityColumns._ID, EntityColumns.BOOTH_LOCATION.BOOTH, EntityColumns.BOOTH_LOCATION.LOCATION};
		Cursor boothLocationCursor = DBQueriesProvider.getBoothLocationQuery(activity, null, boothLocationsQueryForAnnotation, boothLocationProjection).toCursor(activity);

		String boothUuid;
		StringBuilder boothUuidsValueForAnnotation = new StringBuilder();

		String locationText = null;
		String numberText;
		if(boothLocationCursor != null && boothLocationCursor.getCount() > 0){
			while(boothLocationCursor.moveToNext()){
				boothUuid = boothLocationCursor.getString(1);
				
				if(!TextUtils.isEmpty(boothLocationCursor.getString(2))){
					String locationUuid = boothLocationCursor.getString(2);
					// Column 1 of the location's first row supplies the bubble's location line.
					Cursor cursor = DBQueriesProvider.getLocationFirstRowQuery(activity, locationUuid, EntityColumns.UUID, false).toCursor(activity);
					if(cursor.moveToFirst() && cursor.getCount() > 0){
						cursor.getString(1);
						locationText = cursor.getString(1);
					}
					cursor.close();
				}
				if(!TextUtils.isEmpty(boothUuid)){
					boothUuidsValueForAnnotation.append("'").append(boothUuid).append("',");
				}
			}
			boothLocationCursor.close();
			// Drops the trailing comma before wrapping the list in the UUID "in (...)" clause;
			// with no booth UUIDs the selection stays an empty string.
			if(boothUuidsValueForAnnotation.length() > 0){
				boothUuidsValueForAnnotation.deleteCharAt(boothUuidsValueForAnnotation.length()-1);
				boothUuidsValueForAnnotation.insert(0, EntityColumns.UUID + " in (").append(")");								
			}

			Cursor boothCursor = DBQueriesProvider.getBoothQuery(activity, null, boothUuidsValueForAnnotation.toString()).toCursor(activity);

			if(boothCursor != null && boothCursor.getCount() > 0){
				boothCursor.moveToFirst();
				String topText;
				// One booth shows its own top row; two or more show the localized
				// multiple-companies text, while the number comes from the annotation's label and
				// the image from the first booth row.
				if(boothCursor.getCount() == 1){
					topText = boothCursor.getString(boothCursor.getColumnIndex(EntityColumns.ROW_TOP));
				}
				else{
					topText = LocalizationManager.getString("map_view_annotation_multiple_companies");	
				}
	
				numberText = annotation.annotationValues.getAsString(EntityColumns.LABEL);
				
				String boothBigIcon = boothCursor.getString(boothCursor.getColumnIndex(EntityColumns.MEG_TABLE_IMAGE_FULL_URL));
	
				View view = getAnnotationButtonView(activity, annotation, topText, locationText, numberText, boothBigIcon, boothCursor.getCount() > 1);

				View annotationLayout = view.findViewById(R.id.annotationLayout);
				// The untagged slot keeps the booth selection, next to the annotation stored under
				// R.id.contents, for whoever handles the tap.
				annotationLayout.setTag(boothUuidsValueForAnnotation.toString());

				boothCursor.close();	
				
				return view;
			}
		}
			
		if(boothLocationCursor != null && !boothLocationCursor.isClosed()){
			boothLocationCursor.close();
		}
		return null;
	}

	private View getAnnotationViewFromAnnotation(FragmentActivity activity, AnnotationWrapper annotation) {
		
		// A location row linked through the annotation column wins; only without one are the booth
		// locations for this annotation's UUID used.
		String annotationUuid = annotation.annotationValues.getAsString(EntityColumns.ANNOTATION.UUID);
		ContentValues locationRow = DBQueriesProvider.getLocationFirstRowQuery(activity, annotationUuid, EntityColumns.LOCATION.ANNOTATION, true).toContentValues(activity);
	
		View view;
		if(locationRow != null){
			view = getAnnotationViewForLocation(activity, annotation, locationRow);
		}
		else{
			String boothLocationQuery = EntityColumns.BOOTH_LOCATION.ANNOTATION + " in ('" + annotation.annotationValues.getAsString(EntityColumns.UUID) + "')";
			view = getAnnotationViewForBoothLocation(activity, annotation, boothLocationQuery);
		}
		
		return view;
	}
	
	private View getAnnotationViewFromHotSpots(FragmentActivity activity, Vector<HotSpot> hotspots){
		View view = null;
		// An empty vector yields no view. The location lookup uses the first hotspot; the booth
		// path uses the second hotspot when there are two or more.
		if(hotspots.size() == 0) return null;

		String annotationUuid = hotspots.get(0).getAnnotation().annotationValues.getAsString(EntityColumns.ANNOTATION.UUID);
		ContentValues locationRow = DBQueriesProvider.getLocationFirstRowQuery(activity, annotationUuid, EntityColumns.LOCATION.ANNOTATION, true).toContentValues(activity);
	
		if(locationRow != null){
			view = getAnnotationViewForLocation(activity, hotspots.get(0).getAnnotation(), locationRow);
		}
		else{
			AnnotationWrapper anno = hotspots.size() > 1 ? hotspots.get(1).getAnnotation() : hotspots.get(0).getAnnotation();
			
			String annotationViewForBoothLocationQuery = DBQueriesProvider.getAnnotationViewForBoothLocationQuery(anno);
			view = getAnnotationViewForBoothLocation(activity, anno, annotationViewForBoothLocationQuery);
		}

		return view;
	}

	public void addAnnotationFromHotSpots(FragmentActivity activity, Vector<HotSpot> hotSpots) {
		// With two or more hotspots the first one is removed from the caller's vector. Each
		// remaining hotspot then gets a bubble built from the whole vector, placed at that
		// hotspot's own centroid.
		if(hotSpots.size() > 1)
			hotSpots.remove(0);
		
		for (HotSpot hotspot : hotSpots) {
			View view = getAnnotationViewFromHotSpots(activity, hotSpots);
			if(view != null){
				// Logs a screen event carrying the annotation UUID and removes that booth's map
				// title before the bubble is added.
				LoggingUtils.logInAnalytics(activity.getApplicationContext(), "switched_to_screen|meglink://maps_view_company_annotation/" + hotspot.getAnnotation().getUuid());
				MapViewFragment.removeMapBoothTitle(hotspot.getAnnotation().getUuid());
				this.addMarker(view, hotspot.getAnnotation().getCentroidNormalizedPoint(1, 1));
			}
		}
	}
	
	public void addAnnotationFromAnnotation(FragmentActivity activity, AnnotationWrapper annotation) {
		// A null view, meaning no location or booth rows were found, adds nothing and logs
		// nothing.
		View view = getAnnotationViewFromAnnotation(activity, annotation);
		if(view != null){
			LoggingUtils.logInAnalytics(activity.getApplicationContext(), "switched_to_screen|meglink://maps_view_company_annotation/" + annotation.getUuid());
			MapViewFragment.removeMapBoothTitle(annotation.getUuid());
			this.addMarker(view, annotation.getCentroidNormalizedPoint(1, 1));
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null stops taps from being forwarded.
	 */
	public void setOnAnnotationClickListener(OnClickListener listener){
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if(listener != null){
			listener.onClick(v);
		}
	}

}
