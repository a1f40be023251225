/*
 * Lays out its children in pages of 4x3 cells placed side by side, so slot n is child n and
 * scrollX chooses the page in view. onInterceptTouchEvent takes every event, and onTouchEvent
 * tells a tap, a swipe and a long press apart by using the touch slop and a delayed Runnable.
 * While a tile is dragged, dragged and target drive onLayout, which leaves the target slot empty,
 * and getChildDrawingOrder, which draws the tile on top. drop then reattaches the child at the
 * target index. Page turns run through the Scroller and computeScroll, and every scroll and every
 * layout updates the page indicator.
 */
package com.naver.android.ncleaner.util.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.naver.android.ncleaner.ui.optimize.GameFolderMyGameFragment;
import com.naver.android.ncleaner.ui.optimize.OnRearrangeListener;

/**
 * A grid of COL_COUNT x ROW_COUNT tiles per page, with pages side by side. A swipe turns the page
 * and moves GameFolderMyGameFragment.pageIndicatorView along; a tap reports the tapped tile; a long
 * press picks a tile up and dropping it moves it to the slot under the finger (reported through
 * OnRearrangeListener).
 */
public class DraggableGridView extends ViewGroup {
	public static final int COL_COUNT = 4;
	public static final int ROW_COUNT = 3;
	private static final int PAGE_ITEMS = COL_COUNT * ROW_COUNT;
	private static final int SNAP_DURATION = 300;
	/**
	 * The shortest time, in ms, between two page turns while a tile is held at an edge.
	 */
	private static final int EDGE_FLIP_DELAY = 700;

	private AdapterView.OnItemClickListener onItemClickListener;
	private OnRearrangeListener onRearrangeListener;
	private Scroller scroller;
	private Handler handler = new Handler();
	private int touchSlop;

	private float downX, downY;
	private int downScrollX;
	private boolean bMoved;
	/**
	 * The page last snapped to, changed only in snapToPage; scrollX can sit between pages during a
	 * swipe.
	 */
	private int page;
	/**
	 * The child index of the tile that was picked up, or -1; target is the slot it would drop
	 * into.
	 */
	private int dragged = -1;
	private int target = -1;
	private float dragOffsetX, dragOffsetY;
	private long lastEdgeFlip;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			// Adding scrollX turns view coordinates into content coordinates, since pages lie side
			// by side.
			int index = getIndexAt((int)downX + getScrollX(), (int)downY);
			if (index == -1 || bMoved) {
				return;
			}
			dragged = index;
			target = index;
			View child = getChildAt(index);
			// The grab point inside the tile, kept so the tile does not jump to put its corner
			// under the finger.
			dragOffsetX = downX + getScrollX() - child.getLeft();
			dragOffsetY = downY - child.getTop();
			child.setScaleX(1.2f);
			child.setScaleY(1.2f);
			getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
		}
	};

	public DraggableGridView(Context context) {
		this(context, null);
	}

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		onRearrangeListener = listener;
	}

	public int getPageCnt() {
		// Ceiling division: 13 tiles give (13 + 11) / 12 = 2 pages; no tiles still give 1 page.
		return Math.max(1, (getChildCount() + PAGE_ITEMS - 1) / PAGE_ITEMS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int cellSpecW = MeasureSpec.makeMeasureSpec(width / COL_COUNT, MeasureSpec.AT_MOST);
		// When the height is unspecified, children measure freely and the grid becomes three times
		// its tallest child.
		int cellSpecH = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(height / ROW_COUNT, MeasureSpec.AT_MOST);
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellSpecW, cellSpecH);
			maxChildHeight = Math.max(maxChildHeight, getChildAt(i).getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = maxChildHeight * ROW_COUNT;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With dragged 2 and target 5, children 3 to 5 take slots 2 to 4, child 6 skips slot 5,
		// and child 2 keeps slot 2 as the base for its translation.
		int slot = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (i == dragged) {
				layoutChild(getChildAt(i), i);
				continue;
			}
			if (slot == target && dragged != -1) {
				slot++;
			}
			layoutChild(getChildAt(i), slot++);
		}
		notifyIndicator();
	}

	private void layoutChild(View child, int slot) {
		int cellW = getWidth() / COL_COUNT;
		int cellH = getHeight() / ROW_COUNT;
		int pageIndex = slot / PAGE_ITEMS;
		int row = (slot % PAGE_ITEMS) / COL_COUNT;
		int col = slot % COL_COUNT;
		// Slot 13 gives page 1, row 0, column 1, so it lands one full width to the right.
		int left = pageIndex * getWidth() + col * cellW + (cellW - child.getMeasuredWidth()) / 2;
		int top = row * cellH + (cellH - child.getMeasuredHeight()) / 2;
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	/**
	 * The index of the tile in the cell at content position (x, y), or -1 for an empty cell.
	 */
	private int getIndexAt(int x, int y) {
		int width = getWidth();
		if (width == 0 || x < 0 || y < 0 || y >= getHeight()) {
			return -1;
		}
		// With width 400, height 300 and point (530, 150): page 1, column 130 / 100 = 1, row 1,
		// index 12 + 4 + 1 = 17.
		int pageIndex = x / width;
		int col = (x - pageIndex * width) / (width / COL_COUNT);
		int row = y / (getHeight() / ROW_COUNT);
		int index = pageIndex * PAGE_ITEMS + Math.min(row, ROW_COUNT - 1) * COL_COUNT + Math.min(col, COL_COUNT - 1);
		return index < getChildCount() ? index : -1;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The tile being dragged is drawn last, over the others.
		if (dragged == -1 || dragged >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return dragged;
		}
		// With 5 children and dragged 1, the drawing order is 0, 2, 3, 4, 1.
		return i >= dragged ? i + 1 : i;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Children never receive touches; every tap reaches them through onItemClickListener.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			downScrollX = getScrollX();
			bMoved = false;
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			// The long press fires after the system timeout unless a move past the slop, a lift or
			// a cancel removes it first.
			handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!bMoved && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				bMoved = true;
				handler.removeCallbacks(longPress);
			}
			if (dragged != -1) {
				moveDragged(x, y);
			} else if (bMoved) {
				// The content follows the finger, clamped between the first page and the last one.
				int scrollX = downScrollX - (int)(x - downX);
				scrollX = Math.max(0, Math.min(scrollX, (getPageCnt() - 1) * getWidth()));
				scrollTo(scrollX, 0);
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPress);
			getParent().requestDisallowInterceptTouchEvent(false);
			if (dragged != -1) {
				drop();
			} else if (bMoved) {
				// A swipe past a quarter width turns the page: with width 400, page 0 and scrollX
				// 120, delta 120 > 100 gives page 1.
				int delta = getScrollX() - page * getWidth();
				if (delta > getWidth() / 4) {
					snapToPage(page + 1);
				} else if (delta < -getWidth() / 4) {
					snapToPage(page - 1);
				} else {
					snapToPage(page);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int index = getIndexAt((int)x + getScrollX(), (int)y);
				if (index != -1 && onItemClickListener != null) {
					playSoundEffect(SoundEffectConstants.CLICK);
					onItemClickListener.onItemClick(null, getChildAt(index), index, index);
				}
			}
			break;
		}
		return true;
	}

	private void moveDragged(float x, float y) {
		View child = getChildAt(dragged);
		// Translation is measured from the laid-out position, so the grab point stays under the
		// finger.
		child.setTranslationX(x + getScrollX() - dragOffsetX - child.getLeft());
		child.setTranslationY(y - dragOffsetY - child.getTop());

		// Holding the tile at the left or right edge turns the page.
		long now = System.currentTimeMillis();
		// The edge zones are the outer tenth of the width on each side.
		if (now - lastEdgeFlip > EDGE_FLIP_DELAY) {
			if (x < getWidth() / 10 && page > 0) {
				lastEdgeFlip = now;
				snapToPage(page - 1);
			} else if (x > getWidth() * 9 / 10 && page < getPageCnt() - 1) {
				lastEdgeFlip = now;
				snapToPage(page + 1);
			}
		}

		// The slot under the finger on the page being turned to.
		int index = getIndexAt(Math.max(0, Math.min((int)x, getWidth() - 1)) + page * getWidth(), Math.max(0, Math.min((int)y, getHeight() - 1)));
		if (index == -1) {
			// An empty cell past the last tile counts as the last slot.
			index = getChildCount() - 1;
		}
		if (index != target) {
			target = index;
			// A new layout shifts the other tiles to open the new target slot.
			requestLayout();
		}
	}

	private void drop() {
		View child = getChildAt(dragged);
		child.setTranslationX(0);
		child.setTranslationY(0);
		child.setScaleX(1f);
		child.setScaleY(1f);
		int oldIndex = dragged;
		int newIndex = target;
		dragged = -1;
		target = -1;
		if (oldIndex != newIndex) {
			// Detaching and reattaching moves the child without removing it; with old 2 and new 5,
			// children 3 to 5 move down one index, which matches the order onLayout showed during
			// the drag.
			detachViewFromParent(oldIndex);
			attachViewToParent(child, newIndex, child.getLayoutParams());
			if (onRearrangeListener != null) {
				onRearrangeListener.onRearrange(oldIndex, newIndex);
			}
		}
		requestLayout();
		invalidate();
	}

	private void snapToPage(int newPage) {
		page = Math.max(0, Math.min(newPage, getPageCnt() - 1));
		// The scroll runs from the current scrollX to the page start, and computeScroll advances
		// it.
		scroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0, SNAP_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Redrawing again keeps computeScroll being called until the scroller finishes.
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyIndicator();
	}

	private void notifyIndicator() {
		if (GameFolderMyGameFragment.pageIndicatorView != null && getWidth() > 0) {
			// The indicator gets a fractional page: scrollX 600 with width 400 gives 1.5.
			GameFolderMyGameFragment.pageIndicatorView.notifyChangedWindow(getScrollX() / (float)getWidth());
		}
	}

	// Lets a surrounding ViewPager see whether this grid can still scroll sideways.
	@Override
	protected int computeHorizontalScrollRange() {
		// canScrollHorizontally compares the offset against range minus extent; 2 pages of width
		// 400 give a range of 800.
		return getPageCnt() * getWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return getScrollX();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}
}
