/*
 * Loads a cursor of messages exchanged with one remote participant, bounded by the given
 * timestamp, and ties change notifications to an observer key derived from that participant. The
 * key is fixed in the constructor, so registerObserver and unregisterObserver always address the
 * same observer slot in UserDatabaseHelper.
 */
package com.meldavo.nativenetworking.messaging.conversation;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.MEGCursorLoader;

import java.util.Date;

public class ConversationLoader extends MEGCursorLoader
{
	private final String remoteParticipant;
	private final Date maxTimestamp;
	private String observerKey;

	public ConversationLoader(Context context, String remoteParticipant , Date maxTimestamp)
	{
		super(context);
		this.remoteParticipant = remoteParticipant;
		this.maxTimestamp = maxTimestamp;
		// The key is the participant id with "conversation" appended, so participant "p42" gives
		// "p42conversation"; register and unregister must build it identically, or the observer
		// could not be removed.
		observerKey = this.remoteParticipant + "conversation";
	}

	@Override
	protected void registerObserver(ContentObserver observer)
	{
		UserDatabaseHelper.getInstance(getContext()).registerContentObserver(observerKey, observer);
	}

	@Override
    public Cursor loadCursor() 
    {
		// Both constructor arguments are passed straight through to the query each time the cursor
		// is loaded.
		return MessageQueries.getInstance(getContext()).getConversationsCursor(remoteParticipant, maxTimestamp);
    }
	
	@Override
	protected void unregisterObserver(ContentObserver observer)
	{
		UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(observerKey, observer);
	}
}
