package com.meldavo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.ngn.services.ISO8601;
import com.meldavo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesAndNotesManager {

    private static FavoritesAndNotesManager instance;

    private String FAVORITES_FILE_NAME = "_favorites.json";
    private String NOTES_FILE_NAME = "_notes.json";

    private StoreFavoritesToDiskTask storeFavoritesToDiskTask;
    private StoreNotesToDiskTask storeNotesToDiskTask;

    private Context context;

    /**
     * Double-checked lazy creation. The field is not volatile, so the check outside the lock
     * depends on the memory model. The first caller's context wins, and later arguments are
     * ignored.
     */
    public static FavoritesAndNotesManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FavoritesAndNotesManager.class) {
                if (instance == null) {
                    // Holds the application context, so the singleton never keeps an Activity
                    // alive.
                    instance = new FavoritesAndNotesManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public FavoritesAndNotesManager(Context context) {
        this.context = context;
    }

    //==============================================================================================
    // LIST OF FAVORITABLE ENTITIES
    //==============================================================================================

    /** An array holding the list of entities that can be added to the favorites list.
     **/
    String[] canBeFavoritedEntities = new String[] {
        DatabaseEntityAliases.ATTENDEES.name(),
        DatabaseEntityAliases.BOOTH.name(),
        DatabaseEntityAliases.SESSION.name(),
        DatabaseEntityAliases.DOCUMENT.name(),
        DatabaseEntityAliases.PRODUCT.name(),
        DatabaseEntityAliases.PERSON.name(),
        DatabaseEntityAliases.PEOPLE.name(),
        DatabaseEntityAliases.MODERATOR.name(),
        DatabaseEntityAliases.RELATED_MODERATORS.name(),
        DatabaseEntityAliases.TOP_SPONSOR.name()
    };

    /* An array holding the list of entities whose favorites are loaded from and stored to disk.
     * */
    private String[] favoriteEntities = new String[] {
        DatabaseEntityAliases.ATTENDEES.name(),
        DatabaseEntityAliases.BOOTH.name(),
        DatabaseEntityAliases.SESSION.name(),
        DatabaseEntityAliases.DOCUMENT.name(),
        DatabaseEntityAliases.PRODUCT.name(),
        DatabaseEntityAliases.PERSON.name()
    };

    /**
     * Maps entity to (UUID → favorited ISO 8601 timestamp, or "" when the DB had none).
     */
    private Hashtable<DatabaseEntityAliases,Hashtable<String,String>> favorites = new Hashtable<DatabaseEntityAliases,Hashtable<String,String>>();

    private boolean favoritesModified = false;
    /**
     * If the system detects any change in the favorites. We need to persist data to disk upon next opportunity.
     * @return true if the favorites have changes not yet stored to disk
     */
    public boolean isFavoritesModified() {
        return this.favoritesModified;
    }

    //==============================================================================================
    // LIST OF ENTITIES THAT CAN HAVE A NOTE ASSOCIATED TO THEM
    //==============================================================================================

    /** An array holding the list of entities that can have notes.
     **/
    String[] canHaveNotesEntities = new String[] {
        DatabaseEntityAliases.ATTENDEES.name(),
        DatabaseEntityAliases.BOOTH.name(),
        DatabaseEntityAliases.SESSION.name(),
        DatabaseEntityAliases.DOCUMENT.name(),
        DatabaseEntityAliases.PRODUCT.name(),
        DatabaseEntityAliases.PERSON.name(),
        DatabaseEntityAliases.PEOPLE.name(),
        DatabaseEntityAliases.MODERATOR.name(),
        DatabaseEntityAliases.RELATED_MODERATORS.name(),
        DatabaseEntityAliases.TOP_SPONSOR.name()
    };

    /* An array holding the list of entities whose notes are loaded from and stored to disk.
     * */
    private String[] noteEntities = new String[] {
        DatabaseEntityAliases.ATTENDEES.name(),
        DatabaseEntityAliases.BOOTH.name(),
        DatabaseEntityAliases.SESSION.name(),
        DatabaseEntityAliases.DOCUMENT.name(),
        DatabaseEntityAliases.PRODUCT.name(),
        DatabaseEntityAliases.PERSON.name()
    };

    // Data structure to keep the list of notes.
    // Hashtable<Entity,Hashtable<UUID,Notes>>
    private Hashtable<DatabaseEntityAliases,Hashtable<String,String>> notes = new Hashtable<DatabaseEntityAliases,Hashtable<String,String>>();

    private boolean notesModified = false;
    /**
     * If the system detects any change in the notes. We need to persist data to disk upon next opportunity.
     * @return true if the notes have changes not yet stored to disk
     */
    private boolean isNotesModified() {
        return this.notesModified;
    }

    public boolean isDeleteFavoritesEnabled() {
        return CurrentEventConfigurationProvider.isDeleteFavoritesEnabled();
    }

    public boolean isFavoritesFilterEnabled() {
        return CurrentEventConfigurationProvider.isFavoritesFilterEnabled();
    }

    public boolean isMapFavoritesEnabled() {
        return CurrentEventConfigurationProvider.isMapFavoritesEnabled();
    }

    public String[] getFavoriteEntitiesArray() {
        return CurrentEventConfigurationProvider.getFavoritesListTabsOrderArray();
    }
    
    //==============================================================================================
    // LOAD/COPY EVENT FAVORITES
    //==============================================================================================

    /**
     * Loads all the favorites and notes for current event from the _favorites.json and _notes.json files
     */
    public void loadAllFavoritesAndNotesOfCurrentEvent() {
        // Favorites and notes are loaded separately. Each load replaces the in-memory map for
        // every persisted entity.
        this.loadCurrentEventFavoritesFromDisk();
        this.loadNotesForCurrentEvent();
    }

    /**
     * Copy the data of isMyPlan from the database to the favorites variable and migrate the notes
     * from the shared preferences. The data is then saved to the user storage.
     */
    public void copyFavoritesAndNotes() {
        // The favorites are copied first. The notes migration then calls
        // storeFavoritesAndNotesToDisk, and the favorites write is skipped if the first write is
        // still running.
        this.copyCurrentEventPreselectedFavoritesFromDB();
        this.migrateNotesFromSharedPreferences();
    }
    
    public void copyCurrentEventPreselectedFavoritesFromDB() {
        String query = EntityColumns.MY_PLAN + "= 1";

        Iterator<String> itr = Arrays.asList(favoriteEntities).iterator();

        while (itr.hasNext()) {

            String aliasString = itr.next();
            Hashtable<String, String> favoritesList = new Hashtable<String, String>();
            DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(aliasString);

            // getting the favorite data in preloaded files.
            Hashtable<String, String> favoritedHash = favorites.get(alias);

            // Starts from the favorites already loaded for this alias, so a UUID that is already
            // favorited keeps its stored timestamp.
            if (favoritedHash != null) {
                ArrayList<String> favoritedUuids = new ArrayList<String>(favoritedHash.keySet());

                for (String favoritedUuid : favoritedUuids) {
                    favoritesList.put(favoritedUuid, favoritedHash.get(favoritedUuid));
                }

            }

            //Getting the isMyPlan data from the database, skipping items already in favorites
            String[] projection = {EntityColumns._ID, EntityColumns.UUID, EntityColumns.TIMESTAMP};
            Cursor cursor = DBQueriesProvider.getQueryForEntity(context, alias, projection, query,null).toCursor(context);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String uuid = cursor.getString(1);
                    String timestamp = cursor.getString(2);
                    // A null or empty DB timestamp is stored as "". A null value could not be put
                    // into the Hashtable.
                    if (TextUtils.isEmpty(timestamp)) {
                        timestamp = "";
                    }

                    // itemIsInFavorites reads the favorites map, which this loop has not yet
                    // replaced for this alias. A DB row with MY_PLAN = 1 is therefore added only
                    // when the UUID is not already favorited, and an existing timestamp is kept.
                    if (!itemIsInFavorites(alias, uuid)) {
                        favoritesList.put(uuid, timestamp);
                    }
                }
                cursor.close();
            }

            // Override the current favorites to include the changes from the post-preloaded isMyPlan data.
            favorites.put(alias, favoritesList);
        }

        // The flag is set before storing so that storeFavoritesToDisk sees pending changes and
        // actually writes.
        this.favoritesModified = true;
        this.storeFavoritesAndNotesToDisk();
    }

    /**
     * Stores the favorites and notes when there are changes to the respective
     * files in the user's storage.
     */
    public void storeFavoritesAndNotesToDisk() {
        this.storeFavoritesToDisk();
        this.storeNotesToDisk();
    }

    /**
     * Attempt to add a favorite with the given entityName and uuid.
     *
     * @param entityName    The name of the entity of item being favorited
     * @param uuid          The item's unique id
     */
    public void addItemToFavorites(DatabaseEntityAliases entityName, final String uuid) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName.name());
        if (entity != null && favorites != null) {
            Hashtable<String,String> favoritedUuids = favorites.get(entity);
            if (favoritedUuids == null) {
                favoritedUuids = new Hashtable<String,String>();
                favorites.put(entity, favoritedUuids);
            }
            // Adding a UUID again overwrites its timestamp with the current ISO 8601 time.
            favoritedUuids.put(uuid, ISO8601.now());
            this.favoritesModified = true;
        }
    }

    /**
     * Attempt to add a note with the given entityName and uuid.
     *
     * @param entityName    The name of the entity of the item
     * @param uuid          The item's unique id
     * @param note          The note text
     */
    public void addNoteForItem(DatabaseEntityAliases entityName,final String uuid,final String note) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName.name());
        if (entity != null && notes != null) {
            Hashtable<String,String> uuidsWithNotes = notes.get(entity);
            if (uuidsWithNotes == null) {
                uuidsWithNotes = new Hashtable<String,String>();
                notes.put(entity, uuidsWithNotes);
            }
            // One note per item. A new note for the same UUID replaces the old one.
            uuidsWithNotes.put(uuid, note);
            this.notesModified = true;
        }
    }

    /**
     * Removes the item with the given uuid for the given entityName from favorites.
     *
     * @param entityName    The name of the entity of item being favorited
     * @param uuid          The item's unique id
     */
    public void removeItemFromFavorites(DatabaseEntityAliases entityName,  String uuid) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName.name());
        if (entity != null && favorites != null) {
            Hashtable<String,String> favoritedUuids = favorites.get(entity);
            if (favoritedUuids != null) {
                favoritedUuids.remove(uuid);
                // An emptied map is replaced with a fresh empty table, so the entity still has a
                // map, never null, and it is written as {}.
                if (favoritedUuids.size() == 0) {
                    favorites.put(entity, new Hashtable<String,String>());
                }
            }
            // The modified flag is set even when the entity had no map and nothing was removed.
            this.favoritesModified = true;
        }
    }

    /**
     * Removes the item with the given uuid for the given entityName from notes.
     *
     * @param entityName    The name of the entity of the item
     * @param uuid          The item's unique id
     */
    public void removeNoteForItem(DatabaseEntityAliases entityName, String uuid) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName.name());
        if (entity != null && notes != null) {
            Hashtable<String,String> uuidsWithNotes = notes.get(entity);
            if (uuidsWithNotes != null) {
                uuidsWithNotes.remove(uuid);
                if (uuidsWithNotes.size() == 0) {
                    notes.put(entity, new Hashtable<String,String>());
                }
            }
            this.notesModified = true;
        }
    }

    /**
     * Delete all the items in favorites.
     */
    public void deleteFavorites() {
        // Clears every favoritable entity, including those that are never written to disk. Only
        // favoriteEntities are persisted, as {} files.
        List<String> favoritesList = new ArrayList<String>(Arrays.asList(canBeFavoritedEntities));
        Iterator<String> itr = favoritesList.iterator();
        while (itr.hasNext()) {
            String entityName = itr.next();
            DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName);
            if (entity != null && favorites != null) {
                favorites.put(entity, new Hashtable<String,String>());
            }
        }

        this.favoritesModified = true;
    }

    /**
     * Delete all the notes.
     */
    public void deleteNotes() {
        // Only entities in noteEntities are cleared. Notes held for other entities stay in memory.
        Iterator<String> itr = Arrays.asList(noteEntities).iterator();
        while (itr.hasNext()) {
            String entityName = itr.next();
            DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName);
            if (entity != null && notes != null) {
                notes.put(entity, new Hashtable<String,String>());
            }
        }

        this.notesModified = true;
    }

    /**
     * Get the number of items in favorites.
     *
     * @return The number of items in favorites.
     */
    public int getFavoritesCount() {
        return getFavoriteUuids().size();
    }

    /**
     * Get the number of items with notes.
     *
     * @return The number of items with notes.
     */
    public int getNotesCount() {
        return getNotesUUIDs().size();
    }

    /**
     * Get the number of items favorited by the user for the given entityName
     *
     * @param entityName  The name of the entity
     * @return The number of items favorited for the entity
     */
    public int getFavoritesCountForEntity(DatabaseEntityAliases entityName) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName.name());
        if (entity != null && favorites != null) {
            Hashtable<String,String> favoritedUuids = favorites.get(entity);
            if (favoritedUuids != null) {
                return favoritedUuids.size();
            }
        }
        return 0;
    }

    /**
     * Get the number of items for which notes are available for the given entityName
     *
     * @param entityName  The name of the entity
     * @return The number of items with notes for the entity
     */
    public int getNotesCountForEntity(DatabaseEntityAliases entityName) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName.name());
        if (entity != null && notes != null) {
            ArrayList<String> listOfUuids = getUuidsWithNotesForEntity(entity);
            if (listOfUuids != null ) {
                return listOfUuids.size();
            }
        }
        return 0;
    }

    /**
     * Returns a string holding the list of uuids of the favorites for the given entity
     *
     * @param alias The selected entity
     * @return A string holding the list of uuids of the favorites for the given entity
     */
    public String getFavoriteUuidsStringForEntity(DatabaseEntityAliases alias) {

        // The entity is resolved before being passed on, so an alias that does not resolve is
        // passed as null.
        return DBQueriesProvider.getFavoriteUuidsStringForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(alias.name()), favorites);
    }

    /**
     * Returns the uuids of all favorited items of the entities shown in the favorites tabs.
     * @return the list of favorited uuids
     */
    public ArrayList<String> getFavoriteUuids() {
        // Only entities listed in the favorites tab order are counted. Favorites of other entities
        // are left out of getFavoritesCount as well.
        String[] aliases = CurrentEventConfigurationProvider.getFavoritesListTabsOrderArray();
        ArrayList<String> allLists = new ArrayList<String>();

        for (String entity : aliases) {
            Hashtable<String,String> list = favorites.get(DatabaseEntityHelper.resolveToDatabaseEntity(entity));
            if (list != null) {
                List<String> entityUuids = new ArrayList<String>(list.keySet());
                allLists.addAll(entityUuids);
            }
        }

        return allLists;
    }

    public ArrayList<String> getNotesUUIDs() {

        Iterator<String> itr = Arrays.asList(noteEntities).iterator();
        ArrayList<String> allUuids = new ArrayList<String>();
        while (itr.hasNext()) {
            String entityName = itr.next();
            DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName);

            ArrayList<String> listOfUuids = getUuidsWithNotesForEntity(entity);
            // getUuidsWithNotesForEntity never returns null, so this loop is safe for entities
            // without notes.
            for (String uuid : listOfUuids) {
                allUuids.add(uuid);
            }
        }

        return allUuids;
    }

    /**
     * Returns a query holding the list of uuids of the favorites for the given entity
     *
     * @param alias The selected entity
     * @return A query holding the list of uuids of the favorites for the given entity
     */
    public String getFavoriteUuidsQueryForEntity(DatabaseEntityAliases alias) {

        return DBQueriesProvider.getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(alias.name()), favorites);
    }

    public String getAllNoteUuidsQueryForEntity(DatabaseEntityAliases alias) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        ArrayList<String> uuidsWithNotes = getUuidsWithNotesForEntity(entity);
        StringBuilder query = new StringBuilder();
        // The column prefix depends on the entity. A null entity gives an unqualified " uuid in
        // (", ATTENDEES uses the uppercase "UUID" column, and every other entity uses
        // "<entity>.uuid".
        if(entity==null){
        	query.append(" uuid in (");	
        }else if(entity.equals(DatabaseEntityAliases.ATTENDEES)){
        	query.append(entity+".UUID in (");
        }else{
        	query.append(entity+".uuid in (");
        }
        
        for(String key : uuidsWithNotes){
            if(!TextUtils.isEmpty(key)){
                // Each UUID goes through sqlEscapeString, so it is quoted and escaped before it is
                // spliced into the SQL fragment. Empty keys are skipped so they never become an
                // empty '' element.
                query.append(DatabaseUtils.sqlEscapeString(key)).append(",");
            }
        }

        // Strips the trailing comma left by the loop. When no UUID was appended the last character
        // is "(" and nothing is removed, so the result reads "uuid in ()".
        if(query.toString().substring(query.length() - 1, query.length()).equals(",")){
        	query.deleteCharAt(query.length() - 1);
        }
        query.append(")");
        // The ACCESS = '1' condition is appended for every entity except ATTENDEES. A null entity
        // also gets it. For example, a SESSION with notes on a and b gives "SESSION.uuid in
        // ('a','b') and <ACCESS> = '1'".
        if(entity != null && entity.equals(DatabaseEntityAliases.ATTENDEES)){
        	query.append("");	
        }else{
        	query.append(" and ").append(EntityColumns.ACCESS).append(" = '1'");	
        }
        
        return query.toString();
    }

    /*
    * UTILITY FUNCTIONS
    *
    * */
    /**
     * Check if the item with the given uuid of the given entityName is in favorites.
     *
     * @param entityName    The name of the entity of item being favorited
     * @param uuid          The item's unique id
     */
    public boolean itemIsInFavorites(DatabaseEntityAliases entityName,  String uuid) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName.name());
        if (entity != null && favorites != null) {

            Hashtable<String,String> favoritedUuids = favorites.get(entity);

            if (favoritedUuids != null) {
                return favoritedUuids.containsKey(uuid);
            }
        }
        return false;
    }

    /**
     * Check if an object has notes associated to it.
     *
     * @param entityName    The name of the entity of item
     * @param uuid          The item's unique id
     */
    public boolean objectHasNote(DatabaseEntityAliases entityName,  String uuid) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName.name());
        if (entity != null && notes != null) {
            Hashtable<String,String> uuidsWithNotes = notes.get(entity);
            if (uuidsWithNotes != null) {
                return uuidsWithNotes.containsKey(uuid);
            }
        }
        return false;
    }

    /**
     * Returns if a entity can be added to the list of favorites
     *
     * @param alias The selected entity
     * @return if a entity can be added to the list of favorites
     */
    public boolean entityCanBeAddedToFavorites(DatabaseEntityAliases alias) {
        List<String> list = new ArrayList<String>(Arrays.asList(canBeFavoritedEntities));
        // Entities are matched by enum name against the string list.
        if (list.contains(alias.name())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns if a entity can have notes
     *
     * @param alias The selected entity
     * @return if a entity can have notes
     */
    public boolean entityCanBeHaveNotes(DatabaseEntityAliases alias) {
        List<String> list = new ArrayList<String>(Arrays.asList(canHaveNotesEntities));
        if (list.contains(alias.name())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the note of the item with the given uuid.
     * @param alias The name of the entity
     * @param uuid The item's unique id
     */
    public String getNoteForItem(DatabaseEntityAliases alias, final String uuid) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
        if (entity != null && notes != null) {
            Hashtable<String,String> uuidsWithNotes = notes.get(entity);
            if (uuidsWithNotes != null) {
                return uuidsWithNotes.get(uuid);
            }
        }

        // Returns "" when there is no map for the entity. It returns null when the map exists but
        // has no note for this UUID.
        return "";
    }

    /**
     * Sets the given timestamp.
     * @param entity
     * @param uuid
     * @param timestamp
     */
    public void updateFavoriteTimestampForEntity(DatabaseEntityAliases entity, String uuid, String timestamp) {

        // The entity is used as given, without being resolved. Nothing is stored if the entity has
        // no map yet.
        Hashtable<String, String> favoritedHash = favorites.get(entity);

        if (favoritedHash != null) {
            favoritedHash.put(uuid, timestamp);
        }
    }

    /**
     * Gets the timestamp of the given uuid from the list of favorites.
     * @param entity
     * @param uuid
     * @return
     */
    public String getFavoriteTimestampForEntity(DatabaseEntityAliases entity, String uuid) {

        // Returns null when the entity has no map or the UUID is not favorited.
        String timestamp = null;

        Hashtable<String, String> favoritedHash = favorites.get(entity);

        if (favoritedHash != null) {
            timestamp = favoritedHash.get(uuid);
        }
        return timestamp;
    }

    /**
     * Loads the favorites for the current event from the _favorites.json files
     */
    private void loadCurrentEventFavoritesFromDisk() {
        Iterator<String> itr = Arrays.asList(favoriteEntities).iterator();

        while (itr.hasNext()) {

            String aliasString = itr.next();
            this.loadCurrentEventFavoritesFromDiskForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(aliasString));
        }
    }
    
    private void loadCurrentEventFavoritesFromDiskForEntity(DatabaseEntityAliases alias) {
        // The map is always replaced, even when the file is missing or unreadable, so a reload
        // discards unsaved in-memory favorites for the alias.
        Hashtable<String,String> favoritesHash = new Hashtable<String,String>();
        JSONObject jsonObject = getFavoriteJsonObjectForEntity(alias);

        if (jsonObject != null) {
            Iterator<String> iter = jsonObject.keys();

            while(iter.hasNext()){
                String uuid;
                String timestamp;
                try {
                    uuid = iter.next();
                    // Each value is cast to String. A non-string JSON value would throw
                    // ClassCastException, which this catch does not handle.
                    timestamp = (String) jsonObject.get(uuid);
                    favoritesHash.put(uuid, timestamp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A null alias from resolveToDatabaseEntity would make Hashtable.put throw.
        favorites.put(alias, favoritesHash);
    }

    /**
     * Gets the list of the notes from SharedPreferences and stores them into a
     * json file in the disk.
     */
    private void migrateNotesFromSharedPreferences() {

        SharedPreferences notesData = EventsManager.getEventNotesSharedPreferences(context);
        List<String> uuidsOfNotesInSharedPreferences = new ArrayList<String>(notesData.getAll().keySet());

        Iterator<String> itr = Arrays.asList(noteEntities).iterator();

        while (itr.hasNext()) {
            String aliasString = itr.next();
            DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(aliasString);

            // Load notes that are stored in sharedprefernece for the entity.
            Hashtable<String, String> uuidAndNotesInPreferences = getNotesForEntityFromSharedPreferences(alias, uuidsOfNotesInSharedPreferences);

            // load existing notes on disk for this alias.
            Hashtable<String, String> uuidAndNotesInDisk = notes.get(alias);

            // Notes are merged only for aliases whose note map is already in memory. For an alias
            // with no map, the preference notes are not copied anywhere, but they are still
            // cleared below.
            if (uuidAndNotesInDisk != null) {
                for (Iterator<String> iterator = uuidAndNotesInPreferences.keySet().iterator(); iterator.hasNext(); ) {
                    String uuid =  iterator.next();

                    // Do not override the notes written already on disk.
                    if (!uuidAndNotesInDisk.containsKey(uuid)) {
                        String note = uuidAndNotesInPreferences.get(uuid);
                        uuidAndNotesInDisk.put(uuid, note);
                    }
                }

                // save the migrated notes to hashtable now in disk.
                notes.put(alias, uuidAndNotesInDisk);
            }

        }

        //Removing data from Shared Preferences
        EventsManager.getEventNotesSharedPreferences(context).edit().clear().commit();

        this.notesModified = true;
        // Stores both sets of data. Favorites are written only if favoritesModified is already
        // set.
        this.storeFavoritesAndNotesToDisk();
    }

    private Hashtable<String, String> getNotesForEntityFromSharedPreferences(DatabaseEntityAliases alias, List<String> notesUuids) {

        // Collecting the notes from Shared Preferences whose uuid belongs to the entity
        Hashtable<String, String> uuidAndNotesInPreferences = new Hashtable<String, String>();

        for (String noteUuid : notesUuids) {

            // A preference key counts as a note of this alias only when a row of that entity has
            // the same UUID. This is one query per key per alias.
            ContentValues contentValues = DBQueriesProvider.getFirstRowQueryForEntity(context, alias, EntityColumns.UUID, noteUuid, false).toContentValues(context);

            if (contentValues != null) {
                String note = EventsManager.getEventNotesSharedPreferences(context).getString(noteUuid, "");
                uuidAndNotesInPreferences.put(noteUuid, note);
            }
        }

        return uuidAndNotesInPreferences;
    }


    /**
     * <p>Stores the favorites into a JSON file in the disk
     */
    private void storeFavoritesToDisk() {
        if (this.isFavoritesModified()) {
            if (this.storeFavoritesToDiskTask != null) {
                // A new write starts only if no task exists yet or the previous one has FINISHED.
                // A call made while a write is still pending or running does not queue a second
                // write; the change keeps favoritesModified set, so the next store writes it.
                if (this.storeFavoritesToDiskTask.getStatus() == AsyncTask.Status.FINISHED) {
                    this.storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                    this.storeFavoritesToDiskTask.execute();
                }
            } else {
                this.storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                this.storeFavoritesToDiskTask.execute();
            }
        }
    }

    /**
     * Stores the notes into a JSON file in the disk
     */
    private void storeNotesToDisk() {
        if (this.isNotesModified()) {
            if (this.storeNotesToDiskTask != null) {
                // Same rule as for favorites: a store request that arrives while a notes write is
                // pending or running does not schedule another write; the flag stays set.
                if (this.storeNotesToDiskTask.getStatus() == AsyncTask.Status.FINISHED) {
                    this.storeNotesToDiskTask = new StoreNotesToDiskTask();
                    this.storeNotesToDiskTask.execute();
                }
            } else {
                this.storeNotesToDiskTask = new StoreNotesToDiskTask();
                this.storeNotesToDiskTask.execute();
            }
        }
    }

    public class StoreFavoritesToDiskTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared before the write, so edits made while it runs stay marked as modified.
            FavoritesAndNotesManager.this.favoritesModified = false;
            this.writeAllEntitiesFavoritesToFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        private void writeAllEntitiesFavoritesToFile() {
            Iterator<String> itr = Arrays.asList(favoriteEntities).iterator();

            while (itr.hasNext()) {
                String alias = itr.next();

                // create the file for the entity if it doesn't exist.
                boolean favoritesFileForEntityExists = createFavoritesOrNotesJsonFileForCurrentEventForEntity(alias, FAVORITES_FILE_NAME);

                if (favoritesFileForEntityExists) {
                    this.writeFavoritesToFile(DatabaseEntityHelper.resolveToDatabaseEntity(alias));
                }
            }
        }

        private void writeFavoritesToFile(DatabaseEntityAliases alias) {

            String favoritesFilePath =  getCurrentEventFavoritesFileForEntity(alias).getAbsolutePath();

            Hashtable<String,String> favoritedHash = favorites.get(alias);

            // An alias with no map is skipped, so its file on disk keeps its previous contents.
            if (favoritedHash != null) {

                JSONObject jsonObject = getJsonObjectFromHashTable(favoritedHash);

                try {
                    // FileWriter truncates the existing file, so the whole map is rewritten on
                    // each store.
                    FileWriter file = new FileWriter(favoritesFilePath);
                    file.write(jsonObject.toString());
                    System.out.println("Successfully Copied Favorite JSON Object to " + alias + " File...");
                    file.flush();
                    file.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class StoreNotesToDiskTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            FavoritesAndNotesManager.this.notesModified = false;
            this.writeAllEntitiesNotesToFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        private void writeAllEntitiesNotesToFile() {
            Iterator<String> itr = Arrays.asList(noteEntities).iterator();

            while (itr.hasNext()) {
                String alias = itr.next();

                // create the file for the entity if it doesn't exist.
                boolean notesFileForEntityExists = createFavoritesOrNotesJsonFileForCurrentEventForEntity(alias, NOTES_FILE_NAME);

                if (notesFileForEntityExists) {
                    this.writeNotesToFile(DatabaseEntityHelper.resolveToDatabaseEntity(alias));
                }
            }
        }

        private void writeNotesToFile(DatabaseEntityAliases alias) {

            String notesFilePath =  getCurrentEventNotesFileForEntity(alias).getAbsolutePath();

            Hashtable<String,String> uuidsWithNotes = notes.get(alias);

            if (uuidsWithNotes != null) {
                JSONObject jsonObject =getJsonObjectFromHashTable(uuidsWithNotes);

                try {
                    FileWriter file = new FileWriter(notesFilePath);
                    file.write(jsonObject.toString());
                    System.out.println("Successfully Copied Note JSON Object to "+alias+" File...");

                    file.flush();
                    file.close();
                } catch (IOException e1) {

                    e1.printStackTrace();
                }
            }

        }
    }

    private JSONObject getFavoriteJsonObjectForEntity(DatabaseEntityAliases alias) {
        //Getting favoritesFile
        JSONObject jsonObject = new JSONObject();
        try {
            File file = getCurrentEventFavoritesFileForEntity(alias);

            // A missing file yields an empty JSONObject rather than null. Any read or parse error
            // also falls back to an empty object.
            if (file != null) {
                jsonObject = FileUtils.getJSONObjectFromJSONFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONObject getNoteJsonObjectForEntity(DatabaseEntityAliases alias) {

        JSONObject jsonObject = new JSONObject();
        try {

            File file = getCurrentEventNotesFileForEntity(alias);

            if (file != null) {
                jsonObject = FileUtils.getJSONObjectFromJSONFile(file);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return jsonObject;
    }

    // Provide the reference to the favorites file for the current event for entity
    private File getCurrentEventFavoritesFileForEntity(DatabaseEntityAliases alias) {

        String userDataPath = MultiEventsApplication.getInstance().getExternalUserDataStoragePath();
        String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
        // The file path is userDataPath + eventIdentifier + "/" + alias + "_favorites.json", for
        // example ".../<event>/SESSION_favorites.json". Unlike the notes version, there is no null
        // check on the current event.
        File favoritesFile = new File(userDataPath + eventIdentifier, alias + this.FAVORITES_FILE_NAME);

        // Returns null when the file does not exist yet. Callers must create it first.
        if (! favoritesFile.exists()) {
            favoritesFile = null;
        }

        return favoritesFile;
    }

    // Provide the reference to the notes file for the current event
    private File getCurrentEventNotesFileForEntity(DatabaseEntityAliases alias) {
        String userDataPath = MultiEventsApplication.getInstance().getExternalUserDataStoragePath();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if(currentEvent != null) {
            String eventIdentifier = currentEvent.getIdentifier();
            File notesFile = new File(userDataPath + eventIdentifier, alias + this.NOTES_FILE_NAME);
            if (notesFile.exists()) {
                return notesFile;
            }
        }

        return null;
    }

    private void loadNotesForCurrentEvent() {
        Iterator<String> itr = Arrays.asList(noteEntities).iterator();

        while (itr.hasNext()) {
            String aliasString = itr.next();
            this.loadCurrentEventNotesFromDiskForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(aliasString));
        }
    }

    private void loadCurrentEventNotesFromDiskForEntity(DatabaseEntityAliases alias) {

        Hashtable<String, String> uuidsWithNotes = new Hashtable<String, String>();

        // loading the notes.
        JSONObject jsonObject = getNoteJsonObjectForEntity(alias);

        if (jsonObject != null) {
            Iterator<String> iter = jsonObject.keys();

            while(iter.hasNext()){
                String uuid;
                String note;
                try {
                    uuid = iter.next();
                    note = (String) jsonObject.get(uuid);
                    uuidsWithNotes.put(uuid, note);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // caching the uuids for further use.
        notes.put(alias, uuidsWithNotes);
    }

    /**
     * @param alias
     * @return arrayList of uuids of item for which notes are available.
     */
    private ArrayList<String> getUuidsWithNotesForEntity(DatabaseEntityAliases alias) {
        Hashtable<String,String> uuidsWithNotes = notes.get(alias);
        // Always returns a list, which is empty when the entity has no notes.
        ArrayList<String> listOfUuids = new ArrayList<String>();
        if (uuidsWithNotes != null) {
            Set<String> uuids = uuidsWithNotes.keySet();
            listOfUuids = new ArrayList<String>(uuids);
        }

        return listOfUuids;
    }

    /**
     * Creates the user data directory, the event directory and the entity's empty JSON file as
     * needed. Returns true only when the file exists afterwards. Returns false if there is no
     * current event or any directory or file cannot be created.
     */
    private boolean createFavoritesOrNotesJsonFileForCurrentEventForEntity(String alias, String fileName) {
        boolean fileCreated = false;

        //Create the user data directory if needed
        File rootPath = new File(MultiEventsApplication.getInstance().getExternalUserDataStoragePath());
        boolean rootPathSuccess;
        if(!rootPath.exists()){
            rootPathSuccess = rootPath.mkdirs();
        } else{
            rootPathSuccess = true;
        }

        if (rootPathSuccess)
        {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if(currentEvent != null)
            {
                String eventIdentifier = currentEvent.getIdentifier();
                File eventFile = new File(rootPath, eventIdentifier);
                boolean eventFileSuccess;
                if(!eventFile.exists()){
                    eventFileSuccess = eventFile.mkdirs();
                } else{
                    eventFileSuccess = true;
                }

                if (eventFileSuccess){
                    File favoritesOrNotesFile = new File(eventFile, alias + fileName);
                    if(!favoritesOrNotesFile.exists()){
                        try {
                            fileCreated = favoritesOrNotesFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // An existing file counts as success. createNewFile returns false if
                        // another writer created the file first.
                        fileCreated = true;
                    }
                }
            }
        }

        return fileCreated;
    }

    /**
     * @param allUuids
     * @return JSON object storing the uuids and its corresponding data like notes, timestamp
     */
    private JSONObject getJsonObjectFromHashTable(Hashtable<String,String> allUuids) {
        // The values are stored as JSON strings. Every value must be non-null, because Hashtable
        // does not allow null values, so no null is written.
        JSONObject jsonObject = new JSONObject();

        Enumeration<String> enumKey = allUuids.keys();
        while(enumKey.hasMoreElements()) {
            String uuids = enumKey.nextElement();
            String notesOrTimestamp = allUuids.get(uuids);

            try {
                jsonObject.put(uuids, notesOrTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

}
