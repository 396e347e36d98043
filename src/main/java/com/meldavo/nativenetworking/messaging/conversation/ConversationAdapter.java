/*
 * Backs the conversation list with two sources in a fixed order: first the rows of a database
 * cursor, then messages held in an in-memory list (sent locally or received live). Each position
 * is mapped to one of them by getConversationItem. Each row picks the incoming or outgoing layout
 * and the matching participant, and shows that participant's image or initials, the text, and a
 * date header on every third position. clear() empties both sources, so a new cursor has to be set
 * before stored messages show again.
 */
package com.meldavo.nativenetworking.messaging.conversation;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class ConversationAdapter extends BaseAdapter {
    /**
     * View type values have to stay in the range 0 to getViewTypeCount()-1 for ListView recycling.
     */
    private static final int OUTGOING_MESSAGE = 0;

    private static final int INCOMING_MESSAGE = 1;

    /**
     * A date header appears on positions 0, 3, 6 and so on, counted over the combined list.
     */
    private static final int MESSAGES_NO_FOR_DATE_REPETITION = 3;
    
    private Cursor cursor;
    private LinkedList<NetworkingMessage> list;
    /**
     * One object is refilled for every cursor row, so an item returned for a cursor position is
     * overwritten by the next lookup and must not be kept.
     */
    private NetworkingMessage reusableConversationObject;
    private ImageLoader imageLoader;
    private Attendee localParticipant;
    private Attendee remoteParticipant;
    private SimpleDateFormat dateFormatOnlyTime = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Used only to compare calendar days as strings, e.g. "today" versus the message's day, in the
     * default time zone.
     */
    private SimpleDateFormat dateFormatNoTime = new SimpleDateFormat("yyyyMMdd");

    /**
     * The participant references are kept as given and decide whose image and initials appear on
     * each side.
     */
    public ConversationAdapter(Context context, Attendee localParticipant, Attendee remoteParticipant) {
        this.localParticipant = localParticipant;
        this.remoteParticipant = remoteParticipant;
        
        reusableConversationObject = new NetworkingMessage();
        list = new LinkedList<NetworkingMessage>();
    }

    @Override
    public int getItemViewType(int position) {
        NetworkingMessage item = getItem(position);
        
        return item.isIncoming() ? INCOMING_MESSAGE : OUTGOING_MESSAGE;
    }
    
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getCount() {
        // For example, 5 cursor rows plus 2 appended messages gives 7 rows.
        int count = getCursorCount() + list.size();
        return count;
    }

    @Override
    public NetworkingMessage getItem(int position) {
        return getConversationItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are inserted before them.
        return position;
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        final Context context = parent.getContext();
        final NetworkingMessage conversation = getConversationItem(position);
        
        final Attendee sender;
        
        final int layoutId;
        if (conversation.isIncoming()) {
            layoutId = R.layout.nn_list_item_incoming_message;
            sender = remoteParticipant;
        } else {
            layoutId = R.layout.nn_list_item_outgoing_message;
            sender = localParticipant;
        }
        
        final View view;
        // The tag is keyed by the layout id. A recycled view made from the other layout has no tag
        // under this key, so it is inflated anew rather than reused with the wrong layout.
        if (convert == null || convert.getTag(layoutId) == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutId, parent, false);
            view.setTag(layoutId, conversation.isIncoming());
        } else {
            view = convert;
        }
        
        TextView txtVwDate = (TextView)view.findViewById(R.id.txtVwDate);
        TextView txtVwMessage = (TextView)view.findViewById(R.id.txtVwMessage);
        NetworkImageView imgVwIcon = (NetworkImageView)view.findViewById(R.id.image);

        // set up table image
        final String imageUrl = sender.getTableImageUrl();
        
        Utils.setupItemImageUrlWithPlaceHolder(imageLoader, imgVwIcon, sender.getInitials(), imageUrl, 19);
        
        // For example, position 4 gives 4 % 3 = 1, so the header is hidden; position 6 gives 0, so
        // it is shown.
        if (position % MESSAGES_NO_FOR_DATE_REPETITION == 0) {
            txtVwDate.setVisibility(View.VISIBLE);
            // A message from the current day shows the localized "today" word plus HH:mm; any
            // other day shows the full dd/MM/yyyy HH:mm.
            if (dateFormatNoTime.format(new Date()).equals(dateFormatNoTime.format(conversation.getDateTime()))) {
                txtVwDate.setText(String.format("%s %s", LocalizationManager.getString("today"), dateFormatOnlyTime.format(conversation.getDateTime())));
            } else {
                txtVwDate.setText(dateFormatWithTime.format(conversation.getDateTime()));
            }
        } else {
            txtVwDate.setVisibility(View.GONE);
        }
        
        txtVwMessage.setText(conversation.getText());

        return view;
    }

    public NetworkingMessage getConversationItem(int position) {
        final NetworkingMessage item;
        // With 5 cursor rows, position 3 comes from the cursor, while position 6 maps to
        // list.get(6 - 5), the second appended message.
        if(getCursorCount() > position) {
            cursor.moveToPosition(position);
            reusableConversationObject.initFromCursor(cursor);
            item = reusableConversationObject;
        } else {
            item = list.get(position-getCursorCount());
        }
        return item;
    }

    public void addItem(NetworkingMessage conversation) {
        list.add(conversation);
    }
    
    public void clear() {
        list.clear();
        // Only the reference is dropped; the cursor itself is left as is.
        cursor = null;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
    
    private int getCursorCount() {
        // A null or closed cursor counts as zero rows, so counting and lookups never touch a
        // closed cursor.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }
}
