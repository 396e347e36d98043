/*
 * Shows product categories as tabs, with each tab's page built on demand as a list. Tab titles
 * come from a SimpleCursorAdapter that is fed by a loader running the product-categories query for
 * siblingQuery, and this loader is restarted on every resume. For a tab, getFragment reads the
 * row's uuid and booths and builds a ListViewFragment with a subcategory list and, when booths is
 * non-empty, an exhibitor list. categoryUuid and siblingQuery are set through setCategoryUuid and
 * are carried through saved state.
 */
package com.meldavo.listview;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.MenuInflater;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.TabsViewFragment;

import java.util.Vector;

public class CategoriesListViewFragment extends TabsViewFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Tab-button adapter; it starts with a null cursor, which onLoadFinished replaces.
   */
  private SimpleCursorAdapter adapter;
  private String categoryUuid;
  private String siblingQuery;
  /**
   * Handed to every list fragment that getFragment builds.
   */
  private String meglink; 

  public CategoriesListViewFragment()
  {
    super();
  }
  

  public CategoriesListViewFragment(String meglink) {
    super(meglink);
    this.meglink = meglink;
  }
  
  public static CategoriesListViewFragment newInstance(String meglink){
    CategoriesListViewFragment categoriesListViewFragment = new CategoriesListViewFragment(meglink);
    categoriesListViewFragment.meglink = meglink;    
    return categoriesListViewFragment;
  }
  
  

  @Override
  protected Fragment getFragment(int position)
  {
    // A cursor adapter's item is its cursor moved to that row, so the columns are read straight
    // from it.
    Cursor productCategory = (Cursor) adapter.getItem(position);
    String uuid = productCategory.getString(productCategory.getColumnIndex(EntityColumns.UUID));
    String booths = productCategory.getString(productCategory.getColumnIndex(EntityColumns.PRODUCT_CATEGORY.BOOTHS));
    ListViewFragment listFragment = ListViewFragment.newInstance(meglink);
    listFragment.setEmptyListText(LocalizationManager.getString("empty_table_view_text_category_details"));
    addCategoriesAdapter(listFragment, uuid);
    // Booths that are null or "" skip the exhibitor list, leaving only the subcategory list.
    if (!TextUtils.isEmpty(booths))
    {
      addExhibitorsAdapter(listFragment, booths);
    }
    return listFragment;
  }

  @Override
  public void saveInstanceState(Bundle outState)
  {
    // These keys must match the ones read back in restoreInstanceState.
    outState.putString("categoryUuid", categoryUuid);
    outState.putString("siblingQuery", siblingQuery);
    super.saveInstanceState(outState);
  }

  @Override
  protected void restoreInstanceState(Bundle savedInstanceState)
  {
    super.restoreInstanceState(savedInstanceState);
    if (savedInstanceState != null)
    {
      categoryUuid = savedInstanceState.getString("categoryUuid");
      siblingQuery = savedInstanceState.getString("siblingQuery");
    }
  }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
  	// Binds each row's TITLE to R.id.radio; flags 0 register no automatic requery, so new data
  	// arrives only through the loader.
  	adapter = new SimpleCursorAdapter(getActivity(), R.layout.detail_view_tab_button, null,
          new String[]
          { EntityColumns.TITLE }, new int[]
          { R.id.radio }, 0);

    setTabsAdapter(adapter);	    
    super.onActivityCreated(savedInstanceState);
  }

  private void addCategoriesAdapter(ListViewFragment list, String uuid)
  {
    CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
    ListViewFragment.ListQueryProvider listQuery = cursorAdapter.getQueryProvider();
    listQuery.entity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY;
    listQuery.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);

    // The parent filter uses the tab's uuid but is applied only when categoryUuid is non-empty;
    // otherwise the query keeps whatever the adapter's provider already had.
    if (!TextUtils.isEmpty(categoryUuid))
    {
      listQuery.query = EntityColumns.PRODUCT_CATEGORY.PARENT_UUID + "='" + uuid + "'";
    }

    list.addListQueryProvider(cursorAdapter);
    list.addAdapter(cursorAdapter);
  }

  private void addExhibitorsAdapter(ListViewFragment list, String booths)
  {
    CustomSimpleCursorAdapter cursorAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
    ListViewFragment.ListQueryProvider listQuery = cursorAdapter.getQueryProvider();
    listQuery.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
    listQuery.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
    // Exhibitors are selected by the booths string read from the category row.
    listQuery.query = DBQueriesProvider.getCategoryExhibitorsQuery(booths);

    list.addListQueryProvider(cursorAdapter);
    list.addAdapter(cursorAdapter);
    
    Vector<Integer> vec = new Vector<Integer>();
    vec.add(Integer.valueOf(R.id.view_in_maps));
    vec.add(Integer.valueOf(R.id.add_a_note));
        
  }

  /**
   * Selects page decodedPosition at once. The new siblingQuery takes effect only on the next
   * loader run in onCreateLoader.
   */
  public void setCategoryUuid(int decodedPosition, String siblingQuery, String categoryUuid)
  {
    this.categoryUuid = categoryUuid;
    this.siblingQuery = siblingQuery;
    setPageSelected(decodedPosition);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // The loader id and args are ignored; the only loader is id 0, started in onResume.
    return DBQueriesProvider.getProductCategoriesQuery(getActivity(), siblingQuery).toCursorLoader(getActivity());
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    // SimpleCursorAdapter.changeCursor closes the previous cursor, and notifyDatasetChanged then
    // refreshes the tabs.
    adapter.changeCursor(data);
    notifyDatasetChanged();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    /* ignored */
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // restartLoader (not initLoader) reruns the query on every resume, so a changed siblingQuery
    // is picked up.
    getLoaderManager().restartLoader(0, null, this);
  }
  
  @Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		addHomeMenuItem(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId)
  {
    // Returns false to report the navigation item as not handled here.
    return false;
  }
}
