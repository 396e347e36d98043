/*
 * Reads per-event settings for screens, ads, analytics, passwords and theming from whichever event
 * EventsManager currently holds, and returns a fixed fallback when a section is missing. Every
 * accessor except getDetailScreensMoreTabs follows one pattern: get the singleton's current event,
 * ask it for a configuration section by string key, and if that is non-null, cast it to the
 * section's type and delegate to one getter. Nothing is cached, so each call re-reads the current
 * event, and switching events changes the next result. A current event must be set before any
 * call, because getCurrentEvent() is dereferenced without a check.
 */
package com.meldavo.eventsmanager;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.meldavo.eventsmanager.configurations.AnalyticsConfiguration;
import com.meldavo.eventsmanager.configurations.BitplacesConfiguration;
import com.meldavo.eventsmanager.configurations.BottomBannerAdsConfiguration;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.eventsmanager.configurations.DetailScreensConfiguration;
import com.meldavo.eventsmanager.configurations.EulaScreenConfiguration;
import com.meldavo.eventsmanager.configurations.GeneralConfiguration;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.eventsmanager.configurations.LoadingScreenConfiguration;
import com.meldavo.eventsmanager.configurations.MapsConfiguration;
import com.meldavo.eventsmanager.configurations.MenuConfiguration;
import com.meldavo.eventsmanager.configurations.PasswordsConfiguration;
import com.meldavo.eventsmanager.configurations.SessionsScreenConfiguration;
import com.meldavo.eventsmanager.configurations.SessionsTimetableScreenConfiguration;
import com.meldavo.eventsmanager.configurations.SplashScreenConfiguration;
import com.meldavo.eventsmanager.configurations.TableBannerAdsConfiguration;
import com.meldavo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.meldavo.eventsmanager.configurations.WelcomeVideoConfiguration;
import com.meldavo.menu.MenuSection;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

/**
 * Holds only static methods and no fields; the shared state lives in the EventsManager singleton.
 * The fallback differs by method (null, false, true, 0, an empty array or list, or a parsed
 * colour), so each caller must handle the one its getter returns.
 */
public class CurrentEventConfigurationProvider {
	/* Android Data */
	public static String getDefaultLanguageId() {
		// A missing section yields null, so callers choosing a language must supply their own
		// default. If the object stored under "android_data" is not a DataConfiguration, the cast
		// throws ClassCastException instead of returning null.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_data");
		if (configuration != null)
			return ((DataConfiguration)configuration).getDefaultLanguage();
		else
			return null;
	}

	/* Android Analytics */
	public static String getLocalyticsKey() {
		// Both analytics getters read the same "android_analytics" section and return null when it
		// is absent.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_analytics");
		if (configuration != null)
			return ((AnalyticsConfiguration)configuration).getLocalyticsKey();
		else
			return null;
	}
	/**
	 * Same lookup as getLocalyticsKey, but the two keys come from separate getters, so one may be
	 * null while the other is set.
	 */
	public static String getGoogleAnalyticsKey() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_analytics");
		if (configuration != null)
			return ((AnalyticsConfiguration)configuration).getGoogleAnalyticsKey();
		else
			return null;
	}

	/* Bitplaces */
	public static String getBitplacesCustomerID() {
		// The three Bitplaces getters read the same "android_bitplaces" section and each returns
		// null when it is missing, so a caller that needs the full set should check every value.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bitplaces");
		if (configuration != null)
			return ((BitplacesConfiguration) configuration).getCustomerId();
		else
			return null;
	}
	public static String getBitplacesCustomerSecret() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bitplaces");
		if (configuration != null)
			return ((BitplacesConfiguration) configuration).getCustomerSecret();
		else
			return null;
	}
	public static String getBitplacesUAReleaseID() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bitplaces");
		if (configuration != null)
			return ((BitplacesConfiguration) configuration).getUaReleaseId();
		else
			return null;
	}

	/* Bottom Banner Ads */
	public static Bitmap getBottomBannerAdsImage() {
		// The image, link and enabled flag all come from one "android_bottom_banner_ads" section.
		// When it is absent, the image and link are null and the flag below is false.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bottom_banner_ads");
		if (configuration != null)
			return ((BottomBannerAdsConfiguration) configuration).getImage();
		else
			return null;
	}
	public static String getBottomBannerAdsLink() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bottom_banner_ads");
		if (configuration != null)
			return ((BottomBannerAdsConfiguration) configuration).getLink();
		else
			return null;
	}
	/**
	 * A missing section reads as disabled, so callers of this flag cannot tell a disabled banner
	 * from an absent one.
	 */
	public static boolean isBottomBannerAdsEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_bottom_banner_ads");
		if (configuration != null)
			return ((BottomBannerAdsConfiguration) configuration).isEnabled();
		else
			return false;
	}

	/* Detail Screens */
	public static boolean isSectionHeaderShadingEnabled() {
		// Unlike most boolean getters here, this defaults to true when the detail screens section
		// is absent, so shading stays on unless a configuration turns it off.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
		if (configuration != null)
			return ((DetailScreensConfiguration) configuration).isSectionHeaderShadingEnabled();
		else
			return true;
	}
	/**
	 * Also defaults to true when the detail screens section is absent.
	 */
	public static boolean isShowDescriptionInWebviewEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
		if (configuration != null)
			return ((DetailScreensConfiguration) configuration).isShowDescriptionInWebviewEnabled();
		else
			return true;
	}
	/**
	 * Consults no configuration: the tab list comes from a fixed string passed through
	 * Utils.toSegmentsArray, so it is the same for every event.
	 */
	public static String[] getDetailScreensMoreTabs() {
		return Utils.toSegmentsArray("contact_details, description");
	}
	public static String[] getDetailScreensLocationTabs() {
		// Builds a new empty array on each call when the section is missing, so callers can
		// iterate without a null check and never share the fallback instance.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
		if (configuration != null)
			return ((DetailScreensConfiguration) configuration).getLocationTabs();
		else
			return new String[] {};
	}
	/**
	 * Like the other tab accessors, this one returns an empty array when the detail screens
	 * section is absent.
	 */
	public static String[] getDetailScreensAttendeesTabs() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
		if (configuration != null)
			return ((DetailScreensConfiguration) configuration).getAttendeesTabs();
		else
			return new String[] {};
	}
	/**
	 * This getter and the three after it differ only in which DetailScreensConfiguration getter
	 * they call; each falls back to a new empty array.
	 */
	public static String[] getDetailScreensSessionTabs() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
		if (configuration != null)
			return ((DetailScreensConfiguration) configuration).getSessionTabs();
		else
			return new String[] {};
	}
	public static String[] getDetailScreensProductTabs() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
		if (configuration != null)
			return ((DetailScreensConfiguration) configuration).getProductTabs();
		else
			return new String[] {};
	}
	public static String[] getDetailScreensPersonTabs() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
		if (configuration != null)
			return ((DetailScreensConfiguration) configuration).getPersonTabs();
		else
			return new String[] {};
	}
	public static String[] getDetailScreensExhibitorTabs() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens");
		if (configuration != null)
			return ((DetailScreensConfiguration) configuration).getExhibitorTabs();
		else
			return new String[] {};
	}

	/* EULA */
	public static String getEulaFilePath(){
		// When the EULA section exists, the result is getFile().getPath(), and only the section
		// itself is null-checked before that chain runs.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_eula_screen");
		if (configuration != null)
			return ((EulaScreenConfiguration) configuration).getFile().getPath();
		else
			return null;
	}
	/**
	 * A missing EULA section reads as disabled.
	 */
	public static boolean isEulaEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_eula_screen");
		if (configuration != null)
			return ((EulaScreenConfiguration) configuration).isEnabled();
		else
			return false;
	}

	/* General */
	public static String getEventDisplayName() {
		// The name is resolved in two steps: the general section's display name first, then the
		// current event's list item title, but the second step is reached only when the section
		// exists.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		// Starts as the empty string, which is what the method returns when there is no general
		// section, so the result is never null on that path.
		String eventName = "";
		// The list item title fallback lives only inside this branch, so with no general section
		// the result stays "" even if the event has a title.
		if (configuration != null) {
			eventName = ((GeneralConfiguration) configuration).getDisplayName();
			// TextUtils.isEmpty is true for both null and "". Example: a display name of null and
			// a list item title of "Expo" returns "Expo", while a display name of "Gala" returns
			// "Gala" unchanged.
			if (TextUtils.isEmpty(eventName))
				eventName = EventsManager.getInstance().getCurrentEvent().getListItemTitleText();
		}
		return eventName;
	}
	/**
	 * Returns the section's Bitmap icon or null. The path form is read separately by
	 * getEventIconFilePath, and each getter falls back to null on its own.
	 */
	public static Bitmap getEventIcon() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getEventIcon();
		else
			return null;
	}
	/**
	 * The path form of the event icon; it is null when the general section is missing,
	 * independently of getEventIcon.
	 */
	public static String getEventIconFilePath() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getEventIconFilePath();
		else
			return null;
	}
	/**
	 * Color.parseColor turns a six-digit "#rrggbb" string into an opaque ARGB int, so "#ffffff"
	 * becomes 0xFFFFFFFF, which is -1 as a Java int.
	 */
	public static int getEventFontColor() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getFontColor();
		else
			return Color.parseColor("#ffffff");
	}
	/**
	 * Uses the same "#ffffff" fallback as the font colour, so without a general section both
	 * resolve to 0xFFFFFFFF.
	 */
	public static int getEventBackgroundColor() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getBackgroundColor();
		else
			return Color.parseColor("#ffffff");
	}
	/**
	 * The secondary colour fallback parses "#f6ce3c", the same literal that
	 * getEventPrimaryColorString returns as its fallback.
	 */
	public static int getEventSecondaryColor() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getSecondaryColor();
		else
			return Color.parseColor("#f6ce3c");
	}
	/**
	 * With no general section, the int primary colour comes from EventsManager.getPrimaryColor()
	 * rather than a literal. It therefore need not match the "#f6ce3c" string that
	 * getEventPrimaryColorString returns in the same case.
	 */
	public static int getEventPrimaryColor() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getPrimaryColor();
		else
			return EventsManager.getInstance().getPrimaryColor();
	}
	/**
	 * Returns the string form of the primary colour. Its fallback comes from a different source
	 * than getEventPrimaryColor's, so the two forms are only guaranteed to agree when the section
	 * exists.
	 */
	public static String getEventPrimaryColorString() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getPrimaryColorString();
		else
			return "#f6ce3c";
	}
	/**
	 * Null when the general section is absent; otherwise the section's getSerokiUrl value.
	 */
	public static String getSerokiLink() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getSerokiUrl();
		else
			return null;
	}
	/**
	 * Reports the section's isNgnMyplanSyncEnabled flag and defaults to false.
	 */
	public static boolean isNGNSyncEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).isNgnMyplanSyncEnabled();
		else
			return false;
	}
	/**
	 * Null when the general section is absent; otherwise the section's getAmiandoKey value.
	 */
	public static String getAmiandoApiKey() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getAmiandoKey();
		else
			return null;
	}
	/**
	 * Maps to the section's isRssImagesEnabled flag and is off by default.
	 */
	public static boolean isNewsListIconsEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).isRssImagesEnabled();
		else
			return false;
	}
	/**
	 * Defaults to true, as do the document list icons, action bar icon, favorites filter and
	 * exhibitor location filter getters below.
	 */
	public static boolean isSearchInDescriptionsEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).isSearchInDescriptionsEnabled();
		else
			return true;
	}
	public static boolean isDocumentListIconsEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).isDocumentsListIconsEnabled();
		else
			return true;
	}
	/**
	 * Defaults to false, so deleting favourites is off for events without a general section.
	 */
	public static boolean isDeleteFavoritesEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).isDeleteMyFavoritesEnabled();
		else
			return false;
	}
	public static boolean isActionBarIconEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).isActionBarIconEnabled();
		else
			return true;
	}
	public static boolean isFavoritesFilterEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).isFavoritesFilterEnabled();
		else
			return true;
	}
	/**
	 * Falls back to a new empty array, so callers get an empty order rather than null.
	 */
	public static String[] getFavoritesListTabsOrderArray() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).getFavoritesListTabsOrderArray();
		else
			return new String[] {};
	}
	public static boolean isExhibitorLocationFilterEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_general");
		if (configuration != null)
			return ((GeneralConfiguration) configuration).isExhibitorLocationFilterEnabled();
		else
			return true;
	}

	/* Home Screen */
	public static ArrayList<MenuShortcutItem> getHomeJson() throws Exception {
		// Declared to throw Exception, which callers must handle even though the missing-section
		// path only builds a fresh empty list. This differs from getMenuJson, which returns null
		// in the same case.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen");
		if (configuration != null)
			return ((HomeScreenConfiguration) configuration).getShortcuts();
		else
			return new ArrayList<>();
	}
	/**
	 * The int and string shortcut colour getters use matching fallbacks. "#000000" parses to
	 * 0xFF000000 for the background and "#FFFFFF" to 0xFFFFFFFF for the foreground, and the string
	 * getters return those same literals.
	 */
	public static int getHomeScreenShortcutsBackgroundColor() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen");
		if (configuration != null)
			return ((HomeScreenConfiguration) configuration).getShortcutsBackgroundColor();
		else
			return Color.parseColor("#000000");
	}
	public static String getHomeScreenShortcutsBackgroundColorString() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen");
		if (configuration != null)
			return ((HomeScreenConfiguration) configuration).getShortcutsBackgroundColorString();
		else
			return "#000000";
	}
	/**
	 * Foreground fallback is "#FFFFFF"; parseColor accepts upper- or lower-case hex, so it equals
	 * the "#ffffff" fallbacks elsewhere.
	 */
	public static int getHomeScreenShortcutsForegroundColor() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen");
		if (configuration != null)
			return ((HomeScreenConfiguration) configuration).getShortcutsForegroundColor();
		else
			return Color.parseColor("#FFFFFF");
	}
	public static String getHomeScreenShortcutsForegroundColorString() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen");
		if (configuration != null)
			return ((HomeScreenConfiguration) configuration).getShortcutsForegroundColorString();
		else
			return "#FFFFFF";
	}
	/**
	 * The home screen background falls back to "#ffffff", the same value as the general background
	 * colour fallback.
	 */
	public static int getHomeScreenBackgroundColor() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen");
		if (configuration != null)
			return ((HomeScreenConfiguration) configuration).getBackgroundColor();
		else
			return Color.parseColor("#ffffff");
	}
	/**
	 * Null when the home screen section is absent; otherwise the section's getEventLogoImage
	 * value.
	 */
	public static Bitmap getHomeScreenEventImage() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_home_screen");
		if (configuration != null)
			return ((HomeScreenConfiguration) configuration).getEventLogoImage();
		else
			return null;
	}

	/* Maps */
	public static int getMapExhibitorInfoBottomTextColor() {
		// Bottom text maps to the section's exhibitor info location colour and top text (below) to
		// its title colour; both fall back to "#ffffff".
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps");
		if (configuration != null)
			return ((MapsConfiguration) configuration).getExhibitorInfoLocationColor();
		else
			return Color.parseColor("#ffffff");
	}
	public static int getMapExhibitorInfoTopTextColor() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps");
		if (configuration != null)
			return ((MapsConfiguration) configuration).getExhibitorInfoTitleColor();
		else
			return Color.parseColor("#ffffff");
	}
	/**
	 * Exhibitor info defaults to true, while map favorites and navigation below default to false.
	 */
	public static boolean isMapExhibitorInfoEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps");
		if (configuration != null)
			return ((MapsConfiguration) configuration).isExhibitorInfoEnabled();
		else
			return true;
	}
	public static boolean isMapFavoritesEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps");
		if (configuration != null)
			return ((MapsConfiguration) configuration).isFavoritesEnabled();
		else
			return false;
	}
	public static boolean isMapNavigationEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_maps");
		if (configuration != null)
			return ((MapsConfiguration) configuration).isNavigationEnabled();
		else
			return false;
	}

	/* Menu */
	public static ArrayList<MenuSection> getMenuJson() throws Exception {
		// Returns null rather than an empty list when "android_menu" is missing, so callers must
		// null-check before iterating. It is also declared to throw Exception.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_menu");
		if (configuration != null)
			return ((MenuConfiguration) configuration).getMenuSections();
		else
			return null;
	}
	/**
	 * A missing menu section reports version 0, alongside the null menu that getMenuJson returns
	 * in that case.
	 */
	public static int getMenuVersion() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_menu");
		if (configuration != null)
			return ((MenuConfiguration) configuration).getVersion();
		else
			return 0;
	}

	/* Passwords */
	public static boolean isDocumentsPasswordCaseSensitiveEnabled() {
		// All six password getters read "android_passwords". Without that section, both passwords
		// are disabled, both case-sensitivity flags are false, and both values are null.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords");
		if (configuration != null)
			return ((PasswordsConfiguration) configuration).isDocumentsPasswordCaseSensitive();
		else
			return false;
	}
	public static String getDocumentsPasswordValue() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords");
		if (configuration != null)
			return ((PasswordsConfiguration) configuration).getDocumentsPasswordValue();
		else
			return null;
	}
	public static boolean isDocumentsPasswordEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords");
		if (configuration != null)
			return ((PasswordsConfiguration) configuration).isDocumentsPasswordEnabled();
		else
			return false;
	}
	public static String getEventPasswordValue() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords");
		if (configuration != null)
			return ((PasswordsConfiguration) configuration).getEventPasswordValue();
		else
			return null;
	}
	public static boolean isEventPasswordCaseSensitiveEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords");
		if (configuration != null)
			return ((PasswordsConfiguration) configuration).isEventPasswordCaseSensitive();
		else
			return false;
	}
	public static boolean isEventPasswordEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_passwords");
		if (configuration != null)
			return ((PasswordsConfiguration) configuration).isEventPasswordEnabled();
		else
			return false;
	}

	/* Sessions Screen */
	public static boolean isSessionOrderByTitleEnabled() {
		// The sessions screen getters default to false when the section is absent, except
		// isShowDateSelectorEnabled, which defaults to true.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen");
		if (configuration != null)
			return ((SessionsScreenConfiguration) configuration).isOrderByTitleEnabled();
		else
			return false;
	}
	/**
	 * Returns the section's getReminderDuration value. It is 0 when the section is missing, and
	 * isSessionRemindersEnabled reads false in that case.
	 */
	public static int getSessionReminderInterval() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen");
		if (configuration != null)
			return ((SessionsScreenConfiguration) configuration).getReminderDuration();
		else
			return 0;
	}
	public static boolean isSessionRemindersEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen");
		if (configuration != null)
			return ((SessionsScreenConfiguration) configuration).isReminderEnabled();
		else
			return false;
	}
	public static boolean isShowSubsessionsInLocationEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen");
		if (configuration != null)
			return ((SessionsScreenConfiguration) configuration).isShowSubsessionsInLocationEnabled();
		else
			return false;
	}
	public static boolean isShowStarInListEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen");
		if (configuration != null)
			return ((SessionsScreenConfiguration) configuration).isShowStarInListEnabled();
		else
			return false;
	}
	public static boolean isShowSpeakersInListEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen");
		if (configuration != null)
			return ((SessionsScreenConfiguration) configuration).isShowSpeakersInListEnabled();
		else
			return false;
	}
	/**
	 * Defaults to true when the sessions screen section is absent.
	 */
	public static boolean isShowDateSelectorEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_screen");
		if (configuration != null)
			return ((SessionsScreenConfiguration) configuration).isShowDateSelectorEnabled();
		else
			return true;
	}

	/* Sessions Timetable Screen */
	public static boolean isSessionsTimetableLocationDisplayedHorizontallyEnabled() {
		// Returns the section's isLocationYAxisEnabled flag, or false when the timetable section
		// is missing.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_timetable_screen");
		if (configuration != null)
			return ((SessionsTimetableScreenConfiguration) configuration).isLocationYAxisEnabled();
		else
			return false;
	}
	/**
	 * A missing timetable section reads as disabled.
	 */
	public static boolean isSessionsTimetableScreenEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_sessions_timetable_screen");
		if (configuration != null)
			return ((SessionsTimetableScreenConfiguration) configuration).isEnabled();
		else
			return false;
	}

	/* Loading Screen */
	public static boolean isLoadingScreenEnabled() {
		// Loading screen fallbacks are disabled, a duration of 0 and a null image, so all three
		// describe an empty loading screen when the section is absent.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_loading_screen");
		if (configuration != null)
			return ((LoadingScreenConfiguration) configuration).isEnabled();
		else
			return false;
	}
	public static int getLoadingScreenDuration() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_loading_screen");
		if (configuration != null)
			return ((LoadingScreenConfiguration) configuration).getDuration();
		else
			return 0;
	}
	public static Bitmap getLoadingScreenImage() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_loading_screen");
		if (configuration != null)
			return ((LoadingScreenConfiguration) configuration).getImage();
		else
			return null;
	}

	/* Splash Screen */
	public static int getSplashScreenDuration() {
		// Splash screen fallbacks mirror the loading screen's: a duration of 0, a null link and
		// image, and disabled.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen");
		if (configuration != null)
			return ((SplashScreenConfiguration) configuration).getDuration();
		else
			return 0;
	}
	public static String getSplashScreenLink() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen");
		if (configuration != null)
			return ((SplashScreenConfiguration) configuration).getLink();
		else
			return null;
	}
	public static Bitmap getSplashScreenImage() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen");
		if (configuration != null)
			return ((SplashScreenConfiguration) configuration).getImage();
		else
			return null;
	}
	public static boolean isSplashScreenEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_splash_screen");
		if (configuration != null)
			return ((SplashScreenConfiguration) configuration).isEnabled();
		else
			return false;
	}

	/* Table Banner Ads */
	public static Bitmap getTableBannerAdsImage() {
		// Same shape as the bottom banner ads, keyed on "android_table_banner_ads", with null
		// image and link and a false flag as fallbacks.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_table_banner_ads");
		if (configuration != null)
			return ((TableBannerAdsConfiguration) configuration).getImage();
		else
			return null;
	}
	public static String getTableBannerAdsLink() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_table_banner_ads");
		if (configuration != null)
			return ((TableBannerAdsConfiguration) configuration).getLink();
		else
			return null;
	}
	public static boolean isTableBannerAdsEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_table_banner_ads");
		if (configuration != null)
			return ((TableBannerAdsConfiguration) configuration).isEnabled();
		else
			return false;
	}

	/* Welcome Video */
	public static String getWelcomeVideoFilePath(){
		// Like getEulaFilePath, only the section is null-checked before getFile().getPath() is
		// called.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_welcome_video");
		if (configuration != null)
			return ((WelcomeVideoConfiguration) configuration).getFile().getPath();
		else
			return null;
	}
	/**
	 * A missing welcome video section reads as disabled.
	 */
	public static boolean isWelcomeVideoEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_welcome_video");
		if (configuration != null)
			return ((WelcomeVideoConfiguration) configuration).isEnabled();
		else
			return false;
	}

	/* Titlebar Ads */
	public static ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> getTitleBarAdsList() {
		// Unwraps two levels, getTitlebarAdsList() and then getTitleBarAdItems(), with only the
		// section null-checked. When the section is missing, a new empty list is returned on each
		// call.
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads");
		if (configuration != null)
			return ((TitlebarAdsConfiguration) configuration).getTitlebarAdsList().getTitleBarAdItems();
		else
			return new ArrayList<TitlebarAdsConfiguration.TitlebarAdItem>();
	}
	/**
	 * The display order falls back to a new empty array.
	 */
	public static String[] getTitleBarAdsDisplayOrder() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads");
		if (configuration != null)
			return ((TitlebarAdsConfiguration) configuration).getDisplayOrder();
		else
			return new String[]{};
	}
	/**
	 * A missing section reads as disabled, consistent with the empty list and empty order above.
	 */
	public static boolean isTitleBarAdsEnabled() {
		EventConfiguration configuration = EventsManager.getInstance().getCurrentEvent().getConfiguration("android_titlebar_ads");
		if (configuration != null)
			return ((TitlebarAdsConfiguration) configuration).isEnabled();
		else
			return false;
	}
}
