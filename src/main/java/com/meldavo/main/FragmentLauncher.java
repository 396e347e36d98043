/*
 * Turns meglink strings into screens (BaseFragment instances) and pushes them onto the activity's
 * fragment back stack. handleMeglink is the entry point: it saves favorites and notes, closes the
 * drawer and checks access and the owning event. It then sends networking links to
 * handleNetworkingFragment, which pushes its own result, and all other links to
 * getFragmentFromMeglink, whose result it pushes through addFragmentToBackStack.
 * getFragmentFromMeglink picks a screen with substring tests in a fixed order, so the first match
 * wins; some branches instead start an activity, download a document or show a toast and return
 * null, and null means nothing is pushed. Networking screens depend on the login state held by
 * NativeNetworkingManager, and a login step replaces the requested screen until that state is
 * complete.
 */
package com.meldavo.main;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.amiando.AmiandoDetailViewFragment;
import com.meldavo.amiando.AmiandoFragment;
import com.meldavo.beacons.BeaconsManager;
import com.meldavo.beacons.BeaconsSettingsFragment;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.fragments.ContactMEGFragment;
import com.meldavo.fragments.MoreTabFragment;
import com.meldavo.fragments.SerokiFragment;
import com.meldavo.fragments.SettingsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.fragments.WelcomeVideoFragment;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.listview.CategoriesListViewFragment;
import com.meldavo.listview.FavoritesListViewFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.menu.MenuFragment;
import com.meldavo.message.InboxFragment;
import com.meldavo.message.MessageDetailViewFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.meldavo.nativenetworking.login.LoginFragment;
import com.meldavo.nativenetworking.login.ResendCredentialsFragment;
import com.meldavo.nativenetworking.login.SignupFragment;
import com.meldavo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.meldavo.nativenetworking.meeting.MeetingsListFragment;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;

import java.util.Hashtable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds only static methods and no fields; all state it reads or changes lives in the activity,
 * its fragment manager, shared preferences and singleton managers.
 */
public class FragmentLauncher {

    /**
     * Checks run in order: logout, access code resend, password resend, then the login flow. A
     * content screen is chosen only when no login step is needed and the user is logged in. The
     * fragment is returned even when the duplicate check below skips the push, and null is
     * returned when nothing matches. redirectMeglink is stored on the fragment so the screen knows
     * the link to continue with.
     */
    public static BaseFragment handleNetworkingFragment(FragmentActivity activity, String meglink,
                                                         String redirectMeglink,
                                                         String fragmentTitle,
                                                         boolean removeLastNetworkingFragment) {
        BaseFragment fragment = null;
        // This is a substring test, so a link containing "logout" anywhere logs the user out;
        // fragment stays null, so the block below runs only if the user still counts as logged in
        // afterwards.
        if(meglink.contains("logout")) {
            NetworkingUtils.logoutUser(activity);
        }
        else if(meglink.contains("access_code_resend")) {
            // The same redirect link is handed to the resend screen, so after credentials are
            // resent the flow can continue to the originally requested link.
            fragment = ResendCredentialsFragment.newInstance(ResendCredentialsFragment.ResendCredentialsType.ACCESS_CODE, redirectMeglink);
            fragment.setTitle(fragmentTitle);
        }
        else if(meglink.contains("password_resend")) {
            fragment = ResendCredentialsFragment.newInstance(ResendCredentialsFragment.ResendCredentialsType.PASSWORD, redirectMeglink);
            fragment.setTitle(fragmentTitle);

        } else {
            // Returns null only when the user is authenticated, signed up and holds a session
            // token; any non-null login step makes the content selection below skip, so that step
            // is shown instead of the requested screen.
            fragment = getLoginNetworkingFragment(activity, fragmentTitle, redirectMeglink);
        }
        // Permission updates are checked before any logged-in screen is chosen. Inside, the
        // substring tests run in a fixed order, so a link containing both "inbox" and "meetings"
        // opens the inbox.
        if(fragment == null && NativeNetworkingManager.getInstance(activity).isUserLoggedIn()) {
            PermissionsManager.getInstance(activity).checkForPermissionsUpdates();

            // On the events list activity no fragment is assigned, so nothing is pushed; the
            // helper opens the events list or the default event itself.
            if(activity instanceof EventsListActivity) {
                if(EventsManager.getInstance().isAppLevelLoginEnabled()){
                    // App level login: open the events list or the default event
                    FragmentUtils.openEventsListOrDefaultEvent(activity);
                }
            }
            else if(activity instanceof MainActivity) {
                // Main activity logic
                if(meglink.contains("conversation")) {
                    Uri meglinkUri = Uri.parse(meglink);
                    String attendeeUuid = meglinkUri.getQueryParameter("attendee_uuid");

                    // The attendee_uuid parameter should resolve to a stored attendee. A missing
                    // attendee opens no screen.
                    Attendee attendee = AttendeeQueries.getInstance(activity).retrieveAttendeeWithDetails(attendeeUuid);

                    if(attendee != null) {
                        Bundle args = new Bundle();
                        // The argument key is filled from the stored attendee's uuid, and the same
                        // record is also passed to the fragment directly.
                        args.putString("REMOTE_PARTICIPANT_UUID", attendee.getUuid());

                        ConversationFragment messagingFragment = new ConversationFragment();
                        messagingFragment.setRemoteParticipant(attendee);
                        messagingFragment.setArguments(args);

                        fragment = messagingFragment;
                    }
                }
                else if(meglink.contains("inbox")) {
                    fragment = new InboxFragment();
                }
                else if(meglink.contains("meetings")) {
                    // A non-empty meeting_uuid opens that meeting's detail screen; a missing or
                    // empty one opens the meetings list with the given title.
                    Uri meglinkUri = Uri.parse(meglink);
                    String meetingUuid = meglinkUri.getQueryParameter("meeting_uuid");

                    if(!TextUtils.isEmpty(meetingUuid)) {
                        fragment = new MeetingDetailViewFragment();
                        fragment.getParameters().putString("meetingUuid",meetingUuid);
                    }
                    else {
                        fragment = new MeetingsListFragment();
                        fragment.setTitle(fragmentTitle);
                    }
                }
                else if(meglink.contains("edit_profile")) {
                    Uri meglinkUri = Uri.parse(meglink);
                    String showAttendeesListString = meglinkUri.getQueryParameter("showAttendeesList");
                    String isNetworkingMeetingsEnabledString = meglinkUri.getQueryParameter("isNetworkingMeetingsEnabled");

                    // Boolean.parseBoolean is true only for "true" in any case, so a missing
                    // parameter (null) gives false.
                    boolean showAttendeesList = Boolean.parseBoolean(showAttendeesListString);
                    boolean isNetworkingMeetingsEnabled = Boolean.parseBoolean(isNetworkingMeetingsEnabledString);

                    fragment = EditProfileFragment.newInstance(showAttendeesList, isNetworkingMeetingsEnabled, redirectMeglink);
                }
                else if(meglink.contains("availability")) {
                    Uri meglinkUri = Uri.parse(meglink);
                    String showAttendeesListString = meglinkUri.getQueryParameter("showAttendeesList");
                    boolean showAttendeesList = Boolean.parseBoolean(showAttendeesListString);
                    fragment = AttendeeMeetingsAvailabilityFragment.newInstance(showAttendeesList, redirectMeglink);
                }
                else if((meglink.contains("attendees/") && !meglink.contains("attendees/collection"))) {
                    fragment = AttendeeDetailViewFragment.getInstance(meglink);
                }
                else if((meglink.contains("attendees/") && meglink.contains("attendees/collection"))) {
                    // The collection form "attendees/collection" opens the attendee list with the
                    // given title.
                    AttendeesListFragment attendeesListFragment = new AttendeesListFragment();
                    attendeesListFragment.setTitle(fragmentTitle);
                    fragment = attendeesListFragment;
                }

            }
        }

        // Only a chosen screen reaches the push; login steps and content screens both go through
        // it.
        if(fragment != null) {
            // Add fragment to backstack
            BaseFragment lastFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

            // Skips the push when the screen on top is the same kind of screen for the same link,
            // which avoids stacking the same screen twice.
            if(lastFragment==null ||
                    !(lastFragment.getClass() == fragment.getClass() && TextUtils.equals(lastFragment.getFragmentMegLink(), meglink))) {

                // The removal runs before the push, so it acts on screens already stacked and
                // never on the new fragment.
                if(removeLastNetworkingFragment) {
                    FragmentUtils.removeLastNetworkingFragmentFromStack(activity);
                }

                // These setters run before addFragmentToBackStack, so the fragment is fully
                // configured when it is pushed.
                fragment.lastVisitedScreenEnabled(false);
                fragment.setRedirectMeglink(redirectMeglink);
                addFragmentToBackStack(activity, fragment, meglink);
            }
        }
        return fragment;
    }

    /**
     * Attaches the parsed link parameters and the link itself, allows title updates, then pushes
     * through BaseFragment. With a null meglink the parameters are skipped when the parser returns
     * null, and no link is set on the fragment.
     */
    public static void addFragmentToBackStack(FragmentActivity activity, BaseFragment fragment, String meglink) {
        Hashtable<String, String> megLinkParameters = MeglinkUtils.getMegLinkParameters(meglink);

        if(megLinkParameters != null) {
            fragment.setMegLinkParameters(megLinkParameters);
        }
        if(meglink!=null) {
            fragment.setFragmentMegLink(meglink);
        }
        fragment.setTitleUpdateAllowed(true);
        BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), fragment, meglink, activity);
    }

    /**
     * Handles links that carry a service query parameter. The webview networking screen is removed
     * from the stack first, for any service value. Only "xing" and "linkedin", in any case, do
     * more; any other service ends the method here.
     */
    private static void handleNetworkingMeglink(FragmentActivity activity, Uri uri, String service){

        FragmentUtils.removeLastWebviewNetworkingFragmentFromStack(activity);

        String link = MeglinkUtils.reconstructMeglinkWithParametersFromUri(uri);
        String eventIdentifier = uri.getQueryParameter("eventIdentifier");

        if(service != null && (service.equalsIgnoreCase("xing") || service.equalsIgnoreCase("linkedin"))) {
            SharedPreferences appSharedPreferences = ApplicationManager.getAppSharedPreferences(activity);
            // commit() writes synchronously, and the flag is set before the event lookup, so it
            // stays set even when the event is missing or not accessible.
            appSharedPreferences.edit().putBoolean("SHARED_PREFERENCE_AUTHORIZATION_IN_PROGRESS", true).commit();

            // eventIdentifier comes from the query; a missing parameter or unknown event gives
            // null and stops the handling.
            Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);

            if(event != null &&
                    PermissionsManager.getInstance(activity).isEventAccessible(event)) {
                String redirect = uri.getQueryParameter("redirectMeglink");


                // The redirect is the link's own redirectMeglink parameter when non-empty,
                // otherwise the rebuilt link itself; the title is empty and the last networking
                // fragment is removed before the push.
                handleNetworkingFragment(activity, link, TextUtils.isEmpty(redirect)?link:redirect, "", true);
            }
        }
    }

    /**
     * Reads the entity alias and uuid from a detail link and picks a screen for that entity.
     * Documents are downloaded and give null; product categories open a categories list positioned
     * at the given index; more tab entries are looked up by uuid; every other entity opens a
     * sectioned detail view.
     */
    private static BaseFragment getFragmentFromDetailMeglink(FragmentActivity activity, String meglink,  ListViewFragment.ListQueryProvider queryProvider, int position){
        DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);

        // The entity alias must be non-null, as it is used here and in the switch below.
        LoggingUtils.logInAnalytics(activity.getApplicationContext(), "switched_to_screen|meglink://" + entity.toString() + "/" + uuid);
        BaseFragment fragment = null;
        switch(entity) {

            case DOCUMENT:
                LoggingUtils.logEventInGA("List view", "Show document", "(" +  entity + "):" +  uuid);
                LoggingUtils.logInAnalytics(activity.getApplicationContext(), "show_document|meglink://" + entity + "/" + uuid);

                FragmentUtils.downloadDocument(activity, uuid);
                break;
            case PRODUCT_CATEGORY:
                CategoriesListViewFragment categoriesListViewFragment = CategoriesListViewFragment.newInstance(null);
                // A null query provider gives a null filter query for the category list.
                String filterQuery = queryProvider != null ? queryProvider.query:null;
                categoriesListViewFragment.setCategoryUuid(position, filterQuery, uuid);
                fragment = categoriesListViewFragment;
                break;
            case MORE_TAB:
                fragment = getMoreTabItemFragment(activity, null, null, meglink);
                break;
            default:
                fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + entity.toString() + "/" + uuid);
                break;
        }
        return fragment;
    }

    private static BaseFragment getFragmentFromGeneralMeglink(FragmentActivity activity, String moreTabItemIdentifier, String title){
        BaseFragment currentFragment = null;
        // Both "messages_inbox" and "inbox" open the inbox.
        if (ArrayUtils.contains(new String[]{"messages_inbox","inbox"},moreTabItemIdentifier)) {
            currentFragment = new InboxFragment();
        }
        else if (moreTabItemIdentifier.equals("meg")) {
            currentFragment = new ContactMEGFragment();
        } else if (moreTabItemIdentifier.equals("welcome_video")) {
            currentFragment = new WelcomeVideoFragment();
        } else if (moreTabItemIdentifier.equals("settings")) {
            currentFragment = new SettingsFragment();
        } else if (moreTabItemIdentifier.equals("update")) {
            Toast.makeText(activity, LocalizationManager.getString("looking_for_updates"), Toast.LENGTH_SHORT).show();
            // The manual-update flag is committed before checkForUpdates runs, so it is already
            // stored when the check starts.
            EventsManager.getEventSharedPreferences(activity).edit().putBoolean("update_manual_enabled", true).commit();
            EventsManager.getInstance().getCurrentEvent().checkForUpdates(activity);
        } else {
            // The identifier is passed as the encoded title and the meglink as null, so the lookup
            // goes by decoded title.
            currentFragment = getMoreTabItemFragment(activity,
                    moreTabItemIdentifier, title, null);
        }
        return currentFragment;
    }

    /**
     * Looks up one more tab row, by the uuid of the meglink when it is non-empty, otherwise by the
     * decoded title. The first row is copied into ContentValues and a MoreTabFragment is built
     * from it; the row's link value and type may then replace that fragment or, for market, phone
     * and document links, act directly while the MoreTabFragment stays the result. Returns null
     * when no row is found.
     */
    private static BaseFragment getMoreTabItemFragment(FragmentActivity activity, String encodedTitle, String title, String meglink) {
        Cursor cursor = null;
        BaseFragment currentFragment = null;

        if(!TextUtils.isEmpty(meglink)) {
            // Look up the more tab entry by the uuid of the meglink
            String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
            // The uuid is taken from the meglink the same way as for detail links.
            cursor = DBQueriesProvider.getMoreTabQuery(activity, EntityColumns.UUID, uuid, null, true, true).toCursor(activity);
        } else {
            // Retrieve destination fragment "hidden" under 'More' tab button
            cursor = DBQueriesProvider.getMoreTabQuery(activity, EntityColumns.TITLE, Uri.decode(encodedTitle), null, true, true).toCursor(activity);
        }


        // Requires at least one row; only the first row is used.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, cv);

            currentFragment = new MoreTabFragment();

            String barTitle;

            // Titles listed in MenuFragment.blackList are not shown as stored; the bar title
            // becomes the localized string for the title key instead.
            if(!MenuFragment.blackList.contains(cv.getAsString(EntityColumns.TITLE))) {
                barTitle = cv.getAsString(EntityColumns.TITLE);
            }else{
                barTitle = LocalizationManager.getString(title);
            }

            currentFragment.setValues(barTitle, cv);

            String link = cv.getAsString(EntityColumns.MORE_TAB.VALUE);
            String type = cv.getAsString(EntityColumns.MORE_TAB.TYPE);
            String description = cv.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);

            String phone = cv.getAsString(EntityColumns.MORE_TAB.PHONE);
            String web = cv.getAsString(EntityColumns.MORE_TAB.WEBSITE);
            String email = cv.getAsString(EntityColumns.MORE_TAB.EMAIL);

            // A link counts as a document when it contains ".pdf" anywhere or ends in ".PDF", e.g.
            // "guide.pdf?v=2" matches through contains.
            if (!TextUtils.isEmpty(link)) {
                if (!link.contains(".pdf") && !link.endsWith(".pdf") && !link.endsWith(".PDF")) {
                    if (type.equalsIgnoreCase("link")) {
                        // Link entries go back through getFragmentFromMeglink with the bar title,
                        // position 0 and no query provider, so any meglink or web address stored
                        // in the row is routed like a normal link.
                        currentFragment = getFragmentFromMeglink(activity, barTitle, link, 0, null);
                    } else if (type.equalsIgnoreCase("image")) {
                        currentFragment = DetailImageViewFragment.newInstance(activity, link, DatabaseEntityAliases.MORE_TAB, cv.getAsString(EntityColumns.MORE_TAB.UUID), true, barTitle);
                    } else if (type.equalsIgnoreCase("market")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the market details page for this application's package; the
                        // MoreTabFragment built above stays the return value.
                        intent.setData(Uri.parse("market://details?id=" + MultiEventsApplication.getInstance().getApplicationPackage() + "&feature=featured-apps"));
                        activity.startActivity(intent);
                    }  else if (type.equalsIgnoreCase("phone")) {
                        // The stored link value is used as the number to dial.
                        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link)));
                    } else if (type.equalsIgnoreCase("detail")) {
                        DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + DatabaseEntityAliases.MORE_TAB + "/" + cv.getAsString(EntityColumns.UUID));
                                fragment.setTitle(barTitle);

                        currentFragment = fragment;
                    }
                } else {
                    // A document entry with a description and detail type shows the detail view
                    // instead of the document; with a description and another type the
                    // MoreTabFragment stays the result.
                    if(description != null && !TextUtils.isEmpty(description)) {
                        if (type.equalsIgnoreCase("detail")) {
                            String moreTabMeglink = "meglink://" + DatabaseEntityAliases.MORE_TAB + "/" + cv.getAsString(EntityColumns.UUID);
                            DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment.getInstance(moreTabMeglink);
                            fragment.setTitle(barTitle);

                            currentFragment = fragment;
                        }
                    }
                    else {
                        // Without a description the linked document is downloaded and opened
                        FragmentUtils.downloadDocument(activity, barTitle, link, link, false);
                    }
                }
            }
            else {
                // Open detail items only if they have a phone, website or email
                if (type.equalsIgnoreCase("detail") &&
                        !(TextUtils.isEmpty(phone) &&
                        TextUtils.isEmpty(web) &&
                        TextUtils.isEmpty(email))) {

                    // The detail view is addressed by a link rebuilt from the row's uuid, not by
                    // the stored link value.
                    DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + DatabaseEntityAliases.MORE_TAB + "/" + cv.getAsString(EntityColumns.UUID));
                    fragment.setTitle(barTitle);
                    currentFragment = fragment;
                }
            }
        }
        return currentFragment;
    }

    /**
     * Picks the empty-list text and query for an entity's list, then lets ListViewFragmentFactory
     * build the screen. The incoming query (null for collection links, a list query for flexible
     * lists) is replaced for top-level categories and top sponsors, and wrapped for documents and
     * people unless the link contains "lists". The favorites filter is enabled for the four
     * favorites and notes aliases.
     */
    private static BaseFragment getFragmentFromCollectionMeglink(FragmentActivity activity, String query, String meglink, DatabaseEntityAliases entity){
        String emptyListText = LocalizationManager.getString("empty_table_view_text");
        boolean enableFavoritesFilter = false;

        switch (entity) {
            case DOCUMENT:
                // Flexible list links contain "lists", so their item-based query is kept instead
                // of being wrapped in the documents collection query.
                if (!meglink.contains("lists")) {
                    query = DBQueriesProvider.getDocumentsCollectionQuery(query, activity);
                }
                emptyListText = LocalizationManager.getString("empty_table_view_text_documents");
                break;

            case PRODUCT_CATEGORY: {
                // Only top-level categories are listed: rows whose parent uuid is NULL or the
                // empty string.
                query = EntityColumns.PARENT_UUID + " is NULL or " + EntityColumns.PARENT_UUID + " is ''";
                emptyListText = LocalizationManager.getString("empty_table_view_text_categories");
                break;
            }
            case BOOTH:
                emptyListText = LocalizationManager.getString("empty_table_view_text_companies");
                break;
            case TOP_SPONSOR:
                // The top sponsor list ignores any incoming query and keeps only rows flagged with
                // 1.
                query = EntityColumns.TOP_SPONSOR + " = 1";
                emptyListText = LocalizationManager.getString("empty_table_view_text_top_sponsors");
                break;
            case SESSION:
                emptyListText = LocalizationManager.getString("empty_table_view_text_sessions");
                break;
            case MY_FAVORITES:
            case MY_FAVORITES_ONLY:
            case MY_NOTES_FAVORITES:
            case MY_NOTES_ONLY:
                enableFavoritesFilter = true;
                break;
            case PEOPLE:
            case PERSON:
                // Same rule as for documents: flexible list links keep their own query.
                if (!meglink.contains("lists")) {
                    query = DBQueriesProvider.getSpeakersCollectionQuery(query, activity);
                }
                emptyListText = LocalizationManager.getString("empty_table_view_text_speakers");
                break;
            case LISTS:
                emptyListText = LocalizationManager.getString("empty_table_view_text");
                break;
            case PRODUCT:
                emptyListText = LocalizationManager.getString("empty_table_view_text_products");
                break;
            case TRACK:
            case EVENT_NEWS:
                emptyListText = LocalizationManager.getString("empty_table_view_text_news");
                break;
            // Add new case handlers here.
            default:
                // Don't update query string.
                break;
        }

        // The factory receives the final query and the full link; a null result skips the settings
        // below and is returned as is.
        BaseFragment currentFragment = ListViewFragmentFactory.getListViewFragment(activity, entity, query, true, meglink);

        if(currentFragment != null) {
            currentFragment.setEmptyListText(emptyListText);

            // The favorites filter is only applied when the result is a tab view.
            if (currentFragment instanceof TabsViewFragment) {
                ((TabsViewFragment) currentFragment).setFavoritesFilterEnabled(enableFavoritesFilter);
            }
        }
        return currentFragment;
    }

    /**
     * Reads the list row for uuid, resolves its entity type (lowercased) and builds a query from
     * the row's item list, then shows it as a collection of that entity. The cursor is closed
     * before delegating, and null is returned when no row is found.
     */
    private static BaseFragment getFlexibleListFragment(FragmentActivity activity, String link, String uuid){
        BaseFragment fragment = null;

        Cursor c = DBQueriesProvider.getListsQuery(activity, uuid).toCursor(activity);

        if (c != null && c.moveToFirst()) {
            String listItemEntityType = c.getString(c.getColumnIndex(EntityColumns.LISTS.ENTITY_TYPE));
            DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(listItemEntityType.toLowerCase());

            String listItemEntityItems = c.getString(c.getColumnIndex(EntityColumns.LISTS.ITEMS));

            // The query builder receives the entity type as stored, not the lowercased form used
            // for resolution.
            String listQuery = DBQueriesProvider.getFlexibleListsQuery(listItemEntityType, listItemEntityItems);
            c.close();

            // The full link, which contains "lists", is passed on so the collection step keeps
            // this query.
            fragment = getFragmentFromCollectionMeglink(activity, listQuery, link, entity);
        }
        return fragment;
    }

    private static BaseFragment getFavoritesFragment(String meglink){
        BaseFragment fragment = null;
        if(meglink.contains("favoritesOnly")){
            fragment = FavoritesListViewFragment.newInstance(DatabaseEntityAliases.MY_FAVORITES_ONLY, meglink);
        }
        else if(meglink.contains("notesOnly")) {
            fragment = FavoritesListViewFragment.newInstance(DatabaseEntityAliases.MY_NOTES_ONLY, meglink);
        }
        else if(meglink.contains("favoritesAndNotes") || meglink.contains("favorites")) {
            fragment = FavoritesListViewFragment.newInstance(DatabaseEntityAliases.MY_NOTES_FAVORITES, meglink);
        }
        return fragment;
    }

    /**
     * Creates the ticket detail screen without pushing it; when deleteLastFragment is true the top
     * fragment is removed first.
     */
    public static BaseFragment getAmiandoDetailViewFragment(FragmentActivity activity, String ticketString, boolean deleteLastFragment) {
        if(deleteLastFragment) {
            FragmentUtils.removeLastFragmentFromStack(activity);
        }
        AmiandoDetailViewFragment amiandoDetailViewFragment = new AmiandoDetailViewFragment();
        amiandoDetailViewFragment.setTicketDetails(ticketString);
        return amiandoDetailViewFragment;

    }


    /**
     * Chooses the next login step: not authenticated gives the access code screen, authenticated
     * but not signed up gives signup, signed up without a session token gives login. Null means
     * none of these applies and the user can see networking content.
     */
    private static BaseFragment getLoginNetworkingFragment(FragmentActivity activity, String title, String redirectMeglink) {
        BaseFragment loginNetworkingFragment = null;

        // The session token is read once, before the checks, and used only for the last step.
        String sessionToken = NativeNetworkingManager.getInstance(activity).getSessionToken();


        if(!NativeNetworkingManager.getInstance(activity).isUserAuthenicated()) {
            AccessCodeAuthenticationFragment fragment = AccessCodeAuthenticationFragment.newInstance(redirectMeglink);
            fragment.setTitle(title);
            loginNetworkingFragment = fragment;
        } else if(NativeNetworkingManager.getInstance(activity).isUserAuthenicated() && !NativeNetworkingManager.getInstance(activity).isUserSignedUp()) {
            SignupFragment fragment = SignupFragment.newInstance(activity, redirectMeglink);
            fragment.setTitle(title);
            loginNetworkingFragment = fragment;
        }  else if(NativeNetworkingManager.getInstance(activity).isUserSignedUp() && TextUtils.isEmpty(sessionToken)) {
            LoginFragment fragment = LoginFragment.newInstance(activity, redirectMeglink);
            fragment.setTitle(title);
            loginNetworkingFragment = fragment;
        }

        return loginNetworkingFragment;
    }

    /**
     * Entry point for opening a meglink from the user interface. Favorites and notes are written
     * to disk first. The activity must contain the drawer layout, and for an events link it must
     * be a MainActivity.
     */
    public static void handleMeglink(FragmentActivity activity, String title, String meglink, int position, ListViewFragment.ListQueryProvider queryProvider) {
        // Persist favorites and notes before switching screens
        FavoritesAndNotesManager.getInstance(activity).storeFavoritesAndNotesToDisk();

        // An open start drawer is closed before any navigation happens.
        if(((DrawerLayout)activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START)) {
            ((DrawerLayout)activity.findViewById(R.id.drawer_layout)).closeDrawers();
        }

        // An events meglink finishes the main activity. Otherwise we continue to handle the meglink
        if(meglink.equalsIgnoreCase("meglink://events")||meglink.equalsIgnoreCase("meglink://events/") ) {
            ((MainActivity)activity).finish();
        }
        else if (DatabaseUtils.isMeglinkAccessible(activity, meglink)) {

            // See if the meglink belongs to the current event or another one
            if (FragmentUtils.isMeglinkFromCurrentEvent(meglink)) {

                BaseFragment fragment = null;

                // Networking and attendee links not starting with "meg-" go to
                // handleNetworkingFragment, which pushes its own result, using the meglink as its
                // own redirect. All other links are built here and pushed only when a screen was
                // created.
                if((meglink.contains("networking") || meglink.contains("attendee")) && !meglink.startsWith("meg-")) {
                    fragment = handleNetworkingFragment(activity, meglink, meglink, title, true);
                } else{
                    fragment = getFragmentFromMeglink(activity, title, meglink, position, queryProvider);
                    if(fragment != null){
                        addFragmentToBackStack(activity, fragment, meglink);
                    }
                }

            } else{
                // A link from another event is sent as a broadcast to launch the events list
                // instead of opening a screen here.
                FragmentUtils.sendBroadcastToLaunchEventsList(activity, meglink);
            }
        }
    }

    /**
     * This method will create the requested fragment based on a meglink. Keep in mind that in case of
     * Networking this method needs to handle session checks and redirect accordingly
     * meglink contains the url of the requested fragment, @param title contains information for the title
     * of the fragment (not necessarily used in case of detail view meglinks),
     * @param position contains information for the position of the detail view (if a detail view is requested)
     * and @param queryProvider contains the query information of a detail view.
     * */
    public static BaseFragment getFragmentFromMeglink(FragmentActivity activity, String title, String meglink, int position, ListViewFragment.ListQueryProvider queryProvider) {
        BaseFragment currentFragment = null;
        try{
            Uri uri = Uri.parse(meglink);
            String service = uri.getQueryParameter("service");

            if(!TextUtils.isEmpty(service)){
                handleNetworkingMeglink(activity, uri, service);
                return null;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        // A null or empty meglink returns null.
        if (!TextUtils.isEmpty(meglink)) {

            LoggingUtils.logInAnalytics(activity.getApplicationContext(), "switched_to_screen|" + meglink);
            // Mail and phone links are handed to the system with ACTION_VIEW; a failure to start
            // an activity is only printed, and null is returned.
            if (meglink.startsWith("mailto:") || meglink.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(meglink));
                    activity.startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                // Handle documents
                if (meglink.contains(".pdf") || meglink.endsWith(".pdf") || meglink.endsWith(".PDF")) {
                    FragmentUtils.downloadDocument(activity, "", meglink, meglink, false);
                } else {
                    // Handle native fragments

                    if(meglink.contains("home_screen")) {
                        currentFragment = new HomeScreenFragment();
                    }
                    else if(meglink.contains("seroki")) {
                        currentFragment = SerokiFragment.newInstance();
                        currentFragment.setTitle(title);
                        currentFragment.setTitleUpdateAllowed(true);
                    }
                    // Check if this is a web page
                    else if (meglink.startsWith("http") || meglink.startsWith("https")) {
                        // startsWith("http") also matches "https" links; the page title may be
                        // updated later because title updates are allowed.
                        currentFragment = WebviewFragment.newInstance(title, meglink, null);
                        currentFragment.setTitleUpdateAllowed(true);
                    }
                    // Handle beacons settings meglink
                    else if (meglink.contains("ibeacons")) {
                        // Without the beacon service no screen is created and null is returned.
                        if (BeaconsManager.getInstance(activity).isBeaconServiceAvailable()) {
                            currentFragment = BeaconsSettingsFragment.newInstance();
                        }
                    }
                    // Handle licenses meglink
                    else if (meglink.contains("licenses")) {
                        currentFragment = new LicenseFragment();
                    }
                    else if(meglink.contains("amiando")) {
                        // A stored ticket identifier opens its detail screen; none stored opens
                        // the ticket entry screen.
                        String amiandoTicket = EventsManager.getEventSharedPreferences(activity).getString(AmiandoFragment.AMIANDO_TICKET_IDENTIFIER, null);

                        if(amiandoTicket == null)
                            currentFragment = new AmiandoFragment();
                        else {
                            currentFragment = getAmiandoDetailViewFragment(activity, amiandoTicket, false);
                        }

                    }
                    // Handle Indoor maps meglink
                    else if (meglink.contains("navigation?")) {
                        String originUuid = meglink.substring(meglink.indexOf("=") + 1, meglink.indexOf("&"));
                        String destinationUuid = meglink.substring(meglink.lastIndexOf("=") + 1, meglink.length());

                        currentFragment = MapParentViewFragment.navigation(originUuid, destinationUuid);
                    }
                    // Special case for favorites and notes META table
                    else if (meglink.contains("favorites") || meglink.contains("Only")) {
                        // Both "favorites" and any "Only" link, such as notesOnly, are routed to
                        // the favorites selector.
                        currentFragment = getFavoritesFragment(meglink);
                    }
                    // Handle constructed fragments
                    else {
                        // The unchanged link is kept for the lists, collection and detail lookups,
                        // because meglink is rewritten below.
                        String fullMeglink = meglink;

                        // Strip the scheme and host part of the meglink
                        if (meglink.contains("meglink") || meglink.contains("meg-")) {
                            meglink = meglink.replace(meglink.substring(0, meglink.indexOf("/") + 2), "");
                        }

                        // Only the current event's prefix is removed, e.g. "events/E1/session/abc"
                        // becomes "session/abc" when E1 is the current event.
                        if (meglink.contains("events")) {
                            meglink = meglink.replace("events/" + EventsManager.getInstance()
                                    .getCurrentEvent().getIdentifier() + "/", "");
                        }

                        // The entity type is the first path segment and the uuid the last;
                        // "session/collection" gives "session" and "collection". The remaining
                        // link must contain "/".
                        String entityType = meglink.substring(0, meglink.indexOf("/"));

                        String uuid = meglink.substring(meglink.lastIndexOf("/") + 1);

                        // Check if lists collection or regular
                        if ("lists".equals(entityType)) {
                            // Flexible lists are looked up by their uuid and receive the full
                            // link.
                            currentFragment = getFlexibleListFragment(activity, fullMeglink, uuid);
                        }
                        // Handle collection fragments
                        else if ("collection".equals(uuid)) {
                            if ("message".equals(entityType) &&
                                    "collection".equals(uuid)) {
                                // The message collection opens the inbox instead of a generic
                                // list.
                                currentFragment = new InboxFragment();

                            } else {
                                // Other collections resolve the entity type to an alias and build
                                // a list with no starting query.
                                DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityType);
                                currentFragment = getFragmentFromCollectionMeglink(activity, null, fullMeglink, entity);
                            }
                        }
                        else if ("general".equals(entityType)) {
                            // General links use the last segment as the identifier, e.g.
                            // "general/settings" gives "settings".
                            currentFragment = getFragmentFromGeneralMeglink(activity, uuid, title);

                        }
                        else if (meglink.contains("message")) {
                            // Any remaining link containing "message" opens a message detail
                            // screen with the stripped link.
                            currentFragment = new MessageDetailViewFragment(meglink);
                        }
                        // Handle detail view fragments
                        else {
                            // Everything else is treated as a detail link; the full link is passed
                            // so the entity and uuid are parsed from it again.
                            currentFragment = getFragmentFromDetailMeglink(activity, fullMeglink, queryProvider, position);
                        }
                    }
                }
            }
        }
        // Null here means the caller pushes nothing, whether the branch acted directly or found no
        // screen.
        return currentFragment;
    }

}
