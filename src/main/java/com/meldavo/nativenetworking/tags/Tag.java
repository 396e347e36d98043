package com.meldavo.nativenetworking.tags;

/**
 * One attendee tag offered by the server for the list filter.
 */
public class Tag {

	private final String key;
	private final String title;

	public Tag(String key, String title) {
		this.key = key;
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A list adapter that renders items with toString() shows the title, not the key.
	 */
	@Override
	public String toString() {
		return title;
	}
}
