/*
 * Handles a tap on a list row by finding which inner adapter and local row the tapped position
 * belongs to, reading that row's cursor, and acting on the entity type of the adapter's query
 * provider. Most entity types build a meglink and a detail or list fragment, which is pushed onto
 * the back stack at the end. Other types hand the meglink straight to the launcher, download a
 * document, show a location on the map or focus a map annotation without pushing anything. News
 * items are marked read and shown in a web view. Any exception inside the cursor branch is printed
 * and swallowed.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.meldavo.ApplicationManager;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.listview.ListViewFragment.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

public class ListViewItemClickListenerImpl implements ListViewItemClickListener {

	@Override
	public void onItemClick(FragmentActivity activity, AdapterView<?> adapterView, View view, int position, String[] filterString) {

		// The context cast runs outside the try block, so if the adapter view's context is not a
		// FragmentActivity the exception reaches the caller.
		if (activity == null) {
			activity = (FragmentActivity) adapterView.getContext();
		}
		// The outer adapter can combine several adapters, so the inner adapter must be looked up
		// with the overall position before the next line replaces position with the index local to
		// that adapter.
		MEGAdapter adapter = ((MEGAdapter) adapterView.getAdapter()).getAdapterWithItemIndex(position);
		position = ((MEGAdapter) adapterView.getAdapter()).decodeAdapterIndex(position);

		// Only cursor-backed adapters are handled, and taps on any other adapter kind do nothing.
		if (adapter instanceof CustomSimpleCursorAdapter) {
			ListQueryProvider queryProvider = ((CustomSimpleCursorAdapter) adapter).getQueryProvider();
			try {
				Cursor c = (Cursor) adapter.getItem(position);
				DatabaseEntityAliases entity = queryProvider.entity;
				String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
				String title = "";
				String meglink = null;
				BaseFragment detailFragment = null;
				// The tapped uuid is recorded as the selected shortcut before the switch runs,
				// including for types that then fail or do nothing.
				MainActivity.setShortcutSelected(uuid, activity);
				switch (entity) {
				case BOOTH:
				case PRODUCT:
				case SOCIAL_MEDIA:
				case PERSON:
				case MODERATOR:
				case RELATED_MODERATORS:
				case MORE_TAB:
				case EVENT:
				case SESSION:
				case MAP:
				case PRODUCT_SPECIAL:
					meglink = "meglink://" + entity.name() + "/" + uuid;
					detailFragment = DetailViewWithSectionsFragment.getInstance(meglink);
					break;
				case LISTS:
					// Lists use the lower-case name and are opened directly with an empty title,
					// so detailFragment stays null and nothing is pushed below.
					meglink = "meglink://" + entity.name().toLowerCase() + "/" + uuid;
					FragmentLauncher.handleMeglink(activity, title, meglink, 0, null);
					break;
				case LOCATION:
					// This exception is caught by the catch at the end and only printed, so
					// tapping a location row has no visible effect.
					throw new NullPointerException("No Detail View assinged to this view");
				case DOCUMENT:
					title = c.getString(c.getColumnIndex(EntityColumns.TITLE));
					LoggingUtils.logEventInGA("List view", "Show document", "(" + entity + "):" + uuid);
					LoggingUtils.logInAnalytics(activity.getApplicationContext(), "show_document|meglink://" + entity + "/" + uuid);
					FragmentUtils.downloadDocument(activity, uuid);
					break;
				case BOOTH_LOCATION:
					ContentValues boothLocation = new ContentValues();
					// The whole row is copied so the map receives every column of the booth
					// location, not just its uuid.
					DatabaseUtils.copyCursorToContentValues(c, boothLocation);
					uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
					LoggingUtils.logInAnalytics(activity.getApplicationContext(), "tapped_detail_view_locate_in_map_button|");
					LoggingUtils.logEventInGA("List view", "Show in map", "(" + entity + "):" + uuid);
					MapUtils.showInMap(activity, boothLocation, null);
					break;
				case PRODUCT_CATEGORY:
					detailFragment = CategoriesListViewFragment.newInstance(null);
					meglink = "meglink://categories/collection";
					// The category fragment gets the local position, a query built from this
					// list's own query and the current filter, and the tapped uuid.
					String categoryCollectionQuery = DBQueriesProvider.getOnClickProductCategoryQuery(queryProvider.query, filterString);
					((CategoriesListViewFragment) detailFragment).setCategoryUuid(position,categoryCollectionQuery, uuid);
					break;
				case TRACK:

					String[] projection = { EntityColumns._ID };
					String selection = EntityColumns.SESSION.TRACK_UUID + " NOT NULL";
					// The query fetches only ids and checks whether any session has a track uuid
					// at all.
					Cursor cursor = DBQueriesProvider.getSessionQuery(activity, projection, null, selection).toCursor(activity);

					// When such sessions exist, sessions are filtered by the tapped track uuid,
					// escaped as an SQL literal, and an empty uuid means no filter. Otherwise the
					// plain session collection is shown and the track uuid is passed through
					// setTracksQuery.
					if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
						detailFragment = ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.SESSION, TextUtils.isEmpty(uuid) ? null
								: EntityColumns.SESSION.TRACK_UUID + "=" + android.database.DatabaseUtils.sqlEscapeString(uuid), true, "meglink://" + "types" + "/collection");
						meglink = "meglink://" + DatabaseEntityAliases.SESSION.toString().toLowerCase() + "/" + uuid;
					} else {
						SessionsListViewFragment fragment = (SessionsListViewFragment) ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.SESSION, null, true,
								"meglink://session/collection");

						fragment.setTracksQuery(uuid);
						meglink = "meglink://session/collection";

						detailFragment = fragment;
					}
					break;
				case SESSION_LOCATION:
					// When the first location row has an annotation, the map focuses on it and
					// nothing is pushed. With no location row, or a row with no annotation, the
					// session's detail view is shown instead. If the annotation lookup returns
					// null, nothing happens.
					ContentValues sessionLocationCV = DBQueriesProvider.getSessionLocationFirstRowQuery(activity, uuid).toContentValues(activity);

					if (sessionLocationCV != null) {
						String annotationUuid = sessionLocationCV.getAsString(EntityColumns.LOCATION.ANNOTATION);
						if (!TextUtils.isEmpty(annotationUuid)) {
							ContentValues sessionAnnotation = DBQueriesProvider.getAnnotationQuery(activity, annotationUuid, EntityColumns.UUID, false).toContentValues(activity);
							if (sessionAnnotation != null) {
								String locationUuid = sessionAnnotation.getAsString(EntityColumns.ANNOTATION.MAP_LOCATION);
								MapParentViewFragment.focusAnnotation(activity, annotationUuid, locationUuid);
							}
						} else {
							meglink = "meglink://" + entity.name() + "/" + uuid;
							detailFragment = DetailViewWithSectionsFragment.getInstance(meglink);
						}
					} else {
						meglink = "meglink://" + entity.name() + "/" + uuid;
						detailFragment = DetailViewWithSectionsFragment.getInstance(meglink);
					}

					break;
				case EVENT_NEWS:

					meglink = "meglink://news/collection";
					ContentValues contentValues = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(c, contentValues);
					String link = contentValues.getAsString(EntityColumns.EVENT_NEWS.LINK);
					String description = contentValues.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
					String guid = contentValues.getAsString(EntityColumns.EVENT_NEWS.UUID);
					// An item is marked read only if it has a link or a description, so an item
					// with neither is neither marked nor opened. The update also needs a non-null
					// guid.
					if (!(TextUtils.isEmpty(link) && TextUtils.isEmpty(description))) {
						// Mark the news item as read
						ContentValues cv = new ContentValues();
						cv.put(EntityColumns.EVENT_NEWS.READ, 1);
						if (guid != null) {
							String where = EntityColumns.UUID + "=?";
							activity.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), cv, where, new String[] { guid });
						}
					}
					// A link takes priority: the web view loads the URL, and the description is
					// used only when there is no link.
					if (!TextUtils.isEmpty(link)) {
						detailFragment = WebviewFragment.newInstance(null, link, null);
					} else if (!TextUtils.isEmpty(description)) {
						String newsTitle = contentValues.getAsString(EntityColumns.EVENT_NEWS.TITLE);

						String htmlString = getRssNewsDescriptionInHtml(activity, description);
						detailFragment = WebviewFragment.newInstance(newsTitle, null, htmlString);

					}
					break;
				}

				// Only cases that set a fragment push one, under the meglink chosen in that case.
				if (detailFragment != null) {
					BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), detailFragment, meglink, activity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wraps the description as raw markup inside a complete HTML page. The font size comes from
	 * the integer resource named "xsmall" followed by the application's font style, and the page
	 * uses the bundled asset font with standard sans-serif fallbacks.
	 */
	public static String getRssNewsDescriptionInHtml(Context activity, String description) {
		int fontSize = activity.getResources().getInteger(Utils.getResourcesInteger("xsmall".concat(ApplicationManager.getInstance(activity).getFontStyle())));
		final String megDescriptionString = "<!doctype html><html>" + "<head>" + "<meta charset='utf-8'>" + "<style>" + "@font-face {" + " font-family: MEG-FONT;"
				+ " src: url(\"file:///android_asset/meg_font.ttf\")" + " }" + "body{" + "" + "font-size:" + fontSize + "pt;" + "font-family: \"MEG-FONT\", \"Verdana\", Helvetica, Arial, sans-serif;" + "}" + "div#meg_content {"
				+ "width: 95%;" + "}" + "div#meg_content body {" + "word-wrap: break-word;" + "}" + "div#meg_content table {" + "zoom: 0.8;" + "}" + "</style>" + "</head>"
				+ "<body>" + " " + description + " " + "</body>" + "</html>";

		return megDescriptionString;
	}

}
