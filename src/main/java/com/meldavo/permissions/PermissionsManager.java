/*
 * Holds the attendee's permission JSON in memory and in permissions.json, and applies it. The
 * singleton loads the file once on creation; parsePermissions replaces both the in-memory object
 * and the file, and checkForPermissionsUpdates refreshes them from the networking server in the
 * background. isEventAccessible answers from the in-memory object, while
 * applyContentPermissionsToCurrentEvent writes the current event's permissions into the ACCESS
 * column of its database tables, so it must run again after permissions change for the rows to
 * follow.
 */
package com.meldavo.permissions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.FileUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The logged-in attendee's permissions: which events they may open and, per event, which rows of
 * each content entity they may see ({"<event uuid>": {"<ENTITY>": ["<uuid>", ...]}}). Kept in
 * the permissions folder so that they survive a restart.
 */
public class PermissionsManager {

    private static PermissionsManager instance;

    private final Context context;
    private JSONObject permissions;

    private PermissionsManager(Context context) {
        // The application context is kept so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        // Whatever the file yields becomes the state; a null result counts as no stored
        // permissions in every check below.
        permissions = FileUtils.getJSONObjectFromJSONFile(getPermissionsFile());
    }

    public static synchronized PermissionsManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionsManager(context);
        }
        return instance;
    }

    private File getPermissionsFile() {
        return new File(MultiEventsApplication.getInstance().getPermissionsStoragePath(), "permissions.json");
    }

    public boolean permissionsExist() {
        return permissions != null;
    }

    /** Stores the event permissions received at login. */
    public void parsePermissions(JSONObject eventPermissions) {
        // Memory is updated before the write, so when the write fails it is only logged and the
        // new permissions stay in use until the next start.
        permissions = eventPermissions;
        File file = getPermissionsFile();
        try {
            // A null object clears the permissions: the file is removed so the next start also
            // finds none.
            if (eventPermissions == null) {
                FileUtils.deleteRecursive(file);
            } else {
                org.apache.commons.io.FileUtils.writeStringToFile(file, eventPermissions.toString(), "UTF-8");
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Permissions could not be stored", e);
        }
    }

    private JSONObject getEventPermissions(Event event) {
        if (permissions == null || event == null) {
            return null;
        }
        // Looked up by the event's uuid first and then by its identifier, so the JSON may be keyed
        // either way.
        JSONObject eventPermissions = permissions.optJSONObject(event.getUuid());
        if (eventPermissions == null) {
            eventPermissions = permissions.optJSONObject(event.getIdentifier());
        }
        return eventPermissions;
    }

    /** Without stored permissions every event is accessible; with them, only the events they name. */
    public boolean isEventAccessible(Event event) {
        // With nothing stored every event is allowed; once permissions are stored, an event
        // missing from them is blocked.
        if (permissions == null) {
            return true;
        }
        return getEventPermissions(event) != null;
    }

    /** Marks the rows of the current event's database the attendee may see (ACCESS column). */
    public void applyContentPermissionsToCurrentEvent() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        JSONObject eventPermissions = getEventPermissions(event);
        // With no current event, no stored permissions or no entry for this event, the tables are
        // left as they are.
        if (eventPermissions == null) {
            return;
        }
        SQLiteDatabase database = null;
        try {
            DataConfiguration dataConfiguration = (DataConfiguration) event.getConfiguration("android_data");
            database = SQLiteDatabase.openDatabase(dataConfiguration.getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
            Iterator<String> entities = eventPermissions.keys();
            while (entities.hasNext()) {
                String entity = entities.next();
                JSONArray uuids = eventPermissions.optJSONArray(entity);
                // Entries that are not arrays, and tables without an ACCESS column, are skipped;
                // table_info on a missing table returns no rows, so a missing table is skipped
                // too.
                if (uuids == null || !hasAccessColumn(database, entity)) {
                    continue;
                }
                ArrayList<String> uuidList = new ArrayList<String>();
                for (int i = 0; i < uuids.length(); i++) {
                    uuidList.add(uuids.getString(i));
                }
                // Rows matched by the provider's condition for these uuids get ACCESS 1 and all
                // other rows of the table get 0; a null condition sets the whole table to 0.
                String accessible = DBQueriesProvider.getPermissionQuery(entity, uuidList);
                database.execSQL("UPDATE " + entity + " SET ACCESS = "
                        + (accessible == null ? "0" : "CASE WHEN " + accessible + " THEN 1 ELSE 0 END"));
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Content permissions could not be applied", e);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    private static boolean hasAccessColumn(SQLiteDatabase database, String table) {
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                // table_info returns one row per column, and the column name is compared ignoring
                // case.
                if ("ACCESS".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fetches the logged-in attendee's current permissions from the networking server, stores
     * them and sends BROADCAST_UPDATE_PERMISSIONS_FINISHED.
     */
    public void checkForPermissionsUpdates() {
        // The request runs off the main thread; onPostExecute then runs on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    NativeNetworkingManager networkingManager = NativeNetworkingManager.getInstance(context);
                    String sessionToken = networkingManager.getSessionToken();
                    // Without a session token no request is made, but the finished broadcast is
                    // still sent.
                    if (!TextUtils.isEmpty(sessionToken)) {
                        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
                        HttpGet httpGet = new HttpGet(String.format("%s/v1/networks/%s/me",
                                networkingManager.getApiHost(), networkingManager.getApiKey()));
                        httpGet.setHeader("X-Session-Token", sessionToken);
                        HttpResponse response = httpClient.execute(httpGet);
                        // Only a 200 response whose parsed permissions are non-null replaces the
                        // stored ones; other statuses and any exception keep the current
                        // permissions.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            JSONObject responseJSON = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                            JSONObject eventPermissions = NetworkingUtils.getPermissionsFromJsonObject(responseJSON);
                            if (eventPermissions != null) {
                                parsePermissions(eventPermissions);
                            }
                        }
                    }
                } catch (Exception e) {
                    LoggingUtils.logMessage("Permissions update failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Sent after success, failure or a skipped request alike, so listeners cannot tell
                // from it whether anything changed.
                context.sendBroadcast(new Intent("BROADCAST_UPDATE_PERMISSIONS_FINISHED"));
            }
        }.execute();
    }
}
