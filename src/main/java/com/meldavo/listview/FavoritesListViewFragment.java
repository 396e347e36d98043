/*
 * Lists the event items the user has favorited, annotated with notes, or both, depending on the
 * mode string held in alias, with one tab per entity type that has matching items. Each refresh
 * (on resume, on a favorited broadcast, after a delete) rebuilds the tab names from
 * FavoritesAndNotesManager counts, wraps them in a new tab adapter, switches between the empty
 * message and the tabs, and points the cached page fragment at a new where-clause from
 * getFavoritesQuery. The action bar filter spinner sets filterType and a selected position that is
 * saved and restored with the instance state. The options menu offers a confirmed delete for the
 * current mode, and an export that builds an HTML summary on a background task and passes it to a
 * send intent.
 */
package com.meldavo.listview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class FavoritesListViewFragment extends TabsViewFragment 
{		
	/**
	 * the constant used to track the activity result
	 */
	public static final int RESULT_EXPORT = 1234;
	
	/**
	 * the spinner item that was there selected
	 */
	private int spinnerItemSelected;
	
	
	/**
	 * Tab adapter over favoriteEntitiesTabNames, created again on every refresh; getFragment reads
	 * the alias string at a page position from it.
	 */
	private MEGArrayAdapter radioAdapter;
	
	/**
	 * the type of list (MY_FAVORITES_ONLY or MY_NOTES_ONLY, MY_NOTES_FAVORITES)
	 */
	private String alias;
	
	/**
	 * the array that contains the tabs
	 */
	String[] favoriteEntitiesTabNames;
	
	/**
	 * flag set when a spinner selection was restored from the saved state
	 */
	private boolean applyLastSelectedItem;
	
	/**
	 * The filter type (by favorites, notes or all) 
	 */
	FavoritesFilterItem.FavoritesFilterType filterType = null;
	
	/**
	 * The meglink param
	 */
	private String meglink;
	
	/**
	 * Constructor
	 * 
	 * @param alias
	 */
	public FavoritesListViewFragment(DatabaseEntityAliases alias, String meglink) {
		// The enum's name() is stored rather than the enum itself, so every mode check in this
		// class is a string comparison.
		super(meglink);
		this.meglink = meglink;
		this.alias = alias.name();
	}

	/**
	 * Constructor
	 */
	public FavoritesListViewFragment() {
		
	}
	
	/**
	 * Creates a new instance of the class
	 * 
	 * @param alias  the listview alias
	 * @return the new class instance
	 */
	public static FavoritesListViewFragment newInstance(DatabaseEntityAliases alias, String meglink) {				
		// The constructor already sets meglink and alias; the two assignments below store the same
		// values again.
		FavoritesListViewFragment f = new FavoritesListViewFragment(alias, meglink);					
		f.meglink = meglink;
		f.alias = alias.name();
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set ahead of super.onCreate so any check of the filter flag made during the base class's
		// creation already sees it enabled.
		setFavoritesFilterEnabled(true);
        
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		//a null alias or MY_FAVORITES shows the favourites only; get the right layout and set filter dropdown
    	if(alias == null || alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES.name())){
			// Normalises the mode before the layout and empty-message choices below, which only
			// handle the three explicit modes.
			alias = DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY.name();
		}	
    		
		// The layout must be chosen before super.onCreateView, which inflates whatever layout was
		// set; favorites-only and combined modes share the favorites screen.
		if((alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY.toString()))
           || (alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES.toString()))) {
			// set layout
			setLayout(R.layout.my_favorites_screen);
		}else if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.toString())){
			// set layout
			setLayout(R.layout.my_notes_screen);
		}

		// The empty-message view looked up below is the one matching the layout chosen above for
		// the same alias.
		View v =  super.onCreateView(inflater, container, savedInstanceState);	
		
		//populating TextView EmptyListMessage
    	if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY.toString())
    	   || alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES.toString())){
    		MegTextView textVwFavoritesEmptyListMessage = (MegTextView) v.findViewById(R.id.txtVwFavoritesEmptyListMessage);
    		textVwFavoritesEmptyListMessage.setText(LocalizationManager.getString("empty_myPlan_text"));        		
    	}else if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.toString())){
    		MegTextView textVwEmptyListMessage = (MegTextView) v.findViewById(R.id.txtVwNotesEmptyListMessage);
    		textVwEmptyListMessage.setText(LocalizationManager.getString("empty_note_text"));	        		        		
    	} 

		
		return v;
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// Logs a screen view to analytics each time the fragment becomes visible.
		LoggingUtils.logViewInGA("Favorites screen");
	}
	
	@Override
	public void onResume() {
		
		// The title is set only when the base class allows it; notes-only mode gets the notes
		// title and both other modes the favorites title.
		if(isTitleUpdateAllowed()){
			// set screen title
			if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.toString())){
				getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_notes"));
			}else{
				getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_favorites")); 
			}
		}
        
		super.onResume();	
		
		// Registers this screen's link for the shortcuts bar on every resume; the delete dialog
		// clears it by passing null.
		setIncludedInShortcuts(meglink);
		
		// register broadcast receivers
		registerBroadcastReceivers();
		
		// The receiver is unregistered while paused, so favorites changed elsewhere in the
		// meantime are picked up by rebuilding the whole view here.
		refreshFavoritesView();
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		
		//unregister broadcast receivers
		unregisterBroadcastReceivers();
	}
	
	/**
	 * Active only between onResume and onPause; each BROADCAST_ENTITY_ITEM_FAVORITED intent
	 * rebuilds the tabs, the empty state and the cached page query.
	 */
	private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// refresh tabs
			if(intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")){
				System.out.println("favorited");		
			refreshFavoritesView();
			}
		}
	};	
	
	/**
	 * Called when an item from the filter spinner is selected
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long arg1) {
		// keep the restored selection until the restored position is selected
		if(!applyLastSelectedItem || (itemPosition == spinnerItemSelected)){
			// reset flag
			applyLastSelectedItem = false;
			
			// Example: restored position 2 with the flag set; a setup callback at 0 is ignored, so
			// 2 stays stored; the callback at 2 clears the flag, and every later selection is
			// stored.
			spinnerItemSelected = itemPosition;
		}
		
		// The filter item at the chosen position supplies the filter type that getFragment passes
		// to newly created page fragments.
		FavoritesFilterItem item = (FavoritesFilterItem) getFavoritesFilterAdapter().getItem(itemPosition); 
		filterType = item.getFilterQuery();  	
			
		getFragment(getPageSelected());
		
    	// refresh the view
		getViewPager().getAdapter().notifyDataSetChanged();
		
		// Returns false, reporting the navigation event as not consumed.
		return false;
	}

	
	
	/**
	 * Touches only the fragment cached for the selected page: list pages get every query provider
	 * rewritten with the current mode's where-clause, the attendees page gets a new search query
	 * and a restart, and any other page is told to update itself.
	 */
	private void updateCachedFragments() {
		Fragment f = getCachedFragment(getPageSelected());	
		if (f != null) {		
			// refresh the page adapter
			notifyDatasetChanged();
		
			if(f instanceof ListViewFragment){
				if (((ListViewFragment) f).getAdapter() != null) {
					// reset list adapter query providers
					Vector<CustomSimpleCursorAdapter> queryAdapters = ((ListViewFragment) f).getQueryProviderVector();
					for(CustomSimpleCursorAdapter adapter : queryAdapters){
						ListViewFragment.ListQueryProvider provider = adapter.getQueryProvider();		
						// Each provider keeps its own entity, so each gets the clause for that
						// entity rather than for the tab.
						String query = getFavoritesQuery(provider.entity);
						provider.query = query;
						
						// refresh the list adapter
						adapter.notifyDataSetChanged();
					}
						
					// refresh the list adapter
					((ListViewFragment) f).getAdapter().notifyDataSetChanged();
				}
			}else if(f instanceof AttendeesListFragment){
				// reset list adapter query provider
				String query = getFavoritesQuery(DatabaseEntityAliases.ATTENDEES);
				((AttendeesListFragment) f).setSearchQuery(query);
				
				// refresh the list adapter
				((AttendeesListFragment) f).restartSearchQuery();
			}else{
				((BaseFragment) f).updateFragment();
			}		
		}		
	}

	/**
	 * Returns the fragment that represents the passes position
	 */
	@Override
	protected Fragment getFragment(int position) {
		// Returns this fragment itself when there are no tabs, so the pager always gets a non-null
		// fragment.
		BaseFragment frag = this;
		
		if (radioAdapter.getCount() > 0) {
			// The position indexes the tab names; valueOf requires each stored string to be the
			// exact name of a DatabaseEntityAliases constant, such as the literal "ATTENDEES"
			// appended in addAttendeesToFavorites.
			String entityAlias = (String) radioAdapter.getItem(position);
			DatabaseEntityAliases databaseEntityAliases = DatabaseEntityAliases.valueOf(entityAlias);	
			String query = getFavoritesQuery(databaseEntityAliases);		
			
			// create favorites fragment
			frag =  ListViewFragmentFactory.getFavoritesListFragment(getActivity(), databaseEntityAliases, query, false, meglink, filterType);
		}
		return frag;
	}
	
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Delete is added only when the manager enables it, the mode is not notes-only and there
		// is at least one tab.
		boolean deleteMyPlanEnabled = FavoritesAndNotesManager.getInstance(getActivity()).isDeleteFavoritesEnabled();
		if(deleteMyPlanEnabled && !(alias.equals(DatabaseEntityAliases.MY_NOTES_ONLY.toString()))
				&& (favoriteEntitiesTabNames != null && favoriteEntitiesTabNames.length > 0)){
			menu.add(1, R.id.deleteMyPlan, 1, LocalizationManager.getString("settings_delete_button"))
			.setIcon(R.drawable.action_delete)
			.setTitle(LocalizationManager.getString("settings_delete_button"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		// export
		if(favoriteEntitiesTabNames != null && favoriteEntitiesTabNames.length > 0){
			 // Export is offered whenever at least one tab exists, in every mode.
			 menu.add(1, R.id.share, 1, LocalizationManager.getString("export_text"))
			.setIcon(R.drawable.action_email) 
			.setTitle(LocalizationManager.getString("export_text")) 
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);	
		}
		
		// add home button
		addHomeMenuItem(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;
        
        // delete
        if (item.getItemId() == R.id.deleteMyPlan) {
			// The dialog only asks for confirmation; deleting happens in its positive button
			// handler.
			showDeleteFavoritesDialog().show();	
			itemHandled = true;
		} 
        
        // export
        else if (item.getItemId() == R.id.share) {	
        	LoggingUtils.logEventInGA("Favorites screen", "Export all",	null);     	 
        	// Database reads and HTML building run in doInBackground; the send intent is started
        	// in onPostExecute on the main thread.
        	new PrepareExportTask(getActivity()).execute();
        	itemHandled = true;
        }
        
        // other item
        else{        	
        	// Any other item, including the home item added in onCreateOptionsMenu, goes to the
        	// base class.
        	itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
	}
	
	
	@Override
	public void saveInstanceState(Bundle outState) {
		// save spinner item selected
		outState.putInt("spinnerItemSelected", spinnerItemSelected);
		
		// The spinner position is written before the base class saves its own state into the same
		// bundle.
		super.saveInstanceState(outState);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {	
			// restore spinner item selected
			spinnerItemSelected = savedInstanceState.getInt("spinnerItemSelected");
			// Marks the position as restored so the spinner's setup callbacks cannot replace it
			// before it is reselected.
			applyLastSelectedItem = true;
		}
	}

	/**
	 * Register broadcast receivers
	 */
	private void registerBroadcastReceivers() {
		// Registered with Constants.BROADCAST_PERMISSION, so only broadcasts from senders holding
		// that permission are delivered; a null scheduler runs onReceive on the main thread.
		getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"), Constants.BROADCAST_PERMISSION, null);		
	}	
	
	/**
	 * Unregister broadcast receivers
	 */
	private void unregisterBroadcastReceivers(){
	    // unregisterReceiver throws IllegalArgumentException for a receiver that is not
	    // registered; any exception here is logged and otherwise ignored.
	    try{
	    	if(favoritesBroadcastReceiver != null){
	    		getActivity().unregisterReceiver(favoritesBroadcastReceiver);
	    	}
        } catch(Exception e){
    	   LoggingUtils.logMessage("Error unregistering broadcast receivers",	null);
        }
	}
	
	private void createRadioAdapter() {
		// Each tab button shows a localized label chosen by entity type and carries the
		// DatabaseEntityAliases value as its view tag.
		radioAdapter = new MEGArrayAdapter(getActivity(), R.layout.detail_view_tab_button, R.id.radio, favoriteEntitiesTabNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				String entityAlias = (String)getItem(position);
				DatabaseEntityAliases databaseEntityAliases = DatabaseEntityAliases.valueOf(entityAlias);

				// Entity types not covered by the six cases below get an empty label.
				String tabName = "";
				switch(databaseEntityAliases) {
				case SESSION:
					tabName = LocalizationManager.getString("menu_section_your_event_sessions");
					break;
				case DOCUMENT:
					tabName = LocalizationManager.getString("menu_section_your_event_documents");
					break;
				case BOOTH:
					tabName = LocalizationManager.getString("menu_section_your_event_exhibitors");
					break;
				case PRODUCT:
					tabName = LocalizationManager.getString("menu_section_your_event_products");
					break;
				case PERSON:
					tabName = LocalizationManager.getString("menu_section_meg_persons");
					break;
				case ATTENDEES:
					tabName = LocalizationManager.getString("menu_section_networking_attendees");
					break;	
				}
				
				((TextView) v.findViewById(R.id.radio)).setText(tabName);
				v.setTag(databaseEntityAliases);
				return v;
			}
		};
		
		// The new adapter replaces the previous one on every refresh, since the tab list may have
		// grown or shrunk.
		setTabsAdapter(radioAdapter);
	}

	/**
	 * Creates the array of tabs depending on the existence of favorites / notes
	 */
	private void setFavoriteEntitiesArray() {
		
		// Filled from the manager's entity list plus attendees, keeping only entities with items
		// relevant to the current mode.
		ArrayList<String> tabsOrderList = new ArrayList<String>();
		
		String[] favoritedItems = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteEntitiesArray();
		favoritedItems = addAttendeesToFavorites(favoritedItems);
		for(String item : favoritedItems){
			int favoritesCount = FavoritesAndNotesManager.getInstance(getActivity()).getFavoritesCountForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(item));
			int notesCount = FavoritesAndNotesManager.getInstance(getActivity()).getNotesCountForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(item));
			
			// Example: SESSION with 3 favorites and 0 notes is added in MY_FAVORITES_ONLY and
			// MY_NOTES_FAVORITES but not in MY_NOTES_ONLY.
			if((alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.toString())) && (notesCount > 0)){
				tabsOrderList.add(item);
			}else if((alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY.toString())) && (favoritesCount > 0)){
				tabsOrderList.add(item);
			}else if((alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES.toString())) && ((favoritesCount > 0) || (notesCount > 0))){
				tabsOrderList.add(item);
			}				
		}		
		// An empty list gives a zero-length array, never null, once this method has run.
		favoriteEntitiesTabNames = new String[tabsOrderList.size()];
		tabsOrderList.toArray(favoriteEntitiesTabNames);
	}
	
	/**
	 * Adds attendees to the favorites array if networking is enabled 
	 * @param favoritedItems the favorites array
	 * @return the favorites array, with attendees appended when they have favorites or notes
	 */
	private String[] addAttendeesToFavorites(String[] favoritedItems) {
		// ATTENDEES is appended only when attendee management is enabled for the event, the user
		// is logged in to networking, and there is at least one attendee favorite or note;
		// otherwise the input array is returned unchanged.
		String[] tabsNameArray;
		// attendees favorites/ notes
		if(EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()
				&& NativeNetworkingManager.getInstance(getActivity()).isUserLoggedIn()){
			int attendeeFavorites = FavoritesAndNotesManager.getInstance(getActivity()).getFavoritesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
			int attendeeNotes = FavoritesAndNotesManager.getInstance(getActivity()).getNotesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
			
			if(attendeeFavorites > 0 || attendeeNotes > 0){
				// array of all tabs
				List<String> tabsOrderList = new ArrayList<String>(Arrays.asList(favoritedItems));	
				// Appended last, so the attendees tab always comes after the other entity tabs.
				tabsOrderList.add("ATTENDEES");
				
				tabsNameArray =  new String[tabsOrderList.size()];
				tabsOrderList.toArray(tabsNameArray);
				
				return tabsNameArray;
			}

		}
		
		return favoritedItems;
	}
	
	/**
	 * Builds the where-clause for one entity from the mode: favorite uuids, note uuids, or both
	 * joined with " or ", so a favorites clause F and a notes clause N give "F or N"; an
	 * unrecognised mode returns null.
	 */
	private String getFavoritesQuery(DatabaseEntityAliases databaseEntityAliases){
		String query = null;
		// The table name is converted back to an entity for the notes lookups, while the favorites
		// lookup takes the alias directly.
		String tableName = DatabaseEntityHelper.getTableName(databaseEntityAliases);
		if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY.toString())){
			// get favorites
			query = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteUuidsQueryForEntity(databaseEntityAliases);	 
		}else if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.toString())){
			// get notes
			query = FavoritesAndNotesManager.getInstance(getActivity()).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(tableName));
		}else if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES.toString())){
			// get favorites
			query = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteUuidsQueryForEntity(databaseEntityAliases);
			// get notes
			String notesUuidsQuery = FavoritesAndNotesManager.getInstance(getActivity()).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(tableName));
			if((!TextUtils.isEmpty(query)) && (!TextUtils.isEmpty(notesUuidsQuery))){
				query = query.concat(" or ");
			}
			if(!TextUtils.isEmpty(notesUuidsQuery)){
				// Appends the notes clause, requested from the manager again rather than reusing
				// notesUuidsQuery.
				query = query.concat(FavoritesAndNotesManager.getInstance(getActivity()).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(tableName)));
			}			
		}		
		return query;
	}

	/**
	 * Must run after the view exists, since it looks up views in getView(); the tab names are
	 * rebuilt before the adapter that wraps them, and the adapter before the pager is notified.
	 */
	private void refreshFavoritesView() {
		// set the favorite entities array
		setFavoriteEntitiesArray();
		
		// create view pager adapter
		createRadioAdapter();
		
		notifyDatasetChanged();
    	
		// empty message visibility
		View vwEmpty = getView().findViewById(R.id.emptyScreenMessage);
		View vwTabs = getView().findViewById(R.id.tabsScreen);
		// With no tabs the empty message replaces the tab area and the action bar drops back to
		// standard navigation, which hides the filter spinner.
		if(radioAdapter.getCount() == 0){
			vwEmpty.setVisibility(View.VISIBLE);
			vwTabs.setVisibility(View.GONE);
			if(isFavoritesFilterEnabled()){
				ActionBar actionBar = getActionBar(getActivity());
				if(actionBar != null){
					setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					actionBar.setNavigationMode(getNavigationMode());
				}
			}
		}else{
			vwEmpty.setVisibility(View.GONE);
			vwTabs.setVisibility(View.VISIBLE);
		}
		
		// Posts the spinner reselection so it runs after the navigation mode changes made during
		// this refresh.
		refreshFilterAdapterAndActionBar();
		
		// update fragments
		updateCachedFragments();
		
		// invalidate options menu
		getActivity().invalidateOptionsMenu();
	}	

	/**
	 * Uses a Holo dialog theme wrapper around the activity; the positive button deletes the data
	 * for the current mode, clears the shortcut link, and rebuilds the whole view.
	 */
	private Dialog showDeleteFavoritesDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar );
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);

		Dialog deleteFavoritesDialog = alertDialogBuilder
				.setTitle(LocalizationManager.getString("settings_delete_myplan_alert_title"))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(LocalizationManager.getString("settings_delete_myplan_alert_message"))
				.setPositiveButton(LocalizationManager.getString("yes"),
						new DialogInterface.OnClickListener() { 

							@Override
							public void onClick(DialogInterface dialog, int which) {  
								
								LoggingUtils.logEventInGA("Favorites screen", "Delete", null);
								
								// remove all favorites
								if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY.toString())){
									// Session reminders are deleted together with favorites in
									// both modes that include favorites, but not in notes-only
									// mode.
									deleteFavorites();
									
									SessionReminderManager.getInstance(getActivity()).deleteSessionReminders();
									
								// remove all notes
								}else if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.toString())){
									deleteNotes();
								// remove all favorites and notes
								}else if(alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES.toString())){
									deleteFavorites();
									deleteNotes();
									
									SessionReminderManager.getInstance(getActivity()).deleteSessionReminders();
								}								
								
								// remove all shortcuts
								setIncludedInShortcuts(null);	
								
								// Notifies the pager before refreshFavoritesView rebuilds the tabs
								// from the now-reduced counts, which normally leaves the empty
								// message showing.
								getViewPager().getAdapter().notifyDataSetChanged();
								
								// notify pager adapter
								notifyDatasetChanged();
					    					    						    		    	
						    	// refresh favorites view
								refreshFavoritesView();
								
							}
						}) 						
						.setNegativeButton(LocalizationManager.getString("cancel"), null) 
						.create();
		return deleteFavoritesDialog;
	}
			
	/**
	 * After deleting notes, refreshes the shortcut bar entries that include notes.
	 */
	private void deleteNotes() {
		// delete notes from database
		FavoritesAndNotesManager.getInstance(getActivity()).deleteNotes();
		MainActivity.refreshShortcutsBarFavoritesAndNotes(getActivity());	
		MainActivity.refreshShortcutsBarFavorites(getActivity());
		MainActivity.refreshShortcutsBarNotesOnly(getActivity());
	}
	
	private void deleteFavorites() {
		// delete favorites from database
		FavoritesAndNotesManager.getInstance(getActivity()).deleteFavorites();
		// Passes the change to SyncMyplanService, then refreshes the shortcut bar entries that
		// include favorites.
		SyncMyplanService.executePostMyPlanIfLoggedIn(getActivity());
		MainActivity.refreshShortcutsBarFavoritesOnly(getActivity());
		MainActivity.refreshShortcutsBarFavoritesAndNotes(getActivity());
		MainActivity.refreshShortcutsBarFavorites(getActivity());
	}
		
	/**
	 * Runs later on the main thread's message queue and checks the view again because the fragment
	 * may have lost its view by then; reselection happens only in list navigation mode, where the
	 * spinner is shown.
	 */
	private void refreshFilterAdapterAndActionBar() {
		// reselect the stored spinner item once the action bar is in list mode
		new Handler().post(new Runnable() {
		    @Override
		    public void run() {
		    	if((getView() != null) && (getActionBar(getActivity()) != null) 
		    	   && (getActionBar(getActivity()).getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST )){
		    		getActionBar(getActivity()).setSelectedNavigationItem(spinnerItemSelected);		    		
		    		
		    	}
		    }
		});
		
	}
	
	/**
	 * Async task that generates and prepares the data for export
	 */
	class PrepareExportTask extends AsyncTask<Void, Void, String> {

		/**
		 * Used by getExportData for the main entity query and contact details; other lookups go
		 * through getActivity().
		 */
		private Context context;
		
		/**
		 * Item number within one entity section, reset to zero at the start of each section.
		 */
		private int counter = 0;
		
		public PrepareExportTask(Context context) {
			this.context = context;
		}

		public Context getContext() {
			return context;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result (an exception in doInBackground) or an empty result sends nothing.
			if (!TextUtils.isEmpty(result)) {
				// get event name
				final Event event = EventsManager.getInstance().getCurrentEvent();
				// The subject line is "<event name> - <localized favorites title>".
				ContentValues selectedEvent = event.getSelectedEvent(getActivity());
				String eventName = selectedEvent.getAsString(EntityColumns.NAME);
				
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("text/plain");
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, eventName + " - " + LocalizationManager.getString("menu_section_your_event_favorites")); 
				// Html.fromHtml turns the generated markup into styled text for the message body.
				mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(result)); 

				try {
					// Started through the activity, so the RESULT_EXPORT result arrives in the
					// activity's onActivityResult; a device with no app for ACTION_SEND gets a
					// toast instead.
					getActivity().startActivityForResult(mailIntent, RESULT_EXPORT);
				} catch (ActivityNotFoundException e) {
					// show a toast if no application was found to send the export
					Toast.makeText(getActivity(), LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT).show();
				}
			}			
		}

		@Override
		protected String doInBackground(Void... params) {
			// Any exception while querying or formatting makes the task return null, which
			// onPostExecute ignores.
			try {
				StringBuilder values = new StringBuilder();
				String uuids = null;
				
				ArrayList<String> favoritedUuids = FavoritesAndNotesManager.getInstance(getActivity()).getFavoriteUuids();
				ArrayList<String> notesUuids = FavoritesAndNotesManager.getInstance(getActivity()).getNotesUUIDs();
				
	            // add favorites and notes uuids in an array
				notesUuids.addAll(favoritedUuids);
				
				if(notesUuids.size() > 0){
					values.append("<h2>" + LocalizationManager.getString("menu_section_your_event_favorites") + "</h2>");
					// The main heading is added only when at least one uuid exists; otherwise
					// uuids stays null and is passed as null to every section query.
					values.append("\n" + "\n");
					
					// create the query for the favorited uuids
					uuids = DBQueriesProvider.getExportFavoritesQuery(notesUuids);		

				}
				
				// get exhibitors
				values.append(getExportData(DatabaseEntityAliases.BOOTH, uuids, "menu_section_your_event_exhibitors"));

				// get sessions
				values.append(getExportData(DatabaseEntityAliases.SESSION, uuids, "menu_section_your_event_sessions"));

				// get products
				values.append(getExportData(DatabaseEntityAliases.PRODUCT, uuids, "menu_section_your_event_products"));
				
				// get persons
				values.append(getExportData(DatabaseEntityAliases.PERSON, uuids, "menu_section_meg_persons"));

				// Sections are appended in the fixed order exhibitors, sessions, products,
				// persons; each empty section contributes an empty string.
				return values.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Formats one entity section as HTML: a heading, then one numbered paragraph per row with
		 * entity-specific details and, when present, the item's note.
		 */
		private String getExportData(DatabaseEntityAliases databaseEntityAliases, String uuids, String exportEntityName) {
			
			StringBuilder values = new StringBuilder();
			String exportNoteLabel = LocalizationManager.getString("export_note");
							
			// select the results for the entity
		    Cursor	eventResults = DBQueriesProvider.getQueryForEntity(getContext(), databaseEntityAliases, null, uuids, null).toCursor(getContext());
			
			// A section heading is written only when the query returns rows, so entities with
			// nothing to show leave no trace in the export.
			if (eventResults != null && eventResults.getCount() > 0) {	
				
				values.append("<br>");
				values.append("<h3>" + LocalizationManager.getString(exportEntityName) + "</h3>");
				values.append("\n");
				
				// Resetting here makes numbering start at 1 in every section.
				counter = 0;
				while(eventResults.moveToNext()){
					counter += 1;
					switch(databaseEntityAliases) {
						case SESSION:
							// A row renders as an indented paragraph such as "<b>1.</b>
							// <b>Title</b>", followed by comma-separated details.
							values.append("<P>" + " &nbsp;&nbsp;&nbsp;" + "<b>" + counter + "." + "</b> " + "<b>" + eventResults.getString(eventResults.getColumnIndex(EntityColumns.TITLE)) + "</b>");
							
							// populate session times
							if (!TextUtils.isEmpty(eventResults.getString(eventResults.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH))) && !TextUtils.isEmpty(eventResults.getString(eventResults.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH)))) {
								
								// get time format
								String timeFormat;
								// Uses the device's 12-hour or 24-hour setting, for example "02:30
								// PM" versus a 24-hour "14:30".
								if(DateTimeUtils.is12HoursFormat(getActivity())){
									timeFormat = "hh:mm a";
								}else{
									timeFormat = "kk:mm";
								}
								
								Calendar startTime = DateTimeUtils.parseDatabaseTimeToCalendar(eventResults.getString(eventResults.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH)));
								Calendar endTime = DateTimeUtils.parseDatabaseTimeToCalendar(eventResults.getString(eventResults.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH)));
								
								// Appends ", <date>, <start> - <end>", only when both epoch
								// columns are non-empty.
								values.append(", " + DateTimeUtils.getFormattedDate(getActivity(), startTime.getTimeInMillis()) + ", " + DateFormat.format(timeFormat, startTime) + " - " + DateFormat.format(timeFormat, endTime));	
							}
							
							// get location row top	
							if(!TextUtils.isEmpty(eventResults.getString(eventResults.getColumnIndex(EntityColumns.SESSION.LOCATION)))){
								
								// The session's location uuid selects a location row whose
								// ROW_TOP, when non-empty, is appended.
								String uuid = eventResults.getString(eventResults.getColumnIndex(EntityColumns.SESSION.LOCATION)); 
								Cursor cursor = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), uuid, EntityColumns.UUID, true).toCursor(getActivity());
								
								if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
									ContentValues cv = new ContentValues();
									DatabaseUtils.copyCursorToContentValues(cursor, cv);
									String row_top = cv.getAsString(EntityColumns.ROW_TOP);
									if(!TextUtils.isEmpty(row_top)){
										values.append(", " +row_top);
									}
									cursor.close();
								}
							}
							break;

						case BOOTH:
							
							values.append("<P>" + " &nbsp;&nbsp;&nbsp;" + "<b>" + counter + "." + "</b> " + "<b>" + eventResults.getString(eventResults.getColumnIndex(EntityColumns.TITLE)) + "</b>");
							
							// The booth uuid drives both the booth location lookup and the contact
							// details lookup below.
							String uid = eventResults.getString(eventResults.getColumnIndex(EntityColumns.UUID));	
							
							// get booth location details	
							if(!TextUtils.isEmpty(uid)){															

								// From the first booth location row, appends the booth number and,
								// through its location uuid, that location's ROW_TOP.
								Cursor cursor = DBQueriesProvider.getBoothLocationQuery(getActivity(), uid, EntityColumns.BOOTH_LOCATION.BOOTH, null).toCursor(getActivity());
								
								if(cursor.moveToFirst() && cursor.getCount() > 0){	
									ContentValues cv = new ContentValues();
									DatabaseUtils.copyCursorToContentValues(cursor, cv);
									if(!TextUtils.isEmpty(cv.getAsString(EntityColumns.BOOTH_NUMBER))){
										if(!TextUtils.isEmpty(cv.getAsString(EntityColumns.BOOTH_NUMBER))){	
											values.append(", " + cv.getAsString(EntityColumns.BOOTH_NUMBER));
										}										
										if(!TextUtils.isEmpty(cv.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION))){
											String locUid = cv.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION); 
											Cursor cu = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locUid, EntityColumns.UUID, true).toCursor(getActivity());
											
											if(cu != null && cu.moveToFirst() && cu.getCount() > 0){
												ContentValues v = new ContentValues();
												DatabaseUtils.copyCursorToContentValues(cu, v);
												String row_top = v.getAsString(EntityColumns.ROW_TOP);
												if(!TextUtils.isEmpty(row_top)){
													values.append(", " +row_top);
												}												
												cu.close();
											}
										}	
									}
								}
								// Closes the booth location cursor.
								cursor.close();
							}
														
							// get booth contact details	
							ContactDetail contactDetail = ContactDetail.getContactDetails(context, uid);
							if(contactDetail != null){
								if(contactDetail.getAddress() != null && !TextUtils.isEmpty(contactDetail.getAddress())){
									values.append(", " + contactDetail.getAddress());
								}
								if(contactDetail.getCity() != null && !TextUtils.isEmpty(contactDetail.getCity())){
									values.append(", " + contactDetail.getCity());
								}
								if(contactDetail.getZip() != null && !TextUtils.isEmpty(contactDetail.getZip())){
									values.append(", " + contactDetail.getZip());
								}
								if(contactDetail.getCountry() != null && !TextUtils.isEmpty(contactDetail.getCountry())){
									values.append(", " + contactDetail.getCountry());
								}								
								if(contactDetail.getPhones() != null && contactDetail.getPhones().size() > 0){
									for(Phone phone : contactDetail.getPhones()){
										if(!TextUtils.isEmpty(phone.getNumber())){
											values.append(", " + phone.getNumber());
										}
									}
								}
								if(contactDetail.getEmail() != null && contactDetail.getEmail().size() > 0){
									for(Email email : contactDetail.getEmail()){
										if(!TextUtils.isEmpty(email.getAddress())){
											values.append(", " + email.getAddress());
										}
									}
								}
								if(contactDetail.getWebSites() != null && contactDetail.getWebSites().size() > 0){
									for(String website : contactDetail.getWebSites()){
										if(!TextUtils.isEmpty(website)){
											values.append(", " + website);
										}
									}
								}
							}				
							break;
						
						case PRODUCT:
							
							// Products append the title of the booth referenced in their booth
							// column.
							values.append("<P>" + " &nbsp;&nbsp;&nbsp;" + "<b>" + counter + "." + "</b> " + "<b>" + eventResults.getString(eventResults.getColumnIndex(EntityColumns.TITLE)) + "</b>");	
							
							// get booth details
							if (!TextUtils.isEmpty(eventResults.getString(eventResults.getColumnIndex(EntityColumns.PRODUCT.BOOTH)))) {
								String uuid = eventResults.getString(eventResults.getColumnIndex(EntityColumns.PRODUCT.BOOTH)); 
								Cursor cursor = DBQueriesProvider.getBoothQuery(getActivity(), uuid, EntityColumns.UUID).toCursor(getActivity());
								if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
									ContentValues cv = new ContentValues();
									DatabaseUtils.copyCursorToContentValues(cursor, cv);

									String title = cv.getAsString(EntityColumns.TITLE);
									if(!TextUtils.isEmpty(title)){
										values.append(", " +title);
									}

									cursor.close();
								}
							}
							break;
						
						case PERSON:
							
							// Persons use the full name instead of a title and append the position
							// when present.
							values.append("<P>" + " &nbsp;&nbsp;&nbsp;" + "<b>" + counter + "." + "</b> " + "<b>" + eventResults.getString(eventResults.getColumnIndex(EntityColumns.FULL_NAME)) + "</b>");	
							if (!TextUtils.isEmpty(eventResults.getString(eventResults.getColumnIndex(EntityColumns.POSITION)))) {
								values.append(", " +eventResults.getString(eventResults.getColumnIndex(EntityColumns.POSITION)));
							}
						
							break;
						
						default:
							break;
					}
					
					// get notes
					String uid = eventResults.getString(eventResults.getColumnIndex(EntityColumns.UUID));	
					String note = FavoritesAndNotesManager.getInstance(getActivity()).getNoteForItem(databaseEntityAliases, uid);
					if(!TextUtils.isEmpty(note)){
						values.append("<P>" + " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + " -" + "<i>" + exportNoteLabel + "</i>" + " " + note);
					}
				}
			
				// close cursor
				eventResults.close();
			}
			// Returns an empty string when the query yields no rows.
			return values.toString();
		}
	}
}
