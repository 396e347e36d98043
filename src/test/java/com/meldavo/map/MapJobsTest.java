/*
 * Runs the sample event's map screen under Robolectric with native graphics, so the floor plans
 * render and jobs can tap points of a page. Each job opens the maps through the drawer and waits
 * with waitForFloor, which returns only once the floor spinner, the plan's hotspots and the
 * booth-name layer agree. The main field is set by each job, openMaps or recreate, and every
 * helper reads views through it. Viewer state that has no getter (pdfViewer, hotSpots, points) is
 * read by reflection through field. Route jobs pick origin and destination in the planner's dialog
 * and compare RouteView's edges, written by steps as source>destination uuids, with ROUTE_TO_B2.
 */
package com.meldavo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.RouteView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map jobs from the app's start, and the route rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

    private static final String MAPS = "meglink://maps/collection";
    /**
     * getMapFile maps a plan URL to its local file; whether that file exists shows if the plan was
     * downloaded.
     */
    private static final String GROUND_PLAN = "http://localhost:18080/files/maps/ground_floor.png";
    private static final String FIRST_PLAN = "http://localhost:18080/files/maps/first_floor.png";
    /**
     * Shortest path to booth B2 as source>destination node uuids: along the ground corridor, up
     * the elevator, then the first floor corridor.
     */
    private static final List<String> ROUTE_TO_B2 = Arrays.asList("node-entrance-main>node-corridor-0",
            "node-corridor-0>node-elevator-0", "node-elevator-0>node-elevator-1", "node-elevator-1>node-corridor-1",
            "node-corridor-1>node-b2");

    /**
     * Helpers read views through this field, so after recreate they see the new activity rather
     * than the destroyed one.
     */
    private MainActivity main;

    // ------------------------------------------------------------------ jobs

    @Test
    public void mapsOpenOnTheGroundFloorWithItsPlanHotspotsAndBoothNames() {
        main = AppDriver.openSampleEvent();
        // The plan is not on disk before the maps open, so the check after the wait shows that the
        // screen downloaded it.
        assertFalse(DocumentDownloadProgressFragment.getMapFile(GROUND_PLAN).isFile());
        AppDriver.clickMenuItem(main, MAPS);
        waitForFloor("Ground floor", "ann-a1");
        assertEquals(LocalizationManager.getString("menu_section_your_event_maps"), main.getSupportActionBar().getTitle());
        Spinner floors = floors();
        assertEquals(2, floors.getCount());
        // texts ends each shown TextView with |, so the selected floor reads Ground floor|.
        assertEquals("Ground floor|", texts(floors.getSelectedView()));
        assertTrue(DocumentDownloadProgressFragment.getMapFile(GROUND_PLAN).isFile());
        // hotspots sorts its uuids, so the expected order is by uuid.
        assertEquals(Arrays.asList("ann-a1", "ann-a2", "ann-a3", "ann-hall-a"), hotspots());
        // The booth-names layer draws the names of the booths on the shown floor.
        String names = texts(find(main.findViewById(R.id.mapViewContainer), MapBoothNamesLayer.class));
        assertTrue(names, names.contains("Northwind Systems") && names.contains("SafeGate"));
    }

    @Test
    public void floorSwitchDownloadsAndShowsThatFloorsPlan() {
        openMaps();
        assertFalse(DocumentDownloadProgressFragment.getMapFile(FIRST_PLAN).isFile());
        // Index 1 is the first floor, whose plan has to be downloaded before it shows.
        floors().setSelection(1);
        waitForFloor("First floor", "ann-b2");
        assertTrue(DocumentDownloadProgressFragment.getMapFile(FIRST_PLAN).isFile());
        assertEquals(Arrays.asList("ann-b1", "ann-b2", "ann-hall-b"), hotspots());
        // The chosen floor index is kept in the map fragment's parameters under
        // selectedFloorIndex.
        assertEquals(1, ((BaseFragment) AppDriver.currentFragment(main)).getParameters().getInt("selectedFloorIndex"));
        String names = texts(find(main.findViewById(R.id.mapViewContainer), MapBoothNamesLayer.class));
        assertTrue(names, names.contains("Atlas Robotics") && !names.contains("Northwind Systems"));
    }

    @Test
    public void boothTapShowsItsBubbleAndEmptySpaceClearsIt() {
        openMaps();
        // The page fraction 0.175, 0.275 lands on booth A1; its bubble shows name, hall and booth.
        tapPlan(0.175f, 0.275f);
        assertEquals("Northwind Systems|Hall A|, A1|", texts(main.findViewById(R.id.annotationLayout)));
        tapPlan(0.9f, 0.9f);
        // A tap on empty floor removes the bubble view altogether, so the lookup gives null.
        assertNull(main.findViewById(R.id.annotationLayout));
    }

    @Test
    public void bubbleOpensTheBoothAndBackRefocusesIt() {
        openMaps();
        tapPlan(0.175f, 0.275f);
        // Tapping the bubble opens the booth's detail screen.
        main.findViewById(R.id.annotationLayout).performClick();
        settle();
        Fragment detail = AppDriver.currentFragment(main);
        assertTrue(String.valueOf(detail), detail instanceof com.meldavo.detailview.DetailViewWithSectionsFragment);
        assertTrue(texts(detail.getView()).contains("Platforms for planning and logistics."));
        // Back restores the ground floor and focuses the same booth again, so its bubble returns.
        main.onBackPressed();
        waitForFloor("Ground floor", "ann-a1");
        AppDriver.waitFor("bubble again", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return texts(main.findViewById(R.id.annotationLayout)).startsWith("Northwind Systems|");
            }
        });

        // a place shared by two booths: its bubble offers both, the picked one opens
        floors().setSelection(1);
        waitForFloor("First floor", "ann-b2");
        // The point 0.375, 0.275 on the first floor is shared by two booths, so the bubble shows
        // the multiple-companies text.
        tapPlan(0.375f, 0.275f);
        assertEquals(LocalizationManager.getString("map_view_annotation_multiple_companies") + "|Hall B|, B2|",
                texts(main.findViewById(R.id.annotationLayout)));
        main.findViewById(R.id.annotationLayout).performClick();
        settle();
        // The bubble click opens a picker dialog with one row per booth at that place.
        ListView picker = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, picker.getAdapter().getCount());
        View harbor = picker.getAdapter().getView(1, null, picker);
        assertTrue(texts(harbor), texts(harbor).contains("Harbor Capital|"));
        // Clicking the second row opens that booth's detail.
        picker.performItemClick(harbor, 1, picker.getAdapter().getItemId(1));
        settle();
        assertTrue(texts(AppDriver.currentFragment(main).getView()).contains("Early-stage investments in software."));
    }

    @Test
    public void favouriteBoothsAreMarkedOncePerAnnotation() throws Exception {
        main = AppDriver.openSampleEvent();
        FavoritesAndNotesManager favorites = FavoritesAndNotesManager.getInstance(main);
        // Two booths are favourited before the maps open; neither is on the ground floor, so it
        // shows no marks.
        favorites.addItemToFavorites(DatabaseEntityAliases.BOOTH, "booth-5");
        favorites.addItemToFavorites(DatabaseEntityAliases.BOOTH, "booth-6");
        AppDriver.clickMenuItem(main, MAPS);
        waitForFloor("Ground floor", "ann-a1");
        assertEquals(0, favouriteMarks().size());
        floors().setSelection(1);
        waitForFloor("First floor", "ann-b2");
        AppDriver.waitFor("favourite marks", new AppDriver.Condition() {
            @Override
            public boolean holds() throws Exception {
                return favouriteMarks().size() > 0;
            }
        });
        // The two favourites share one annotation and give a single mark at its page fraction.
        assertEquals(Arrays.asList("0.375 0.275"), favouriteMarks());
    }

    @Test
    public void searchListsMatchingBoothsAndTheTappedOneShowsOnItsFloor() {
        openMaps();
        android.view.MenuItem item = AppDriver.optionsMenu(main).findItem(R.id.search_icon);
        // Expanding the search item first attaches its SearchView before the query is set.
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("green", false);
        AppDriver.idleFor(150);
        final ListView results = (ListView) main.findViewById(R.id.searchResultList);
        AppDriver.waitFor("search results", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() > 0;
            }
        });
        // Only one booth matches, and its row shows the booth label.
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertTrue(texts(row), texts(row).contains("Greenleaf Devices|") && texts(row).contains("B2|"));
        // Tapping the result switches to that booth's floor and focuses it, and the results list
        // is hidden.
        results.performItemClick(row, 0, results.getAdapter().getItemId(0));
        waitForFloor("First floor", "ann-b2");
        AppDriver.waitFor("bubble of B2", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return texts(main.findViewById(R.id.annotationLayout)).contains(", B2|");
            }
        });
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void hallsListCountsBoothsAndAHallListsItsExhibitors() {
        openMaps();
        // The right bottom icon swaps the map for the halls list inside mapModeContainer.
        main.findViewById(R.id.bottomActionRightIcon).performClick();
        settle();
        Fragment halls = ((MapParentViewFragment) AppDriver.currentFragment(main)).getChildFragmentManager()
                .findFragmentById(R.id.mapModeContainer);
        assertTrue(String.valueOf(halls), halls instanceof MapHallsListViewFragment);
        final ListView list = (ListView) halls.getView().findViewById(android.R.id.list);
        AppDriver.waitFor("halls", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return list.getChildCount() == 2;
            }
        });
        // Each hall row shows its booth count in parentheses.
        assertEquals("Hall A (3)|", texts(list.getChildAt(0)));
        assertEquals("Hall B (3)|", texts(list.getChildAt(1)));
        // Tapping a hall pushes a screen titled with the hall that lists only that hall's
        // exhibitors.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        settle();
        assertEquals("Hall B", main.getSupportActionBar().getTitle());
        String exhibitors = texts(AppDriver.currentFragment(main).getView());
        assertTrue(exhibitors, exhibitors.contains("Atlas Robotics") && exhibitors.contains("Greenleaf Devices")
                && !exhibitors.contains("Northwind Systems"));
    }

    @Test
    public void routeFromTheEntranceToABoothStepsOverTwoFloors() {
        openMaps();
        // The left bottom icon opens the route planner, which hides the action bar until a
        // placeholder route text is replaced.
        main.findViewById(R.id.bottomActionLeftIcon).performClick();
        settle();
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigationRoutePlanSection).getVisibility());
        assertEquals(LocalizationManager.getString("map_navigation_empty_placeholder"),
                ((TextView) main.findViewById(R.id.navigationText)).getText().toString());
        pick(R.id.origin, "Main entrance");
        pick(R.id.destination, "Greenleaf Devices");
        RouteView route = waitForRoute();
        // The found route equals ROUTE_TO_B2 edge by edge.
        assertEquals(ROUTE_TO_B2, steps(route.getRouteMap()));
        assertEquals("Main entrance", ((TextView) main.findViewById(R.id.origin)).getText().toString());
        assertEquals("Greenleaf Devices", ((TextView) main.findViewById(R.id.destination)).getText().toString());
        View previous = main.findViewById(R.id.bottomActionLeftIcon), next = main.findViewById(R.id.bottomActionRightIcon);
        // On the first step there is nothing to go back to, so previous is not shown.
        assertTrue(previous.getVisibility() != View.VISIBLE);
        // steps: the ground floor's overview, the lift up, the first floor's overview, the last edge
        List<String> floorsShown = new ArrayList<String>(Arrays.asList(texts(floors().getSelectedView())));
        // Steps forward until next hides, recording the floor after each step; four entries mean
        // three steps after the first view.
        while (next.getVisibility() == View.VISIBLE) {
            next.performClick();
            settle();
            floorsShown.add(texts(floors().getSelectedView()));
        }
        assertEquals(Arrays.asList("Ground floor|", "First floor|", "First floor|", "First floor|"), floorsShown);
        assertEquals(View.VISIBLE, previous.getVisibility());
        // Stepping back until previous hides returns to the ground floor and to the route's first
        // edge.
        while (previous.getVisibility() == View.VISIBLE) {
            previous.performClick();
            settle();
        }
        assertEquals("Ground floor|", texts(floors().getSelectedView()));
        assertEquals(0, route.getNavigationEdges().indexOf(route.getCurrent()));
    }

    @Test
    public void swapReversesTheRouteAndCancelLeavesThePlanner() {
        openMaps();
        main.findViewById(R.id.bottomActionLeftIcon).performClick();
        settle();
        pick(R.id.origin, "Main entrance");
        pick(R.id.destination, "Greenleaf Devices");
        final RouteView route = waitForRoute();
        // The swap exchanges origin and destination and computes the route anew, so its first edge
        // then starts at node-b2.
        main.findViewById(R.id.switchNavigationButton).performClick();
        AppDriver.waitFor("reversed route", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !route.getRouteMap().isEmpty() && route.getRouteMap().get(0).source.uuid.equals("node-b2");
            }
        });
        assertEquals("Greenleaf Devices", ((TextView) main.findViewById(R.id.origin)).getText().toString());
        assertEquals("Main entrance", ((TextView) main.findViewById(R.id.destination)).getText().toString());
        // Cancel brings back the action bar, hides the planner, clears the route and drops the
        // destination node from the fragment's parameters.
        main.findViewById(R.id.cancelNavigationButton).performClick();
        settle();
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.navigationRoutePlanSection).getVisibility());
        assertTrue(route.getRouteMap().isEmpty());
        assertFalse(((BaseFragment) AppDriver.currentFragment(main)).getParameters().containsKey(MapParentViewFragment.KEY_TO_NODE_UUID));

        // BACK in the planner leaves the planner, not the map
        main.findViewById(R.id.bottomActionLeftIcon).performClick();
        settle();
        assertFalse(main.getSupportActionBar().isShowing());
        // A down and an up event make one BACK press through the activity's key dispatch.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        // The map stays on top with the planner closed.
        assertTrue(AppDriver.currentFragment(main) instanceof MapParentViewFragment);
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.navigationRoutePlanSection).getVisibility());
    }

    @Test
    public void navigateFromABoothOpensThePlannerWithItsDestination() {
        main = AppDriver.openSampleEvent();
        // Opens the detail of booth-5, whose options menu carries the navigate item.
        AppDriver.showMeglink(main, null, "meglink://BOOTH/booth-5");
        // The item with id navigationText opens the map with the planner and this booth as
        // destination.
        main.onOptionsItemSelected(AppDriver.optionsMenu(main).findItem(R.id.navigationText));
        settle();
        assertTrue(AppDriver.currentFragment(main) instanceof MapParentViewFragment);
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigationRoutePlanSection).getVisibility());
        assertEquals("Greenleaf Devices", ((TextView) main.findViewById(R.id.destination)).getText().toString());
        TextView origin = (TextView) main.findViewById(R.id.origin);
        // The origin is left empty and shows its prompt as hint.
        assertEquals("", origin.getText().toString());
        assertEquals(LocalizationManager.getString("map_navigation_prompt_select_origin"), origin.getHint().toString());
        pick(R.id.origin, "Main entrance");
        assertEquals(ROUTE_TO_B2, steps(waitForRoute().getRouteMap()));
    }

    @Test
    public void showInMapOpensTheBoothsFloorOrThePlainMapsWithoutAnAnnotation() {
        main = AppDriver.openSampleEvent();
        // Reads booth location bl-4 into ContentValues, the form showInMap takes.
        ContentValues place = DBQueriesProvider.getBoothLocationQuery(main, "bl-4", "uuid", null).toContentValues(main);
        // showInMap opens that location's floor and focuses its annotation, recorded under
        // KEY_FOCUSING_ANNOTATION.
        MapUtils.showInMap(main, place, null);
        waitForFloor("First floor", "ann-b1");
        AppDriver.waitFor("bubble of B1", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return texts(main.findViewById(R.id.annotationLayout)).startsWith("Atlas Robotics|");
            }
        });
        assertEquals("ann-b1", ((BaseFragment) AppDriver.currentFragment(main)).getParameters()
                .getString(MapParentViewFragment.KEY_FOCUSING_ANNOTATION));

        int depth = main.getSupportFragmentManager().getBackStackEntryCount();
        // Empty ContentValues carry no place, so showInMap pushes a plain maps screen: one more
        // back stack entry, no focused annotation, the ground floor.
        MapUtils.showInMap(main, new ContentValues(), null);
        settle();
        assertEquals(depth + 1, main.getSupportFragmentManager().getBackStackEntryCount());
        BaseFragment plain = (BaseFragment) AppDriver.currentFragment(main);
        assertTrue(String.valueOf(plain), plain instanceof MapParentViewFragment);
        assertNull(plain.getParameters().getString(MapParentViewFragment.KEY_FOCUSING_ANNOTATION));
        waitForFloor("Ground floor", "ann-a1");
    }

    @Test
    public void recreationBringsBackTheFloorAndTheRoute() {
        // Boots from the events list so MainActivity is built by an ActivityController, which
        // recreate needs.
        EventsListActivity list = AppDriver.bootEventsList();
        AppDriver.downloadEvent(list, AppDriver.SAMPLE_EVENT);
        AppDriver.clickRowButton(list, AppDriver.SAMPLE_EVENT);
        // MainActivity is built from the intent the events list started.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        main = controller.get();
        AppDriver.clickMenuItem(main, MAPS);
        waitForFloor("Ground floor", "ann-a1");
        floors().setSelection(1);
        waitForFloor("First floor", "ann-b2");
        // After recreation the first floor is shown again.
        recreate(controller);
        waitForFloor("First floor", "ann-b2");

        main.findViewById(R.id.bottomActionLeftIcon).performClick();
        settle();
        pick(R.id.origin, "Main entrance");
        pick(R.id.destination, "Greenleaf Devices");
        waitForRoute();
        // The route and the open planner survive recreation too.
        recreate(controller);
        assertEquals(ROUTE_TO_B2, steps(waitForRoute().getRouteMap()));
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals("Main entrance", ((TextView) main.findViewById(R.id.origin)).getText().toString());
    }

    /**
     * recreate replaces the activity, so main is reassigned before the wait; the wait holds once
     * the map screen and its map view are back.
     */
    private void recreate(ActivityController<MainActivity> controller) {
        main = controller.recreate().get();
        AppDriver.waitFor("map again", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.currentFragment(main) instanceof MapParentViewFragment && mapView() != null;
            }
        });
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void verticesReadAfreshFindTheirPathAndAnUnknownNodeHasNone() {
        main = AppDriver.openSampleEvent();
        // initializeNavigation builds the graph that calculateShortestPath walks, so it runs
        // first.
        NavigationUtils navigation = new NavigationUtils(main);
        navigation.initializeNavigation();
        // vertices read afresh from the database find their graph entries by uuid
        Vertex entrance = new Vertex(DBQueriesProvider.getNodeQuery(main, "uuid", "node-entrance-main", null).toContentValues(main));
        // The node for an annotation is looked up by the annotation's uuid.
        Vertex b2 = NavigationUtils.getNodeForAnnotation(main, "ann-b2");
        // From B2 to the entrance the first edge is the reverse of ROUTE_TO_B2's last.
        assertEquals("node-b2>node-corridor-1", steps(navigation.calculateShortestPath(b2, entrance)).get(0));

        // A Vertex built from a booth uuid alone.
        ContentValues booth = new ContentValues();
        booth.put("uuid", "booth-5");
        // a booth without a place in the graph (DijkstraAlgorithm finds no path): no route
        assertTrue(navigation.calculateShortestPath(entrance, new Vertex(booth)).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private void openMaps() {
        // Jobs that use this start on the ground floor with its plan shown.
        main = AppDriver.openSampleEvent();
        AppDriver.clickMenuItem(main, MAPS);
        waitForFloor("Ground floor", "ann-a1");
    }

    /** Lets downloads, loaders and delayed posts run. */
    private static void settle() {
        // Each round idles the main looper 50 ms and sleeps 20 ms in real time, 20 × 20 = 400 ms
        // in all, so background work such as downloads can advance between idles.
        for (int i = 0; i < 20; i++) {
            AppDriver.idleFor(50);
            SystemClock.sleep(20);
        }
    }

    private Spinner floors() {
        return (Spinner) main.findViewById(R.id.bottomActionBarSpinner);
    }

    private MapViewFragment mapView() {
        // The map child lives in mapModeContainer; while the halls list is there the cast fails.
        return (MapViewFragment) ((MapParentViewFragment) AppDriver.currentFragment(main)).getChildFragmentManager()
                .findFragmentById(R.id.mapModeContainer);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The annotations the shown plan reacts to. */
    private List<String> hotspots() {
        List<String> uuids = new ArrayList<String>();
        // Until the viewer or its hotspot list exists any exception returns what was gathered so
        // far, so a polling caller retries instead of failing.
        try {
            MuPDFActivity viewer = (MuPDFActivity) field(mapView(), "pdfViewer");
            for (Object hotSpot : (List<?>) field(viewer, "hotSpots")) {
                uuids.add(((HotSpot) hotSpot).getAnnotation().getUuid());
            }
        } catch (Exception notYet) {
            return uuids;
        }
        // Sorting makes the list comparable with fixed expectations whatever order the viewer
        // keeps.
        java.util.Collections.sort(uuids);
        return uuids;
    }

    private List<String> favouriteMarks() throws Exception {
        List<String> marks = new ArrayList<String>();
        MapFavoriteView view = find(main.findViewById(R.id.mapViewContainer), MapFavoriteView.class);
        for (Object point : (List<?>) field(view, "points")) {
            // Each mark is written as its PointF's x and y floats, for example 0.375 0.275.
            marks.add(((android.graphics.PointF) point).x + " " + ((android.graphics.PointF) point).y);
        }
        return marks;
    }

    /** Waits until the spinner shows the floor, its plan is shown with this annotation and the booth names are on it. */
    private void waitForFloor(final String label, final String annotation) {
        AppDriver.waitFor(label + " plan", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The condition needs the selected floor label, the expected annotation among the
                // hotspots and a booth-names layer that has children and has been laid out with a
                // width.
                View container = main.findViewById(R.id.mapViewContainer);
                MapBoothNamesLayer names = find(container, MapBoothNamesLayer.class);
                return floors() != null && (label + "|").equals(texts(floors().getSelectedView()))
                        && hotspots().contains(annotation) && names != null && names.getChildCount() > 0
                        && names.getWidth() > 0;
            }
        });
        // The settle after the match lets delayed posts of the new floor finish.
        settle();
    }

    /** Taps the plan at a point of the page (0..1). */
    private void tapPlan(float x, float y) {
        // The reader is the container's first child and the page is the reader's first child.
        ViewGroup reader = (ViewGroup) ((ViewGroup) main.findViewById(R.id.mapViewContainer)).getChildAt(0);
        View page = reader.getChildAt(0);
        // Page fractions become reader coordinates: for a page at left 10 and 400 wide, x 0.5
        // gives 10 + 0.5 × 400 = 210.
        float px = page.getLeft() + x * page.getWidth(), py = page.getTop() + y * page.getHeight();
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a tap.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        settle();
    }

    /** Taps the origin or destination button and picks the row of the planner's list showing this text. */
    private void pick(int button, final String text) {
        main.findViewById(button).performClick();
        final DialogFragment[] dialog = new DialogFragment[1];
        AppDriver.waitFor("list for " + text, new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The picker dialog is found by its boothSelect tag on the map view's fragment
                // manager.
                dialog[0] = (DialogFragment) mapView().getFragmentManager().findFragmentByTag("boothSelect");
                // The wait needs more than two rows in the adapter so the list is filled before it
                // is searched.
                return dialog[0] != null && dialog[0].getView() != null
                        && ((ListView) dialog[0].getView().findViewById(android.R.id.list)).getAdapter() != null
                        && ((ListView) dialog[0].getView().findViewById(android.R.id.list)).getAdapter().getCount() > 2;
            }
        });
        ListView list = (ListView) dialog[0].getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matching text plus | needs a shown TextView whose text ends with the wanted text.
            if (texts(row).contains(text + "|")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private RouteView waitForRoute() {
        // The RouteView is found once; its route map is then polled until it holds an edge.
        final RouteView route = find(main.findViewById(R.id.mapViewContainer), RouteView.class);
        AppDriver.waitFor("route", new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return route.getRouteMap() != null && !route.getRouteMap().isEmpty();
            }
        });
        settle();
        return route;
    }

    private static List<String> steps(List<Edge> edges) {
        List<String> steps = new ArrayList<String>();
        // Writes each edge as source>destination uuids, the form ROUTE_TO_B2 uses.
        for (Edge edge : edges) {
            steps.add(edge.source.uuid + ">" + edge.destination.uuid);
        }
        return steps;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first with children in index order; the first match wins, and null comes back when
        // none is found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views under the view, each followed by "|". */
    private static String texts(View view) {
        // Null and not-VISIBLE views give an empty string, which also drops every text in a hidden
        // subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A shown TextView reading Hall A (3) gives Hall A (3)|; other non-group views give
            // nothing.
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
