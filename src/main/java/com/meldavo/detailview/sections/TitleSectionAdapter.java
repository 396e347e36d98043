/*
 * Renders the title section of a detail view as one row: the mapped title columns, a colored track
 * badge and, for sessions, the start date. setMeglink must run before getView, because getView
 * reads the entity alias that setMeglink derives. getView copies the cursor's first row into
 * ContentValues and runs three steps. configureTrack fetches the related track row by UUID.
 * configureTitle fills each target view from its column or from the override title.
 * configureSessionDetails adds the date, but only for the session entity.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.widget.TextRotated;

import java.util.Calendar;

public class TitleSectionAdapter extends MegCursorAdapter {
	Context context;
	int layout;
	private String title;
	
	private DatabaseEntityHelper.DatabaseEntityAliases entity;
	private String uuid;
	String meglink;
	/**
	 * Kept as parallel arrays for configureTitle: view to[i] shows column from[i], so from must be
	 * at least as long as to.
	 */
	private String[] from;
	private int[] to;

	public TitleSectionAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		this.context = context;
		this.layout = layout;
        this.from = from;
        this.to = to;
		
	}
	
	public void setMeglink(final String meglink) {
		this.meglink = meglink;
		entity = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
		uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
	}

	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		return ((cursor != null) && (cursor.getCount() > 0)) ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, null);
		final Cursor cursor = getCursor();
		if ((cursor != null) && (!cursor.isClosed()) && (cursor.getCount() > 0)) {
			if (cursor.moveToFirst()) {
				final ContentValues entityValues = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor,
						entityValues);
				
				configureTrack(view, entityValues);
				configureTitle(view, entityValues, title);
				// Aliases are compared by name, ignoring case, so only SESSION rows get a date.
				if(entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name())){
					configureSessionDetails(view, entityValues);
				}
			}
		}
		return view;
	}
	
	// An explicitly set title overrides the values from the mapped columns
	private void configureTitle(final View parent,
			final ContentValues entityValues, String title) {
		// Views missing from the layout are skipped. An empty value leaves the view's visibility
		// unchanged. When an override title is set, every mapped view shows that same title.
		for (int i = 0; i < to.length; i++) {
			final TextView titleTextView = (TextView) parent.findViewById(to[i]);

			if (titleTextView != null) {
				String titleFromValues = !TextUtils.isEmpty(title) ? title : entityValues.getAsString(from[i]);
				if (!TextUtils.isEmpty(titleFromValues)) {
					titleTextView.setVisibility(View.VISIBLE);
					titleTextView.setText(titleFromValues);
				}
			}
		}
	}

	private void configureTrack(final View parent, 
			final ContentValues entityValues) {
		final View trackView = parent.findViewById(R.id.track);
		if (trackView != null) {
			final String trackUuid = entityValues
					.getAsString(EntityColumns.TRACK_UUID);
			// Looks up the track whose UUID matches this row's track UUID and reads only the first
			// result.
			final Cursor trackCursor = DBQueriesProvider
					.getFirstRowQueryForEntity(mContext,
							DatabaseEntityHelper.DatabaseEntityAliases.TRACK, EntityColumns.UUID,
							trackUuid, true).toCursor(mContext);
			if ((trackCursor != null) && (trackCursor.getCount() > 0)) {
				if (trackCursor.moveToFirst()) {
					
					final ContentValues cv = new ContentValues();
					
					DatabaseUtils.copyCursorToContentValues(trackCursor,
							cv);
					
					final String trackColor = cv
							.getAsString(EntityColumns.TRACK.COLOR);
					final String trackShortTitle = cv
							.getAsString(EntityColumns.TRACK.SHORT_TITLE);
					if (!TextUtils.isEmpty(trackColor)) {
						trackView.setVisibility(View.VISIBLE);
						// The color is stored as a decimal ARGB integer string, e.g. "-65536"
						// parses to 0xFFFF0000, opaque red.
						int color = Integer.parseInt(trackColor);
						trackView.setBackgroundColor(color);
						
						// A track with no short title still shows its color band, with empty text.
						// The badge text color is chosen to contrast with the track color.
						String title = "";
						if (!TextUtils.isEmpty(trackShortTitle)) {
							title = trackShortTitle;
						}
						
						((TextRotated) trackView).setText(title, ColorUtils.getMatchingForegroundColorForBackgroundColor(trackColor));
					}
				}
				trackCursor.close();
			}
		}
	}
	
	private void configureSessionDetails(final View parent,
			final ContentValues entityValues) {

		String startTimeEpoch;
		startTimeEpoch = entityValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);

		TextView dateTextView = (TextView) parent.findViewById(R.id.date);
		if ((dateTextView != null) && (!TextUtils.isEmpty(startTimeEpoch))) {
			Calendar startTime = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeEpoch);
			dateTextView.setVisibility(View.VISIBLE);
			// The date comes from the start time in milliseconds, formatted by DateTimeUtils for
			// this context.
			dateTextView.setText(DateTimeUtils.getFormattedDate(context, startTime.getTimeInMillis()));
		}
	}
	
	/**
	 * The override takes effect on the next getView; null or empty falls back to the column
	 * values.
	 */
	public void setTitle(String title) {
		this.title = title;		
	}
}
