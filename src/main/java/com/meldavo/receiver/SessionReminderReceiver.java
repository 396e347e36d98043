/*
 * Handles three actions on session reminder intents: the alarm itself, and the open and dismiss
 * actions of the notification it may post. Each reminder's notification id is the hash of its
 * session uuid, so the open and close actions find and cancel the same notification. Opening
 * copies the reminder's details onto the application object and starts MainActivity to show the
 * session.
 */
package com.meldavo.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.meldavo.ApplicationManager;
import com.meldavo.Constants;
import com.meldavo.MultiEventsApplication;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.Utils;

/**
 * Shows a session reminder when its alarm fires: in the running app through the broadcast
 * Constants.SESSION_NOTIFICATION_INTENT_ACTION (which the visible screen turns into a banner),
 * otherwise as a notification whose tap opens the app on the session.
 */
public class SessionReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String uuid = intent.getStringExtra(Constants.NOTIFICATION_SESSION_UUID);
		// A missing uuid falls back to id 0, so such reminders share one notification slot.
		int notificationId = uuid != null ? uuid.hashCode() : 0;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Constants.SESSION_NOTIFICATION_INTENT_ACTION.equals(action)) {
			if (Utils.isAnyActivityVisible(context)) {
				Intent inApp = new Intent(Constants.SESSION_NOTIFICATION_INTENT_ACTION);
				// Limited to this app's package so the reminder extras are not delivered to other
				// apps; all extras of the alarm are copied across.
				inApp.setPackage(context.getPackageName());
				inApp.putExtras(intent);
				context.sendBroadcast(inApp);
			} else {
				showNotification(context, intent, notificationManager, notificationId);
			}
		} else if (Constants.NOTIFICATION_OPEN_SESSION.equals(action)) {
			notificationManager.cancel(notificationId);
			MultiEventsApplication application = MultiEventsApplication.getInstance();
			// Fields on the application singleton carry the reminder to MainActivity, since the
			// activity is started without extras.
			application.sessionReminder = intent.getStringExtra(Constants.NOTIFICATION_SESSION_NAME);
			application.sessionReminderEventName = intent.getStringExtra(Constants.NOTIFICATION_SESSION_EVENT_NAME);
			application.sessionReminderEventIcon = intent.getStringExtra(Constants.NOTIFICATION_SESSION_EVENT_ICON);
			application.sessionReminderEventIdentifier = intent.getStringExtra(Constants.NOTIFICATION_SESSION_EVENT_IDENTIFIER);
			application.sessionReminderUuid = uuid;
			Intent open = new Intent(context, MainActivity.class);
			// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses
			// a MainActivity already on top.
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(open);
		} else if (Constants.NOTIFICATION_CLOSE_SESSION.equals(action)) {
			notificationManager.cancel(notificationId);
		}
	}

	private void showNotification(Context context, Intent alarm, NotificationManager notificationManager, int notificationId) {
		Intent open = new Intent(context, SessionReminderReceiver.class);
		open.putExtras(alarm);
		open.setAction(Constants.NOTIFICATION_OPEN_SESSION);
		// Open and close share the request code but differ in action, so they stay two separate
		// PendingIntents; with FLAG_UPDATE_CURRENT a later reminder for the same session updates
		// them instead of adding new ones.
		PendingIntent openIntent = PendingIntent.getBroadcast(context, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent close = new Intent(context, SessionReminderReceiver.class);
		close.putExtras(alarm);
		close.setAction(Constants.NOTIFICATION_CLOSE_SESSION);
		PendingIntent closeIntent = PendingIntent.getBroadcast(context, notificationId, close, PendingIntent.FLAG_UPDATE_CURRENT);

		// Swiping the notification away fires the close action, which cancels it by the same id;
		// DEFAULT_ALL uses the system's default sound, vibration and light.
		Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(alarm.getStringExtra(Constants.NOTIFICATION_SESSION_EVENT_NAME))
				.setContentText(alarm.getStringExtra(Constants.NOTIFICATION_SESSION_NAME))
				.setSmallIcon(ApplicationManager.getApplicationIconInt())
				.setContentIntent(openIntent)
				.setDeleteIntent(closeIntent)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.build();
		notificationManager.notify(notificationId, notification);
	}
}
