/*
 * Applies the shared custom typeface from MegFont in every constructor, keeping the style already
 * set from XML attributes; the layout preview skips it because it can't load the asset.
 */
package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button in the app's custom font. */
public class MegButton extends Button {

	public MegButton(Context context) {
		super(context);
		init();
	}

	public MegButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MegButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			setTypeface(MegFont.get(getContext()), getTypeface() != null ? getTypeface().getStyle() : 0);
		}
	}
}
