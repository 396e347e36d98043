/*
 * Draws one line of text turned a quarter turn anticlockwise around the view's centre, cut to fit
 * the view's height. The text size, centring and app font are fixed in init. setText stores the
 * text and colour together and requests a redraw.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** A narrow vertical label (e.g. a row's track stripe): its text is drawn rotated, bottom to top. */
public class TextRotated extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect bounds = new Rect();
	private String text = "";

	public TextRotated(Context context) {
		super(context);
		init();
	}

	public TextRotated(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextRotated(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A size of 10 sp is converted to pixels for the current screen density, so the label is
		// the same physical size on every display.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		if (!isInEditMode()) {
			paint.setTypeface(MegFont.get(getContext()));
		}
	}

	public void setText(String text, int color) {
		// Null is stored as an empty string, so onDraw can call length() without a null check and
		// draws nothing.
		this.text = text == null ? "" : text;
		paint.setColor(color);
		invalidate();
	}

	public String getText() {
		return text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text.length() == 0) {
			return;
		}
		// save and restore keep the translation and rotation from leaking into anything drawn on
		// this canvas afterwards.
		canvas.save();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.rotate(-90);
		String shown = text;
		// After the rotation, the text runs along the view's height, so the room it has is the
		// height without the vertical padding.
		int room = getHeight() - getPaddingTop() - getPaddingBottom();
		// Characters are dropped from the end one at a time, but one is always kept. Example: with
		// 100 px of room and text measuring 130 px, characters are removed until the width is 100
		// px or less.
		while (shown.length() > 1 && paint.measureText(shown) > room) {
			shown = shown.substring(0, shown.length() - 1);
		}
		paint.getTextBounds(shown, 0, shown.length(), bounds);
		// With the baseline at half the glyph height, the text is centred across the narrow width
		// of the view.
		canvas.drawText(shown, 0, bounds.height() / 2f, paint);
		canvas.restore();
	}
}
