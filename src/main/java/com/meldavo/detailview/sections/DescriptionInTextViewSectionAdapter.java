/*
 * Renders one HTML column of the cursor's first row into a TextView row, with each link rerouted
 * through the app. getView copies the row into ContentValues, reads databaseColumn, and passes the
 * Html.fromHtml result through withAppLinks. That swaps every URLSpan for a ClickableSpan calling
 * openLink. getCount reports at most one row, and only while the cursor has rows.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.main.FragmentLauncher;

/**
 * Shows one text column of the first cursor row as HTML in a TextView, the counterpart of
 * DescriptionInWebviewSectionAdapter. Link taps go through the app as they do there.
 */
public class DescriptionInTextViewSectionAdapter extends MegCursorAdapter {

	Context context;
	int layout;
	/**
	 * Name of the column that is shown; a missing or empty value leaves the text view as it was
	 * inflated.
	 */
	String databaseColumn;

	public DescriptionInTextViewSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String databaseColumn) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;
		this.databaseColumn = databaseColumn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call; convertView is not reused.
		View view = inflater.inflate(layout, null);
		TextView textView = (TextView) view.findViewById(R.id.txtDescription);

		final Cursor cursor = this.getCursor();
		// moveToFirst is needed because the cursor may sit on any row; only the first row is
		// shown.
		if (textView != null && cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
			ContentValues contentValues = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

			String descriptionValue = contentValues.getAsString(databaseColumn);
			if (!TextUtils.isEmpty(descriptionValue)) {
				textView.setText(withAppLinks(Html.fromHtml(descriptionValue)));
				// The movement method is what lets taps reach the ClickableSpans.
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		return view;
	}

	/**
	 * Every link of the text is replaced by one that opens it the way the WebView variant does.
	 */
	private CharSequence withAppLinks(CharSequence html) {
		SpannableStringBuilder text = new SpannableStringBuilder(html);
		// getSpans returns an array collected before the loop changes the text, so the replacement
		// spans are not visited again.
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			final String url = span.getURL();
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			// Each new span covers exactly the range of the span it replaces.
			text.removeSpan(span);
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					openLink(url);
				}
			}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}

	private void openLink(String url) {
		// Mail and phone links go to the system handler; any other URL, web links included, goes
		// to FragmentLauncher.handleMeglink.
		if (url.startsWith("mailto:") || url.startsWith("tel:")) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			FragmentLauncher.handleMeglink((FragmentActivity) context, "", url, 0, null);
		}
	}

	@Override
	public int getCount() {
		Cursor cursor = this.getCursor();
		// One row for a cursor with rows; zero for a null or empty cursor.
		return cursor == null || cursor.getCount() <= 0 ? 0 : 1;
	}

	/**
	 * No cursor row is handed out, so a tap on the section opens nothing.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
