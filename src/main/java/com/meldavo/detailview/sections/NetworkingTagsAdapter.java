/*
 * Builds a single row that lists an attendee's tags as coloured labels. getCount gives one row
 * only when hasDataToDisplay reports data. getView inflates a fresh layout and reads the column
 * named by from[0] in the cursor's first row. It splits that value with
 * NetworkingUtils.stringToArrayList on the separators ",;|", and adds one label per non-blank tag
 * to tags_layout.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;

/**
 * Shows the tags of an attendee (the first mapped column of the first cursor row, one string) as
 * a column of tag labels.
 */
public class NetworkingTagsAdapter extends MegCursorAdapter {

	Context context;
	int layout;
	/**
	 * Column names passed to the constructor; only the first one is read.
	 */
	private String[] from;

	public NetworkingTagsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;
		this.from = from;
	}

	@Override
	public int getCount() {
		return hasDataToDisplay() ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, null);
		LinearLayout tagsLayout = (LinearLayout) view.findViewById(R.id.tags_layout);

		Cursor cursor = getCursor();
		// A missing layout, an empty column list, or a null, closed or empty cursor leaves the row
		// with no labels.
		if (tagsLayout != null && from != null && from.length > 0 && cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(from[0]);
			// A column that is not in the cursor counts as no tags.
			String tags = index >= 0 ? cursor.getString(index) : null;
			if (!TextUtils.isEmpty(tags)) {
				for (String tag : NetworkingUtils.stringToArrayList(tags, ",;|")) {
					// Tags are trimmed, and blank pieces between separators add no label.
					if (!TextUtils.isEmpty(tag.trim())) {
						tagsLayout.addView(createTagLabel(tag.trim()));
					}
				}
			}
		}
		return view;
	}

	private TextView createTagLabel(String tag) {
		// With this padding p, the label gets a corner radius of p, side padding of 2p, top and
		// bottom padding of p, and margins of p/2; for p = 12 px the margins are 6 px.
		int padding = Utils.dpToPx(6, context);
		GradientDrawable background = new GradientDrawable();
		background.setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		background.setCornerRadius(padding);

		TextView label = new TextView(context);
		label.setText(tag);
		label.setPadding(2 * padding, padding, 2 * padding, padding);
		label.setBackgroundDrawable(background);
		// The text colour is derived from the same primary colour so it stays readable on the
		// background.
		label.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColorString()));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, padding / 2, 0, padding / 2);
		label.setLayoutParams(params);
		return label;
	}
}
