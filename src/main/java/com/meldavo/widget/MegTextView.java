/*
 * Gives every instance the app font, whichever constructor inflates it, through one shared init;
 * the font is not applied in the layout editor.
 */
package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in the app's custom font. */
public class MegTextView extends TextView {

	public MegTextView(Context context) {
		super(context);
		init();
	}

	public MegTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MegTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			// Keeps the style of the current typeface, such as bold set in layout attributes, and
			// uses 0 (normal) when no typeface is set.
			setTypeface(MegFont.get(getContext()), getTypeface() != null ? getTypeface().getStyle() : 0);
		}
	}
}
