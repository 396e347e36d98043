/*
 * Base class for screens that are swapped into the activity's fragment container. onCreate gets
 * the Volley queue for the activity and an image component backed by a fresh memory cache. It also
 * replaces the parameters bundle with any saved state and may take the layout id from that
 * bundle's "layout" key. onCreateView then inflates that layout, or reuses the existing view. A
 * network-state receiver is registered in onViewCreated and unregistered in onDestroyView, and it
 * turns each broadcast into an online/offline pair for the handleNetworkStateChange hook. Static
 * helpers put a fragment into the container on the back stack, and subclasses customise behaviour
 * through overridable hooks such as saveInstanceState, onKey and the query callbacks.
 */
package com.meldavo.main;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.actionbar.ActionBarMenuItem;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkStateManager.NetworkState;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.permissions.ContentPermissionsUpdateListener;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.ImageServiceActivityComponent;
import com.meldavo.utils.MemoryCache;

import java.util.Hashtable;

/**
 * Implements many listener interfaces with empty or default bodies so subclasses override only the
 * callbacks they need; the two drawer callbacks that are final cannot be overridden.
 */
public abstract class BaseFragment extends DialogFragment implements
    DrawerLayout.DrawerListener, View.OnKeyListener, MenuItemCompat.OnActionExpandListener,
    SearchView.OnQueryTextListener, Response.ErrorListener, Response.Listener,
    ContentPermissionsUpdateListener {

  /**
   * Set to the hosting activity in onCreate; onOptionsItemSelected casts it to FragmentActivity
   * for the home action.
   */
  Context context;
  /**
   * Divider drawable of a default ListView, read once in onCreate.
   */
  public Drawable listDrawable;
  protected ImageServiceActivityComponent activityComponent;
  protected MemoryCache memoryCache;
  /**
   * Inflated by onCreateView, so it must be set by setLayout or the "layout" parameter before the
   * view is created.
   */
  private int layoutId;
  /**
   * Starts as an empty bundle and is replaced wholesale by the saved bundle when the fragment is
   * recreated.
   */
  private Bundle parameters;
  private boolean titleUpdateAllowed;
  private String title;
  private String shortcutLocation;
  private String pageTitle;
  private String redirectMeglink;
  private VolleyNetworkQueue volley;
  /**
   * Navigation mode to restore when the search view collapses; starts as standard.
   */
  private int navigationMode;
  private String searchBoxHint;
  public SearchView searchView;
  protected ActionBarMenuItem searchMenuItem;
  public String selectedDocumentUuid;
  private String emptyListText;
  private String meglink;
  private Hashtable<String, String> megLinkParameters;
  /**
   * Static, so a call to lastVisitedScreenEnabled on any instance changes the value for every
   * BaseFragment.
   */
  private static boolean enableLastVisitedScreen = true;


  /**
   * Starting with an empty bundle lets getParameters return a non-null value before onCreate runs.
   */
  public BaseFragment() {
    super();
    setParameters(new Bundle());
    navigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    volley = VolleyNetworkQueue.getInstance(this.getActivity());

    // The localized default is applied only when no hint was set beforehand, for example through
    // setSearchBoxHint.
    if (TextUtils.isEmpty(searchBoxHint))
      searchBoxHint = LocalizationManager.getString("search");

    // Initialize members
    this.context = getActivity();
    // The temporary ListView is created only to read the theme's default list divider.
    this.listDrawable = new ListView(getActivity()).getDivider();
    memoryCache = new MemoryCache();
    // The component shares memoryCache, and its lifecycle is forwarded from onCreate, onResume,
    // onPause and onDestroy.
    activityComponent = new ImageServiceActivityComponent(getActivity(), memoryCache);
    activityComponent.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // The flag is ORed so a true value set before creation, for example by
      // pushFragmentToBackStackInTransaction, is not lost when the saved state holds false.
      titleUpdateAllowed = titleUpdateAllowed
          || savedInstanceState.getBoolean("titleUpdateAllowed");
    }

    // The saved bundle holds the earlier parameters, copied in by saveInstanceState, plus
    // "titleUpdateAllowed", and it becomes the new parameters bundle.
    restoreInstanceState(savedInstanceState);

    // getInt returns 0 when "layout" is absent, and 0 leaves the value from setLayout in place; a
    // nonzero "layout" parameter overrides it.
    int layout = 0;
    if (getParameters() != null) {
      layout = getParameters().getInt("layout");
    }
    if (layout != 0) {
      layoutId = layout;
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View fragmentView;
    // An existing view is detached from its old parent before it is returned, because a view can
    // have only one parent and adding it again would throw IllegalStateException.
    if (getView() == null) {
      fragmentView = View.inflate(getActivity(), layoutId, null);
    } else {
      fragmentView = getView();
      if (fragmentView.getParent() != null) {
        ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
      }
    }
    return fragmentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Only senders holding Constants.BROADCAST_PERMISSION can reach this receiver; it must be
    // unregistered exactly once, which onDestroyView does.
    this.getActivity().registerReceiver(networkStateBroadcastReceiver,
        new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"), Constants.BROADCAST_PERMISSION, null);
  }


  @Override
  public void onResume() {
    // Orientation is reapplied on every resume and is portrait unless a subclass overrides
    // getFragmentOrientation.
    this.getActivity().setRequestedOrientation(getFragmentOrientation());

    // Only the fragment occupying the main container rebuilds the options menu, so other fragments
    // do not replace its items.
    if (this.getId() == R.id.fragment_container) {
      this.getActivity().supportInvalidateOptionsMenu();
    }

    activityComponent.onResume();

    // Highlights the shortcut matching the location stored by setIncludedInShortcuts, which the
    // static push helpers set to the meglink.
    MainActivity.setShortcutSelected(getLocationInShortcuts(), this.getActivity());

    super.onResume();
  }

  @Override
  public void onDestroyView() {
    this.getActivity().unregisterReceiver(networkStateBroadcastReceiver);
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {

    activityComponent.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    activityComponent.onPause();
    super.onPause();
  }

  public boolean isTitleUpdateAllowed() {
    return titleUpdateAllowed;
  }

  public void setTitleUpdateAllowed(boolean titleUpdateAllowed) {
    this.titleUpdateAllowed = titleUpdateAllowed;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return this.title;
  }

  public final int getLayout() {
    return this.layoutId;
  }

  public final void setLayout(int layoutId) {
    this.layoutId = layoutId;
  }

  protected int getFragmentOrientation() {
    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  }

  public String getPageTitle() {
    return pageTitle;
  }

  public void setPageTitle(String pageTitle) {
    this.pageTitle = pageTitle;
  }

  public String getPageTag() {
    return null;
  }

  public void setIncludedInShortcuts(String location) {
    shortcutLocation = location;
  }

  public String getLocationInShortcuts() {
    return shortcutLocation;
  }

  public VolleyNetworkQueue getVolley() {
    return volley;
  }

  /**
   * commitAllowingStateLoss lets the push run even after the activity has saved its state, at the
   * cost that the change may not survive a restore.
   */
  public static void pushFragmentToBackStack(FragmentManager fragmentManager,
      final BaseFragment fragment, String meglink, final Context context) {

    FragmentTransaction transaction = fragmentManager.beginTransaction();

    pushFragmentToBackStackInTransaction(transaction, fragment, meglink, context);

    transaction.commitAllowingStateLoss();
  }

  /**
   * A null fragment is replaced by a HomeScreenFragment, which gets neither the shortcut location
   * nor the title flag. The caller must commit the returned transaction.
   */
  public static FragmentTransaction pushFragmentToBackStackInTransaction(
      FragmentTransaction transaction, BaseFragment fragment, String meglink, Context context) {

    if (fragment != null) {
      fragment.setIncludedInShortcuts(meglink);
      fragment.setTitleUpdateAllowed(true);
    } else
      fragment = new HomeScreenFragment();

    // Replace whatever is in the fragment_container view with this fragment,
    // and add the transaction to the back stack so the user can navigate back
    return transaction.replace(R.id.fragment_container, fragment)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null);
  }

  public void lastVisitedScreenEnabled(boolean enableLastVisitedScreen) {
    BaseFragment.enableLastVisitedScreen = enableLastVisitedScreen;
  }

  public void removeProgressBar() {
    View pbview = getActivity().findViewById(R.id.progressBar);
    if (pbview != null) {
      pbview.setVisibility(View.GONE);
    }
  }

  /**
   * Each element is unboxed, so a null entry throws NullPointerException.
   */
  public static int[] toPrimitive(Integer[] mapIds) {
    int[] ids = new int[mapIds.length];
    for (int i = 0; i < mapIds.length; i++) {
      ids[i] = mapIds[i];
    }

    return ids;
  }

  public static Integer[] toObject(int[] arrayPrimitive) {
    Integer[] arrayObject = new Integer[arrayPrimitive.length];
    for (int i = 0; i < arrayPrimitive.length; i++) {
      arrayObject[i] = new Integer(arrayPrimitive[i]);
    }
    return arrayObject;
  }

  /**
   * Final so subclasses extend saving through saveInstanceState; exceptions from that hook are
   * printed and swallowed so the superclass call still runs.
   */
  @Override
  public final void onSaveInstanceState(Bundle outState) {

    try {
      outState.putBoolean("titleUpdateAllowed", this.titleUpdateAllowed);
      saveInstanceState(outState);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // To be overridden by classes that added this interface
    return false;
  }

  /**
   * Final and only delegates; subclasses build their menus through the ActionBarMenu overload
   * instead.
   */
  @Override
  public final void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Forwards the custom action bar menu to the framework's
   * onCreateOptionsMenu(Menu, MenuInflater).
   */
  public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  public void addHomeMenuItem(ActionBarMenu menu) {
    menu.add(Menu.FIRST, R.id.home_image, 1, "Home")
        .setIcon(R.drawable.action_home)
        .setTitle(LocalizationManager.getString("home"))
        .setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * The hint is read at call time, so a later setSearchBoxHint does not change this view. Expand
   * and collapse events come back to this fragment's onMenuItemAction callbacks.
   */
  public void addSearchView(ActionBarMenu menu) {
    searchView = new SearchView(getActivity());
    searchView.setOnQueryTextListener(this);
    searchView.setQuery("", true);
    searchView.setQueryHint(getSearchBoxHint());
    searchMenuItem = menu.add(Menu.FIRST, R.id.search_icon, 1,
        LocalizationManager.getString("search")).setIcon(R.drawable.action_search)
        .setTitle(LocalizationManager.getString("search"))
        .setActionView(searchView)
        .setOnActionExpandListenerCompact(this);

    // The collapse-action-view flag lets the item open into the search view and close back to an
    // icon.
    searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
  }

  public String getSearchBoxHint() {
    return searchBoxHint;
  }

  public void setSearchBoxHint(String hint) {
    searchBoxHint = hint;
  }

  /**
   * Home logs analytics events and returns to the home screen. Search forces standard navigation
   * and expands the search item, and onMenuItemActionCollapse later restores navigationMode. Any
   * other item goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    if (item.getItemId() == R.id.home_image) {
      LoggingUtils.logEventInGA("Base screen", "Home", null);
      LoggingUtils.logInAnalytics(context.getApplicationContext(), "switched_to_screen|meglink://home_screen/");
      FragmentUtils.homeButtonAction((FragmentActivity) context);
      result = true;
    } else if (item.getItemId() == R.id.search_icon) {
      LoggingUtils.logEventInGA("Base screen", "Search", null);
      LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "switched_to_screen|meglink://search_view/");
      getActionBar(getActivity()).setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      if (searchMenuItem != null) {
        searchMenuItem.expandActionView();
      }
      result = true;
    } else
      result = super.onOptionsItemSelected(item);

    return result;
  }

  public final Bundle getParameters() {
    return this.parameters;
  }

  public void setParameters(Bundle parameters) {
    this.parameters = parameters;
  }

  public ActionBar getActionBar(Context context) {
    return ((ActionBarActivity) context).getSupportActionBar();
  }

  public boolean shouldDisplayActionBar() {
    return true;
  }

  /**
   * Copies every parameter into the saved state, so overrides should call super or the parameters
   * are lost on recreation.
   */
  public void saveInstanceState(Bundle outState) {
    outState.putAll(getParameters());
  }

  /**
   * A null saved state, as on first creation, keeps the bundle given by setParameters.
   */
  protected void restoreInstanceState(Bundle savedState) {
    if (savedState != null) {
      setParameters(savedState);
    }
  }

  public View getBottomActionBar() {
    return getActivity().findViewById(R.id.bottomActionBar);
  }

  /**
   * Undoes the switch to standard mode made when search was opened, restoring the mode set by
   * setNavigationMode; returning true lets the item collapse.
   */
  @Override
  public boolean onMenuItemActionCollapse(MenuItem item) {
    getActionBar(getActivity()).setNavigationMode(navigationMode);

    return true;
  }

  /**
   * Returning true allows the search item to expand.
   */
  @Override
  public boolean onMenuItemActionExpand(MenuItem item) {
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    return false;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  public void setNavigationMode(int navigationMode) {
    this.navigationMode = navigationMode;
  }

  public int getNavigationMode() {
    return this.navigationMode;
  }

  public void setEmptyListText(String emptyListText) {
    this.emptyListText = emptyListText;
  }

  public String getEmptyListText() {
    return emptyListText;
  }

  @Override
  public final void onDrawerSlide(View drawerView, float slideOffset) {
  }

  @Override
  public void onDrawerOpened(View drawerView) {
  }

  @Override
  public void onDrawerClosed(View drawerView) {
  }

  @Override
  public final void onDrawerStateChanged(int newState) {
  }

  public void setMegLinkParameters(Hashtable<String, String> megLinkParameters) {
    this.megLinkParameters = megLinkParameters;
  }

  @Override
  public void onResponse(Request request, Object response, Response callback) {
  }

  @Override
  public void onErrorResponse(Request request, VolleyError error) {
  }

  public void setFragmentMegLink(String meglink) {
    this.meglink = meglink;
  }

  public String getFragmentMegLink() {
    return this.meglink;
  }

  public void setValues(String name, ContentValues value) {
    // to be implemented by child classes
  }

  @Override
  public void updateFragment() {
    System.out.println("updateFragment");
  }

  public Hashtable<String, String> getMegLinkParameters() {
    return megLinkParameters;
  }

  private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      handledNetworkStateChange();
    }
  };

  /**
   * Both states come from the NetworkStateManager singleton and are reduced to online flags, so a
   * change between two non-online states arrives as (false, false).
   */
  private void handledNetworkStateChange() {
    NetworkState newState = NetworkStateManager.getInstance().getCurrentNetworkState();
    NetworkState prevState = NetworkStateManager.getInstance().getPreviousNetworkState();

    handleNetworkStateChange(prevState == NetworkState.Online, newState == NetworkState.Online);
  }

  /**
   * Hook for subclasses, called for every network-state broadcast received while the view exists.
   */
  protected void handleNetworkStateChange(boolean prevStateOnline, boolean newStateOnline) {
    // To be implemented in fragments
  }

  /**
   * Callbacks for subclasses or hosts that manage the bottom action bar returned by
   * getBottomActionBar.
   */
  public interface OnCreateBottomBarListener {
    public boolean onCreateBottomBar(View bottomBar);

    public boolean onBottomBarItemClick(int actionImageResId);

    public boolean onBottomBarSpinnerItemSelected(int position);
  }

  public interface OnListRowBottomClickListener {
    public void rowBottomClickListener(View view);
  }

  public void setRedirectMeglink(String redirectMeglink) {
    this.redirectMeglink = redirectMeglink;
  }

  public String getRedirectMeglink() {
    return redirectMeglink;
  }
}
