/*
 * Lists halls, one row per LOCATION joined to its BOOTH_LOCATION rows, with a count of booth
 * locations. onCreate adds the halls adapter only when no query provider exists yet, and the
 * ListViewFragment base does the loading. A tap on a hall builds a booth query for that hall and
 * pushes a BOOTH list fragment on the back stack. The bottom bar hides its left icon and shows a
 * map icon, whose click this fragment leaves to the hosting screen.
 */
package com.meldavo.map;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.listview.ListViewItemClickListener;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

/**
 * The halls list of the maps screen: the locations that hold booths, each with its number of
 * booth locations. A hall opens the list of its exhibitors.
 */
public class MapHallsListViewFragment extends ListViewFragment implements BaseFragment.OnCreateBottomBarListener {

	/**
	 * The same meglink goes to the base class, to the exhibitor list and to the back stack entry.
	 */
	private static final String MEGLINK = "meglink://maps/collection";
	private static final String COUNTED_ELEMENTS = "counted_elements";

	private String query;
	private CustomSimpleCursorAdapter floorAdapter;

	public MapHallsListViewFragment() {
		super(MEGLINK);
	}

	public static MapHallsListViewFragment newInstance(String meglink) {
		MapHallsListViewFragment fragment = new MapHallsListViewFragment();
		fragment.setIncludedInShortcuts(meglink);
		return fragment;
	}

	/** An extra condition on the halls (LOCATION rows); null for all. */
	public void setQuery(String query) {
		// The query is copied into the provider only when the adapter is built in onCreate. It
		// must therefore be set before that, and later calls don't reach an existing provider.
		this.query = query;
	}

	public void setFloorAdapter(CustomSimpleCursorAdapter floorAdapter) {
		this.floorAdapter = floorAdapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When the vector already holds providers they are kept, so a second onCreate doesn't add
		// the halls adapter again.
		if (getQueryProviderVector().isEmpty())
			addHallsAdapter();
		setTitle(LocalizationManager.getString("menu_section_your_event_maps"));
		super.onCreate(savedInstanceState);
	}

	private void addHallsAdapter() {
		String location = DatabaseEntityAliases.LOCATION.name();
		String boothLocation = DatabaseEntityAliases.BOOTH_LOCATION.name();
		final CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.MAP);
		ListQueryProvider provider = adapter.getQueryProvider();
		provider.entity = DatabaseEntityAliases.LOCATION;
		provider.query = query;
		// Each row keeps all LOCATION columns plus the count of its BOOTH_LOCATION rows under
		// counted_elements. Because the join is inner, halls with no booth location are left out.
		provider.projection = new String[] { location + ".*",
				"count(" + boothLocation + "." + EntityColumns.BOOTH_LOCATION.UUID + ") as " + COUNTED_ELEMENTS };
		provider.join = " join " + DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION) + " on "
				+ boothLocation + "." + EntityColumns.BOOTH_LOCATION.LOCATION + "=" + location + "." + EntityColumns.LOCATION.UUID;
		// Grouping by hall uuid gives one row per hall, and rows are sorted by hall name.
		provider.groupBy = location + "." + EntityColumns.LOCATION.UUID;
		provider.sortOrder = location + "." + EntityColumns.LOCATION.ROW_TOP;
		// Filtering runs on the hall name column.
		provider.filterColumn = EntityColumns.LOCATION.ROW_TOP;
		provider.filterColumns = new String[0];
		adapter.setOnViewListener(new CustomSimpleCursorAdapter.OnViewListener() {
			@Override
			public void onGetView(int position, View view) {
				Cursor c = (Cursor) adapter.getItem(position);
				TextView count = (TextView) view.findViewById(R.id.rowBottom);
				TextView title = (TextView) view.findViewById(R.id.rowTitle);
				if (c == null) {
					return;
				} else if (count != null) {
					count.setVisibility(View.VISIBLE);
					// The count is read through the counted_elements alias of the projection, such
					// as 12 for a hall with twelve booth locations.
					count.setText(c.getString(c.getColumnIndex(COUNTED_ELEMENTS)));
				} else if (title != null) {
					// a row without a second line shows the number after the hall's name
					title.setText(c.getString(c.getColumnIndex(EntityColumns.LOCATION.ROW_TOP)) + " (" + c.getString(c.getColumnIndex(COUNTED_ELEMENTS)) + ")");
				}
			}
		});
		addListQueryProvider(adapter);
		addAdapter(adapter);
		setOnItemOnClickListener(new ListViewItemClickListener() {
			@Override
			public void onItemClick(FragmentActivity activity, AdapterView<?> adapterView, View listItemView, int position,
					String[] filterString) {
				Cursor c = (Cursor) adapterView.getItemAtPosition(position);
				if (c == null)
					return;
				// A row without a hall uuid opens nothing.
				String hallUuid = c.getString(c.getColumnIndex(EntityColumns.LOCATION.UUID));
				if (TextUtils.isEmpty(hallUuid))
					return;
				// the exhibitors having a booth location in this hall
				String boothsQuery = DatabaseEntityAliases.BOOTH.name() + "." + EntityColumns.BOOTH.UUID + " in (select "
						+ EntityColumns.BOOTH_LOCATION.BOOTH + " from " + DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION)
						+ " where " + EntityColumns.BOOTH_LOCATION.LOCATION + "=" + android.database.DatabaseUtils.sqlEscapeString(hallUuid) + ")";
				BaseFragment fragment = ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.BOOTH, boothsQuery,
						false, MEGLINK);
				// When the factory returns null, the screen stays as it is. Otherwise the list
				// takes the hall name as its title and is pushed on the back stack under MEGLINK.
				if (fragment != null) {
					fragment.setTitle(c.getString(c.getColumnIndex(EntityColumns.LOCATION.ROW_TOP)));
					FragmentLauncher.addFragmentToBackStack(activity, fragment, MEGLINK);
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		// the maps screen adds the title and the home item
		addSearchView(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// the bottom bar is set up again for this mode
		getActivity().supportInvalidateOptionsMenu();
	}

	/** The floors stay in the spinner; the right icon goes back to the map. */
	@Override
	public boolean onCreateBottomBar(View bottomBar) {
		bottomBar.findViewById(R.id.bottomActionLeftIcon).setVisibility(View.GONE);
		ImageButton rightIcon = (ImageButton) bottomBar.findViewById(R.id.bottomActionRightIcon);
		rightIcon.setImageResource(R.drawable.menu_icons_map_normal);
		rightIcon.setEnabled(true);
		rightIcon.setVisibility(View.VISIBLE);
		return true;
	}

	/** The right icon (back to the map) is handled by the maps screen. */
	@Override
	public boolean onBottomBarItemClick(int buttonId) {
		return false;
	}

	@Override
	public boolean onBottomBarSpinnerItemSelected(int position) {
		// The floor spinner selection is not handled here either.
		return false;
	}
}
