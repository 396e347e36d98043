/*
 * Draws an optional zoom badge over the image, after the normal image drawing, so it sits on top.
 * showEnlargeButton loads the badge drawable once, on first use, and requests a redraw. The badge
 * is drawn only while the view also has an image.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view that can draw a second, small "enlarge" image in its bottom right corner. */
public class TwoImageView extends ImageView {

	private boolean showEnlargeButton;
	private Drawable enlargeDrawable;

	public TwoImageView(Context context) {
		super(context);
	}

	public TwoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void showEnlargeButton(boolean show) {
		this.showEnlargeButton = show;
		if (show && enlargeDrawable == null) {
			enlargeDrawable = getResources().getDrawable(android.R.drawable.ic_menu_zoom);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showEnlargeButton && enlargeDrawable != null && getDrawable() != null) {
			// The badge is a square, as large as the badge's own width but no larger than a
			// quarter of the view's shorter side. Example: a 200×120 view with a 48 px icon gets a
			// 30 px square in the bottom right corner, inside the padding.
			int size = Math.min(Math.min(getWidth(), getHeight()) / 4, enlargeDrawable.getIntrinsicWidth());
			enlargeDrawable.setBounds(getWidth() - getPaddingRight() - size, getHeight() - getPaddingBottom() - size,
					getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			enlargeDrawable.draw(canvas);
		}
	}
}
