/*
 * Turns menu JSON into MenuSection and MenuShortcutItem objects. parseMenuItems skips index 0 and
 * makes a full section from each entry that has an "expandable" key. Any other entry becomes a
 * one-item section with a hidden header, and a section titled "more" is dropped when the version
 * is 2. Titles come from a chain of language-keyed fields that ends in a database lookup by
 * location. A missing required key or a wrong JSON type surfaces as JSONException to the caller.
 */
package com.meldavo.menu;

import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuParser {	
	
	/**
	 * Gives callers outside this class a way to parse a flat item array, using the same item
	 * parsing that sections use.
	 */
	public static ArrayList<MenuShortcutItem> parseShortcutItems(JSONArray menuItemsArray) throws JSONException {	
		return getMenuShortcutItems(menuItemsArray);
	}
		
	public static ArrayList<MenuSection> parseMenuItems(int version,JSONArray sections) throws JSONException {
		
		ArrayList<MenuSection> menuSectionsList = new ArrayList<MenuSection>();
		int menuSectionsLength = sections.length();
		
		// loop through all of the sections from index "1"
		for (int i = 1; i < menuSectionsLength; i++) {
			JSONObject menuSectionObject = sections.getJSONObject(i);
			boolean menuItemIsSection = false;
			
			// The key's presence decides, not its value: "expandable": false still produces a full
			// section.
			if (menuSectionObject != null && menuSectionObject.has("expandable"))
				menuItemIsSection = true;
			
			if (menuItemIsSection) {			
				MenuSection menuSection = getMenuSection(menuSectionObject);				
				
				if (menuSectionObject.has("items")) {
					JSONArray menuItemsArray = menuSectionObject.getJSONArray("items");
					ArrayList<MenuShortcutItem> menuShortcutItems = getMenuShortcutItems(menuItemsArray);					
					menuSection.addItems(menuShortcutItems);
				}
				boolean displaySection = true;
				// Example: with version 2, a section titled "More" is dropped, since the match
				// ignores case; with version 1 it is kept.
				if(menuSection.getTitle().equalsIgnoreCase("more") && version == 2)
					displaySection = false;
				if(displaySection)
					menuSectionsList.add(menuSection);
			} else {				
				// menu item is shortcut so wrap in section
				MenuSection menuSection = new MenuSection("123", "", true, true, false);				
				ArrayList<MenuShortcutItem> menuShortcutItems = new ArrayList<MenuShortcutItem>();
				MenuShortcutItem shortcutItem = getMenuShortcutItem(menuSectionObject);
				menuShortcutItems.add(shortcutItem);
				menuSection.addItems(menuShortcutItems);
				menuSectionsList.add(menuSection);
			}
		}
		return menuSectionsList;
	}
	
	/**
	 * Returns 0 when either "configuration" or its "version" key is missing.
	 */
	public static int getMenuShortcutsVersion(JSONObject menuConfigurationObject) throws JSONException {
		int version = 0;
		if (menuConfigurationObject.has("configuration")) {
			JSONObject configuration = menuConfigurationObject.getJSONObject("configuration");
			if (configuration.has("version"))
				version = configuration.getInt("version");
		}
		return version;
	}

	/**
	 * When a key is missing, uuid defaults to null and the expandable, expanded and header_visible
	 * flags default to true.
	 */
	private static MenuSection getMenuSection(JSONObject menuSectionObject) throws JSONException {
		String menuSectionUuid = null;
		if (menuSectionObject.has("uuid"))
			menuSectionUuid = menuSectionObject.getString("uuid");
		
		String menuSectionTitle = getMenuSectionOrMenuShortcutItemTitle(menuSectionObject);
			
		boolean menuSectionExpandable = true;
		if (menuSectionObject.has("expandable"))
			menuSectionExpandable = menuSectionObject.getBoolean("expandable");
		
		boolean menuSectionExpanded = true;
		if (menuSectionObject.has("expanded"))
			menuSectionExpanded = menuSectionObject.getBoolean("expanded");
		
		boolean menuSectionVisible = true;
		if (menuSectionObject.has("header_visible"))
			menuSectionVisible = menuSectionObject.getBoolean("header_visible");		

		MenuSection menuSection = new MenuSection(menuSectionUuid, menuSectionTitle, menuSectionExpandable, menuSectionExpanded, menuSectionVisible);
		return menuSection;
	}
	
	private static ArrayList<MenuShortcutItem> getMenuShortcutItems(JSONArray menuShortcutItemsArray) throws JSONException {
		
		ArrayList<MenuShortcutItem> menuShortcutItemsList = new ArrayList<MenuShortcutItem>();
		int menuItemsArrayLength = menuShortcutItemsArray.length();		
		for (int j = 0; j < menuItemsArrayLength; j++) {			
			JSONObject menuItemObject = menuShortcutItemsArray.getJSONObject(j);
			MenuShortcutItem menuItem = getMenuShortcutItem(menuItemObject);			
			menuShortcutItemsList.add(menuItem);
		}
		return menuShortcutItemsList;
	}
		
	/**
	 * uuid is optional, but location, style, image_normal and image_highlighted are required;
	 * getString throws JSONException if any of them is missing.
	 */
	private static MenuShortcutItem getMenuShortcutItem(JSONObject menuItemObject) throws JSONException {
		
		String menuItemUuid = null;
		if (menuItemObject.has("uuid"))
			menuItemUuid = menuItemObject.getString("uuid");
		
		String menuItemTitle = getMenuSectionOrMenuShortcutItemTitle(menuItemObject);
		String menuItemLocation = menuItemObject.getString("location");
		String menuItemStyle = menuItemObject.getString("style");
		String menuItemNormalImageFilename = menuItemObject.getString("image_normal");
		String menuItemHighlightedImageFilename = menuItemObject.getString("image_highlighted");		

		MenuShortcutItem menuItem = new MenuShortcutItem(menuItemUuid, menuItemTitle, menuItemLocation, menuItemStyle, 
				menuItemNormalImageFilename, menuItemHighlightedImageFilename);		
		return menuItem;
	}
	
	/**
	 * Tries title keys in order: device language, event default language, data configuration
	 * default language, plain "title", then a database lookup by location. Example: device
	 * language "fr" looks for "title_fr" first. TextUtils.isEmpty treats an empty string like a
	 * missing title, so the next step is tried.
	 */
	private static String getMenuSectionOrMenuShortcutItemTitle(JSONObject menuItemObject) throws JSONException
	{
		String title = null;
		// Check for localized title in the device's default language
		if (TextUtils.isEmpty(title)) {
			String deviceDefaultLanguage = Utils.getDeviceDefaultLanguage();
			String parseTitle = "title".concat("_").concat(deviceDefaultLanguage);
			if (menuItemObject.has(parseTitle))
				title = menuItemObject.getString(parseTitle);
		}
		
		// Check for localized title in default language
		if (TextUtils.isEmpty(title)) {
			String defaultLanguage = CurrentEventConfigurationProvider.getDefaultLanguageId();
			String parseTitle = "title".concat("_").concat(defaultLanguage);
			if (menuItemObject.has(parseTitle))
				title = menuItemObject.getString(parseTitle);
		}

		// If there is no title yet, check for localized title in data configuration's default language
		if (TextUtils.isEmpty(title)) {
			// The current event must exist and have an "android_data" configuration that is a
			// DataConfiguration, or this step throws.
			DataConfiguration dataConfiguration = (DataConfiguration) EventsManager.getInstance().getCurrentEvent().getConfiguration("android_data");
			String defaultLanguage = dataConfiguration.getDefaultLanguage();
			String parseTitle = "title".concat("_").concat(defaultLanguage);
			if (menuItemObject.has(parseTitle))
				title = menuItemObject.getString(parseTitle);
		}

		// If there is no title yet, check for non-localized title tag
		if (TextUtils.isEmpty(title)) {
			String parseTitle = "title";
			if (menuItemObject.has(parseTitle))
				title = menuItemObject.getString(parseTitle);
		}

		// if there is still no title, look it up in the database by the item's MEG link
		if (TextUtils.isEmpty(title)) {
			// Here location is required even for sections, so a section with no title of any kind
			// and no location throws JSONException.
			String meglink = menuItemObject.getString("location");
			title = DatabaseUtils.getTitleForMenuItemWithMeglink(MultiEventsApplication.getAppContext(), meglink);
		}
		
		return title;
	}
}
