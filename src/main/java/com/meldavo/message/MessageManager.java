/*
 * Single shared entry point for writing inbox messages and read marks. Each write goes to
 * MessageQueries and then through messagesChanged. messagesChanged notifies the inbox content
 * observer and sends BROADCAST_MESSAGES_UPDATED, so open lists refresh after every change.
 */
package com.meldavo.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.meldavo.Constants;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.user_database.UserDatabaseHelper;

/**
 * Stores inbox messages and their read state in MESSAGES (through MessageQueries), and tells the
 * inbox and the badges when they change.
 */
public class MessageManager {

    private static MessageManager instance;
    private final Context context;

    private MessageManager(Context context) {
        // Keeps the application context, so the process-wide singleton does not hold on to the
        // Activity or fragment that first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context builds the instance; contexts passed later are ignored.
     */
    public static synchronized MessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageManager(context);
        }
        return instance;
    }

    public void storeMessage(Inboxable message) {
        MessageQueries.getInstance(context).storeMessage(message);
        messagesChanged();
    }

    public void markMessageAsRead(String uuid) {
        MessageQueries.getInstance(context).markMessageAsRead(uuid);
        messagesChanged();
    }

    /**
     * The message links have the form meglink://message/&lt;uuid&gt;; links of any other form
     * name no message.
     */
    public void markMessageAsReadByMeglink(String meglink) {
        if (meglink != null && meglink.startsWith(Constants.MESSAGE_DETAIL_VIEW_MEGLINK)) {
            // Strips the prefix: the constant followed by "abc" marks uuid "abc"; null or any
            // other prefix changes nothing.
            markMessageAsRead(meglink.substring(Constants.MESSAGE_DETAIL_VIEW_MEGLINK.length()));
        }
    }

    public Message getMessage(String uuid) {
        Cursor cursor = MessageQueries.getInstance(context).getMessageCursor(uuid);
        try {
            return cursor.getCount() > 0 ? Message.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private void messagesChanged() {
        UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(UserDatabaseHelper.INBOX_OBSERVER);
        context.sendBroadcast(new Intent(Constants.BROADCAST_MESSAGES_UPDATED));
    }
}
