/*
 * Robolectric tests that drive the app's attendee-networking screens through AppDriver (opening
 * the sample event, clicking menu items, showing meglinks) and check each outcome three ways: the
 * views on screen, rows in the app's local database, and the networking server queried over plain
 * HTTP. For chat, a second XMPP account (peer) is logged in through Smack as another attendee. It
 * collects the messages the app sends to it and sends messages carrying the same extension
 * elements the app reads. Most tests first call login or loginAsAnna, which leaves the app on the
 * attendee list with a logged attendee. Chat tests then wait for the app's own XMPP session before
 * connecting the peer. tearDown closes both connections so no session carries over to the next
 * test.
 */
package com.meldavo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.message.InboxFragment;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.meldavo.nativenetworking.login.LoginFragment;
import com.meldavo.nativenetworking.login.ResendCredentialsFragment;
import com.meldavo.nativenetworking.login.SignupFragment;
import com.meldavo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.meldavo.nativenetworking.meeting.MeetingsListFragment;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.testing.AppDriver;
import com.meldavo.user_database.UserDatabaseHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The attendee-networking jobs, from the sample event's menu and the networking meglinks: access code, sign-up,
 * login, resend, profile, availability, attendees, detail, chat over prosody, inbox, meetings, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkingJobsTest {

    /**
     * Base URL of the networking server; http appends its path directly, so paths are passed
     * without a leading slash and this value must keep its trailing slash.
     */
    private static final String API = "http://localhost:18080/networking/v1/networks/demo-network/";
    /**
     * Menu meglink of the attendee list. Before a login it opens the access-code screen
     * (openAttendeesMenu asserts this); after a logout it opens the login screen.
     */
    private static final String ATTENDEES = "meglink://attendees/collection";
    /**
     * Attendee uuids serve both as XMPP user names (connectPeer, sendFromPeer) and as the keys of
     * ATTENDEES, MESSAGES and MEETING rows in the local database.
     */
    private static final String ANNA = "att-anna-berger";
    private static final String BEN = "att-ben-kramer";
    private static final String EVA = "att-eva-lind";
    /**
     * Password shared by the seeded accounts that login and connectPeer use.
     */
    private static final String PASSWORD = "secret123";
    /**
     * Namespace of the message_info, sender_attendee and recipient_attendee extension elements
     * that sendFromPeer attaches and the chat test reads back.
     */
    private static final String MEG_NS = "http://meg-xmpp-extensions";

    /**
     * Activity under test; set by openAttendeesMenu and replaced when a test recreates the
     * activity from saved state.
     */
    private MainActivity main;
    /**
     * At most one peer per test: each connectPeer call overwrites this field, and tearDown
     * disconnects only the connection it holds last.
     */
    private XMPPTCPConnection peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.disconnect();
        }
        // The messaging singleton is read through its private static field, so a test that never
        // touched messaging reaches the null check below without needing an activity.
        Field field = NNMessagingManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        NNMessagingManager messaging = (NNMessagingManager) field.get(null);
        // Only a connected manager is disconnected, which leaves the next test's login to open its
        // own chat session.
        if (messaging != null && messaging.isConnected()) {
            messaging.disconnect(false);
        }
    }

    // ------------------------------------------------------------------ accounts

    @Test
    public void accessCodeAuthenticatesANewAttendeeAndRefusesAWrongOne() {
        openAttendeesMenu();
        // A code the server does not know keeps the user on the access-code screen, shows the
        // validation message and stores no session token.
        submitAccessCode("NO-SUCH-CODE");
        AppDriver.waitFor("wrong code refused", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return visible(R.id.txtVwAccessCodeValidationMessage);
            }
        });
        assertTrue(screen() instanceof AccessCodeAuthenticationFragment);
        assertNull(manager().getSessionToken());

        // This code belongs to an attendee who is authenticated but has not signed up yet, so the
        // app moves on to the sign-up screen and now holds a token.
        submitAccessCode("CLARA-2026");
        waitForScreen(SignupFragment.class);
        assertTrue(manager().isUserAuthenicated());
        assertFalse(manager().isUserSignedUp());
        assertNotNull(manager().getSessionToken());
    }

    @Test
    public void loginRefusesAWrongPasswordAndOpensTheAttendeesWithTheRightOne() throws Exception {
        openAttendeesMenu();
        // This code belongs to an already activated account, so the app asks for a login instead
        // of a sign-up.
        submitAccessCode("ANNA-2026");
        waitForScreen(LoginFragment.class);
        typeAndClick(R.id.edtTxtEmail, "anna.berger@example.com", R.id.edtTxtPassword, "wrong-password", R.id.btnLoginWithEmailAndPassword);
        AppDriver.waitFor("wrong password refused", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return visible(R.id.txtVwLoginWithEmailPasswordValidationMessage);
            }
        });
        assertTrue(screen() instanceof LoginFragment);
        assertNull(manager().getSessionToken());

        // The same e-mail with the shared password passes; the list opens and the logged attendee
        // becomes Anna.
        typeAndClick(R.id.edtTxtEmail, "anna.berger@example.com", R.id.edtTxtPassword, PASSWORD, R.id.btnLoginWithEmailAndPassword);
        waitForScreen(AttendeesListFragment.class);
        waitForLoggedAttendee(ANNA);
        assertTrue(manager().isUserLoggedIn());
    }

    @Test
    public void signUpRefusesAKnownEmailAndSignsUpANewOne() throws Exception {
        openAttendeesMenu();
        // A code without an account leads to the sign-up screen, where an e-mail already used by
        // another attendee is refused with the email-taken message.
        submitAccessCode("DAVID-2026");
        waitForScreen(SignupFragment.class);
        typeAndClick(R.id.edtTxtEmail, "anna.berger@example.com", R.id.edtTxtPassword, "david-pass", R.id.btnSignupWithEmailAndPassword);
        AppDriver.waitFor("known e-mail refused", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return visible(R.id.txtVwSignUpWithEmailPasswordValidationMessage);
            }
        });
        assertEquals(LocalizationManager.getString("validation_message_email_taken"),
                text(R.id.txtVwSignUpWithEmailPasswordValidationMessage));
        assertFalse(manager().isUserSignedUp());

        // A random eight-character part makes the e-mail new on every run, so the sign-up is not
        // refused as taken against server data left by an earlier run.
        String email = "david." + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        typeAndClick(R.id.edtTxtEmail, email, R.id.edtTxtPassword, "david-pass", R.id.btnSignupWithEmailAndPassword);
        waitForScreen(EditProfileFragment.class);
        assertTrue(manager().isUserSignedUp());
        // The attendee uuid comes from the access code, not from the e-mail, so it stays the same
        // on every run.
        waitForLoggedAttendee("att-david-roth");
        // the server now lets the new e-mail log in
        assertEquals(200, http("POST", "auth/email_login", new JSONObject().put("email", email).put("password", "david-pass"), null).getInt("status"));
    }

    @Test
    public void resendSendsAccessCodeAndPasswordToKnownEmailsOnly() {
        openAttendeesMenu();
        // The access-code screen has its own resend button, which opens the resend screen without
        // any login.
        screen().getView().findViewById(R.id.btnResendAccessCode).performClick();
        waitForScreen(ResendCredentialsFragment.class);
        // A secondField of 0 tells typeAndClick to fill only the e-mail field.
        typeAndClick(R.id.edtTxtEmail, "nobody@example.org", 0, null, R.id.btnResendCredentials);
        AppDriver.waitFor("unknown e-mail", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return visible(R.id.txtVwResendValidationMessage);
            }
        });
        assertEquals(LocalizationManager.getString("validation_message_email_not_found"), text(R.id.txtVwResendValidationMessage));
        typeAndClick(R.id.edtTxtEmail, "clara.vogt@example.com", 0, null, R.id.btnResendCredentials);
        // Only the second resend's outcome is awaited: success is shown by the access-code-sent
        // label in the info view.
        typeAndClick(R.id.edtTxtEmail, "eva.lind@example.com", 0, null, R.id.btnResendCredentials);
        AppDriver.waitFor("access code sent", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return LocalizationManager.getString("label_access_code_resend_succeeded").equals(text(R.id.txtVwResendInfo));
            }
        });

        // the login screen's "forgot password"
        AppDriver.showMeglink(main, "", ATTENDEES);
        submitAccessCode("EVA-2026");
        waitForScreen(LoginFragment.class);
        screen().getView().findViewById(R.id.btnForgotPassword).performClick();
        waitForScreen(ResendCredentialsFragment.class);
        typeAndClick(R.id.edtTxtEmail, "eva.lind@example.com", 0, null, R.id.btnResendCredentials);
        AppDriver.waitFor("password sent", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return LocalizationManager.getString("label_password_resend_succeeded").equals(text(R.id.txtVwResendInfo));
            }
        });
    }

    @Test
    public void editProfileShowsTheProfileAndSavesAChange() throws Exception {
        login("EVA-2026", "eva.lind@example.com");
        // The meglink's query flags are passed to the profile screen; after the save the test
        // expects the attendee list to open.
        AppDriver.showMeglink(main, "", "meglink://networking/edit_profile?showAttendeesList=true&isNetworkingMeetingsEnabled=false");
        waitForScreen(EditProfileFragment.class);
        // The profile fields fill in asynchronously, so the test waits for the company value the
        // server holds for Eva before it reads the other fields.
        AppDriver.waitFor("profile shown", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return "Lind Research".equals(text(R.id.edtTxtCompany));
            }
        });
        assertEquals("Machine learning for logistics.", text(R.id.edtTxtAboutMe));
        // A random suffix makes the new position differ from whatever an earlier run saved, so the
        // check below cannot pass on stale data.
        final String position = "Lead Researcher " + UUID.randomUUID().toString().substring(0, 4);
        typeAndClick(R.id.edtTxtPosition, position, 0, null, R.id.btnSaveProfile);
        waitForScreen(AttendeesListFragment.class);
        // After the save the app fetches the profile again; the logged attendee object only
        // carries the new position once that fetch has finished.
        AppDriver.waitFor("profile re-fetched", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return position.equals(EventsManager.getInstance().getLoggedAttendee().getPosition());
            }
        });
        // The server is asked directly with the app's token, which shows the change was saved
        // remotely and that the untouched about_me field survived.
        JSONObject me = http("GET", "me", null, manager().getSessionToken());
        assertEquals(position, me.getJSONObject("body").getString("position"));
        assertEquals("Machine learning for logistics.", me.getJSONObject("body").getString("about_me"));

        // a link with an empty query part opens the screen all the same
        AppDriver.showMeglink(main, "", "meglink://networking/edit_profile?");
        waitForScreen(EditProfileFragment.class);
    }

    @Test
    public void availabilityShowsBlockedSlotsAndSavesOneMore() throws Exception {
        loginAsAnna();
        AppDriver.showMeglink(main, "", "meglink://networking/availability?showAttendeesList=false");
        waitForScreen(AttendeeMeetingsAvailabilityFragment.class);
        final ListView slots = (ListView) screen().getView().findViewById(R.id.lstVwAvailability);
        AppDriver.waitFor("slots", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return slots.getCount() > 0;
            }
        });
        // 5 spans of 3 hours in 30-minute slots; Anna has blocked the first hour of the second span
        assertEquals(30, slots.getCount());
        for (int i = 0; i < slots.getCount(); i++) {
            assertEquals("slot " + i, i != 6 && i != 7, slots.isItemChecked(i));
        }
        // Clicking slot 0 unchecks it, which blocks the first half hour of the first span in
        // addition to Anna's earlier block.
        slots.performItemClick(slots.getChildAt(0), 0, slots.getItemIdAtPosition(0));
        assertFalse(slots.isItemChecked(0));
        screen().getView().findViewById(R.id.btnSaveAvailability).performClick();
        // Leaving the availability screen is taken as the sign that the save went through.
        AppDriver.waitFor("availability saved", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !(screen() instanceof AttendeeMeetingsAvailabilityFragment);
            }
        });
        // Afterwards the server holds three blocked spans; the first two start times are checked,
        // 14400 seconds (four hours) apart.
        JSONArray spans = http("GET", "availability", null, manager().getSessionToken()).getJSONObject("body").getJSONArray("blocked_time_spans");
        assertEquals(3, spans.length());
        assertEquals(1812960000L, spans.getJSONObject(0).getLong("start_time"));
        assertEquals(1812974400L, spans.getJSONObject(1).getLong("start_time"));
    }

    // ------------------------------------------------------------------ attendees

    @Test
    public void attendeesListShowsSectionsAndFiltersByTag() throws Exception {
        loginAsAnna();
        final ListView list = (ListView) screen().getView().findViewById(R.id.listView);
        AppDriver.waitFor("sections and attendees", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                String shown = allRows(list);
                // Rows are read by scrolling each into view, so names and section headers are
                // found even when they start off screen.
                return shown.contains("Speakers") && shown.contains("Exhibitors") && shown.contains("Ben Kramer") && shown.contains("Eva Lind");
            }
        });
        String shown = allRows(list);
        // Eva's row sits between the Speakers and Exhibitors headers, which places her in the
        // Speakers section.
        assertTrue(shown, shown.indexOf("Speakers") < shown.indexOf("Eva Lind") && shown.indexOf("Eva Lind") < shown.indexOf("Exhibitors"));

        // the action bar's tag list: "AI" keeps Ben and Eva, drops Clara (Cloud)
        final AttendeesListFragment fragment = (AttendeesListFragment) screen();
        // The tag list in the action bar only becomes usable once the tags have loaded, and the
        // fragment reports that through isTagsFilterEnabled.
        AppDriver.waitFor("tags", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return fragment.isTagsFilterEnabled();
            }
        });
        int ai = -1;
        // The fragment keeps its tag adapter private, so tagsAdapter reads it by reflection to
        // find the position of the AI tag.
        android.widget.SpinnerAdapter tags = tagsAdapter(fragment);
        for (int i = 0; i < tags.getCount(); i++) {
            if (String.valueOf(tags.getItem(i)).equals("AI")) {
                ai = i;
            }
        }
        // AI must be present and must not be the first entry, because the first navigation item is
        // not the AI tag.
        assertTrue(ai > 0);
        // Selecting the navigation item is what triggers the fragment's filtering; the list is
        // then polled until Clara's row is gone.
        main.getSupportActionBar().setSelectedNavigationItem(ai);
        AppDriver.waitFor("filtered", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                String rows = allRows(list);
                return !rows.contains("Clara Vogt") && rows.contains("Ben Kramer") && rows.contains("Eva Lind");
            }
        });
    }

    @Test
    public void attendeeDetailFetchesTheFullProfileAndKeepsItWhenAMessageNamesTheAttendee() throws Exception {
        loginAsAnna();
        final ListView list = (ListView) screen().getView().findViewById(R.id.listView);
        AppDriver.waitFor("Ben in the list", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return rowWith(list, "Ben Kramer") >= 0;
            }
        });
        int row = rowWith(list, "Ben Kramer");
        // rowWith scrolled the row into view, so its child index is the adapter position minus the
        // first visible position.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        waitForScreen(AttendeeDetailViewFragment.class);
        AppDriver.waitFor("full profile shown", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return shownTexts((ViewGroup) screen().getView()).contains("Shows our warehouse robots at booth 12.");
            }
        });
        String shown = shownTexts((ViewGroup) screen().getView());
        assertTrue(shown, shown.contains("Kramer Robotics makes mobile robots.") && shown.contains("ben.kramer@example.com"));
        // Opening the detail screen fetches the full profile and marks the stored attendee row
        // with DETAILS_FETCHED = 1.
        assertEquals("1", attendeeColumn(BEN, "DETAILS_FETCHED"));

        // a chat message carries only the list fields of its sender: the stored profile stays whole
        waitForXmpp();
        // Ben logs in as the peer only after the app's own chat session is up, so his message
        // reaches Anna while she is connected.
        connectPeer(BEN, "ben.kramer@example.com");
        sendFromPeer(BEN, "Ben Kramer", ANNA, "Hello Anna");
        AppDriver.waitFor("message stored", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return count("SELECT * FROM MESSAGES WHERE REMOTE_PARTICIPANT_UUID='" + BEN + "'") == 1;
            }
        });
        // Both the full about_me text and the fetched flag are read back after the message was
        // stored, to show they were not overwritten.
        assertEquals("Shows our warehouse robots at booth 12.", attendeeColumn(BEN, "ABOUT_ME"));
        assertEquals("1", attendeeColumn(BEN, "DETAILS_FETCHED"));
    }

    // ------------------------------------------------------------------ chat and inbox

    @Test
    public void chatSendsAMessageOverXmppAndShowsTheReply() throws Exception {
        loginAsAnna();
        waitForXmpp();
        // The peer connects before Anna writes, so the listener in connectPeer is already in place
        // when her message arrives.
        final LinkedBlockingQueue<Message> received = connectPeer(BEN, "ben.kramer@example.com");
        // Ben's detail screen, its "Message" button
        AppDriver.showMeglink(main, "", "meglink://attendees/" + BEN);
        waitForScreen(AttendeeDetailViewFragment.class);
        final String messageLabel = LocalizationManager.getString("attendee_details_button_title_message");
        AppDriver.waitFor("message button", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The button is looked up by its localized label and must also be enabled before
                // it is clicked.
                View button = find((ViewGroup) screen().getView(), messageLabel);
                return button != null && button.isEnabled();
            }
        });
        find((ViewGroup) screen().getView(), messageLabel).performClick();
        waitForScreen(ConversationFragment.class);
        typeAndClick(R.id.edtTxtMessageToBeSent, "Coffee at booth 12?", 0, null, R.id.btnSendMessage);
        Message message = poll(received);
        assertEquals("Coffee at booth 12?", message.getBody());
        // The app marks each outgoing message with a sender_attendee element whose uuid is the
        // logged attendee.
        assertEquals(ANNA, ((DefaultExtensionElement) message.getExtension("sender_attendee", MEG_NS)).getValue("uuid"));
        AppDriver.waitFor("marked delivered", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Delivery status 1 on the outgoing row shows that the app registered the message
                // as sent.
                return count("SELECT * FROM MESSAGES WHERE DELIVERY_STATUS=1 AND IS_INCOMING=0 AND TEXT='Coffee at booth 12?'") == 1;
            }
        });

        // The reply arrives while the conversation is open, so it has to appear in the message
        // list as well as in the database.
        sendFromPeer(BEN, "Ben Kramer", ANNA, "Yes, at three.");
        final ListView messages = (ListView) screen().getView().findViewById(R.id.lstVwMessages);
        AppDriver.waitFor("reply shown", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return shownTexts(messages).contains("Yes, at three.");
            }
        });
        assertEquals(1, count("SELECT * FROM MESSAGES WHERE IS_INCOMING=1 AND TEXT='Yes, at three.'"));
    }

    @Test
    public void messageSentWhileLoggedOutIsStoredAtTheNextLogin() throws Exception {
        // Anna's chat account is there (the server sets it at each log-in) and she is logged out: prosody keeps Ben's message
        AppDriver.startBackends();
        // Only the server login is needed here; the token it returns is not used.
        http("POST", "auth/email_login", new JSONObject().put("email", "anna.berger@example.com").put("password", PASSWORD), null);
        connectPeer(BEN, "ben.kramer@example.com");
        final String text = "While you were away " + UUID.randomUUID().toString().substring(0, 8);
        sendFromPeer(BEN, "Ben Kramer", ANNA, text);
        // the app's chat log-in task waits where it takes its ChatManager (getInstanceFor is static synchronized) while
        // the test holds that lock for two seconds: what the server hands over meanwhile must still be stored
        synchronized (ChatManager.class) {
            loginAsAnna();
            // Idling lets the app's login work run up to the point where it blocks on the
            // ChatManager lock, and the sleep keeps it waiting there.
            AppDriver.idle();
            Thread.sleep(2000);
        }
        // The chat session can only complete after the synchronized block has released the lock.
        waitForXmpp();
        AppDriver.waitFor("offline message stored", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return count("SELECT * FROM MESSAGES WHERE IS_INCOMING=1 AND REMOTE_PARTICIPANT_UUID='" + BEN + "' AND TEXT='" + text + "'") == 1;
            }
        });
    }

    @Test
    public void conversationKeepsItsAttendeeWhenTheActivityIsRecreated() {
        loginAsAnna();
        // an attendee that is not stored opens no conversation
        Fragment before = AppDriver.currentFragment(main);
        // No stored row exists for this uuid, so the meglink is ignored and the same fragment
        // instance stays on screen.
        AppDriver.showMeglink(main, "", "meglink://networking/conversation?attendee_uuid=unknown-attendee");
        assertSame(before, AppDriver.currentFragment(main));
        AppDriver.showMeglink(main, "", "meglink://networking/conversation?attendee_uuid=" + BEN);
        waitForScreen(ConversationFragment.class);
        // as after the process was ended in the background: a new activity from the saved state
        android.os.Bundle state = new android.os.Bundle();
        // Saving the state through Instrumentation calls the activity's own save path, the same
        // one used before the system ends the process.
        new android.app.Instrumentation().callActivityOnSaveInstanceState(main, state);
        // The new activity starts from the old intent plus the saved state, and main is replaced
        // so every helper now looks at the recreated activity.
        main = org.robolectric.Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        waitForScreen(ConversationFragment.class);
        // The remote attendee's name must be restored from the saved state, not carried over from
        // the old activity.
        assertEquals("Ben Kramer", text(R.id.txtRemoteAttendeeFullName));
    }

    @Test
    public void messageThatCannotBeSentStaysPendingAndTheNextOneStillGoesOut() throws Exception {
        loginAsAnna();
        waitForXmpp();
        final LinkedBlockingQueue<Message> received = connectPeer(BEN, "ben.kramer@example.com");
        // an attendee the device doesn't know (no row to build the recipient from)
        NNMessagingManager.getInstance(main).sendConversation(main, outgoing("att-unknown", "To nobody"));
        AppDriver.showMeglink(main, "", "meglink://networking/conversation?attendee_uuid=" + BEN);
        waitForScreen(ConversationFragment.class);
        typeAndClick(R.id.edtTxtMessageToBeSent, "To Ben", 0, null, R.id.btnSendMessage);
        // The pending message ahead of it must not block the queue: Ben's message still arrives
        // and is marked delivered.
        assertEquals("To Ben", poll(received).getBody());
        AppDriver.waitFor("delivered", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return count("SELECT * FROM MESSAGES WHERE DELIVERY_STATUS=1 AND TEXT='To Ben'") == 1;
            }
        });
        assertEquals(1, count("SELECT * FROM MESSAGES WHERE DELIVERY_STATUS=0 AND TEXT='To nobody'"));
    }

    @Test
    public void messageWrittenWhileDisconnectedGoesOutOnTheNextConnection() throws Exception {
        loginAsAnna();
        waitForXmpp();
        final LinkedBlockingQueue<Message> received = connectPeer(BEN, "ben.kramer@example.com");
        // Reporting the network as down before disconnecting keeps the app from reconnecting at
        // once.
        setOnline(false);
        NNMessagingManager.getInstance(main).disconnect(false);
        AppDriver.waitFor("disconnected", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !NNMessagingManager.getInstance(main).isConnected();
            }
        });
        NNMessagingManager.getInstance(main).sendConversation(main, outgoing(BEN, "Written offline"));
        // The app gets one second to try to send; the row must stay pending and the peer must
        // receive nothing within half a second.
        AppDriver.idleFor(1000);
        assertEquals(1, count("SELECT * FROM MESSAGES WHERE DELIVERY_STATUS=0 AND TEXT='Written offline'"));
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));

        // back online, the next message connects and the queue goes out in order
        setOnline(true);
        // Sending a new message once the network is back makes the app reconnect and send the
        // queue in the order it was written, the older message first.
        NNMessagingManager.getInstance(main).sendConversation(main, outgoing(BEN, "Back online"));
        assertEquals("Written offline", poll(received).getBody());
        assertEquals("Back online", poll(received).getBody());
        AppDriver.waitFor("both delivered", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return count("SELECT * FROM MESSAGES WHERE DELIVERY_STATUS=1 AND IS_INCOMING=0") == 2;
            }
        });
    }

    @Test
    public void inboxShowsOneRowPerConversationWithItsNewestMessage() throws Exception {
        loginAsAnna();
        waitForXmpp();
        connectPeer(BEN, "ben.kramer@example.com");
        sendFromPeer(BEN, "Ben Kramer", ANNA, "First from Ben");
        // date_sent is in whole seconds, so sleeping just over a second gives the two messages
        // different send times and a clear newest one.
        Thread.sleep(1100);
        sendFromPeer(BEN, "Ben Kramer", ANNA, "Second from Ben");
        AppDriver.waitFor("both stored", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return count("SELECT * FROM MESSAGES WHERE REMOTE_PARTICIPANT_UUID='" + BEN + "'") == 2;
            }
        });
        // away from the conversation, each message shows the new-message banner
        final String bannerText = String.format(LocalizationManager.getString("new_message_from"), "Ben Kramer");
        AppDriver.waitFor("new-message banner", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return find((ViewGroup) main.findViewById(android.R.id.content), bannerText) != null;
            }
        });
        // clickMenuItem returns the fragment it opened, which must be the inbox.
        Fragment inbox = AppDriver.clickMenuItem(main, "meglink://message/collection");
        assertTrue(inbox instanceof InboxFragment);
        final ListView list = (ListView) inbox.getView().findViewById(R.id.inbox_list);
        AppDriver.waitFor("inbox row", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return list.getChildCount() > 0;
            }
        });
        String shown = shownTexts(list);
        // Two messages from one sender make a single conversation row, and that row shows only the
        // newest text.
        assertEquals(1, list.getCount());
        assertTrue(shown, shown.contains("Ben Kramer") && shown.contains("Second from Ben") && !shown.contains("First from Ben"));
    }

    // ------------------------------------------------------------------ meetings

    @Test
    public void meetingButtonOnAnAttendeeRequestsAMeeting() throws Exception {
        loginAsAnna();
        AppDriver.showMeglink(main, "", "meglink://attendees/" + EVA);
        waitForScreen(AttendeeDetailViewFragment.class);
        final String meetingLabel = LocalizationManager.getString("attendee_details_button_title_meeting");
        AppDriver.waitFor("meeting button", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return find((ViewGroup) screen().getView(), meetingLabel) != null;
            }
        });
        find((ViewGroup) screen().getView(), meetingLabel).performClick();
        AppDriver.waitFor("meeting stored", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Status 1 is the state a new request is stored with; the toast check waits until
                // the confirmation message has been shown too.
                return count("SELECT * FROM MEETING WHERE REMOTE_ATTENDEE_UUID='" + EVA + "' AND STATUS=1") == 1
                        && ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(LocalizationManager.getString("meeting_request_sent"), ShadowToast.getTextOfLatestToast());
        JSONArray meetings = http("GET", "meetings", null, manager().getSessionToken()).getJSONObject("body").getJSONArray("meetings");
        boolean found = false;
        for (int i = 0; i < meetings.length(); i++) {
            // The server's meeting list must contain an entry whose invitee is Eva.
            found |= EVA.equals(meetings.getJSONObject(i).getString("invitee_uuid"));
        }
        assertTrue(found);
    }

    @Test
    public void meetingsListOpensARequestThatTheInviteeAccepts() throws Exception {
        loginAsAnna();
        AppDriver.showMeglink(main, "", "meglink://networking/meetings");
        waitForScreen(MeetingsListFragment.class);
        // The meetings screen uses the same list id as the conversation's message list.
        final ListView list = (ListView) screen().getView().findViewById(R.id.lstVwMessages);
        AppDriver.waitFor("Ben's request listed", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Ben's meeting request to Anna is seeded on the server and appears after the list
                // has loaded.
                return rowWith(list, "Ben Kramer") >= 0;
            }
        });
        int row = rowWith(list, "Ben Kramer");
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        waitForScreen(MeetingDetailViewFragment.class);
        AppDriver.waitFor("accept shown", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return visible(R.id.btnAcceptMeeting);
            }
        });
        assertEquals("Networking lounge", text(R.id.txtVwMeetingLocation));
        screen().getView().findViewById(R.id.btnAcceptMeeting).performClick();
        AppDriver.waitFor("accepted", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Accepting stores status 2 for the meeting and hides the accept button.
                return count("SELECT * FROM MEETING WHERE UUID='mtg-ben-anna-1' AND STATUS=2") == 1 && !visible(R.id.btnAcceptMeeting);
            }
        });
        JSONArray meetings = http("GET", "meetings", null, manager().getSessionToken()).getJSONObject("body").getJSONArray("meetings");
        // The server must report the same meeting as accepted; other meetings in the list are
        // skipped.
        for (int i = 0; i < meetings.length(); i++) {
            if ("mtg-ben-anna-1".equals(meetings.getJSONObject(i).getString("uuid"))) {
                assertEquals("accepted", meetings.getJSONObject(i).getString("status"));
            }
        }
    }

    // ------------------------------------------------------------------ logout

    @Test
    public void logoutEndsTheChatSessionAndForgetsTheAttendee() throws Exception {
        loginAsAnna();
        waitForXmpp();
        // Logging out must close the app's chat session and clear the token, the logged-in state,
        // the logged attendee and its stored preference.
        AppDriver.clickMenuItem(main, "meglink://networking/logout");
        AppDriver.waitFor("chat session closed", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !NNMessagingManager.getInstance(main).isConnected();
            }
        });
        assertNull(manager().getSessionToken());
        assertFalse(manager().isUserLoggedIn());
        assertNull(EventsManager.getInstance().getLoggedAttendee());
        assertNull(com.meldavo.ApplicationManager.getAppSharedPreferences(main).getString("SHARED_PREF_LOGGED_ATTENDEE", null));
        // the attendees now ask for the login again
        assertTrue(AppDriver.showMeglink(main, "", ATTENDEES) instanceof LoginFragment);
    }

    // ------------------------------------------------------------------ helpers

    private NativeNetworkingManager manager() {
        return NativeNetworkingManager.getInstance(main);
    }

    private Fragment screen() {
        return AppDriver.currentFragment(main);
    }

    private void openAttendeesMenu() {
        // Every test that uses this starts from a freshly opened sample event with no attendee
        // logged in, so the menu item opens the access-code screen.
        main = AppDriver.openSampleEvent();
        assertTrue(AppDriver.clickMenuItem(main, ATTENDEES) instanceof AccessCodeAuthenticationFragment);
    }

    private void loginAsAnna() {
        login("ANNA-2026", "anna.berger@example.com");
    }

    /** From the menu: access code of an activated account, then the login, then the attendee list. */
    private void login(String code, String email) {
        openAttendeesMenu();
        submitAccessCode(code);
        waitForScreen(LoginFragment.class);
        typeAndClick(R.id.edtTxtEmail, email, R.id.edtTxtPassword, PASSWORD, R.id.btnLoginWithEmailAndPassword);
        waitForScreen(AttendeesListFragment.class);
        waitForLoggedAttendee(null);
    }

    private void submitAccessCode(String code) {
        typeAndClick(R.id.edtTxtAccessCode, code, 0, null, R.id.btnSubmitAccessCode);
    }

    /**
     * Fills one or two text fields, then clicks the button. The enabled check makes a disabled
     * button fail the test instead of clicking with no effect. Idling afterwards runs the work the
     * click posted.
     */
    private void typeAndClick(int field, String value, int secondField, String secondValue, int button) {
        View view = screen().getView();
        ((EditText) view.findViewById(field)).setText(value);
        if (secondField != 0) {
            ((EditText) view.findViewById(secondField)).setText(secondValue);
        }
        View clickable = view.findViewById(button);
        assertTrue("button enabled", clickable.isEnabled());
        clickable.performClick();
        AppDriver.idle();
    }

    private void waitForScreen(final Class<?> type) {
        AppDriver.waitFor(type.getSimpleName(), new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Committed fragment transactions may still be pending, so they are executed
                // before the current fragment is read; a non-null view is also required so
                // findViewById can be used at once.
                main.getSupportFragmentManager().executePendingTransactions();
                return type.isInstance(screen()) && screen().getView() != null;
            }
        });
    }

    /**
     * A null uuid accepts any logged attendee; otherwise only that uuid ends the wait.
     */
    private void waitForLoggedAttendee(final String uuid) {
        AppDriver.waitFor("logged attendee", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return EventsManager.getInstance().getLoggedAttendee() != null
                        && (uuid == null || uuid.equals(EventsManager.getInstance().getLoggedAttendee().getUuid()));
            }
        });
    }

    private void waitForXmpp() {
        AppDriver.waitFor("chat session", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return NNMessagingManager.getInstance(main).isConnectedAndAuthenticated();
            }
        });
    }

    private boolean visible(int id) {
        // Answers false instead of throwing while no fragment or view exists yet, so waits can
        // poll it during screen changes.
        View view = screen() == null || screen().getView() == null ? null : screen().getView().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        // Expects the id to exist on the current screen and to be a TextView; otherwise the call
        // throws.
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /**
     * Collects the texts of visible TextViews depth first, each followed by '|'. A hidden
     * ViewGroup is skipped along with everything inside it. Buttons and edit fields are TextViews,
     * so their labels and typed values count too.
     */
    private static String shownTexts(ViewGroup group) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof TextView) {
                builder.append(((TextView) child).getText()).append('|');
            } else if (child instanceof ViewGroup) {
                builder.append(shownTexts((ViewGroup) child));
            }
        }
        return builder.toString();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string; a
     * matching subtree is searched a second time to return the view it contains.
     */
    private static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return child;
            } else if (child instanceof ViewGroup && find((ViewGroup) child, text) != null) {
                return find((ViewGroup) child, text);
            }
        }
        return null;
    }

    /** The texts of all the list's rows, each scrolled into view in turn. */
    private static String allRows(ListView list) {
        StringBuilder builder = new StringBuilder();
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            AppDriver.idle();
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            builder.append(row instanceof ViewGroup ? shownTexts((ViewGroup) row) : "").append('\n');
        }
        return builder.toString();
    }

    /** Adapter position of the list row that shows the text (scrolled into view), or -1. */
    private static int rowWith(ListView list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            AppDriver.idle();
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row instanceof ViewGroup && shownTexts((ViewGroup) row).contains(text)) {
                return position;
            }
        }
        return -1;
    }

    private static android.widget.SpinnerAdapter tagsAdapter(AttendeesListFragment fragment) throws Exception {
        // Reflection is needed because the fragment has no accessor for its tag adapter.
        Field field = AttendeesListFragment.class.getDeclaredField("tagsAdapter");
        field.setAccessible(true);
        return (android.widget.SpinnerAdapter) field.get(fragment);
    }

    /**
     * Returns the number of rows the query yields; the cursor is closed even when reading fails.
     * Texts are put straight into the SQL, so they must not contain single quotes.
     */
    private int count(String sql) {
        Cursor cursor = UserDatabaseHelper.getInstance(main).getReadableDatabase().rawQuery(sql, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The uuid is bound as a parameter while the column name is inserted as text; returns null
     * when no attendee row exists.
     */
    private String attendeeColumn(String uuid, String column) {
        Cursor cursor = UserDatabaseHelper.getInstance(main).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM ATTENDEES WHERE UUID=?", new String[]{uuid});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds an outgoing message with only its text, recipient uuid and current time, as
     * sendConversation is given it in these tests.
     */
    private static com.meldavo.nativenetworking.messaging.NetworkingMessage outgoing(String to, String text) {
        com.meldavo.nativenetworking.messaging.NetworkingMessage message = new com.meldavo.nativenetworking.messaging.NetworkingMessage();
        message.setText(text);
        message.setRemoteParticipantUuid(to);
        message.setDateTime(new java.util.Date());
        return message;
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed connectivity service reports a Wi-Fi network in the requested state, and
        // the broadcast tells the app's receivers about the change.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED
                : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast before the test continues.
        AppDriver.idle();
    }

    // ------------------------------------------------------------------ the other attendee (Smack) and the server (HTTP)

    /** Logs the attendee in at the backend (which sets the chat password to the token) and on prosody. */
    private LinkedBlockingQueue<Message> connectPeer(String uuid, String email) throws Exception {
        // The session token from the server login is used as the XMPP password.
        String token = http("POST", "auth/email_login", new JSONObject().put("email", email).put("password", PASSWORD), null)
                .getJSONObject("body").getString("session_token");
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(uuid, token)
                .setServiceName(JidCreate.domainBareFrom("localhost")).setHost("localhost").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setConnectTimeout(10000).build());
        final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        // The listener is added before connect and login, so no message that arrives right after
        // login is missed. It runs on Smack's threads, which is why a thread-safe queue collects
        // the messages.
        peer.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // The MESSAGE filter makes the cast work; messages without a body are not added to
                // the queue.
                if (((Message) stanza).getBody() != null) {
                    received.add((Message) stanza);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        peer.connect();
        peer.login();
        return received;
    }

    private void sendFromPeer(String from, String fromName, String to, String body) throws Exception {
        // The recipient JID is the attendee uuid at the localhost domain, sent as a chat message
        // with a random stanza id.
        Message message = new Message(JidCreate.from(to + "@localhost"), Message.Type.chat);
        message.setStanzaId(UUID.randomUUID().toString());
        message.setBody(body);
        DefaultExtensionElement info = new DefaultExtensionElement("message_info", MEG_NS);
        // date_sent is in seconds, not milliseconds.
        info.setValue("date_sent", String.valueOf(System.currentTimeMillis() / 1000));
        DefaultExtensionElement sender = new DefaultExtensionElement("sender_attendee", MEG_NS);
        sender.setValue("uuid", from);
        sender.setValue("full_name", fromName);
        DefaultExtensionElement recipient = new DefaultExtensionElement("recipient_attendee", MEG_NS);
        recipient.setValue("uuid", to);
        message.addExtension(info);
        message.addExtension(sender);
        message.addExtension(recipient);
        peer.sendStanza(message);
    }

    private static Message poll(LinkedBlockingQueue<Message> received) throws InterruptedException {
        // The app's queued work is run between short 50 ms polls, so the app can send while the
        // test waits, up to AppDriver's overall timeout.
        long end = System.currentTimeMillis() + AppDriver.TIMEOUT_MS;
        Message message = null;
        while (message == null && System.currentTimeMillis() < end) {
            AppDriver.idle();
            message = received.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the other attendee got no message", message);
        return message;
    }

    /** {"status": n, "body": {...}} of one call to the networking server. */
    private static JSONObject http(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        int status = connection.getResponseCode();
        // Responses from 400 upward are read from the error stream, which can be null; the loop
        // below handles that case.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        // A body that is not a JSON object becomes an empty object. For example, a failing call
        // with an empty body gives {"status": 401, "body": {}}, so callers can always read both
        // keys.
        return new JSONObject().put("status", status).put("body", text.startsWith("{") ? new JSONObject(text) : new JSONObject());
    }
}
