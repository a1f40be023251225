/*
 * Slides a target view out of sight when the user drags a list toward later rows and back in when
 * they drag toward earlier ones. onScroll records the first visible row's index and top offset,
 * taking a start snapshot right after a touch scroll begins. onScrollStateChanged compares that
 * start with the latest values and, depending on isShow, runs the hide or show translation. A new
 * animation waits for one that is still running.
 */
package com.naver.android.ncleaner.ui.app_manage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

public class ListViewAnimOnScrollListener implements AbsListView.OnScrollListener {
	/**
	 * Start values are taken once per drag, but end values are overwritten on every scroll
	 * callback, so together they span the gesture.
	 */
	int viewTopOnTouchStart = 0, viewTopOnTouchEnd = 0;
	int topVisibleItemOnTouchStart = 0, topVisibleItemOnTouchEnd = 0;
	/**
	 * onScroll resets this to -1 after taking the start snapshot, so later callbacks in the same
	 * drag only update the end values.
	 */
	int lastScrollState = -1;
	View animTargetView;
	Animation transAnim;
	/**
	 * Flipped as soon as an animation is started, not when it finishes.
	 */
	boolean isShow = true;

	public ListViewAnimOnScrollListener(View animTargetView) {
		this.animTargetView = animTargetView;
	}
	
	private void setShowAnim() {
		// Moves from 1.5 of the view's own height below its place up to its normal position.
		transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0);
		setCommAnimProperty(transAnim);
	}
	
	private void setHideAnim() {
		// Reverse of the show animation: it ends 1.5 heights below, out of sight.
		transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.5f);
		setCommAnimProperty(transAnim);
	}
	
	private void setCommAnimProperty(Animation anim) {
		anim.setDuration(400);
		anim.setFillAfter(true);
		animTargetView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// isShow is read as it stands when the animation ends. After a hide, fillAfter is
				// dropped and the view is made INVISIBLE instead.
				if (isShow) {
					animTargetView.setVisibility(View.VISIBLE);
				}
				else {
					transAnim.setFillAfter(false);
					animTargetView.setVisibility(View.INVISIBLE);
				}
			}
			
		});
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lastScrollState = scrollState;

		if(isShow) {
			// The content moved toward later rows if the first visible index grew, or if it stayed
			// the same and its top moved up. Example: index 3 at start and 5 at end gives 3 < 5,
			// so the view is hidden.
			if((topVisibleItemOnTouchStart < topVisibleItemOnTouchEnd) || 
					((topVisibleItemOnTouchStart == topVisibleItemOnTouchEnd) && (viewTopOnTouchStart > viewTopOnTouchEnd))) {
				// hide your view.
				Animation oldAnim = animTargetView.getAnimation();
				
				// If the previous animation is still running, the new one starts from that
				// animation's end callback, which replaces its old listener.
				if(oldAnim != null && oldAnim.hasEnded() != true) {
					oldAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							setHideAnim();
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
				}
				else
					setHideAnim();
				
				isShow = false;
			}
		}
		else {
			// Mirror of the hide test: the first visible index shrank, or the same row's top moved
			// down.
			if((topVisibleItemOnTouchStart > topVisibleItemOnTouchEnd ) || 
					((topVisibleItemOnTouchStart == topVisibleItemOnTouchEnd) && (viewTopOnTouchStart < viewTopOnTouchEnd))) {
				// show your view.
				Animation oldAnim = animTargetView.getAnimation();
				
				if(oldAnim != null && oldAnim.hasEnded() != true) {
					oldAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							setShowAnim();
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
				}
				else
					setShowAnim();
				
				isShow = true;
			}
		}

	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// getChildAt(0) has no child to return when nothing is visible, so empty states are
		// skipped.
		if (visibleItemCount > 0) {
			View firstVisibleView = view.getChildAt(0);
			if (lastScrollState == SCROLL_STATE_TOUCH_SCROLL) {
				viewTopOnTouchStart = firstVisibleView.getTop();
				topVisibleItemOnTouchStart = firstVisibleItem;
				lastScrollState = -1;
			}
			viewTopOnTouchEnd = firstVisibleView.getTop();
			topVisibleItemOnTouchEnd = firstVisibleItem;
		}
	}
}
