package com.meldavo.beacons;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.utils.Utils;

/**
 * The app's Dalronor bootstrapper: a beacon action becomes an inbox message (type 4) and, while
 * an activity is visible, the app's beacon broadcast (the same extras as the BeaconInside
 * receiver's); otherwise it is parked on the application under the same names and shown as a
 * system notification that opens the app.
 */
public class DalronorBeaconsBootstrapper extends DalronorApplicationBootstrapper {

    private static final int BEACON_MESSAGE_TYPE = 4;

    private final Application application;

    public DalronorBeaconsBootstrapper(Application application) {
        super(application);
        this.application = application;
    }

    /**
     * Called with a beacon's action: its id, the message title and text, and its link.
     */
    public void onBeaconAction(String beaconId, String title, String content, String url) {
        if (!BeaconsManager.getInstance(application).isBeaconMessagesEnabled()) {
            return;
        }
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null && EventsManager.getInstance().getEvents() != null && !EventsManager.getInstance().getEvents().isEmpty()) {
            event = EventsManager.getInstance().getEvents().get(0);
        }
        if (event == null) {
            return;
        }
        Message message = new Message(beaconId, BEACON_MESSAGE_TYPE, System.currentTimeMillis(), null, content, url,
                false, event.getUuid());
        MessageManager.getInstance(application).storeMessage(message);

        if (Utils.isAnyActivityVisible(application)) {
            Intent intent = new Intent("BROADCAST_BEACON_EVENT");
            intent.putExtra("BROADCAST_PARAM_BEACON_ID", beaconId);
            intent.putExtra("BROADCAST_PARAM_MESSAGE_TITLE", title);
            intent.putExtra("BROADCAST_PARAM_MESSAGE_CONTENT", message.getDetailViewMeglink());
            intent.putExtra("BROADCAST_PARAM_MESSAGE_URL", url);
            application.sendBroadcast(intent);
        } else {
            MultiEventsApplication app = MultiEventsApplication.getInstance();
            app.setBeaconNotificationUUID(beaconId);
            app.setBeaconNotificationTitle(title);
            app.setBeaconNotificationContent(message.getDetailViewMeglink());
            app.setBeaconNotificationUri(url);

            Intent open = new Intent(application, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingOpen = PendingIntent.getActivity(application, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(application)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingOpen)
                    .setAutoCancel(true);
            ((NotificationManager) application.getSystemService(Application.NOTIFICATION_SERVICE))
                    .notify(beaconId.hashCode(), builder.build());
        }
    }
}
