/*
 * Holds the app's shared compile-time constants as fields of an interface, so each one is
 * implicitly public, static and final and is read by name from any class. The values fall into a
 * few groups: intent extra keys, preference and flag keys, broadcast and notification action
 * names, custom-scheme link prefixes, and analytics screen, category and action labels. Only the
 * string values matter at runtime. If a value is used as a stored preference key, changing it
 * leaves anything saved under the old string unreadable.
 */
package com.meldavo;

public interface Constants {

    String EXTRA_URL = "url";
    String EXTRA_EVENT_UUID = "uuid";
    String DATA_VERSION = "dataVersion";
    String SHARED_PREF_LOGGED_ATTENDEE = "SHARED_PREF_LOGGED_ATTENDEE";
    /**
     * The one int constant in the interface; all the others are strings.
     */
    int DETAIL_VIEW_SEND_EMAIL_RESULT = 12345;
    String APPLICATION_LAUNCHED_FIRST_TIME = "application_launched_for_first_time";
    String APPLICATION_RATE_APP_LAUNCH_COUNTER = "application_rate_app_launch_counter";
    String DONT_SHOW_RATE_DIALOG = "dont_show_rate_dialog_again";
    String MULTI_EVENT_LAUNCH_EVENTS_LIST = "MULTI_EVENT_LAUNCH_EVENTS_LIST";
    String MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK = "MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK";
    String EVENT_LAUNCHED_FIRST_TIME = "EVENT_LAUNCHED_FIRST_TIME";
    String EVENT_LAUNCH_COUNTER = "EVENT_LAUNCH_COUNTER";
    String EVENT_RATE_APP_LAUNCH_COUNTER = "EVENT_RATE_APP_LAUNCH_COUNTER";
    String UPDATE_MANUAL_ENABLED = "update_manual_enabled";
    /**
     * Signature permission that the app's receivers ask of a broadcast's sender, so that only this
     * app can send them its actions.
     */
    String BROADCAST_PERMISSION = "com.meldavo.permission.BROADCAST";
    /**
     * Unlike most of the action names below, this value carries the package name as a prefix, as
     * do the close and open session actions.
     */
    String NOTIFICATION_SESSION_SHOW = "com.meldavo.NOTIFICATION_SESSION_SHOW";
    String SINGLE_EVENT_PUSH_NOTIFICATION_INTENT_ACTION = "SINGLE_EVENT_PUSH_NOTIFICATION_INTENT_ACTION";
    String MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION = "MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION";
    String BITPLACE_NOTIFICATION_OPEN = "bitplace_notification_open";
    String BITPLACE_NOTIFICATION_CANCEL = "bitplace_notification_cancel";
    String BITPLACE_NOTIFICATION_SHOW_PUSH = "bitplace_notification_show_push";
    String BITPLACE_NOTIFICATION_MESSAGE_ID = "bitplace_notification_message_id";
    String BITPLACE_NOTIFICATION_FOREIGN_ID = "bitplace_notification_foreign_id";
    String BITPLACE_NOTIFICATION_CONTENT = "bitplace_notification_content";
    String BITPLACES_NOTIFICATION_SHOW_DIALOG = "bitplaces_notification_show_dialog";
    String NOTIFICATION_CLOSE_SESSION = "com.meldavo.NOTIFICATION_CLOSE_SESSION";
    String NOTIFICATION_OPEN_SESSION = "com.meldavo.NOTIFICATION_OPEN_SESSION";
    /**
     * These keys name the extras that go with a session notification: its id, uuid, name, and the
     * name, identifier and icon of its event.
     */
    String NOTIFICATION_SESSION_ID = "NOTIFICATION_SESSION_ID";
    String NOTIFICATION_SESSION_UUID = "NOTIFICATION_SESSION_UUID";
    String NOTIFICATION_SESSION_NAME = "NOTIFICATION_SESSION_NAME";
    String NOTIFICATION_SESSION_EVENT_NAME = "NOTIFICATION_SESSION_EVENT_NAME";
    String NOTIFICATION_SESSION_EVENT_IDENTIFIER = "NOTIFICATION_SESSION_EVENT_IDENTIFIER";
    String NOTIFICATION_SESSION_EVENT_ICON = "NOTIFICATION_SESSION_EVENT_ICON";
    /**
     * The value is camel case and does not match the constant's name, so any filter or comparison
     * must use this constant rather than the name spelled out.
     */
    String SESSION_NOTIFICATION_INTENT_ACTION = "sessionReminderMessageReceived";
    String KEY_PARAMETER_LAYOUT = "layout";
    String KEY_PARAMETER_TITLE = "title";
    /**
     * A link value that stands for "no destination"; code that gets a link can compare against it
     * to skip navigation.
     */
    String NO_LINK_MEGLINK = "http://nolink";
    String MESSAGE_DETAIL_VIEW_MEGLINK = "meglink://message/";
    /**
     * The events-list link exists with and without a trailing slash in the next two constants; an
     * exact equality check against only one of them misses the other form.
     */
    String MEGLINK_TO_EVENTS_LIST_1 = "meglink://events";
    String MEGLINK_TO_EVENTS_LIST_2 = "meglink://events/";
    String BROADCAST_UPDATE_MENU_ADAPTER = "BROADCAST_UPDATE_MENU_ADAPTER";
    String BROADCAST_MESSAGES_UPDATED = "BROADCAST_MESSAGES_UPDATED";
    String BROADCAST_ENTITY_ITEM_FAVORITED = "BROADCAST_ENTITY_ITEM_FAVORITED";

    String AMIANDO_TICKET_RESPONSE = "amiando_ticket_response";

    String EMAIL_ADD = "emailAdd";
    String STARTUP_PASSWORD = "startupAuthenticate";
    String DOCUMENTS_AUTHENTICATED = "documentsAuthenticated";
    String EULA_ACCEPTED = "eulaAccepted";
    
    String APP_OPENED_FOR_FIRST_TIME = "app_opened_for_first_time";
    String LOADING_SCREEN_DISPLAYED = "loading_screen_displayed";
    String APP_CODE_VERSION = "application_code_version";
    /**
     * The host value has no trailing slash, so a path joined to it by plain concatenation needs
     * its own leading slash.
     */
    String CMS_HOST = "https://cms.guidehost.example";
    

    /**
     * The analytics labels from here down are plain strings, and several pairs share one value:
     * the detail view, home, favorites, map, note, menu and list view screen and category
     * constants. Comparing values cannot tell such a pair apart.
     */
    String CONTACT_MEG_SCREEN = "Contact MEG screen";
    String CONTACT_MEG_CATEGORY = "Contact MEG";
    String BASE_SCREEN_CATEGORY = "Base screen";
    String HOME_SCREEN_CATEGORY = "Home screen";
    String DETAIL_VIEW_SCREEN = "Detail view";
    String DETAIL_VIEW_CATEGORY = "Detail view";
    String MAP_SCREEN_CATEGORY = "Map screen";
    String HOME_SCREEN = "Home screen";
    String EVENTS_LIST_SCREEN = "Events List Screen";
    String SETTINGS_SCREEN = "Settings screen";
    String FAVORITES_SCREEN = "Favorites screen";
    String FAVORITES_SCREEN_CATEGORY = "Favorites screen";
    String MAP_SCREEN = "Map screen";
    String INBOX_SCREEN = "Inbox screen";
    String MENU_SCREEN_CATEGORY = "Menu screen";
    String LIST_VIEW_CATEGORY = "List view";
    String LIST_VIEW_SCREEN = "List view";
    String HOME_ITEM_ACTION = "Home Item";
    String MENU_SCREEN = "Menu screen";
    String SETTINGS_ACTION = "Settings";
    String ADD_TO_FAVORITES_ACTION = "Add to favorites";
    String REMOVE_FROM_FAVORITES_ACTION = "Remove from favorites";
    String HOME_ACTION = "Home";

    String MENU_ITEM_ACTION = "Menu Item";

    String ALL_EVENTS_ACTION = "All Events";
   String SHORTCUT_ITEM_ACTION = "Shortcut Item";

    String NOTE_SCREEN_CATEGORY = "Note screen";
    String NOTE_SCREEN = "Note screen";
    String SWITCH_FLOOR_ACTION = "Switch floor";
    String OMNI_SEARCH_ACTION = "Omni search";
    String SEND_EMAIL_ACTION = "Send email";
    String MENU_FOOTER_ACTION = "Menu Footer";
    String CALL_ACTION = "Call";

    String SAVE_ACTION = "Save";
    String SHARE_ACTION = "Share";

    String NAVIGATION_ACTION = "Navigation";


    
    String VOTING_LINK_ACTION = "Voting Link";
    String QUESTION_LINK_ACTION = "Question Link";
    String SHOW_DOCUMENT_ACTION = "Show document";
    String DETAIL_IMAGE_ACTION = "Detail image";
    String EXPORT_ALL_ACTION = "Export all";
    String ADD_TO_CALENDAR_ACTION = "Add to calendar";
    String ADD_A_NOTE_ACTION = "Add a note";
    String ADD_TO_CONTACTS_ACTION = "Add to contacts";
    String SHOW_IN_MAPS_ACTION = "Show in map";
    String SHOW_IN_GOOGLE_MAPS_ACTION = "Show in Google maps";
    String UPDATE_ACTION = "Update";
    String DELETE_ACTION = "Delete";
    String EXIT_ACTION = "Exit";
    String SURVEY_LINK_ACTION = "Survey Link";
    String HALLS_LIST_ACTION = "Halls list";
    String STREAMING_URL_ACTION = "Streaming Url";
    String PHONE_USA_ACTION =  "Phone USA";
    String PHONE_GERMANY_ACTION = "Phone Germany";

    /**
     * Shares its group with the analytics labels above but is a category; its value differs from
     * the "Shortcut Item" action label.
     */
    String SHORTCUT_CATEGORY = "Shortcut";
    String KM_APP_TYPE = "KMnew";
}
