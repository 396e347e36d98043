/*
 * Turns each non-empty push message into a stored inbox message and then surfaces it, either as a
 * broadcast to the visible app or as a system notification whose tap opens MainActivity. In the
 * notification case MainActivity finds the text and meglink on the application object. The message
 * is stored before either path is taken.
 */
package com.meldavo.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.utils.Utils;

import java.util.UUID;

/**
 * A received push message (extras "message" and, optionally, "meglink") goes into the inbox as a
 * type 3 message. While an activity is visible it is broadcast as BROADCAST_PUSH_NOTIFICATION
 * (message text and the message's meglink, for MegDialogManager.showPushNotificationDialog);
 * otherwise it is parked on the application for MainActivity and shown as a system notification
 * that opens it.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

    public static final String BROADCAST_PUSH_NOTIFICATION = "BROADCAST_PUSH_NOTIFICATION";
    private static final int PUSH_MESSAGE_TYPE = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra("message");
        // Pushes without text are dropped entirely and never stored.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Event event = EventsManager.getInstance().getCurrentEvent();
        // With no current event the message is attached to the first known event; with no events
        // at all its event uuid is null.
        if (event == null && EventsManager.getInstance().getEvents() != null && !EventsManager.getInstance().getEvents().isEmpty()) {
            event = EventsManager.getInstance().getEvents().get(0);
        }
        Message message = new Message(UUID.randomUUID().toString(), PUSH_MESSAGE_TYPE, System.currentTimeMillis(), null,
                text, intent.getStringExtra("meglink"), false, event != null ? event.getUuid() : null);
        MessageManager.getInstance(context).storeMessage(message);

        if (Utils.isAnyActivityVisible(context)) {
            Intent broadcast = new Intent(BROADCAST_PUSH_NOTIFICATION);
            broadcast.putExtra("BROADCAST_PARAM_MESSAGE_CONTENT", text);
            broadcast.putExtra("BROADCAST_PARAM_MESSAGE_URL", message.getDetailViewMeglink());
            context.sendBroadcast(broadcast);
        } else {
            // Left on the application for MainActivity to pick up when opened; a later push
            // overwrites one not yet read.
            MultiEventsApplication.getInstance().pushNotificationMessage = text;
            MultiEventsApplication.getInstance().pushNotificationMeglink = message.getDetailViewMeglink();
            Intent open = new Intent(context, MainActivity.class);
            // SINGLE_TOP lets a MainActivity already on top receive the intent instead of a new
            // copy being created.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingOpen = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so every push
            // notification shares one PendingIntent; the notification id is the hash of the random
            // message uuid, so successive pushes normally appear as separate notifications.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(ApplicationManager.getApplicationName(context))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingOpen)
                    .setAutoCancel(true);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(message.getUuid().hashCode(), builder.build());
        }
    }
}
