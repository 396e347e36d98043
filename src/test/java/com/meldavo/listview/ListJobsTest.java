/*
 * Drives the sample event's list screens end to end under Robolectric, on a 400 by 2000 dp screen
 * that gives each list room to lay its rows out as child views, which row and tapRow search. Each
 * job opens the event through AppDriver, reaches a list by a meglink drawer item and waits with
 * loaded before reading it. titles reads the adapters' cursors while row, tapRow and shown read
 * the drawn views, so a job checks both the data and what is displayed. Favourites and notes go
 * through the FavoritesAndNotesManager instance the app uses, so entries added directly show up in
 * the tabs.
 */
package com.meldavo.listview;

import static com.meldavo.testing.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.main.MainActivity;
import com.meldavo.receiver.SessionReminderReceiver;
import com.meldavo.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The list screens reached from the sample event's drawer menu: exhibitors, sessions by day, speakers, products,
 * brands, documents, categories; a row opens its detail; favourites (star, tabs, filters), notes, search in lists,
 * the session reminder; the content provider's statement protocol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ListJobsTest {

    // ------------------------------------------------------------------ helpers

    /** The list screen on top, once its loaders are done. */
    static ListViewFragment loaded(MainActivity main) {
        // The cast throws a ClassCastException when the top screen is not a list, which ends the
        // job at once.
        ListViewFragment list = loaded((ListViewFragment) AppDriver.currentFragment(main));
        // a restart asked for meanwhile (filters, search box) starts once the running load has delivered
        AppDriver.idleFor(300);
        // The second wait covers a load started during the idle, so callers never read the rows of
        // the earlier load.
        return loaded(list);
    }

    /**
     * Ready means the view exists, no loader is running and every section adapter has a cursor; a
     * null cursor marks a section whose load has not delivered yet, and a list with no adapters
     * counts as ready once its loaders stop.
     */
    static ListViewFragment loaded(final ListViewFragment list) {
        AppDriver.waitFor("list rows", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                if (list.getView() == null || list.getLoaderManager().hasRunningLoaders()) {
                    return false;
                }
                for (CustomSimpleCursorAdapter adapter : list.getQueryProviderVector()) {
                    if (adapter.getCursor() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        return list;
    }

    static ListViewFragment menu(MainActivity main, String meglink) {
        AppDriver.clickMenuItem(main, meglink);
        return loaded(main);
    }

    /** The titles of each section's rows, as the cursors the list shows hold them. */
    static List<List<String>> titles(ListViewFragment list) {
        // One inner list per adapter, in getQueryProviderVector order, so index 0 is the first
        // section (the recommended booths on the booth list) and the last is the full list.
        List<List<String>> out = new ArrayList<List<String>>();
        for (CustomSimpleCursorAdapter adapter : list.getQueryProviderVector()) {
            List<String> rows = new ArrayList<String>();
            Cursor cursor = adapter.getCursor();
            // Starting at position -1 reads the cursor from its first row even when the adapter
            // has moved it; an empty cursor yields an empty inner list.
            for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                // Every section's cursor must have a title column; otherwise getColumnIndex gives
                // -1 and getString throws.
                rows.add(cursor.getString(cursor.getColumnIndex("title")));
            }
            out.add(rows);
        }
        return out;
    }

    static ListView listView(Fragment screen) {
        return (ListView) screen.getView().findViewById(android.R.id.list);
    }

    /** Taps the list row that shows this text, as the list does. */
    static Fragment tapRow(MainActivity main, String text) {
        // The list and the row are looked up on the current screen, so the call must come while
        // the list is on top.
        ListView list = listView(AppDriver.currentFragment(main));
        View row = row(AppDriver.currentFragment(main), text);
        // performItemClick with the row's own position runs the list's item listener as a real tap
        // would; 0 is passed as the row id.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The idle, the pending transactions and the second idle let the pushed screen create its
        // view before it is returned.
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        AppDriver.idle();
        return AppDriver.currentFragment(main);
    }

    /** The list row that shows this text. */
    static View row(Fragment screen, String text) {
        ListView list = listView(screen);
        // Only the children currently laid out are searched, so a row outside the screen is not
        // found; the error then lists the texts that are shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    static List<String> shown(Fragment screen) {
        return texts(screen.getView());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void exhibitorsListShowsRecommendedThenAllWithTheirBoothAndOpensTheDetail() {
        MainActivity main = AppDriver.openSampleEvent();
        // The booth list has two sections: the recommended booths first, then all six in title
        // order.
        ListViewFragment booths = menu(main, "meglink://booth/collection");
        assertEquals(Arrays.asList(Arrays.asList("Atlas Robotics", "Northwind Systems"),
                Arrays.asList("Atlas Robotics", "Greenleaf Devices", "Harbor Capital", "Northwind Systems", "SafeGate", "Skyline Cloud")), titles(booths));
        List<String> rows = texts(row(booths, "Greenleaf Devices"));
        // The row's texts serve as the failure message; each exhibitor row also carries its hall
        // and booth.
        assertTrue(rows.toString(), rows.contains("Hall B / B2"));
        Fragment detail = tapRow(main, "Greenleaf Devices");
        assertEquals("DetailViewWithSectionsFragment", detail.getClass().getSimpleName());
        // The detail screen loads its own data, so the job idles a second before reading its
        // texts.
        AppDriver.idleFor(1000);
        assertTrue(shown(detail).contains("Greenleaf Devices"));
    }

    @Test
    public void sessionsListShowsOneDayAtATimeAndTheArrowsChangeIt() {
        MainActivity main = AppDriver.openSampleEvent();
        ListViewFragment sessions = menu(main, "meglink://session/collection");
        // The arrows are INVISIBLE rather than GONE at the ends: the left on the first day, the
        // right on the last.
        View left = sessions.getView().findViewById(R.id.left_arrow);
        View right = sessions.getView().findViewById(R.id.right_arrow);
        // day 1: top-level sessions only (the panel's questions part is a sub-session)
        assertEquals(Arrays.asList(Arrays.asList("Opening keynote"),
                Arrays.asList("Opening keynote", "Cloud platforms workshop", "Funding panel", "Startup pitches")), titles(sessions));
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        right.performClick();
        // The arrow restarts the loaders of the same fragment, so the job waits again and reads
        // the same sessions object.
        loaded(main);
        assertEquals(Arrays.asList(Arrays.asList("Closing keynote"),
                Arrays.asList("Networking breakfast", "Security deep dive", "Closing keynote")), titles(sessions));
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        // The day spinner field may be null in this layout, so its selection (index 1, the second
        // day) is checked only when it exists.
        android.widget.Spinner days = ((SessionsListViewFragment) sessions).dateSpinner;
        if (days != null) {
            assertEquals(1, days.getSelectedItemPosition());
        }

        Fragment detail = tapRow(main, "Security deep dive");
        assertEquals("DetailViewWithSectionsFragment", detail.getClass().getSimpleName());
        AppDriver.idleFor(1000);
        assertTrue(shown(detail).contains("Security deep dive"));
    }

    @Test
    public void speakersProductsAndBrandsListTheirRows() {
        MainActivity main = AppDriver.openSampleEvent();
        // speakers are the persons who moderate: Erik Falk is a contact person only
        ListViewFragment speakers = menu(main, "meglink://people/collection");
        assertEquals(Arrays.asList(Arrays.asList("Alice Brandt", "Bruno Costa", "Chen Li", "Dana Evans", "Greta Hansen")), titles(speakers));
        assertTrue(texts(row(speakers, "Chen Li")).contains("Security Researcher"));

        // Products have two sections like booths: two recommended ones, then all four.
        ListViewFragment products = menu(main, "meglink://product/collection");
        assertEquals(Arrays.asList(Arrays.asList("Leaf Sensor T1", "Northwind Planner"),
                Arrays.asList("Gate Scanner", "Leaf Sensor T1", "Northwind Planner", "Skyline Compute")), titles(products));
        // A product row opens its detail the same way a booth row does.
        Fragment product = tapRow(main, "Gate Scanner");
        AppDriver.idleFor(1000);
        assertTrue(shown(product).contains("Gate Scanner"));

        // Brands are opened through showMeglink rather than the drawer, and loaded(main) picks up
        // the new top screen.
        AppDriver.showMeglink(main, null, "meglink://brand/collection");
        assertEquals(Arrays.asList(Arrays.asList("Greenleaf", "Northwind", "Skyline")), titles(loaded(main)));
    }

    @Test
    public void categoriesDrillDownToSubcategoriesAndExhibitors() {
        MainActivity main = AppDriver.openSampleEvent();
        ListViewFragment categories = menu(main, "meglink://product_category/collection");
        // The top level lists only the two root categories.
        assertEquals(Arrays.asList(Arrays.asList("Hardware", "Software")), titles(categories));
        Fragment software = tapRow(main, "Software");
        // The tab screen builds a page per sibling category, so it gets a longer idle before its
        // pages are read.
        AppDriver.idleFor(1500);
        // a tab per sibling category, the tapped one selected; its page: sub-categories, then its exhibitors
        assertEquals("CategoriesListViewFragment", software.getClass().getSimpleName());
        CategoriesListViewFragment tabs = (CategoriesListViewFragment) software;
        assertEquals(Arrays.asList("Hardware", "Software"), texts(tabs.getView().findViewById(R.id.tabs)));
        // Page index 1 because the tapped category is the second of the two tabs.
        assertEquals(1, tabs.getPageSelected());
        List<String> page = shown(tabs.getCachedFragment(1));
        // On the cached page the sub-categories come before the exhibitors; entries of the other
        // root category must be absent.
        assertEquals(Arrays.asList("Cloud services", "Security", "Northwind Systems"), page.subList(0, 3));
        assertTrue(page.toString(), page.contains("Skyline Cloud") && !page.contains("Atlas Robotics") && !page.contains("Sensors"));
    }

    @Test
    public void documentsListAfterThePasswordDownloadsTheTappedDocument() {
        MainActivity main = AppDriver.openSampleEvent();
        // The document list sits behind a password dialog: the job types the password into the
        // latest dialog and taps verify before the list is pushed.
        AppDriver.clickMenuItem(main, "meglink://document/collection");
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) prompt.findViewById(R.id.edtAuthenticationDialogPassword)).setText("press");
        prompt.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        ListViewFragment documents = loaded(main);
        // documents that belong to an exhibitor, a session, a speaker or a product are left out
        assertEquals(Arrays.asList(Collections.<String>emptyList(), Arrays.asList("Expo podcast", "Site plan")), titles(documents));
        // Empties the started-activity queue so the first activity started after the tap is the
        // document viewer.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens started before (the home screen's help overlay)
        }
        tapRow(main, "Site plan");
        final MainActivity activity = main;
        final Intent[] opened = new Intent[1];
        // The viewer starts only after the document has been fetched, so the job polls for the
        // next started activity rather than reading it at once.
        AppDriver.waitFor("document opened", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                opened[0] = shadowOf(activity).getNextStartedActivity();
                return opened[0] != null;
            }
        });
        // The viewer intent is a plain ACTION_VIEW carrying the image's MIME type.
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("image/png", opened[0].getType());
        File file = new File(opened[0].getData().getPath());
        // The local file sits under a path holding the event's identifier, and its length equals
        // the backend stub file's, so the whole file was written.
        assertTrue(file.getPath(), file.getPath().contains(AppDriver.event(AppDriver.SAMPLE_EVENT).getIdentifier()));
        assertEquals(new File("stubs/backend/data/event/files/documents/site_plan.png").length(), file.length());
    }

    @Test
    public void starInTheListsFavouritesTheRowAndTheFavouritesTabsShowIt() {
        MainActivity main = AppDriver.openSampleEvent();
        // The manager is the one the app uses, so the job can check the favourites the star sets.
        FavoritesAndNotesManager favourites = FavoritesAndNotesManager.getInstance(main);
        ListViewFragment booths = menu(main, "meglink://booth/collection");
        // myplanIndicator is each row's star; a click toggles the favourite of that row's entity,
        // here booth-2.
        row(booths, "Skyline Cloud").findViewById(R.id.myplanIndicator).performClick();
        AppDriver.idle();
        assertTrue(favourites.itemIsInFavorites(DatabaseEntityAliases.BOOTH, "booth-2"));
        ListViewFragment sessions = menu(main, "meglink://session/collection");
        row(sessions, "Startup pitches").findViewById(R.id.myplanIndicator).performClick();
        row(sessions, "Cloud platforms workshop").findViewById(R.id.myplanIndicator).performClick();
        AppDriver.idle();
        // Only s-4 is checked here; both starred sessions are checked in the tab below.
        assertTrue(favourites.itemIsInFavorites(DatabaseEntityAliases.SESSION, "s-4"));

        // clickMenuItem returns the new screen, here the favourites tab host.
        FavoritesListViewFragment tabs = (FavoritesListViewFragment) AppDriver.clickMenuItem(main, "meglink://favorites/collection");
        AppDriver.idleFor(500);
        // tabs in the configured order, only for entities with favourites
        assertEquals(Arrays.asList("Exhibitors", "Sessions"), names(tabs));
        // The exhibitors tab holds a single section with the one starred booth.
        assertEquals(Arrays.asList(Arrays.asList("Skyline Cloud")), titles(page(tabs, 0)));
        ListViewFragment plan = page(tabs, 1);
        // The last section of the sessions tab starts with the workshop and also holds the
        // pitches.
        assertEquals("Cloud platforms workshop", titles(plan).get(titles(plan).size() - 1).get(0));
        assertTrue(titles(plan).toString(), titles(plan).get(titles(plan).size() - 1).contains("Startup pitches"));

        // the star in the favourites list takes the row out
        tabs.setPageSelected(0);
        // Unstarring inside the favourites list removes the entry, and a tab whose entity has no
        // favourites left disappears.
        row(page(tabs, 0), "Skyline Cloud").findViewById(R.id.myplanIndicator).performClick();
        AppDriver.idleFor(500);
        assertFalse(favourites.itemIsInFavorites(DatabaseEntityAliases.BOOTH, "booth-2"));
        assertEquals(Arrays.asList("Sessions"), names(tabs));
    }

    /** The titles of the tabs shown. */
    static List<String> names(FavoritesListViewFragment tabs) {
        return texts(tabs.getView().findViewById(R.id.tabs));
    }

    /** The list of a favourites tab, once loaded. */
    static ListViewFragment page(final FavoritesListViewFragment tabs, final int position) {
        // Selecting the tab makes the pager create its page; only the page's first section cursor
        // is checked before it is returned.
        tabs.setPageSelected(position);
        AppDriver.waitFor("tab " + position, new AppDriver.Condition() {
            @Override
            public boolean holds() {
                Fragment page = tabs.getCachedFragment(position);
                return page instanceof ListViewFragment && page.getView() != null
                        && !page.getLoaderManager().hasRunningLoaders()
                        && ((ListViewFragment) page).getQueryProviderVector().get(0).getCursor() != null;
            }
        });
        return (ListViewFragment) tabs.getCachedFragment(position);
    }

    @Test
    public void favouriteSessionsRegroupByTheChosenFilter() {
        MainActivity main = AppDriver.openSampleEvent();
        FavoritesAndNotesManager favourites = FavoritesAndNotesManager.getInstance(main);
        // The sessions are added in reverse time order, yet the tab lists them by time.
        favourites.addItemToFavorites(DatabaseEntityAliases.SESSION, "s-6");
        favourites.addItemToFavorites(DatabaseEntityAliases.SESSION, "s-2");
        favourites.addItemToFavorites(DatabaseEntityAliases.SESSION, "s-1");
        FavoritesListViewFragment tabs = (FavoritesListViewFragment) AppDriver.clickMenuItem(main, "meglink://favorites/collection");
        AppDriver.idleFor(500);
        ListViewFragment plan = page(tabs, 0);
        // by date (the first choice): one section per day, in time order
        assertEquals(Arrays.asList(Arrays.asList("Opening keynote", "Cloud platforms workshop", "Security deep dive")), titles(plan));
        // By date, titles gives one cursor of three rows; the day headings are drawn inside that
        // section, so their order is checked on the shown texts.
        List<String> byDate = shown(plan);
        assertTrue(byDate.toString(), byDate.indexOf("Jun 14, 2027") < byDate.indexOf("Opening keynote")
                && byDate.indexOf("Jun 15, 2027") > byDate.indexOf("Cloud platforms workshop"));
        android.widget.SpinnerAdapter filters = tabs.getFavoritesFilterAdapter();
        List<FavoritesFilterItem.FavoritesFilterType> types = new ArrayList<FavoritesFilterItem.FavoritesFilterType>();
        // Reads each filter item's type to pin the spinner's order; position 2 is BY_TRACK, which
        // the job then selects as the action bar spinner would.
        for (int i = 0; i < filters.getCount(); i++) {
            types.add(((FavoritesFilterItem) filters.getItem(i)).getFilterQuery());
        }
        assertEquals(Arrays.asList(FavoritesFilterItem.FavoritesFilterType.BY_DATE, FavoritesFilterItem.FavoritesFilterType.BY_LOCATION,
                FavoritesFilterItem.FavoritesFilterType.BY_TRACK), types);
        // by track: the track titles head the sections
        tabs.onNavigationItemSelected(2, 0);
        AppDriver.idleFor(500);
        List<String> byTrack = shown(page(tabs, 0));
        assertEquals(Arrays.asList("Keynotes", "Opening keynote"), byTrack.subList(0, 2));
        assertEquals("Technology", byTrack.get(byTrack.indexOf("Cloud platforms workshop") - 1));
        // Grouping by track drops the day headings.
        assertFalse(byTrack.contains("Jun 14, 2027"));
    }

    @Test
    public void notesListShowsTheEntriesWithANote() {
        MainActivity main = AppDriver.openSampleEvent();
        // A note alone, with no favourite added by the job, puts the session on the notes-only
        // tab.
        FavoritesAndNotesManager.getInstance(main).addNoteForItem(DatabaseEntityAliases.SESSION, "s-6", "Ask about firmware updates");
        FavoritesListViewFragment notes = (FavoritesListViewFragment) AppDriver.clickMenuItem(main, "meglink://notesOnly/collection");
        AppDriver.idleFor(500);
        assertEquals(Arrays.asList("Sessions"), names(notes));
        ListViewFragment list = page(notes, 0);
        assertEquals(Arrays.asList(Arrays.asList("Security deep dive")), titles(list));
        // A row whose entry has a note shows its note indicator.
        assertEquals(View.VISIBLE, row(list, "Security deep dive").findViewById(R.id.note_indicator).getVisibility());
    }

    @Test
    public void searchInAListNarrowsEverySectionAndTellsWhenNothingMatches() {
        MainActivity main = AppDriver.openSampleEvent();
        ListViewFragment booths = menu(main, "meglink://booth/collection");
        // The SearchView is the action view of the options menu's search item.
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                android.support.v4.view.MenuItemCompat.getActionView(AppDriver.optionsMenu(main).findItem(R.id.search_icon));
        // setQuery without submit applies the text and restarts the loaders, so the job waits
        // again.
        search.setQuery("north", false);
        loaded(main);
        // Every section is narrowed, so the one match appears in both the recommended and the full
        // list.
        assertEquals(Arrays.asList(Arrays.asList("Northwind Systems"), Arrays.asList("Northwind Systems")), titles(booths));
        // quotes in the search text stay inside the pattern
        search.setQuery("o'zz", false);
        loaded(main);
        assertEquals(Arrays.asList(Collections.<String>emptyList(), Collections.<String>emptyList()), titles(booths));
        // With no match the empty text shows the search message and the list itself is GONE.
        TextView empty = (TextView) booths.getView().findViewById(R.id.emptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(LocalizationManager.getString("empty_search_text"), empty.getText().toString());
        assertEquals(View.GONE, listView(booths).getVisibility());
        search.setQuery("", false);
        loaded(main);
        // Clearing the query brings back all six booths in the second section and shows the list
        // again.
        assertEquals(6, titles(booths).get(1).size());
        assertEquals(View.VISIBLE, listView(booths).getVisibility());
    }

    @Test
    public void sessionReminderShowsABannerInTheAppOrANotificationThatOpensIt() throws Exception {
        MainActivity main = AppDriver.openSampleEvent();
        ListViewFragment sessions = menu(main, "meglink://session/collection");
        // Starring a session also schedules its reminder alarm.
        row(sessions, "Funding panel").findViewById(R.id.myplanIndicator).performClick();
        AppDriver.idle();
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("reminder scheduled", alarm);
        // 15 minutes before the start
        assertEquals(1812969000000L - 15 * 60 * 1000L, alarm.triggerAtTime);
        // The alarm's pending intent is addressed to SessionReminderReceiver; its saved intent is
        // reused below to fire the reminder by hand.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SessionReminderReceiver.class.getName(), fired.getComponent().getClassName());

        // the app is in front: a banner over the screen, whose tap opens the session
        new SessionReminderReceiver().onReceive(main, fired);
        AppDriver.idle();
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // The banner is added as the last child of the content view, which is where the job looks
        // for it.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Arrays.asList("Funding panel"), texts(banner));
        banner.performClick();
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        AppDriver.idleFor(1000);
        assertEquals("DetailViewWithSectionsFragment", AppDriver.currentFragment(main).getClass().getSimpleName());
        assertTrue(shown(AppDriver.currentFragment(main)).contains("Funding panel"));

        // in the background: a notification; its tap brings the app back with the banner
        MultiEventsApplication.getInstance().setMainActivityVisible(false);
        MultiEventsApplication.getInstance().setEventsListActivityVisible(false);
        new SessionReminderReceiver().onReceive(main, fired);
        android.app.NotificationManager manager = (android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, whose text is the session title.
        assertEquals(1, shadowOf(manager).size());
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Funding panel", shadowOf(notification).getContentText().toString());
        // The notification's content intent goes back to the receiver while the main activity is
        // visible again; the receiver cancels the notification and starts MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MultiEventsApplication.getInstance().setMainActivityVisible(true);
        new SessionReminderReceiver().onReceive(main, open);
        assertEquals(0, shadowOf(manager).size());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // onNewIntent is protected, so it is called through reflection to hand the started intent
        // to the running activity, which then shows the banner.
        java.lang.reflect.Method onNewIntent = MainActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(main, started);
        AppDriver.idle();
        assertEquals(Arrays.asList("Funding panel"), texts(content.getChildAt(content.getChildCount() - 1)));
        // The application's pending reminder is cleared once the banner has shown.
        assertNull(MultiEventsApplication.getInstance().sessionReminder);

        // taking the session out of the plan cancels its reminder
        row(menu(main, "meglink://session/collection"), "Funding panel").findViewById(R.id.myplanIndicator).performClick();
        AppDriver.idle();
        // Unstarring leaves no scheduled alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void providerRunsRawStatementsAndPastesGroupByVerbatim() {
        MainActivity main = AppDriver.openSampleEvent();
        android.content.ContentResolver resolver = main.getContentResolver();
        android.net.Uri sessions = DatabaseUtils.getContentUri(DatabaseEntityAliases.SESSION);
        // sort order "raw": the selection is the whole statement
        Cursor raw = resolver.query(sessions, null, "select uuid from SESSION where parent is not null", null, "raw");
        // Only one session has a parent, the panel's question part.
        assertEquals(1, raw.getCount());
        raw.moveToFirst();
        assertEquals("s-3a", raw.getString(0));
        raw.close();
        // "<order> raw": the order is appended to the statement
        Cursor ordered = resolver.query(sessions, null, "select title from SESSION where track_uuid = 'track-keynote'", null, "start_time_epoch DESC raw");
        ordered.moveToFirst();
        // Descending start time puts the closing keynote first.
        assertEquals("Closing keynote", ordered.getString(0));
        ordered.close();
        // a plain table query takes a trailing group by as it is
        Cursor grouped = resolver.query(sessions, new String[] {"location", "count(*)"}, "parent is null group by location", null, "location");
        // Top-level sessions fall in three locations, so grouping gives three rows.
        assertEquals(3, grouped.getCount());
        grouped.close();
        // a broken statement gives no cursor rather than a crash
        assertNull(resolver.query(sessions, null, "select nothing from NOWHERE", null, "raw"));
    }
}
