package com.meldavo.nativenetworking.tags;

import android.content.Context;

import com.meldavo.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the "tags" object of the tags endpoint into Tag items and the list-filter adapter. The
 * object maps a tag key to its title, or a group name to an array of titles.
 */
public class TagsManager {

	/**
	 * Null input gives an empty list. Malformed JSON is logged and gives whatever was parsed,
	 * which is empty when the outer object fails.
	 */
	public static ArrayList<Tag> retrieveAvailableTagsListFromJsonString(String json) {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		if (json == null) {
			return tags;
		}
		try {
			JSONObject tagsObject = new JSONObject(json);
			Iterator<String> keys = tagsObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// {"g":["a","b"],"k":"T"} gives (g,a), (g,b), (k,T). Each array entry keeps its
				// group name as its key.
				JSONArray values = tagsObject.optJSONArray(key);
				if (values != null) {
					for (int i = 0; i < values.length(); i++) {
						tags.add(new Tag(key, values.optString(i)));
					}
				} else {
					tags.add(new Tag(key, tagsObject.optString(key, key)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tags;
	}

	public static TagsArrayAdapter<Tag> getTagsArrayAdapter(Context context, ArrayList<Tag> tags) {
		TagsArrayAdapter<Tag> adapter = new TagsArrayAdapter<Tag>(context, R.layout.nn_tag_spinner_item, R.id.txtVwTag, tags);
		// The drop-down rows use the same layout as the closed spinner.
		adapter.setDropDownViewResource(R.layout.nn_tag_spinner_item);
		return adapter;
	}
}
