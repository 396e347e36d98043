/*
 * Robolectric tests that open the sample event and drive its secondary screens: settings, web
 * pages, the More tab, notes, push and inbox, news, ticket lookup and beacon settings. Each test
 * reaches a screen by meglink or menu click through AppDriver, then checks the fragment type, its
 * views, the intents it started, the broadcasts sent and the values stored in shared preferences.
 * Most tests start from openSampleEvent, which empties the queue of activities started while the
 * event opened, so getNextStartedActivity later returns only intents fired by the clicks under
 * test. Tests that stop the backend restart it in a finally block so later tests find it running.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amiando.AmiandoTicketService;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.amiando.AmiandoDetailViewFragment;
import com.meldavo.amiando.AmiandoFragment;
import com.meldavo.beacons.BeaconsSettingsFragment;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.message.InboxFragment;
import com.meldavo.message.MessageDetailViewFragment;
import com.meldavo.push.AmazonPushNotificationService;
import com.meldavo.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The secondary screens and services: settings, web pages, More tab, notes, inbox, push, news, tickets, beacons. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryScreensTest {

    // ------------------------------------------------------------------ settings

    @Test
    public void onlyWifiSettingHoldsBackTheAutomaticUpdateCheckOnMobileData() {
        // The network is switched to mobile before the event opens, so the update check that runs
        // on opening already sees a mobile connection.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        final MainActivity main = openSampleEvent();
        // opening the event checked for updates on mobile data: found, not downloaded
        AppDriver.waitFor("update check on opening", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // broadcasts counts every matching broadcast the application has sent so far, so a
                // count of 1 means only the check made on opening has run.
                return broadcasts("BROADCAST_EVENT_UPDATE_CHECKED") == 1;
            }
        });
        Fragment settings = AppDriver.clickMenuItem(main, "meglink://general/settings");
        CheckBox onlyWifi = (CheckBox) settings.getView().findViewById(R.id.settings_only_wifi);
        // The setting starts unchecked, so the click below turns it on and writes "onlyWifi" as
        // true to the event's shared preferences.
        assertFalse(onlyWifi.isChecked());
        onlyWifi.performClick();
        assertTrue(EventsManager.getEventSharedPreferences(main).getBoolean("onlyWifi", false));

        // With onlyWifi on and a mobile network, an explicit check must send no broadcast; settle
        // pumps the looper for 1.5 s of real time so a late broadcast would still be counted, and
        // the count must stay at 1.
        AppDriver.event(AppDriver.SAMPLE_EVENT).checkForUpdates(main);
        settle(1500);
        assertEquals(1, broadcasts("BROADCAST_EVENT_UPDATE_CHECKED"));

        // The second click clears the setting again, and the count reaching 2 shows the held-back
        // check now runs.
        onlyWifi.performClick();
        AppDriver.event(AppDriver.SAMPLE_EVENT).checkForUpdates(main);
        AppDriver.waitFor("second check", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return broadcasts("BROADCAST_EVENT_UPDATE_CHECKED") == 2;
            }
        });
    }

    // ------------------------------------------------------------------ web pages, More tab, contact, video, Seroki, licences

    @Test
    public void moreTabLinkRowOpensItsWebPage() {
        MainActivity main = openSampleEvent();
        // The more-2 row must open a WebviewFragment that has actually loaded the event page, and
        // the activity title must be the row's name.
        Fragment page = AppDriver.showMeglink(main, "", "meglink://more_tab/more-2");
        assertTrue(page instanceof WebviewFragment);
        WebView web = (WebView) page.getView().findViewById(R.id.webview);
        assertEquals("http://localhost:18080/event", shadowOf(web).getLastLoadedUrl());
        assertEquals("Event website", main.getTitle().toString());
    }

    @Test
    public void moreTabRowShowsItsTextAndCallsMailsAndBrowsesItsContacts() {
        MainActivity main = openSampleEvent();
        // The row name is URL-encoded in the meglink, with %20 for the space, while the title
        // shows the decoded name.
        Fragment row = AppDriver.clickMenuItem(main, "meglink://general/Press%20office");
        assertTrue(row instanceof MoreTabFragment);
        View view = row.getView();
        assertEquals("Press accreditation at the north entrance.",
                ((TextView) view.findViewById(R.id.more_tab_description)).getText().toString());
        assertEquals("Press office", main.getTitle().toString());

        // Each contact control starts an activity, and getNextStartedActivity removes intents from
        // the queue in order, so each assertion reads the intent fired by the click just before
        // it.
        view.findViewById(R.id.more_tab_phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49 40 5550100", dial.getData().toString());

        view.findViewById(R.id.more_tab_email).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the address alone, and the row title
        // travels as the subject extra.
        assertEquals("press@venue.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Press office", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The website control opens the page inside the app instead of starting an outside
        // activity, so the test idles and inspects the current fragment.
        view.findViewById(R.id.more_tab_website).performClick();
        AppDriver.idle();
        Fragment web = AppDriver.currentFragment(main);
        assertTrue(web instanceof WebviewFragment);
        assertEquals("http://localhost:18080/news/keynote.html",
                shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void unknownMoreTabRowLeavesTheCurrentScreen() {
        MainActivity main = openSampleEvent();
        Fragment home = AppDriver.currentFragment(main);
        // An unknown row name leaves the screen unchanged: showMeglink returns the same fragment
        // that was current before the call.
        assertEquals(home, AppDriver.showMeglink(main, "", "meglink://general/no%20such%20row"));
    }

    @Test
    public void contactScreenWritesToTheAppsMakers() {
        MainActivity main = openSampleEvent();
        // The meg link opens the contact screen, whose text and e-mail address both come from
        // LocalizationManager strings.
        Fragment contact = AppDriver.showMeglink(main, "", "meglink://general/meg");
        assertTrue(contact instanceof ContactMEGFragment);
        assertEquals(LocalizationManager.getString("contact_meg_text"),
                ((TextView) contact.getView().findViewById(R.id.contact_meg_text)).getText().toString());
        contact.getView().findViewById(R.id.contact_meg_email).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(LocalizationManager.getString("contact_meg_email_address"), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void welcomeVideoPlaysTheEventsVideoFile() {
        MainActivity main = openSampleEvent();
        Fragment video = AppDriver.showMeglink(main, "", "meglink://general/welcome_video");
        assertTrue(video instanceof WelcomeVideoFragment);
        VideoView view = (VideoView) video.getView().findViewById(R.id.welcome_video);
        // The player's path must equal the provider's welcome-video path and also contain the
        // event's video file name.
        assertEquals(CurrentEventConfigurationProvider.getWelcomeVideoFilePath(), shadowOf(view).getVideoPath());
        assertTrue(shadowOf(view).getVideoPath().contains("android_welcome_video"));
    }

    @Test
    public void serokiLinkOpensTheGeneralConfigurationsPage() {
        MainActivity main = openSampleEvent();
        // The meg contact screen is opened before the seroki item is clicked.
        AppDriver.clickMenuItem(main, "meglink://general/meg");
        Fragment seroki = AppDriver.clickMenuItem(main, "meglink://general/seroki");
        assertTrue(seroki instanceof SerokiFragment);
        assertEquals("Seroki", main.getTitle().toString());
        // The expected URL is the one the Press office website link loads, so both links take
        // their page from the sample event's data.
        assertEquals("http://localhost:18080/news/keynote.html",
                shadowOf((WebView) seroki.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void licencesNameTheShippedLibraries() {
        MainActivity main = openSampleEvent();
        Fragment licences = AppDriver.showMeglink(main, "", "meglink://licenses");
        assertTrue(licences instanceof LicenseFragment);
        String text = ((TextView) licences.getView().findViewById(R.id.license_text)).getText().toString();
        // The full licence text is the failure message, so a failing run shows what was displayed.
        assertTrue(text, text.contains("Apache License"));
    }

    // ------------------------------------------------------------------ notes

    @Test
    public void noteIsWrittenFromTheDetailScreenAndRemovedWhenSavedEmpty() {
        MainActivity main = openSampleEvent();
        FavoritesAndNotesManager notes = FavoritesAndNotesManager.getInstance(main);
        // openNoteEditor shows the booth's detail screen and opens the editor from its options
        // menu; the title field shows the booth name.
        Fragment note = openNoteEditor(main, "meglink://booth/booth-1");
        assertEquals("Northwind Systems", ((TextView) note.getView().findViewById(R.id.note_title)).getText().toString());
        ((EditText) note.getView().findViewById(R.id.note_text)).setText("Ask about the API");
        note.getView().findViewById(R.id.note_save).performClick();
        // Idling lets the save and the navigation back to the detail screen finish before the
        // stored note is read.
        AppDriver.idle();
        // Notes are keyed by entity alias and item id, here BOOTH and booth-1.
        assertEquals("Ask about the API", notes.getNoteForItem(DatabaseEntityAliases.BOOTH, "booth-1"));
        assertEquals(1, notes.getNotesCount());
        assertTrue(AppDriver.currentFragment(main) instanceof DetailViewWithSectionsFragment);

        // the editor shows the stored note; saving it empty removes it
        note = openNoteEditor(main, "meglink://booth/booth-1");
        EditText text = (EditText) note.getView().findViewById(R.id.note_text);
        assertEquals("Ask about the API", text.getText().toString());
        // Text of only spaces counts as empty, so saving it deletes the note and the count drops
        // to 0.
        text.setText("  ");
        note.getView().findViewById(R.id.note_save).performClick();
        AppDriver.idle();
        assertEquals(0, notes.getNotesCount());
    }

    /**
     * Opens a note editor: shows the meglink's detail screen, selects the note_indicator item
     * through onOptionsItemSelected, then idles and runs executePendingTransactions so the
     * editor's transaction is committed before the current fragment is read; the assertion message
     * prints whatever fragment is shown instead.
     */
    private static Fragment openNoteEditor(MainActivity main, String meglink) {
        AppDriver.showMeglink(main, "", meglink);
        main.onOptionsItemSelected(AppDriver.optionsMenu(main).findItem(R.id.note_indicator));
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment note = AppDriver.currentFragment(main);
        assertTrue(String.valueOf(note), note instanceof NoteFragment);
        return note;
    }

    // ------------------------------------------------------------------ push, inbox, message detail

    @Test
    public void pushRegistrationStoresTheTokenAndTheEndpointFromSns() {
        MainActivity main = openSampleEvent();
        // Opening the event may start several services, so the queue is drained until the intent
        // for AmazonPushNotificationService appears; service ends as null if it never does.
        Intent service = shadowOf(main).getNextStartedService();
        while (service != null && !AmazonPushNotificationService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(main).getNextStartedService();
        }
        assertNotNull("push service not started", service);
        // Robolectric only records started services, so the test creates the service itself from
        // the captured intent to run its registration.
        Robolectric.buildService(AmazonPushNotificationService.class, service).create();
        final Context app = RuntimeEnvironment.getApplication();
        // The wait holds once the endpoint ARN is written to the app's shared preferences.
        AppDriver.waitFor("endpoint stored", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return ApplicationManager.getAppSharedPreferences(app).getString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", null) != null;
            }
        });
        // The registration token is stored in the GCM preferences under PROPERTY_REG_ID,
        // separately from the endpoint ARN.
        String token = ApplicationManager.getGCMPreferences(app).getString(AmazonPushNotificationService.PROPERTY_REG_ID, "");
        assertFalse(token.isEmpty());
        String arn = ApplicationManager.getAppSharedPreferences(app).getString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", null);
        assertTrue(arn, arn.startsWith("arn:aws:sns:eu-central-1:000000000000:endpoint/GCM/meldavo-events/"));
    }

    @Test
    public void receivedPushLandsInTheInboxShowsABannerAndOpensItsMessage() {
        MainActivity main = openSampleEvent();
        Fragment inbox = AppDriver.clickMenuItem(main, "meglink://message/collection");
        assertTrue(inbox instanceof InboxFragment);
        ListView rows = (ListView) inbox.getView().findViewById(R.id.inbox_list);
        // The inbox starts empty, so the single row after the push is that message.
        assertEquals(0, rows.getAdapter().getCount());

        // This push has no meglink, so the message detail below hides its link button.
        main.sendBroadcast(push("Keynote starts in 10 minutes", null));
        AppDriver.idle();

        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getChildAt(0);
        TextView text = (TextView) row.findViewById(R.id.inbox_item_text);
        assertEquals("Keynote starts in 10 minutes", text.getText().toString());
        // Unread rows are shown in bold; style treats a missing typeface as normal.
        assertEquals(Typeface.BOLD, style(text));

        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // The banner is expected as the last child added to the activity's content frame, and
        // findViewWithText searches it for the message text.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertNotNull("no banner", findViewWithText(banner, "Keynote starts in 10 minutes"));
        // the banner leads to the message, which is then read
        banner.performClick();
        AppDriver.idle();
        Fragment detail = AppDriver.currentFragment(main);
        assertTrue(String.valueOf(detail), detail instanceof MessageDetailViewFragment);
        assertEquals("Keynote starts in 10 minutes",
                ((TextView) detail.getView().findViewById(R.id.message_text)).getText().toString());
        assertEquals(View.GONE, detail.getView().findViewById(R.id.message_link).getVisibility());
        // Opening the message through the banner also removes the banner from the view hierarchy.
        assertNull(banner.getParent());

        main.onBackPressed();
        AppDriver.idle();
        // The list is looked up again from the current fragment after going back, and the row is
        // now in normal style because the message has been read.
        rows = (ListView) AppDriver.currentFragment(main).getView().findViewById(R.id.inbox_list);
        assertEquals(Typeface.NORMAL, style((TextView) rows.getChildAt(0).findViewById(R.id.inbox_item_text)));
    }

    @Test
    public void inboxRowOpensItsMessageWhoseButtonFollowsThePushedLink() {
        MainActivity main = openSampleEvent();
        // The push is sent before the inbox opens, so the inbox must list the stored message.
        main.sendBroadcast(push("Visit Northwind at booth A1", "meglink://booth/booth-1"));
        AppDriver.idle();
        Fragment inbox = AppDriver.clickMenuItem(main, "meglink://message/collection");
        ListView rows = (ListView) inbox.getView().findViewById(R.id.inbox_list);
        // Clicking row 0 opens its message, whose link button leads to the pushed meglink.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppDriver.idle();
        Fragment detail = AppDriver.currentFragment(main);
        assertTrue(String.valueOf(detail), detail instanceof MessageDetailViewFragment);
        detail.getView().findViewById(R.id.message_link).performClick();
        AppDriver.idle();
        assertEquals("meglink://booth/booth-1", ((BaseFragment) AppDriver.currentFragment(main)).getFragmentMegLink());
    }

    @Test
    public void pushInTheBackgroundIsANotificationWhoseBannerShowsWhenTheAppComesBack() {
        // The events list is booted directly, not through openSampleEvent, so both the list and
        // the event activity are at hand to pause and stop.
        EventsListActivity list = AppDriver.bootEventsList();
        AppDriver.downloadEvent(list, AppDriver.SAMPLE_EVENT);
        MainActivity main = AppDriver.openEvent(list, AppDriver.SAMPLE_EVENT);
        // the app goes to the background: neither the list nor the event is visible
        Instrumentation lifecycle = InstrumentationRegistry.getInstrumentation();
        lifecycle.callActivityOnPause(list);
        lifecycle.callActivityOnStop(list);
        lifecycle.callActivityOnPause(main);
        lifecycle.callActivityOnStop(main);
        main.sendBroadcast(push("Doors open at 9:00", null));
        AppDriver.idle();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // In the background the push becomes exactly one notification carrying the message text,
        // and no banner is added to the content frame.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Doors open at 9:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        assertNull(findViewWithText(content, "Doors open at 9:00"));

        // The content intent saved in the notification's PendingIntent must target MainActivity;
        // the test delivers it through onNewIntent and then runs the restart, start and resume
        // callbacks.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        lifecycle.callActivityOnNewIntent(main, open);
        lifecycle.callActivityOnRestart(main);
        lifecycle.callActivityOnStart(main);
        lifecycle.callActivityOnResume(main);
        AppDriver.idle();
        // Once the activity is back in the foreground, the banner for the stored message appears
        // as the content frame's last child.
        assertNotNull(findViewWithText(content.getChildAt(content.getChildCount() - 1), "Doors open at 9:00"));
    }

    /** A push message as the push service hands it to the app. */
    private static Intent push(String message, String meglink) {
        // Both extras are put even when meglink is null, so the receiver reads a null link in that
        // case.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", message);
        push.putExtra("meglink", meglink);
        return push;
    }

    private static int style(TextView text) {
        // A TextView with no typeface set can return null, which counts as normal style.
        return text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle();
    }

    /**
     * Searches the view tree depth first and answers true if any TextView's text equals the given
     * text exactly; a substring does not count.
     */
    private static boolean viewHasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (viewHasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same search as viewHasText, but returns the first matching view in depth-first order, or
     * null if none matches.
     */
    private static View findViewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findViewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ news

    @Test
    public void newsListLoadsTheEventsRssFeed() {
        final MainActivity main = openSampleEvent();
        // The feed loads in the background from the backend, so the wait holds only once the list
        // has an adapter with exactly 3 items.
        final Fragment news = AppDriver.clickMenuItem(main, "meglink://event_news/collection");
        AppDriver.waitFor("feed items", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The list is looked up inside the condition because it may not exist yet on the
                // first checks.
                ListView list = (ListView) news.getView().findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3;
            }
        });
        ListView list = (ListView) news.getView().findViewById(android.R.id.list);
        assertTrue(viewHasText(list, "Keynote moved to Hall A"));
        // the stored item of the former feed is gone
        assertFalse(viewHasText(list, "Welcome to Meldavo Expo 2027"));
    }

    @Test
    public void newsFeedOutOfReachLeavesTheListEmptyWithItsText() {
        MainActivity main = openSampleEvent();
        // With the backend stopped the feed request fails; the finally block starts the backends
        // again whatever happens.
        AppDriver.stopBackend();
        try {
            final Fragment news = AppDriver.clickMenuItem(main, "meglink://event_news/collection");
            // the stored item of the former feed goes, and nothing comes in its place
            AppDriver.waitFor("empty list", new AppDriver.Condition() {
                @Override
                public boolean holds() {
                    ListView list = (ListView) news.getView().findViewById(android.R.id.list);
                    // The wait also requires the event's news_feed preference to be non-null, so
                    // it holds only once that value is stored and the adapter is empty.
                    return EventsManager.getEventSharedPreferences(news.getActivity()).getString("news_feed", null) != null
                            && list.getAdapter() != null && list.getAdapter().getCount() == 0;
                }
            });
            TextView empty = (TextView) news.getView().findViewById(R.id.emptyText);
            assertEquals(View.VISIBLE, empty.getVisibility());
            // The list's empty view must be visible and show the localized empty-news text.
            assertEquals(LocalizationManager.getString("empty_table_view_text_news"), empty.getText().toString());
        } finally {
            // Restarts the backends so later tests find them running.
            AppDriver.startBackends();
        }
    }

    // ------------------------------------------------------------------ tickets

    @Test
    public void ticketLookupFindsNoTicketThenShowsAndKeepsAFoundOne() {
        MainActivity main = openSampleEvent();
        Fragment lookup = AppDriver.showMeglink(main, "", "meglink://general/amiando");
        assertTrue(lookup instanceof AmiandoFragment);
        ((EditText) lookup.getView().findViewById(R.id.amiando_email)).setText("visitor@example.com");
        lookup.getView().findViewById(R.id.amiando_search).performClick();
        AppDriver.waitFor("no ticket", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // showedToast is true if a toast with this text has been shown so far during the
                // test.
                return ShadowToast.showedToast(LocalizationManager.getString("amiando_no_ticket_found"));
            }
        });
        // A failed lookup stores no ticket identifier in the event's preferences.
        assertNull(EventsManager.getEventSharedPreferences(main).getString(AmiandoFragment.AMIANDO_TICKET_IDENTIFIER, null));

        // Registers ticket JSON for this event key and e-mail with AmiandoTicketService, so the
        // second search finds a ticket.
        AmiandoTicketService.setTicketForTest("amiando-expo-2027", "visitor@example.com", "{\"ticket_number\":\"T-1001\"}");
        lookup.getView().findViewById(R.id.amiando_search).performClick();
        // A final copy of main is made for the anonymous Condition to read.
        final MainActivity activity = main;
        AppDriver.waitFor("ticket shown", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.currentFragment(activity) instanceof AmiandoDetailViewFragment;
            }
        });
        String details = ((TextView) AppDriver.currentFragment(main).getView().findViewById(R.id.amiando_ticket_details)).getText().toString();
        // The details end with the ticket_number value from the registered JSON, after a colon and
        // a space.
        assertTrue(details, details.endsWith(": T-1001"));
        // the next visit shows the stored ticket straight away
        AppDriver.showMeglink(main, "", "meglink://home_screen/collection");
        // Because the ticket identifier is now stored, going home and back to the lookup link
        // shows the detail screen directly.
        assertTrue(AppDriver.showMeglink(main, "", "meglink://general/amiando") instanceof AmiandoDetailViewFragment);
    }

    // ------------------------------------------------------------------ beacons

    @Test
    public void beaconSettingsNeedBluetoothLeAndSwitchBeaconMessagesOff() {
        MainActivity main = openSampleEvent();
        Fragment home = AppDriver.currentFragment(main);
        // Without the Bluetooth LE feature the ibeacons link leaves the current screen unchanged.
        assertEquals(home, AppDriver.showMeglink(main, "", "meglink://general/ibeacons"));

        // Setting the feature on the shadow package manager makes the same link open the beacon
        // settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Fragment settings = AppDriver.showMeglink(main, "", "meglink://general/ibeacons");
        assertTrue(settings instanceof BeaconsSettingsFragment);
        assertEquals(LocalizationManager.getString("beacons_info_text"),
                ((TextView) settings.getView().findViewById(R.id.beacons_info)).getText().toString());
        CheckBox enabled = (CheckBox) settings.getView().findViewById(R.id.beacons_enabled);
        // Beacon messages start enabled; the click turns them off, and the screen is left and
        // reopened so a fresh fragment reads the stored value.
        assertTrue(enabled.isChecked());

        enabled.performClick();
        AppDriver.showMeglink(main, "", "meglink://home_screen/collection");
        settings = AppDriver.showMeglink(main, "", "meglink://general/ibeacons");
        assertFalse(((CheckBox) settings.getView().findViewById(R.id.beacons_enabled)).isChecked());
    }

    // ------------------------------------------------------------------ helpers

    /** The sample event open, with the screens its start asked for (help overlay) already set aside. */
    private static MainActivity openSampleEvent() {
        // The loop body is empty: each call to getNextStartedActivity removes one queued intent
        // until it returns null.
        MainActivity main = AppDriver.openSampleEvent();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // not the screens under test
        }
        return main;
    }

    /**
     * Counts the application's broadcast intents with the given action; the recorded list is
     * copied to an array before the loop.
     */
    private static int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Pumps the main looper for a span of real time, sleeping 20 ms between idles; 1500 ms gives
     * about 75 passes. An interrupt fails the test with an AssertionError.
     */
    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppDriver.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type, subtype 0 and marked
        // available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }
}
