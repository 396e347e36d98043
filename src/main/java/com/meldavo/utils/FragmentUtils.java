/*
 * Static helpers that move the app between events and screens: they switch the current event and
 * restart the main activity, return to the events list, open networking screens by building
 * meglink strings for FragmentLauncher, start document downloads, and trim or refresh the support
 * fragment back stack. Event switching goes through EventsManager's current event, which
 * launchEvent sets before it reopens the content provider database and reloads permissions and
 * favorites. The screen helpers hand a target meglink and a redirect meglink to
 * FragmentLauncher.handleNetworkingFragment. The stack helpers act on whatever fragment sits in
 * R.id.fragment_container.
 */
package com.meldavo.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.listview.EventsListFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.map.MapHallsListViewFragment;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapViewFragment;
import com.meldavo.message.InboxFragment;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.meldavo.nativenetworking.login.LoginFragment;
import com.meldavo.nativenetworking.login.SignupFragment;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.provider.MultiEventContentProvider;

import java.util.List;

public class FragmentUtils 
{
	
	/**
	 * A null event does nothing. Otherwise the current event is set first, so the database reopen,
	 * the permission pass and the favorites load that follow all run with the new event in place
	 * before MainActivity starts.
	 */
	public static void launchEvent(Event event, Context context, String megLink) 
	{
		if(event != null)
		{
			EventsManager.getInstance().setCurrentEvent(event);
			// The database is closed and then opened again after the current event changes, so the
			// reopen happens with the new event already set.
			MultiEventContentProvider.closeDatabase(context);
			MultiEventContentProvider.openDatabase(context);
			PermissionsManager.getInstance(context).applyContentPermissionsToCurrentEvent();
			FavoritesAndNotesManager.getInstance(context).loadAllFavoritesAndNotesOfCurrentEvent();
			FavoritesAndNotesManager.getInstance(context).copyFavoritesAndNotes();
			Intent intent = new Intent(context, MainActivity.class);
			
			// A non-empty meglink makes MainActivity start with an action and extra that carry
			// that link. With no link and the events list disabled, the calling activity is
			// finished and CLEAR_TOP is set. With no link and the list enabled, a plain intent is
			// sent.
			if(!TextUtils.isEmpty(megLink))
			{
				intent.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT");
				intent.putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", megLink);
			}
			else if(!EventsManager.getInstance().isEventsListEnabled())
			{
				// The cast on the next line requires context to be an Activity on this branch.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Activity)context).finish(); //eliminate the Events List Fragment from the stack
			}

			context.startActivity(intent);
		}
	}
	
	/**
	 * The method only sends a broadcast with the meglink as an extra, which may be null. Opening
	 * the list depends on whichever receiver handles this action.
	 */
	public static void sendBroadcastToLaunchEventsList(Context context, String megLink) 
	{
		Intent broadcastIntent = new Intent("MULTI_EVENT_LAUNCH_EVENTS_LIST");
		broadcastIntent.putExtra("MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK", megLink);
		context.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * context must be a MainActivity because of the cast. The activity is finished before
	 * EventsListActivity starts, and the meglink goes out under the same action and extra key that
	 * launchEvent uses for MainActivity.
	 */
	public static void launchEventsList(Context context, String megLink)
	{
		((MainActivity) context).finish(); // eliminate MainActivity from the stack to return to events list when back button is clicked.
		Intent intent = new Intent(context, EventsListActivity.class);
		intent.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT");
		intent.putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", megLink);
		context.startActivity(intent);
	}
	
	public static void homeButtonAction(FragmentActivity context)
	{
		// The home screen collection link goes to the meglink handler, with the current event's
		// display name as the title.
		FragmentLauncher.handleMeglink(context, CurrentEventConfigurationProvider.getEventDisplayName(), "meglink://home_screen/collection", 0, null);
	}
	
	/**
	 * Looks up the document row by uuid and opens it without attaching it to an email.
	 */
	public static void downloadDocument(FragmentActivity context, String uuid)
	{
		downloadDocumentAndAttachToEmail(context, uuid, false);
	}
	
	public static void openAccessCodeScreen(FragmentActivity context, String redirectMeglink)
	{
			String megLink = "meglink://networking/access_code";
			String sectionTitle = LocalizationManager.getString("screen_title_access_code");
			// The last argument is true for the access code, signup and login screens and false
			// for the two resend screens. Its effect is decided inside FragmentLauncher.
			FragmentLauncher.handleNetworkingFragment(context, megLink, redirectMeglink, sectionTitle, true);
	}
	
	public static void openAccessCodeResendScreen(FragmentActivity context, String redirectMeglink)
	{
			String megLink = "meglink://networking/access_code_resend";
			String sectionTitle = LocalizationManager.getString("screen_title_request_access_code");
			FragmentLauncher.handleNetworkingFragment(context, megLink, redirectMeglink, sectionTitle, false);
	}
	
	public static void openPasswordResendScreen(FragmentActivity context, String redirectMeglink)
	{
			String megLink = "meglink://networking/password_resend";
			String sectionTitle = LocalizationManager.getString("screen_title_request_password");
			FragmentLauncher.handleNetworkingFragment(context, megLink, redirectMeglink, sectionTitle, false);
	}
	
	
	
	public static void openSignupScreen(FragmentActivity context, String redirectMeglink)
	{
			String megLink = "meglink://networking/signup";
			String sectionTitle = LocalizationManager.getString("screen_title_sign_up");
			FragmentLauncher.handleNetworkingFragment(context, megLink, redirectMeglink, sectionTitle, true);
	}
	
	public static void openLoginScreen(FragmentActivity context, String redirectMeglink)
	{
			String megLink = "meglink://networking/login";
			String sectionTitle = LocalizationManager.getString("screen_title_login");
			FragmentLauncher.handleNetworkingFragment(context, megLink, redirectMeglink, sectionTitle, true);
	}
	
	public static void openAttendeesListScreen(FragmentActivity context)
	{
		String megLink = "meglink://attendees/collection";
		String sectionTitle = LocalizationManager.getString("menu_section_networking_attendees");
		// The attendees list passes its own link as the redirect target.
		FragmentLauncher.handleNetworkingFragment(context, megLink, megLink, sectionTitle, true);
	}
	
	public static BaseFragment openAttendeesDetailViewScreen(FragmentActivity context, String megLink)
	{
		// Returns the fragment FragmentLauncher gives back, with an empty title and the link as
		// its own redirect.
		return FragmentLauncher.handleNetworkingFragment(context, megLink, megLink, "", false);
	}
	
	public static void openEditProfileScreen(FragmentActivity context, boolean isNetworkingMeetingsEnabled, boolean showAttendeesList, String redirectMeglink)
	{
			String megLink = "meglink://networking/edit_profile?showAttendeesList=" + showAttendeesList + "&isNetworkingMeetingsEnabled=" + isNetworkingMeetingsEnabled;
			FragmentLauncher.handleNetworkingFragment(context, megLink, redirectMeglink, "", false);
	}
	
	public static void openAvailabilityScreen(FragmentActivity context, boolean showAttendeesList, String redirectMeglink)
	{
		String megLink = "meglink://networking/availability?showAttendeesList=" + Boolean.toString(showAttendeesList);
		FragmentLauncher.handleNetworkingFragment(context, megLink, redirectMeglink, "", false);
	}
	
	public static void openConversationScreen(FragmentActivity context, String attendeeUuid)
	{
		// The uuid is concatenated as given, without URL encoding.
		String megLink = "meglink://networking/conversation?attendee_uuid=" + attendeeUuid;
		FragmentLauncher.handleNetworkingFragment(context, megLink, megLink, "", false);
	}
	
	public static void openMeetingDetailViewScreen(FragmentActivity context, String meetingUuid)
	{
		String megLink = "meglink://networking/meetings?meeting_uuid=" + meetingUuid;
		FragmentLauncher.handleNetworkingFragment(context, megLink, megLink, "", false);
	}
	
	public static void openEventsListOrDefaultEvent(FragmentActivity context)
	{	
			// With the events list enabled, the list fragment replaces the container. Otherwise
			// the first event becomes current, and get(0) throws IndexOutOfBoundsException on an
			// empty events list.
			if(EventsManager.getInstance().isEventsListEnabled())
				showEventsListFragment(context);
			else
			{
				Event event = EventsManager.getInstance().getEvents().get(0);
				EventsManager.getInstance().setCurrentEvent(event);
				Event currentEvent = EventsManager.getInstance().getCurrentEvent();
				
				boolean showEvent = true;
				// Access is checked only when app-level login and networking attendee management
				// are both on. Otherwise the event is always shown.
				if (EventsManager.getInstance().isAppLevelLoginEnabled() && EventsManager.getInstance().isNetworkingAttendeeManagementEnabled())
				{
					showEvent = PermissionsManager.getInstance(context).isEventAccessible(currentEvent);
				}
				// An inaccessible event shows a toast, logs the user out and opens login, which
				// redirects to the attendees list afterwards.
				if(!showEvent)
				{
					Toast.makeText(context, LocalizationManager.getString("event_not_accessible"), Toast.LENGTH_LONG).show();
					NetworkingUtils.logoutUser(context);
					openLoginScreen(context, "meglink://attendees/collection");
				}
				else
				{
					// The activity is finished here. Because the meglink is null and the events
					// list is disabled, launchEvent also calls finish on it and sets CLEAR_TOP.
					context.finish();
					launchEvent(event, context, null);
				}
			}
	}
	
	public static void showEventsListFragment(FragmentActivity context)
	{
		EventsListFragment eventsListFragment = new EventsListFragment();
		
		FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();		
		
		// The replace is not added to the back stack, so back does not return to the fragment it
		// replaced. commit only queues the change.
		fragmentTransaction.replace(R.id.fragment_container, eventsListFragment);
		fragmentTransaction.commit();
	}
	
	/**
	 * Unlike openEventsListOrDefaultEvent, this checks access whatever the login flags are. It
	 * does nothing when the first event is null or not accessible.
	 */
	public static void launchDefaultEvent(FragmentActivity context)		
	{
		Event event = EventsManager.getInstance().getEvents().get(0);
		if (event != null)
		{
			if(PermissionsManager.getInstance(context).isEventAccessible(event))
			{
				EventsManager.getInstance().setCurrentEvent(event);
				context.finish();
				launchEvent(event, context, null);
			}
		}
	}

	public static void downloadDocument(FragmentActivity context, String title,
			String url, String fileName, boolean attachToEmail) 
	{
		
		// The MIME type is always looked up for pdf, whatever fileName holds.
		DocumentDownloadProgressFragment.openDocument(context, title, url, fileName, MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"), attachToEmail);
	}
	
	public static void downloadDocumentAndAttachToEmail(FragmentActivity context, String uuid, boolean attachToEmail)
	{
		// Reads the first document row for the uuid. A null result ends the method without opening
		// anything.
		ContentValues cv = DBQueriesProvider.getDocumentFirstRowQuery(context, uuid).toContentValues(context);
		if (cv != null)
		{
			String title = cv.getAsString(EntityColumns.TITLE);
			String fileUrl = cv.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);
			String filePath = cv.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);
			
			String extension = MimeTypeMap.getFileExtensionFromUrl(filePath).toLowerCase();
			
			filePath = filePath.replace("?", "");
			filePath = filePath.replace("%", "");
			filePath = filePath.replace(":", "");
			
			filePath += "." + extension.toLowerCase();
			
			DocumentDownloadProgressFragment.openDocument(context, title, fileUrl, filePath, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension), attachToEmail);
		}
	}
	
	/*
	 * Whether the megLink belongs to the same event currently displayed or not
	 */
	public static boolean isMeglinkFromCurrentEvent(String megLink)
	{
		boolean isCurrentEvent = true;
		if(megLink == null || !megLink.contains("events"))
			return isCurrentEvent; 
		
		String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
		if(eventIdentifier != null && megLink.contains(eventIdentifier))
			return isCurrentEvent;
		else if(eventIdentifier != null && (megLink.equals("meglink://events") || megLink.equals("meglink://events/")))
			return isCurrentEvent;
		else 
			return false;
	}
	
	public static void removeLastFragmentFromStack(FragmentActivity context)
	{
		FragmentManager fragmentManager = context.getSupportFragmentManager();
		// popBackStackImmediate runs only when there is an entry. executePendingTransactions runs
		// either way, so queued transactions are applied before the method returns.
		int numFragments = fragmentManager.getBackStackEntryCount();
		if(numFragments > 0)
			fragmentManager.popBackStackImmediate();
		
		fragmentManager.executePendingTransactions();
	}
	
	public static void removeLastNetworkingFragmentFromStack(FragmentActivity context)
	{
		// The cast expects the container fragment to be a BaseFragment. An empty container gives
		// null, which fails every instanceof test and removes nothing.
		BaseFragment fragment = (BaseFragment)context.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if(fragment instanceof SignupFragment ||
		   fragment instanceof LoginFragment ||
		   fragment instanceof AccessCodeAuthenticationFragment ||
           fragment instanceof  EditProfileFragment ||
           fragment instanceof AttendeeMeetingsAvailabilityFragment ||
           fragment instanceof InboxFragment)
		{
			removeLastFragmentFromStack(context);
		}
	}
	
	public static void clearFragmentBackStack(FragmentActivity context)
	{
		FragmentManager fragmentManager = context.getSupportFragmentManager();
		// Each immediate pop lowers the count right away, so the loop ends once the stack is
		// empty.
		while(fragmentManager.getBackStackEntryCount() > 0)
			fragmentManager.popBackStackImmediate();
	}
	
	public static void handleContentPermissionsUpdate(FragmentActivity context)
	{
		// Fragments are walked in the manager's order, and each non-null one is cast to
		// BaseFragment. An accessible fragment that is not a map fragment gets updateFragment. The
		// first map fragment, or the first fragment whose meglink is no longer accessible, clears
		// the back stack and stops the walk, so fragments after it are not updated.
		List<Fragment> fragments = context.getSupportFragmentManager().getFragments();
		if (fragments != null)
		{
			for(Fragment fragment : fragments)
			{
				if (fragment != null)
				{
					BaseFragment baseFrag = (BaseFragment)fragment;
				
					String megLink = baseFrag.getFragmentMegLink();
					//map fragments and no longer accessible fragments reset the whole back stack
					boolean isMapFragment = fragment instanceof MapHallsListViewFragment || fragment instanceof MapParentViewFragment || fragment instanceof MapViewFragment;
					if(isMapFragment || !DatabaseUtils.isMeglinkAccessible(context, megLink))
					{
						FragmentUtils.clearFragmentBackStack(context);
						break;
					}
					baseFrag.updateFragment();
				}
			}
		}
	}
	public static void removeLastWebviewNetworkingFragmentFromStack(FragmentActivity context)
	{
		BaseFragment fragment = (BaseFragment)context.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Pops only when the container currently shows a WebviewFragment.
		if(fragment instanceof WebviewFragment)
		{
			removeLastFragmentFromStack(context);
		}
	}
	
	public static boolean isEditModeEnabled(FragmentActivity context)
	{
		boolean isEditModeEnabled = false;
		BaseFragment fragment = (BaseFragment)context.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // True only for the edit profile or availability screens. An empty container gives false.
        isEditModeEnabled = fragment instanceof  EditProfileFragment ||
                            fragment instanceof  AttendeeMeetingsAvailabilityFragment;
		
		return isEditModeEnabled;
	}

	public static void sendFavoritesBroadcast(Context context)
	{
		// The broadcast carries no extras, so receivers learn only that some favorite changed.
		Intent intent = new Intent("BROADCAST_ENTITY_ITEM_FAVORITED");
		context.sendBroadcast(intent);
	}
}
