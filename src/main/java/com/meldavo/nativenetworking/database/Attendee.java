/*
 * Maps one attendee between the API's JSON, the ATTENDEES table and the getters the app reads.
 * attendeeFromJSON and attendeeFromCursor each start from the ten-argument constructor, then fill
 * the detail fields. Values missing from either source stay null, and the object exposes only
 * getters.
 */
package com.meldavo.nativenetworking.database;

import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.nativenetworking.NetworkingUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An attendee of the networking API: the partial list item, the full /me or detail body, an
 * ATTENDEES row, or the attendee carried in an XMPP message extension.
 */
public class Attendee {

	private String uuid;
	private String title;
	private String fullName;
	private String firstName;
	private String lastName;
	private String company;
	private String position;
	private String url;
	private String tableImageUrl;
	private String tags;
	private String imageUrl;
	private String detailImageUrl;
	private String aboutMe;
	private String aboutMyCompany;
	private String phone;
	private String email;
	/**
	 * Null when the source has no website list; otherwise the list built from the JSON array or
	 * the stored text.
	 */
	private ArrayList<String> webSites;
	private String twitter;
	private String xing;
	private String linkedIn;
	private String etag;
	private String jabberId;

	public Attendee() {
	}

	public Attendee(String uuid, String title, String fullName, String firstName, String lastName, String company,
			String position, String url, String tableImageUrl, String tags) {
		this.uuid = uuid;
		this.title = title;
		this.fullName = fullName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.company = company;
		this.position = position;
		this.url = url;
		this.tableImageUrl = tableImageUrl;
		this.tags = tags;
	}

	/**
	 * Missing keys and JSON nulls both come back as null through opt. tags may arrive as an array,
	 * joined with ", " so ["a","b"] becomes "a, b", or already as a string.
	 */
	public static Attendee attendeeFromJSON(JSONObject json, String etag) throws JSONException {
		Attendee a = new Attendee(opt(json, "uuid"), opt(json, "title"), opt(json, "full_name"), opt(json, "first_name"),
				opt(json, "last_name"), opt(json, "company"), opt(json, "position"), opt(json, "url"),
				opt(json, "table_image_url"), null);
		JSONArray tagsArray = json.optJSONArray("tags");
		if (tagsArray != null) {
			a.tags = TextUtils.join(", ", NetworkingUtils.jsonArrayToArrayListOfStrings(tagsArray));
		} else {
			a.tags = opt(json, "tags");
		}
		a.imageUrl = opt(json, "image_url");
		a.detailImageUrl = opt(json, "detail_image_url");
		a.aboutMe = opt(json, "about_me");
		a.aboutMyCompany = opt(json, "about_my_company");
		a.phone = opt(json, "phone");
		a.email = opt(json, "email");
		JSONArray sites = json.optJSONArray("websites");
		if (sites != null) {
			a.webSites = NetworkingUtils.jsonArrayToArrayListOfStrings(sites);
		}
		a.twitter = opt(json, "twitter");
		a.xing = opt(json, "xing");
		a.linkedIn = opt(json, "linkedin");
		// Only the JSON path sets jabberId; attendees read from the cursor keep it null, so
		// getJabberId gives their uuid.
		a.jabberId = opt(json, "jabber_id");
		a.etag = etag;
		return a;
	}

	/**
	 * Columns the cursor lacks read as null through col, so a partial projection still builds an
	 * attendee.
	 */
	public static Attendee attendeeFromCursor(Cursor c) {
		Attendee a = new Attendee(col(c, "UUID"), col(c, "TITLE"), col(c, "FULL_NAME"), col(c, "FIRST_NAME"),
				col(c, "LAST_NAME"), col(c, "COMPANY"), col(c, "POSITION"), col(c, "URL"), col(c, "TABLE_IMAGE_URL"),
				col(c, "TAGS"));
		a.imageUrl = col(c, "IMAGE_URL");
		a.detailImageUrl = col(c, "DETAIL_IMAGE_URL");
		a.aboutMe = col(c, "ABOUT_ME");
		a.aboutMyCompany = col(c, "ABOUT_MY_COMPANY");
		a.phone = col(c, "PHONE");
		a.email = col(c, "EMAIL");
		String sites = col(c, "WEBSITES");
		if (sites != null) {
			// WEBSITES is stored as one string and split on "|" here, while the JSON path gets a
			// list directly.
			a.webSites = NetworkingUtils.stringToArrayList(sites, "|");
		}
		a.twitter = col(c, "TWITTER");
		a.xing = col(c, "XING");
		a.linkedIn = col(c, "LINKEDIN");
		a.etag = col(c, "ETAG");
		return a;
	}

	private static String opt(JSONObject json, String key) {
		// isNull is true for a missing key and for a JSON null; checking it first keeps a JSON
		// null from turning into the text "null" that optString returns for it.
		return json.isNull(key) ? null : json.optString(key, null);
	}

	private static String col(Cursor c, String column) {
		// getColumnIndex returns -1 for an absent column, which col turns into null instead of
		// reading index -1.
		int ix = c.getColumnIndex(column);
		return ix < 0 ? null : c.getString(ix);
	}

	public String getUuid() {
		return uuid;
	}

	public String getTitle() {
		return title;
	}

	public String getFullName() {
		return fullName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCompany() {
		return company;
	}

	public String getPosition() {
		return position;
	}

	public String getUrl() {
		return url;
	}

	public String getTableImageUrl() {
		return tableImageUrl;
	}

	public String getTags() {
		return tags;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDetailImageUrl() {
		return detailImageUrl;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public String getAboutMyCompany() {
		return aboutMyCompany;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public ArrayList<String> getWebSites() {
		return webSites;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getXing() {
		return xing;
	}

	public String getLinkedIn() {
		return linkedIn;
	}

	public String getEtag() {
		return etag;
	}

	/** The XMPP local part; remote JIDs are built from the uuid, so it falls back to the uuid. */
	public String getJabberId() {
		return TextUtils.isEmpty(jabberId) ? uuid : jabberId;
	}

	public String getInitials() {
		// Takes the first letter of the first and last name; only when both are empty does it use
		// the first letters of up to two words of fullName, and it then upper-cases the result.
		// E.g. "ann" and "lee" give "AL", only "ann" gives "A", and a fullName of " maria de souza
		// " with no names gives "MD"; nothing at all gives "".
		StringBuilder initials = new StringBuilder();
		if (!TextUtils.isEmpty(firstName)) {
			initials.append(firstName.charAt(0));
		}
		if (!TextUtils.isEmpty(lastName)) {
			initials.append(lastName.charAt(0));
		}
		if (initials.length() == 0 && !TextUtils.isEmpty(fullName)) {
			for (String part : fullName.trim().split("\\s+")) {
				if (part.length() > 0 && initials.length() < 2) {
					initials.append(part.charAt(0));
				}
			}
		}
		return initials.toString().toUpperCase();
	}
}
