/*
 * Base activity for the app's screens: it drops the window title, can dim what lies behind the
 * window, and applies the regular font to the text views once attached. It also posts a timing
 * task from the stat library on every pause. Subclasses call super.onCreate before setContentView,
 * then may call setActionBar to size and wire the shared action bar layout.
 */
package com.naver.android.ncleaner.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.TimeSaveTask;

public class NCleanerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// -1 falls outside the dim range, so this plain overload never dims.
		onCreate(savedInstanceState, -1);
	}

	protected void onCreate(Bundle savedInstanceState, float dimAmount) {
		super.onCreate(savedInstanceState);

		// Must run before content is set, which is why subclasses call this onCreate before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only values strictly between 0 and 1 dim; 0, 1 and -1 leave the window as it is.
		if (0 < dimAmount && dimAmount < 1) {
			setBGDimAmount(dimAmount);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs once the content view exists, so the TextViews in it, including subclasses such as
		// buttons and edit fields, get the font.
		setTextViewFontRecursive((ViewGroup) findViewById(android.R.id.content),
				NCleaner.fontRobotoRegular);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Runnable timeSaveTask = new TimeSaveTask(this, Ace.client());
		// Posting queues the task on the UI thread, to run after onPause returns.
		getWindow().getDecorView().post(timeSaveTask);
	}

	/**
	 * Depth-first walk; a TextView gets the font and is not descended into, while other ViewGroups
	 * are walked.
	 */
	protected void setTextViewFontRecursive(ViewGroup root, Typeface typeface) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof TextView) {
				TextView tv = (TextView) child;
				tv.setTypeface(typeface);
			} else if (child instanceof ViewGroup) {
				setTextViewFontRecursive((ViewGroup) child, typeface);
			}
		}
	}

	protected void setBGDimAmount(float dimAmount) {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = dimAmount;
		getWindow().setAttributes(layoutParams);
	}

	/**
	 * -1 means "none" for each id: an empty title, the layout's own close-button image, and a
	 * hidden right button.
	 */
	protected void setActionBar(int leftDrawableResId, int centerTextResId, int rightDrawableResId) {
		String centerText = "";
		if (centerTextResId != -1) {
			centerText = getString(centerTextResId);
		}

		RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.action_bar);
		SizeUtils.setViewSize(actionBar, SizeUtils.HEIGHT, R.dimen.actionbar_height);

		TextView actionBarText = (TextView) findViewById(R.id.title);
		SizeUtils.setTextSize(actionBarText, R.dimen.actionbar_font_title);
		actionBarText.setText(centerText);

		ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
		SizeUtils.setViewSize(closeBtn, R.dimen.actionbar_close_btn_size,
				R.dimen.actionbar_close_btn_size);
		SizeUtils.setMarginsByResId(closeBtn, R.dimen.actionbar_margin, 0,
				R.dimen.actionbar_left_btn_right_margin, 0);
		if (leftDrawableResId != -1) {
			closeBtn.setBackgroundResource(leftDrawableResId);
		}
		// The default close action finishes the activity; setActionBarCloseBtnOnClickListener
		// replaces it, so call that after setActionBar.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton rightBtn = (ImageButton) findViewById(R.id.rightBtn);
		SizeUtils.setViewSize(rightBtn, R.dimen.actionbar_btn_size, R.dimen.actionbar_btn_size);
		SizeUtils.setMarginsByResId(rightBtn, 0, 0, 0, 0);
		if (rightDrawableResId != -1) {
			rightBtn.setBackgroundResource(rightDrawableResId);
		} else {
			rightBtn.setVisibility(View.GONE);
		}
	}

	protected void setActionBarCloseBtnOnClickListener(View.OnClickListener onClickListener) {
		ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(onClickListener);
	}

	/**
	 * Needs the layout that setActionBar prepares; if no right drawable was given, the button
	 * stays gone even though the listener is set.
	 */
	protected void setActionBarRightBtnOnClickListener(View.OnClickListener onClickListener) {
		ImageButton rightBtn = (ImageButton) findViewById(R.id.rightBtn);
		rightBtn.setOnClickListener(onClickListener);
	}
}
