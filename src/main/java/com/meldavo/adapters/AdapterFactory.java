/*
 * Builds the list adapter and its query description for one database entity alias. adapterForId
 * fills a ListQueryProvider with the projection, join, grouping, sort, filter and section column
 * for that alias. It also picks a layout, the column-to-view mapping and a placeholder icon.
 * Several aliases create an anonymous CustomSimpleCursorAdapter subclass whose getView adjusts
 * each row after the base binding. The other aliases fall through to a plain adapter built after
 * the switch, and shared flags are then applied to whichever adapter resulted. getResourceId
 * resolves MEGAppList theme attribute indexes to real resource ids, and
 * getArrayAdapterForFilterTitle builds a spinner adapter tinted with the event colors.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;
import com.meldavo.news.NewsRSSUtils;
import com.meldavo.utils.DateTimeUtils;

import java.util.Calendar;

public class AdapterFactory {

	/**
	 * Every case leaves either adapterToReturn set or layout, from and to ready for the fallback
	 * at the end. layout holds a MEGAppList styleable index when the fallback resolves it, but a
	 * direct R.layout id in cases that build their own adapter. The default branch leaves layout
	 * at 0 and from and to null, so its fallback adapter uses attribute index 0 and has no column
	 * mapping. Each adapter is created without a cursor.
	 */
	public static CustomSimpleCursorAdapter adapterForId(FragmentActivity activity,
			DatabaseEntityAliases entityAlias) {
		CustomSimpleCursorAdapter adapterToReturn = null;
		ListQueryProvider queryProvider = new ListQueryProvider();
		String[] from = null;

        int layout = 0;
        // Non-zero only in the EVENT_NEWS and TRACK cases, which build their own adapters. When
        // the fallback runs it is always 0, so the resolved layout is used there.
        int cusomLayout = 0;
		int[] to = null;
		boolean cellSwipeEnabled = false;
		boolean isDocument = false;
		// Stays true for every alias except SESSION, which takes the value from the event
		// configuration.
		boolean isStarInListEnabled = true;
		boolean isLocationListItem = false;
        boolean displayRowBottom = false;
        int defaultIcon = 0;
		// Defaults the queried entity to the requested alias; later reassignments in some cases
		// set the same alias again.
		queryProvider.entity = entityAlias;
		
		switch (entityAlias) {
        case LISTS:
            layout = R.styleable.MEGAppList_BoothListLayout;
            from = new String[] { EntityColumns.TITLE };
            to = new int[] { R.id.rowTitle };
            displayRowBottom = false;
            break;
		case BOOTH: {
			String boothTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH);
			String tracksTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
			
			// Selects every booth column plus the track short title and color, renamed trackName
			// and trackColor. The left join keeps booths that have no track, with those two
			// columns null.
			queryProvider.projection = new String[] { boothTableName + ".*",
					tracksTableName + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName",
					tracksTableName + "." + EntityColumns.TRACK.COLOR + " as trackColor" };
			queryProvider.join = "left join " + tracksTableName + " on " + tracksTableName + ".uuid = "
					+ boothTableName + ".track_uuid";
			// Grouping by booth uuid collapses any duplicate rows the join could produce, leaving
			// one row per booth.
			queryProvider.groupBy = boothTableName + "." + EntityColumns.UUID;
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH);

			layout = R.styleable.MEGAppList_BoothListLayout;
			defaultIcon = R.styleable.MEGAppList_BoothDefaultPlaceHolderIcon;
			from = new String[] { EntityColumns.ROW_TOP };
			to = new int[] { R.id.rowTitle };
            // BOOTH is the only alias that turns on the bottom row; all others pass false.
            displayRowBottom = true;
            break;
		}
		case NODE:
			queryProvider.entity = DatabaseEntityAliases.NODE;
			// Restricts nodes to those whose type is 'entrance'. The label then serves as sort
			// key, filter column and row title.
			queryProvider.query = EntityColumns.NODE.NODE_TYPE + "='entrance'";
			queryProvider.sortOrder = EntityColumns.LABEL + " ASC";
			queryProvider.filterColumn = EntityColumns.LABEL;
			from = new String[] { EntityColumns.NODE.LABEL };
			to = new int[] { R.id.rowTitle };
			isLocationListItem = true;
			layout = R.styleable.MEGAppList_LocationItemListLayout;
			defaultIcon = R.styleable.MEGAppList_LocationDefaultPlaceHolderIcon;
			break;

		case BOOTH_LOCATION: {
            String locationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);
			String boothLocationTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
			
            // Inner join, so a booth location whose location uuid has no matching location row is
            // left out of the list.
            queryProvider.join = " join " + locationTableName + " on "
                    + boothLocationTable + "." + EntityColumns.BOOTH_LOCATION.LOCATION + "=" + locationTableName + "."
                    + EntityColumns.LOCATION.UUID;
            queryProvider.entity = entityAlias;
            // The projection pulls ROW_TOP from the location table but the id, booth number, uuid
            // and annotation from the booth-location table.
            queryProvider.projection = new String[] { boothLocationTable + "." + EntityColumns.BOOTH_LOCATION._ID,
                    boothLocationTable + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER,
                    locationTableName + "." + EntityColumns.LOCATION.ROW_TOP,
                    boothLocationTable + "." + EntityColumns.BOOTH_LOCATION.UUID,
                    boothLocationTable + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION };

            // A direct layout id rather than a theme attribute, because this case builds its own
            // adapter and skips the fallback resolution.
            layout = R.layout.detail_view_location_section_item;

            adapterToReturn = new CustomSimpleCursorAdapter(activity, layout, null, new String[] {
                    EntityColumns.LOCATION.ROW_TOP, EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER }, new int[] { R.id.rowTitle, R.id.rowBottom }) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The base class binds ROW_TOP to rowTitle and BOOTH_NUMBER to rowBottom
                    // first. This override then only toggles visibility. The layout must contain
                    // location_holder, or the lookups below fail on a null view.
                    View v = super.getView(position, convertView, parent);

                    View holder = v.findViewById(R.id.location_holder);

                    Cursor cursor = (Cursor) getItem(position);
                    if ((cursor != null) && (!cursor.isClosed())) {
						String rowTopString = cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP));
						String boothNumberString = cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_NUMBER));
						
                        // Both branches are needed because rows are recycled through convertView.
                        // A title hidden for one row would otherwise stay hidden when the view is
                        // reused for a row that has one.
                        if (TextUtils.isEmpty(rowTopString)) {
                            TextView rowTopTextView = (TextView) holder.findViewById(R.id.rowTitle);
                            rowTopTextView.setVisibility(View.GONE);
                        } else {
                            holder.findViewById(R.id.rowTitle).setVisibility(View.VISIBLE);
                        }

                        // Same hide-or-show rule for the booth number. An empty or null number
                        // collapses the bottom line instead of leaving a blank gap.
                        if (TextUtils.isEmpty(boothNumberString)) {
                            TextView boothNumberTextView = (TextView) holder.findViewById(R.id.rowBottom);
                            boothNumberTextView.setVisibility(View.GONE);
                        } else {
                            holder.findViewById(R.id.rowBottom).setVisibility(View.VISIBLE);
                        }
                    }

                    return v;
                }
            };
            break;
        }
		case SESSION_LOCATION: {
			String locationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);
			String sessionTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SESSION);
			
			// Joins sessions onto locations by the session's location uuid. No projection is set
			// here, so the provider's default column selection applies.
			queryProvider.join = " join " + sessionTableName + " on "
					+ sessionTableName + "." + EntityColumns.SESSION.LOCATION + "=" + locationTableName + "."
					+ EntityColumns.LOCATION.UUID;
			queryProvider.entity = entityAlias;
			
			layout = R.layout.detail_view_location_section_item;
			
			adapterToReturn = new CustomSimpleCursorAdapter(activity, layout, null, new String[] {
					EntityColumns.LOCATION.ROW_TOP }, new int[] { R.id.rowTitle }) {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					
					View holder = view.findViewById(R.id.location_holder);
					
					Cursor cursor = (Cursor) getItem(position);
					if ((cursor != null) && (!cursor.isClosed())) {
						String rowTopString = cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP));
						
						// The title is hidden when the location's ROW_TOP is empty and shown again
						// otherwise, for the same view-recycling reason as in BOOTH_LOCATION.
						if (TextUtils.isEmpty(rowTopString)) {
							TextView rowTopTextView = (TextView) holder.findViewById(R.id.rowTitle);
							rowTopTextView.setVisibility(View.GONE);
						} else {
							holder.findViewById(R.id.rowTitle).setVisibility(View.VISIBLE);
						}
					}
					
					// The bottom line is hidden for every session-location row, even when the
					// cursor is null or closed.
					TextView boothNumberTextView = (TextView) holder.findViewById(R.id.rowBottom);
					boothNumberTextView.setVisibility(View.GONE);
					
					return view;
				}
			};
			
			break;
		}
		case RELATED_MODERATORS: {
			String moderatorTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.MODERATOR);
			String personTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PERSON);
			
			// Joins moderator entries to persons by person uuid. Each person therefore appears
			// once per moderator row that references them.
			queryProvider.join = " join " + moderatorTableName + " on " + personTableName + "."
					+ EntityColumns.UUID + "=" + moderatorTableName + "."
							+ EntityColumns.MODERATOR.PERSON;
			// FULL_NAME is renamed to ROW_TOP so the generic from mapping binds it to rowTitle.
			// The moderator CATEGORY becomes the section column.
			queryProvider.projection = new String[] {
					personTableName + "." + EntityColumns.POSITION,
					personTableName + "." + EntityColumns._ID,
					personTableName + "." + EntityColumns.UUID,
					personTableName + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL,
					personTableName + "." + EntityColumns.COMPANY,
					personTableName + "." + EntityColumns.FULL_NAME + " as " + EntityColumns.ROW_TOP,
					moderatorTableName + "." + EntityColumns.CATEGORY };
			queryProvider.sectionColumnName = EntityColumns.CATEGORY;
			from = new String[] { EntityColumns.ROW_TOP, EntityColumns.POSITION, EntityColumns.COMPANY };
			to = new int[] { R.id.rowTitle, R.id.rowBottom, R.id.rowBottom2 };

            layout = R.styleable.MEGAppList_PersonListLayout;
            // Resolved here because this case constructs its own adapter and never reaches the
            // fallback resolution.
            int actualLayoutId = getResourceId(activity, layout);

            defaultIcon = R.styleable.MEGAppList_PersonDefaultPlaceHolderIcon;

            adapterToReturn = new CustomSimpleCursorAdapter(activity, actualLayoutId, null, from, to) {

                @Override
                public String convertSectionValue(String value) {
                    // Maps singular or plural category values, ignoring case, to localized labels.
                    // For example, "Speaker" and "SPEAKERS" both give
                    // LocalizationManager.getString("speakers"). Both "chair" and "chairs" use the
                    // "chair" key, while the other groups use their plural keys. Unmatched values
                    // go to the base implementation. value must be non-null, since
                    // equalsIgnoreCase is called on it.
                    if (value.equalsIgnoreCase("moderators") || value.equalsIgnoreCase("moderator")) {
                        return LocalizationManager.getString("moderators");
                    } else if (value.equalsIgnoreCase("speakers") || value.equalsIgnoreCase("speaker")) {
                        return LocalizationManager.getString("speakers");
                    } else if (value.equalsIgnoreCase("chairs") || value.equalsIgnoreCase("chair")) {
                        return LocalizationManager.getString("chair");
                    } else if (value.equalsIgnoreCase("author") || value.equalsIgnoreCase("authors")) {
                        return LocalizationManager.getString("authors");
                    } else {
                        return super.convertSectionValue(value);
                    }
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // After the base binding, position and company are written into rowBottom and
                    // rowBottom2 and made visible. This happens only when the column has text and
                    // the view exists in the layout.
                    View view = super.getView(position, convertView, parent);

                    TextView rowBottomView = (TextView) view.findViewById(R.id.rowBottom);
                    TextView rowBottom2View = (TextView) view.findViewById(R.id.rowBottom2);
                    
                    Cursor cursor = (Cursor) getItem(position);
                    if ((cursor != null) && (!cursor.isClosed())) {
						String personPosition = cursor.getString(cursor.getColumnIndex(EntityColumns.POSITION));
						String company = cursor.getString(cursor.getColumnIndex(EntityColumns.COMPANY));
						
						if ((!TextUtils.isEmpty(personPosition)) && (rowBottomView != null)) {
							rowBottomView.setVisibility(View.VISIBLE);
							rowBottomView.setText(personPosition);
						}
						
						if ((!TextUtils.isEmpty(company)) && (rowBottom2View != null)) {
                            rowBottom2View.setVisibility(View.VISIBLE);
							rowBottom2View.setText(company);
						}
					}

                    return view;
                }
            };
            break;
        }
        case PRODUCT:
            from = new String[] { EntityColumns.TITLE };
            to = new int[] { R.id.rowTitle };
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT);
            layout = R.styleable.MEGAppList_ProductListLayout;
            defaultIcon = R.styleable.MEGAppList_ProductDefaultPlaceHolderIcon;
            break;
        case PRODUCT_CATEGORY:
            from = new String[] { EntityColumns.PRODUCT_CATEGORY.ROW_TOP };
            to = new int[] { R.id.rowTitle };
            layout = R.styleable.MEGAppList_CategoryListLayout;
            defaultIcon = R.styleable.MEGAppList_CategoryDefaultPlaceHolderIcon;
            break;
        case PRODUCT_SPECIAL:
            from = new String[] { EntityColumns.TITLE };
            to = new int[] { R.id.rowTitle };
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT_SPECIAL);
            layout = R.styleable.MEGAppList_ProductSpecialListLayout;
            defaultIcon = R.styleable.MEGAppList_ProductSpecialPlaceHolderIcon;
            break;
        case DOCUMENT:
            isDocument = true;
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.DOCUMENT);
            from = new String[] { EntityColumns.DOCUMENT.ROW_TOP };
            to = new int[] { R.id.rowTitle };
            layout = R.styleable.MEGAppList_DocumentListLayout;
            defaultIcon = R.styleable.MEGAppList_DocumentDefaultPlaceHolderIcon;
            break;
        case BRAND:
            from = new String[] { EntityColumns.BRAND.TITLE };
            to = new int[] { R.id.rowTitle };
            layout = R.styleable.MEGAppList_BrandListLayout;
            defaultIcon = R.styleable.MEGAppList_BrandDefaultPlaceHolderIcon;
            break;
        case PERSON:
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PERSON);
			from = new String[] { EntityColumns.ROW_TOP, EntityColumns.POSITION, EntityColumns.COMPANY };
            to = new int[] { R.id.rowTitle, R.id.rowBottom, R.id.rowBottom2 };
            layout = R.layout.list_item_common;

            // The app type string decides between two direct layouts. getAppType must not return
            // null, because equals is called on its result.
            if (EventsManager.getInstance().getAppType().equals("KMnew")) {
                layout = R.layout.km_unification_list_items_common;
            }

            adapterToReturn = new CustomSimpleCursorAdapter(activity, layout, null, from, to) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The row logic matches RELATED_MODERATORS: a non-empty position or company
                    // makes its bottom line visible and sets its text.
                    View view = super.getView(position, convertView, parent);

                    TextView rowBottomView = (TextView) view.findViewById(R.id.rowBottom);
                    TextView rowBottom2View = (TextView) view.findViewById(R.id.rowBottom2);

                    Cursor cursor = (Cursor) getItem(position);
                    if ((cursor != null) && (!cursor.isClosed())) {
                        String personPosition = cursor.getString(cursor.getColumnIndex(EntityColumns.POSITION));
                        String company = cursor.getString(cursor.getColumnIndex(EntityColumns.COMPANY));

                        if ((!TextUtils.isEmpty(personPosition)) && (rowBottomView != null)) {
                            rowBottomView.setVisibility(View.VISIBLE);
                            rowBottomView.setText(personPosition);
                        }

                        if ((!TextUtils.isEmpty(company)) && (rowBottom2View != null)) {
                            rowBottom2View.setVisibility(View.VISIBLE);
                            rowBottom2View.setText(company);
                        }
                    }

                    return view;
                }
            };
            break;
        case EVENT_NEWS: {
            defaultIcon = R.styleable.MEGAppList_EventNewsDefaultPlaceHolderIcon;
            layout = R.styleable.MEGAppList_EventNewsListLayout;
            cusomLayout = layout;

            // Resolves the event-news layout attribute from the activity theme, giving 0 if the
            // theme does not set it. The TypedArray is recycled right after the single read.
            TypedArray typedArray = activity.getTheme().obtainStyledAttributes(R.styleable.MEGAppList);
            cusomLayout = typedArray.getResourceId(layout, 0);
            typedArray.recycle();

            // PUB_DATE is bound to rowTop by the base class, and getView then replaces that raw
            // value with a display date.
            adapterToReturn = new CustomSimpleCursorAdapter(activity, cusomLayout, null, new String[] {
                    EntityColumns.EVENT_NEWS.TITLE, EntityColumns.EVENT_NEWS.PUB_DATE },
                    new int[] { R.id.rowTitle, R.id.rowTop }) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    View customView = view.findViewById(R.id.cell_holder);

                    Cursor cursor = (Cursor) getItem(position);

                    // When the cursor is null or closed, these defaults style the row as unread
                    // and leave the bound date untouched.
                    boolean isRead = false;
                    String pubDate = "";

                    if ((cursor != null) && (!cursor.isClosed())) {
                        // A row counts as read only when the READ column equals exactly 1. Any
                        // other value, including 0, styles it as unread.
                        isRead = cursor.getInt(cursor.getColumnIndex(EntityColumns.EVENT_NEWS.READ)) == 1;
                        pubDate = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS.PUB_DATE));
                    }

                    // Both branches set the background and the title color, so a recycled view
                    // never keeps the styling of the row it showed before.
                    if (isRead) {
                        customView.setBackgroundColor(Color.parseColor("#D2D2D2"));
                        ((TextView) view.findViewById(R.id.rowTitle)).setTextColor(Color.parseColor("#4c4c4c"));
                    } else {
                        customView.setBackgroundResource(R.drawable.standard_list_item_selector);
                        ((TextView) view.findViewById(R.id.rowTitle)).setTextColor(Color.parseColor("#000000"));
                    }

                    // Only a non-empty date is reformatted through
                    // NewsRSSUtils.getRssNewsDisplayDate. An empty one keeps whatever the base
                    // binding put in rowTop.
                    if (!TextUtils.isEmpty(pubDate)) {
                        ((TextView) view.findViewById(R.id.rowTop)).setText(NewsRSSUtils.getRssNewsDisplayDate(activity, pubDate));
                    }

                    return view;
                }

            };

            // The image column is set only when news list icons are enabled in the event
            // configuration; otherwise it is explicitly cleared to null.
            if (CurrentEventConfigurationProvider.isNewsListIconsEnabled()) {
                adapterToReturn.setImageUrlColumn(EntityColumns.EVENT_NEWS.IMAGE_URL);
            } else {
                adapterToReturn.setImageUrlColumn(null);
            }

            break;
        }
		case TRACK: {
			from = new String[] { EntityColumns.TRACK.TITLE };
			to = new int[] { R.id.rowTitle };
			layout = R.styleable.MEGAppList_TracksListLayout;
			defaultIcon = R.styleable.MEGAppList_TracksDefaultPlaceHolderIcon;
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.TRACK);
			// Selects all columns of the entity's table, which here is the track table set at the
			// start of the method.
			queryProvider.projection = new String[] { DatabaseEntityHelper.getTableName(queryProvider.entity) + ".*" };

			TypedArray typedArray = activity.getTheme().obtainStyledAttributes(R.styleable.MEGAppList);
			cusomLayout = typedArray.getResourceId(layout, 0);
			typedArray.recycle();

			adapterToReturn = new CustomSimpleCursorAdapter(activity, cusomLayout, null, new String[] { EntityColumns.TRACK.TITLE },
					new int[] { R.id.rowTitle }) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Colors the R.id.color view with the track's COLOR column, read as an int
					// color value. Layouts without that view are left as bound.
					View view = super.getView(position, convertView, parent);

					View viewToColor = view.findViewById(R.id.color);

					Cursor cursor = (Cursor) getItem(position);
					if ((cursor != null) && (!cursor.isClosed()) && (viewToColor != null)) {
						int color = cursor.getInt(cursor.getColumnIndex(EntityColumns.TRACK.COLOR));
						viewToColor.setBackgroundColor(color);
					}

					return view;
				}
			};
			break;
		}
        case SESSION: {
            // Only SESSION reads the star setting from the configuration; the result is applied to
            // the adapter after the switch.
            isStarInListEnabled = CurrentEventConfigurationProvider.isShowStarInListEnabled();
            String sessionTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SESSION);
            String trackTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
            // Same shape as the BOOTH query: all session columns plus the track short title and
            // color. The left join keeps sessions with no track, and grouping by session uuid
            // gives one row per session.
            queryProvider.projection = new String[] {
            		sessionTableName + ".*",
                    trackTableName + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName",
                    trackTableName + "." + EntityColumns.TRACK.COLOR + " as trackColor" };
            queryProvider.join = "left join " + trackTableName + " on " + trackTableName + "." + EntityColumns.UUID + " = " + sessionTableName + "." + EntityColumns.TRACK_UUID;
            queryProvider.groupBy = sessionTableName + "." + EntityColumns.UUID;
            queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SESSION);
            queryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;

            // The bottom line shows moderator titles when speakers are enabled for the list, and
            // the session's ROW_BOTTOM text otherwise.
            if (CurrentEventConfigurationProvider.isShowSpeakersInListEnabled()) {
                from = new String[] { EntityColumns.SESSION.ROW_TOP, EntityColumns.SESSION.MODERATOR_TITLES };
            } else {
                from = new String[] { EntityColumns.SESSION.ROW_TOP, EntityColumns.SESSION.ROW_BOTTOM };
            }

            to = new int[] { R.id.rowTitle, R.id.rowBottom };

            layout = R.styleable.MEGAppList_SessionListLayout;
            defaultIcon = R.styleable.MEGAppList_SessionDefaultPlaceHolderIcon;

            TypedArray typedArray = activity.getTheme().obtainStyledAttributes(R.styleable.MEGAppList);
            // layout now holds the resolved resource id. cusomLayout is still 0 in this case, so
            // the constructor below always receives this value.
            layout = typedArray.getResourceId(layout, 0);
            typedArray.recycle();

            Context finalContext = activity;
            
            adapterToReturn = new CustomSimpleCursorAdapter(activity, (cusomLayout == 0) ? layout : cusomLayout, null, from, to) {

                // Both patterns are fixed when the adapter is created, so a later change of the
                // device 12/24-hour setting does not reach an existing adapter. sectionPattern
                // keeps only the hour: a start of 21:40 becomes "21:00" in 24-hour mode and "09:00
                // PM" in 12-hour mode.
                String sectionPattern = DateTimeUtils.is12HoursFormat(finalContext) ? "hh:00 a" : "kk:00";

                String pattern = DateTimeUtils.is12HoursFormat(finalContext) ? "hh:mm a" : "kk:mm";
                String sectionValue;

                @Override
                public String convertSectionValue(String value) {
                    Calendar date;
                    if (CurrentEventConfigurationProvider.isShowDateSelectorEnabled() && !isFavoritesAdapter()) {
                        date = DateTimeUtils.parseDatabaseTimeToCalendar(value);
                        if (date != null) {
                            return (String) DateFormat.format(sectionPattern, date);
                        }
                    } else {
                        try {
                            long dateInMillis = Long.parseLong(value);
                            return DateTimeUtils.getFormattedDate(finalContext, dateInMillis);
                        } catch (Exception e) {
                            // not a number, the raw value is shown
                        }
                    }
                    return value;
                }

                @Override
                public void setSectionValue(String sectionValue) {
                    // Stores the section value that getView reads back through getSectionValue to
                    // decide on the current-time indicator.
                    this.sectionValue = sectionValue;
                }

                @Override
                public String getSectionValue() {
                    return sectionValue;
                }

                @Override
                public void notifyDataSetChanged() {
                    super.notifyDataSetChanged();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView rowBottomView = (TextView) view.findViewById(R.id.rowBottom);

                    Cursor cursor = (Cursor) getItem(position);
                    if ((cursor != null) && (!cursor.isClosed())) {
                        // Start and end are read as strings and parsed with the same database-time
                        // parser used for the section headers.
                        String startDate = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
                        String endDate = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH));

                        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {

                            Calendar start = DateTimeUtils.parseDatabaseTimeToCalendar(startDate);
                            Calendar end = DateTimeUtils.parseDatabaseTimeToCalendar(endDate);

                            StringBuilder stringBuilder = new StringBuilder();
                            // Builds "start-end" in the adapter's pattern and appends any text the
                            // base class bound to rowBottom. For example, 09:00 to 10:30 with
                            // bottom text "Hall B" gives "09:00-10:30, Hall B" in 24-hour mode.
                            stringBuilder.append(DateFormat.format(pattern, start)).append("-").append(DateFormat.format(pattern, end));
                            if (rowBottomView != null) {
                                rowBottomView.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(rowBottomView.getText())) {
                                    stringBuilder.append(", ").append(rowBottomView.getText());
                                }
                                rowBottomView.setText(stringBuilder.toString());
                            }

                            // Any failure while formatting these values is caught here and prints
                            // a message. In that case the indicator keeps the state reached before
                            // the failure.
                            try {
                                long currentDateInMillis = System.currentTimeMillis();
                                String currentDate = DateTimeUtils.getFormattedDate(finalContext, currentDateInMillis);
                                String startDateString = DateTimeUtils.getFormattedDate(finalContext, start.getTimeInMillis());
                                String sessionStartTime = (String) DateFormat.format(sectionPattern,
                                        DateTimeUtils.parseDatabaseTimeToCalendar(getSectionValue()));
                                String scrollTime = (String) DateFormat.format(sectionPattern, DateTimeUtils.parseDatabaseTimeToCalendar(Long.toString(getScrollSectionInMillis())));

                                View currentTimeIndicator = view.findViewById(R.id.currentTimeIndicator);
                                if (currentTimeIndicator != null) {
                                    // The indicator is hidden first, then shown in the event
                                    // primary color only when three conditions hold. The session
                                    // must start later than now and on the same formatted date as
                                    // today. The hour bucket of the section value must also equal
                                    // the hour bucket of the scroll section. For example, at 08:15
                                    // a session at 09:30 whose section and scroll position both
                                    // fall in "09:00" gets the indicator.
                                    currentTimeIndicator.setVisibility(View.GONE);
                                    if ((currentDateInMillis < start.getTimeInMillis()) && currentDate.equals(startDateString) && sessionStartTime.equals(scrollTime)) {
                                        currentTimeIndicator.setVisibility(View.VISIBLE);
                                        currentTimeIndicator.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("Invalid long");
                            }
                        }
                    }

                    return view;
                }
            };

            // Enables section headers grouped on START_TIME_EPOCH, whose raw values pass through
            // convertSectionValue above.
            adapterToReturn.setDisplaySection(true, queryProvider.sectionColumnName);
            break;
        }
        case MAP:
            // Only rows whose DISPLAY_AS_MAP column equals 1 are listed.
            queryProvider.query = EntityColumns.DISPLAY_AS_MAP + "=1";
            from = new String[] { EntityColumns.ROW_TOP };
            to = new int[] { R.id.rowTitle };
            layout = R.styleable.MEGAppList_LocationListLayout;
            defaultIcon = R.styleable.MEGAppList_LocationDefaultPlaceHolderIcon;
            break;
        default:
            break;
		}

		// defaultIcon is a theme attribute index. It is resolved to a drawable id only when a case
		// set one, so LISTS, BOOTH_LOCATION, SESSION_LOCATION and PERSON pass 0.
		int imageId = 0;
		if (defaultIcon != 0) {
			imageId = AdapterFactory.getResourceId(activity, defaultIcon);
		}

        // Fallback for the cases that built no adapter of their own: the layout attribute is
        // resolved through the theme, and from and to give the binding.
        if (adapterToReturn == null) {
            int actualLayoutId = getResourceId(activity, layout);
            adapterToReturn = new CustomSimpleCursorAdapter(activity, (cusomLayout == 0) ? actualLayoutId : cusomLayout, null, from, to);
        }

		// These setters run after construction so that the per-case flags, the query provider and
		// the icon reach custom subclasses and plain adapters alike.
		adapterToReturn.setIsDocument(isDocument);
		adapterToReturn.setStarInListEnabled(isStarInListEnabled);
		adapterToReturn.setIsLocationListItem(isLocationListItem);
		adapterToReturn.setQueryProvider(queryProvider);
		adapterToReturn.setCellSwipeEnabled(cellSwipeEnabled);
        adapterToReturn.setDefaultIconResourceId(imageId);
        adapterToReturn.setDisplayRowBottom(displayRowBottom);
        return adapterToReturn;
	}

    /**
     * Reads one MEGAppList attribute from the context's theme. It returns the referenced resource
     * id, or 0 when the theme leaves that attribute unset. The TypedArray is recycled before
     * returning, because it is a pooled object.
     */
    public static int getResourceId(Context context, int index) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(R.styleable.MEGAppList);
        int layout = typedArray.getResourceId(index, 0);
        typedArray.recycle();
        return layout;
    }

    /**
     * Each view that getView returns gets the event primary color as its background and the event
     * font color on text1. Colors are read from the configuration on every call, so a change takes
     * effect on the next redraw.
     */
    public static MEGArrayAdapter getArrayAdapterForFilterTitle(Context context, String[] filterValues) {
        MEGArrayAdapter mainFilterTitleAdapter = new MEGArrayAdapter(context, R.layout.action_bar_spinner_item, android.R.id.text1, filterValues) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                return view;
            }
        };
        return mainFilterTitleAdapter;
    }
}
