package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.MeglinkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

/**
 * Helper methods for accessing and maintaining the event database.
 */
public class DatabaseUtils
{

	/* Database version */
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME_PREVIOUS_FILE_PATH = "DATABASE_NAME_PREVIOUS_FILE_PATH";

	/**
	 * Gets the content uri.
	 * 
	 * @param entityName the entity name
	 * @return the content uri
	 */
	public static Uri getContentUri( DatabaseEntityHelper.DatabaseEntityAliases entityName )
	{
		String tableName = DatabaseEntityHelper.getTableName( entityName );

		return Uri.withAppendedPath( MultiEventsApplication.getInstance().getContentURI(), tableName );
	}

	/**
	 * Copy user values to new database.
	 * 
	 * @param oldDatabaseName the old database name
	 * @param newDatabaseName the new database name
	 * @return true if the user values were copied, false if opening or copying failed
	 */
	public static boolean copyUserValuesToDatabase( File oldDatabaseName, File newDatabaseName )
	{
		System.out.println( "fromDb.getPath():" + oldDatabaseName.getPath() );
		System.out.println( "toDb.getPath():" + newDatabaseName.getPath() );

		try
		{
			/* Retrieve old database for reading */
			SQLiteDatabase oldDatabase = SQLiteDatabase.openDatabase( oldDatabaseName.getPath(), null, SQLiteDatabase.OPEN_READONLY );
			// Both databases are opened before anything is copied. If either open throws, the
			// catch below logs it and returns false, and the new database stays as it was downloaded.
			SQLiteDatabase currentDatabase = SQLiteDatabase.openDatabase( newDatabaseName.getPath(), null, SQLiteDatabase.OPEN_READWRITE );

			/* Copy the event news rows to the new database */
			copyEventNewsToDatabase( oldDatabase, currentDatabase );

			/* All data copied, safe to close databases now */
			oldDatabase.close();
			// If the copy throws, neither close is reached. The open handles are left for the
			// garbage collector.
			currentDatabase.close();
			return true;
		}

		catch( Exception exc )
		{
			exc.printStackTrace();
			return false;
		}
	}

	private static void copyEventNewsToDatabase( SQLiteDatabase oldDatabase, SQLiteDatabase currentDatabase )
	{
		Cursor query = oldDatabase.query( DatabaseEntityHelper.getTableName( DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS ), null, null, null,
				null, null, null );

		// The ContentValues object is reused across rows; every row sets every column, so no value
		// from an earlier row is left behind.
		if( query != null )
		{
			String[] columnsNames = query.getColumnNames();
			ContentValues values = new ContentValues();

			/* Copy every row */
			while( query.moveToNext() )
			{
				for( String columnName : columnsNames )
				{
					// Every column is read as a string, so a blob column in the news table would
					// not survive the copy; the loop assumes news rows hold only text and numbers.
					values.put( columnName, query.getString( query.getColumnIndex( columnName ) ) );
				}

				/* Remove the _ID field value, let database generated that value */
				values.remove( EntityColumns.EVENT_NEWS._ID );
				// CONFLICT_REPLACE makes a row that clashes on a unique constraint overwrite the
				// one shipped in the new database, so the copied user data wins over the
				// downloaded data.
				currentDatabase.insertWithOnConflict( DatabaseEntityHelper.getTableName( DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS ), null,
						values, SQLiteDatabase.CONFLICT_REPLACE );
			}

			query.close();
		}
	}

	/**
	 * Get first row which matches query.
	 * 
	 * @param context the context
	 * @param entity the entity
	 * @param projection the projection
	 * @param query the query
	 * @param orderBy the order by clause
	 * @return the first row values as ContentValues
	 */
	public static ContentValues getFirstRowValues( Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String[] projection, String query, String orderBy )
	{
		ContentValues firstRowValues = null;

		try
		{
			/* Retrieve data cursor. */
			Cursor dataCursor = context.getContentResolver().query( getContentUri( entity ) , projection, query, null, orderBy );

			/* Check if cursor contains data. */
			if( dataCursor != null )
			{
				/* Check that at lest one row exists. */
				if( dataCursor.moveToFirst() )
				{
					/* Copy cursor values to ContentValues object. */
					firstRowValues = new ContentValues();
					copyCursorToContentValues( dataCursor, firstRowValues );

					/* Free resources. */
					dataCursor.close();
				}
			}
		}

		catch( Exception exc )
		{
			exc.printStackTrace();
		}

		/* Return result. */
		return firstRowValues;
	}

	/**
	 * Copy cursor to content values.
	 * 
	 * @param dataCursor the data cursor
	 * @param contentValues the content values
	 */
	public static void copyCursorToContentValues( Cursor dataCursor, ContentValues contentValues )
	{
		/* Retrieve number of columns. */
		int count = dataCursor.getColumnCount();

		/* Iterate all columns */
		for( int i = 0; i < count; i++ )
		{
			/* Retrieve column name. */
			String columnName = dataCursor.getColumnName( i );

			/**
			 * Check for binary or string field.
			 * binary fields contain the "binary" key word.
			 */
			if( columnName.contains( "binary" ) )
				contentValues.put( columnName, dataCursor.getBlob( i ) );
			else
				contentValues.put( columnName, dataCursor.getString( i ) );
		}
	}

	/**
	 * Retrieve the title for item from database.
	 * 
	 * @param context the context
	 * @param uuid the uuid for item (in case of session it is the session uuid)
	 * @param databaseEntityAlias the database entity alias
	 * @return the menu title, string empty if menu title was not found
	 */
	public static String getMenuItemTitleFromDatabase( Context context, String uuid, DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias )
	{
		/* Title to be returned. */
		String menuItemTitle = "";

		/* Retrieve id and title fields. */
		String[] projection = new String[]
		{
				EntityColumns._ID, EntityColumns.TITLE
		};

		/* Retrieving data for current object (at specified object id). */
		String whereClause = EntityColumns.UUID + " =" + toSqlStringLiteral( uuid );

		/* Item cursor. */
		Cursor cursor = DBQueriesProvider.getQueryForEntity( context, databaseEntityAlias, projection, whereClause, null ).toCursor( context );

		/* Check that cursor was retrieved. */
		if( cursor != null )
		{
			/* Check if item was retrieved. */
			if( cursor.moveToFirst() )
			{
				/* Retrieve the title. */
				menuItemTitle = cursor.getString( cursor.getColumnIndex( EntityColumns.TITLE ) );
			}

			/* Free resources. */
			cursor.close();
		}

		/* Return title. */
		return menuItemTitle;
	}

	/**
	 * Retrieve the title for menu with meglink.
	 * 
	 * @param context the context
	 * @param menuItemMeglink the menu item meglink
	 * @return the menu title, string empty if menu title was not found
	 */
	public static String getTitleForMenuItemWithMeglink( Context context, String menuItemMeglink )
	{

		/* Title to be returned. */
		String menuItemTitle = "";

		/* UUid used for detail view. */
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink( menuItemMeglink );

		/* Retrieving data for current object (at specified object id). */
		String whereClause = EntityColumns.UUID + " =" + toSqlStringLiteral( uuid );

		/* Database alias. */
		DatabaseEntityAliases entityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink( menuItemMeglink );

		/* If meglink can be handles by this application. */
		if( entityAlias != null )
		{
			Uri uri = getContentUri( entityAlias );

			/* Retrieve id and title fields. */
			String[] projection = new String[]
			{
					EntityColumns._ID, EntityColumns.TITLE
			};

			/* Item cursor. */
			Cursor cursor = context.getContentResolver().query( uri, projection, whereClause, null, null );

			/* Check that cursor was retrieved. */
			if( cursor != null )
			{
				/* Retrieve title. */
				if( cursor.moveToFirst() )
				{
					menuItemTitle = cursor.getString( cursor.getColumnIndex( EntityColumns.TITLE ) );
				}

				/* Free resources. */
				cursor.close();
			}
		}

		/* Return the menu item title. */
		return menuItemTitle;
	}

	/**
	 * Copy user data to all available language update.
	 * 
	 * @param context the context
	 * @return true if user values were copied successfully, false otherwise
	 */
	public static boolean copyUserDataOnAllAvailableLanguageUpdateDatabases( Context context )
	{
		/* Returned result. */
		boolean result = true;

		// Any failure, including a missing current event or configuration, is turned into a logged
		// message and a false return instead of an exception.
		try
		{
			/* Event id. */
			String eventId = EventsManager.getInstance().getCurrentEvent().getIdentifier();

			/* The path where the old database is saved. */
			File oldDatabaseFile = PackageManager.getInstance().getSubpackageDirectory( eventId, "android_data" );

			/* The path where the downloaded databases are saved. */
			File updatedDatabaseFile = PackageManager.getInstance().getSubpackageUpdateDirectory( eventId, "android_data" );

			/*Name of the old database*/
			String oldDatabaseName = ((DataConfiguration)EventsManager.getInstance().getCurrentEvent().getConfiguration("android_data")).getDatabaseName();

			/* Close all previous database. */
			MultiEventContentProvider.closeDatabase( context );

			/* Retrieve all file in the updated directory. */
			String androidDataPackagesPath = updatedDatabaseFile.getPath() + File.separator + "android_data";
			// Every file whose name starts with "database" gets its own copy of the user rows, so
			// each downloaded language variant keeps the news data. All of them read from the same
			// old database.
			ArrayList<String> fileNames = FileUtils.getListOfFilesInDirectory( androidDataPackagesPath );

			for( String fileName : fileNames )
			{
				if( fileName.startsWith( "database" ) )
				{
					/* Copy user values from old database to new database. */
					if( copyUserValuesToDatabase( new File(oldDatabaseFile.getPath()+File.separator+oldDatabaseName),  new File(androidDataPackagesPath + File.separator + fileName) ) == false )
					{
						result = false;
					}
				}
			}
		}

		catch( Exception exc )
		{
			String errorMessage = "Copy user data on new database failed. (The app did not crash.)";
			LoggingUtils.logMessage( errorMessage, exc );
			result = false;
		}

		return result;

	}

	/**
	 * Copy user values from previous to current database.
	 * 
	 * @param context the context
	 */
	public static void copyUserValuesFromPreviousToCurrentDatabase( Context context )
	{
		/* Retrieve path for new and previous database */
		String currentDatabase = ((DataConfiguration)EventsManager.getInstance().getCurrentEvent().getConfiguration("android_data")).getDatabasePath();
		// The stored path is the database that was in use the last time this method ran. Null or
		// empty means nothing has been recorded yet, so there is nothing to copy.
		String previousDatabase = EventsManager.getEventSharedPreferences( context ).getString( DATABASE_NAME_PREVIOUS_FILE_PATH, null );

		/* Only copy if a previous database path was stored. */
		if( TextUtils.isEmpty( previousDatabase ) == false )
		{
			/* Check if path for current is different than previous one. */
			if( currentDatabase.equals( previousDatabase ) == false )
			{
				/* Try to copy user value from  old database to new one. */
				copyUserValuesToDatabase( new File(previousDatabase), new File(currentDatabase) );
			}
		}

		/* Save the new database as previous database. */
		EventsManager.getEventSharedPreferences( context ).edit().putString( DATABASE_NAME_PREVIOUS_FILE_PATH, currentDatabase ).commit();
	}

	/**
	 * Restore data package after unsuccessful update.
	 * 
	 * @param context the context
	 */
	public static void restoreDataPackageAfterUnsuccessfulUpdate( Context context )
	{
		/* Delete the current package and the current update package */
		EventsManager.getInstance().getCurrentEvent().deleteCurrentAndUpdatePackageFiles( "android_data" );

		/* Close database */
		MultiEventContentProvider.closeDatabase( context );

		/* Create current data package from the old one (Copy the previous package files/ restore the package configuration) */
		EventsManager.getInstance().getCurrentEvent().renameTmpToCurrentPackageFile( "android_data" );

		/* Open database */
		MultiEventContentProvider.openDatabase( context );

		/* Reapply permissions */
		PermissionsManager.getInstance(context).applyContentPermissionsToCurrentEvent();

		/* Update the package configuration. */
		EventConfiguration packageConfig = EventsManager.getInstance().getCurrentEvent().getConfiguration( "android_data" );
		// This runs after the temporary package has been renamed back into place and the database
		// has been reopened. The configuration is then written from the restored package state.
		packageConfig.update();
	}

	/**
	 * Returns true if downloaded data package is waiting to be installed.
	 * 
	 * @return true if downloaded data package is waiting to be installed
	 */
	public static boolean downloadedDataPackageIsWaitingToBeInstalled()
	{
		boolean downloadedDataPackageIsWaitingToBeInstalled = false;

		EventsManager eventsManager = EventsManager.getInstance();
		File packageDirectory =  PackageManager.getInstance().getSubpackageUpdateDirectory( eventsManager.getCurrentEvent().getIdentifier(),  "android_data" );
		// An update directory that exists marks a download that has not been installed yet. A path
		// that is a plain file does not count.
		if (packageDirectory != null)
		{
			if (packageDirectory.exists() && packageDirectory.isDirectory())
			{
				downloadedDataPackageIsWaitingToBeInstalled = true;
			}
		}

		return downloadedDataPackageIsWaitingToBeInstalled;
	}

	/**
	 * Reset the data package version to start from scratch.
	 */
	public static void resetDataPackageVersion()
	{
		/* Retrieve the data package. */
		EventConfiguration dataPackage = EventsManager.getInstance().getCurrentEvent().getConfiguration( "android_data" );

		if( dataPackage != null )
		{
			/* Reset the version and update the config file. */
			dataPackage.resetVersion();
			dataPackage.update();
		}
	}

	/**
	 * Is database readable boolean
	 * 
	 * @param context
	 *            the context
	 * @return the boolean
	 */
	/*
	 * The database is readable if a database version can be read.
	 */
	public static boolean isDatabaseReadable( Context context )
	{
		// An empty or null version string is taken to mean the database could not be read.
		String databaseVersion = Event.getVersion( context );
		return ( TextUtils.isEmpty( databaseVersion ) == false );
	}

	/**
	 * Returns true if some entries of the entity have a favorites flag value other than "*".
	 * @param context
	 * @param entityAlias
	 * @param favoriteFlagFieldName
	 * @return
	 */
	public static boolean isFavoritesFilterForEntityEnabled( Context context, DatabaseEntityAliases entityAlias, String favoriteFlagFieldName )
	{
		/* Result to be returned. */
		boolean favoritesFilterForEntityEnabled = true;

		/* Count of the items with custom favorites flag. */
		int rowCountForFilterItems = 0;

		/* Retrieve table count. */
		String[] tableCountProjection = new String[]
		{
			"count(*)"
		};

		/* Table count cursor. */
		Cursor tableCursor = DBQueriesProvider.getQueryForEntity( context, entityAlias, tableCountProjection, null, null ).toCursor( context );

		/* Check that cursor contains at least 1 row. */
		if( tableCursor != null && tableCursor.moveToFirst() )
		{
			/* Retrieve table row count. */
			int tableRowCount = tableCursor.getInt( 0 );

			/* Query for the item with custom favorites flag. */
			String favoriteCountQueryWhereClause = favoriteFlagFieldName + "='*'";

			/* Favorite table count cursor. */
			Cursor favoriteTableCursor = DBQueriesProvider.getQueryForEntity( context, entityAlias, tableCountProjection, favoriteCountQueryWhereClause, null ).toCursor( context );

			/* Check that cursor contains at least 1 row. */
			if( favoriteTableCursor != null && favoriteTableCursor.moveToFirst() )
			{
				/* Retrieve number of items with custom favorites flag. */
				rowCountForFilterItems = favoriteTableCursor.getInt( 0 );

				/* Free resources. */
				favoriteTableCursor.close();

				/* If every item has the favorites flag set to * */
				if( rowCountForFilterItems >= tableRowCount )
				{
					// The >= comparison also covers an empty table: 0 flagged rows out of 0 rows
					// disables the filter.
					favoritesFilterForEntityEnabled = false;
				}
			}

			/* Count of flagged items could not be retrieved. */
			else
			{
				favoritesFilterForEntityEnabled = false;
			}

			/* Free resources. */
			tableCursor.close();
		}

		/* No item at all, so filter does not have to be shown. */
		else
		{
			favoritesFilterForEntityEnabled = false;
		}

		/* Return result. */
		return favoritesFilterForEntityEnabled;
	}

	/**
	 * Checks for tracks for entity enabled boolean
	 * 
	 * @param context
	 *            the context
	 * @param selection
	 *            the selection
	 * @param alias
	 *            the entity alias
	 * @return the boolean
	 */
	public static boolean isTracksForEntityEnabled( FragmentActivity context, String selection, DatabaseEntityAliases alias )
	{
		/* Returned variable. */
		boolean isTracksForSessionEnabled = false;

		/* Query used. */
		String trackUuidNotEmptyQuery = "NULLIF(" + EntityColumns.TRACK_UUID + ", '') IS NOT NULL";
		// NULLIF turns an empty string into NULL, so rows whose track uuid is either NULL or ''
		// are both left out of the count.
		String mergedQuery = trackUuidNotEmptyQuery;
		if( TextUtils.isEmpty( selection ) == false )
			mergedQuery += " and " + selection;

		/* Define the projection for retrieving information about tracks. */
		String countSessionsForTracksProjection[] =
		{
			"count(" + EntityColumns.UUID + ")"
		};

		/* Cursor for retrieving tracks. */
		Cursor cursor = DBQueriesProvider.getQueryForEntity( context, alias, countSessionsForTracksProjection, mergedQuery, null ).toCursor( context );

		/* If cursor was successful retrieved. */
		if( cursor != null )
		{
			/* Move at first position in the cursor. */
			if( cursor.moveToFirst() )
			{
				/* Retrieving number of items with a track. */
				int numberOfTracks = cursor.getInt( 0 );

				/* If number is greater than 0, some tracks are retrieved. */
				if( numberOfTracks > 0 )
				{
					// A count query always returns exactly one row, so moving to it again is
					// always true here. The result comes down to whether the count is greater than
					// 0.
					isTracksForSessionEnabled = cursor.moveToFirst();
				}
				
				/* Free resources. */
				cursor.close();
			}
		}

		return isTracksForSessionEnabled;
	}

	/**
	 * Checks for sessions for day enabled boolean
	 * 
	 * @param context
	 *            the context
	 * @param epoch
	 *            the epoch
	 * @param selection
	 *            the selection
	 * @return the boolean
	 */
	public static boolean dayHasSessions( FragmentActivity context, long epoch, String selection )
	{
		boolean sessionsForDayEnabled = false;

		Calendar calendar = Calendar.getInstance();

		/*
		 * Retrieving the begin and end time for selected day
		 */
		calendar.setTimeInMillis( epoch );
		// The window starts at the epoch as given, not at midnight, and runs one calendar day
		// ahead. Using Calendar.DATE keeps it right across daylight-saving changes, where a day
		// can be 23 or 25 hours.
		long beginSelectedDay = epoch;
		long endSelectedDay = 0;

		calendar.add( Calendar.DATE, 1 );
		endSelectedDay = calendar.getTimeInMillis();

		/*
		 * Query used for counting the sessions of the selected day
		 */
		StringBuilder queryStringBuilder = new StringBuilder();
		String timeBasedQuery = EntityColumns.SESSION.START_TIME_EPOCH + ">=" + beginSelectedDay + " and " + EntityColumns.SESSION.START_TIME_EPOCH + "<" + endSelectedDay;

		if( TextUtils.isEmpty( selection ) == false )
		{
			// The caller's selection is put in parentheses so that an OR inside it cannot widen
			// the time range.
			queryStringBuilder.append( "(" ).append( timeBasedQuery ).append( ") and (" ).append( selection ).append( ")" );
		}
		else
		{
			queryStringBuilder.append( timeBasedQuery );
		}

		String mergedQuery = queryStringBuilder.toString();

		String countSessionsProjection[] =
		{
			"count(" + EntityColumns.UUID + ")"
		};

		/* Cursor used to query count. */
		Cursor cursor = DBQueriesProvider.getQueryForEntity( context, DatabaseEntityAliases.SESSION, countSessionsProjection, mergedQuery, null ).toCursor( context );

		if( cursor != null )
		{
			/* Check that cursor contains at least one row. */
			if( cursor.moveToFirst() )
			{
				int numberOfSessions = cursor.getInt( 0 );
				if( numberOfSessions > 0 )
				{
					// After a successful moveToFirst this repeated call is always true, so the
					// result simply means "count > 0".
					sessionsForDayEnabled = cursor.moveToFirst();
				}
				
				/* Free resources. */
				cursor.close();
			}
		}

		return sessionsForDayEnabled;
	}

	/**
	 * Returns true if columns exists in metadata of the table otherwise false
	 * @param context
	 * @param entityAlias
	 * @param columnIdentifier
	 * @return
	 */
	public static boolean columnInDBTableExists( Context context, DatabaseEntityAliases entityAlias, String columnIdentifier )
	{
		// A thrown exception returns false directly. A null cursor also yields false.
		boolean columnExists = true;

		try
		{
			Cursor mCursor;

			DBQuery query = new DBQuery();

			/* Database entity */
			query.alias = entityAlias;
			/* Custom selection string */
			query.selectPart = new String[]
			{
					"count(" + EntityColumns.ACCESS + ")", "*"
			};

			/* Retrieve data cursor */
			mCursor = query.toCursor( context );

			/* Return true only if column is in columns of result set otherwise false */
			columnExists = mCursor != null && mCursor.getColumnIndex( columnIdentifier ) != -1;
		}

		catch( Exception exc )
		{
			return false;
		}
		return columnExists;
	}

	/**
	 * This method is meant for verification return true if uuid exists in the DB for the corresponding entity otherwise false returned.
	 * 
	 * @param context
	 *            the context
	 * @param entityAlias
	 *            the entity alias
	 * @param uuid
	 *            the uuid
	 * @return true, if uuid for entity exists in database
	 */
	public static boolean uuidForEntityExistsInDB( Context context, DatabaseEntityAliases entityAlias, String uuid )
	{
		boolean uuidExistsInDB = true;
		try
		{
			DBQuery query = new DBQuery();

			/* Database entity */
			query.alias = entityAlias;
			query.selectPart = new String[]
			{
				EntityColumns._ID
			};
			// The uuid is escaped into a quoted literal, so quotes inside it cannot end the SQL
			// string early.
			query.wherePart = EntityColumns.UUID + "=" + toSqlStringLiteral( uuid );
			
			Cursor mCursor = query.toCursor( context );
			/* Check that cursor contains at least one element */
			if( mCursor == null || !mCursor.moveToFirst() )
				uuidExistsInDB = false;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			uuidExistsInDB = false;
		}

		/* Return result */
		return uuidExistsInDB;
	}

	/**
	 * This method checks whether details item is accessible to the meglink or not.
	 * 
	 * @param context
	 *            the context
	 * @param meglink
	 *            the meglink
	 * @return true, if meglink is accessible
	 */
	public static boolean isMeglinkAccessible( Context context, String meglink )
	{
		/* Returned variable. */
		boolean isMeglinkAccessible = true;

		/*
		 * An empty meglink is treated as accessible.
		 */
		if( TextUtils.isEmpty( meglink ) == false )
		{
			/* Retrieve the database entity alias for current meglink. */
			DatabaseEntityAliases entityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink( meglink );

			// NONE is compared by its string form, ignoring case. A link with no known entity, or
			// with NONE, counts as accessible.
			if( entityAlias != null && entityAlias.toString().equalsIgnoreCase( DatabaseEntityAliases.NONE.toString() ) == false )
			{

				/* Retrieve the uuid for current meglink. */
				String uuid = MeglinkUtils.getUuidFromDetailViewMeglink( meglink );

				/* Check if uuid exists in database. */
				boolean uuidExistsInDatabase = DatabaseUtils.uuidForEntityExistsInDB( context, entityAlias, uuid );

				/* Item exists in database. */
				if( uuidExistsInDatabase )
				{
					/* Cursor. */
					Cursor cursor;

					/* Retrieve item cursor. */
					cursor = DBQueriesProvider.getFirstRowQueryForEntity( context, entityAlias, EntityColumns.UUID, uuid, false ).toCursor( context );

					/*
					 * If the item can not be fetched, it is not accessible
					 */
					if( cursor == null || cursor.moveToFirst() == false )
					{
						isMeglinkAccessible = false;
					}
				}
			}
		}

		/* Return result. */
		return isMeglinkAccessible;
	}

	/**
	 * Returns the value as a quoted SQL string literal.
	 * 
	 * @param value the value
	 * @return the quoted literal
	 */
	private static String toSqlStringLiteral( String value )
	{
		// String.valueOf turns a null value into the text "null", so a null uuid is matched
		// against that literal rather than SQL NULL.
		return android.database.DatabaseUtils.sqlEscapeString( String.valueOf( value ) );
	}

	/**
	 * Get vector from comma separated string.
	 * 
	 * @param sequence the sequence
	 * @return corresponding vector
	 */
	public static Vector<String> getVectorFromCommaSeparatedString( String sequence )
	{
		Vector<String> retVal = null;

		if( null != sequence )
		{
			// split drops empty strings at the end but keeps empty ones in the middle. For
			// example, "a,,b," gives [a, , b]. An empty input gives one empty element.
			String[] arr = sequence.split( "," );
			retVal = new Vector<String>( Arrays.asList( arr ) );
		}

		else
		{
			retVal = new Vector<String>();
		}

		return retVal;
	}

	/**
	 * Get vector from space separated string.
	 * 
	 * @param sequence the sequence
	 * @return corresponding vector
	 */
	public static Vector<String> getVectorFromSpaceSeparatedString( String sequence )
	{
		Vector<String> retVal = null;

		if( null != sequence )
		{
			// Repeated spaces produce empty entries, and nothing is trimmed. For example, "a  b"
			// gives [a, , b].
			String[] arr = sequence.split( " " );
			retVal = new Vector<String>( Arrays.asList( arr ) );
		}

		else
		{
			retVal = new Vector<String>();
		}

		return retVal;
	}
}
