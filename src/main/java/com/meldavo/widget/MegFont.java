/*
 * Creates one Typeface from the asset on first use and keeps it statically; get is synchronized so
 * concurrent first calls create it only once.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;

/** The app's custom font, assets/meg_font.ttf, loaded once. */
final class MegFont {

	private static Typeface typeface;

	private MegFont() {
	}

	static synchronized Typeface get(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "meg_font.ttf");
		}
		return typeface;
	}
}
