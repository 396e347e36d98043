/*
 * Robolectric tests that drive MainActivity on the sample event through AppDriver and check the
 * detail screens end to end. The helpers open a screen by meglink or by tapping a list row. They
 * then wait for the section loaders and read back section names, menu resource names and row
 * texts. Each tap is followed by idling and flushing pending fragment transactions, so the screen
 * it leads to is the current fragment before the test asserts. The results are read from the
 * shadow activity's started intents, from dialogs, toasts, the event preferences and the top
 * fragment's parameters. Rows are found with getChildAt, which only sees rows the list has laid
 * out, so the tall screen qualifier matters.
 */
package com.meldavo.detailview;

import static com.meldavo.testing.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.testing.AppDriver;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The detail screens (exhibitor, session, speaker, product, room, More-tab page): their sections as configured,
 * the rows and action-bar buttons, documents and the documents password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DetailScreensTest {

    // ------------------------------------------------------------------ helpers

    /** Follows the meglink as the app does and waits until every section has loaded. */
    static DetailViewWithSectionsFragment open(MainActivity main, String meglink) {
        // No title is passed; the detail screen found through the meglink supplies its own.
        AppDriver.showMeglink(main, null, meglink);
        return loaded(main);
    }

    /** The detail screen on top, once its loaders are done. */
    static DetailViewWithSectionsFragment loaded(MainActivity main) {
        // A ClassCastException here means the meglink led to a screen other than a sectioned
        // detail screen.
        final DetailViewWithSectionsFragment detail = (DetailViewWithSectionsFragment) AppDriver.currentFragment(main);
        AppDriver.waitFor("sections", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Both checks are needed: the adapter can already hold groups while other section
                // loaders are still running.
                return detail.detailViewAdapter.getGroupCount() > 0 && !detail.getLoaderManager().hasRunningLoaders();
            }
        });
        // Gives work posted after the loaders finish time to run before the test reads the views.
        AppDriver.idleFor(1000);
        return detail;
    }

    static List<String> sections(DetailViewWithSectionsFragment detail) {
        List<String> names = new ArrayList<String>();
        // Names come back in adapter group order, including sections the screen adds itself, such
        // as "title" or "image". A name's index is therefore its group position, which tapRow
        // relies on.
        for (int g = 0; g < detail.detailViewAdapter.getGroupCount(); g++) {
            names.add(detail.detailViewAdapter.getGroup(g).getDetailSection());
        }
        return names;
    }

    /** Names of the action-bar items the screen on top adds. */
    static List<String> menu(MainActivity main) {
        Menu menu = AppDriver.optionsMenu(main);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            // Items are reported by id resource name (R.id.share gives "share"), so tests compare
            // plain strings in menu order.
            items.add(main.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
        }
        return items;
    }

    static void tapMenu(MainActivity main, int id) {
        // findItem returns null when the screen did not add the item. The assertion also requires
        // the activity to report the item as handled.
        assertTrue(main.onOptionsItemSelected(AppDriver.optionsMenu(main).findItem(id)));
        // The first idle runs posted work that may commit a fragment transaction. Executing
        // pending transactions makes the new screen current. The second idle lets that screen run
        // its own posted work.
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        AppDriver.idle();
    }

    /** Taps the row of the section as the list does (child click). */
    static void tapRow(MainActivity main, DetailViewWithSectionsFragment detail, String section, int child) {
        int group = sections(detail).indexOf(section);
        assertTrue("no section " + section, group >= 0);
        ExpandableListView list = detail.listView;
        // Converts group and child into a position in the flat list of headers and rows. Example:
        // group 0 has one child and group 1 has three, both expanded. Group 2's header is then at
        // 6 and its child 0 at 7.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt counts from the first visible row, so the first visible position is
        // subtracted. The flat position itself goes to the click handler.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        AppDriver.idle();
    }

    /** Taps the row of a list screen that shows this text. */
    static void tapListRow(MainActivity main, String text) {
        // Only laid-out rows are searched. The position passed to the click is the adapter
        // position, which is the first visible position plus the child index.
        ListView list = (ListView) AppDriver.currentFragment(main).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                AppDriver.idle();
                main.getSupportFragmentManager().executePendingTransactions();
                AppDriver.idle();
                return;
            }
        }
        // The failure lists every text the list shows, to help find a misspelt label.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    static Intent started(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls step through
        // the started activities in order.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** The sample event open on its home screen (the help overlay it starts once is set aside). */
    static MainActivity boot() {
        MainActivity main = AppDriver.openSampleEvent();
        // The loop empties the queue of started activities, so started() in a test sees only
        // intents the test itself caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drain
        }
        return main;
    }

    static String localized(String key) {
        return LocalizationManager.getString(key);
    }

    // ------------------------------------------------------------------ sections

    @Test
    public void sectionOrderPerEntityComesFromTheDetailScreensConfiguration() {
        // The sample event is opened without boot(), because only configuration lookups are made
        // here, not taps.
        AppDriver.openSampleEvent();
        assertEquals(Arrays.asList("description", "contact_details", "locations", "related_products", "related_people", "related_documents", "brands"),
                DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.BOOTH));
        // Sessions have their own first section, session_info, which comes before the description.
        assertEquals(Arrays.asList("session_info", "description", "related_people", "locations", "related_documents", "survey"),
                DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.SESSION));
        List<String> person = Arrays.asList("description", "contact_details", "related_sessions", "related_companies");
        // People and moderators share one configuration.
        assertEquals(person, DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.PERSON));
        assertEquals(person, DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.MODERATOR));
        // Special products are checked to use exactly the same sections as products, whatever
        // those are.
        assertEquals(DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.PRODUCT),
                DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.PRODUCT_SPECIAL));
        assertEquals(Arrays.asList("description", "related_companies", "related_sessions"),
                DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.SESSION_LOCATION));
        assertEquals(Arrays.asList("contact_details", "description"), DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.MORE_TAB));
        // Attendee section names are capitalised, unlike those of the other entities.
        assertEquals(Arrays.asList("Tags", "NetworkingButtons", "AttendeeContactDetails", "AboutMe", "AboutMyCompany"),
                DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.ATTENDEES));
        // entities without configured tabs get image and title only, which the screen puts in front
        List<String> event = DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityAliases.EVENT);
        assertTrue(event.isEmpty());
        event.add(0, "image");
    }

    @Test
    public void exhibitorFromTheListShowsItsSectionsWithDataInConfiguredOrder() {
        // Goes through the exhibitor collection and its list row rather than a meglink, to cover
        // the list-to-detail path.
        MainActivity main = boot();
        AppDriver.clickMenuItem(main, "meglink://booth/collection");
        tapListRow(main, "Northwind Systems");
        DetailViewWithSectionsFragment booth = loaded(main);
        // The detail screen keeps the uuid of the row that was tapped.
        assertEquals("booth-1", booth.uuid);
        // no image and no speakers: those sections are absent
        assertEquals(Arrays.asList("title", "description", "contact_details", "locations", "related_products", "related_documents", "brands"), sections(booth));
        List<String> shown = texts(booth.getView());
        for (String text : new String[] {"Northwind Systems", localized("tab_title_description"), "Platforms for planning and logistics.", localized("tab_title_contact_details"),
                "+49 40 1234560", "info@northwind.example", "Northwind Planner", "Event guide", "Northwind"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Menu order is part of the expected result, not just which items are present.
        assertEquals(Arrays.asList("myplanIndicator", "note_indicator", "share", "home_image", "navigationText", "add_to_contacts", "email"), menu(main));

        // a header tap collapses its section, a second one opens it again
        int group = sections(booth).indexOf("related_products");
        ExpandableListView list = booth.listView;
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // A click on a group header toggles that group's expansion, which is checked in both
        // directions.
        list.performItemClick(list.getChildAt(flat), flat, 0);
        assertFalse(list.isGroupExpanded(group));
        list.performItemClick(list.getChildAt(flat), flat, 0);
        assertTrue(list.isGroupExpanded(group));
    }

    @Test
    public void exhibitorWithoutContactsHasNoContactSectionNorContactButtons() {
        MainActivity main = boot();
        // The alias is written in capitals in this meglink, while the collection meglinks use
        // lower case.
        DetailViewWithSectionsFragment booth = open(main, "meglink://BOOTH/booth-3");
        assertFalse(sections(booth).contains("contact_details"));
        List<String> items = menu(main);
        // Without contact data, neither contact-based button appears, while share stays.
        assertFalse(items.contains("add_to_contacts"));
        assertFalse(items.contains("email"));
        assertTrue(items.contains("share"));
    }

    @Test
    public void languageUpdateClosesAScreenWhoseEntryIsNoLongerAccessible() {
        MainActivity main = boot();
        DetailViewWithSectionsFragment booth = open(main, "meglink://BOOTH/booth-4");
        // While the entry is still accessible, a language update leaves the screen in place.
        languageUpdate(main);
        assertEquals(booth, AppDriver.currentFragment(main));

        // Clearing the access column alone does not close the open screen. Only the next language
        // update re-checks the entry and leaves the detail screen.
        setColumn(main, DatabaseEntityAliases.BOOTH, "booth-4", "access", "0");
        AppDriver.idle();
        assertEquals(booth, AppDriver.currentFragment(main));
        languageUpdate(main);
        assertFalse(AppDriver.currentFragment(main) instanceof DetailViewWithSectionsFragment);
    }

    static void setColumn(MainActivity main, DatabaseEntityAliases table, String uuid, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Exactly one row must change, so a mistyped uuid or table fails here instead of in a
        // later assertion.
        assertEquals(1, main.getContentResolver().update(DatabaseUtils.getContentUri(table), values, "uuid='" + uuid + "'", null));
    }

    private static void languageUpdate(MainActivity main) {
        // A package-installed broadcast for the localisation package, which the screens handle as
        // a language update.
        main.sendBroadcast(new Intent("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED").putExtra("BROADCAST_PARAM_PACKAGE_NAME", "android_i18n"));
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        AppDriver.idle();
    }

    @Test
    public void descriptionLinksOpenTheLinkedScreenOrTheMailApp() {
        MainActivity main = boot();
        // The description is stored as HTML with two anchors: one in-app meglink and one mailto
        // link.
        setColumn(main, DatabaseEntityAliases.BOOTH, "booth-4", "description",
                "Partner of <a href=\"meglink://BOOTH/booth-5\">Greenleaf</a>, <a href=\"mailto:sales@atlas.example\">write to us</a>.");
        DetailViewWithSectionsFragment booth = open(main, "meglink://BOOTH/booth-4");
        TextView description = null;
        // Scans every laid-out row and keeps the last one that has a description view.
        for (int i = 0; i < booth.listView.getChildCount(); i++) {
            View found = booth.listView.getChildAt(i).findViewById(R.id.txtDescription);
            description = found == null ? description : (TextView) found;
        }
        // The shown text has the markup removed, and each anchor becomes a clickable span.
        assertEquals("Partner of Greenleaf, write to us.", description.getText().toString());
        android.text.Spanned text = (android.text.Spanned) description.getText();
        android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        assertEquals(2, links.length);
        // Spans are returned in text order, so index 1 is the mail link. Its click starts an
        // ACTION_VIEW intent for the mailto address.
        links[1].onClick(description);
        Intent mail = started(main);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:sales@atlas.example", mail.getDataString());
        // The meglink span opens the linked exhibitor inside the app instead of starting another
        // app.
        links[0].onClick(description);
        AppDriver.idle();
        assertEquals("booth-5", loaded(main).uuid);
    }

    @Test
    public void imageSectionShowsThePictureAndEnlargesIt() {
        MainActivity main = boot();
        String picture = "http://localhost:18080/files/documents/site_plan.png";
        // Both the detail image and the full-size image point to the same picture on the local
        // test server.
        setColumn(main, DatabaseEntityAliases.BOOTH, "booth-6", "meg_detail_image_full_url", picture);
        setColumn(main, DatabaseEntityAliases.BOOTH, "booth-6", "meg_full_image_full_url", picture);
        final DetailViewWithSectionsFragment booth = open(main, "meglink://BOOTH/booth-6");
        // With an image set, the image section comes before all the others.
        assertEquals("image", sections(booth).get(0));
        AppDriver.waitFor("picture", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // List child 0 is the image section's header, so the picture is in child 1. The
                // wait ends only once a decoded bitmap is shown.
                android.widget.ImageView image = (android.widget.ImageView) booth.listView.getChildAt(1).findViewById(R.id.image);
                return image != null && image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
            }
        });
        // Tapping the picture replaces the screen with the enlarged image view.
        booth.listView.getChildAt(1).findViewById(R.id.image).performClick();
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        final Fragment enlarged = AppDriver.currentFragment(main);
        assertTrue(String.valueOf(enlarged), enlarged instanceof DetailImageViewFragment);
        AppDriver.waitFor("enlarged picture", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return ((android.widget.ImageView) enlarged.getView().findViewById(R.id.detail_image)).getDrawable() != null;
            }
        });
    }

    @Test
    public void moreTabImagePageShowsThePictureUnderItsTitle() {
        final MainActivity main = boot();
        // The page name in the meglink is URL-encoded. An image page of the More tab opens
        // directly as the image view, not as a sectioned detail screen.
        final Fragment page = AppDriver.showMeglink(main, "Site plan", "meglink://general/Site%20plan");
        assertTrue(String.valueOf(page), page instanceof DetailImageViewFragment);
        AppDriver.waitFor("picture", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return ((android.widget.ImageView) page.getView().findViewById(R.id.detail_image)).getDrawable() != null;
            }
        });
        // The title is checked only after the options menu has been built.
        AppDriver.optionsMenu(main);
        assertEquals("Site plan", String.valueOf(main.getTitle()));
    }

    @Test
    public void recreatedActivityShowsTheSameEntity() {
        MainActivity main = boot();
        open(main, "meglink://PRODUCT/prod-2");
        android.os.Bundle state = new android.os.Bundle();
        // Saves the activity state into a Bundle the way the platform would before the activity is
        // destroyed.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // A new activity, built with the same intent and the saved state, must bring back the same
        // detail screen.
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        DetailViewWithSectionsFragment restored = loaded(again);
        // Meglink, entity alias and shown content all come back from the saved state.
        assertEquals("meglink://PRODUCT/prod-2", restored.meglink);
        assertEquals(DatabaseEntityAliases.PRODUCT, restored.alias);
        assertTrue(texts(restored.getView()).contains("Skyline Compute"));
    }

    // ------------------------------------------------------------------ contact rows and buttons

    @Test
    public void contactRowsShowTheAddressCallMailAndOpenTheWebsite() {
        MainActivity main = boot();
        DetailViewWithSectionsFragment booth = open(main, "meglink://BOOTH/booth-1");
        // address, phone, fax, e-mail, website
        assertEquals(5, booth.detailViewAdapter.getChildrenCount(sections(booth).indexOf("contact_details")));

        // Row 0, the address, starts a geo: query that searches for the street.
        tapRow(main, booth, "contact_details", 0);
        Intent address = started(main);
        assertEquals(Intent.ACTION_VIEW, address.getAction());
        assertTrue(address.getDataString(), address.getDataString().startsWith("geo:0,0?q=Hafenstrasse 1"));

        tapRow(main, booth, "contact_details", 1);
        Intent call = started(main);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI is the shown number with its spaces removed.
        assertEquals("tel:+49401234560", call.getDataString());

        tapRow(main, booth, "contact_details", 2);
        // The fax row starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        tapRow(main, booth, "contact_details", 3);
        // The e-mail row starts an activity for a result with request code 12345. The entity's
        // uuid is also left in the event preferences.
        org.robolectric.shadows.ShadowActivity.IntentForResult mail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12345, mail.requestCode);
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        assertEquals("info@northwind.example", mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("booth-1", EventsManager.getEventSharedPreferences(main).getString("uuid", null));

        // The website row opens inside the app, with the address as the web screen's "url"
        // parameter.
        tapRow(main, booth, "contact_details", 4);
        Fragment web = AppDriver.currentFragment(main);
        assertTrue(web instanceof WebviewFragment);
        assertEquals("http://localhost:18080/exhibitors/northwind", ((BaseFragment) web).getParameters().getString("url"));
    }

    @Test
    public void emailButtonWritesToTheOnlyAddressOrOffersSeveral() {
        MainActivity main = boot();
        open(main, "meglink://BOOTH/booth-1");
        tapMenu(main, R.id.email);
        Intent mail = started(main);
        // With a single address, a SENDTO intent is started right away. Its subject is the event
        // name and the entity name joined by a colon.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@northwind.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Meldavo Expo 2027: Northwind Systems", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        ContentValues twoAddresses = new ContentValues();
        // Several addresses are stored comma-separated, each followed by a label after a
        // semicolon. The chooser and the mail URI use only the part before the semicolon.
        twoAddresses.put("email", "hello@skyline.example;work,sales@skyline.example;work");
        assertEquals(1, main.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.CONTACT_DETAIL), twoAddresses, "uuid='booth-2'", null));
        open(main, "meglink://BOOTH/booth-2");
        tapMenu(main, R.id.email);
        // With two addresses, nothing starts until one is picked from the dialog. Picking item 1
        // writes to the second address.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(1);
        mail = started(main);
        assertEquals("sales@skyline.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Meldavo Expo 2027: Skyline Cloud", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void addToContactsAndShareCarryTheExhibitorsDetails() {
        MainActivity main = boot();
        open(main, "meglink://BOOTH/booth-1");
        tapMenu(main, R.id.add_to_contacts);
        Intent contact = started(main);
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
        assertEquals("Northwind Systems", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // Each contact field travels as a ContentValues row whose value is under data1. Only that
        // all the values are present is checked, not their order.
        ArrayList<ContentValues> rows = contact.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        List<String> values = new ArrayList<String>();
        for (ContentValues row : rows) {
            values.add(row.getAsString("data1"));
        }
        assertTrue(values.toString(), values.containsAll(Arrays.asList("+49 40 1234560", "+49 40 1234569", "info@northwind.example",
                "http://localhost:18080/exhibitors/northwind")));

        tapMenu(main, R.id.share);
        // Share wraps an ACTION_SEND intent in a chooser; the real intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        for (String part : new String[] {"Meldavo Expo 2027", "Northwind Systems", "A1", "Hafenstrasse 1", "Hamburg", "20095", "Germany", "+49 40 1234560",
                "info@northwind.example", "http://localhost:18080/exhibitors/northwind"}) {
            assertTrue(part + " in " + text, text.contains(part));
        }
        // The subject joins the event name, the localised section title and the localised share
        // subject.
        assertEquals("Meldavo Expo 2027, " + localized("detail_view_title_section_exhibitor") + ": " + localized("email_subject_share"),
                share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ------------------------------------------------------------------ sessions

    @Test
    public void sessionShowsItsTimesAndGoesToTheCalendar() {
        MainActivity main = boot();
        AppDriver.clickMenuItem(main, "meglink://session/collection");
        tapListRow(main, "Opening keynote");
        DetailViewWithSectionsFragment session = loaded(main);
        // A session's first sections are "title" and then session_info, ahead of the configured
        // ones.
        assertEquals(Arrays.asList("title", "session_info", "description", "related_people", "locations", "related_documents", "survey"), sections(session));
        List<String> shown = texts(session.getView());
        assertTrue(shown.toString(), shown.contains("Opening keynote") && shown.contains("Alice Brandt") && shown.contains("Auditorium"));
        assertEquals(Arrays.asList("myplanIndicator", "note_indicator", "home_image", "share", "add_to_calendar"), menu(main));

        tapMenu(main, R.id.share);
        String text = ((Intent) started(main).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text includes the session's start time.
        assertTrue(text, text.contains("Opening keynote") && text.contains("Auditorium") && text.contains("09:00"));

        tapMenu(main, R.id.add_to_calendar);
        Intent calendar = started(main);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        // End minus begin is 3,600,000 ms, so the calendar entry lasts one hour.
        assertEquals(1812956400000L, calendar.getLongExtra("beginTime", 0));
        assertEquals(1812960000000L, calendar.getLongExtra("endTime", 0));
        assertEquals("Opening keynote", calendar.getStringExtra("title"));
        assertEquals("Auditorium", calendar.getStringExtra("eventLocation"));
    }

    @Test
    public void favouriteToggleSetsThePlanTheReminderAndTellsTheLists() {
        MainActivity main = boot();
        open(main, "meglink://SESSION/s-1");
        FavoritesAndNotesManager favorites = FavoritesAndNotesManager.getInstance(main);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertFalse(favorites.itemIsInFavorites(DatabaseEntityAliases.SESSION, "s-1"));
        // The broadcast history only grows, so the count before the toggle is the baseline for the
        // later checks.
        int broadcasts = favouriteBroadcasts(main);

        tapMenu(main, R.id.myplanIndicator);
        // One toggle both adds the favourite and sends exactly one favourite broadcast.
        assertTrue(favorites.itemIsInFavorites(DatabaseEntityAliases.SESSION, "s-1"));
        assertEquals(broadcasts + 1, favouriteBroadcasts(main));
        // reminded 15 minutes before the start (the sample sessions lie in June 2027)
        assertEquals(1812956400000L - 15 * 60000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        tapMenu(main, R.id.myplanIndicator);
        assertFalse(favorites.itemIsInFavorites(DatabaseEntityAliases.SESSION, "s-1"));
        assertEquals(broadcasts + 2, favouriteBroadcasts(main));
        // Removing the favourite also cancels its alarm, so no alarm is left scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    private static int favouriteBroadcasts(MainActivity main) {
        int count = 0;
        // Counts, across the application's whole broadcast history, the intents with the favourite
        // action.
        for (Intent intent : shadowOf(main.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
            if ("BROADCAST_ENTITY_ITEM_FAVORITED".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void surveyButtonOpensTheSurveyPage() {
        MainActivity main = boot();
        DetailViewWithSectionsFragment session = open(main, "meglink://SESSION/s-1");
        View survey = null;
        ExpandableListView list = session.listView;
        // Finds the row whose texts include the localised survey label. If several match, the last
        // one is used.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(localized("survey_link"))) {
                survey = list.getChildAt(i);
            }
        }
        assertNotNull(texts(list).toString(), survey);
        ((ViewGroup) survey).getChildAt(0).performClick();
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment web = AppDriver.currentFragment(main);
        assertTrue(String.valueOf(web), web instanceof WebviewFragment);
        assertEquals("http://localhost:18080/survey/s-1", ((BaseFragment) web).getParameters().getString("url"));
    }

    // ------------------------------------------------------------------ speakers, products, rooms

    @Test
    public void speakerFromTheListLeadsToHisSession() {
        MainActivity main = boot();
        AppDriver.clickMenuItem(main, "meglink://people/collection");
        tapListRow(main, "Alice Brandt");
        DetailViewWithSectionsFragment person = loaded(main);
        // People get "image_title" in place of "title" as their first section.
        assertEquals(Arrays.asList("image_title", "description", "related_sessions"), sections(person));
        assertTrue(texts(person.getView()).containsAll(Arrays.asList("Alice Brandt", "Chief Technology Officer", "Northwind Systems")));
        assertEquals(Arrays.asList("myplanIndicator", "note_indicator", "share", "home_image"), menu(main));

        // The first related-session row leads to that session's detail screen.
        tapRow(main, person, "related_sessions", 0);
        DetailViewWithSectionsFragment session = loaded(main);
        assertEquals("meglink://SESSION/s-1", session.meglink);
    }

    @Test
    public void productShowsItsBoothsContactsAndLeadsToTheBooth() {
        MainActivity main = boot();
        DetailViewWithSectionsFragment product = open(main, "meglink://PRODUCT/prod-1");
        assertEquals(Arrays.asList("title", "description", "related_companies", "related_categories", "related_documents"), sections(product));
        // the buttons use the booth's contacts, as the contact section does
        assertTrue(menu(main).containsAll(Arrays.asList("add_to_contacts", "email")));
        tapMenu(main, R.id.email);
        // The product's mail button uses the booth's address.
        assertEquals("info@northwind.example", started(main).getData().getSchemeSpecificPart());

        tapRow(main, product, "related_companies", 0);
        assertEquals("booth-1", loaded(main).uuid);

        // its category opens on the categories screen, with that category's exhibitors
        product = open(main, "meglink://PRODUCT/prod-1");
        tapRow(main, product, "related_categories", 0);
        // Extra idle time lets the categories screen load its exhibitors before its texts are
        // read.
        AppDriver.idleFor(1000);
        List<String> shown = texts(AppDriver.currentFragment(main).getView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Software", "Northwind Systems", "Skyline Cloud")));
    }

    @Test
    public void sessionRoomShowsOnTheMapOrOpensTheRoomWithoutOne() {
        MainActivity main = boot();
        // This session's room has no map annotation, so tapping its location opens the room's
        // detail screen.
        DetailViewWithSectionsFragment session = open(main, "meglink://SESSION/s-5");
        tapRow(main, session, "locations", 0);
        DetailViewWithSectionsFragment room = loaded(main);
        assertEquals("meglink://SESSION_LOCATION/loc-foyer", room.meglink);
        assertEquals(Arrays.asList("title", "description", "related_sessions"), sections(room));
        // A room's detail screen adds only the home button.
        assertEquals(Arrays.asList("home_image"), menu(main));

        session = open(main, "meglink://SESSION/s-1");
        // This session's room has an annotation, so the tap opens the map focused on it.
        tapRow(main, session, "locations", 0);
        assertFocused(main, "ann-hall-a");
    }

    @Test
    public void roomLocationButtonFocusesItsAnnotationOnTheMap() {
        MainActivity main = boot();
        open(main, "meglink://LOCATION/loc-room-1");
        // A location entity adds a location button ahead of the home button.
        assertEquals(Arrays.asList("location_holder", "home_image"), menu(main));
        tapMenu(main, R.id.location_holder);
        assertFocused(main, "ann-hall-a");
    }

    @Test
    public void boothLocationShowsTheBoothOnTheMapAndNavigateRoutesThere() {
        MainActivity main = boot();
        DetailViewWithSectionsFragment booth = open(main, "meglink://BOOTH/booth-1");
        tapRow(main, booth, "locations", 0);
        // The booth's location row opens the map on the booth's own annotation.
        assertFocused(main, "ann-a1");

        booth = open(main, "meglink://BOOTH/booth-1");
        tapMenu(main, R.id.navigationText);
        Fragment map = AppDriver.currentFragment(main);
        assertTrue(String.valueOf(map), map instanceof MapParentViewFragment);
        assertTrue(((BaseFragment) map).getParameters().getBoolean("enableNavigation"));
        // The map gets the destination node from the booth screen's field. The null check that
        // follows ensures the equality check is not just null against null.
        assertEquals(booth.mapNavigationDestinationNodeUuid, ((BaseFragment) map).getParameters().getString(MapParentViewFragment.KEY_TO_NODE_UUID));
        assertNotNull(booth.mapNavigationDestinationNodeUuid);
    }

    private static void assertFocused(MainActivity main, String annotation) {
        // The map screen gets two seconds to open before the top fragment is read.
        AppDriver.idleFor(2000);
        Fragment map = AppDriver.currentFragment(main);
        assertTrue(String.valueOf(map), map instanceof MapParentViewFragment);
        // The annotation to focus is read from the map fragment's parameters.
        assertEquals(annotation, ((BaseFragment) map).getParameters().getString(MapParentViewFragment.KEY_FOCUSING_ANNOTATION));
    }

    // ------------------------------------------------------------------ More tab, documents

    @Test
    public void moreTabPageShowsItsContactsAndDescription() {
        MainActivity main = boot();
        // The second argument is the title the page shows; the meglink names the page.
        AppDriver.showMeglink(main, "About the venue", "meglink://general/About%20the%20venue");
        DetailViewWithSectionsFragment page = loaded(main);
        assertEquals(Arrays.asList("title", "contact_details", "description"), sections(page));
        assertTrue(texts(page.getView()).containsAll(Arrays.asList("About the venue", "+49 40 5550000", "info@venue.example",
                "The fair takes place in halls A and B of the city exhibition centre.")));
        assertEquals(Arrays.asList("home_image"), menu(main));
        tapRow(main, page, "contact_details", 0);
        // The first contact row of this page is the phone number, which dials without spaces.
        assertEquals("tel:+49405550000", started(main).getDataString());
    }

    @Test
    public void documentRowDownloadsTheFileOnceThenOpensIt() {
        final MainActivity main = boot();
        DetailViewWithSectionsFragment session = open(main, "meglink://SESSION/s-1");
        tapRow(main, session, "related_documents", 0);
        // The download runs in the background, so the test waits until a viewer intent is queued.
        AppDriver.waitFor("document viewer", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent view = started(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer intent carries the PDF MIME type and a file URI for the downloaded file.
        assertEquals("application/pdf", view.getType());
        File file = new File(view.getData().getPath());
        assertTrue(file.getPath(), file.length() > 0);

        // An unchanged modification time on the second tap shows the stored file is opened again
        // instead of being downloaded anew.
        long modified = file.lastModified();
        tapRow(main, session, "related_documents", 0);
        assertEquals(android.net.Uri.fromFile(file), started(main).getData());
        assertEquals(modified, file.lastModified());
    }

    @Test
    public void documentMissingOnTheServerTellsTheDownloadFailedAndLeavesNoFile() {
        MainActivity main = boot();
        DetailViewWithSectionsFragment product = open(main, "meglink://PRODUCT/prod-1");
        // This product's document does not exist on the test server.
        tapRow(main, product, "related_documents", 0);
        AppDriver.waitFor("download error", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(localized("document_download_error"), ShadowToast.getTextOfLatestToast());
        // No viewer is started after a failed download.
        assertNull(shadowOf(main).getNextStartedActivity());
        File documents = new File(com.meldavo.packagemanager.PackageManager.getInstance()
                .getPackageDirectory(AppDriver.event(AppDriver.SAMPLE_EVENT).getIdentifier()), "documents");
        // The download directory is searched recursively for files of any extension, and none may
        // be left behind.
        assertEquals(0, FileUtils.listFiles(documents, null, true).size());
    }

    @Test
    public void documentsListAsksForThePasswordAndRefusesAWrongOne() {
        MainActivity main = boot();
        Fragment before = AppDriver.currentFragment(main);
        AppDriver.clickMenuItem(main, "meglink://document/collection");
        // The documents list is protected, so opening it first leaves the current screen in place
        // and shows the password dialog.
        assertEquals(before, AppDriver.currentFragment(main));
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        EditText password = (EditText) prompt.findViewById(R.id.edtAuthenticationDialogPassword);

        password.setText("wrong");
        prompt.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        AppDriver.idle();
        // A wrong password keeps the dialog open, clears the field and shows the localised error
        // in an alert.
        assertTrue(prompt.isShowing());
        assertEquals("", password.getText().toString());
        assertEquals(localized("invalid_password_message"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The authenticated flag is kept per event in the event preferences under
        // "DOCUMENT_authenticated".
        assertFalse(EventsManager.getEventSharedPreferences(main).getBoolean("DOCUMENT_authenticated", false));

        // not case-sensitive in the sample configuration
        password.setText("PRESS");
        prompt.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        AppDriver.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        AppDriver.idle();
        // The right password closes the dialog, sets the flag and only then opens the documents
        // list.
        assertFalse(prompt.isShowing());
        assertTrue(EventsManager.getEventSharedPreferences(main).getBoolean("DOCUMENT_authenticated", false));
        assertTrue(String.valueOf(AppDriver.currentFragment(main)), AppDriver.currentFragment(main) instanceof ListViewFragment);
    }
}
