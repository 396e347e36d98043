/*
 * Uploads the favourite session list and does not wait for the result. The body and URL are built
 * on the calling thread. Only the HTTP post runs on a new background thread; its response is read
 * and discarded, and failures are only logged.
 */
package com.meldavo.ngn.services;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the user's plan (the favourite sessions of the current event) to the networking server,
 * when plan sync is enabled for the event and the user is logged in:
 * POST &lt;api_host&gt;/v1/networks/&lt;api_key&gt;/myplan with {"event": id, "sessions": [uuids]}.
 */
public class SyncMyplanService {

	public static void executePostMyPlanIfLoggedIn(Context context) {
		final NativeNetworkingManager networkingManager = NativeNetworkingManager.getInstance(context);
		// Nothing is sent unless sync is enabled for the event and a user is logged in.
		if (!CurrentEventConfigurationProvider.isNGNSyncEnabled() || !networkingManager.isUserLoggedIn()) {
			return;
		}
		final String url = String.format("%s/v1/networks/%s/myplan", networkingManager.getApiHost(), networkingManager.getApiKey());
		final String sessionToken = networkingManager.getSessionToken();
		final JSONObject body = new JSONObject();
		try {
			JSONArray sessions = new JSONArray();
			// The uuids come as one comma-joined string: "a,b" becomes ["a","b"], and an empty or
			// null string gives an empty array.
			String uuids = FavoritesAndNotesManager.getInstance(context).getFavoriteUuidsStringForEntity(DatabaseEntityAliases.SESSION);
			if (!TextUtils.isEmpty(uuids)) {
				for (String uuid : uuids.split(",")) {
					sessions.put(uuid);
				}
			}
			body.put("event", EventsManager.getInstance().getCurrentEvent().getIdentifier());
			body.put("sessions", sessions);
		} catch (Exception e) {
			LoggingUtils.logMessage("Building the plan to sync failed", e);
			return;
		}
		// url, token and body are final locals captured before the thread starts, so the post uses
		// the values read at this call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
					HttpPost post = new HttpPost(url);
					post.setHeader("X-Session-Token", sessionToken);
					StringEntity entity = new StringEntity(body.toString(), HTTP.UTF_8);
					entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
					post.setEntity(entity);
					// Consuming the entity finishes reading the response; its status is not
					// checked.
					client.execute(post).getEntity().consumeContent();
				} catch (Exception e) {
					LoggingUtils.logMessage("Posting the plan failed", e);
				}
			}
		}).start();
	}
}
