/*
 * Shows one HTML column from the cursor's first row inside a WebView, after adjusting the stored
 * markup to the app's font size. Every link the page tries to open is intercepted. mailto: and
 * tel: links go to the system through an ACTION_VIEW intent, and all other links go to
 * FragmentLauncher. The adapter reports at most one row.
 */
package com.meldavo.detailview.sections;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavo.ApplicationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;

import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class DescriptionInWebviewSectionAdapter extends MegCursorAdapter {

	Context context;
	/**
	 * Name of the column read from the first row to get the HTML.
	 */
	String databaseColumn;
	View view;
	WebView webView;

	public DescriptionInWebviewSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String databaseColumn) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.databaseColumn = databaseColumn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call, and the view and webView fields are overwritten to
		// point at the latest one.
		view = inflater.inflate(R.layout.detail_view_section_description_item, null);

		webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// Focus, scrolling as a container and scrollbars are all turned off, so the WebView sits
		// inside the list without taking focus or scrolling on its own.
		webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		webView.setScrollContainer(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String url) {
				// The meglink branch and the final else make the same call; only mailto: and tel:
				// links are handled differently.
				if (url.contains("meglink") || url.startsWith("meg-")) {
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", url, 0, null);
				} else if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((url)));
					context.startActivity(intent);
				} else {
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", url, 0, null);
				}
				// Returning true stops the WebView from loading any URL itself, so every
				// navigation goes through the branches above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// On an SSL error the load is cancelled instead of continuing.
				handler.cancel();
			}

		});

		final Cursor cursor = this.getCursor();

		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				final ContentValues contentValues = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

				final String descriptionValue = contentValues.getAsString(databaseColumn);
				// A null or empty value leaves the WebView blank.
				if (!TextUtils.isEmpty(descriptionValue)) {
					String formattedDescription = getDescriptionToSupportedHtmlFormat(descriptionValue);
					// Loaded as UTF-8 HTML with no base URL.
					webView.loadDataWithBaseURL(null, formattedDescription, "text/html", "utf-8", null);
				}

			}
		}
		return view;
	}

	@Override
	public int getCount() {
		Cursor cursor = this.getCursor();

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

	private String getDescriptionToSupportedHtmlFormat(String description) {
		String descriptionString = description;

		// The point size comes from an integer resource whose name is "xsmall" joined with the
		// font style returned by ApplicationManager.
		int size = context.getResources().getInteger(Utils.getResourcesInteger("xsmall".concat(ApplicationManager.getInstance(context).getFontStyle())));
		System.out.println("Description text font size:" + size);
		// Only the first exact "font-size: 11pt;" is replaced. With size 14 it becomes "font-size:
		// 14pt;", and any later occurrences stay as they are.
		descriptionString = descriptionString.replaceFirst(Pattern.quote("font-size: 11pt;"), "font-size: " + size + "pt;");
		// Together with the next line, this replaces the first two literal asterisks with "body"
		// (Pattern.quote stops "*" acting as a regex). For example, "* {" becomes "body {".
		descriptionString = descriptionString.replaceFirst(Pattern.quote("*"), "body");
		descriptionString = descriptionString.replaceFirst(Pattern.quote("*"), "body");
		return descriptionString;
	}

}
