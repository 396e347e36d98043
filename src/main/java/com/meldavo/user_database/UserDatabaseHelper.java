/*
 * Keeps one shared SQLite helper for the app's local database file and creates its five tables.
 * CREATE TABLE statements are built either from a column-name-to-Java-type map or from arrays of
 * ready column definitions. Callers reach the database through thin wrappers for insert,
 * insert-or-replace, raw and per-table queries, and can copy a cursor row into ContentValues. A
 * registry of ContentObservers keyed by label lets a writer call notifyObserversOnUIThread with a
 * label, so that each observer registered under it gets onChange on the main thread.
 */
package com.meldavo.user_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionsAttendeesQueries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UserDatabaseHelper extends SQLiteOpenHelper {
	private static UserDatabaseHelper instance = null;
	/**
	 * Label keys for the observer registry; an observer is reached only when register and notify
	 * use the same string.
	 */
	public final static String INBOX_OBSERVER = "allConversations";
	public final static String ALL_MEETINGS_OBSERVER = "allMeetings";
	public final static String CURRENT_CONVERSATION_OBSERVER = "conversation";
	public final static String SECTION_INFO_OBSERVER = "sectionInfo";

	/**
	 * Creates the helper on the first call only, with the application context, the database file
	 * name and schema version 4. Later calls return that same object whatever context they pass.
	 */
	public final static UserDatabaseHelper getInstance(final Context context) {
		if(instance == null){
			instance = new UserDatabaseHelper(context.getApplicationContext(), getNNDatabasePath(),null, 4);
		}
		
		return instance;
	}
	
	public final static String getNNDatabasePath(){
		return "native_networking.sqlite";
	}

	/**
	 * Writes the primary key first, then every remaining map entry in HashMap iteration order,
	 * each as "name TYPE,". The key's entry is removed from the caller's map, so this call changes
	 * the map. For MESSAGES with key "UUID" the text starts "CREATE TABLE IF NOT EXISTS MESSAGES
	 * (UUID TEXT PRIMARY KEY ," and then lists the other thirteen columns.
	 */
	public final static String createTableQuery(
			final String tableName,
			final String primaryKey,
			final boolean autoincrement,
			Map<String,Class<?>> columnMap,
			final String foreignKey,
			final String referencesTo){
		StringBuilder createTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ").
				append(tableName).
				append(" (");
		
		// With no key name, a synthetic _id INTEGER autoincrement key is added. With a name that
		// is not in the map, no key column is written.
		if(!TextUtils.isEmpty(primaryKey)){
			String columnType;
			Class<?> columnClassType = columnMap.remove(primaryKey);
			if(columnClassType != null){
				columnType = columnTypeToString(columnClassType);
				createTable.append(primaryKey).
				append(" ").
				append(columnType).
				append(" PRIMARY KEY ");
				// SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so it is added only
				// for Integer-typed keys.
				if(	autoincrement &&
						columnClassType == Integer.class){
					createTable.append(" AUTOINCREMENT ");
				}
				createTable.append(",");
			}
		}else{
			createTable.append("_id").
			append(" INTEGER PRIMARY KEY AUTOINCREMENT").
			append(",");
		}
		
		Set<Map.Entry<String, Class<?>>> entrySet = columnMap.entrySet();
		
		for(Map.Entry<String, Class<?>> entry:entrySet){
			createTable.append(entry.getKey()).
			append(" ");
			
			Class<?> type = entry.getValue();
			String columnType = columnTypeToString(type);
			
			createTable.append(columnType).
			append(",");
		}
		
		//to remove last comma
		if(createTable.length() > 0){
			// Drops the comma left after the last column definition.
			createTable.deleteCharAt(createTable.length()-1);
		}
		
		if(!TextUtils.isEmpty(foreignKey)){
			createTable.append(" FOREIGN KEY (").
			append(foreignKey).
			append(" )");
		}
		
		if(!TextUtils.isEmpty(referencesTo)){
			createTable.
			append(" REFERENCES (").
			append(foreignKey).
			append(" )");
		}
		
		createTable.append(" ) ") ;
		return createTable.toString();
	}
	
	/**
	 * Maps Integer to INTEGER, String to TEXT and Boolean to BOOLEAN. Any other class, null
	 * included, throws, so every map value passed to createTableQuery must be one of these three.
	 */
	private final static String columnTypeToString(final Class<?> cls){
		String columnType;
		if(cls == Integer.class){
			columnType = "INTEGER";
		}else if(cls == String.class){
			columnType = "TEXT";
		}else if(cls == Boolean.class){
			columnType = "BOOLEAN";
		}else{
			throw new NullPointerException(cls+" "+"has no mapping with Column Type");
		}
		
		return columnType;
	}
	
	/**
	 * Maps a label to a set of observers; because it is a set, registering the same observer twice
	 * under one label keeps a single entry.
	 */
	private Map<String, Set<ContentObserver>> contentObservers = new HashMap<String, Set<ContentObserver>>();
	
	public UserDatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Turns on foreign key enforcement for this connection before the tables are created.
		db.execSQL("PRAGMA foreign_keys=ON;");
		// Each statement uses IF NOT EXISTS, so running onCreate on an existing database adds only
		// the tables that are absent.
		db.execSQL(attendeeSectionsCreateQuery());
		db.execSQL(getAttendeeTableCreateQuery());
		db.execSQL(getMessageTableCreateQuery());
		db.execSQL(getSpeedDatingTableCreateQuery());
		db.execSQL(getAttendeeSectionsAttendeesCreateQuery());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the two attendee tables are dropped and rebuilt. MESSAGES, MEETING and
		// ATTENDEE_SECTION_ATTENDEES keep their rows because onCreate skips tables that already
		// exist.
		final String attendeeSectionsTableDropScript = "DROP TABLE IF EXISTS ATTENDEE_SECTIONS";
		final String attendeesTableDropScript = "DROP TABLE IF EXISTS ATTENDEES";
		db.execSQL(attendeeSectionsTableDropScript);
		db.execSQL(attendeesTableDropScript);
		
		onCreate(db);
		
		// A version 1 MESSAGES table survives the rebuild without TITLE and URL, so those two
		// columns are added here.
		if(oldVersion == 1){
			addMessagesTitleAndUrl(db);
		}
	}
	
	private String attendeeSectionsCreateQuery(){
		return createTableQuery("ATTENDEE_SECTIONS", AttendeeSectionQueries.columns);
	}
	
	private static String getAttendeeSectionsAttendeesCreateQuery(){
		return createTableQuery("ATTENDEE_SECTION_ATTENDEES", AttendeeSectionsAttendeesQueries.columns);
	}

	private static String getAttendeeTableCreateQuery(){
		return createTableQuery("ATTENDEES", AttendeeQueries.columns);		
	}

	/**
	 * Each array element is pasted verbatim as one column definition, joined with ", " inside the
	 * parentheses.
	 */
	private static String createTableQuery(final String tableName, final String[] columns){
		StringBuilder createQuery = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		createQuery.append(tableName).append(" ");
		createQuery.append("(").append(StringUtils.join(columns,", ")).append(")");
		return createQuery.toString();
	}
	
	private void addMessagesTitleAndUrl(SQLiteDatabase db){
		final String alterTable = "ALTER TABLE MESSAGES";
		final String addTitleColumn = " ADD COLUMN TITLE TEXT;";
		final String addUrlColumn = " ADD COLUMN URL TEXT;";
		db.execSQL(alterTable+addTitleColumn);
		db.execSQL(alterTable+addUrlColumn);
	}
	
	/**
	 * Empties both attendee tables but keeps their schema; it returns true in every case.
	 */
	public boolean deleteAttendeeDatabaseContents(){
		SQLiteDatabase database = getWritableDatabase();
		database.delete("ATTENDEE_SECTIONS", null, null);
		database.delete("ATTENDEES", null, null);
		return true;
	}
	
	public long insert(final String tableName,final ContentValues values){
		// Returns the new row id, or -1 when the insert fails.
		return getWritableDatabase().insert(tableName, null, values);
	}

	public void insertOrReplace(final String tableName, final ContentValues contentValues){
		// With CONFLICT_REPLACE, an existing row that clashes on a unique or primary key is
		// deleted and the new row inserted in its place.
		getWritableDatabase().insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Copies the cursor's current row, so the cursor must already be positioned on a row. Integers
	 * are read with getInt and stored as 32-bit ints. Every field type other than float and
	 * integer is read with getString.
	 */
	public ContentValues getContentValuesFromCursor(Cursor cursor){
		String [] columns = cursor.getColumnNames();
		ContentValues cv = new ContentValues();
		for (String column : columns) {
			int index = cursor.getColumnIndex(column);
			int type = cursor.getType(index);
			switch (type) {
			case Cursor.FIELD_TYPE_FLOAT:
				cv.put(column, cursor.getFloat(index));
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				cv.put(column, cursor.getInt(index));
				break;
			default:
				cv.put(column, cursor.getString(index));
				break;
			}
		}
		return cv;
	}
	
	public void notifyObserversOnUIThread(final String section){
		// Posting to the main looper means the observer set is looked up and each onChange runs on
		// the UI thread after this method returns, whatever thread called it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Set<ContentObserver> observers = contentObservers.get(section);
				if (observers != null && observers.size() > 0) {
                    for (ContentObserver observer : observers) {
                        observer.onChange(true);
                    }
                }
			}
		});
	}

	public void registerContentObserver(String sectionLabel, ContentObserver observer) {
		Set<ContentObserver> observers = contentObservers.get(sectionLabel);
		if (observers == null) {
			observers = new HashSet<ContentObserver>();
			contentObservers.put(sectionLabel, observers);
		}
		observers.add(observer);
	}

	/**
	 * An unknown label, or an observer that is not in the set, is ignored.
	 */
	public void unregisterContentObserver(String sectionLabel, ContentObserver observer) {
		Set<ContentObserver> observers = contentObservers.get(sectionLabel);
		if (observers != null) {
                observers.remove(observer);
            }

	}

	public Cursor rawQuery(final String query){
		return getReadableDatabase().rawQuery( query, null );
	}

	/**
	 * The clause is appended after a space as raw SQL. For example, query("MESSAGES", "ORDER BY
	 * DATE") runs "SELECT * FROM MESSAGES ORDER BY DATE"; an empty clause selects every row.
	 */
	public Cursor query(final String tableName, final String clause){
		return rawQuery("SELECT * FROM "+tableName+" "+clause);
	}
	
	/**
	 * Builds a select list aliasing each column as "table.column".
	 */
	public String columns(final List<String> columns,final String tableName){
		// For ["UUID", "TEXT"] and "MESSAGES" this yields "MESSAGES.UUID AS
		// 'MESSAGES.UUID',MESSAGES.TEXT AS 'MESSAGES.TEXT'", so same-named columns from joined
		// tables stay apart in the cursor.
		StringBuilder sb = new StringBuilder();
		for(String column:columns){
			String tableColumnName = tableName+"."+column;
			sb.append(tableColumnName).
			append(" AS '").
			append(tableColumnName).
			append("'").
			append(",");
		}
		// An empty list leaves the builder empty and this call then throws, so the list must not
		// be empty.
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	
	private String getMessageTableCreateQuery(){
		// UUID becomes the primary key; TITLE and URL are the columns that onUpgrade adds to
		// version 1 tables.
		Map<String,Class<?>> columnMap = new HashMap<String,Class<?>>();
		columnMap.put("UUID", String.class);
		columnMap.put("REMOTE_PARTICIPANT_UUID", String.class);
		columnMap.put("DATE",Integer.class);
		columnMap.put("TEXT", String.class);
		columnMap.put("IS_INCOMING",Boolean.class);
		columnMap.put("DELIVERY_STATUS", Boolean.class);
		columnMap.put("READ", Boolean.class);
		columnMap.put("EVENT_UUID", String.class);
		columnMap.put("RELATED_ENTITY_UUID", String.class);
		columnMap.put("TYPE",Integer.class);
		columnMap.put("MEETING_UUID",String.class);
		columnMap.put("MEETING_STATUS",String.class);
		columnMap.put("TITLE",String.class);
		columnMap.put("URL",String.class);
		return createTableQuery("MESSAGES", "UUID", false,columnMap,null, null);
	}

	private String getSpeedDatingTableCreateQuery(){
		final Map<String,Class<?>> columnMap = new HashMap<String,Class<?>>();
		columnMap.put("UUID",String.class);
		columnMap.put("END_DATE",String.class);
		columnMap.put("START_DATE", String.class);
		columnMap.put("REMOTE_ATTENDEE_UUID", String.class);
		columnMap.put("INITIATED_BY_REMOTE_ATTENDEE", Boolean.class);
		columnMap.put("STATUS", Integer.class);
		columnMap.put("LOCATION", String.class);
		columnMap.put("READ", Boolean.class);
		return createTableQuery("MEETING", "UUID", false, columnMap, null, null);
	}
}
