/*
 * Robolectric tests that drive the app through its start-up paths with AppDriver: booting the
 * events list against a test backend, downloading and opening events, the open event's home
 * screen, drawer and links, the start-of-event dialogs, and reactions to restart, permission and
 * connectivity broadcasts. Every test begins with bootEventsList or openSampleEvent. Tests then
 * poll with waitFor, or advance the main looper with idle and idleFor, because server calls and
 * downloads report back asynchronously. Tests that stop the backend start it again in a finally
 * block, so a failed assertion still leaves it running for the next test. The helpers at the end
 * read the drawer through its adapter and search dialog view trees.
 */
package com.meldavo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.homescreen.HomeScreenHelpOverlayActivity;
import com.meldavo.testing.AppDriver;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The start-up jobs: launcher, events list, download and opening, home, menu, router, start-of-event screens. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    private static final String EXPO = AppDriver.SAMPLE_EVENT;
    private static final String FORUM = AppDriver.SECOND_EVENT;
    /**
     * Matched against row titles like the other two. The tests expect this event to be listed as
     * coming soon, with no content on the device.
     */
    private static final String CONGRESS = "Meldavo Congress 2027";

    // ------------------------------------------------------------------ events list

    @Test
    public void firstLaunchExtractsBundledConfigurationThenTakesTheServersNewerOne() throws Exception {
        // Boots with a fresh install, so the bundled configuration is extracted first and the
        // server's newer one is then written over it at the path below.
        EventsListActivity list = AppDriver.bootEventsList();
        File config = new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath(), "android_app_config/config.json");
        // bundled version 1 lists two events; the backend's version 2 adds the forum
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)).getInt("version"));
        // Three events: the two bundled ones plus the one the server's configuration adds.
        assertEquals(3, EventsManager.getInstance().getEvents().size());
        // The flag's default is true, so reading false proves the first launch was recorded.
        assertFalse(ApplicationManager.getAppSharedPreferences(list).getBoolean("application_launched_for_first_time", true));
        // one row per content state: not on the device, coming soon
        assertEquals(LocalizationManager.getString("download"), AppDriver.rowButtonText(list, EXPO));
        assertEquals(LocalizationManager.getString("download"), AppDriver.rowButtonText(list, FORUM));
        assertEquals(LocalizationManager.getString("event_coming_soon"), AppDriver.rowButtonText(list, CONGRESS));
        View expoRow = AppDriver.eventRow(list, EXPO);
        assertEquals("Exhibition Centre, Hall A and B", ((TextView) expoRow.findViewById(R.id.txtVwLocation)).getText().toString());
        // The first child of the list view is a header row, not an event row.
        assertEquals(LocalizationManager.getString("upcoming_events"),
                ((TextView) AppDriver.eventsListView(list).getChildAt(0).findViewById(R.id.txtEventsListHeader)).getText().toString());
        // a coming-soon row's button does nothing
        AppDriver.clickRowButton(list, CONGRESS);
        // Lets any work posted by the click run before the content states are checked.
        AppDriver.idle();
        // Both events stay without content. This shows the coming-soon click started no download,
        // neither for its own row nor for another.
        assertEquals(Event.EventContentStatus.ContentNotOnDevice, AppDriver.event(CONGRESS).getContentStatus());
        assertEquals(Event.EventContentStatus.ContentNotOnDevice, AppDriver.event(EXPO).getContentStatus());
    }

    @Test
    public void serverDownKeepsTheBundledConfigurationAndStopsTheSpinner() {
        // With the backend stopped, the boot's configuration check fails. The finally block starts
        // the backends again whatever happens in between.
        AppDriver.stopBackend();
        try {
            EventsListActivity list = AppDriver.bootEventsList();
            // Only the two bundled events, so the failed check changed nothing.
            assertEquals(2, EventsManager.getInstance().getEvents().size());
            assertEquals(LocalizationManager.getString("download"), AppDriver.rowButtonText(list, EXPO));
            // The pull-to-refresh spinner must stop even though the update failed.
            assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipe_container)).isRefreshing());
        } finally {
            AppDriver.startBackends();
        }
    }

    @Test
    public void refreshFromTheMenuChecksTheServerAgain() {
        final EventsListActivity list = AppDriver.bootEventsList();
        // Calls the activity's menu handler directly with the refresh item, as a tap on it would.
        list.onOptionsItemSelected(AppDriver.optionsMenu(list).findItem(R.id.refresh));
        // Checked before any idling, while the second configuration check is still in flight.
        assertTrue(list.isAppPerformingConfigurationUpdate());
        assertTrue(((SwipeRefreshLayout) list.findViewById(R.id.swipe_container)).isRefreshing());
        // Polls until both the update flag and the spinner have cleared, since either could lag
        // the other.
        AppDriver.waitFor("refresh done", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !list.isAppPerformingConfigurationUpdate()
                        && !((SwipeRefreshLayout) list.findViewById(R.id.swipe_container)).isRefreshing();
            }
        });
        // Two checks: one made by the boot and one by the refresh.
        assertEquals(2, AppDriver.configurationChecks());
        assertEquals(3, EventsManager.getInstance().getEvents().size());
    }

    @Test
    public void searchFiltersEventsWhenTheListHasTabs() {
        EventsListActivity list = AppDriver.bootEventsList();
        android.view.MenuItem search = AppDriver.optionsMenu(list).findItem(R.id.search);
        // The tabs are shown here, and the search item is expected only in that case.
        assertEquals(View.VISIBLE, list.findViewById(R.id.eventsListTabs).getVisibility());
        assertNotNull("search is offered when the list needs tabs", search);
        SearchView searchView = (SearchView) search.getActionView();
        // Passing false sets the query without submitting it, so the filtering must follow the
        // query text itself.
        searchView.setQuery("town hall", false);
        AppDriver.idle();
        ListView listView = AppDriver.eventsListView(list);
        // Exactly one row matches, and it must be the forum.
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(FORUM, ((Event) listView.getAdapter().getItem(0)).getListItemTitleText());
        searchView.setQuery("nothing like this", false);
        AppDriver.idle();
        // A query with no match shows the empty view with the empty-search text.
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoEvents).getVisibility());
        assertEquals(LocalizationManager.getString("empty_search_text"), ((TextView) list.findViewById(R.id.txtNoEvents)).getText().toString());
        // Clearing the query brings the tabs back and hides the empty view.
        searchView.setQuery("", false);
        AppDriver.idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.eventsListTabs).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.txtNoEvents).getVisibility());
    }

    @Test
    public void downloadShowsProgressThenOpens() throws Exception {
        final EventsListActivity list = AppDriver.bootEventsList();
        AppDriver.clickRowButton(list, EXPO);
        // one main-looper task at a time, so that each progress broadcast's row is seen
        List<String> percentages = new ArrayList<String>();
        // Bounded by TIMEOUT_MS, so a download that never finishes fails the assertion below
        // instead of hanging the test.
        long end = System.currentTimeMillis() + AppDriver.TIMEOUT_MS;
        while (!LocalizationManager.getString("open").equals(AppDriver.rowButtonText(list, EXPO)) && System.currentTimeMillis() < end) {
            // When the looper has nothing queued, the test sleeps 5 ms to let the download thread
            // post more work. Otherwise it runs exactly one queued task.
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            }
            // The percentage view is sampled after every task, and only while it is visible.
            TextView percentage = (TextView) AppDriver.eventRow(list, EXPO).findViewById(R.id.progressPercentange);
            if (percentage.getVisibility() == View.VISIBLE) {
                percentages.add(percentage.getText().toString());
            }
        }
        // Reaching this line does not prove the loop ended by success; this assertion catches a
        // timeout.
        assertEquals(LocalizationManager.getString("open"), AppDriver.rowButtonText(list, EXPO));
        // the download thread may be ahead of the drawn row: a percentage shows, and it only rises
        assertFalse(percentages.isEmpty());
        for (int i = 1; i < percentages.size(); i++) {
            // The text up to the first space is parsed as a number, so a label such as "40 %"
            // reads as 40. Each sample must be at least the one before it; equal values are
            // allowed because a row may be drawn twice at one step.
            assertTrue(percentages.toString(), Integer.parseInt(percentages.get(i).split(" ")[0]) >= Integer.parseInt(percentages.get(i - 1).split(" ")[0]));
        }
        assertEquals(Event.EventContentStatus.ContentOnDevice, AppDriver.event(EXPO).getContentStatus());
        // The downloaded database must exist on disk under the event's content folder, not just be
        // reported by the status.
        assertTrue(new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath(), "meldavo_expo/android_data/database.sqlite").isFile());
    }

    @Test
    public void downloadWithTheServerDownGoesBackToDownloadWithAnError() {
        final EventsListActivity list = AppDriver.bootEventsList();
        // Stopped after the boot, so the configuration loads normally and only the download fails.
        AppDriver.stopBackend();
        try {
            AppDriver.clickRowButton(list, EXPO);
            // The failure is reported asynchronously, so the test waits for the error toast rather
            // than idling a fixed time.
            AppDriver.waitFor("failed download", new AppDriver.Condition() {
                @Override
                public boolean holds() {
                    return ShadowToast.showedToast(LocalizationManager.getString("event_content_download_error"));
                }
            });
            // Lets the row redraw after the toast before its views are read.
            AppDriver.idle();
            View row = AppDriver.eventRow(list, EXPO);
            assertEquals(LocalizationManager.getString("download"), AppDriver.rowButtonText(list, EXPO));
            // The download button is back and the progress bar is gone, so the row can be tried
            // again.
            assertEquals(View.VISIBLE, row.findViewById(R.id.btnOpenDownload).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
            assertEquals(Event.EventContentStatus.ContentNotOnDevice, AppDriver.event(EXPO).getContentStatus());
        } finally {
            AppDriver.startBackends();
        }
    }

    @Test
    public void appLevelLoginTakesTheAccessCodeAndPasswordThenShowsTheEventsList() throws Exception {
        // The first boot writes the app configuration file that the next launch reads.
        AppDriver.bootEventsList();
        // the next launch reads an app configuration with app-level login on
        File config = new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath(), "android_app_config/config.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // Only this flag is changed; the rest of the stored configuration is written back as it
        // was.
        json.getJSONObject("config").put("app_level_login", true);
        Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // A new activity is built so the changed configuration is read at start-up.
        final EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        AppDriver.idle();
        // With app-level login on, the first screen is the access code fragment rather than the
        // events list.
        Fragment accessCode = AppDriver.currentFragment(list);
        assertTrue(accessCode instanceof com.meldavo.nativenetworking.login.AccessCodeAuthenticationFragment);
        ((EditText) accessCode.getView().findViewById(R.id.edtTxtAccessCode)).setText("ANNA-2026");
        accessCode.getView().findViewById(R.id.btnSubmitAccessCode).performClick();
        // The access code fragment opens the login screen only for an AccountAlreadyActivated
        // result, so the backend treats this code as belonging to an activated account. The wait
        // also requires the fragment's view to exist before its fields are filled.
        AppDriver.waitFor("login screen", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.currentFragment(list) instanceof com.meldavo.nativenetworking.login.LoginFragment
                        && AppDriver.currentFragment(list).getView() != null;
            }
        });
        View login = AppDriver.currentFragment(list).getView();
        ((EditText) login.findViewById(R.id.edtTxtEmail)).setText("anna.berger@example.com");
        ((EditText) login.findViewById(R.id.edtTxtPassword)).setText("secret123");
        login.findViewById(R.id.btnLoginWithEmailAndPassword).performClick();
        // Waits for the events list fragment and at least one drawn row, because rowButtonText
        // reads from the drawn rows.
        AppDriver.waitFor("events list", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.currentFragment(list) instanceof com.meldavo.listview.EventsListFragment
                        && AppDriver.eventsListView(list) != null && AppDriver.eventsListView(list).getChildCount() > 0;
            }
        });
        // The login is recorded in the networking manager, not only shown by the change of screen.
        assertTrue(com.meldavo.nativenetworking.NativeNetworkingManager.getInstance(list).isUserLoggedIn());
        assertEquals(LocalizationManager.getString("download"), AppDriver.rowButtonText(list, EXPO));
    }

    // ------------------------------------------------------------------ the open event

    @Test
    public void openingTheEventShowsItsHomeScreenWithShortcutsAndOmniSearch() {
        // Downloads and opens the sample event, which becomes the current event.
        final MainActivity main = AppDriver.openSampleEvent();
        assertEquals("meldavo_expo", EventsManager.getInstance().getCurrentEvent().getIdentifier());
        final HomeScreenFragment home = (HomeScreenFragment) AppDriver.currentFragment(main);
        assertEquals(EXPO, main.getSupportActionBar().getTitle().toString());
        // The shortcut gallery is the first child of the home screen's scroll view.
        ViewGroup gallery = (ViewGroup) ((ViewGroup) home.getView().findViewById(R.id.scrollView)).getChildAt(0);
        assertEquals(5, gallery.getChildCount());

        ((EditText) home.getView().findViewById(R.id.searchLeftBox)).setText("a");
        // Advances the main looper 300 ms so the search work posted after the typed text can run,
        // then polls for results.
        AppDriver.idleFor(300);
        final ExpandableListView results = (ExpandableListView) home.getView().findViewById(R.id.omniSearchList);
        AppDriver.waitFor("search results", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return results.getVisibility() == View.VISIBLE && results.getExpandableListAdapter() != null
                        && results.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        // The shortcut gallery is hidden while search results are shown.
        assertEquals(View.GONE, home.getView().findViewById(R.id.gallery_layout).getVisibility());
        // a category found by the search opens with the matching categories as its tabs
        ((EditText) home.getView().findViewById(R.id.searchLeftBox)).setText("soft");
        AppDriver.idleFor(300);
        AppDriver.waitFor("the category found", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.texts(results).contains("Software");
            }
        });
        // Only the laid-out children are searched, so the matching row must be on screen. The
        // child's index is passed as its position.
        for (int i = 0; i < results.getChildCount(); i++) {
            if (AppDriver.texts(results.getChildAt(i)).contains("Software")) {
                results.performItemClick(results.getChildAt(i), i, 0);
            }
        }
        // Gives the category screen time to open and build its tabs.
        AppDriver.idleFor(1500);
        // The category screen's tabs hold only the categories that matched, here just the one that
        // was found.
        assertEquals(Arrays.asList("Software"), AppDriver.texts(AppDriver.currentFragment(main).getView().findViewById(R.id.tabs)));
        main.onBackPressed();
        AppDriver.idle();
        // Back returns to the home screen with the search still active; cancelling it brings the
        // gallery back.
        home.getView().findViewById(R.id.cancel_button).performClick();
        AppDriver.idle();
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.gallery_layout).getVisibility());

        // The second gallery tile opens the sessions list, identified by its meglink.
        gallery.getChildAt(1).performClick();
        AppDriver.idle();
        assertEquals("meglink://session/collection", ((BaseFragment) AppDriver.currentFragment(main)).getFragmentMegLink());
    }

    @Test
    public void drawerMenuShowsLocalisedSectionsAndFavouriteBadges() {
        MainActivity main = AppDriver.openSampleEvent();
        ExpandableListView menu = AppDriver.menuList(main);
        // A drawn child counts as a section header only if it has both a title view and the header
        // layout.
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = (TextView) menu.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && menu.getChildAt(i).findViewById(R.id.menuHeaderLayout) != null) {
                headers.add(title.getText().toString());
            }
        }
        assertTrue(headers.toString(), headers.contains("The event"));
        // a row without a count draws no badge
        assertEquals(View.GONE, menuRow(main, "meglink://booth/collection").findViewById(R.id.badgeText).getVisibility());

        // Adds one favourite and sends the favourites broadcast so the drawer recounts. The badge
        // then reads "1".
        FavoritesAndNotesManager.getInstance(main).addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, "booth-1");
        FragmentUtils.sendFavoritesBroadcast(main);
        AppDriver.idle();
        assertEquals("1", menuBadge(main, "meglink://favorites/collection"));
    }

    @Test
    public void everyMenuEntryReachesItsScreen() {
        MainActivity main = AppDriver.openSampleEvent();
        // A LinkedHashMap keeps insertion order, so its keys can be compared in order with the
        // drawer's entries.
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("meglink://home_screen/collection", "HomeScreenFragment");
        expected.put("meglink://booth/collection", "ListViewFragment");
        expected.put("meglink://top_sponsor/collection", "ListViewFragment");
        expected.put("meglink://brand/collection", "ListViewFragment");
        expected.put("meglink://product_category/collection", "ListViewFragment");
        expected.put("meglink://product/collection", "ListViewFragment");
        expected.put("meglink://session/collection", "SessionsListViewFragment");
        expected.put("meglink://people/collection", "ListViewFragment");
        expected.put("meglink://document/collection", "ListViewFragment");
        expected.put("meglink://maps/collection", "MapParentViewFragment");
        expected.put("meglink://event_news/collection", "ListViewFragment");
        expected.put("meglink://favorites/collection", "FavoritesListViewFragment");
        expected.put("meglink://notesOnly/collection", "FavoritesListViewFragment");
        expected.put("meglink://attendees/collection", "AccessCodeAuthenticationFragment"); // nobody logged in yet
        expected.put("meglink://message/collection", "InboxFragment");
        expected.put("meglink://general/amiando", "AmiandoFragment");
        expected.put("meglink://general/settings", "SettingsFragment");
        expected.put("meglink://general/Press%20office", "MoreTabFragment");
        expected.put("meglink://general/About%20the%20venue", "DetailViewWithSectionsFragment");
        expected.put("meglink://general/Site%20plan", "DetailImageViewFragment");
        expected.put("meglink://general/meg", "ContactMEGFragment");
        expected.put("meglink://general/seroki", "SerokiFragment");
        expected.put("meglink://general/ibeacons", "BeaconsSettingsFragment");
        expected.put("meglink://licenses", "LicenseFragment");
        // "update", "events" and the attendee's log-out have tests of their own
        List<String> locations = menuLocations(main);
        locations.remove("meglink://general/update");
        locations.remove("meglink://events");
        locations.remove("meglink://networking/logout");
        // beacons need Bluetooth LE
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Compared as ordered lists, so an added, missing or moved drawer entry fails the test
        // before any screen is opened.
        assertEquals(new ArrayList<String>(expected.keySet()), locations);
        for (String location : locations) {
            // Each entry is opened from the same activity, one after another. The returned
            // fragment is what the menu click showed.
            Fragment fragment = AppDriver.clickMenuItem(main, location);
            if (location.equals("meglink://document/collection")) {
                // the documents password stays in force: the list opens once it is given
                Dialog password = ShadowDialog.getLatestDialog();
                assertTrue(password instanceof com.meldavo.dialogs.AuthenticationDialog && password.isShowing());
                // A wrong password keeps the dialog on screen and opens nothing.
                findEditText(password.getWindow().getDecorView()).setText("wrong");
                password.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
                AppDriver.idle();
                assertTrue(password.isShowing());
                findEditText(password.getWindow().getDecorView()).setText("press");
                password.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
                AppDriver.idle();
                // Runs the pending fragment transaction so that currentFragment returns the list
                // the right password opened.
                main.getSupportFragmentManager().executePendingTransactions();
                fragment = AppDriver.currentFragment(main);
            }
            // Compared by simple class name, so the check does not depend on the screens'
            // packages.
            assertEquals(location, expected.get(location), fragment.getClass().getSimpleName());
            assertTrue(location, fragment.isResumed() && fragment.getView() != null);
            // List screens must report the entry's own meglink. Attendees is left out because it
            // shows the access code fragment instead of a list.
            if (expected.get(location).contains("List") && !location.contains("attendees")) {
                assertEquals(location, ((BaseFragment) fragment).getFragmentMegLink());
            }
        }
    }

    @Test
    public void allEventsReturnsToTheList() {
        MainActivity main = AppDriver.openSampleEvent();
        AppDriver.clickMenuItem(main, "meglink://events");
        // This entry only finishes the event's activity; the events list behind it comes back.
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCheckOffersNewerPackagesAndTheMenuEntryInstallsThem() throws Exception {
        MainActivity main = AppDriver.openSampleEvent();
        // on mobile data the check at opening only offers the update
        final String offer = LocalizationManager.getString("updates_available");
        // Polls the latest dialog until its message is the update offer. The offer is shown
        // without installing anything.
        AppDriver.waitFor("update offered", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                return dialog != null && offer.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        // The display name is unchanged while the update is only offered.
        assertEquals(EXPO, CurrentEventConfigurationProvider.getEventDisplayName());

        // The update entry installs at once, and the "looking for updates" toast is shown before
        // any download completes.
        AppDriver.clickMenuItem(main, "meglink://general/update");
        assertTrue(ShadowToast.showedToast(LocalizationManager.getString("looking_for_updates")));
        final File dataConfig = new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath(), "meldavo_expo/android_data/config.json");
        // All three must hold together: the event's new display name, version 2 in the event's
        // data configuration, and the installed toast.
        AppDriver.waitFor("updates installed", new AppDriver.Condition() {
            @Override
            public boolean holds() throws Exception {
                return (EXPO + " (updated)").equals(CurrentEventConfigurationProvider.getEventDisplayName())
                        && new JSONObject(new String(Files.readAllBytes(dataConfig.toPath()), StandardCharsets.UTF_8)).getInt("version") == 2
                        && ShadowToast.showedToast(LocalizationManager.getString("updates_installed"));
            }
        });
        // the new database is the one the lists read
        Fragment sessions = AppDriver.clickMenuItem(main, "meglink://session/collection");
        // The sessions list has rows, so the list opened after the update reads a database with
        // sessions in it.
        ListView rows = (ListView) sessions.getView().findViewById(android.R.id.list);
        assertTrue(rows.getAdapter().getCount() > 0);
    }

    @Test
    public void aLinkToAnotherEventOpensThatEvent() {
        MainActivity main = AppDriver.openSampleEvent();
        // A link into another event's path closes the current event and sends the link to the
        // events list.
        AppDriver.showMeglink(main, "", "meglink://events/meldavo_forum/general/settings");
        assertTrue(main.isFinishing());
        Intent toList = shadowOf(main).getNextStartedActivity();
        assertEquals(EventsListActivity.class.getName(), toList.getComponent().getClassName());
        // The list is built with the intent the event's activity started, so it receives the link.
        final EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class, toList).setup().get();
        // Waits until the list starts another activity; the forum must be downloaded before it can
        // be opened.
        AppDriver.waitFor("forum downloaded and opened", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(list).peekNextStartedActivity() != null;
            }
        });
        Intent toEvent = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toEvent.getComponent().getClassName());
        // The full link travels in the extra so the newly opened event can show its target screen.
        assertEquals("meglink://events/meldavo_forum/general/settings", toEvent.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK"));
        assertEquals("meldavo_forum", EventsManager.getInstance().getCurrentEvent().getIdentifier());
    }

    @Test
    public void aLinkToAnEventThatIsNotOpenYetLeavesTheList() {
        MainActivity main = AppDriver.openSampleEvent();
        // The congress is only coming soon, so the link cannot open it.
        AppDriver.showMeglink(main, "", "meglink://events/meldavo_congress/general/settings");
        Intent toList = shadowOf(main).getNextStartedActivity();
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class, toList).setup().get();
        AppDriver.waitForEventsList(list);
        // Drains every activity the list started and checks that none of them opens an event.
        for (Intent next = shadowOf(list).getNextStartedActivity(); next != null; next = shadowOf(list).getNextStartedActivity()) {
            assertFalse(MainActivity.class.getName().equals(next.getComponent().getClassName()));
        }
        assertEquals(LocalizationManager.getString("event_coming_soon"), AppDriver.rowButtonText(list, CONGRESS));
        assertEquals(Event.EventContentStatus.ContentNotOnDevice, AppDriver.event(CONGRESS).getContentStatus());
    }

    // ------------------------------------------------------------------ start of an event

    @Test
    public void secondEventShowsSplashLoadingEulaPasswordThenWelcomeVideo() {
        EventsListActivity list = AppDriver.bootEventsList();
        // The forum's content is downloaded first, so the row's click opens it.
        AppDriver.downloadEvent(list, FORUM);
        AppDriver.clickRowButton(list, FORUM);
        Intent intent = shadowOf(list).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View startup = main.findViewById(R.id.startupScreenImage);
        // The start-up image shows the splash first. Each idleFor(2100) below advances the clock
        // far enough for the next phase: loading, then the image hides.
        assertEquals("splash", View.VISIBLE, startup.getVisibility());
        AppDriver.idleFor(2100);
        assertEquals("loading", View.VISIBLE, startup.getVisibility());
        AppDriver.idleFor(2100);
        assertEquals(View.GONE, startup.getVisibility());

        // The licence agreement comes first; accepting it leads to the event's password dialog.
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(LocalizationManager.getString("eula_title"), shadowOf(eula).getTitle().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(LocalizationManager.getString("event_password_title"), shadowOf(password).getTitle().toString());
        findEditText(password.getWindow().getDecorView()).setText("forum2025"); // case-sensitive
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The wrong password shows a toast and a new dialog instance, while the home screen is
        // already behind it.
        assertEquals(LocalizationManager.getString("event_password_wrong"), ShadowToast.getTextOfLatestToast());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != password && again.isShowing());
        assertTrue(AppDriver.currentFragment(main) instanceof HomeScreenFragment);
        findEditText(again.getWindow().getDecorView()).setText("Forum2025");
        // The password differs from the rejected one only in letter case. It is accepted and leads
        // to the welcome video.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("WelcomeVideoFragment", AppDriver.currentFragment(main).getClass().getSimpleName());
    }

    @Test
    public void titlebarAdsTakeTurnsAndOpenTheirLink() {
        MainActivity main = AppDriver.openSampleEvent();
        // The title bar ad must be visible and have an image before it is tapped.
        android.widget.ImageView ad = (android.widget.ImageView) main.findViewById(R.id.titlebarAd);
        assertEquals(View.VISIBLE, ad.getVisibility());
        android.graphics.drawable.Drawable first = ad.getDrawable();
        assertNotNull(first);
        ad.performClick();
        AppDriver.idle();
        // Tapping the ad opens its link, here the booth list.
        assertEquals("meglink://booth/collection", ((BaseFragment) AppDriver.currentFragment(main)).getFragmentMegLink());
        AppDriver.idleFor(5100);
        // Compared by reference: after 5.1 s of looper time the view holds a different drawable
        // than the first ad's.
        assertTrue("the second ad follows", ad.getDrawable() != first);
    }

    @Test
    public void ratingPromptComesAfterTheConfiguredNumberOfOpenings() {
        EventsListActivity list = AppDriver.bootEventsList();
        AppDriver.downloadEvent(list, EXPO);
        AppDriver.clickRowButton(list, EXPO);
        Intent intent = shadowOf(list).getNextStartedActivity();
        String rateTitle = LocalizationManager.getString("rate_app_title");
        // Openings 1 to 4 are each built and destroyed with no rating prompt. The fifth, built
        // below and left running, must show it.
        for (int opening = 1; opening < 5; opening++) {
            Robolectric.buildActivity(MainActivity.class, intent).setup().pause().stop().destroy();
            AppDriver.idle();
            assertNull("opening " + opening, dialogTitled(rateTitle));
        }
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AlertDialog rate = dialogTitled(rateTitle);
        assertNotNull(rate);
        // The negative button stores DONT_SHOW_RATE_DIALOG as true. Its default is false, so
        // reading true proves the button wrote it.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(ApplicationManager.getAppSharedPreferences(list).getBoolean(com.meldavo.Constants.DONT_SHOW_RATE_DIALOG, false));
    }

    @Test
    public void helpOverlayShowsOnceAndClosesOnATap() {
        MainActivity main = AppDriver.openSampleEvent();
        Intent overlayIntent = null;
        // Drains the intents the event started and keeps the last one that targets the help
        // overlay.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            if (HomeScreenHelpOverlayActivity.class.getName().equals(next.getComponent().getClassName())) {
                overlayIntent = next;
            }
        }
        assertNotNull(overlayIntent);
        // Made visible so the overlay's views are laid out and their positions can be measured.
        HomeScreenHelpOverlayActivity overlay = Robolectric.buildActivity(HomeScreenHelpOverlayActivity.class, overlayIntent).setup().visible().get();
        AppDriver.idleFor(1000);
        // on a 320 dp wide screen the search tip ends above the action-bar tip
        int[] search = new int[2];
        int[] actions = new int[2];
        overlay.findViewById(R.id.help_search_2).getLocationInWindow(search);
        overlay.findViewById(R.id.help_gallery_1).getLocationInWindow(actions);
        // The search tip's bottom edge must not be lower than the top of the gallery tip, both in
        // window coordinates, so the two tips do not overlap.
        assertTrue(search[1] + overlay.findViewById(R.id.help_search_2).getHeight() <= actions[1]);
        overlay.findViewById(R.id.home_screen_overlay).performClick();
        assertTrue(overlay.isFinishing());
        // The overlay records that it was shown, and that record keeps it from starting again.
        assertTrue(ApplicationManager.getAppSharedPreferences(overlay).getBoolean("homeHelpDisplayed", false));
        // the next opening goes straight to the home screen
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        // The second opening uses the same intent, and none of the activities it starts may be the
        // overlay.
        for (Intent next = shadowOf(again).getNextStartedActivity(); next != null; next = shadowOf(again).getNextStartedActivity()) {
            assertFalse(HomeScreenHelpOverlayActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    @Config(qualifiers = "de")
    public void stringsComeFromTheEventsI18nPackageInTheDeviceLanguage() {
        MainActivity main = AppDriver.openSampleEvent();
        // With the German qualifier, these keys come from the event's language package.
        assertEquals("Hallenpläne", LocalizationManager.getString("map"));
        assertEquals("Start", LocalizationManager.getString("home"));
        // not in the package: the app's string resource, then the key itself
        assertEquals(main.getString(R.string.looking_for_updates), LocalizationManager.getString("looking_for_updates"));
        // A key found in neither the package nor the app's resources is returned unchanged.
        assertEquals("no_such_key", LocalizationManager.getString("no_such_key"));
        // The drawer shows the localised title for the maps entry.
        assertEquals("Hallenpläne", menuTitle(main, "meglink://maps/collection"));
    }

    // ------------------------------------------------------------------ reactions

    @Test
    public void forcedLogoutRestartsAtTheEventsList() {
        MainActivity main = AppDriver.openSampleEvent();
        // A list screen is shown first, so the restart must finish the event from a screen other
        // than home.
        AppDriver.showMeglink(main, "", "meglink://session/collection");
        MultiEventsApplication.getInstance().restartApplication(main);
        AppDriver.idle();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // Skips the other intents the activity started until it finds the one for the events list.
        while (next != null && !EventsListActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(next);
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class, next).setup().get();
        AppDriver.waitForEventsList(list);
        // The sample event's content is still on the device after the restart, so its row offers
        // "open".
        assertEquals(LocalizationManager.getString("open"), AppDriver.rowButtonText(list, EXPO));
    }

    @Test
    public void permissionsChangeResetsAMapScreenAndKeepsAList() {
        MainActivity main = AppDriver.openSampleEvent();
        AppDriver.showMeglink(main, "", "meglink://session/collection");
        // A permissions change keeps a list screen as it is.
        main.sendBroadcast(new Intent("BROADCAST_UPDATE_PERMISSIONS_FINISHED"));
        AppDriver.idle();
        assertEquals("meglink://session/collection", ((BaseFragment) AppDriver.currentFragment(main)).getFragmentMegLink());

        AppDriver.showMeglink(main, "", "meglink://maps/collection");
        // The same broadcast on a map screen clears the back stack and returns to the home screen.
        main.sendBroadcast(new Intent("BROADCAST_UPDATE_PERMISSIONS_FINISHED"));
        AppDriver.idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(AppDriver.currentFragment(main) instanceof HomeScreenFragment);
    }

    @Test
    public void networkGoingDownAndUpShowsAndHidesTheNotConnectedBanner() {
        final MainActivity main = AppDriver.openSampleEvent();
        // The networking login link shows the access code fragment first.
        Fragment accessCode = AppDriver.showMeglink(main, "", "meglink://networking/login");
        ((EditText) accessCode.getView().findViewById(R.id.edtTxtAccessCode)).setText("ANNA-2026");
        accessCode.getView().findViewById(R.id.btnSubmitAccessCode).performClick();
        // Waits for the login screen, whose not-connected banner the test switches.
        AppDriver.waitFor("login screen", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.currentFragment(main) instanceof com.meldavo.nativenetworking.login.LoginFragment;
            }
        });
        View banner = AppDriver.currentFragment(main).getView().findViewById(R.id.layout_not_connected);
        assertEquals(View.GONE, banner.getVisibility());
        // Each switch changes the active network and broadcasts the change; the banner's
        // visibility follows at once.
        setNetwork(main, false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        setNetwork(main, true);
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private static void setNetwork(Context context, boolean up) {
        // Sets the shadow's active network as Wi-Fi, connected or disconnected. Sends the standard
        // connectivity broadcast, then idles so the receivers run before the caller asserts.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle();
    }

    /**
     * Flattens the drawer adapter's groups and children in order. Entries in collapsed groups are
     * included, since the adapter is read rather than the drawn rows.
     */
    private static List<String> menuLocations(MainActivity main) {
        ExpandableListView menu = AppDriver.menuList(main);
        List<String> locations = new ArrayList<String>();
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(g); c++) {
                locations.add(((com.meldavo.menu.MenuShortcutItem) menu.getExpandableListAdapter().getChild(g, c)).getLocation());
            }
        }
        return locations;
    }

    /** The drawer row of a location, as the adapter draws it. */
    private static View menuRow(MainActivity main, String location) {
        // Builds a fresh row from the adapter with no recycled view, so rows that are off screen
        // or collapsed can be checked too.
        ExpandableListView menu = AppDriver.menuList(main);
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (location.equals(((com.meldavo.menu.MenuShortcutItem) menu.getExpandableListAdapter().getChild(g, c)).getLocation())) {
                    return menu.getExpandableListAdapter().getChildView(g, c, false, null, menu);
                }
            }
        }
        // Failing with the location makes a missing drawer entry show which one.
        throw new AssertionError(location);
    }

    private static String menuBadge(MainActivity main, String location) {
        TextView badge = (TextView) menuRow(main, location).findViewById(R.id.badgeText);
        // A hidden badge is returned as an empty string, whatever text it holds.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String menuTitle(MainActivity main, String location) {
        return ((TextView) menuRow(main, location).findViewById(android.R.id.title)).getText().toString();
    }

    /**
     * Searches every dialog shown so far for one that is still showing, is an AlertDialog and has
     * this exact title. Returns null when none matches.
     */
    private static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && shadowOf((AlertDialog) dialog).getTitle() != null
                    && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Depth-first search of a view tree that returns the first EditText in child order. Returns
     * null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
