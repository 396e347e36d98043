package com.meldavo.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.backend.SnsBackend;
import com.meldavo.backend.StandInBackend;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.menu.MenuAdapter;
import com.meldavo.menu.MenuShortcutItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Drives the app as a user does, for the tests: the stand-in backends (once per JVM), the launcher
 * EventsListActivity, a row's download and open buttons, MainActivity, and screens reached through
 * the drawer menu or FragmentLauncher.handleMeglink. The main looper is idled while background work
 * (AsyncTasks, downloads) runs.
 */
public final class AppDriver {

    public static final String SAMPLE_EVENT = "Meldavo Expo 2027";
    public static final String SECOND_EVENT = "Meldavo Forum 2025";
    public static final long TIMEOUT_MS = 30000;

    /** A state the test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean backendsStarted;

    /** The app's singletons and the stand-ins' test data, which would outlive a test in the same sandbox: Class#field set to null/false, a map emptied. */
    private static final String[] APP_STATE = {
        "com.meldavo.eventsmanager.EventsManager#instance",
        "com.meldavo.main.EventsListActivity#eventsManagerContextSet",
        "com.meldavo.ApplicationManager#instance",
        "com.meldavo.permissions.PermissionsManager#instance",
        "com.meldavo.packagemanager.PackageManager#instance",
        "com.meldavo.favorites.FavoritesAndNotesManager#instance",
        "com.meldavo.favorites.SessionReminderManager#instance",
        "com.meldavo.user_database.UserDatabaseHelper#instance",
        "com.meldavo.provider.MultiEventContentProvider#database",
        "com.meldavo.nativenetworking.NativeNetworkingManager#instance",
        "com.meldavo.nativenetworking.login.LoginFragment#loginFragment",
        "com.meldavo.nativenetworking.login.SignupFragment#signupFragment",
        "com.meldavo.nativenetworking.NetworkStateManager#instance",
        "com.meldavo.nativenetworking.list.VolleyNetworkQueue#instance",
        "com.meldavo.nativenetworking.list.AttendeesSyncManager#instance",
        "com.meldavo.nativenetworking.messaging.NNMessagingManager#instance",
        "com.meldavo.nativenetworking.database.MessageQueries#instance",
        "com.meldavo.nativenetworking.database.AttendeeQueries#instance",
        "com.meldavo.nativenetworking.database.MeetingQueries#instance",
        "com.meldavo.nativenetworking.database.AttendeeSectionQueries#instance",
        "com.meldavo.message.MessageManager#instance",
        "com.meldavo.beacons.BeaconsManager#instance",
        "com.amiando.AmiandoTicketService#TEST_TICKETS",
    };

    private AppDriver() {
    }

    /** Name of the thread that holds the running StandInBackend (JVM-wide, whichever sandbox started it). */
    private static final String BACKEND_KEEPER = "stand-in backend keeper";

    /** StandInBackend (18080) and SnsBackend (18443); a port in use means they already run (another sandbox). */
    public static synchronized void startBackends() {
        // Keeper threads are found by name through Thread.getAllStackTraces, which sees threads
        // started from any sandbox's class loader, so a backend started by another sandbox counts
        // as running here.
        if (!backendRunning()) {
            try {
                final StandInBackend backend = StandInBackend.start(StandInBackend.DEFAULT_PORT);
                Thread keeper = new Thread(BACKEND_KEEPER) {
                    @Override
                    public void run() {
                        try {
                            // This latch is never counted down, so the thread blocks until it is
                            // interrupted, and stopBackend relies on that interrupt to stop the
                            // backend.
                            new java.util.concurrent.CountDownLatch(1).await();
                        } catch (InterruptedException stop) {
                            backend.stop();
                        }
                    }
                };
                // A daemon thread, so the blocked keeper doesn't keep the JVM alive after the
                // tests end.
                keeper.setDaemon(true);
                keeper.start();
            } catch (IllegalStateException alreadyRunning) {
                // started outside this driver
            }
        }
        // SnsBackend has no keeper thread, so stopBackend never stops it and this branch starts it
        // at most once per value of the flag.
        if (!backendsStarted) {
            try {
                SnsBackend.start(SnsBackend.DEFAULT_PORT);
            } catch (RuntimeException alreadyRunning) {
                // started by another sandbox of this JVM
            }
            // Set even when the start threw, so a port already in use isn't tried again.
            backendsStarted = true;
        }
    }

    /** The events server goes down (for failure paths) until startBackends() brings it back. */
    public static synchronized void stopBackend() {
        // Only a backend held by a keeper thread can be stopped; one started outside the driver
        // gives no keeper and ends up here.
        if (!backendRunning()) {
            throw new IllegalStateException("the events server on 18080 was not started by AppDriver (another process?)");
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (BACKEND_KEEPER.equals(thread.getName())) {
                thread.interrupt();
                try {
                    // Waits up to 5 s for the keeper to run backend.stop(). Once the keeper has
                    // ended, backendRunning() is false and startBackends() starts a new backend.
                    thread.join(5000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static boolean backendRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (BACKEND_KEEPER.equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's singletons back to "process just started" (Robolectric makes a new application, files
     * and preferences per test, but keeps static fields within one sandbox).
     */
    public static void resetAppState() {
        // as on a device: the shared storage is there (Robolectric reports it "removed", and the app would then
        // write to one folder that outlives the test), and a spinner's unchanged selection raises no event
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        for (String entry : APP_STATE) {
            // Each entry is "fully.qualified.Class#field". A missing class or field fails the
            // reset with the entry named.
            String[] parts = entry.split("#");
            try {
                Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
                // Fields that are not static are skipped without notice.
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // Map fields are emptied in place, so the same map object stays referenced.
                    if (Map.class.isAssignableFrom(field.getType())) {
                        ((Map<?, ?>) field.get(null)).clear();
                    } else {
                        // Boolean fields become false and all others null, so an entry must not
                        // name any other primitive type.
                        field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("reset " + entry, e);
            }
        }
    }

    // ------------------------------------------------------------------ looper

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (and lets background threads run) until the condition holds; fails after the timeout. */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                // Idling comes before each check, so work posted to the main looper is done before
                // the condition is read.
                idle();
                if (condition.holds()) {
                    return;
                }
                // The timeout is measured on the wall clock, not on the looper's clock, and is
                // checked only after the condition fails, so a condition that holds on the last
                // pass still succeeds.
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for: " + what);
                }
                // The sleep gives AsyncTasks and download threads time to run between passes.
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions, and the AssertionError from fail (an Error), pass through
            // unchanged; checked exceptions from the condition are wrapped with its description.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Idles the main looper for the given time, moving the clock on too (delayed posts run). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * The options menu as the activity builds it for the screen on top (ActionBarMenu around a menu); tap an item
     * with activity.onOptionsItemSelected(menu.findItem(id)).
     */
    public static android.view.Menu optionsMenu(FragmentActivity activity) {
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    // ------------------------------------------------------------------ events list

    /**
     * Clean state, backends up, EventsListActivity started as the launcher; returns once the first
     * launch's extraction and the app-configuration check are over and the list shows rows.
     */
    public static EventsListActivity bootEventsList() {
        resetAppState();
        // The flag stays true after stopBackend(), so a test that stopped the events server must
        // call startBackends() itself; booting won't restart it.
        if (!backendsStarted) {
            startBackends();
        }
        final EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        waitForEventsList(activity);
        return activity;
    }

    /**
     * Waits until the list's check of the app configuration on the server is over (FINISHED or FAILED, an update
     * applied) and the list shows rows.
     */
    public static void waitForEventsList(final EventsListActivity activity) {
        waitFor("events list", new Condition() {
            @Override
            public boolean holds() {
                // Zero ended checks means the configuration check of this test is still running;
                // an update in progress also keeps the list from counting as ready.
                if (configurationChecks() == 0 || activity.isAppPerformingConfigurationUpdate()) {
                    return false;
                }
                ListView list = eventsListView(activity);
                return list != null && list.getChildCount() > 0;
            }
        });
    }

    /** How many checks for a newer app configuration ended (FINISHED or FAILED broadcasts) in this test. */
    public static int configurationChecks() {
        int count = 0;
        // a copy: background tasks send broadcasts while this runs
        for (Intent intent : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .toArray(new Intent[0])) {
            // These action strings must match the app's broadcast actions exactly, or the count
            // stays at 0 and bootEventsList times out.
            if ("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED".equals(intent.getAction())
                    || "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    public static ListView eventsListView(FragmentActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * The row of the event with this title, scrolled into view (switching to the upcoming or past tab when the list
     * shows tabs); null when the list doesn't hold it.
     */
    public static View eventRow(FragmentActivity activity, String title) {
        View row = eventRowInList(activity, title);
        // The upcoming tab is tried before the past tab. A tab is clicked only while the row is
        // still missing and both the tab bar and that button are visible; the list stays on the
        // tab where the row was found.
        for (int tab : new int[] {R.id.rdBtnUpcomingEvents, R.id.rdbPastEvents}) {
            View tabButton = activity.findViewById(tab);
            if (row == null && activity.findViewById(R.id.eventsListTabs).getVisibility() == View.VISIBLE
                    && tabButton.getVisibility() == View.VISIBLE) {
                tabButton.performClick();
                idle();
                row = eventRowInList(activity, title);
            }
        }
        return row;
    }

    private static View eventRowInList(FragmentActivity activity, String title) {
        ListView list = eventsListView(activity);
        // Every adapter item is cast to Event. A null list gives null.
        for (int position = 0; list != null && position < list.getAdapter().getCount(); position++) {
            if (title.equals(((Event) list.getAdapter().getItem(position)).getListItemTitleText())) {
                // A row outside the visible range has no child view, so the list is scrolled to it
                // first.
                if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                    list.setSelection(position);
                    idle();
                }
                // Child views are indexed from the first visible position, e.g. position 12 with
                // first visible 10 is child 2.
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** The text of the download/open button of the event's row ("" when the row isn't shown). */
    public static String rowButtonText(FragmentActivity activity, String title) {
        View row = eventRow(activity, title);
        // An empty string instead of an exception, so callers that poll simply don't match yet.
        return row == null ? "" : ((Button) row.findViewById(R.id.btnOpenDownload)).getText().toString();
    }

    public static Event event(String title) {
        // Looks up the events held by the EventsManager singleton, which resetAppState clears.
        for (Object o : EventsManager.getInstance().getEvents()) {
            Event event = (Event) o;
            if (title.equals(event.getListItemTitleText())) {
                return event;
            }
        }
        throw new AssertionError("no event " + title);
    }

    /** Clicks the row's button. */
    public static void clickRowButton(FragmentActivity activity, String title) {
        View row = eventRow(activity, title);
        assertNotNull("no row " + title, row);
        row.findViewById(R.id.btnOpenDownload).performClick();
        idle();
    }

    /** Clicks "download" on the event's row and waits until its content is on the device and the row says "open". */
    public static void downloadEvent(final FragmentActivity activity, final String title) {
        clickRowButton(activity, title);
        // The event is looked up after the click. Both the status and the button label are
        // required, since the row can be redrawn after the status changes.
        final Event event = event(title);
        waitFor("download of " + title, new Condition() {
            @Override
            public boolean holds() {
                return event.getContentStatus() == Event.EventContentStatus.ContentOnDevice
                        && "open".equalsIgnoreCase(rowButtonText(activity, title));
            }
        });
    }

    /** Clicks "open" on the event's row and starts the MainActivity it asks for; waits for its first screen. */
    public static MainActivity openEvent(FragmentActivity activity, String title) {
        clickRowButton(activity, title);
        return startNextMainActivity(activity);
    }

    /** Builds the MainActivity that the activity started last (the intent the app made). */
    public static MainActivity startNextMainActivity(FragmentActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes each intent it returns, so started activities other than
        // MainActivity are dropped here.
        while (intent != null && !MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("MainActivity was not started", intent);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("first screen of the event", new Condition() {
            @Override
            public boolean holds() {
                return currentFragment(main) != null;
            }
        });
        return main;
    }

    /** Boot, download and open the sample event: its MainActivity showing the home screen. */
    public static MainActivity openSampleEvent() {
        EventsListActivity list = bootEventsList();
        downloadEvent(list, SAMPLE_EVENT);
        return openEvent(list, SAMPLE_EVENT);
    }

    // ------------------------------------------------------------------ screens

    /** The screen in R.id.fragment_container. */
    public static Fragment currentFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Follows a meglink as the app does (FragmentLauncher.handleMeglink); returns the screen then on top. */
    public static Fragment showMeglink(FragmentActivity activity, String title, String meglink) {
        // Transactions committed by the launch are run between two idles, so the fragment is in
        // the container before it is read.
        FragmentLauncher.handleMeglink(activity, title, meglink, 0, null);
        idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return currentFragment(activity);
    }

    /** The drawer menu's list. */
    public static ExpandableListView menuList(MainActivity activity) {
        return (ExpandableListView) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
    }

    /** Taps the drawer menu item whose location is this meglink; returns the screen then on top. */
    public static Fragment clickMenuItem(MainActivity activity, String location) {
        ExpandableListView list = menuList(activity);
        MenuAdapter adapter = (MenuAdapter) list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (location.equals(((MenuShortcutItem) adapter.getChild(group, child)).getLocation())) {
                    // The group must be expanded for the child to have a flat list position and a
                    // view.
                    list.expandGroup(group);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    // The child view's index is relative to the first visible row, as in
                    // eventRowInList.
                    View view = list.getChildAt(flat - list.getFirstVisiblePosition());
                    // performItemClick returns true only when a click listener handled the click.
                    assertEquals(true, list.performItemClick(view, flat, adapter.getChildId(group, child)));
                    idle();
                    activity.getSupportFragmentManager().executePendingTransactions();
                    idle();
                    return currentFragment(activity);
                }
            }
        }
        throw new AssertionError("no menu item " + location);
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Children of an INVISIBLE or GONE view are skipped as well, since the method returns
        // before recursing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are included. Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
