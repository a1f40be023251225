package com.naver.android.ncleaner.util.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that draws the header of the group at the top of the list over the rows,
 * so it stays in view while that group's children scroll; the next group's header pushes it up.
 * A tap on the pinned header goes to the header's view that has a click listener.
 */
public class FloatingGroupExpandableListView extends ExpandableListView {

	private WrapperExpandableListAdapter mAdapter;
	// The pinned header, made by the adapter for mFloatingGroupPosition; null when none is shown.
	private View mFloatingGroupView;
	private int mFloatingGroupPosition = -1;
	// How far the pinned header is pushed up by the next group's header (0 or less).
	private int mFloatingGroupOffset;
	// True while a touch that began on the pinned header goes on.
	private boolean mFloatingTouch;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The header's texts may have changed; it is made anew at the next draw.
			mFloatingGroupView = null;
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mFloatingGroupView = null;
			invalidate();
		}
	};

	public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(WrapperExpandableListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		mFloatingGroupView = null;
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mFloatingGroupView = null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		updateFloatingGroup();
		if (mFloatingGroupView == null) {
			return;
		}
		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		canvas.translate(getPaddingLeft(), getPaddingTop() + mFloatingGroupOffset);
		mFloatingGroupView.draw(canvas);
		canvas.restore();
	}

	private void updateFloatingGroup() {
		int firstPosition = getFirstVisiblePosition();
		long packedPosition = getExpandableListPosition(firstPosition);
		int packedType = getPackedPositionType(packedPosition);
		View firstView = getChildAt(0);
		// Nothing to pin when the list is empty, or when the first row is a group header that is not
		// scrolled under the top edge.
		if (mAdapter == null || firstView == null || packedType == PACKED_POSITION_TYPE_NULL
				|| (packedType == PACKED_POSITION_TYPE_GROUP && firstView.getTop() >= getPaddingTop())) {
			mFloatingGroupView = null;
			mFloatingGroupPosition = -1;
			return;
		}

		int group = getPackedPositionGroup(packedPosition);
		if (mFloatingGroupView == null || group != mFloatingGroupPosition) {
			mFloatingGroupView = mAdapter.getGroupView(group, isGroupExpanded(group), null, this);
			mFloatingGroupPosition = group;
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			ViewGroup.LayoutParams lp = mFloatingGroupView.getLayoutParams();
			int heightSpec = (lp != null && lp.height > 0)
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			mFloatingGroupView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
			mFloatingGroupView.layout(0, 0, width, mFloatingGroupView.getMeasuredHeight());
		}

		// The next group's header pushes the pinned one up once it reaches it.
		mFloatingGroupOffset = 0;
		if (group + 1 < mAdapter.getGroupCount()) {
			int nextFlatPosition = getFlatListPosition(getPackedPositionForGroup(group + 1));
			View nextGroupView = getChildAt(nextFlatPosition - firstPosition);
			if (nextGroupView != null) {
				int space = nextGroupView.getTop() - getPaddingTop();
				if (space < mFloatingGroupView.getHeight()) {
					mFloatingGroupOffset = space - mFloatingGroupView.getHeight();
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int top = getPaddingTop() + mFloatingGroupOffset;
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mFloatingTouch = mFloatingGroupView != null
					&& ev.getY() >= top && ev.getY() < top + mFloatingGroupView.getHeight()
					&& ev.getX() >= getPaddingLeft() && ev.getX() < getWidth() - getPaddingRight();
		}
		if (!mFloatingTouch) {
			return super.dispatchTouchEvent(ev);
		}
		// The pinned header is not attached to the window, so the tap is handed to it here.
		if (action == MotionEvent.ACTION_UP && mFloatingGroupView != null) {
			View target = findClickableView(mFloatingGroupView, (int) ev.getX() - getPaddingLeft(), (int) ev.getY() - top);
			if (target != null) {
				target.performClick();
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mFloatingTouch = false;
		}
		return true;
	}

	/**
	 * The innermost visible view under (x, y), in view's own coordinates, that has a click listener,
	 * or null.
	 */
	private View findClickableView(View view, int x, int y) {
		if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
				View child = viewGroup.getChildAt(i);
				View target = findClickableView(child, x - child.getLeft(), y - child.getTop());
				if (target != null) {
					return target;
				}
			}
		}
		return view.hasOnClickListeners() ? view : null;
	}
}
