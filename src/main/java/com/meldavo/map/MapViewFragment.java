package com.meldavo.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.RouteView;
import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.actionbar.ActionBarMenuItem;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewItemClickListener;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Receives hotspot taps from the PDF viewer, clicks on its own buttons, cursor loads, list
 * scrolls, bottom-bar events and search-result taps; all of these callbacks share the fields
 * below, so changing one flow can affect the others.
 */
public class MapViewFragment extends BaseFragment implements
		MuPDFActivity.OnClickHotspots, View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
		BaseFragment.OnCreateBottomBarListener, AdapterView.OnItemClickListener {
	/** The PDF viewer. */
	MuPDFActivity pdfViewer;
	/** The focusing Annotation. */
	AnnotationWrapper focusingAnnotation;
	/** The focusing location query. */
	ContentValues focusingLocation;

	/** The nav utils. */
	private NavigationUtils navUtils;
	/** The route view. */
	private RouteView routeView;
	/** The marker layer. */
	private MapMarkerLayer markerLayer;
	/** The booth names layer.	 */
	private static MapBoothNamesLayer mapBoothNamesLayer;
	/** The current edge. */
	private Edge currentEdge;
	/** The end node. */
	private String endNode;
	/** The start node. */
	private String startNode;
	/** The search adapter. */
	private CustomSimpleCursorAdapter searchAdapter;
	/** The floor adapter. */
	private CustomSimpleCursorAdapter floorAdapter;
	/** The handler. */
	private Handler handler;
	/** The search query runnable. */
	private Runnable searchQueryRunnable;
	/** The search menu item. */
	private ActionBarMenuItem searchMenuItem;

	/** The map favorite view. */
	private MapFavoriteView mapFavoriteView;
	/** The key enable navigation. */
	public final static String KEY_ENABLE_NAVIGATION = "enableNavigation";
	/** The navigation enabled. */
	private boolean navigationEnabled;

	/** The visible annotation. */
	public static String visibleAnnotation = null;

	/** The booth names cursor. */
	private int BOOTH_NAMES_CURSOR = 6;
	/** The favorites cursor. */
	private int FAVORITES_CURSOR = 4;
	/** The search cursor. */
	private int SEARCH_CURSOR = 3;
	/** The map cursor. */
	private int MAP_CURSOR = 2;
	/** The visibleRight Button. */
	private boolean visibleRightButton = false;

	/**
	 * The route end points are read from the parameters before super.onCreate runs. The overlays
	 * are built here so that showMap can attach them later. The booth-names layer is created only
	 * when exhibitor info is enabled for the event, and because its field is static it is shared
	 * by every instance of this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		startNode = getParameters().getString(
				MapParentViewFragment.KEY_FROM_NODE_UUID);
		endNode = getParameters().getString(
				MapParentViewFragment.KEY_TO_NODE_UUID);
		super.onCreate(savedInstanceState);
		handler = new Handler();
		getLoaderManager().initLoader(0, null, this);
		markerLayer = new MapMarkerLayer(getActivity());
		markerLayer.setOnAnnotationClickListener(this);
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled())
			mapBoothNamesLayer = new MapBoothNamesLayer(getActivity());
		searchAdapter = AdapterFactory.adapterForId(getActivity(),
				DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
		searchAdapter
				.setOnViewListener(new CustomSimpleCursorAdapter.OnViewListener() {

					// Makes the row's bottom text line visible and fills it with the boothNumber
					// column of the cursor row at the same position.
					@Override
					public void onGetView(int position, View view) {
						Cursor c = (Cursor) searchAdapter.getItem(position);
						TextView tv = (TextView) view
								.findViewById(R.id.rowBottom);
						tv.setVisibility(View.VISIBLE);
						tv.setText(c.getString(c
								.getColumnIndex("boothNumber")));
					}
				});
	}

	/**
	 * Sets the floor adapter.
	 * @param floorAdapter
	 *            the new floor adapter
	 */
	public void setFloorAdapter(CustomSimpleCursorAdapter floorAdapter) {
		// Must be set before updateNavigationSection, focusRoute or onCreateBottomBar run, because
		// they call getCount on it without a null check. Each adapter row is one floor, and a
		// row's position is used as the spinner position throughout.
		this.floorAdapter = floorAdapter;
	}
	/**
	 * Set visibility of button Right
	 */
	public void setRightButtonVisibility(boolean isVisible) {
		// Only onCreateBottomBar reads this flag, so a change shows up the next time the bottom
		// bar is created.
		visibleRightButton = isVisible;
	}

	/**
	 * Each new view gets a fresh RouteView, and the old viewer reference is dropped so that
	 * showMap builds a new viewer for it. The search result list starts hidden and appears only
	 * when a search load returns rows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pdfViewer = null;
		routeView = new RouteView(getActivity());

		if (FavoritesAndNotesManager.getInstance(getActivity())
				.isMapFavoritesEnabled())
			mapFavoriteView = new MapFavoriteView(getActivity());

		View view = View.inflate(getActivity(), R.layout.map_view_modes, null);
		view.findViewById(R.id.cancelNavigationButton).setOnClickListener(this);
		MegButton btnOrigin = ((MegButton) view.findViewById(R.id.origin));
		btnOrigin.setText(LocalizationManager
				.getString("map_navigation_prompt_select_origin"));
		btnOrigin.setOnClickListener(this);
		MegButton btnDestination = ((MegButton) view
				.findViewById(R.id.destination));
		btnDestination.setText(LocalizationManager
				.getString("map_navigation_prompt_select_destination"));
		btnDestination.setOnClickListener(this);

		MegTextView txtVwNavigationPrompt = (MegTextView) view
				.findViewById(R.id.navigationText);
		txtVwNavigationPrompt.setText(LocalizationManager
				.getString("map_navigation_empty_placeholder"));

		view.findViewById(R.id.switchNavigationButton).setOnClickListener(this);
		ListView searchList = (ListView) view
				.findViewById(R.id.searchResultList);
		searchList.setAdapter(searchAdapter);
		searchList.setVisibility(View.GONE);
		searchList.setOnItemClickListener(this);
		return view;
	}

	/**
	 * Opened in navigation mode, the view switches to route planning and applies any end points
	 * passed in. Otherwise the floor at selectedFloorIndex is shown, but only if the floor list
	 * already holds that many rows; for example, index 2 with 2 floors shows nothing here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// check if we have to activate navigation
		if (getParameters().getBoolean(KEY_ENABLE_NAVIGATION)) {
			enableNavigation();
			setNodes();
		} else if (floorAdapter != null) {

			int index = getParameters().getInt("selectedFloorIndex", 0);
			if (index < floorAdapter.getCount())
				onBottomBarSpinnerItemSelected(index);

		}
	}

	/**
	 * Sets the nodes.
	 */
	public void setNodes() {
		// Each non-empty UUID is looked up as a node and set as the origin or the destination;
		// once both are set, setNavigationNode starts a route calculation.
		if (!TextUtils.isEmpty(startNode)) {
			setNodesNavigation(R.id.origin_selection, startNode);
		}

		if (!TextUtils.isEmpty(endNode)) {
			setNodesNavigation(R.id.destination_selection, endNode);
		}
	}

	@Override
	public void onDestroyView() {
		// The route view is detached from the graph before its reference is dropped; navUtils
		// itself is kept for the next view.
		routeView.setNavigationUtils(null);
		pdfViewer = null;
		this.routeView = null;
		// the new view is put into navigation mode again by enableNavigation
		navigationEnabled = false;
		super.onDestroyView();
	}

	/**
	 * Show the map (PDF document) for the map query.
	 * @param location
	 *            the location
	 */
	private void showMap(final ContentValues location) {
		// Does nothing without a view. Otherwise it empties the map container, clears the shown
		// annotation, and reuses the PDF viewer or creates it on first use with this fragment as
		// the hotspot listener.
		if (getView() != null) {
			ViewGroup layout = (ViewGroup) getView().findViewById(
					R.id.mapViewContainer);
			layout.removeAllViews();
			MapViewFragment.setVisibleAnnotation(null);

			if (pdfViewer == null) {
				pdfViewer = new MuPDFActivity(getActivity());
				pdfViewer.setHotspotClickListener(this);
			}
			View annotaionsLayoutView;
			String mapOriginalPath;
			// Picks between the floor's image URL and its document URL according to the app
			// setting; the chosen path is both what the viewer opens and what gets downloaded.
			if (Utils.showMapsImages()) {
				mapOriginalPath = location
						.getAsString(EntityColumns.MEG_BB10_IMAGE_FULL_URL);
			} else {
				mapOriginalPath = location
						.getAsString(EntityColumns.MAP_ORIGINAL_FULL_URL);
			}
			annotaionsLayoutView = pdfViewer.getView(mapOriginalPath);
			// A null view together with a non-null path starts a download, and the listener calls
			// showMap again with the same location once the file has arrived.
			if (annotaionsLayoutView == null && mapOriginalPath != null) {
				// do the download
				DocumentDownloadProgressFragment
						.downloadMap(location.getAsString(EntityColumns.UUID),
								getActivity(), location
										.getAsString(EntityColumns.ROW_TOP),
								mapOriginalPath,
								new DocumentDownloadProgressFragment.OnAssetDownloadListener() {

									@Override
									public void onAssetDownloaded(String server,
											String assetUrl, String filePath) {
										showMap(location);
									}
								});
			} else {
				// A view still attached to a previous container is detached first, because an
				// Android view can have only one parent.
				if (annotaionsLayoutView != null) {
					ViewGroup vg = (ViewGroup) (annotaionsLayoutView
							.getParent());
					if (vg != null)
						vg.removeView(annotaionsLayoutView);
				}
				try {
					layout.addView(annotaionsLayoutView,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));

					// Builds a selection on the EntityColumns.MAP_LOCATION column equal to the
					// floor's UUID, used by the map and favorites loaders; the bare location UUID
					// is added for the booth-names loader. For example, a UUID abc gives the
					// column name followed by ='abc'.
					StringBuilder query = new StringBuilder(
							EntityColumns.MAP_LOCATION).append("='").append(
							location.getAsString(EntityColumns.UUID)).append(
							"'");
					Bundle bundle = new Bundle();
					bundle.putString(EntityColumns.MAP_LOCATION,
							query.toString());
					bundle.putString(EntityColumns.LOCATION_UUID,
							location.getAsString(EntityColumns.UUID));
					// Hotspots from the previous floor are cleared before the map loader delivers
					// this floor's rows.
					pdfViewer.clearAllHotSpots();

					// If the document is already loaded, the pending focus, the current route edge
					// and the overlays are applied at once. Otherwise the overlays are emptied and
					// hidden, and the same steps wait for a pdf_loaded broadcast.
					if (pdfViewer.isPDFLoaded()) {
						if (focusingAnnotation != null
								|| focusingLocation != null) {
							setFocusOnResume(focusingAnnotation,
									focusingLocation);
						}

						focusRoute(currentEdge);
						if (markerLayer != null)
							markerLayer.setVisibility(View.VISIBLE);
						if (CurrentEventConfigurationProvider
								.isMapExhibitorInfoEnabled()
								&& mapBoothNamesLayer != null)
							mapBoothNamesLayer.setVisibility(View.VISIBLE);
						if (routeView != null) {
							routeView.setVisibility(View.VISIBLE);
						}
					} else {
						markerLayer.removeAllViews();
						if (CurrentEventConfigurationProvider
								.isMapExhibitorInfoEnabled()
								&& mapBoothNamesLayer != null)
							mapBoothNamesLayer.removeAllViews();
						MapViewFragment.setVisibleAnnotation(null);
						if (markerLayer != null)
							markerLayer.setVisibility(View.INVISIBLE);

						if (CurrentEventConfigurationProvider
								.isMapExhibitorInfoEnabled()
								&& mapBoothNamesLayer != null)
							mapBoothNamesLayer.setVisibility(View.INVISIBLE);
						if (routeView != null) {
							routeView.setVisibility(View.INVISIBLE);
						}
						// The receiver runs the deferred steps on the view's message queue, marks
						// the document as loaded and unregisters itself, so it reacts to one
						// broadcast per showMap call.
						BroadcastReceiver br = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								if (getView() != null) {
									getView().post(new Runnable() {
										@Override
										public void run() {
											if (focusingAnnotation != null
													|| focusingLocation != null) {
												setFocusOnResume(
														focusingAnnotation,
														focusingLocation);
											}

											focusRoute(currentEdge);
											if (markerLayer != null)
												markerLayer
														.setVisibility(View.VISIBLE);
											if (CurrentEventConfigurationProvider
													.isMapExhibitorInfoEnabled()
													&& mapBoothNamesLayer != null)
												mapBoothNamesLayer
														.setVisibility(View.VISIBLE);
											if (routeView != null) {
												routeView
														.setVisibility(View.VISIBLE);
											}
										}
									});
									pdfViewer.setPDFLoaded(true);

									// unregister the receiver when
									// pdf is loaded
									getActivity().unregisterReceiver(this);
								}
							}
						};
						// Registered with the app's broadcast permission, so only senders that
						// hold that permission reach this receiver.
						getActivity().registerReceiver(br,
								new IntentFilter("pdf_loaded"), Constants.BROADCAST_PERMISSION, null);
					}
					// Each overlay may still sit in the previous document's view tree, so it is
					// detached before being handed to the viewer's adapter below.
					if (FavoritesAndNotesManager.getInstance(getActivity())
							.isMapFavoritesEnabled()
							&& mapFavoriteView.getParent() != null) {
						ViewGroup vg = (ViewGroup) (mapFavoriteView
								.getParent());
						vg.removeView(mapFavoriteView);
					}
					if (routeView.getParent() != null) {
						ViewGroup vg = (ViewGroup) (routeView.getParent());
						vg.removeView(routeView);
					}
					if (markerLayer.getParent() != null) {
						ViewGroup vg = (ViewGroup) (markerLayer.getParent());
						vg.removeView(markerLayer);
					}
					if (CurrentEventConfigurationProvider
							.isMapExhibitorInfoEnabled()
							&& mapBoothNamesLayer != null
							&& mapBoothNamesLayer.getParent() != null) {
						ViewGroup vg = (ViewGroup) (mapBoothNamesLayer
								.getParent());
						vg.removeView(mapBoothNamesLayer);
					}
					// The graph is built only the first time a PDF is shown in navigation mode;
					// initNavigationUtils itself only hands an existing navUtils to the route view.
					if (!pdfViewer.isPDFLoaded()
							&& getParameters().getBoolean(
									MapViewFragment.KEY_ENABLE_NAVIGATION)) {
						initNavigationUtils();
					}

					pdfViewer.getAdapter().setNavigationView(routeView);
					pdfViewer.getAdapter().setMarkerLayer(markerLayer);

					// a restart while an earlier load's result is still on its way is lost by the
					// support LoaderManager, so the floor's loaders start afresh
					getLoaderManager().destroyLoader(MAP_CURSOR);
					getLoaderManager().restartLoader(MAP_CURSOR, bundle, this);
					// Booth names load only when exhibitor info is enabled and the layer exists,
					// and favorites only when map favorites are on; both reuse the bundle built
					// for the map loader.
					if (CurrentEventConfigurationProvider
							.isMapExhibitorInfoEnabled()
							&& mapBoothNamesLayer != null) {
						pdfViewer.getAdapter().setMapBoothNamesLayer(
								mapBoothNamesLayer);
						getLoaderManager().destroyLoader(BOOTH_NAMES_CURSOR);
						getLoaderManager().restartLoader(BOOTH_NAMES_CURSOR,
								bundle, this);
					}
					if (FavoritesAndNotesManager.getInstance(getActivity())
							.isMapFavoritesEnabled()) {
						pdfViewer.getAdapter().setFavoritesView(mapFavoriteView);

						getLoaderManager().destroyLoader(FAVORITES_CURSOR);
						getLoaderManager().restartLoader(FAVORITES_CURSOR,
								bundle, this);
					}
					// navigationEnabled is already true here, so enableNavigation only rewrites
					// the parameter flag and skips the rest of its setup.
					if (navigationEnabled)
						enableNavigation();
				} catch (Exception e) {
					// Any failure while attaching the document or starting loaders is printed, and
					// the map stays in whatever state it had reached.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inits the navigation utils. If there isn't any.
	 * If a navigation utils object is needed, but one doesn't exist,
	 * this method creates it. If one does exist, it is handed to the route view.
	 */
	public void initNavigationUtils() {
		// Constructing the task assigns navUtils at once, so later calls skip the build and only
		// hand the existing object to the route view.
		if (navUtils == null) {
			new InitNavigationTask().execute();
		} else if (routeView != null) {
			routeView.setNavigationUtils(navUtils);
		}
	}

	/**
	 * Prompt user.
	 * @param selectionType
	 *            Origin or destination
	 */
	private void promptUser(final int selectionType) {
		// Opens a searchable picker with two sections: entrance nodes sorted by label, then booths
		// sorted by title with first-letter headers. The tapped row becomes the origin or the
		// destination, depending on selectionType.
		Context context = getActivity();
		final ListViewFragment list = new ListViewFragment(
				"meglink://maps/collection") {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar);
			}
		};

		// Any selectionType other than the two selection ids leaves the title null.
		String listTitle = null;
		if (selectionType == R.id.origin_selection) {
			listTitle = LocalizationManager
					.getString("map_navigation_prompt_select_origin");
		} else if (selectionType == R.id.destination_selection) {
			listTitle = LocalizationManager
					.getString("map_navigation_prompt_select_destination");
		}
		list.setTitle(listTitle);

		CustomSimpleCursorAdapter entranceAdapter = AdapterFactory
				.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.NODE);
		ListViewFragment.ListQueryProvider entranceQuery = new ListViewFragment.ListQueryProvider();
		entranceQuery.entity = DatabaseEntityHelper.DatabaseEntityAliases.NODE;
		entranceQuery.query = EntityColumns.NODE.NODE_TYPE + "='entrance'";
		entranceQuery.sortOrder = EntityColumns.LABEL + " ASC";
		entranceQuery.filterColumn = EntityColumns.LABEL;
		entranceAdapter.setQueryProvider(entranceQuery);
		list.addListQueryProvider(entranceAdapter);
		list.addAdapter(entranceAdapter);

		CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(
				getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

		ListViewFragment.ListQueryProvider listQuery = new ListViewFragment.ListQueryProvider();
		listQuery.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
		// Inner joins keep only booths that have a booth location, an annotation (aliased annot)
		// and a map location row. A booth with several locations appears once for each of them.
		listQuery.join = "  JOIN " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION
				+ " ON " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "."
				+ EntityColumns.BOOTH_LOCATION.BOOTH + "=" + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "."
				+ EntityColumns.UUID + "  JOIN "
				+ DatabaseEntityHelper.DatabaseEntityAliases.LOCATION + " ON annot."
				+ EntityColumns.MAP_LOCATION + "=" + DatabaseEntityHelper.DatabaseEntityAliases.LOCATION
				+ "." + EntityColumns.UUID + "  JOIN "
				+ DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION + " annot ON annot."
				+ EntityColumns.UUID + "=" + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION
				+ "." + EntityColumns.BOOTH_LOCATION.ANNOTATION;
		listQuery.sortOrder = EntityColumns.TITLE + " ASC";
		cursorAdapter.setQueryProvider(listQuery);
		cursorAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
		list.addListQueryProvider(cursorAdapter);

		list.addAdapter(cursorAdapter);
		list.setOnItemOnClickListener(new ListViewItemClickListener() {

			@Override
			public void onItemClick(FragmentActivity activity,
					AdapterView<?> adapterView, View listItemView,
					int position, String[] filterString) {
				// Dismisses the picker first, then looks for a booth location whose booth column
				// equals the tapped row's UUID. If one is found, its UUID goes to the
				// booth-location overload, and a found row with an empty UUID sets nothing. If
				// none is found, the row itself, such as an entrance node, is used directly as a
				// vertex.
				list.dismiss();
				Cursor c = (Cursor) adapterView.getItemAtPosition(position);
				ContentValues cv = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(c, cv);
				String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));

				ContentValues contentValues = DBQueriesProvider
						.getBoothLocationQuery(getActivity(), uuid,
								EntityColumns.BOOTH_LOCATION.BOOTH, null).toContentValues(
								getActivity());
				if (contentValues != null) {
					String boothLocationUuid = contentValues
							.getAsString(EntityColumns.UUID);
					if (!TextUtils.isEmpty(boothLocationUuid))
						setNavigationNode(selectionType, boothLocationUuid);
				} else
					setNavigationNode(selectionType, cv);
			}
		});
		list.setShowSearchBox(true);
		list.setSearchBoxHint(LocalizationManager.getString("search"));
		list.show(getFragmentManager(), "boothSelect");
	}

	/**
	 * Sets the nodes navigation.
	 * @param selectionType
	 *            the selection type
	 * @param nodeUuid
	 *            the node uuid
	 */
	void setNodesNavigation(final int selectionType, final String nodeUuid) {

		// Uses the first row of the node query as the vertex; an unknown UUID leaves both end
		// points as they were.
		Cursor c = DBQueriesProvider.getNodeQuery(getActivity(),
				EntityColumns.NODE.UUID, nodeUuid,
				(EntityColumns.LABEL + " ASC")).toCursor(getActivity());
		if (c != null && c.getCount() > 0 && c.moveToFirst()) {
			ContentValues cv = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(c, cv);
			setNavigationNode(selectionType, cv);
			c.close();
		}
	}

	/**
	 * Sets the navigation node.
	 * @param selectionType
	 *            the selection type
	 * @param cv
	 *            Contains the details of the node
	 */
	void setNavigationNode(final int selectionType, ContentValues cv) {

		// The vertex is built straight from the node row. Without a route view nothing is stored,
		// but the calculation check still runs on the existing UUID fields. Passing false to
		// setIsSwitching separates a direct choice from the swap made in switchNodes, which passes
		// true.
		Vertex node = new Vertex(cv);
		if (routeView != null) {
			routeView.setIsSwitching(false);
			if (selectionType == R.id.origin_selection) {
				routeView.setStartNode(node);
				startNode = node.uuid;
			} else if (selectionType == R.id.destination_selection) {
				routeView.setEndNode(node);
				endNode = node.uuid;
			}
		}
		/*
		 * Invoked when both nodes are set. This will enqueue a new
		 * CalculateNavigationTask and immediately return
		 */
		if (bothNodesSet()) {
			new CalculateNavigationTask().execute();
		}

		// Runs right after the task is queued, so the labels update before the route is ready; the
		// task's onPostExecute calls this method again.
		updateNavigationSection();

	}

	/**
	 * Sets the navigation node.
	 * @param selectionType
	 *            the selection type
	 * @param boothLocationUuid
	 *            the booth location uuid
	 */
	void setNavigationNode(final int selectionType, String boothLocationUuid) {

		// Resolves the chain booth location, then annotation, then graph vertex. If any step is
		// missing, the end points stay untouched, but the calculation check and the label refresh
		// still run.
		ContentValues boothLocationContentValues = DBQueriesProvider
				.getBoothLocationQuery(getActivity(), boothLocationUuid,
						EntityColumns.UUID, null)
				.toContentValues(getActivity());
		if (boothLocationContentValues != null) {
			String annotationUuid = boothLocationContentValues
					.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
			if (!TextUtils.isEmpty(annotationUuid)) {
				ContentValues annotation = DBQueriesProvider
						.getAnnotationQuery(getActivity(), annotationUuid,
								EntityColumns.UUID, true).toContentValues(
								getActivity());
				if (annotation != null) {
					AnnotationWrapper annotationWrapper = new AnnotationWrapper(
							annotation);

					// The vertex for a booth comes from the navigation graph through its
					// annotation, or from the database while the graph is not loaded.
					Vertex node = NavigationUtils
							.getNodeForAnnotation(annotationWrapper.annotationValues
									.getAsString(EntityColumns.UUID));
					if (node == null)
						node = NavigationUtils.getNodeForAnnotation(getActivity(), annotationUuid);
					if (node != null && routeView != null) {
					routeView.setIsSwitching(false);
					if (selectionType == R.id.origin_selection) {
						routeView.setStartNode(node);
						startNode = node.uuid;
					} else if (selectionType == R.id.destination_selection) {
						routeView.setEndNode(node);
						endNode = node.uuid;
					}
					}
				}
			}
		}

		/*
		 * Invoked when both nodes are set. This will enqueue a new
		 * CalculateNavigationTask and immediately return
		 */
		if (bothNodesSet()) {
			new CalculateNavigationTask().execute();
		}

		updateNavigationSection();

	}

	/**
	 * Switch view.
	 */
	public void switchView() {
		// Shows the prompt text while in navigation mode with an end point missing, and the map
		// container otherwise. The switcher moves only when it is not already on the wanted child.
		// Since updateNavigationSection calls this method, the posted refresh finds the right
		// child already showing, so it posts nothing more and the cycle ends.
		ViewSwitcher vs = (ViewSwitcher) getView().findViewById(
				R.id.mapViewSwitcher);
		int currentViewId = vs.getCurrentView().getId();

		if (navigationEnabled && !bothNodesSet()) {
			if (currentViewId != R.id.navigationText) {
				vs.showNext();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						updateNavigationSection();
					}
				});
			}
		} else {
			if (currentViewId != R.id.mapViewContainer) {
				vs.showPrevious();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						updateNavigationSection();
					}
				});
			}
		}
	}

	/**
	 * Switch views.
	 */
	public void switchViews() {
		// Same as switchView, but it decides on navigationEnabled alone, so in navigation mode the
		// prompt text is shown even when both ends are set.
		ViewSwitcher vs = (ViewSwitcher) getView().findViewById(
				R.id.mapViewSwitcher);
		int currentViewId = vs.getCurrentView().getId();

		if (navigationEnabled) {
			if (currentViewId != R.id.navigationText) {
				vs.showNext();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						updateNavigationSection();
					}
				});
			}
		} else {
			if (currentViewId != R.id.mapViewContainer) {
				vs.showPrevious();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						updateNavigationSection();
					}
				});
			}
		}
	}

	/**
	 * Both nodes set.
	 * @return true, if successful
	 */
	public boolean bothNodesSet() {
		// Reads the UUID fields, which updateNavigationSection refreshes from the route view's
		// vertices once both exist.
		return !TextUtils.isEmpty(endNode) && !TextUtils.isEmpty(startNode);
	}

	/**
	 * Update navigation section. It will be called when the RoutePlanner is
	 * active and the origin and destination node were selected.
	 */
	@SuppressWarnings("deprecation")
	void updateNavigationSection() {
		// Needs a route view and at least one floor. It refreshes the switcher and fills the
		// origin and destination buttons with each vertex's label, or else with the title of the
		// booth linked through the vertex's annotation. Once both vertices exist, it stores their
		// UUIDs, logs the route, draws route markers for the selected floor and focuses the
		// current edge.
		if (routeView != null && floorAdapter.getCount() != 0) {
			Vertex startNode = routeView.getNodeStart(), endNode = routeView
					.getNodeEnd();
			switchView();
			// startText stays null, which empties the button, when there is neither a label nor a
			// linked booth title.
			String startText = null;
			if (startNode != null && !TextUtils.isEmpty(startNode.label))
				startText = startNode.label;
			else if (startNode != null
					&& !TextUtils.isEmpty(startNode.annotationUuid)) {
				ContentValues contentValues = DBQueriesProvider
						.getBoothLocationQuery(getActivity(),
								startNode.annotationUuid,
								EntityColumns.BOOTH_LOCATION.ANNOTATION, null)
						.toContentValues(getActivity());
				if (contentValues != null) {
					String boothUuid = contentValues
							.getAsString(EntityColumns.BOOTH_LOCATION.BOOTH);
					if (!TextUtils.isEmpty(boothUuid)) {
						ContentValues cv = DBQueriesProvider
								.getBoothQuery(getActivity(), boothUuid,
										EntityColumns.UUID).toContentValues(
										getActivity());

						if (cv != null) {
							String boothTitle = cv
									.getAsString(EntityColumns.TITLE);
							startText = boothTitle;
						}
					}
				}
			}
			((Button) getView().findViewById(R.id.origin)).setText(startText);
			String endText = null;
			if (endNode != null && !TextUtils.isEmpty(endNode.label))
				endText = endNode.label;
			else if (endNode != null
					&& !TextUtils.isEmpty(endNode.annotationUuid)) {
				String annotationUuid = endNode.annotationUuid;
				ContentValues contentValues = DBQueriesProvider
						.getBoothLocationQuery(getActivity(), annotationUuid,
								EntityColumns.BOOTH_LOCATION.ANNOTATION, null)
						.toContentValues(getActivity());
				if (contentValues != null) {
					String boothUuid = contentValues
							.getAsString(EntityColumns.BOOTH_LOCATION.BOOTH);
					if (!TextUtils.isEmpty(boothUuid)) {
						ContentValues cv = DBQueriesProvider
								.getBoothQuery(getActivity(), boothUuid,
										EntityColumns.UUID).toContentValues(
										getActivity());
						if (cv != null) {
							String boothTitle = cv
									.getAsString(EntityColumns.TITLE);
							endText = boothTitle;
						}
					}
				}
			}
			((Button) getView().findViewById(R.id.destination))
					.setText(endText);

			// If we have both end points, we can do a direction query
			if (startNode != null && endNode != null) {
				getBottomActionBar().setVisibility(View.VISIBLE);
				// Empty vertex UUIDs are stored as null, so bothNodesSet treats them as unset.
				String origin = !TextUtils.isEmpty(startNode.uuid) ? startNode.uuid
						: null;
				String destination = !TextUtils.isEmpty(endNode.uuid) ? endNode.uuid
						: null;

				navigateOnResume(origin, destination);
				// Clearing both focus fields also turns any already posted focus runnable into a
				// no-op, because that runnable rechecks focusingAnnotation when it runs; left
				// alone, it would leave navigation mode.
				setFocusOnResume(null, null);

				// log
				String megLink = new StringBuilder(
						"used_navigation|meglink://navigation?origin=").append(
						origin).append("&destination=").append(destination)
						.toString();
				LoggingUtils.logInAnalytics(getActivity().getApplicationContext(),
						megLink);

				// The spinner position is used as the floor adapter row, so both must list the
				// floors in the same order.
				int position = ((Spinner) getBottomActionBar().findViewById(
						R.id.bottomActionBarSpinner)).getSelectedItemPosition();
				ContentValues cv = new ContentValues();
				Cursor item = (Cursor) floorAdapter.getItem(position);
				DatabaseUtils.copyCursorToContentValues(item, cv);

				markerLayer.setRouteAnnotations(cv
						.getAsString(EntityColumns.UUID), routeView);
				if (routeView.getCurrent() != null)
					System.out.println("------> "
							+ routeView.getCurrent().source.getUuid());
				focusRoute(routeView.getCurrent());

			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// A back-key release in navigation mode leaves navigation instead of going back; every
		// other key goes to the base class.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP && getView() != null
				&& navigationEnabled) {
			disableNavigation();
		} else {
			handled = super.onKey(v, keyCode, event);
		}

		return handled;
	}

	/**
	 * Switch nodes. Swaps the origin and destination.
	 */
	void switchNodes() {
		// Swaps the route view's vertices after a reset. The UUID fields are not swapped here;
		// updateNavigationSection copies the swapped vertices' UUIDs into them once both exist.
		Vertex startNode = routeView.getNodeStart(), endNode = routeView
				.getNodeEnd();

		routeView.reset();
		routeView.setIsSwitching(true);
		routeView.setStartNode(endNode);
		routeView.setEndNode(startNode);

		// Invoked when both nodes are set. This will enqueue a new
		// CalculateNavigationTask and immediately return
		if (bothNodesSet()) {
			new CalculateNavigationTask().execute();
		}

		updateNavigationSection();
	}

	/**
	 * Update navigation buttons.
	 */
	private void updateNavigationButtons() {
		// Hides the previous arrow on the first step and the next arrow on the last one; outside
		// navigation the icons keep what onCreateBottomBar set.
		if (navigationEnabled) {
			if (!routeView.hasPreviousStep()) {
				getBottomActionBar().findViewById(R.id.bottomActionLeftIcon)
						.setVisibility(View.INVISIBLE);
			} else {
				getBottomActionBar().findViewById(R.id.bottomActionLeftIcon)
						.setVisibility(View.VISIBLE);
			}

			if (routeView.hasNextStep()) {
				getBottomActionBar().findViewById(R.id.bottomActionRightIcon)
						.setVisibility(View.VISIBLE);
			} else {
				getBottomActionBar().findViewById(R.id.bottomActionRightIcon)
						.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Select appropriate floor.
	 * @param location
	 *            the location
	 * @return true, if successful
	 */
	private boolean selectAppropriateFloor(ContentValues location) {
		// Treats the MAPFLOOR value as a spinner position, with a missing value counting as 0.
		// When it differs from the current position, the spinner change is posted and false is
		// returned, so callers put off focusing. For example, floor 2 while position 0 is selected
		// posts position 2 and returns false.
		int floor = location.getAsInteger(EntityColumns.MAPFLOOR) == null ? 0
				: location.getAsInteger(EntityColumns.MAPFLOOR);
		int position = ((Spinner) getBottomActionBar().findViewById(
				R.id.bottomActionBarSpinner)).getSelectedItemPosition();

		final boolean onFloor = floor == position ? true : false;

		if (!onFloor) {
			final int i = floor;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					((Spinner) getBottomActionBar().findViewById(
							R.id.bottomActionBarSpinner)).setSelection(i);
				}
			});
		}
		return onFloor;
	}

	/**
	 * Focus location on map.
	 * @param location
	 *            the location
	 * @param annotation
	 *            the annotation
	 */
	private void focusLocationOnMap(final ContentValues location,
			final AnnotationWrapper annotation) {
		// Switches floor if needed, then, on a later pass of the message loop, centers the viewer
		// on the annotation's normalized bounding box.
		final String locationUuid = location.getAsString(EntityColumns.UUID);
		selectAppropriateFloor(location);
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AnnotationWrapper annotationWrapped = annotation;
				// With no annotation given, the first annotation whose location column matches the
				// location UUID is read.
				if (annotationWrapped == null) {
					Cursor c = DBQueriesProvider.getAnnotationQuery(getActivity(),
							locationUuid, EntityColumns.ANNOTATION.LOCATION, true).toCursor(
							getActivity());
					if (c.moveToFirst()) {
						ContentValues annotationValues = new ContentValues();
						DatabaseUtils.copyCursorToContentValues(c,
								annotationValues);
						annotationWrapped = new AnnotationWrapper(
								annotationValues);
					}

					c.close();
				}

				if (annotation != null) {
					pdfViewer.setCenterAndScale(annotation
							.getBoundingBoxNormalized(1, 1));
					// This compares object references, so only the pending location object itself
					// is cleared.
					if (location == focusingLocation) {
						focusingLocation = null;
					}
				}

			}
		});

	}

	@Override
	public void onClick(View v) {
		// Handles the navigation cancel and swap buttons, the search clear button and the origin
		// and destination pickers; any other clicked view is treated as a map marker.
		int id = v.getId();

		if (id == R.id.cancelNavigationButton) {
			disableNavigation();
		} else if (id == R.id.switchNavigationButton) {
			switchNodes();
		} else if (id == R.id.cancel_button) {
			EditText searchBox = (EditText) getView().findViewById(
					R.id.searchbox);

			Utils.hideKeyBoard(getActivity(), searchBox.getWindowToken());
			searchBox.setText(null);
		} else if (id == R.id.origin) {
			promptUser(R.id.origin_selection);
		} else if (id == R.id.destination) {
			promptUser(R.id.destination_selection);
		} else {
			// Marker views carry a booth query in their default tag and an AnnotationWrapper under
			// R.id.contents. The floor at selectedFloorIndex becomes the pending focus location,
			// so the map can be refocused on return.
			String query = (String) v.getTag();
			Cursor item = (Cursor) floorAdapter.getItem(getParameters()
					.getInt("selectedFloorIndex", 0));
			ContentValues cv = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(item, cv);
			focusingLocation = cv;
			focusingAnnotation = (AnnotationWrapper) v.getTag(R.id.contents);

			String annotationUuid = focusingAnnotation.annotationValues
					.getAsString(EntityColumns.ANNOTATION.UUID);
			// If the annotation has a location row, that location's detail page opens. Otherwise
			// the booths matching the tag query are shown: one booth opens directly, and several
			// open through a picker dialog.
			ContentValues location = DBQueriesProvider.getLocationFirstRowQuery(
					getActivity(), annotationUuid,
					EntityColumns.LOCATION.ANNOTATION, true).toContentValues(
					getActivity());
			if (location != null) {
				String meglink = "meglink://"
						+ DatabaseEntityHelper.DatabaseEntityAliases.LOCATION.name() + "/"
						+ location.getAsString(EntityColumns.LOCATION.UUID);
				BaseFragment fragment = DetailViewWithSectionsFragment
						.getInstance(meglink);
				BaseFragment.pushFragmentToBackStack(
						getActivity().getSupportFragmentManager(), fragment,
						null, getActivity());
			} else {
				// else display the cursor with the familiar type
				Cursor boothsCursor = DBQueriesProvider.getBoothQuery(
						getActivity(), null, query).toCursor(getActivity());

				if (boothsCursor != null) {
					if (boothsCursor.getCount() == 1 && boothsCursor.moveToFirst()) {
						String uuid = boothsCursor.getString(boothsCursor
								.getColumnIndex(EntityColumns.UUID));
						String megLink = "meglink://"
								+ DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name() + "/" + uuid;
						BaseFragment fragment = DetailViewWithSectionsFragment
								.getInstance(megLink);
						pushFragmentToBackStack(getActivity()
								.getSupportFragmentManager(), fragment, megLink,
								getActivity());
					} else {
						// in case we have multiple booths associated with it, we
						// open a list dialog
						final CustomSimpleCursorAdapter exhibitorAdapter = AdapterFactory
								.adapterForId(getActivity(),
										DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
						exhibitorAdapter.changeCursor(boothsCursor);
						final AlertDialog dialog = new AlertDialog.Builder(
								getActivity())
								.setAdapter(exhibitorAdapter,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												Cursor boothsCursor = (Cursor) exhibitorAdapter
														.getItem(which);
												String uuid = boothsCursor
														.getString(boothsCursor
																.getColumnIndex(EntityColumns.UUID));
												String megLink = "meglink://"
														+ DatabaseEntityHelper.DatabaseEntityAliases.BOOTH
																.toString()
																.toLowerCase() + "/"
														+ uuid;
												BaseFragment fragment = DetailViewWithSectionsFragment
														.getInstance(megLink);
												pushFragmentToBackStack(
														getActivity()
																.getSupportFragmentManager(),
														fragment,
														megLink,
														getActivity());
											}

										}).create();
						// Lets the adapter load row images for the dialog's list through the
						// activity's image service.
						exhibitorAdapter.setImageServiceComponents(
								dialog.getListView(), activityComponent,
								0);
						dialog.show();
					}
				}
			}
		}
	}

	/**
	 * Focus route. It is called after the navigation route view was changed. In
	 * this method we position the map on the edge selected by the method call.
	 * @param edge
	 *            the edge
	 */
	public void focusRoute(Edge edge) {
		// Remembers the edge and computes a normalized focus box around it. If the destination
		// lies on another floor, that floor is selected instead of focusing, and showMap for the
		// new floor refocuses currentEdge. Route markers are then drawn for the floor that was
		// selected when this method was entered.
		if (routeView != null && getView() != null) {
			updateNavigationButtons();

			if (edge != null) {
				currentEdge = edge;
				float ax = Float.parseFloat(edge.getDestination()
						.getxNormalized());
				float ay = Float.parseFloat(edge.getDestination()
						.getyNormalized());
				float bx, by;
				float x = ax;
				float y = ay;
				// w and h hold the right and bottom edges rather than sizes, because RectF takes
				// left, top, right and bottom.
				float w = 0, h = 0;
				float scale = 30;
				float finalX, finalY, finalW, finalH;
				// Compares vertex references, so this branch handles an edge whose source object
				// is also its destination.
				if (edge.source == edge.destination) {
					// The box starts at x = y = 1 and w = h = 0 so the first min/max pass replaces
					// them; normalized coordinates are assumed to lie in 0..1. Only the edge ends
					// on the current location widen it.
					x = y = 1;
					String currentLocation = edge.source.locationUuid;
					for (Edge edgeWrapper : routeView.getRouteMap()) {
						// get the source and destionation coordinates of each
						// edge that contain the current location
						if (currentLocation
								.equals(edgeWrapper.destination.locationUuid)) {
							bx = Float
									.parseFloat(edgeWrapper.destination.xNormalized);
							by = Float
									.parseFloat(edgeWrapper.destination.yNormalized);
							x = Math.min(bx, x);
							w = Math.max(bx, w);
							y = Math.min(by, y);
							h = Math.max(by, h);
						}
						if (currentLocation
								.equals(edgeWrapper.source.locationUuid)) {
							ax = Float
									.parseFloat(edgeWrapper.source.xNormalized);
							ay = Float
									.parseFloat(edgeWrapper.source.yNormalized);
							x = Math.min(ax, x);
							w = Math.max(ax, w);
							y = Math.min(ay, y);
							h = Math.max(ay, h);
						}
					}
					// The box is padded by 2 percent on each side and 3 percent at the top. For
					// example, x = 0.4 and w = 0.6 give finalX = 0.392 and finalW = 0.612.
					finalX = x - (x * 0.02f);
					finalY = y - (y * 0.03f);
					finalW = w + (w * 0.02f);
					finalH = h + (h * 0.02f);
				} else {
					// A box of side 1/30 centered on the destination. For example, a point at
					// (0.5, 0.5) gives w = h = 0.5333, finalX = finalY = 0.4833 and finalW =
					// finalH = 0.5167.
					w = (1f / scale) + x;
					h = (1f / scale) + y;
					finalX = x - ((w - x) / 2);
					finalY = y - ((h - y) / 2);
					finalW = (w - ((w - x) / 2));
					finalH = h - ((h - y) / 2);
				}

				Spinner spinner = (Spinner) getBottomActionBar().findViewById(
						R.id.bottomActionBarSpinner);
				int spinnerPosition = spinner.getSelectedItemPosition();

				boolean switchingMap = false;
				// Finds the floor whose UUID equals the destination's location. If that floor is
				// not the one shown, the overlays are hidden while the spinner moves, and focusing
				// is skipped.
				for (int i = 0; i < floorAdapter.getCount(); i++) {
					ContentValues contentValues = new ContentValues();
					Cursor item = (Cursor) floorAdapter.getItem(i);
					DatabaseUtils.copyCursorToContentValues(item, contentValues);
					if (edge.destination.locationUuid.equals(contentValues
							.getAsString(EntityColumns.UUID))) {
						if (spinnerPosition != i) {
							if (markerLayer != null)
								markerLayer.setVisibility(View.INVISIBLE);

							if (CurrentEventConfigurationProvider
									.isMapExhibitorInfoEnabled()
									&& mapBoothNamesLayer != null)
								mapBoothNamesLayer.setVisibility(View.INVISIBLE);
							if (routeView != null)
								routeView.setVisibility(View.INVISIBLE);
							// Switch to correct MapView
							spinner.setSelection(i);
							switchingMap = true;
						}

						break;
					}
				}

				if (!switchingMap) {
					// Set focus
					pdfViewer.setCenterAndScale(new RectF(finalX, finalY,
							finalW, finalH));
				}

				// Uses spinnerPosition as read before any floor switch.
				ContentValues contentValues = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(
						(Cursor) floorAdapter.getItem(spinnerPosition),
						contentValues);

				markerLayer.setRouteAnnotations(
						contentValues.getAsString(EntityColumns.UUID),
						routeView);
			}
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Builds one loader per id from the bundle passed by showMap or by the search listener.
		// The map and favorites loaders use the map-location selection, the search loader uses the
		// typed text, and the booth-names loader uses the floor UUID. Any other id returns null.
		CursorLoader cursorLoader = null;
		if (id == MAP_CURSOR) {
			String locationQuery = args.getString(EntityColumns.MAP_LOCATION);

			cursorLoader = DBQueriesProvider.getAnnotationQuery(getActivity(),
					null, locationQuery, true).toCursorLoader(getActivity());
		} else if (id == SEARCH_CURSOR) {
			// The empty bundle sent when the search collapses yields a null query string.
			String searchQuery = args.getString("searchQuery");

			cursorLoader = DBQueriesProvider.getSearchInMapQuery(getActivity(),
					searchQuery).toCursorLoader(getActivity());

		} else if (id == FAVORITES_CURSOR) {
			cursorLoader = DBQueriesProvider.getFavoriteBoothsInMapQuery(
					getActivity(),
					args.getString(EntityColumns.MAP_LOCATION)).toCursorLoader(
					getActivity());

		} else if (id == BOOTH_NAMES_CURSOR) {
			String locationUuid = args.getString(EntityColumns.LOCATION_UUID);
			cursorLoader = DBQueriesProvider.getAnnotationQuery(getActivity(),
					locationUuid, EntityColumns.MAP_LOCATION, true)
					.toCursorLoader(getActivity());
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == MAP_CURSOR) {
			// Map rows become hotspots after the old ones are cleared; they are dropped if the
			// viewer no longer exists.
			if (pdfViewer != null) {
				pdfViewer.clearAllHotSpots();
				if (data != null) {
					while (data.moveToNext()) {
						ContentValues annotationValues = new ContentValues();
						DatabaseUtils.copyCursorToContentValues(data,
								annotationValues);
						AnnotationWrapper annotation = new AnnotationWrapper(
								annotationValues);
						HotSpot hotspot = new HotSpot(annotation, null);

						pdfViewer.addHotSpot(hotspot);
					}
				}
			}
		} else if (loader.getId() == SEARCH_CURSOR) {
			if (getView() != null
					&& getView().findViewById(R.id.searchResultList) != null) {
				ListView lv = (ListView) getView().findViewById(
						R.id.searchResultList);
				// The result list shows only when the query returned rows; a null cursor leaves
				// the adapter's previous cursor in place.
				if (data != null && data.getCount() > 0)
					lv.setVisibility(View.VISIBLE);
				else
					lv.setVisibility(View.GONE);
				searchAdapter.setImageServiceComponents(lv,
						activityComponent, 0);
			}

			if (data != null) {
				searchAdapter.changeCursor(data);

				searchAdapter.notifyDataSetChanged();
			}
		} else if (loader.getId() == FAVORITES_CURSOR) {
			if (mapFavoriteView != null)
				mapFavoriteView.setupFromCursor(data);

		} else if (loader.getId() == BOOTH_NAMES_CURSOR) {
			// Booth titles are rebuilt from scratch on every load.
			if (mapBoothNamesLayer != null) {
				mapBoothNamesLayer.removeAllViews();
				mapBoothNamesLayer.setupFromCursor(data);
			}

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onResume() {
		// Marks the maps shortcut and refreshes route labels in navigation mode. It also empties
		// the booth-names layer, which a later booth-names load fills again, and shows the bottom
		// bar before rebuilding the options menu.
		super.onResume();
		// Set the current action bar shortcut
		MainActivity.setShortcutSelected("meglink://maps/collection",
				getActivity());
		if (getParameters().getBoolean(KEY_ENABLE_NAVIGATION))
			updateNavigationSection();
		// TODO: determine if this is needed
		markerLayer.requestLayout();
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()
				&& mapBoothNamesLayer != null) {
			System.out.println("********mapBoothNamesLayer!=null");

			mapBoothNamesLayer.removeAllViews();
			// TODO: determine if this is needed
			mapBoothNamesLayer.requestLayout();
		}
		getBottomActionBar().setVisibility(View.VISIBLE);
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean shouldDisplayActionBar() {
		// The action bar stays hidden while navigating.
		return !getParameters().getBoolean(KEY_ENABLE_NAVIGATION);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Follows the chain booth, first booth location, annotation, map location, and queues a
		// focus on that annotation. The search item collapses in every case, which hides the list
		// and restarts the search loader with an empty bundle.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		if (cursor != null) {
			String boothUuid = cursor.getString(cursor
					.getColumnIndex(EntityColumns.UUID));
			if (!TextUtils.isEmpty(boothUuid)) {
				// get all the booth location rows that have booth_uuid
				Cursor boothLocationCursor = DBQueriesProvider
						.getBoothLocationQuery(getActivity(), boothUuid,
								EntityColumns.BOOTH_LOCATION.BOOTH, null).toCursor(
								getActivity());
				if (boothLocationCursor != null
						&& boothLocationCursor.moveToFirst()
						&& boothLocationCursor.getCount() > 0) {
					ContentValues boothLocation = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(
							boothLocationCursor, boothLocation);
					String annotationUuid = boothLocation
							.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
					Cursor annotationCursor = TextUtils.isEmpty(annotationUuid) ? null : DBQueriesProvider
							.getAnnotationQuery(getActivity(), annotationUuid,
									EntityColumns.UUID, true).toCursor(
									getActivity());
					if (annotationCursor != null
							&& annotationCursor.moveToFirst()) {
						ContentValues annotationValues = new ContentValues();
						DatabaseUtils.copyCursorToContentValues(
								annotationCursor, annotationValues);
						AnnotationWrapper annotation = new AnnotationWrapper(
								annotationValues);
						String locationUuid = annotation.annotationValues
								.getAsString(EntityColumns.MAP_LOCATION);
						ContentValues location = DBQueriesProvider
								.getLocationFirstRowQuery(getActivity(),
										locationUuid, EntityColumns.UUID, true)
								.toContentValues(getActivity());
						// location is null when the annotation's map location has no row;
						// setFocusOnResume then skips the floor step and only adds the marker.
						setFocusOnResume(annotation, location);
						annotationCursor.close();
					}
					boothLocationCursor.close();
				}
			}
		}

		searchMenuItem.collapseActionView();
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		ActionBar actionBar = getActionBar(getActivity());
		if (actionBar != null)
			actionBar.setDisplayShowCustomEnabled(true);

		final SearchView searchView = new SearchView(getActivity());
		searchView.setQueryHint(LocalizationManager
				.getString("search_hint_maps"));
		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Submitting hides the keyboard and clears the query, and clearing the
						// text also runs onQueryTextChange with empty text.
						Utils.hideKeyBoard(getActivity(), getView()
								.getWindowToken());
						searchView.setQuery("", true);

						return false;
					}

					@Override
					public boolean onQueryTextChange(final String newText) {
						// Each keystroke cancels the pending search and schedules a new one 100 ms
						// later, so only the last text typed within that gap is queried. For
						// example, typing ab quickly runs a single load for ab.
						MapViewFragment.this.handler
								.removeCallbacks(searchQueryRunnable);
						searchQueryRunnable = new Runnable() {
							@Override
							public void run() {
								Bundle b = new Bundle();
								b.putString("searchQuery", newText);

								try {
									// An IllegalStateException from restarting the loader is
									// swallowed, and that search is simply dropped.
									getLoaderManager().restartLoader(
											SEARCH_CURSOR, b,
											MapViewFragment.this);
								} catch (IllegalStateException e) {

								}
							}
						};

						MapViewFragment.this.handler.postDelayed(
								searchQueryRunnable, 100);
						return true;
					}
				});
		searchMenuItem = menu.add(1, R.id.search_icon, 1,
				LocalizationManager.getString("search"));

		searchMenuItem.setIcon(R.drawable.action_search)
				.setTitle(LocalizationManager.getString("search"))
				.setActionView(searchView);
		searchMenuItem
				.setOnActionExpandListenerCompact(new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						// Expanding hides the action bar icon; collapsing restores the event icon
						// when it is enabled, hides the result list and resets the search loader.
						getActionBar(getActivity()).setIcon(
								android.R.color.transparent);
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						if (CurrentEventConfigurationProvider
								.isActionBarIconEnabled())
							getActionBar(getActivity())
									.setIcon(
											new BitmapDrawable(
													CurrentEventConfigurationProvider
															.getEventIcon()));
						getView().findViewById(R.id.searchResultList)
								.setVisibility(View.GONE);
						getLoaderManager().restartLoader(SEARCH_CURSOR,
								new Bundle(), MapViewFragment.this);
						return true;
					}
				});
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemActionPerformed;
		// The search item is reported as handled here, because its action view takes care of
		// expanding.
		if (item.getItemId() == R.id.search_icon) {
			itemActionPerformed = true;
		} else {
			itemActionPerformed = super.onOptionsItemSelected(item);
		}
		return itemActionPerformed;
	}

	@Override
	public void onClickHotSpots(Vector<HotSpot> hotspots) {
		// Outside navigation, the tapped hotspots replace the current markers; in navigation mode
		// taps are ignored, so the route markers stay.
		if (!navigationEnabled) {
			markerLayer.removeAllViews();
			setVisibleAnnotation(null);
			markerLayer.addAnnotationFromHotSpots(getActivity(), hotspots);
		}
	}

	/**
	 * Removes the map booth title.
	 * @param hotspotUuid
	 *            the hotspot uuid
	 */
	public static void removeMapBoothTitle(String hotspotUuid) {
		// Records the UUID as the shown annotation and removes its title from the booth-names
		// layer if that title is currently showing.
		setVisibleAnnotation(hotspotUuid);

		if (mapBoothNamesLayer != null
				&& mapBoothNamesLayer.getMapBoothTitlesVisibleUuids().contains(
						hotspotUuid)) {
			mapBoothNamesLayer.removeAnnotationTitle(hotspotUuid);
		}
	}

	@Override
	public void onDestroy() {
		// Releases the viewer and drops the layer references. The static booth-names layer is
		// cleared only when exhibitor info is enabled, which is the only case in which onCreate
		// sets it.
		if (pdfViewer != null) {
			pdfViewer.onDestroy();
		}
		this.handler = null;
		this.pdfViewer = null;
		this.routeView = null;
		this.markerLayer = null;
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
			mapBoothNamesLayer = null;
		}
		super.onDestroy();
	}

	@Override
	public String getPageTag() {
		return null;
	}

	/**
	 * Sets the focus on resume.
	 * @param annotation
	 *            the annotation
	 * @param location
	 *            the location
	 */
	public void setFocusOnResume(final AnnotationWrapper annotation,
			final ContentValues location) {
		// Stores the pending focus and applies it only when both a viewer and a view exist. With
		// both values set, the annotation's box is centered once the right floor is showing. With
		// only an annotation, just the final post runs.
		focusingAnnotation = annotation;
		focusingLocation = location;
		if (pdfViewer != null
				&& getView() != null
				&& (focusingAnnotation != null || focusingLocation != null)) {
			if (focusingLocation != null) {
				if (focusingAnnotation != null) {
					if (selectAppropriateFloor(location)) {
						final AnnotationWrapper annotationToFocus = focusingAnnotation;
						getView().post(new Runnable() {
							@Override
							public void run() {
								if (pdfViewer != null
										&& annotationToFocus != null
										&& annotationToFocus
												.getBoundingBoxNormalized(1, 1) != null) {
									pdfViewer.setCenterAndScale(annotationToFocus
											.getBoundingBoxNormalized(1, 1));
								}
							}
						});
					} else {
						// When a floor switch is pending, this returns early; showMap for the
						// newly selected floor calls this method again with the stored fields.
						return;
					}
				} else {
					getView().post(new Runnable() {
						@Override
						public void run() {
							if (location != null && annotation != null) {
								focusLocationOnMap(location, annotation);
							}
						}
					});

				}

			}

			getView().post(new Runnable() {
				@Override
				public void run() {
					// Reads the fields at run time, so a later setFocusOnResume(null, null)
					// cancels this step. Otherwise it resets the route, leaves navigation, adds
					// the annotation's marker and clears both fields.
					if (focusingAnnotation != null) {
						if (routeView != null) {
							routeView.reset();
						}
						disableNavigation();
						if (markerLayer != null) {
							markerLayer.addAnnotationFromAnnotation(
									getActivity(), focusingAnnotation);
						}

						focusingAnnotation = null;
						focusingLocation = null;
					}
				}
			});

		}
	}

	/**
	 * Sets the visible annotation.
	 * @param annotation
	 *            the new visible annotation
	 */
	public static void setVisibleAnnotation(String annotation) {
		visibleAnnotation = annotation;
	}

	/**
	 * Gets the visible annotation.
	 * @return the visible annotation
	 */
	public static String getVisibleAnnotation() {
		return visibleAnnotation;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Hides the keyboard whenever a list this fragment listens to changes its scroll state.
		if (getView() != null)
			Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
	}

	@Override
	public void onLongPressHotSpots(Vector<HotSpot> hotspots) {
		if (hotspots.size() == 0) {

		}

	}

	/**
	 * Enable navigation on map. Enables navigation on map
	 */
	private void enableNavigation() {
		// The parameter flag is set on every call, but the screen changes only on the first call.
		// That first call hides the bottom and action bars, clears the markers and swaps the map
		// container for the route-plan section tinted with the event color. It then builds or
		// attaches the graph and refreshes the labels, and the options menu is rebuilt 200 ms
		// later.
		getParameters().putBoolean(KEY_ENABLE_NAVIGATION, true);
		if (!navigationEnabled) {
			getBottomActionBar().setVisibility(View.GONE);
			navigationEnabled = true;
			markerLayer.removeAllViews();
			MapViewFragment.setVisibleAnnotation(null);

			if (getActionBar(getActivity()) != null) {
				getActionBar(getActivity()).hide();
			}

			getView().findViewById(R.id.mapViewContainer).setVisibility(
					View.GONE);
			View navigationSection = getView().findViewById(
					R.id.navigationRoutePlanSection);
			navigationSection.setVisibility(View.VISIBLE);
			navigationSection.findViewById(R.id.map_navigation_layout_line)
					.setBackgroundColor(
							CurrentEventConfigurationProvider
									.getEventPrimaryColor());
			switchViews();
			((Button) getView().findViewById(R.id.origin)).setText("");
			((Button) getView().findViewById(R.id.destination)).setText("");
			initNavigationUtils();
			updateNavigationSection();
			new Handler().postDelayed(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					getActivity().supportInvalidateOptionsMenu();
				}
			}, 200);

		}
	}

	/**
	 * Disable navigation on Map.
	 */
	private void disableNavigation() {
		// Drops the saved end points from the parameters and restores the action bar and map
		// container. It also clears all route state in the route view and in the UUID fields, so
		// the next plan starts empty.
		getParameters().putBoolean(KEY_ENABLE_NAVIGATION, false);
		if (navigationEnabled) {
			getParameters().remove(
					MapParentViewFragment.KEY_FROM_NODE_UUID);
			getParameters().remove(
					MapParentViewFragment.KEY_TO_NODE_UUID);
			getActionBar(getActivity()).show();
			navigationEnabled = false;
			markerLayer.removeAllViews();
			MapViewFragment.setVisibleAnnotation(null);

			// Both the route view's state and its edge list are reset, and currentEdge is cleared
			// so showMap does not focus an old edge.
			routeView.reset();
			routeView.getNavigationEdges().clear();
			routeView.setCurrent(0);
			routeView.setNavigationEdges(new ArrayList<>());
			currentEdge = null;
			startNode = null;
			endNode = null;

			getView().findViewById(R.id.navigationRoutePlanSection)
					.setVisibility(View.GONE);
			getView().findViewById(R.id.mapViewContainer).setVisibility(
					View.VISIBLE);

			switchViews();
			updateNavigationSection();
			new Handler().postDelayed(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					getActivity().supportInvalidateOptionsMenu();
				}
			}, 200);
		}
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		// Saves the pending focus as UUIDs, and the end points only when they are set;
		// restoreInstanceState resolves them back into rows.
		super.saveInstanceState(outState);
		if (focusingLocation != null)
			outState.putString(MapParentViewFragment.KEY_FOCUSING_LOCATION,
					focusingLocation.getAsString(EntityColumns.UUID));
		if (focusingAnnotation != null)
			outState.putString(
					MapParentViewFragment.KEY_FOCUSING_ANNOTATION,
					focusingAnnotation.annotationValues
							.getAsString(EntityColumns.UUID));
		if (!TextUtils.isEmpty(startNode))
			outState.putString(MapParentViewFragment.KEY_FROM_NODE_UUID,
					startNode);
		if (!TextUtils.isEmpty(endNode))
			outState.putString(MapParentViewFragment.KEY_TO_NODE_UUID,
					endNode);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		// Without saved state, the fragment's own parameters are read instead, so launch arguments
		// can use the same keys.
		if (savedInstanceState == null)
			savedInstanceState = getParameters();

		if (savedInstanceState != null) {
			boolean enableNavigation = savedInstanceState
					.getBoolean(KEY_ENABLE_NAVIGATION);
			// In navigation mode only the end point UUIDs are restored, and setNodes resolves them
			// later. Otherwise a focus is restored only if both the location row and the
			// annotation row still exist.
			if (enableNavigation) {
				startNode = savedInstanceState
						.getString(MapParentViewFragment.KEY_FROM_NODE_UUID);
				endNode = savedInstanceState
						.getString(MapParentViewFragment.KEY_TO_NODE_UUID);
			} else {
				final String locationUuid = savedInstanceState
						.getString(MapParentViewFragment.KEY_FOCUSING_LOCATION);
				String annotationUuid = savedInstanceState
						.getString(MapParentViewFragment.KEY_FOCUSING_ANNOTATION);
				if (!TextUtils.isEmpty(locationUuid)) {
					ContentValues location = DBQueriesProvider
							.getLocationFirstRowQuery(getActivity(),
									locationUuid, EntityColumns.UUID, true)
							.toContentValues(getActivity());
					if (location != null && !TextUtils.isEmpty(annotationUuid)) {
						ContentValues annotationContentValues = DBQueriesProvider
								.getAnnotationQuery(getActivity(),
										annotationUuid, EntityColumns.UUID,
										true).toContentValues(getActivity());
						if (annotationContentValues != null) {
							AnnotationWrapper annotation = new AnnotationWrapper(
									annotationContentValues);
							setFocusOnResume(annotation, location);
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the origin and destination node uuids.
	 * @param startAnnotation
	 *            start position
	 * @param endAnnotation
	 *            end position
	 */
	private void navigateOnResume(String startAnnotation, String endAnnotation) {
		// Also called with null when an end point's UUID is empty.
		startNode = startAnnotation;
		endNode = endAnnotation;
	}

	@Override
	public boolean onCreateBottomBar(View bottomBar) {
		// Outside navigation, the left icon starts navigation if the event allows it, and the
		// right icon shows only if setRightButtonVisibility enabled it. The selected floor is
		// shown again, and the method returns true. In navigation mode, the icons become step
		// arrows, the floor spinner is disabled and the method returns false.
		ImageButton leftIcon = ((ImageButton) bottomBar
				.findViewById(R.id.bottomActionLeftIcon));
		ImageButton rightIcon = ((ImageButton) bottomBar
				.findViewById(R.id.bottomActionRightIcon));
		leftIcon.setEnabled(true);
		rightIcon.setEnabled(true);
		boolean result = true;
		if (!getParameters().getBoolean(KEY_ENABLE_NAVIGATION)) {
			if (CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
				leftIcon.setImageResource(R.drawable.action_navigation);
				leftIcon.setVisibility(View.VISIBLE);
			} else {
				leftIcon.setVisibility(View.GONE);
			}
			rightIcon.setImageResource(R.drawable.menu_icons_map_list);
			if (visibleRightButton == false)
				rightIcon.setVisibility(View.GONE);
			else
				rightIcon.setVisibility(View.VISIBLE);
			Spinner spinner = (Spinner) bottomBar
					.findViewById(R.id.bottomActionBarSpinner);
			spinner.setVisibility(View.VISIBLE);
			if (floorAdapter.getCount() > 0)
				onBottomBarSpinnerItemSelected(spinner.getSelectedItemPosition());
		} else {
			leftIcon.setImageResource(R.drawable.sessions_left_arrow);
			rightIcon.setImageResource(R.drawable.sessions_right_arrow);
			Spinner spinner = (Spinner) bottomBar
					.findViewById(R.id.bottomActionBarSpinner);
			spinner.setVisibility(View.VISIBLE);
			spinner.setEnabled(false);
			result = false;
		}

		return result;
	}

	@Override
	public boolean onBottomBarItemClick(int buttonId) {
		boolean handled = true;
		// In navigation mode the arrows move one route step and focus it, and any exception while
		// stepping is printed and ignored. Outside navigation the left icon starts navigation, and
		// any other button returns false.
		if (navigationEnabled) {
			if (buttonId == R.id.bottomActionLeftIcon) {
				try {
					Edge wrapper = routeView.moveToPrevious();
					focusRoute(wrapper);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (buttonId == R.id.bottomActionRightIcon) {
				try {
					Edge wrapper = routeView.moveToNext();
					focusRoute(wrapper);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (buttonId == R.id.bottomActionLeftIcon) {
			//log
			LoggingUtils.logInAnalytics(getActivity(), "tapped_map_navigation_button|");
			enableNavigation();
		} else
			handled = false;

		return handled;
	}

	@Override
	public boolean onBottomBarSpinnerItemSelected(int position) {
		boolean handled;
		// A missing adapter or a position beyond the floor list returns false; for example,
		// position 3 with 3 floors. Otherwise it logs the floor label, shows that floor's map and,
		// in navigation mode, refreshes the route for it.
		if (floorAdapter != null && floorAdapter.getCount() > position) {
			Cursor item = (Cursor) floorAdapter.getItem(position);
			ContentValues cv = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(item, cv);

			String label = cv
					.getAsString(EntityColumns.FLOOR_LABEL);
			LoggingUtils.logInAnalytics(getActivity(),
					"screen_maps_switched_to_floor|" + label);

			showMap(cv);

			if (getParameters().getBoolean(KEY_ENABLE_NAVIGATION)) {
				updateNavigationSection();
			}
			handled = true;
		} else
			handled = false;

		return handled;
	}

	/**
	 * The Class InitNavigationTask.
	 * 
	 * Populates the navigation graph in the background while a progress
	 * dialog is shown.
	 */
	class InitNavigationTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		/**
		 * Instantiates a new inits the navigation task.
		 */
		public InitNavigationTask() {
			// navUtils is assigned on the calling thread, so initNavigationUtils sees it as soon
			// as the task exists; the graph itself is filled in doInBackground.
			navUtils = new NavigationUtils(getActivity());

			// The dialog cannot be closed by the back key, by a touch outside it or by cancelling
			// while the graph loads.
			dialog = new ProgressDialog(new ContextThemeWrapper(getActivity(),
					android.R.style.Theme_Black));
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// disable the back button when the dialog is showed
					return true;
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(LocalizationManager.getString("loading"));
			dialog.show();
		}

		/*
		 * Begin populating the graph structure.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (navUtils != null) // Just to be sure that everything needed has
									// been initialized
				navUtils.initializeNavigation();

			return null;
		}

		/*
		 * Notify the MapFragment that the task is done and it can begin using
		 * the NavigationUtils
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			} catch (Exception e) { // Failed Dialog
				e.printStackTrace();
			}

			// Once the graph is filled, the route view receives it and, in navigation mode,
			// setNodes resolves any stored end points, which may start a route calculation.
			if (navUtils != null) {
				// Provide the RouteView with the NavigationUtils
				if (routeView != null) {
					routeView.setNavigationUtils(navUtils);
				}
				if (navigationEnabled) {
					setNodes();
				}
			}
		}
	}

	/**
	 * Calculate navigation in a different task so that while it's running we
	 * can display a dialog box.
	 */
	class CalculateNavigationTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The dialog.
		 */
		ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(
				getActivity(), android.R.style.Theme_Black));

		/**
		 * Instantiates a new calculate navigation task.
		 */
		public CalculateNavigationTask() {
			// The back key is swallowed and cancelling is turned off, so the dialog stays up until
			// onPostExecute dismisses it.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// disable the back button when the dialog is showed
					return true;
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}

		/*
		 * Shows the progress dialog when both route end points are set.
		 */
		@Override
		protected void onPreExecute() {
			dialog.setMessage(LocalizationManager.getString("loading"));
			// The dialog shows only when both vertices exist on the route view.
			if (routeView != null && routeView.getNodeStart() != null
					&& routeView.getNodeEnd() != null) {
				dialog.show();
			}
		}

		/*
		 * When given a starting and ending node, this method will calculate a
		 * route between the two using a graph search algorithm.
		 * @return null
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (routeView != null) {
				// The path search runs off the main thread on the route view's own vertices.
				routeView.preCalculatePath();
			}
			return null;
		}

		/*
		 * When the search algorithm has finished, this message tells the
		 * routeView to update itself with the new path and force a redraw.
		 * @param result All results are pushed directly to the routeView via
		 * it's getter and setter functions, so this field can and is always
		 * left null
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;

				}
				// The redraw and the label and focus refresh happen on the main thread after the
				// search; any failure here is printed and not thrown.
				routeView.invalidate();
				updateNavigationSection();
				// if the route was not found after preCalculatePath a toast is
				// displayed
				if (routeView.routeNotFound)
					Toast.makeText(getActivity(),
							LocalizationManager.getString("route_not_found"),
							Toast.LENGTH_SHORT).show();
			} catch (Exception e) { // Failed Dialog

				e.printStackTrace();
			}
		}
	}
}
