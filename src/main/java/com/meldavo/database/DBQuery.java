/*
 * Bundles the parts of a content-provider query, namely a table alias, projection, selection and
 * sort order, and turns them into a CursorLoader, a direct Cursor or the first row as
 * ContentValues. The parts are plain mutable fields, so a query can be built through the
 * constructor or the setters before any conversion method runs, and toContentValues builds on
 * toCursor.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.meldavo.MultiEventsApplication;

public class DBQuery {
	DatabaseEntityHelper.DatabaseEntityAliases alias;
	String[] selectPart;
	/**
	 * Passed as the selection with no selection arguments, so any values must already be written
	 * into this text.
	 */
	String wherePart;
	String orderByPart;
	
	public DBQuery(){}
	public DBQuery(DatabaseEntityHelper.DatabaseEntityAliases alias, String[] selectPart, String whereClause, String OrderByClause){
		this.alias = alias;
		this.selectPart = selectPart;
		this.wherePart = whereClause;
		this.orderByPart = OrderByClause;
	}
	
	public DatabaseEntityHelper.DatabaseEntityAliases getAlias() {
		return alias;
	}
	public void setAlias(DatabaseEntityHelper.DatabaseEntityAliases alias) {
		this.alias = alias;
	}
	public String[] getSelectPart() {
		return selectPart;
	}
	public void setSelectPart(String[] selectPart) {
		this.selectPart = selectPart;
	}
	public String getWherePart() {
		return wherePart;
	}
	public void setWherePart(String wherePart) {
		this.wherePart = wherePart;
	}
	public String getOrderByPart() {
		return orderByPart;
	}
	public void setOrderByPart(String orderByPart) {
		this.orderByPart = orderByPart;
	}
	
	public CursorLoader toCursorLoader(Context context){
		CursorLoader cursorLoader = new CursorLoader(context);
		// Only the loader path falls back to the application's content URI when no alias is set;
		// toCursor always resolves the URI from the alias.
		if (alias == null) 
			cursorLoader.setUri(MultiEventsApplication.getInstance().getContentURI());
		else 
			cursorLoader.setUri(DatabaseUtils.getContentUri(alias));
		cursorLoader.setProjection(selectPart);
		cursorLoader.setSelection(wherePart);
		cursorLoader.setSortOrder(orderByPart);
		return cursorLoader;
	}
	
	public Cursor toCursor(Context context) {
		// Queries synchronously on the calling thread and hands back the cursor open, so closing
		// it is the caller's duty.
		return context.getContentResolver().query(DatabaseUtils.getContentUri(alias), selectPart, wherePart, null, orderByPart);
	}
	
	/**
	 * Returns only the first row as ContentValues, or null when there is no row or the query
	 * throws. The cursor is always closed.
	 */
	public ContentValues toContentValues(Context context) {
		ContentValues cv = null;
		
		Cursor c = null;
		try {
			c = toCursor(context);
			if (c != null && c.moveToFirst()) {
				cv = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(c, cv);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		finally { if (c != null) c.close(); }
		
		return cv;
	}
	
}
