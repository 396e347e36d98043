/*
 * Serves the current event's SQLite database to content resolver clients through one shared
 * connection held in a static field. A URI with a single path segment names a table for query,
 * insert, update and delete, with change notifications sent on that URI; raw statements are run
 * only by query. The connection opens on first use and openDatabase reopens it, e.g. after the
 * current event changes; the URI matcher is built on the first match if addContentProviderURI was
 * not called before.
 */
package com.meldavo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;

/**
 * The app's content provider over the current event's database (the android_data package).
 * content://&lt;authority&gt;/&lt;table&gt; reads and writes a table (the path segment is the FROM item,
 * e.g. "LOCATION AS SESSION_LOCATION"). A sort order of "raw", or ending in " raw", means the
 * selection is a complete SQL statement; so does a query on the bare authority URI.
 */
public class MultiEventContentProvider extends ContentProvider {

	private static final int TABLE = 1;
	private static final int RAW = 2;
	private static final String RAW_MARKER = "raw";

	private static UriMatcher uriMatcher;
	private static SQLiteDatabase database;

	/** Registers the URIs of this app's authority; the authority depends on the package name. */
	public static void addContentProviderURI() {
		String authority = MultiEventsApplication.getInstance().getContentProvider();
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority, "*", TABLE);
		// A null path registers the bare authority URI, used for raw statements.
		matcher.addURI(authority, null, RAW);
		uriMatcher = matcher;
	}

	/** Opens the current event's database for reading and writing (closing one that is open). */
	public static synchronized void openDatabase(Context context) {
		// Any previous connection is closed first, so switching events never leaves two open; with
		// no current event the field stays null and callers get null results.
		closeDatabase(context);
		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event == null) {
			return;
		}
		String path = ((DataConfiguration) event.getConfiguration("android_data")).getDatabasePath();
		database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public static synchronized void closeDatabase(Context context) {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	private static synchronized SQLiteDatabase getDatabase(Context context) {
		// Reopens when the connection was closed elsewhere, always against whichever event is
		// current at that moment.
		if (database == null || !database.isOpen()) {
			openDatabase(context);
		}
		return database;
	}

	private static int match(Uri uri) {
		if (uriMatcher == null) {
			addContentProviderURI();
		}
		return uriMatcher.match(uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			SQLiteDatabase db = getDatabase(getContext());
			if (db == null) {
				return null;
			}
			Cursor cursor;
			int match = match(uri);
			// E.g. a sort order of "NAME ASC raw" runs the selection followed by " order by NAME
			// ASC", while a plain "raw" runs the selection as it is; the projection is ignored in
			// this branch.
			if (match == RAW || RAW_MARKER.equals(sortOrder) || (sortOrder != null && sortOrder.endsWith(" " + RAW_MARKER))) {
				String statement = selection;
				if (sortOrder != null && sortOrder.endsWith(" " + RAW_MARKER)) {
					statement = statement + " order by " + sortOrder.substring(0, sortOrder.length() - RAW_MARKER.length() - 1);
				}
				cursor = db.rawQuery(statement, selectionArgs);
			} else if (match == TABLE) {
				// The path segment is passed unquoted as the table, which is what lets it carry an
				// alias.
				cursor = db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
			} else {
				return null;
			}
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		} catch (SQLiteException e) {
			Log.w("MultiEventContentProvider", e.getMessage());
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return match(uri) == TABLE ? "vnd.android.cursor.dir/" + uri.getLastPathSegment() : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != TABLE) {
			return null;
		}
		SQLiteDatabase db = getDatabase(getContext());
		if (db == null) {
			return null;
		}
		long id = db.insert(uri.getLastPathSegment(), null, values);
		// insert returns -1 on failure, reported as null with no notification; on success, e.g. id
		// 7 yields the table URI with /7 appended.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (match(uri) != TABLE) {
			return 0;
		}
		SQLiteDatabase db = getDatabase(getContext());
		if (db == null) {
			return 0;
		}
		int count = db.delete(uri.getLastPathSegment(), selection, selectionArgs);
		// Listeners are notified even when no rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (match(uri) != TABLE) {
			return 0;
		}
		SQLiteDatabase db = getDatabase(getContext());
		if (db == null) {
			return 0;
		}
		int count = db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
