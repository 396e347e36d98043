/*
 * Collects the string constants shared across the app: broadcast action and extra names, JSON keys
 * read from configuration files, file and archive names, and the names of configuration packages.
 * Nothing here runs, so each value only matters when other code compares it with a string in an
 * intent, a JSON object or a file path, and a changed value must still match what the other side
 * writes or reads. Several constants hold the same value, such as "enabled", "uuid" and
 * "api_host", so those keys are told apart only by the JSON object they are read from. The fields
 * are compile-time constants, so callers compiled against an older value keep it until they are
 * rebuilt.
 */
package com.meldavo.eventsmanager;

public interface EventsManagerConstants {
    /**
     * Each broadcast action value spells out its own constant name, so no two action strings in
     * this interface clash unless their names do, and a receiver must filter on these exact
     * strings.
     */
    public static final String BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED = "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED";
    public static final String BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED = "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED";
    public static final String BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED = "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED";

    /**
     * These follow the same rule, each value equal to its constant name, which keeps them distinct
     * from every action string in this interface.
     */
    public static final String BROADCAST_PARAM_ACTION_UPDATE_EXISTS = "BROADCAST_PARAM_ACTION_UPDATE_EXISTS";
    public static final String BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL = "BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL";
    public static final String BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER = "BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER";

    /**
     * The content pipeline has constants for the combined download-and-extract step and for each
     * sub-step. Download has STARTED, PROGRESS_INFO, FINISHED and FAILED, extraction has STARTED,
     * PROGRESS_INFO and FINISHED, and the combined step has STARTED and FINISHED.
     */
    public static final String BROADCAST_DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_STARTED = "BROADCAST_DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_STARTED";
    public static final String BROADCAST_DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED = "BROADCAST_DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED";
    public static final String BROADCAST_DOWNLOAD_EVENT_CONTENT_STARTED = "BROADCAST_DOWNLOAD_EVENT_CONTENT_STARTED";
    public static final String BROADCAST_DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO = "BROADCAST_DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO";
    public static final String BROADCAST_DOWNLOAD_EVENT_CONTENT_FINISHED = "BROADCAST_DOWNLOAD_EVENT_CONTENT_FINISHED";
    public static final String BROADCAST_DOWNLOAD_EVENT_CONTENT_FAILED = "BROADCAST_DOWNLOAD_EVENT_CONTENT_FAILED";
    public static final String BROADCAST_EXTRACT_EVENT_CONTENT_STARTED = "BROADCAST_EXTRACT_EVENT_CONTENT_STARTED";
    public static final String BROADCAST_EXTRACT_EVENT_CONTENT_PROGRESS_INFO = "BROADCAST_EXTRACT_EVENT_CONTENT_PROGRESS_INFO";
    public static final String BROADCAST_EXTRACT_EVENT_CONTENT_FINISHED = "BROADCAST_EXTRACT_EVENT_CONTENT_FINISHED";
    /**
     * Extraction of the app configuration has only STARTED and FINISHED values, separate from the
     * check-and-download trio at the top.
     */
    public static final String BROADCAST_EXTRACT_APP_CONFIGURATION_STARTED = "BROADCAST_EXTRACT_APP_CONFIGURATION_STARTED";
    public static final String BROADCAST_EXTRACT_APP_CONFIGURATION_FINISHED = "BROADCAST_EXTRACT_APP_CONFIGURATION_FINISHED";

    /**
     * Prebundled events have two failure values, one for copying the bundle and one for extracting
     * it, plus STARTED, FINISHED and PROGRESS_INFO.
     */
    public static final String BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED = "BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED";
    public static final String BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED = "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED";
    public static final String BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED = "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED";
    public static final String BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED = "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED";
    public static final String BROADCAST_EXTRACT_PREBUNDLED_EVENTS_PROGRESS_INFO = "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_PROGRESS_INFO";
    /**
     * These three extra names are not tied to any one action above; each again holds its own
     * constant name as its value.
     */
    public static final String BROADCAST_PARAM_EVENT_IDENTIFIER = "BROADCAST_PARAM_EVENT_IDENTIFIER";
    public static final String BROADCAST_PARAM_PROGRESS = "BROADCAST_PARAM_PROGRESS";
    public static final String BROADCAST_PARAM_PACKAGE_NAME = "BROADCAST_PARAM_PACKAGE_NAME";

    /**
     * Update outcomes are split into checked, error, no updates and finished, and two more values
     * cover a package that is ready to install and one that is installed.
     */
    public static final String BROADCAST_EVENT_UPDATE_CHECKED = "BROADCAST_EVENT_UPDATE_CHECKED";
    public static final String BROADCAST_EVENT_UPDATE_ERROR = "BROADCAST_EVENT_UPDATE_ERROR";
    public static final String BROADCAST_EVENT_NO_UPDATES = "BROADCAST_EVENT_NO_UPDATES";
    public static final String BROADCAST_EVENT_UPDATE_FINISHED = "BROADCAST_EVENT_UPDATE_FINISHED";
    public static final String BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL = "BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL";
    public static final String BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED = "BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED";

    public static final String BROADCAST_EVENT_STATUS_UPDATED = "BROADCAST_EVENT_STATUS_UPDATED";

    /**
     * Relative path whose first segment equals APP_CONFIGURATION_DIRECTORY and
     * PACKAGE_NAME_APP_CONFIGURATION. It is a separate literal, so renaming that directory means
     * changing this path and the beacons path by hand.
     */
    public static final String APP_CONFIGURATION_CONFIG_FILE_PATH = "android_app_config/config.json";

    /**
     * Sits in the same directory as the app configuration file, under the same literal first
     * segment.
     */
    public static final String BEACONS_CONFIG_FILE_PATH = "android_app_config/beacons.json";

    /**
     * Fields declared without public are still public, static and final, because every field of an
     * interface is, so leaving out the modifier does not limit access to this package.
     */
    static final String BITPLACES_UA_RELEASE_ID_CONFIG_KEY = "ua_release_id";

    static final String BITPLACES_CUSTOMER_ID_CONFIG_KEY = "customer_id";

    static final String BITPLACES_CUSTOMER_SECRET_CONFIG_KEY = "customer_secret";

    /**
     * The value api_key differs from NETWORKING_API_KEY_CONFIG_KEY, whose value is uuid, so the
     * similar names do not mean the same JSON field.
     */
    static final String EVENTS_API_KEY_CONFIG_KEY = "api_key";

    /**
     * Same value as NETWORKING_API_HOST, so either constant looks up the same JSON field.
     */
    static final String NETWORKING_HOST_CONFIG_KEY = "api_host";

    static final String NETWORKING_API_HOST = "api_host";

    /**
     * Equals NETWORKING_API_KEY, MENU_SHORTCUT_ITEM_KEY_UUID and MENU_SECTION_KEY_UUID, so all
     * four read a field named uuid from whichever object they are applied to.
     */
    static final String NETWORKING_API_KEY_CONFIG_KEY = "uuid";

    static final String APP_TYPE_CONFIG_KEY = "app_type";

    /**
     * Event and document passwords each use three keys: an enabled flag, a case-sensitivity flag
     * and the value. The prefixes differ (event_password_ and documents_password_), so both sets
     * can sit in one JSON object without clashing.
     */
    static final String PASSWORD_EVENT_ENABLED_CONFIG_KEY = "event_password_enabled";

    static final String PASSWORD_EVENT_CASE_SENSITIVE_CONFIG_KEY = "event_password_case_sensitive";

    static final String PASSWORD_EVENT_VALUE_CONFIG_KEY = "event_password_value";

    static final String PASSWORD_DOCUMENT_ENABLED_CONFIG_KEY = "documents_password_enabled";

    static final String PASSWORD_DOCUMENT_CASE_SENSITIVE_CONFIG_KEY = "documents_password_case_sensitive";

    static final String PASSWORD_DOCUMENT_VALUE_CONFIG_KEY = "documents_password_value";

    /**
     * Per-event keys; name and title_text are separate fields, as are the start and end date
     * fields and the timezone field.
     */
    static final String EVENTS_IDENTIFIER_CONFIG_KEY = "identifier";

    static final String EVENTS_NAME_CONFIG_KEY = "name";

    static final String EVENTS_TITLE_CONFIG_KEY = "title_text";

    static final String EVENTS_LOCATION_CONFIG_KEY = "location_text";

    static final String EVENTS_START_DATE_CONFIG_KEY = "start_date";

    static final String EVENTS_TIMEZONE_CONFIG_KEY = "timezone";

    static final String EVENTS_END_DATE_CONFIG_KEY = "end_date";

    static final String EVENTS_LIST_IMAGE_FILENAME_CONFIG_KEY = "list_image_filename";


    /**
     * The value background_color is distinct from GENERAL_DEFAULT_BACKGROUND_COLOR_CONFIG_KEY,
     * default_background_color, and from the shortcuts_background_color key below.
     */
    static final String HOME_SCREEN_BACKGROUND_COLOR_CONFIG_KEY = "background_color";

    /**
     * The value show_in_events_list is close to SHOW_EVENTS_LIST_CONFIG_KEY, show_events_list, but
     * the two are different fields and must not be swapped.
     */
    static final String EVENTS_ACCESSIBILITY_STATUS_CONFIG_KEY = "show_in_events_list";

    static final String EVENTS_CONFIG_ARRAY_KEY = "events";

    /**
     * Archive names end in .tar. The app configuration archive name equals
     * PACKAGE_NAME_APP_CONFIGURATION plus .tar, but both are literals, so changing ANDROID_PREFIX
     * does not rename either archive.
     */
    static final String EVENTS_CONTENT_PACKAGE_FILENAME = "android_events_content.tar";

    static final String APP_CONFIGURATION_PACKAGE_FILENAME = "android_app_config.tar";

    static final String APP_FONT_STYLE_CONFIG_KEY = "font_style";

    static final String APP_TITLEBAR_COLOR_CONFIG_KEY = "titlebar_color";

    static final String PRIMARY_COLOR_CONFIG_KEY = "primary_color";

    static final String SHOW_EVENTS_LIST_CONFIG_KEY = "show_events_list";

    /**
     * The value ads names a section, while id, duration, link and filename name fields within it;
     * duration and link recur below with the same values for other screens.
     */
    static final String TITLEBAR_ADS_SECTION = "ads";

    static final String TITLEBAR_ADS_KEY_ID = "id";

    static final String TITLEBAR_ADS_KEY_DURATION = "duration";

    static final String TITLEBAR_ADS_KEY_LINK = "link";

    static final String TITLEBAR_ADS_KEY_FILENAME = "filename";

    static final String TITLEBAR_ADS_DISPLAY_ORDER_CONFIG_KEY = "display_order";

    /**
     * The value enabled is shared by this constant and eight others (attendee management, loading
     * screen, splash screen, timetable, welcome video, EULA and both banner ads), so the feature
     * it toggles depends only on the JSON object it is read from.
     */
    public static final String TITLEBAR_ADS_ENABLED_CONFIG_KEY = "enabled";

    /**
     * location, style, image_normal, image_highlighted and title have exactly the same values as
     * the MENU_SHORTCUT_ITEM_KEY constants and MENU_SHORTCUT_ITEM_OR_SECTION_KEY_TITLE, so one
     * parser can read both kinds of shortcut.
     */
    static final String HOME_SCREEN_SHORTCUTS_ARRAY_KEY = "shortcuts";

    static final String HOME_SCREEN_SHORTCUTS_KEY_LOCATION = "location";

    static final String HOME_SCREEN_SHORTCUTS_KEY_STYLE = "style";

    static final String HOME_SCREEN_SHORTCUTS_KEY_IMAGE_NORMAL = "image_normal";

    static final String HOME_SCREEN_SHORTCUTS_KEY_IMAGE_HIGHLIGHTED = "image_highlighted";

    static final String HOME_SCREEN_SHORTCUTS_KEY_TITLE = "title";

    static final String GENERAL_DISPLAY_NAME = "display_name";

    static final String GENERAL_PRIMARY_EVENT_COLOR_CONFIG_KEY = "primary_event_color";

    static final String GENERAL_SECONDARY_EVENT_COLOR_CONFIG_KEY = "secondary_event_color";

    static final String SERVER_URL_CONFIG_KEY = "server_url";

    /**
     * I18N_DEFAULT_LANGUAGE and DATABASE_DEFAULT_LANGUAGE share the value default_language, while
     * the language list keys differ: languages here and available_languages for the database.
     */
    static final String I18N_LANGUAGES = "languages";

    static final String I18N_DEFAULT_LANGUAGE = "default_language";

    static final String DATABASE_AVAILABLE_LANGUAGES = "available_languages";

    static final String DATABASE_DEFAULT_LANGUAGE = "default_language";

    static final String DATABASE_FILES = "files";

    /**
     * The XMPP host and port values repeat in NETWORKING_XMPP_HOST and NETWORKING_XMPP_PORT below,
     * so each pair reads the same fields.
     */
    static final String NETWORKING_XMPP_SERVER_HOST = "xmpp_server_host";

    static final String NETWORKING_XMPP_SERVER_PORT = "xmpp_server_port";

    static final String NETWORKING_API_KEY = "uuid";

    static final String NETWORKING_XMPP_HOST = "xmpp_server_host";

    static final String NETWORKING_XMPP_PORT = "xmpp_server_port";

    static final String GENERAL_SEROKI_LINK_CONFIG_KEY = "seroki_link";

    /**
     * The consumer key and secret values are repeated by the two _CONFIG_KEY constants that
     * follow, so each pair names the same JSON fields.
     */
    static final String NETWORKING_XING_CONSUMER_KEY = "xing_consumer_key";

    static final String NETWORKING_XING_CONSUMER_SECRET = "xing_consumer_secret";

    static final String NETWORKING_XING_CONSUMER_KEY_CONFIG_KEY = "xing_consumer_key";

    static final String NETWORKING_XING_CONSUMER_SECRET_CONFIG_KEY = "xing_consumer_secret";

    /**
     * Unlike most networking keys, this one and NETWORKING_LINKEDIN_ENABLED carry an explicit
     * public, which changes nothing because interface fields are public anyway.
     */
    public static final String NETWORKING_XING_ENABLED = "xing_enabled";

    static final String NETWORKING_LINKEDIN_CONSUMER_KEY = "linkedin_consumer_key";

    static final String NETWORKING_LINKEDIN_CONSUMER_SECRET = "linkedin_consumer_secret";

    public static final String NETWORKING_LINKEDIN_ENABLED = "linkedin_enabled";

    static final String NETWORKING_LINKEDIN_CALLBACKURL = "linkedin_callback_url";

    static final String NETWORKING_XING_CALLBACKURL = "xing_callback_url";

    static final String NETWORKING_MESSAGES_ENABLED = "messaging_enabled";

    static final String NETWORKING_MEETINGS_ENABLED = "meetings_enabled";

    static final String NETWORKING_APP_LEVEL_LOGIN = "app_level_login";

    static final String NETWORKING_CLOSE_EVENT = "close_event";

    static final String NETWORKING_ATTENDEE_MANAGEMENT = "attendee_management";

    /**
     * The value enabled is read from within the object named by NETWORKING_ATTENDEE_MANAGEMENT,
     * not from the networking object itself, if it is to differ from the other enabled keys.
     */
    public static final String NETWORKING_ATTENDEE_MANAGEMENT_ENABLED = "enabled";

    public static final String ANALYTICS_GOOGLE_ANALYTICS_CONFIG_KEY = "google_analytics_key";

    public static final String ANALYTICS_LOCALYTICS_CONFIG_KEY = "localytics_key";

    public static final String APP_RATING_ENABLED_CONFIG_KEY = "app_rating_enabled";

    public static final String APP_RATING_FREQUENCY_CONFIG_KEY = "app_rating_frequency";

    /**
     * menu names the top-level array; items names the nested list inside it, and the keys below
     * are field names inside those entries.
     */
    public static final String MENU_ARRAY_KEY = "menu";

    public static final String MENU_SHORTCUT_ITEM_OR_SECTION_KEY_CONFIGURATION = "configuration";

    public static final String MENU_SHORTCUT_ITEM_OR_SECTION_KEY_VERSION = "version";

    public static final String MENU_SHORTCUT_ITEM_OR_SECTION_KEY_TITLE = "title";

    public static final String MENU_KEY_ITEMS = "items";

    /**
     * MENU_SHORTCUT_ITEM_KEY_UUID and MENU_SECTION_KEY_UUID hold the same string, so a uuid field
     * alone does not show whether an entry is an item or a section.
     */
    public static final String MENU_SHORTCUT_ITEM_KEY_UUID = "uuid";

    public static final String MENU_SHORTCUT_ITEM_KEY_LOCATION = "location";

    public static final String MENU_SHORTCUT_ITEM_KEY_STYLE = "style";

    public static final String MENU_SHORTCUT_ITEM_KEY_IMAGE_NORMAL = "image_normal";

    public static final String MENU_SHORTCUT_ITEM_KEY_IMAGE_HIGHLIGHTED = "image_highlighted";

    /**
     * Sections carry three boolean-named flags, expanded, header_visible and expandable, alongside
     * their uuid.
     */
    public static final String MENU_SECTION_KEY_EXPANDED = "expanded";

    public static final String MENU_SECTION_KEY_HEADER_VISIBLE = "header_visible";

    public static final String MENU_SECTION_KEY_EXPANDABLE = "expandable";

    public static final String MENU_SECTION_KEY_UUID = "uuid";

    public static final String HOME_SCREEN_SHORTCUTS_BACKGROUND_COLOR_CONFIG_KEY = "shortcuts_background_color";

    /**
     * Unlike the keys around it, this is a file name with an extension, like LOADING_SCREEN_IMAGE,
     * SPLASH_SCREEN_IMAGE, WELCOME_VIDEO_FILE, EULA_FILE, DATABASE_NAME, GENERAL_ICON and the two
     * banner images.
     */
    public static final String HOME_SCREEN_EVENT_LOGO_FILE = "home_screen.png";

    public static final String HOME_SCREEN_SHORTCUTS_FOREGROUND_COLOR_CONFIG_KEY = "shortcuts_foreground_color";

    public static final String LOADING_SCREEN_IMAGE = "loading_screen.png";

    /**
     * The loading screen and splash screen use the same enabled and duration values, so the two
     * screens' settings differ only by the object they come from.
     */
    public static final String LOADING_SCREEN_ENABLED_CONFIG_KEY = "enabled";

    public static final String LOADING_SCREEN_DURATION_CONFIG_KEY = "duration";

    public static final String SPLASH_SCREEN_IMAGE = "splash_screen.png";

    public static final String SPLASH_SCREEN_ENABLED_CONFIG_KEY = "enabled";

    public static final String SPLASH_SCREEN_DURATION_CONFIG_KEY = "duration";

    public static final String SPLASH_SCREEN_LINK_CONFIG_KEY = "link";

    /**
     * Sessions screen keys mix flags, an interval and two text colors;
     * show_subsessions_in_locations is plural while the constant name is singular.
     */
    public static final String SESSIONS_SCREEN_REMINDER_ENABLED_CONFIG_KEY = "reminders_enabled";

    public static final String SESSIONS_SCREEN_REMINDER_INTERVAL_CONFIG_KEY = "reminders_interval";

    public static final String SESSIONS_SCREEN_SHOW_SPEAKERS_IN_LIST_CONFIG_KEY = "show_speakers_in_list";

    public static final String SESSIONS_SCREEN_SHOW_STAR_IN_LIST_CONFIG_KEY = "show_star_in_list";

    public static final String SESSIONS_SCREEN_ORDER_BY_TITLE_ENABLED_CONFIG_KEY = "sessions_ordered_by_title";

    public static final String SESSIONS_SCREEN_SHOW_SUBSESSIONS_IN_LOCATION_CONFIG_KEY = "show_subsessions_in_locations";

    public static final String SESSIONS_SCREEN_SHOW_DATE_SELECTOR_CONFIG_KEY = "show_date_selector";

    public static final String SESSIONS_SCREEN_SELECTED_DAY_TEXT_COLOR_CONFIG_KEY = "selected_day_text_color";

    public static final String SESSIONS_SCREEN_TRACK_TEXT_COLOR_CONFIG_KEY = "track_text_color";

    /**
     * Values do not always match constant names: the exhibitor tabs key reads company_tabs, and
     * the attendee key below reads attendee_sections, not attendee_tabs.
     */
    static final String DETAIL_SCREEN_SESSION_TABS_CONFIG_KEY = "session_tabs";

    static final String DETAIL_SCREEN_PERSON_TABS_CONFIG_KEY = "person_tabs";

    static final String DETAIL_SCREEN_EXHIBITOR_TABS_CONFIG_KEY = "company_tabs";

    static final String DETAIL_SCREEN_PRODUCT_TABS_CONFIG_KEY = "product_tabs";

    public static final String DETAIL_SCREEN_ATTENDEES_TABS_CONFIG_KEY = "attendee_sections";

    public static final String DETAIL_SCREEN_LOCATION_TABS_CONFIG_KEY = "location_tabs";

    /**
     * The value enabled here is another of the shared enabled keys;
     * location_displayed_horizontally is the only other timetable key.
     */
    public static final String SESSION_TIMETABLE_SCREEN_ENABLED_CONFIG_KEY = "enabled";

    public static final String SESSION_TIMETABLE_SCREEN_LOCATION_DISPLAYED_HORIZONTALLY_ENABLED_CONFIG_KEY = "location_displayed_horizontally";

    static final String DETAIL_SCREEN_ENABLE_SCROLLING_CONFIG_KEY = "enable_scrolling";

    public static final String DETAIL_SCREEN_SECTION_DESCRIPTION_IN_WEBVIEW_ENABLED = "description_in_webview_enabled";

    public static final String DETAIL_SCREEN_SECTION_HEADER_SHADING_ENABLED = "section_header_shading_enabled";

    public static final String WELCOME_VIDEO_FILE = "welcome_video.mp4";

    public static final String WELCOME_VIDEO_ENABLED_CONFIG_KEY = "enabled";

    public static final String EULA_FILE = "eula.html";

    public static final String EULA_ENABLED_CONFIG_KEY = "enabled";

    /**
     * Every PACKAGE_NAME constant below is this prefix joined at compile time with a suffix, so
     * changing it renames them all; for example PACKAGE_NAME_MAPS evaluates to android_maps.
     */
    public static final String ANDROID_PREFIX = "android_";

    /**
     * Evaluates to android_app_config, the same string as APP_CONFIGURATION_DIRECTORY, which is
     * written as a literal and does not follow ANDROID_PREFIX.
     */
    public static final String PACKAGE_NAME_APP_CONFIGURATION = ANDROID_PREFIX + "app_config";

    public static final String PACKAGE_NAME_DATA = ANDROID_PREFIX + "data";

    public static final String PACKAGE_NAME_GENERAL = ANDROID_PREFIX + "general";

    public static final String PACKAGE_NAME_I18N = ANDROID_PREFIX + "i18n";

    public static final String PACKAGE_NAME_WELCOME_VIDEO = ANDROID_PREFIX + "welcome_video";

    public static final String PACKAGE_NAME_HOME_SCREEN = ANDROID_PREFIX + "home_screen";

    public static final String PACKAGE_NAME_EULA_SCREEN = ANDROID_PREFIX + "eula_screen";

    public static final String PACKAGE_NAME_SESSIONS_SCREEN = ANDROID_PREFIX + "sessions_screen";

    public static final String PACKAGE_NAME_MAPS = ANDROID_PREFIX + "maps";

    public static final String PACKAGE_NAME_DETAIL_SCREENS = ANDROID_PREFIX + "detail_screens";

    public static final String PACKAGE_NAME_PASSWORDS = ANDROID_PREFIX + "passwords";

    /**
     * The suffix is network, not networking as in the NETWORKING_ constants, giving
     * android_network.
     */
    public static final String PACKAGE_NAME_NETWORKING = ANDROID_PREFIX + "network";

    public static final String PACKAGE_NAME_MENU = ANDROID_PREFIX + "menu";

    public static final String PACKAGE_NAME_ANALYTICS = ANDROID_PREFIX + "analytics";

    public static final String PACKAGE_NAME_BITPLACES = ANDROID_PREFIX + "bitplaces";

    public static final String PACKAGE_NAME_TITLEBAR_ADS = ANDROID_PREFIX + "titlebar_ads";

    public static final String PACKAGE_NAME_BOTTOM_BANNER_ADS = ANDROID_PREFIX + "bottom_banner_ads";

    public static final String PACKAGE_NAME_TABLE_BANNER_ADS = ANDROID_PREFIX + "table_banner_ads";

    public static final String PACKAGE_NAME_LOADING_SCREEN = ANDROID_PREFIX + "loading_screen";

    public static final String PACKAGE_NAME_SPLASH_SCREEN = ANDROID_PREFIX + "splash_screen";

    public static final String PACKAGE_NAME_SESSIONS_TIMETABLE_SCREEN = ANDROID_PREFIX + "sessions_timetable_screen";

    /**
     * The exhibitor info keys use the value prefix booth_info rather than exhibitor, so searching
     * the JSON for exhibitor will not find them.
     */
    public static final String MAPS_NAVIGATION_ENABLED_CONFIG_KEY = "navigation_enabled";

    public static final String MAPS_FAVORITES_ENABLED_CONFIG_KEY = "favorites_enabled";

    public static final String MAPS_EXHIBITOR_INFO_ENABLED_CONFIG_KEY = "booth_info_enabled";

    public static final String MAPS_EXHIBITOR_INFO_TOP_TEXT_COLOR_CONFIG_KEY = "booth_info_top_text_color";

    public static final String MAPS_EXHIBITOR_INFO_BOTTOM_TEXT_COLOR_CONFIG_KEY = "booth_info_bottom_text_color";

    /**
     * The value search_in_description_enabled is singular while the constant name says
     * DESCRIPTIONS.
     */
    public static final String GENERAL_SEARCH_IN_DESCRIPTIONS_ENABLED_CONFIG_KEY = "search_in_description_enabled";

    public static final String GENERAL_NGN_SYNC_ENABLED_CONFIG_KEY = "ngn_sync_enabled";

    public static final String GENERAL_AMIANDO_API_KEY_CONFIG_KEY = "amiando_api_key";

    public static final String GENERAL_FAVORITES_FILTER_ENABLED_CONFIG_KEY = "favorites_filter_enabled";

    public static final String GENERAL_ACTION_BAR_ICON_ENABLED_CONFIG_KEY = "action_bar_icon_enabled";

    public static final String GENERAL_EXHIBITOR_LOCATION_FILTER_ENABLED = "location_filter_enabled";

    public static final String GENERAL_DELETE_MY_FAVORITES_ENABLED_CONFIG_KEY = "favorites_notes_deletion_enabled";

    public static final String GENERAL_FAVORITES_LIST_TAB_ORDER_CONFIG_KEY = "favorites_list_tab_order";

    public static final String GENERAL_DOCUMENTS_LIST_ICONS_ENABLED_CONFIG_KEY = "documents_list_icons_enabled";

    public static final String GENERAL_NEWS_LIST_ICONS_ENABLED_CONFIG_KEY = "news_list_icons_enabled";

    public static final String GENERAL_DEFAULT_BACKGROUND_COLOR_CONFIG_KEY = "default_background_color";

    public static final String GENERAL_DEFAULT_FONT_COLOR_CONFIG_KEY = "default_font_color";

    /**
     * Holds the same text as PACKAGE_NAME_APP_CONFIGURATION and the first segment of both
     * configuration file paths, but it is a separate literal.
     */
    public static final String APP_CONFIGURATION_DIRECTORY = "android_app_config";

    /**
     * Ends with a dot so a class simple name can be appended directly. For example, appending
     * "Menu" gives "com.meldavo.eventsmanager.configurations.Menu". Dropping the dot
     * would produce a wrong class name.
     */
    public static final String CONFIGURATION_PACKAGES_HIERARCHY = "com.meldavo.eventsmanager.configurations.";

    public static final String DATABASE_NAME = "database.sqlite";

    public static final String BOTTOM_BANNER_IMAGE = "bottom_banner_ad.png";

    public static final String TABLE_BANNER_ADS_IMAGE = "table_banner_ad.png";

    public static final String GENERAL_ICON = "icon.png";

    /**
     * Begins with a slash, so it forms a full path segment on its own when appended to a string
     * without a trailing slash.
     */
    public static final String FIS_API_VERSION = "/v1";

    /**
     * The banner ads reuse enabled and link, the same values as the splash screen and title bar
     * keys.
     */
    public static final String BOTTOM_BANNER_ADS_ENABLED_CONFIG_KEY = "enabled";

    public static final String BOTTOM_BANNER_ADS_LINK_CONFIG_KEY = "link";

    public static final String TABLE_BANNER_ADS_ENABLED_CONFIG_KEY = "enabled";

    public static final String TABLE_BANNER_ADS_LINK_CONFIG_KEY = "link";

    /**
     * This and BEACON_INSIDE_BEACONS_SERVICE are plain values rather than key names, unlike the
     * _CONFIG_KEY constants that surround them.
     */
    public static final String DALRONOR_BEACONS_SERVICE = "dalronor";

    public static final String BEACONS_SERVICE_CONFIG_KEY = "beacons_service";

    public static final String BEACON_INSIDE_BEACONS_SERVICE = "beaconinside";

    public static final String BEACONS_ENABLED_CONFIG_KEY = "beacons_enabled";

    public static final String BEACONS_API_KEY_CONFIG_KEY = "beacons_api_key";

    public static final String BEACONS_SHOW_INFO_SCREEN_CONFIG_KEY = "beacons_show_info_screen";

    public static final String BEACONS_MESSAGES_EXPIRATION_TIME_INTERVAL_CONFIG_KEY = "beacons_message_expiration_time_interval";

    public static final String BEACONS_SHOW_CLEAR_CACHE_BUTTON_CONFIG_KEY = "beacons_show_clear_cache_button";

    /**
     * The value equals the constant name, like the broadcast actions. The MEGLINK variant only
     * adds a suffix, so a prefix match on this string would also accept the longer one.
     */
    public static final String MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT = "MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT";

    public static final String MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK = "MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK";

    /**
     * Another self-named value; as with the broadcast strings, the sending and receiving sides
     * must use this same constant.
     */
    public static final String BEACON_NOTIFICATION = "BEACON_NOTIFICATION";
}
