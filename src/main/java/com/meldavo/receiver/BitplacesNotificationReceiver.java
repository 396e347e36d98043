/*
 * Handles three broadcast actions for a Bitplaces message, each carrying the content, foreign id
 * and message id as extras. The show action posts a notification whose tap and "view" button send
 * the open action back to this receiver, and whose "dismiss" button sends the cancel action. The
 * message id, cast to int, is the notification id, so open and cancel remove the same
 * notification. Open forwards the content as an in-app broadcast when an activity is visible;
 * otherwise it puts the content on the application object and launches MainActivity. The context
 * and NotificationManager fields are reset on each onReceive, and the helper methods use them.
 */
package com.meldavo.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.Utils;

public class BitplacesNotificationReceiver extends BroadcastReceiver {

	Context context;

	NotificationManager notificationManager;

	String eventName;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String action = intent.getAction();

		String bitplaceContent = intent.getStringExtra("bitplace_notification_content");

		String bitplaceForeignID = intent.getStringExtra("bitplace_notification_foreign_id");

		// Defaults to 0 when the extra is missing, so such notifications all share id 0.
		long bitplaceMessageID = intent.getLongExtra("bitplace_notification_message_id", 0);

		if (action.equals("bitplace_notification_show_push")) {

			showBitplacePushNotification(bitplaceContent, bitplaceForeignID, bitplaceMessageID);

		}

		if (action.equals("bitplace_notification_open")) {
			// The explicit cancel below also covers the "view" button, since auto-cancel applies
			// only to a tap on the notification itself.
			openMoreTab(bitplaceContent, bitplaceForeignID);
			// Cancel the notification
			notificationManager.cancel((int) bitplaceMessageID);
		}

		if (action.equals("bitplace_notification_cancel")) {
			// Cancel the notification
			notificationManager.cancel((int) bitplaceMessageID);
		}

	}
	
	private void openMoreTab(String bpContent, String bpForeignID) {
		boolean isActivityVisible = Utils.isAnyActivityVisible(context);

		if (isActivityVisible) {

			// show notification in a custom view
			Intent intent = new Intent("bitplaces_notification_show_dialog");

			intent.putExtra("bitplace_notification_content", bpContent);

			intent.putExtra("bitplace_notification_foreign_id", bpForeignID);

			context.sendBroadcast(intent);

		} else {
			// Kept on the shared application object rather than put in the launch intent.
			MultiEventsApplication.getInstance().BPnotificationContent = bpContent;
			MultiEventsApplication.getInstance().BPnotificationForeignID = bpForeignID;

			Intent intent = new Intent(context, MainActivity.class);
			// NEW_TASK is required when starting an activity from a receiver context; SINGLE_TOP
			// reuses a MainActivity already at the top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Shows a notification for a Bitplaces message.
	 */
	public void showBitplacePushNotification(String bpNotificationContent, String bpNotificationForeignID, long bpNotificationMessageID) {
		Intent intentCancel = new Intent(context, BitplacesNotificationReceiver.class);
		intentCancel.setAction("bitplace_notification_cancel");
		intentCancel.putExtra("bitplace_notification_content", bpNotificationContent);
		intentCancel.putExtra("bitplace_notification_foreign_id", bpNotificationForeignID);
		intentCancel.putExtra("bitplace_notification_message_id", bpNotificationMessageID);
		// The two PendingIntents use different actions, so they stay distinct even if both request
		// codes come from the same millisecond. FLAG_UPDATE_CURRENT refreshes the extras of a
		// matching earlier intent.
		PendingIntent cancelIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent intentOpen = new Intent(context, BitplacesNotificationReceiver.class);
		intentOpen.setAction("bitplace_notification_open");
		intentOpen.putExtra("bitplace_notification_content", bpNotificationContent);
		intentOpen.putExtra("bitplace_notification_foreign_id", bpNotificationForeignID);
		intentOpen.putExtra("bitplace_notification_message_id", bpNotificationMessageID);
		PendingIntent openIntent = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), intentOpen, PendingIntent.FLAG_UPDATE_CURRENT);

		Event event = EventsManager.getInstance().getCurrentEvent();		
		// The title is the NAME column of the current event's selected entry.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(event.getSelectedEvent(context).getAsString(EntityColumns.NAME))
				.setContentText(bpNotificationContent)
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(openIntent)
				.addAction(R.drawable.action_cancel, LocalizationManager.getString("dismiss"), cancelIntent)
				.addAction(R.drawable.action_done, LocalizationManager.getString("view"), openIntent);
		
		Notification notification = builder.build();
		// Auto-cancel removes the notification on a tap of its body; the defaults add sound,
		// vibration and lights.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Send the notification.
		notificationManager.notify((int) bpNotificationMessageID, notification);
	}

}
