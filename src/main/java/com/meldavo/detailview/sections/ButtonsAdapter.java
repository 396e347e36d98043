/*
 * Renders one row of buttons, one for each configured entity column that has a non-empty value in
 * the cursor's first row. getView copies that row into the shared contentValues, keeps the columns
 * that have values, and adds a styled button for each one, tagged with its column name. onClick
 * maps the tag back to the link stored in contentValues, sends an analytics event, and passes the
 * link to FragmentLauncher. A click therefore does something only after getView has filled
 * contentValues.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

public class ButtonsAdapter extends MegCursorAdapter implements View.OnClickListener {

	Context context;
	int layout;
	/**
	 * Snapshot of the cursor's first row taken by the latest getView. It is null until getView
	 * runs, and onClick reads it at click time.
	 */
	ContentValues contentValues;
	private ArrayList<String> entityColumnTitles = new ArrayList<String>();
	/**
	 * The entries of entityColumnTitles whose values are non-empty, kept in the same order. Its
	 * size decides which button counts as the last one when margins are set.
	 */
	private ArrayList<String> columnsWithValues = new ArrayList<String>();

	public ButtonsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;
	}

	/**
	 * Stores the caller's list itself, without copying it. The list's order sets the button order,
	 * and the change shows at the next getView.
	 */
	public void setEntityColumnsForButtonsSection(ArrayList<String> entityColumnTitles) {
		this.entityColumnTitles = entityColumnTitles;
	}

	@Override
	public int getCount() {
		Cursor cursor = this.getCursor();

		// The section shows one row or none, whatever the row count: a cursor with 5 rows gives 1,
		// and a null or empty cursor gives 0.
		int dbItemsCount = cursor == null || cursor.getCount() <= 0 ? 0 : 1;
		return dbItemsCount;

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

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated on every call and convertView is ignored, so buttons from an
		// earlier call never pile up in a reused layout.
		final View view = inflater.inflate(layout, null);
		// This local LinearLayout hides the int field of the same name for the rest of getView.
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.button_section_layout);
		final Cursor cursor = this.getCursor();

		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				contentValues = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

				// Cleared so that repeated getView calls do not add the same columns again.
				columnsWithValues.clear();
				for (String entityColumn : entityColumnTitles) {
					if (valueExistsForColumn(entityColumn)) {
						columnsWithValues.add(entityColumn);
					}
				}
				// Filtering is done in a separate pass first so that the final count is known when
				// each button's margins are chosen.
				for (int i = 0; i < columnsWithValues.size(); i++) {
					String entityColumn = columnsWithValues.get(i);
					addButtonToSection(i, entityColumn, layout);
				}
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		String viewTag = (String) v.getTag();
		// Buttons carry their column name as a tag. A view without a tag, or a click before
		// getView has run, is ignored.
		if (viewTag == null || contentValues == null) {
			return;
		}

		String meglink = null;
		String loggingString = null;
		// Tags are compared without regard to case against the same constants that
		// addButtonToSection stored as tags.
		if (viewTag.equalsIgnoreCase(EntityColumns.SURVEY_LINK)) {
			meglink = contentValues.getAsString(EntityColumns.SURVEY_LINK);
			loggingString = "opened_survey_page";
		} else if (viewTag.equalsIgnoreCase(EntityColumns.VOTING_LINK)) {
			meglink = contentValues.getAsString(EntityColumns.VOTING_LINK);
			loggingString = "opened_live_voting_page";
		} else if (viewTag.equalsIgnoreCase(EntityColumns.QUESTION_LINK)) {
			meglink = contentValues.getAsString(EntityColumns.QUESTION_LINK);
			loggingString = "opened_ask_question_page";
		} else if (viewTag.equalsIgnoreCase(EntityColumns.DOCUMENTS)) {
			meglink = contentValues.getAsString(EntityColumns.DOCUMENTS);
			loggingString = "opened_eposter_page";
		}

		handleMeglink(meglink, loggingString);
	}

	private void handleMeglink(String meglink, String loggingString) {
		// The event text is the event name, a pipe, then the link, for example
		// "opened_survey_page|" followed by the survey link.
		LoggingUtils.logInAnalytics(context, String.format(loggingString + "|%s", meglink));
		// The cast requires the adapter's context to be a FragmentActivity.
		FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
	}

	private boolean valueExistsForColumn(String entityColumn) {
		if (contentValues != null) {
			String columnString = contentValues.getAsString(entityColumn);
			// TextUtils.isEmpty treats both null and "" as missing, so such columns get no button.
			if (!TextUtils.isEmpty(columnString)) {
				return true;
			}
		}
		return false;
	}

	private void addButtonToSection(int position, String entityColumn, LinearLayout layout) {
		// The height is 48dp converted to pixels for the current screen; the margin values below
		// are passed to setMargins, which takes pixels.
		int buttonHeight = Utils.dpToPx(48, context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
		// Only the last button gets a 40 bottom margin. With 3 buttons, positions 0 and 1 get 5
		// and position 2 gets 40.
		if (position == (columnsWithValues.size() - 1) || columnsWithValues.size() == 1) {
			params.setMargins(40, 5, 40, 40);
		} else {
			params.setMargins(40, 5, 40, 5);
		}

		Button button = new Button(context);
		button.setLayoutParams(params);
		button.setGravity(Gravity.CENTER);

		button.setTag(entityColumn);
		button.setText(getButtonTextForEntityColumn(entityColumn));

		// Buttons are fully opaque unless section header shading is on, in which case the alpha
		// comes from the button's position.
		int alpha = 255;
		if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()) {
			alpha = ColorUtils.getGroupBackgroundAlpha(position, 0);
		}
		button.setBackgroundDrawable(ColorUtils.getGroupBackground(alpha));

		// The text colour is picked to match the event's primary colour.
		button.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColorString()));
		button.setOnClickListener(this);
		layout.addView(button);
	}

	/**
	 * Two columns use fixed localization keys. Every other column name is used directly as its own
	 * localization key.
	 */
	private String getButtonTextForEntityColumn(String entityColumn) {
		if (entityColumn.equalsIgnoreCase(EntityColumns.QUESTION_LINK)) {
			return LocalizationManager.getString("ask_a_question");
		} else if (entityColumn.equalsIgnoreCase(EntityColumns.DOCUMENTS)) {
			return LocalizationManager.getString("E poster");
		}
		return LocalizationManager.getString(entityColumn);
	}
}
