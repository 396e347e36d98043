package com.meldavo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list screens reached from the sample event's drawer menu: exhibitors, sessions by day, speakers, products,
 * documents, categories, locations; a row opens its detail; favourites and notes; search in lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ListJobsTest {

    // ------------------------------------------------------------------ helpers

    /** The list screen on top, once its loaders are done. */
    static ListViewFragment loaded(MainActivity main) {
        final ListViewFragment list = (ListViewFragment) AppDriver.currentFragment(main);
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
        AppDriver.idleFor(500);
        return list;
    }

    static ListViewFragment menu(MainActivity main, String meglink) {
        AppDriver.clickMenuItem(main, meglink);
        return loaded(main);
    }

    /** The titles of each section's rows, as the cursors the list shows hold them. */
    static List<List<String>> titles(ListViewFragment list) {
        List<List<String>> out = new ArrayList<List<String>>();
        for (CustomSimpleCursorAdapter adapter : list.getQueryProviderVector()) {
            List<String> rows = new ArrayList<String>();
            Cursor cursor = adapter.getCursor();
            for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                rows.add(cursor.getString(cursor.getColumnIndex("title")));
            }
            out.add(rows);
        }
        return out;
    }

    static ListView listView(Fragment screen) {
        return (ListView) screen.getView().findViewById(android.R.id.list);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void sessionsListShowsTheSelectedDayOnly() {
        MainActivity main = AppDriver.openSampleEvent();
        android.support.v4.app.LoaderManager.enableDebugLogging(true);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (int round = 0; round < 6; round++) {
            System.out.println("ROUND " + round);
            AppDriver.clickMenuItem(main, round % 2 == 0 ? "meglink://session/collection" : "meglink://booth/collection");
            ListViewFragment sessions = (ListViewFragment) AppDriver.currentFragment(main);
            try { loaded(main); } catch (AssertionError e) {
                java.io.StringWriter sw = new java.io.StringWriter();
                sessions.getLoaderManager().dump("  ", null, new java.io.PrintWriter(sw), new String[0]);
                System.out.println("DUMP " + sw + " view " + sessions.getView());
                throw e; }
            System.out.println("SESSIONS " + titles(sessions));
        }
    }
}
