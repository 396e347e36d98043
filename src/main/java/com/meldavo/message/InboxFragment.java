/*
 * Builds the inbox list from the message query cursor and keeps it current. onResume registers a
 * content observer on the inbox channel and reloads. After that, any notification on that channel
 * calls reload again, until onPause unregisters the observer; MessageManager sends such a
 * notification after every store or read mark. reload copies each cursor row into an InboxRow in
 * the shared rows list, which the adapter reads for drawing and onItemClick reads by position.
 */
package com.meldavo.message;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ApplicationManager;
import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The inbox: one row per chat partner (type 1), meeting message (type 2) or other received message
 * (push, beacon), newest first, unread rows in bold. A tap opens the conversation, the meeting or
 * the message.
 */
public class InboxFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Values of the TYPE column; any other value is handled as a plain received message in reload,
     * onItemClick and the icon choice.
     */
    private static final int TYPE_CONVERSATION = 1;
    private static final int TYPE_MEETING = 2;
    private static final int TYPE_BEACON = 4;

    /**
     * Shared by reload, the adapter and onItemClick; ListView positions index straight into this
     * list, which is only rebuilt inside reload, right before notifyDataSetChanged.
     */
    private final List<InboxRow> rows = new ArrayList<InboxRow>();
    private InboxAdapter adapter;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * onChange and the reload it starts run on that thread.
     */
    private final ContentObserver inboxObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    public InboxFragment() {
        super();
        setLayout(R.layout.inbox_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = (ListView) view.findViewById(R.id.inbox_list);
        TextView empty = (TextView) view.findViewById(R.id.inbox_empty);
        empty.setText(LocalizationManager.getString("empty_inbox_text"));
        list.setEmptyView(empty);
        adapter = new InboxAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getTitle() != null ? getTitle() : LocalizationManager.getString("menu_section_messages_inbox"));
        LoggingUtils.logViewInGA(Constants.INBOX_SCREEN);
        // Registered here and removed in onPause, so the list reloads only while visible; the
        // reload right after covers changes made while paused.
        UserDatabaseHelper.getInstance(getActivity()).registerContentObserver(UserDatabaseHelper.INBOX_OBSERVER, inboxObserver);
        reload();
    }

    @Override
    public void onPause() {
        UserDatabaseHelper.getInstance(getActivity()).unregisterContentObserver(UserDatabaseHelper.INBOX_OBSERVER, inboxObserver);
        super.onPause();
    }

    private void reload() {
        // Skips the reload when there is no activity to query with or no adapter yet, as before
        // onViewCreated has run.
        if (getActivity() == null || adapter == null) {
            return;
        }
        // Rows are rebuilt from scratch in the cursor's order; the finally closes the cursor even
        // if reading a row throws.
        rows.clear();
        Cursor cursor = MessageQueries.getInstance(getActivity()).getInboxMessagesCursor();
        try {
            while (cursor.moveToNext()) {
                InboxRow row = new InboxRow();
                row.uuid = string(cursor, "UUID");
                row.type = cursor.getInt(index(cursor, "TYPE"));
                row.date = cursor.getLong(index(cursor, "DATE"));
                row.read = cursor.getInt(index(cursor, "READ")) == 1;
                row.remoteParticipantUuid = string(cursor, "REMOTE_PARTICIPANT_UUID");
                row.meetingUuid = string(cursor, "MEETING_UUID");
                String text = string(cursor, "TEXT");
                // Conversations and meetings take the title from the joined attendee name. A
                // meeting ignores TEXT and shows a fixed localized notice. Any other type uses its
                // own TITLE, or the application name when that is null.
                if (row.type == TYPE_CONVERSATION) {
                    row.title = string(cursor, "ATTENDEES.FULL_NAME");
                    row.text = text;
                } else if (row.type == TYPE_MEETING) {
                    row.title = string(cursor, "ATTENDEES.FULL_NAME");
                    row.text = LocalizationManager.getString("new_meeting_notification");
                } else {
                    row.title = string(cursor, "TITLE");
                    if (row.title == null) {
                        row.title = String.valueOf(ApplicationManager.getApplicationName(getActivity()));
                    }
                    row.text = text;
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks the column up by its exact name: the joined columns are named "TABLE.COLUMN", which
     * Cursor.getColumnIndex cuts down to "COLUMN".
     */
    private static int index(Cursor cursor, String column) {
        // Linear scan in which the first exact match wins; returns -1 when nothing matches, e.g.
        // asking for "FULL_NAME" when the cursor only holds "ATTENDEES.FULL_NAME".
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }

    private static String string(Cursor cursor, String column) {
        int index = index(cursor, column);
        return index < 0 ? null : cursor.getString(index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InboxRow row = rows.get(position);
        // Only meeting rows are marked read here before their screen opens; the read mark notifies
        // the inbox observer, so the row loses its bold. Other messages open through a meglink
        // ending in their uuid, which MessageDetailViewFragment reads and marks read.
        if (row.type == TYPE_CONVERSATION) {
            FragmentUtils.openConversationScreen(getActivity(), row.remoteParticipantUuid);
        } else if (row.type == TYPE_MEETING) {
            MessageManager.getInstance(getActivity()).markMessageAsRead(row.uuid);
            FragmentUtils.openMeetingDetailViewScreen(getActivity(), row.meetingUuid);
        } else {
            FragmentLauncher.handleMeglink(getActivity(), row.title, Constants.MESSAGE_DETAIL_VIEW_MEGLINK + row.uuid, 0, null);
        }
    }

    private static class InboxRow {
        String uuid;
        int type;
        long date;
        boolean read;
        String title;
        String text;
        String remoteParticipantUuid;
        String meetingUuid;
    }

    private class InboxAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so the icon, the texts and both typefaces are set on
            // every call; a row left bold from an unread message would otherwise stay bold.
            View view = convertView != null ? convertView : View.inflate(getActivity(), R.layout.inbox_list_item, null);
            InboxRow row = rows.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.inbox_item_icon);
            // Icon by type: 1 chat bubble, 2 meetings icon, 4 beacon, anything else push; e.g. a
            // type 3 row gets the push icon.
            icon.setImageResource(row.type == TYPE_CONVERSATION ? R.drawable.nn_incoming_message_bubble
                    : row.type == TYPE_MEETING ? R.drawable.menu_icons_meetings_normal
                    : row.type == TYPE_BEACON ? R.drawable.list_beacon_notification : R.drawable.list_push_notification);
            TextView title = (TextView) view.findViewById(R.id.inbox_item_title);
            title.setText(row.title);
            title.setTypeface(null, row.read ? Typeface.NORMAL : Typeface.BOLD);
            TextView text = (TextView) view.findViewById(R.id.inbox_item_text);
            text.setText(row.text);
            text.setTypeface(null, row.read ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) view.findViewById(R.id.inbox_item_date)).setText(
                    DateTimeUtils.getMediumFormattedDate(getActivity(), row.date));
            return view;
        }
    }
}
