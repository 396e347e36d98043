package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** A horizontal strip of the adapter's views that can be scrolled so that one item sits in the middle. */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

	private LinearLayout container;

	public CenterLockHorizontalScrollview(Context context) {
		super(context);
	}

	public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterLockHorizontalScrollview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The strip reuses a LinearLayout that is already the first child, such as one set in XML.
	 * Otherwise it builds a horizontal LinearLayout, full height and as wide as its items.
	 */
	private LinearLayout getContainer() {
		if (container == null) {
			if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
				container = (LinearLayout) getChildAt(0);
			} else {
				// HorizontalScrollView takes only one direct child, so any other content is
				// removed before the strip is added.
				removeAllViews();
				container = new LinearLayout(getContext());
				container.setOrientation(LinearLayout.HORIZONTAL);
				addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			}
		}
		return container;
	}

	public void setAdapter(Adapter adapter) {
		LinearLayout parent = getContainer();
		// Every call replaces all items. The adapter is asked for fresh views, with no convertView
		// to recycle.
		parent.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			parent.addView(adapter.getView(i, null, parent));
		}
	}

	/** Scrolls so that the item at index is centred, once the strip has been laid out. */
	public void setCenter(final int index) {
		// Posted so it runs after the next layout pass, when the children's left edges and widths
		// are known.
		post(new Runnable() {
			@Override
			public void run() {
				LinearLayout parent = getContainer();
				if (index < 0 || index >= parent.getChildCount()) {
					return;
				}
				View child = parent.getChildAt(index);
				// Scroll offset that puts the child's middle at the view's middle. Example: left
				// 300, width 100, view width 400 gives 300 + 50 - 200 = 150. Items near the start
				// give a negative value, which is clamped to 0.
				int x = child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
				smoothScrollTo(Math.max(0, x), 0);
			}
		});
	}
}
