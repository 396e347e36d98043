/*
 * Draws the header of the group whose rows are at the top of the list over the list itself, and
 * hides the list's own copy of that header. Each dispatchDraw first runs updateFloatingGroup,
 * which picks the group, rebuilds the floating view when the group changes or the adapter reports
 * a change, works out how far the next group's header pushes it up, and tells the wrapper adapter
 * and the visible header rows which group to hide. dispatchTouchEvent uses the same offset and
 * measured height to decide whether a tap lands on the drawn header, and turns such a tap into
 * performFloatingGroupClick.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.meldavo.adapters.DetailViewWrapperExpandableListAdapter;

/**
 * Expandable list whose current section header stays pinned at the top while the section's rows
 * scroll under it; the next header pushes it away. Sections without a header (their header view
 * has no height) are not pinned. A tap on the pinned header acts as a tap on that group.
 */
public class DetailViewFloatingGroupExpandableListView extends ExpandableListView {

	/**
	 * Set only when the adapter is a DetailViewWrapperExpandableListAdapter; while it is null, no
	 * group is ever picked to float.
	 */
	private DetailViewWrapperExpandableListAdapter adapter;
	/**
	 * Kept so performFloatingGroupClick can call it for taps on the pinned header, which never
	 * reach the list as group clicks.
	 */
	private OnGroupClickListener onGroupClickListener;

	private View floatingGroupView;
	/**
	 * -1 means no group floats; it is compared with each newly picked group to decide whether to
	 * rebuild the view.
	 */
	private int floatingGroupPosition = -1;
	/**
	 * Set by the observer and by setAdapter so the next draw rebuilds the view even for the same
	 * group, since its content may have changed.
	 */
	private boolean floatingGroupDirty = true;
	private boolean floatingGroupShown;
	/**
	 * Zero or negative: the number of pixels the next group's header pushes the pinned header up.
	 */
	private int floatingGroupOffset;

	/**
	 * True from a down on the pinned header until the finger moves past touchSlop, lifts, or the
	 * gesture is cancelled.
	 */
	private boolean floatingGroupTouched;
	private float touchDownX;
	private float touchDownY;
	private final int touchSlop;

	/**
	 * Only marks the floating view stale; the rebuild happens on the next draw.
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			floatingGroupDirty = true;
		}

		@Override
		public void onInvalidated() {
			floatingGroupDirty = true;
		}
	};

	public DetailViewFloatingGroupExpandableListView(Context context) {
		this(context, null);
	}

	public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.expandableListViewStyle);
	}

	public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Movement beyond this many pixels on either axis turns a tap on the pinned header into a
		// scroll.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// The observer moves from the old wrapper to the new one, so a replaced adapter no longer
		// marks this list dirty.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		// Any other adapter type is still shown, but it gets no pinned header.
		this.adapter = adapter instanceof DetailViewWrapperExpandableListAdapter ? (DetailViewWrapperExpandableListAdapter) adapter : null;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(dataSetObserver);
		}
		floatingGroupDirty = true;
		super.setAdapter(adapter);
	}

	@Override
	public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
		this.onGroupClickListener = onGroupClickListener;
		super.setOnGroupClickListener(onGroupClickListener);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Runs before the children draw, so header rows hidden for this frame are already
		// invisible when they are drawn.
		updateFloatingGroup();
		super.dispatchDraw(canvas);

		if (floatingGroupShown) {
			canvas.save();
			// Clipped to the padded area so a header pushed up by the next one does not draw over
			// the top padding.
			canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			// Example: with top padding 10 and offset -15, the header is drawn from y = -5, and
			// the clip cuts off its upper 15 pixels.
			canvas.translate(getPaddingLeft(), getPaddingTop() + floatingGroupOffset);
			floatingGroupView.draw(canvas);
			canvas.restore();
		}
	}

	private void updateFloatingGroup() {
		int group = -1;
		int firstPosition = getFirstVisiblePosition();
		if (adapter != null && getChildCount() > 0) {
			// The first visible flat position is turned into its group; group rows and child rows
			// both carry their group number.
			long packed = getExpandableListPosition(firstPosition);
			int firstGroup = getPackedPositionGroup(packed);
			// a group floats once its own header has started to leave the top edge
			if (firstGroup >= 0 && firstGroup < adapter.getGroupCount() && isGroupExpanded(firstGroup)
					&& (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD || getChildAt(0).getTop() < getPaddingTop())) {
				group = firstGroup;
			}
		}

		// A new view is made only when the group changes or after the adapter reports a change;
		// otherwise the view measured earlier is reused.
		if (floatingGroupDirty || group != floatingGroupPosition) {
			floatingGroupDirty = false;
			floatingGroupPosition = group;
			floatingGroupView = group >= 0 ? createGroupView(group) : null;
		}

		floatingGroupShown = floatingGroupView != null;
		floatingGroupOffset = 0;
		// There is no push-up without a next group, so the last group's header never moves.
		if (floatingGroupShown && group + 1 < adapter.getGroupCount()) {
			int nextGroupFlatPosition = getFlatListPosition(getPackedPositionForGroup(group + 1));
			int index = nextGroupFlatPosition - firstPosition;
			// The next header affects the offset only while it is one of the laid-out children.
			if (index >= 0 && index < getChildCount()) {
				int nextTop = getChildAt(index).getTop() - getPaddingTop();
				// Example: with a header height of 48 and the next header 30 pixels below the top
				// padding, the offset is 30 - 48 = -18; at 60 pixels below, min keeps it at 0.
				floatingGroupOffset = Math.min(0, nextTop - floatingGroupView.getMeasuredHeight());
			}
		}

		// The list's own copy of the pinned group's header becomes invisible, not gone, so rows
		// keep their positions; it is shown again once the group stops floating, and the wrapper
		// is told the same group, or -1.
		int hiddenGroup = floatingGroupShown ? group : -1;
		if (adapter != null) {
			adapter.setHiddenGroupPosition(hiddenGroup);
		}
		for (int i = 0; i < getChildCount(); i++) {
			long packed = getExpandableListPosition(firstPosition + i);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP) {
				View child = getChildAt(i);
				int visibility = getPackedPositionGroup(packed) == hiddenGroup ? View.INVISIBLE : View.VISIBLE;
				if (child.getVisibility() != visibility) {
					child.setVisibility(visibility);
				}
			}
		}
	}

	/**
	 * The header view comes from the wrapped adapter, so it is not the one hidden in the list. A
	 * header that measures to no height belongs to a section without a header and is not pinned.
	 */
	private View createGroupView(int group) {
		View view = adapter.getWrappedAdapter().getGroupView(group, isGroupExpanded(group), null, this);
		if (view == null) {
			return null;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// The width is exactly the list's inner width; the height is left unspecified so the
		// header takes its natural height.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Laid out at the origin because dispatchDraw positions it by translating the canvas.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view.getMeasuredHeight() > 0 ? view : null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The down only records whether it hit the pinned header; it still goes to the list so
			// that a scroll can start.
			floatingGroupTouched = floatingGroupShown && isOnFloatingGroup(ev.getX(), ev.getY());
			touchDownX = ev.getX();
			touchDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (floatingGroupTouched && (Math.abs(ev.getX() - touchDownX) > touchSlop || Math.abs(ev.getY() - touchDownY) > touchSlop)) {
				floatingGroupTouched = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// The tap counts only if the finger lifts still inside the pinned header.
			if (floatingGroupTouched && floatingGroupShown && isOnFloatingGroup(ev.getX(), ev.getY())) {
				floatingGroupTouched = false;
				// the row under the pinned header must not take the tap
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				performFloatingGroupClick();
				// Consumed here, so the list sees only the cancel for this gesture.
				return true;
			}
			floatingGroupTouched = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			floatingGroupTouched = false;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isOnFloatingGroup(float x, float y) {
		// The hit area follows the drawn position: from the top padding plus the offset, for the
		// measured height, across the padded width.
		float top = getPaddingTop() + floatingGroupOffset;
		return x >= getPaddingLeft() && x < getWidth() - getPaddingRight() && y >= top && y < top + floatingGroupView.getMeasuredHeight();
	}

	private void performFloatingGroupClick() {
		int group = floatingGroupPosition;
		playSoundEffect(SoundEffectConstants.CLICK);
		// A listener returning true takes over; otherwise the tap toggles the group, as a tap on
		// the list row would.
		boolean handled = onGroupClickListener != null
				&& onGroupClickListener.onGroupClick(this, floatingGroupView, group, adapter.getGroupId(group));
		if (!handled) {
			if (isGroupExpanded(group)) {
				collapseGroup(group);
			} else {
				expandGroup(group);
			}
		}
		// a collapsed section keeps its header in view
		if (!isGroupExpanded(group)) {
			setSelectedGroup(group);
		}
		// Forces a draw, so updateFloatingGroup picks the group again after the change.
		invalidate();
	}
}
