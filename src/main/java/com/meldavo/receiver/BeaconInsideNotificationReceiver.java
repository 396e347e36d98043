package com.meldavo.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.beaconinside.androidsdk.utils.ActionReceiver;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.utils.Utils;

import java.util.Calendar;

/**
 * Custom action receiver that is called by the BeaconInside SDK on beacon actions.
 */
public class BeaconInsideNotificationReceiver implements ActionReceiver{

	Context context;

	String beaconContent;

	String beaconUri;

	String beaconUUID;

	Message message;

	/**
	 * The stored context is used for visibility checks, message storage and broadcasts.
	 */
	public BeaconInsideNotificationReceiver(Context context) {
		super();
		this.context = context;

	}

	@Override
	public void onAction(String action, int i, Bundle data) {


		if (data != null){

			beaconContent = data.getString("text");

			beaconUri = data.getString("target_url");

			beaconUUID = data.getString("campaignId");

			// All three extras must be non-empty; otherwise the action is ignored and nothing is
			// stored.
			if ( !TextUtils.isEmpty(beaconContent) &&!TextUtils.isEmpty(beaconUri) && !TextUtils.isEmpty(beaconUUID) ){

				createMegMessage(context, beaconContent, beaconUri, beaconUUID);

				//show notification in a custom view
				openBeaconUri();
			}
		}
	}

	private void openBeaconUri(){

		boolean isActivityVisible = Utils.isAnyActivityVisible(context);

		// The message field is set only when createMegMessage found an event. It keeps its value
		// across calls on this receiver.
		if(isActivityVisible && message != null)
		{
			// Only sent while an activity is visible, so a screen already on display can show the
			// beacon content in its own view.
			Intent intent = new Intent("BROADCAST_BEACON_EVENT");

			intent.putExtra("BROADCAST_PARAM_BEACON_ID", beaconUUID);

			intent.putExtra("BROADCAST_PARAM_MESSAGE_TITLE", ApplicationManager
					.getApplicationName(context));

			intent.putExtra("BROADCAST_PARAM_MESSAGE_CONTENT",
					message.getDetailViewMeglink());

			intent.putExtra("BROADCAST_PARAM_MESSAGE_URL", beaconUri);

			context.sendBroadcast(intent);

		}
	}

	private void createMegMessage(Context context, String beaconContent,
								  String beaconUri, String beaconUuid){

		//We need an event in order to store a message
		//The Beacon id is not specific to an event.
		Event currentEvent = null;

		// Beacon messages are stored under the first event in the list, since the beacon id is not
		// tied to an event.
		if (EventsManager.getInstance().getEvents()!=null && !EventsManager.getInstance().getEvents().isEmpty()) {
			currentEvent = EventsManager.getInstance().getEvents().get(0);

			if (currentEvent != null) {

				// Create the message
				Message beaconMessage = new Message(
						beaconUuid,
						4, // beacon message type
						Calendar.getInstance().getTimeInMillis(), // timestamp
						null, // author ID
						beaconContent,
						beaconUri,
						false, // isRead
						currentEvent.getUuid());

				// Store the message in the database
				MessageManager.getInstance(context).storeMessage(beaconMessage);

				message = beaconMessage;
			}
		}
	}
}
