/*
 * Schedules one wake-up alarm per favourite session of the current event, set the configured
 * interval before the session starts, and cancels them again. Each alarm's PendingIntent targets
 * SessionReminderReceiver and is identified by the session uuid, both as request code and inside
 * the data URI, so a bare intent rebuilt from the uuid alone finds it for cancelling. The uuids
 * scheduled are stored in shared preferences as a string set keyed by event identifier, which lets
 * deleteSessionReminders cancel every alarm of the current event. All methods act on whatever
 * event EventsManager reports as current at call time.
 */
package com.meldavo.favorites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.meldavo.Constants;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.receiver.SessionReminderReceiver;

import java.util.HashSet;
import java.util.Set;

/**
 * Schedules a reminder alarm for each favourite session of the current event, the configured
 * number of minutes before it starts; SessionReminderReceiver shows it. The scheduled uuids are
 * kept per event, so all of them can be cancelled at once.
 */
public class SessionReminderManager {

	/**
	 * Preferences file name; inside it each key is an event identifier whose value is the set of
	 * scheduled session uuids.
	 */
	private static final String PREFERENCES = "session_reminders";

	private static SessionReminderManager instance;
	private final Context context;

	private SessionReminderManager(Context context) {
		// The application context is kept so the singleton holds no activity alive.
		this.context = context.getApplicationContext();
	}

	/**
	 * The first caller's context creates the instance; later contexts are ignored.
	 */
	public static synchronized SessionReminderManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionReminderManager(context);
		}
		return instance;
	}

	public static String getMeglinkFromUuid(String eventIdentifier, String uuid) {
		return "meglink://events/" + eventIdentifier + "/session/" + uuid;
	}

	public boolean isSessionRemindersEnabled() {
		return CurrentEventConfigurationProvider.isSessionRemindersEnabled();
	}

	private String getEventIdentifier() {
		return EventsManager.getInstance().getCurrentEvent().getIdentifier();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private Set<String> getScheduledUuids() {
		// Copied because the set getStringSet returns must not be changed in place; callers may
		// then edit the copy freely.
		return new HashSet<String>(getPreferences().getStringSet(getEventIdentifier(), new HashSet<String>()));
	}

	private void setScheduledUuids(Set<String> uuids) {
		getPreferences().edit().putStringSet(getEventIdentifier(), uuids).commit();
	}

	private PendingIntent getPendingIntent(String uuid, Intent intent, int flags) {
		String eventIdentifier = getEventIdentifier();
		if (intent == null) {
			intent = new Intent(context, SessionReminderReceiver.class);
		}
		intent.setAction(Constants.SESSION_NOTIFICATION_INTENT_ACTION);
		intent.setData(Uri.parse(getMeglinkFromUuid(eventIdentifier, uuid)));
		// Extras are not part of a PendingIntent's identity, but action, data and request code
		// are, so the uuid in both places lets deleteSessionReminder match the alarm with an
		// intent carrying no extras.
		return PendingIntent.getBroadcast(context, uuid.hashCode(), intent, flags);
	}

	/** Schedules the reminder of the session; a session that has already started gets none. */
	public void createSessionReminders(String sessionUuid) {
		ContentValues session = DBQueriesProvider.getFirstRowQueryForEntity(context, DatabaseEntityAliases.SESSION,
				EntityColumns.UUID, sessionUuid, true).toContentValues(context);
		// A session with no row values or no start time gets no reminder.
		if (session == null || session.getAsLong(EntityColumns.START_TIME_EPOCH) == null) {
			return;
		}
		long startTime = session.getAsLong(EntityColumns.START_TIME_EPOCH);
		// The interval is in minutes: 15 gives 15 * 60 * 1000 = 900000 ms before start, with 60L
		// keeping the product in long arithmetic.
		long alarmTime = startTime - CurrentEventConfigurationProvider.getSessionReminderInterval() * 60L * 1000L;
		// Only sessions already started are skipped; one starting in 5 minutes with a 15-minute
		// interval still gets an alarm, fired at once via the Math.max below.
		if (startTime < System.currentTimeMillis()) {
			return;
		}
		Intent intent = new Intent(context, SessionReminderReceiver.class);
		intent.putExtra(Constants.NOTIFICATION_SESSION_ID, session.getAsLong(EntityColumns._ID));
		intent.putExtra(Constants.NOTIFICATION_SESSION_UUID, sessionUuid);
		intent.putExtra(Constants.NOTIFICATION_SESSION_NAME, session.getAsString(EntityColumns.TITLE));
		intent.putExtra(Constants.NOTIFICATION_SESSION_EVENT_NAME, CurrentEventConfigurationProvider.getEventDisplayName());
		intent.putExtra(Constants.NOTIFICATION_SESSION_EVENT_IDENTIFIER, getEventIdentifier());
		intent.putExtra(Constants.NOTIFICATION_SESSION_EVENT_ICON, CurrentEventConfigurationProvider.getEventIconFilePath());
		// FLAG_UPDATE_CURRENT replaces the extras of an existing alarm for the same uuid, so
		// scheduling twice keeps one alarm with fresh data.
		PendingIntent pendingIntent = getPendingIntent(sessionUuid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, Math.max(alarmTime, System.currentTimeMillis()), pendingIntent);

		// Recorded after the alarm is set, so the stored set lists only uuids that reached
		// AlarmManager.
		Set<String> uuids = getScheduledUuids();
		uuids.add(sessionUuid);
		setScheduledUuids(uuids);
	}

	public void deleteSessionReminder(String uuid) {
		// FLAG_NO_CREATE returns null when no alarm exists, so deleting never creates a new
		// PendingIntent.
		PendingIntent pendingIntent = getPendingIntent(uuid, null, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
			pendingIntent.cancel();
		}
		// The uuid is dropped from the stored set even when no alarm was found.
		Set<String> uuids = getScheduledUuids();
		uuids.remove(uuid);
		setScheduledUuids(uuids);
	}

	/** Cancels every reminder scheduled for the current event. */
	public void deleteSessionReminders() {
		// getScheduledUuids hands back a copy, so deleteSessionReminder rewriting the stored set
		// does not disturb this loop.
		for (String uuid : getScheduledUuids()) {
			deleteSessionReminder(uuid);
		}
	}
}
