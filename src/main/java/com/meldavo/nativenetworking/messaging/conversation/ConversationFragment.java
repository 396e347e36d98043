/*
 * Runs a one-to-one chat screen with a remote attendee. Stored messages come from a
 * ConversationLoader with id 1, queried up to a timestamp taken when the view is created. Live
 * messages arrive through NNMessagingManager and are appended to the adapter, as are messages the
 * user sends. configureConnectionStatus recomputes the send button and the not-connected banner
 * from the network state and the XMPP connection, on every connectivity event and text change. The
 * remote participant has to be set, through the setter or the REMOTE_PARTICIPANT_UUID argument,
 * before onCreate, because the adapter, the loader and the listener registration all dereference
 * it.
 */
package com.meldavo.nativenetworking.messaging.conversation;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.EditTextImeBackListener;
import com.meldavo.widget.MegEditText;

import java.util.Date;

public class ConversationFragment extends NetworkingBaseFragment implements EditTextImeBackListener, View.OnClickListener, TextWatcher, LoaderManager.LoaderCallbacks<Cursor>, NNMessagingManager.OnConversationListener, NNMessagingManager.OnXMPPConnectionListener {
    
    /**
     * Holds the inflated root for the anonymous listeners and the later lifecycle methods; it is
     * not cleared in onDestroyView.
     */
    View view; 

    private ListView lstVwMessages;
    private TextView txtVwNoMessages;
    private MegEditText edtTxtMessageToBeSent;
    private Button btnSendMessage;
    
    private NetworkImageView imgVwIcon;

    private TextView txtRemoteAttendeeFullName;
    private TextView txtRemoteAttendeePosition;
    private TextView txtRemoteAttendeeCompany;
    private TextView notConnectedView;
 
    private Attendee localParticipant;
    private Attendee remoteParticipant;
    
    private ConversationAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter already exists from onCreate, and the list view from onCreateView.
        lstVwMessages.setAdapter(adapter);
        
        populateRemoteAttendeeArea();
        
        configureConnectionStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This overwrites any value passed earlier through setLocalParticipant.
        localParticipant = EventsManager.getInstance().getLoggedAttendee();
        // After re-creation the attendee comes back from the arguments set by FragmentLauncher.
        if (remoteParticipant == null && getArguments() != null) {
            // A participant already given through the setter takes precedence over the argument
            // lookup.
            remoteParticipant = AttendeeQueries.getInstance(getActivity()).retrieveAttendeeWithDetails(getArguments().getString("REMOTE_PARTICIPANT_UUID"));
        }
        // The adapter captures both participants now, so a later setRemoteParticipant does not
        // reach the rows.
        adapter = new ConversationAdapter(getActivity(), localParticipant, remoteParticipant);
        adapter.setImageLoader(getVolley().getImageLoader());
        
        // The first loader gets null args, so onCreateLoader falls back to the current time;
        // onViewCreated then restarts it with an explicit timestamp.
        getLoaderManager().initLoader(1, null, this);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        configureConnectionStatus();

        // Messages appended to the previous view's list are dropped, and the reload below brings
        // back the stored ones.
        adapter.clear();
        
        final Bundle bundle = new Bundle();
        // The cutoff is the moment the view was created, so messages after it have to arrive
        // through the live listener.
        bundle.putLong("time", System.currentTimeMillis());
        
        getLoaderManager().restartLoader(1, bundle, this);

        // These registrations pair with the unregister calls in onDestroyView, keyed by the same
        // remote UUID.
        NNMessagingManager.getInstance(getActivity()).registerRemoteConversationListener(remoteParticipant.getUuid(), this);
        NNMessagingManager.getInstance(getActivity()).registerXMPPConnectionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.messaging_fragment, container, false);
        
        lstVwMessages = (ListView)view.findViewById(R.id.lstVwMessages);
        txtVwNoMessages = (TextView)view.findViewById(R.id.txtVwNoMessages);
        
        txtVwNoMessages.setText(LocalizationManager.getString("no_messages"));
        
        edtTxtMessageToBeSent = (MegEditText)view.findViewById(R.id.edtTxtMessageToBeSent);
        edtTxtMessageToBeSent.addTextChangedListener(this);
        edtTxtMessageToBeSent.setOnEditTextImeBackListener(this);
        edtTxtMessageToBeSent.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the text box hides the attendee header to make room; returning false
                // lets the box still take focus and place the caret.
                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    view.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.GONE);
                }
                return false;
            }
        });
        edtTxtMessageToBeSent.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down shows the header again and consumes the key, so no newline is
                // inserted.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    view.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });
        edtTxtMessageToBeSent.setHint(LocalizationManager.getString("conversation_message_textbox_hint"));
        
        btnSendMessage = (Button)view.findViewById(R.id.btnSendMessage);
        btnSendMessage.setText(LocalizationManager.getString("send"));
        btnSendMessage.setOnClickListener(this);
        
        lstVwMessages.setEmptyView(txtVwNoMessages);

        imgVwIcon = (NetworkImageView)view.findViewById(R.id.image);
        txtRemoteAttendeeFullName = (TextView)view.findViewById(R.id.txtRemoteAttendeeFullName);
        txtRemoteAttendeePosition = (TextView)view.findViewById(R.id.txtRemoteAttendeePosition);
        txtRemoteAttendeeCompany = (TextView)view.findViewById(R.id.txtRemoteAttendeeCompany);
        
        view.findViewById(R.id.layoutRemoteAttendee).setOnClickListener(this);
        view.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);

        notConnectedView = (TextView)view.findViewById(R.id.txt_not_connected);
        
        return view;
    }

    @Override
    public void onDestroyView() {
        
        // View references are released while the fragment instance itself may be kept.
        txtRemoteAttendeeFullName = null;
        txtRemoteAttendeePosition = null;
        txtRemoteAttendeeCompany = null;
        lstVwMessages = null;
        txtVwNoMessages = null;
        edtTxtMessageToBeSent = null;
        btnSendMessage = null;
        imgVwIcon = null;
        
        // Listeners are removed before super.onDestroyView, so no live message or connection
        // callback reaches the released views.
        NNMessagingManager.getInstance(getActivity()).unRegisterRemoteConversationListener(remoteParticipant.getUuid(), this);
        NNMessagingManager.getInstance(getActivity()).unRegisterXMPPConnectionListener(this);
        
        getLoaderManager().destroyLoader(1);

        super.onDestroyView();
        
        // The adapter is emptied only after the view is torn down, so a later view starts from an
        // empty list.
        adapter.clear();
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        getActivity().setTitle(LocalizationManager.getString("screen_title_conversation"));
        view.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // The field is null after onDestroyView, so the keyboard is only hidden while a view
        // exists.
        if(edtTxtMessageToBeSent!=null) {
            Utils.hideKeyBoard(getActivity(), edtTxtMessageToBeSent.getWindowToken());
            view.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void handleNetworkStateChange(boolean previousStateOnline, boolean currentStateOnline) {
        super.handleNetworkStateChange(previousStateOnline, currentStateOnline);
        configureConnectionStatus();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        addHomeMenuItem(menu);
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires onTextChanged, which reruns configureConnectionStatus and
        // disables the button because the text is now empty.
        if(v == btnSendMessage) {
            sendMessage();
            edtTxtMessageToBeSent.setText("");
        } else if(v.getId() == R.id.layoutRemoteAttendee) {
            // The flag stops an endless chain of screens: the detail screen opened from here is
            // marked avoidLoop, and if this conversation itself carries the flag, a tap on the
            // header pops back to the screen below instead of stacking another one.
            boolean shouldAvoidLoop = getParameters().getBoolean("avoidLoop", false);
            if(!shouldAvoidLoop) {
                final String attendeeUuid = remoteParticipant.getUuid();
                final String meglink = "meglink://attendees/"+attendeeUuid;
                BaseFragment fragment = FragmentUtils.openAttendeesDetailViewScreen(getActivity(), meglink);
                fragment.getParameters().putBoolean("avoidLoop", true);
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit, including the clearing after a send, hides the header and re-evaluates the
        // send button.
        view.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.GONE);
        configureConnectionStatus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onImeBack(MegEditText editText, String text) {
        view.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
    }
    

    @Override
    public void onXMPPConnected() {
        configureConnectionStatus();
    }

    @Override
    public void onXMPPDisconnected(Exception error) {
        configureConnectionStatus();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The time is rounded down to whole seconds, e.g. 12345 ms becomes 12000 ms, before
        // building the loader's cutoff date.
        long time = args!=null ? args.getLong("time") : System.currentTimeMillis();
        
        final long t = (time/1000)*1000;
        
        return new ConversationLoader(getActivity(), remoteParticipant.getUuid(), new Date(t));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.setCursor(cursor);
        adapter.notifyDataSetChanged();
        
        // Reading is recorded after each load so that the stored messages now shown count as read.
        markAllMessagesAsRead();
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onConversationReceived(String remoteParticipantUuid, NetworkingMessage conversation) {
        // The live message goes after the cursor rows in the adapter; it is not merged into the
        // cursor.
        adapter.addItem(conversation);
        adapter.notifyDataSetChanged();
        
        markAllMessagesAsRead();
    }

    private void populateRemoteAttendeeArea() {
        final Attendee remoteAttendee = remoteParticipant;

        final String imageUrl = remoteAttendee.getTableImageUrl();
        
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), imgVwIcon, remoteAttendee.getInitials(), imageUrl, 19);

        txtRemoteAttendeeFullName.setText(remoteAttendee.getFullName());
        txtRemoteAttendeePosition.setText(remoteAttendee.getPosition());
        txtRemoteAttendeeCompany.setText(remoteAttendee.getCompany());
    }
    
    private void configureConnectionStatus() {
        // Three separate flags are read: the device network, the XMPP connection, and whether it
        // is authenticated.
        boolean isNetworkConnected = NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online;
        
        boolean isXMPPConnected = NNMessagingManager.getInstance(getActivity()).isConnected();
        boolean isXMPPAuthenticated = NNMessagingManager.getInstance(getActivity()).isConnectedAndAuthenticated();
        
        // For example, a box holding only spaces trims to length 0, so the button stays disabled
        // even when authenticated.
        boolean isBtnSendMessageEnabled = isXMPPAuthenticated && edtTxtMessageToBeSent.getText().toString().trim().length() > 0;
        
        // This needs a live view and a non-null text box, so it is only valid between onCreateView
        // and onDestroyView.
        final View layoutNotConnected = getView().findViewById(R.id.layout_not_connected);
        
        btnSendMessage.setEnabled(isBtnSendMessageEnabled);
        
        // The banner is hidden only when the network is online and the server session is
        // authenticated.
        final int visibility = isNetworkConnected && isXMPPAuthenticated ? View.GONE : View.VISIBLE;
        notConnectedView.setVisibility(visibility);
        layoutNotConnected.setVisibility(visibility);
        
        // The text checks the no-network case first, then the server cases; a connection that is
        // up but not authenticated shows the same server message.
        if(!isNetworkConnected) {
            notConnectedView.setText(LocalizationManager.getString("no_internet_connection"));
        } else if (!isXMPPConnected) {
            notConnectedView.setText(LocalizationManager.getString("no_connection_to_message_server_bar_title"));
        } else if (!isXMPPAuthenticated) {
            notConnectedView.setText(LocalizationManager.getString("no_connection_to_message_server_bar_title"));
        }
    }
    
    private void sendMessage() {
        // The text is trimmed, so leading and trailing spaces are never sent.
        final String text = edtTxtMessageToBeSent.getText().toString().trim();
        
        final NetworkingMessage conversation = new NetworkingMessage();
        conversation.setText(text);
        conversation.setRemoteParticipantUuid(remoteParticipant.getUuid());
        conversation.setDateTime(new Date());
        // A new outgoing message starts as unsent but already read, as the local user wrote it.
        conversation.setIncoming(false);
        conversation.setSent(false);
        conversation.setRead(true);
        
        // The message is shown at once from the in-memory list, before sendConversation is called.
        adapter.addItem(conversation);
        adapter.notifyDataSetChanged();
        
        // Scrolls to the last row, which is the message just appended.
        lstVwMessages.smoothScrollToPosition(adapter.getCount()-1);
        
        NNMessagingManager.getInstance(getActivity()).sendConversation(getActivity(), conversation);
    }
    
    private void markAllMessagesAsRead() {
        final Activity activity = getActivity();
        if(activity!=null && remoteParticipant!=null) {
            // The database write runs off the UI thread, using the activity captured above, so a
            // later detach does not affect it.
            new Thread() {
                public void run() {
                    MessageQueries.getInstance(activity).markAllConversationsAsRead(remoteParticipant.getUuid());
                }
            }.start();
        }
    }
    
    public void setLocalParticipant(Attendee localParticipant) {
        this.localParticipant = localParticipant;
    }
    
    /**
     * This only takes effect when it is called before onCreate, where the adapter and the loader
     * read the field.
     */
    public void setRemoteParticipant(Attendee remoteParticipant) {
        this.remoteParticipant = remoteParticipant;
    }
    
    public Attendee getRemoteParticipant() {
        return remoteParticipant;
    }
    
    @Override
    public void onDrawerClosed(View drawerView) {
        // The conversation title is restored only when this screen is visible.
        if(isVisible()) {
            getActivity().setTitle(LocalizationManager.getString("screen_title_conversation"));
        }
    }
    
    @Override
    public void onDrawerOpened(View drawerView) {
        if(getActivity()!=null) {
        	// While the drawer is open, the event's display name replaces the screen title.
        	getActivity().setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
        }
        // Opening the drawer hides the keyboard and brings the attendee header back.
        if(isVisible() && edtTxtMessageToBeSent!=null) {
            Utils.hideKeyBoard(getActivity(), edtTxtMessageToBeSent.getWindowToken());
            view.findViewById(R.id.layoutRemoteAttendee).setVisibility(View.VISIBLE);
        }
    }
}
