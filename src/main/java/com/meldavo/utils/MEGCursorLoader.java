/*
 * Loads a cursor off the main thread through the subclass's loadCursor and keeps the latest one,
 * closing each cursor it replaces or that arrives after reset or cancel. onStartLoading registers
 * the subclass's observer once and re-delivers the held cursor; a change reported through the
 * observer, or having no cursor, starts a new load. onReset unregisters the observer and closes
 * the held cursor.
 */
package com.meldavo.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A cursor loader over any cursor source (like CursorLoader, but the query is loadCursor()). It
 * reloads when the observer it registers is told of a change.
 */
public abstract class MEGCursorLoader extends AsyncTaskLoader<Cursor> {

	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private boolean observerRegistered;
	private Cursor cursor;

	public MEGCursorLoader(Context context) {
		super(context);
	}

	protected abstract void registerObserver(ContentObserver observer);

	public abstract Cursor loadCursor();

	protected abstract void unregisterObserver(ContentObserver observer);

	@Override
	public Cursor loadInBackground() {
		Cursor c = loadCursor();
		if (c != null) {
			// fills the cursor window off the main thread
			c.getCount();
		}
		return c;
	}

	@Override
	public void deliverResult(Cursor data) {
		if (isReset()) {
			if (data != null) {
				data.close();
			}
			return;
		}
		Cursor old = cursor;
		cursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		// The old != data check keeps the re-delivery of the same cursor from onStartLoading from
		// closing the cursor just delivered.
		if (old != null && old != data && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (!observerRegistered) {
			registerObserver(observer);
			observerRegistered = true;
		}
		if (cursor != null) {
			deliverResult(cursor);
		}
		// takeContentChanged is true after the observer fired while stopped; with a held cursor
		// and no change nothing is reloaded.
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor data) {
		if (data != null && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (observerRegistered) {
			unregisterObserver(observer);
			observerRegistered = false;
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
