package com.meldavo.map;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.Utils;

/**
 * A fragment containing map view and list view. Has a spinner at the bottom to switch floors.
 * 
 */
public class MapParentViewFragment extends BaseFragment implements BaseFragment.OnCreateBottomBarListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	// The different maps mode
	enum MapMode {
		MAP_VIEW, LIST_VIEW
	};

	private static final int LINK_MAPS_LIST_LOADER_ID = 10;

	public static final String KEY_SELECTED_FLOOR_INDEX = "selectedFloorIndex";

	public static String KEY_MAP_MODE = "mapMode";


	public static String KEY_FOCUSING_ANNOTATION = "focusingAnnotation";
	public static String KEY_FOCUSING_LOCATION = "focusingLocation";


	public static String KEY_FROM_NODE_UUID = "fromNode";
	public static String KEY_TO_NODE_UUID = "toNode";

	// current map mode (MAP_VIEW or LIST_VIEW)
	private MapMode mapMode;

	boolean visibleHallsList = false;

	// floors spinner adapter
	private CustomSimpleCursorAdapter floorAdapter;
String query=null;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// if KEY_MAP_MODE is not provided, set map view mode (default)
		if (TextUtils.isEmpty(getParameters().getString(KEY_MAP_MODE))) {
			// Every later read of KEY_MAP_MODE passes the stored string to MapMode.valueOf, so it
			// must always hold a valid enum name.
			getParameters().putString(KEY_MAP_MODE, MapMode.MAP_VIEW.name());
		}
		// if we are restoring from the bundle, just use saved mode
		if (savedInstanceState != null) {
			// On restore the mode is read back from the parameters, so switchToMode sees the same
			// mode and skips re-adding the child fragment the fragment manager has already
			// recreated.
			mapMode = MapMode.valueOf(getParameters().getString(KEY_MAP_MODE));
		}
		// create cursor adapter for floors spinner
		floorAdapter = new CustomSimpleCursorAdapter(getActivity(),
				R.layout.maps_fragment_action_bar_botton_spinner_item, null,
				new String[] { EntityColumns.FLOOR_LABEL }, new int[] { android.R.id.text1 });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return View.inflate(getActivity(), R.layout.map_view_parent, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialize list-mode view button visibility
		setHallsListVisibility();
		// start with active mode
		switchToMode(MapMode.valueOf(getParameters().getString(KEY_MAP_MODE)));
		// get active fragment
		BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
		// set floor spinner adapter to fragment
		if (fragment instanceof MapViewFragment) {
			((MapViewFragment) fragment).setFloorAdapter(floorAdapter);
		} else if (fragment instanceof MapHallsListViewFragment) {
			((MapHallsListViewFragment) fragment).setFloorAdapter(floorAdapter);
		}
		// initialize floor list from database
		getLoaderManager().restartLoader(LINK_MAPS_LIST_LOADER_ID, null, this);
	}
	
	/**
	 * Check if we should display halls list button by checking if the event has
	 * halls.
	 */
	private void setHallsListVisibility() {
		// check for halls in database
		Cursor c = DBQueriesProvider.getMapHallsQuery().toCursor(getActivity());
		if (c != null) {
			// Any single hall row is enough to show the list button; the flag is never reset to
			// false once set.
			if (c.moveToFirst() && c.getCount() > 0) {
				// show halls list button
				visibleHallsList = true;
			}
			c.close();
		}
	}

	/**
	 * Switch to map view or list view.
	 * 
	 * @param mode
	 *            mode to switch to
	 */
	private void switchToMode(MapMode mode) {
		MainActivity.setShortcutSelected("meglink://maps/collection", getActivity());
		switch (mode) {
			case MAP_VIEW: {
				// if we were showing maps view, it would have already shown
				if (mapMode == null || mapMode == MapMode.LIST_VIEW) {
					MapViewFragment fragment = new MapViewFragment();

					// The child gets the same parameters bundle, so focus, navigation and floor
					// keys set on the parent reach the map view.
					fragment.setParameters(getParameters());
					fragment.setRightButtonVisibility(visibleHallsList);
					fragment.setFloorAdapter(floorAdapter);

					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.replace(R.id.mapModeContainer, fragment);
					// With a null previous mode the replace happens without a fade, so first
					// display and restore appear at once.
					if (mapMode != null) { // doesn't transition when we are
											// restoring from saved instance
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					}
					transaction.commit();
				}
				break;
			}
			case LIST_VIEW: {
				// if we were showing a list, it would have already shown
				if (mapMode != MapMode.LIST_VIEW) {
					MapHallsListViewFragment fragment = MapHallsListViewFragment.newInstance("meglink://maps/collection");
					fragment.setQuery(query);
					fragment.setFloorAdapter(floorAdapter);
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					if (mapMode != null) { // doesn't transition when we are
											// restoring from saved instance
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					}
					transaction.replace(R.id.mapModeContainer, fragment).commit();
				}
				break;
			}
		}
		// The mode is stored only after the transaction, so the checks above compare against the
		// previous mode.
		mapMode = mode;
		// Stored in the parameters so the chosen mode survives recreation and is read again in
		// onCreate and onActivityCreated.
		getParameters().putString(KEY_MAP_MODE, mapMode.name());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldDisplayActionBar() {
		// determine active fragment
		BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
		// determine if it should display action bar
		return fragment != null ? fragment.shouldDisplayActionBar() : super.shouldDisplayActionBar();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// update title
		getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_maps"));
		// properly create menu based on active map mode
		BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
		// Assumes a child is always present in mapModeContainer, which holds once
		// onActivityCreated has run switchToMode.
		fragment.onCreateOptionsMenu(menu, inflater);

		// add home menu item
		addHomeMenuItem(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// propagate to active fragment first
		BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
		// The active child gets the first chance at the item; the parent handles it only when the
		// child returns false.
		boolean itemSelected = fragment.onOptionsItemSelected(item);
		// if active fragment didn't consume the menu item send it to super
		if (!itemSelected) {
			itemSelected = super.onOptionsItemSelected(item);
		}
		return itemSelected;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateBottomBar(View bottomBar) {
		boolean ret = false;

		// determine active fragment
		BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
		if (fragment instanceof OnCreateBottomBarListener) {
			// load floors spinner from active fragment
			Spinner spinner = (Spinner) getBottomActionBar().findViewById(R.id.bottomActionBarSpinner);
			spinner.setAdapter(floorAdapter);
			// we need to set correct floor on spinner, if applicable
			if (getParameters() != null) {
				// get the correct index
				int selectedPosition = getParameters().getInt(KEY_SELECTED_FLOOR_INDEX, 0);
				// A saved index past the end of the current floor list is ignored, leaving the
				// spinner at its default selection.
				if (floorAdapter.getCount() > selectedPosition) {
					spinner.setSelection(selectedPosition);
				}
			}
			// propagate to active fragment
			ret = ((OnCreateBottomBarListener) fragment).onCreateBottomBar(bottomBar);
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onBottomBarItemClick(int buttonId) {
		// first propagate to active fragment
		BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
		if (fragment instanceof OnCreateBottomBarListener) {
			// The right icon toggles the mode only when the child did not consume the click.
			if (((OnCreateBottomBarListener) fragment).onBottomBarItemClick(buttonId)) {
				// if it was consumed, done
				return true;
			} else {
				// switch to appropriate mode
				switch (buttonId) {
					case R.id.bottomActionRightIcon:
						// change to list mode from map mode and vice versa
						if (mapMode != MapMode.LIST_VIEW) {
							// Only the switch into list mode is logged; returning to map mode is
							// not.
							LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "switched_to_screen|meglink://map_halls_list/");
					 		LoggingUtils.logEventInGA("Map screen", "Halls list", null);
							switchToMode(MapMode.LIST_VIEW);
						} else {
							switchToMode(MapMode.MAP_VIEW);
						}
						return true;
					default:
						return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onBottomBarSpinnerItemSelected(int position) {
		// save selected position in case our activity is killed
		getParameters().putInt(KEY_SELECTED_FLOOR_INDEX, position);
		// propagate to active fragment
		BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
		return fragment instanceof OnCreateBottomBarListener ? ((OnCreateBottomBarListener) fragment)
				.onBottomBarSpinnerItemSelected(position) : false;
	}

	/**
	 * Display map view mode and focus on a specific annotation. 
	 * The original bundle is saved, so when 
	 * we restore MapParentView in the backstack, it'll contain all the original parameters.
	 * @param activity
	 * @param annotationUuid
	 * @param locationUuid
	 */
	public static void focusAnnotation(FragmentActivity activity, String annotationUuid, String locationUuid) {
		
		MapParentViewFragment mapViewParent = new MapParentViewFragment();
		Bundle b = new Bundle();
		// MAP_VIEW is forced so the parent opens the map, where the focus keys are read.
		b.putString(KEY_MAP_MODE, MapMode.MAP_VIEW.name());
		b.putString(KEY_FOCUSING_ANNOTATION, annotationUuid);
		b.putString(KEY_FOCUSING_LOCATION, locationUuid);
		mapViewParent.setParameters(b);
		// The parameters are set before the fragment enters the back stack, so returning to it
		// restores the same focus target.
		mapViewParent.lastVisitedScreenEnabled(true);
    	String meglink ="meglink://maps/collection";
    	FragmentLauncher.addFragmentToBackStack(activity, mapViewParent, meglink);		
	}

	public static MapParentViewFragment navigation(String fromNode, String toNode) {
		
		MapParentViewFragment mapViewParent = new MapParentViewFragment();
		Bundle b = new Bundle();
		b.putString(KEY_MAP_MODE, MapMode.MAP_VIEW.name());
		b.putString(KEY_FROM_NODE_UUID, fromNode);
		b.putString(KEY_TO_NODE_UUID, toNode);
		// Opens the map in navigation mode between the two node UUIDs; the caller is the one who
		// shows the fragment.
		b.putBoolean("enableNavigation", true);
		mapViewParent.setParameters(b);
    	return mapViewParent;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == LINK_MAPS_LIST_LOADER_ID) {
			String[] projection = null;
			// The image column in the floor projection depends on Utils.showMapsImages; the other
			// five columns are the same either way.
			if (Utils.showMapsImages()) {
				projection = new String[] { BaseColumns._ID, EntityColumns.UUID, EntityColumns.FLOOR_LABEL,
						EntityColumns.MEG_BB10_IMAGE_FULL_URL, EntityColumns.ROW_TOP, EntityColumns.MAPFLOOR };
			} else {
				projection = new String[] { BaseColumns._ID, EntityColumns.UUID, EntityColumns.FLOOR_LABEL,
						EntityColumns.MAP_ORIGINAL_FULL_URL, EntityColumns.ROW_TOP, EntityColumns.MAPFLOOR };
			}
			// Only locations marked DISPLAY_AS_MAP become floors in the spinner.
			String selection = EntityColumns.DISPLAY_AS_MAP + " = 1";
			String sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
			loader = DBQueriesProvider.getLocationQuery(getActivity(), projection, selection, sortOrder)
					.toCursorLoader(getActivity());
		}
		return loader;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader runs once the fragment is live, so the spinner selection is applied here as
		// well as in onCreateBottomBar.
		if (loader.getId() == LINK_MAPS_LIST_LOADER_ID && cursor != null) {
			// change spinner data cursor to work with the available floors
			floorAdapter.changeCursor(cursor);
			floorAdapter.notifyDataSetChanged();
			// get the selected floor from our saved parameters
			int selectedPosition = getParameters().getInt(KEY_SELECTED_FLOOR_INDEX, 0);
			Spinner spinner = (Spinner) getBottomActionBar().findViewById(R.id.bottomActionBarSpinner);

			if (floorAdapter.getCount() > selectedPosition) {
				spinner.setSelection(selectedPosition);
			}
			BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
			if (fragment instanceof OnCreateBottomBarListener) {
				((OnCreateBottomBarListener) fragment).onBottomBarSpinnerItemSelected(selectedPosition);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// empty
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// propagate event to active fragment
		BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
		return fragment.onKey(v, keyCode, event);
	}

	/**
	 * Sets menu shortcut and invalidates options menu
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainActivity.setShortcutSelected("meglink://maps/collection",getActivity());
		// update action bar menu
		getActivity().supportInvalidateOptionsMenu();
	}
}
