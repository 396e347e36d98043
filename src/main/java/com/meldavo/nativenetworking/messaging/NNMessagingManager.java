/*
 * Keeps one Smack XMPP connection for attendee-to-attendee chat and meeting messages, and bridges
 * it to the local message and meeting store. Outgoing text is first stored as an unsent message;
 * sendPendingConversationBlocking then pushes the stored rows over the connection once it is
 * authenticated. Incoming stanzas reach processMessage(Chat, Message) either from Chat listeners
 * or, for archived, forwarded or non-chat messages, from processPacket. That method reads the
 * custom extension elements into Attendee, Meeting and NetworkingMessage records and stores them.
 * Connecting runs on a worker thread started by connectToMessagingServer, and every retry and
 * listener callback is posted to a main-looper Handler. The shared state is the connection, the
 * chat cache and two busy flags.
 */
package com.meldavo.nativenetworking.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.Constants;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jxmpp.jid.JidWithLocalpart;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * One instance serves as the connection, chat-manager, chat-message and stanza listener, so all
 * Smack callbacks land in the methods of this object.
 */
public class NNMessagingManager implements ConnectionListener,
		ChatManagerListener, ChatMessageListener, MessageListener,
		StanzaListener, ExceptionCallback {

	/**
	 * Namespace of every custom child element this class writes; when an incoming message carries
	 * none in it, processMessage and processMeetingMessage look the same element names up under
	 * jabber:client instead.
	 */
	private static String MEG_XMPP_EXTENSIONS_NAMESPACE = "http://meg-xmpp-extensions";
	private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO = "message_info";
	/**
	 * Holds whole seconds: the sender divides milliseconds by 1000 and the reader appends "000".
	 */
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT = "date_sent";
	private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE = "sender_attendee";
	private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE = "recipient_attendee";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_UUID = "uuid";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_LABEL = "label";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_URL = "url";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_TITLE = "title";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME = "full_name";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME = "first_name";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME = "last_name";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY = "company";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_POSITION = "position";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL = "table_image_url";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_TAGS = "tags";
	/**
	 * An incoming message with this element is routed to processMeetingMessage instead of
	 * processConversationMessage.
	 */
	private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING = "meeting";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_END_TIME = "end_time";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_START_TIME = "start_time";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_INITIATOR_UUID = "initiator_uuid";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_INVITEE_UUID = "invitee_uuid";
	private static String MEG_XMPP_EXTENSIONS_ELEMENT_STATUS = "status";

	/**
	 * Filled lazily by getInstance and set back to null by destroy, so the next getInstance call
	 * builds a new manager.
	 */
	private static NNMessagingManager instance = null;

	/**
	 * Built once by ConnectAndLoginToXMPPServerTask on a worker thread and reused for reconnects;
	 * set to null when connect or login throws, so the next attempt builds a fresh configuration.
	 */
	private AbstractXMPPConnection connection;
	/**
	 * Keyed by full Jabber id "uuid@host". Cleared after each successful login so getChatChannel
	 * recreates chats from the current connection's ChatManager.
	 */
	private HashMap<String, Chat> chatMap;

	private Context context;
	/**
	 * Bound to the main looper: connect retries, listener callbacks and destroy's cleanup all run
	 * on the UI thread.
	 */
	private Handler mHandler;

	/**
	 * True from the moment a connect thread is started until its onPostExecute finishes, so
	 * overlapping triggers start only one login attempt.
	 */
	private boolean isConnectingToXMPPServer;
	/**
	 * Set before a flush thread starts and cleared in that runnable's finally block, so an
	 * exception in a flush never blocks later flushes.
	 */
	private boolean isSendingPendingConversations;

	private String xmppServerHost;
	private int xmppServerPort;

	/**
	 * Keyed by the remote attendee uuid, because notifyConversationReceived looks sets up by that
	 * uuid.
	 */
	private Map<String, Set<OnConversationListener>> remoteConversationListenerMap;
	private Set<OnXMPPConnectionListener> xmppConnectionListenerSet;

	/**
	 * Runs the blocking flush on its own thread. The flag is reset even when the flush throws.
	 */
	private Runnable sendPendingConversationsRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				sendPendingConversationBlocking();
			} catch (XmppStringprepException e) {
				e.printStackTrace();
			} finally {
				isSendingPendingConversations = false;
			}
			
		}
	};

	/**
	 * Removes any other queued copies of itself first, so several delayed posts result in one
	 * connect attempt.
	 */
	private Runnable connectToMessagingServerRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(this);
			connectToMessagingServer();
		}
	};

	/**
	 * Cuts the resource part off a full Jabber id, e.g. "abc@host/phone" becomes "abc@host"; an id
	 * without a slash is returned unchanged and null gives null.
	 */
	protected static String getBareJabberId(final String jabberId) {
		String bareJabberId = null;
		if (jabberId != null) {
			bareJabberId = jabberId;
			int slashIndex = bareJabberId.indexOf("/");
			if (slashIndex != -1) {
				bareJabberId = bareJabberId.substring(0, slashIndex);
			}
		}
		return bareJabberId;
	}

	/**
	 * Double-checked creation under the class lock; only the application context is kept, so an
	 * Activity passed in is not retained.
	 */
	public static NNMessagingManager getInstance(Context context) {
		if (NNMessagingManager.instance == null) {
			synchronized (NNMessagingManager.class) {
				if (NNMessagingManager.instance == null) {
					NNMessagingManager.instance = new NNMessagingManager(
							context.getApplicationContext());
				}
			}
		}
		return NNMessagingManager.instance;
	}

	/**
	 * When the session token is reported invalid, the connection is dropped but not destroyed, so
	 * the instance, receiver and listeners stay in place for a later reconnect.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"BROADCAST_SESSION_TOKEN_INVALID"))
				disconnect(false);
		}
	};

	/**
	 * Reads the XMPP host and port once; later getFullJabberId and the connection's host and port
	 * use these cached values. The receiver is registered with Constants.BROADCAST_PERMISSION, so
	 * only senders holding that permission reach it.
	 */
	public NNMessagingManager(Context context) {
		this.context = context.getApplicationContext();
		xmppServerHost = EventsManager.getInstance().getNetworkXmppHost();
		xmppServerPort = EventsManager.getInstance().getNetworkXmppPort();
		chatMap = new HashMap<String, Chat>();
		remoteConversationListenerMap = new HashMap<String, Set<OnConversationListener>>();
		xmppConnectionListenerSet = new HashSet<>();
		mHandler = new Handler(Looper.getMainLooper());
		context.registerReceiver(broadcastReceiver, new IntentFilter(
				"BROADCAST_SESSION_TOKEN_INVALID"), Constants.BROADCAST_PERMISSION, null);

	}

	public boolean isConnectedAndAuthenticated() {
		return (connection != null && connection.isConnected() && connection
				.isAuthenticated());
	}

	public boolean isConnected() {
		return (connection != null && connection.isConnected());
	}

	/**
	 * Needs a logged-in attendee and no connect already running. The state is checked once without
	 * the lock and again inside synchronized(this) together with network availability, so two
	 * racing callers cannot both start a task. The session token serves as the XMPP password.
	 */
	private void connectToMessagingServer() {
		Attendee loggedAttendeeUser = EventsManager.getInstance().getLoggedAttendee();
		if (loggedAttendeeUser != null
				&& !isConnectingToXMPPServer
				&& (connection == null || !connection.isConnected() || !connection
						.isAuthenticated())) {
			synchronized (this) {
				if (!isConnectingToXMPPServer
						&& (connection == null || !connection.isConnected() || !connection
								.isAuthenticated())
						&& NetworkStateManager.getInstance().isConnectedToNetwork(
								context)) {
					isConnectingToXMPPServer = true;
					ConnectAndLoginToXMPPServerTask connectAndLoginToXMPPServerTask = new ConnectAndLoginToXMPPServerTask(
							loggedAttendeeUser.getJabberId(), NativeNetworkingManager.getInstance(
							context).getSessionToken());
					Thread task = new Thread(connectAndLoginToXMPPServerTask);
					task.start();

				}
			}
		}
	}

	/**
	 * Queues an attempt for 5000 ms later. Repeated calls can queue several, but the runnable
	 * removes the rest when the first one runs.
	 */
	public void connectToMessagingServerDelayed() {
		mHandler.postDelayed(connectToMessagingServerRunnable, 5000);
	}

	/**
	 * Drops any queued delayed attempt and posts one to run as soon as the main thread is free.
	 */
	public void connectToMessagingServerImmediate() {
		mHandler.removeCallbacks(connectToMessagingServerRunnable);
		mHandler.post(connectToMessagingServerRunnable);
	}

	/**
	 * With destroy true, destroy runs first. A live authenticated session is closed at once. While
	 * a connect task is still running, the call re-posts itself every 100 ms until the task ends.
	 * In any other state nothing is closed. On those retries destroy runs again, and its null
	 * check keeps the receiver from being unregistered twice.
	 */
	public void disconnect(final boolean destroy) {
		if (destroy) {
			destroy();
		}
		mHandler.removeCallbacks(connectToMessagingServerRunnable);
		if (isConnectedAndAuthenticated()) {
			connection.disconnect();
		} else if (isConnectingToXMPPServer) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					disconnect(destroy);
				}
			}, 100);
		}
	}

	/**
	 * The receiver is unregistered right away. Listeners get onXMPPDisconnected(null), and only
	 * after that, on the main thread, are the singleton and both listener collections cleared.
	 */
	private void destroy() {
		if (broadcastReceiver != null) {
			context.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (xmppConnectionListenerSet != null) {
					for (OnXMPPConnectionListener listener : xmppConnectionListenerSet) {
						listener.onXMPPDisconnected(null);
					}
				}
				instance = null;
				remoteConversationListenerMap.clear();
				xmppConnectionListenerSet.clear();
			}
		});
	}

	/**
	 * Does not send directly: the message is stored as outgoing, unsent and already read, with
	 * type 1, the value processConversationMessage uses for chat text (meeting entries use 2).
	 * Then a flush is requested, which sends it once a session exists.
	 */
	public void sendConversation(Context context,
			NetworkingMessage networkingMessage) {
		networkingMessage.setSent(false);
		networkingMessage.setIncoming(false);
		networkingMessage.setRead(true);
		networkingMessage.setType(1);
		MessageManager.getInstance(context).storeMessage(networkingMessage);
		sendPendingConversationsAsync();
	}

	/**
	 * Uses the message uuid as stanza id, so the receiver's processConversationMessage stores it
	 * under the same uuid. Sender and receiver details travel in the three custom extensions.
	 * Returns false when unauthenticated or when building or sending throws; the caller then
	 * leaves the row pending.
	 */
	public boolean sendConversation(Chat chatChannel,
			Attendee senderAttendee, Attendee receiverAttendee,
			NetworkingMessage networkingMessage) {
		boolean sent = false;
		if (isConnectedAndAuthenticated()) {
			try {
				Message msg = new Message();
				msg.setStanzaId(networkingMessage.getUuid());
				msg.setType(Message.Type.chat);
				msg.setFrom(JidCreate
						.from(getFullJabberId(senderAttendee.getJabberId())));
				msg.setTo(JidCreate.from(getFullJabberId(networkingMessage
						.getRemoteParticipantUuid())));
				msg.setBody(networkingMessage.getText());

				msg.addExtension(createMessageInfoPacketExtension(networkingMessage
						.getDate()));
				msg.addExtension(createSenderAttendeePacketExtension(senderAttendee));
				msg.addExtension(createReceiverAttendeePacketExtension(receiverAttendee));

				chatChannel.sendMessage(msg);
				sent = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sent;
	}

	/**
	 * Asks the server for messages since the stored fetch time, which is 0 on the first run. The
	 * new time is saved only after sendStanza returns, so a failed request keeps the old time and
	 * the next login asks again.
	 */
	public void getOldMessages() {

		try {
			SharedPreferences sharedPrefs = ApplicationManager
					.getAppSharedPreferences(context);
			final long XMPPLastFetchTime = sharedPrefs.getLong(
					"SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME",
					0L);
			connection.sendStanza(new XEP313(XMPPLastFetchTime));
			sharedPrefs
					.edit()
					.putLong(
							"SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME",
							System.currentTimeMillis()).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The set is created on first registration; a HashSet ignores duplicate registrations of the
	 * same listener.
	 */
	public void registerRemoteConversationListener(String conversationUuid,
			OnConversationListener conversationListener) {
		Set<OnConversationListener> onConversationListenerSet = remoteConversationListenerMap
				.get(conversationUuid);
		if (onConversationListenerSet == null) {
			onConversationListenerSet = new HashSet<>();
			remoteConversationListenerMap.put(conversationUuid,
					onConversationListenerSet);
		}
		onConversationListenerSet.add(conversationListener);
	}

	/**
	 * An unknown uuid is ignored. An emptied set stays in the map, and notifyConversationReceived
	 * skips it because its size is 0.
	 */
	public void unRegisterRemoteConversationListener(String conversationUuid,
			OnConversationListener conversationListener) {
		Set<OnConversationListener> onConversationListenerSet = remoteConversationListenerMap
				.get(conversationUuid);
		if (onConversationListenerSet != null) {
			onConversationListenerSet.remove(conversationListener);
		}
	}

	public void registerXMPPConnectionListener(
			OnXMPPConnectionListener xmppConnectionListener) {
		xmppConnectionListenerSet.add(xmppConnectionListener);
	}

	public void unRegisterXMPPConnectionListener(
			OnXMPPConnectionListener xmppConnectionListener) {
		xmppConnectionListenerSet.remove(xmppConnectionListener);
	}

	/**
	 * Returns the cached chat for the remote attendee or creates one with this object as its
	 * message listener. When there is no connection and nothing is cached, the result is null.
	 */
	public Chat getChatChannel(String remoteAttendeeUuid) throws XmppStringprepException {
		final String remoteJabberId = getFullJabberId(remoteAttendeeUuid);
		Chat chat = chatMap.get(remoteJabberId);
		if (chat == null && connection != null) {
			ChatManager chatManager = ChatManager.getInstanceFor(connection);
			chat = chatManager.createChat((JidWithLocalpart) JidCreate.from(remoteJabberId), this);
			chatMap.put(remoteJabberId, chat);
		}
		return chat;
	}


	protected String getFullJabberId(String jabberId) {
		return xmppServerHost != null && jabberId != null ? String.format(
				"%s@%s", jabberId, xmppServerHost) : null;
	}

	/**
	 * Integer division drops the milliseconds: a date of 1234567 ms is sent as "1234".
	 */
	private ExtensionElement createMessageInfoPacketExtension(
			long messageSentDateInMillis) {
		DefaultExtensionElement messageInfoPacketExtension = new DefaultExtensionElement(
				MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO,
				MEG_XMPP_EXTENSIONS_NAMESPACE);
		messageInfoPacketExtension.setValue(
				MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT,
				String.valueOf(messageSentDateInMillis / 1000));
		return messageInfoPacketExtension;
	}

	private ExtensionElement createSenderAttendeePacketExtension(
			Attendee senderAttendee) {
		DefaultExtensionElement senderAttendeePacketExtension = new DefaultExtensionElement(
				MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE,
				MEG_XMPP_EXTENSIONS_NAMESPACE);
		createAttendeePacketExtension(senderAttendeePacketExtension,
				senderAttendee);
		return senderAttendeePacketExtension;
	}

	private ExtensionElement createReceiverAttendeePacketExtension(
			Attendee receiverAttendee) {
		DefaultExtensionElement receiverAttendeePacketExtension = new DefaultExtensionElement(
				MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE,
				MEG_XMPP_EXTENSIONS_NAMESPACE);
		createAttendeePacketExtension(receiverAttendeePacketExtension,
				receiverAttendee);
		return receiverAttendeePacketExtension;
	}

	/**
	 * Writes each Attendee field as a child value; null or empty fields are left out, so the
	 * reader gets no value for them.
	 */
	private static ExtensionElement createAttendeePacketExtension(
			DefaultExtensionElement attendeePacketExtension, Attendee attendee) {
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_UUID, attendee.getUuid());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_URL, attendee.getUrl());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_TITLE, attendee.getTitle());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME, attendee.getFullName());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME, attendee.getFirstName());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME, attendee.getLastName());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY, attendee.getCompany());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_TAGS, attendee.getTags());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_POSITION, attendee.getPosition());
		addPacketInformation(attendeePacketExtension,
				MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL,
				attendee.getTableImageUrl());
		return attendeePacketExtension;
	}

	private static void addPacketInformation(
			DefaultExtensionElement extension, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			extension.setValue(key, value);
		}
	}

	/**
	 * Turns seconds back into milliseconds by appending "000", e.g. "1234" becomes 1234000. A time
	 * later than now is clamped to now. A missing or unparsable value leaves 0.
	 */
	private long getMessageDateSentFromMessageInfoPacketExtension(
			DefaultExtensionElement messageInfoPacketExtension) {
		long messageSentDate = 0;
		final String messageSentDateInSecondsString = messageInfoPacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT);
		if (!TextUtils.isEmpty(messageSentDateInSecondsString)) {
			try {
				messageSentDate = Long
						.parseLong(messageSentDateInSecondsString + "000");
				if (messageSentDate > System.currentTimeMillis()) {
					messageSentDate = System.currentTimeMillis();
				}
			} catch (Exception e) {
			}
		}
		return messageSentDate;
	}

	/**
	 * Reverse of createAttendeePacketExtension: fields the sender left out are passed to the
	 * Attendee constructor as whatever getValue returns for an absent name.
	 */
	private Attendee createAttendeeFromAttendeePacketExtension(
			DefaultExtensionElement attendeePacketExtension) {
		final String uuid = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_UUID);
		final String url = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_URL);
		final String title = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TITLE);
		final String fullName = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME);
		final String firstName = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME);
		final String lastName = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME);
		final String company = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY);
		final String position = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_POSITION);
		final String tableImageUrl = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL);
		final String tags = attendeePacketExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TAGS);
		Attendee attendee = new Attendee(uuid, title, fullName, firstName,
				lastName, company, position, url, tableImageUrl, tags);
		return attendee;
	}

	/**
	 * Delivery is posted to the main thread, and the listener set is looked up when the post runs,
	 * so listeners registered in the meantime are included.
	 */
	private void notifyConversationReceived(final String remoteAttendeeUuid,
			final NetworkingMessage conversationMessage) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (remoteConversationListenerMap != null) {
					Set<OnConversationListener> onConversationListenerSet = remoteConversationListenerMap
							.get(remoteAttendeeUuid);
					if (onConversationListenerSet != null
							&& onConversationListenerSet.size() > 0) {
						for (OnConversationListener onConversationListener : onConversationListenerSet) {
							onConversationListener.onConversationReceived(
									remoteAttendeeUuid, conversationMessage);
						}
					}
				}
			}
		});
	}

	/**
	 * The state is checked before posting and again when the post runs, so a connection that drops
	 * in between produces no stale onXMPPConnected.
	 */
	private void notifyConnected() {
		if (isConnectedAndAuthenticated()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (xmppConnectionListenerSet != null
							&& isConnectedAndAuthenticated()) {
						for (OnXMPPConnectionListener xmppConnectionListener : xmppConnectionListenerSet) {
							xmppConnectionListener.onXMPPConnected();
						}
					}
				}
			});
		}
	}

	/**
	 * Mirror of notifyConnected: both checks must see no authenticated session before listeners
	 * are told of the disconnect.
	 */
	private void notifyDisConnected(final Exception exception) {
		if (!isConnectedAndAuthenticated()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (xmppConnectionListenerSet != null
							&& !isConnectedAndAuthenticated()) {
						for (OnXMPPConnectionListener xmppConnectionListener : xmppConnectionListenerSet) {
							xmppConnectionListener.onXMPPDisconnected(exception);
						}
					}
				}
			});
		}
	}

	@Override
	public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
		notifyConnected();
	}

	/**
	 * A connection made by Smack itself also cancels any queued manual retry, so the two attempts
	 * do not overlap.
	 */
	@Override
	public void connected(XMPPConnection xmppConnection) {
		mHandler.removeCallbacks(connectToMessagingServerRunnable);
		notifyConnected();
	}

	/**
	 * A normal close schedules no retry; only the error paths below queue a reconnect.
	 */
	@Override
	public void connectionClosed() {
		mHandler.removeCallbacks(connectToMessagingServerRunnable);
		notifyDisConnected(null);
	}

	/**
	 * An abnormal close queues a manual reconnect in 5 s and tells listeners, passing the cause.
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		e.printStackTrace();
		connectToMessagingServerDelayed();
		notifyDisConnected(e);
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionFailed(Exception e) {
		connectToMessagingServerDelayed();
	}

	/**
	 * Cancels the queued manual retry, because Smack's own reconnect has restored the session.
	 */
	@Override
	public void reconnectionSuccessful() {
		mHandler.removeCallbacks(connectToMessagingServerRunnable);
		if (isConnectedAndAuthenticated()) {
			notifyConnected();
		}
	}

	/**
	 * Registered with a null filter, so it sees every stanza. Each Forwarded extension, which
	 * archive results become through the provider added in addExtensionProviders, is handled as
	 * history.
	 */
	@Override
	public void processPacket(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
		if (packet instanceof Message) {
			boolean processedForwarded = false;
			List<ExtensionElement> extensionList = packet.getExtensions();
			for (ExtensionElement extension : extensionList) {
				if (extension instanceof Forwarded) {
					Forwarded forwarded = (Forwarded) extension;
					processForwardedMessageStanza(forwarded
							.getForwardedPacket());
					processedForwarded = true;
				}
			}

			// messages that the ChatManager hands to a Chat (chat/normal from a user JID) are
			// handled in processMessage(Chat, Message)
			Message.Type type = ((Message) packet).getType();
			// For example, a chat stanza from "u@host" goes to its Chat listener, while a headline
			// stanza, or one from a bare domain without a localpart, is handled here with a null
			// chat.
			boolean handledByChat = (type == Message.Type.chat || type == Message.Type.normal)
					&& packet.getFrom() != null && packet.getFrom().asJidWithLocalpartIfPossible() != null;
			if (!processedForwarded && !handledByChat) {
				processMessage(null, (Message) packet);
			}
		}
	}

	@Override
	public void processException(Exception exception) {
		exception.printStackTrace();
	}

	@Override
	public void processMessage(Message message) {
		// chat messages are handled in processMessage(Chat, Message)
	}

	/**
	 * Chats created locally already received this object as listener in getChatChannel, so only
	 * remotely opened chats are hooked up here.
	 */
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		if (!createdLocally) {
			chat.addMessageListener(this);
		}
	}

	/**
	 * Needs message_info, sender_attendee and receiver_attendee in the same namespace; if any is
	 * missing the message is dropped silently. Both attendees are saved before the message is
	 * routed to the meeting or the conversation handler.
	 */
	@Override
	public void processMessage(Chat chat, Message message) {

		String nameSpace = "jabber:client";
		if (message.hasExtension(MEG_XMPP_EXTENSIONS_NAMESPACE)) {
			nameSpace = MEG_XMPP_EXTENSIONS_NAMESPACE;
		}

		DefaultExtensionElement messageInfoPacketExtension = (DefaultExtensionElement) message
				.getExtension(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO,
						nameSpace);
		if (messageInfoPacketExtension != null) {
			long messageSentDate = getMessageDateSentFromMessageInfoPacketExtension(messageInfoPacketExtension);

			DefaultExtensionElement senderAttendeePacketExtension = (DefaultExtensionElement) message
					.getExtension(
							MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE,
							nameSpace);
			if (senderAttendeePacketExtension != null) {
				Attendee senderAttendee = createAttendeeFromAttendeePacketExtension(senderAttendeePacketExtension);
				// Drops a message whose sender element names a uuid other than the localpart of
				// the stanza's from address.
				if (!isFromSenderAttendee(message, senderAttendee)) {
					return;
				}

				DefaultExtensionElement receiverAttendeePacketExtension = (DefaultExtensionElement) message
						.getExtension(
								MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE,
								nameSpace);
				if (receiverAttendeePacketExtension != null) {
					Attendee receiverAttendee = createAttendeeFromAttendeePacketExtension(receiverAttendeePacketExtension);

					// store both participants unless they are already known
					try {
						AttendeeQueries.getInstance(context)
								.insertAttendee(senderAttendee);
					} catch (Exception e) {
					}
					try {
						AttendeeQueries.getInstance(context)
								.insertAttendee(receiverAttendee);
					} catch (Exception e) {
					}

					DefaultExtensionElement meetingExtension = (DefaultExtensionElement) message
							.getExtension(
									MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING,
									nameSpace);
					if (meetingExtension != null) {
						processMeetingMessage(chat, message, messageSentDate,
								senderAttendee, receiverAttendee);
					} else {
						processConversationMessage(chat, message,
								messageSentDate, senderAttendee,
								receiverAttendee);
					}
				}
			}
		}
	}

	/**
	 * A missing from address, or one without a localpart, passes the check. Otherwise the match
	 * ignores case: "ABC@host/r" matches uuid "abc". A null sender uuid never matches.
	 */
	private static boolean isFromSenderAttendee(Message message,
			Attendee senderAttendee) {
		JidWithLocalpart fromJid = message.getFrom() != null ? message
				.getFrom().asJidWithLocalpartIfPossible() : null;
		if (fromJid == null) {
			return true;
		}
		return fromJid.getLocalpart().toString()
				.equalsIgnoreCase(senderAttendee.getUuid());
	}

	/**
	 * start_time and end_time must be decimal seconds; if either is missing or unparsable,
	 * Long.parseLong throws out of this method before anything is stored.
	 */
	public void processMeetingMessage(Chat chat, Message message,
			long messageSentDate, Attendee senderAttendee,
			Attendee receiverAttendee) {
		String nameSpace = "jabber:client";
		if (message.hasExtension(MEG_XMPP_EXTENSIONS_NAMESPACE)) {
			nameSpace = MEG_XMPP_EXTENSIONS_NAMESPACE;
		}

		DefaultExtensionElement meetingExtension = (DefaultExtensionElement) message
				.getExtension(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING,
						nameSpace);
		final String uuid = meetingExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_UUID);
		final String endTimeInSecondsString = meetingExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_END_TIME);
		final String initiatorUuid = meetingExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_INITIATOR_UUID);
		final String startTimeInSecondsString = meetingExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_START_TIME);
		final String inviteeUuid = meetingExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_INVITEE_UUID);
		final String status = meetingExtension
				.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_STATUS);
		StringBuilder locationString = new StringBuilder();
		// Every child whose name contains "location" adds one entry, keyed by the text after its
		// last underscore in upper case. For example, "location_room" = "A1" adds "ROOM:A1 ,", and
		// a plain "location" adds "LOCATION:...".
		for (String name : meetingExtension.getNames()) {
			if (name.contains("location")) {
				String name_without_prefix = name.substring(name
						.lastIndexOf("_") + 1);
				locationString.append(name_without_prefix.toUpperCase());
				locationString.append(":").append(
						meetingExtension.getValue(name));
				locationString.append(" ,");
			}
		}

		// Removes only the final comma, so "ROOM:A1 ," ends up as "ROOM:A1 " with its trailing
		// space.
		if (locationString.length() > 0) {
			locationString.deleteCharAt(locationString.length() - 1);
		}

		String eventUuid = EventsManager.getInstance().getCurrentEvent()
				.getUuid();
		Attendee loggedInAttendee = EventsManager.getInstance()
				.getLoggedAttendee();
		// If the logged-in user is the invitee, the other side initiated the meeting, so the
		// remote uuid is the initiator; otherwise it is the invitee.
		boolean isInitiatedByRemoteAttendee = loggedInAttendee.getUuid().equals(
				inviteeUuid);

		Meeting meeting = new Meeting();
		meeting.setUuid(uuid);
		meeting.setEndDate(Long.parseLong(endTimeInSecondsString) * 1000);
		meeting.setStartDate(Long.parseLong(startTimeInSecondsString) * 1000);
		meeting.setInitiatedByRemoteAttendee(isInitiatedByRemoteAttendee);
		meeting.setRemoteAttendeeUuid(isInitiatedByRemoteAttendee ? initiatorUuid
				: inviteeUuid);
		meeting.setStatus(Meeting.statusToInt(status));
		meeting.setLocation(locationString.toString());

		NetworkingMessage inboxMessage = new NetworkingMessage();
		inboxMessage.setDateTime(new Date(messageSentDate));
		inboxMessage.setEventUuid(eventUuid);
		inboxMessage.setIncoming(true);
		inboxMessage.setRemoteParticipantUuid(meeting.getRemoteAttendeeUuid());
		inboxMessage.setType(2);
		inboxMessage.setMeetingUuid(uuid);
		inboxMessage.setMeetingStatus(meeting.getStatus());

		// The meeting row is written before its inbox entry. Observers of "allMeetings" and of the
		// meeting uuid are notified only after both writes.
		UserDatabaseHelper dbHelper = UserDatabaseHelper
				.getInstance(context);
		MeetingQueries.getInstance(context).insertMeetingRequest(
				meeting.toContentValues());
		MessageManager.getInstance(context).storeMessage(inboxMessage);

		dbHelper.notifyObserversOnUIThread("allMeetings");
		dbHelper.notifyObserversOnUIThread(meeting.getUuid());
		vibrateAndBeep();
		sendMeetingMessageNotificationBroadcast(meeting.getUuid(),
				Meeting.statusToInt(meeting.getStatusString()));
	}

	/**
	 * When the logged-in user is the sender, as with an archived copy of their own message, the
	 * remote side is the receiver and the message is stored as outgoing and read. The stanza id
	 * becomes the message uuid, matching what sendConversation sets.
	 */
	public void processConversationMessage(Chat chat, Message message,
			long messageSentDate, Attendee senderAttendee,
			Attendee receiverAttendee) {
		Attendee loggedInAttendee = EventsManager.getInstance()
				.getLoggedAttendee();
		boolean sentByLoggedAttendee = loggedInAttendee.getUuid().equalsIgnoreCase(
				senderAttendee.getUuid());
		Attendee remoteAttendee = sentByLoggedAttendee ? receiverAttendee : senderAttendee;
		final String remoteJabberId = getFullJabberId(remoteAttendee.getUuid());
		// An incoming live chat is cached only when no chat for that id exists yet, so a locally
		// created one is never replaced.
		if (chat != null && !chatMap.containsKey(remoteJabberId)) {
			chatMap.put(remoteJabberId, chat);
		}

		NetworkingMessage newNetworkingMessage = new NetworkingMessage(
				message.getStanzaId());
		newNetworkingMessage.setDateTime(new Date(messageSentDate));
		newNetworkingMessage.setIncoming(!sentByLoggedAttendee);
		newNetworkingMessage.setRead(sentByLoggedAttendee);
		newNetworkingMessage.setRemoteParticipantUuid(remoteAttendee.getUuid());
		newNetworkingMessage.setSent(true);
		newNetworkingMessage.setText(message.getBody());
		newNetworkingMessage
				.setType(1);

		MessageManager.getInstance(context).storeMessage(newNetworkingMessage);

		// A live chat message triggers listeners, a beep and a broadcast. History arriving with a
		// null chat only notifies the "<uuid>conversation" database observer key.
		if (chat != null) {
			notifyConversationReceived(remoteAttendee.getUuid(),
					newNetworkingMessage);
			vibrateAndBeep();
			sendMessageNotificationBroadcast(remoteAttendee);
		} else {
			final String conversationObserverKey = remoteAttendee.getUuid()
					+ "conversation";
			UserDatabaseHelper.getInstance(context)
					.notifyObserversOnUIThread(conversationObserverKey);
		}
	}

	private void sendMessageNotificationBroadcast(Attendee attendee) {
		Intent intent = new Intent(
				"BROADCAST_MESSAGE_RECEIVED");
		intent.putExtra("BROADCAST_PARAM_RESULT",
				attendee.getUuid());
		context.sendBroadcast(intent);
	}

	private void sendMeetingMessageNotificationBroadcast(String meetingUuid,
			int meetingStatus) {
		Intent intent = new Intent(
				"BROADCAST_NETWORKING_MEETING_RECEIVED");
		intent.putExtra("BROADCAST_PARAM_RESULT",
				meetingUuid);
		intent.putExtra("BROADCAST_SECOND_PARAM_RESULT",
				meetingStatus);
		context.sendBroadcast(intent);
	}

	/**
	 * Double-checked on the flag under the runnable's lock, so concurrent callers start at most
	 * one flush thread.
	 */
	public void sendPendingConversationsAsync() {
		if (!isSendingPendingConversations) {
			synchronized (sendPendingConversationsRunnable) {
				if (!isSendingPendingConversations) {
					isSendingPendingConversations = true;
					Thread thread = new Thread(sendPendingConversationsRunnable);
					thread.start();
				}
			}
		}
	}

	/**
	 * Sends pending rows until a pass sends nothing. Example: rows A, B and C, where C fails. Pass
	 * one sends A and B, so the cursor is re-read; pass two fails on C alone and the loop ends
	 * with C still pending. A lost session triggers a connect and stops at once. One
	 * NetworkingMessage is reused and refilled from each row.
	 */
	public void sendPendingConversationBlocking() throws XmppStringprepException {
		Attendee senderAttendee = EventsManager.getInstance()
				.getLoggedAttendee();
		Cursor pendingMessagesCursor = null;
		boolean sentAny;
		outer:
		do {
			sentAny = false;
			if (!isConnectedAndAuthenticated()) {
				connectToMessagingServer();
				if (pendingMessagesCursor != null) {
					pendingMessagesCursor.close();
				}
				break;
			}

			if (pendingMessagesCursor != null) {
				// The same cursor is re-read, so rows updated as sent in the previous pass are
				// seen as they now stand.
				pendingMessagesCursor.requery();
			} else {
				pendingMessagesCursor = MessageQueries.getInstance(context)
						.getPendingConversations();
			}
			if (pendingMessagesCursor != null
					&& pendingMessagesCursor.moveToFirst()) {
				NetworkingMessage pendingNetworkingMessage = new NetworkingMessage();
				do {
					if (!isConnectedAndAuthenticated()) {
						connectToMessagingServer();
						if (pendingMessagesCursor != null) {
							pendingMessagesCursor.close();
						}
						// Leaves both loops; the cursor was closed just above, and the final
						// isClosed check stops a second close.
						break outer;
					}

					pendingNetworkingMessage
							.initFromCursor(pendingMessagesCursor);
					final String remoteAttendeeUuid = pendingNetworkingMessage
							.getRemoteParticipantUuid();
					Attendee receiverAttendee = AttendeeQueries.getInstance(
							context).getAttendee(remoteAttendeeUuid);
					Chat chatChannel = getChatChannel(remoteAttendeeUuid);
					// a message that could not be sent stays pending for a later attempt
					if (!sendConversation(chatChannel, senderAttendee,
							receiverAttendee, pendingNetworkingMessage)) {
						// The row keeps its unsent state and is tried again on a later pass or
						// flush.
						continue;
					}
					pendingNetworkingMessage.setSent(true);
					MessageQueries.getInstance(context)
							.updateNetworkingMessage(pendingNetworkingMessage);
					sentAny = true;
				} while (pendingMessagesCursor.moveToNext());
			}
		} while (sentAny && pendingMessagesCursor != null
				&& pendingMessagesCursor.moveToFirst());

		if (pendingMessagesCursor != null && !pendingMessagesCursor.isClosed()) {
			pendingMessagesCursor.close();
		}
	}

	private void vibrateAndBeep() {
		// 100 is the loudest volume ToneGenerator accepts on the notification stream.
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500L);
	}

	/**
	 * Only forwarded Message payloads are handled, with a null chat, so they are stored as history
	 * and do not trigger the live-chat beep or broadcast.
	 */
	private void processForwardedMessageStanza(Stanza forwardedPacket) {
		if (forwardedPacket instanceof Message) {
			Message forwardedMessage = (Message) forwardedPacket;
			processMessage(null, forwardedMessage);
		}
	}

	private class ConnectAndLoginToXMPPServerTask implements Runnable {
		String jabberId;
		String password;
		boolean connectionSucceeded;
		boolean loginSucceeded;

		private ConnectAndLoginToXMPPServerTask(String jabberId,
				String password) {
			this.jabberId = jabberId;
			this.password = password;
		}

		/**
		 * The resource id is created once and kept in preferences, so every login uses the same
		 * resource. The chat listener is swapped in after connect and before login. If connect or
		 * login throws, the connection is closed and set to null; onPostExecute then queues a
		 * retry.
		 */
		@Override
		public void run() {
			try {

				SharedPreferences preferences = ApplicationManager
						.getAppSharedPreferences(context);
				String resourceId = preferences.getString("XMPPResourceId",
						null);

				if (TextUtils.isEmpty(resourceId)) {
					resourceId = UUID.randomUUID().toString();
					preferences.edit().putString("XMPPResourceId", resourceId).apply();
				}

				if (connection == null) {

					final String host = EventsManager.getInstance()
							.getNetworkXmppHost();
					// TLS is required, compression is on, and connecting times out after 10 s. The
					// service name is read fresh from EventsManager, while host and port come from
					// the values cached in the constructor.
					XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration
							.builder()
							.setUsernameAndPassword(jabberId, password)
							.setServiceName(JidCreate.domainBareFrom(host))
							.setHost(xmppServerHost).setPort(xmppServerPort)
							.setSecurityMode(
									ConnectionConfiguration.SecurityMode.required)
							.setCompressionEnabled(true)
							.setDebuggerEnabled(false).setConnectTimeout(10000)
							.setResource(resourceId).build();

					XMPPTCPConnection newConnection = new XMPPTCPConnection(config);
					newConnection.addConnectionListener(NNMessagingManager.this);
					newConnection.addAsyncStanzaListener(NNMessagingManager.this, null);
					connection = newConnection;
					addExtensionProviders();
				}


				if (!connection.isConnected()) {
					connection.connect();
				}


				ChatManager chatManager = ChatManager.getInstanceFor(connection);
				// Removing before adding keeps the manager registered only once however many times
				// this task runs on the same connection.
				chatManager.removeChatListener(instance);
				chatManager.addChatListener(instance);

				if (!connection.isAuthenticated()) {
					connection.login(jabberId, password, resourceId);
				}

				try{
					// Runs after login on every successful attempt; its own failure does not count
					// as a failed connection.
					getOldMessages();
				} catch (Exception e){
					e.printStackTrace();
				}
				connectionSucceeded = true;
				loginSucceeded = true;
			} catch (Exception e) {
				System.out
						.println("********** XMPP: Connection or authentication failed! **********");
				e.printStackTrace();
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
			onPostExecute();
		}

		/**
		 * For the "result" element of urn:xmpp:mam:tmp, the parser returns the first nested
		 * extension. An archive result therefore appears on the message as its Forwarded payload,
		 * which processPacket looks for.
		 */
		private void addExtensionProviders() {
			ProviderManager.addExtensionProvider("result", "urn:xmpp:mam:tmp",
					new EmbeddedExtensionProvider<ExtensionElement>() {
						@Override
						protected ExtensionElement createReturnExtension(
								String currentElement, String currentNamespace,
								Map<String, String> map,
								List<? extends ExtensionElement> list) {
							return list.get(0);
						}
					});
		}

		/**
		 * On success the chat cache is emptied and pending messages are flushed; otherwise a retry
		 * is queued in 5 s. The busy flag is cleared last, so connect calls made before that point
		 * are turned away.
		 */
		protected void onPostExecute() {
			if (isConnectedAndAuthenticated()) {
				chatMap.clear();
				sendPendingConversationsAsync();
			} else {
				mHandler.postDelayed(connectToMessagingServerRunnable, 5000);
			}
			isConnectingToXMPPServer = false;
		}
	}

	/**
	 * Called on the main thread with each stored live chat message for the remote uuid the
	 * listener registered under.
	 */
	public interface OnConversationListener {
		void onConversationReceived(String remoteAttendeeUuid,
				NetworkingMessage conversationMessage);
	}

	/**
	 * Both callbacks run on the main thread. Disconnects caused by destroy pass null, while closes
	 * after an error pass the cause.
	 */
	public interface OnXMPPConnectionListener {
		void onXMPPConnected();

		void onXMPPDisconnected(Exception e);
	}
}
