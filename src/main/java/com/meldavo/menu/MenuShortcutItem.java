/*
 * Holds one menu entry's parsed values; the constructor sets every field and there are no setters.
 */
package com.meldavo.menu;

public class MenuShortcutItem {
	/**
	 * Null when the JSON entry had no "uuid" key.
	 */
	private String uuid;
	/**
	 * Already resolved by the parser; the adapter also passes it through LocalizationManager
	 * before showing it.
	 */
	private String title;
	private String location;
	private String style;
	/**
	 * A drawable file name such as "home.png"; the adapter strips ".png" and looks the rest up in
	 * R.drawable.
	 */
	private String normalImageFile;
	private String highlightedImageFile;
	
	public MenuShortcutItem(String uuid, String title, String location, String style, String normalImageFile, String highlightedImageFile) {		
		this.uuid = uuid;
		this.title = title;
		this.location = location;
		this.style = style;
		this.normalImageFile = normalImageFile;
		this.highlightedImageFile = highlightedImageFile;
	}

	public String getUuid() {
		return uuid;
	}

	public String getTitle() {
		return title;
	}

	public String getLocation() {
		return location;
	}

	public String getStyle() {
		return style;
	}

	public String getNormalImageFile() {
		return normalImageFile;
	}

	public String getHighlightedImageFile() {
		return highlightedImageFile;
	}
}
