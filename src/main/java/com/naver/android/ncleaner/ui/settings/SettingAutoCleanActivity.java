/*
 * Lets the user pick an auto-clean interval from six rows and returns the choice to the calling
 * activity. onCreate fills two parallel arrays, textView and clickView, whose indices line up with
 * matchTime, then seeds returnTime from the "time" extra. Each row's click listener stores its
 * matchTime entry in returnTime and calls imageVisible to restyle all rows. Leaving through the
 * close button or the back key runs onBackPressed, which sends returnTime back as "returnTime"
 * with RESULT_OK.
 */
package com.naver.android.ncleaner.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.util.SizeUtils;

public class SettingAutoCleanActivity extends NCleanerActivity {
	LinearLayout noLayer;
	ImageView tenMinuteClick;
	LinearLayout fifteenMinutesLayer;
	ImageView fiveMinuteClick;
	LinearLayout tenMinutesLayer;
	LinearLayout fiveMinutesLayer;
	ImageView fifteenMinuteClick;
	LinearLayout thirtyMinutesLayer;
	ImageView thirtyMinuteClick;
	LinearLayout oneHourLayer;
	ImageView oneHourClick;
	/**
	 * Row count. It must equal the length of matchTime, textView and clickView, because
	 * imageVisible indexes all three in the same loop.
	 */
	final static int CLICK_CNT = 6;
	TextView[] textView;
	ImageView[] clickView;
	/**
	 * Value for each row by index: index 0 is the row with id no and index 5 the row with id
	 * oneHour. These values are what gets returned, so tapping the third row yields 10.
	 */
	private int[] matchTime = { 0, 5, 10, 15, 30, 60 };
	/**
	 * The current selection. It starts as the "time" extra (0 when absent) and is replaced on
	 * every row tap.
	 */
	private int returnTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 0.2f);
		setContentView(R.layout.activity_setting_auto_clean);
		super.setActionBar(R.drawable.setting_back_btn, R.string.setting_app_title_auto_clean, -1);

		ImageButton backBtn = (ImageButton) findViewById(R.id.closeBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		int i;
		textView = new TextView[CLICK_CNT];
		textView[0] = (TextView) findViewById(R.id.text1);
		textView[1] = (TextView) findViewById(R.id.text2);
		textView[2] = (TextView) findViewById(R.id.text3);
		textView[3] = (TextView) findViewById(R.id.text4);
		textView[4] = (TextView) findViewById(R.id.text5);
		textView[5] = (TextView) findViewById(R.id.text6);
		int padding = SizeUtils.getAdjPxSize(R.dimen.setting_padding);
		for (i = 0; i < CLICK_CNT; i++) {
			SizeUtils.setTextSize(textView[i], R.dimen.setting_big_text);
			textView[i].setPadding(padding, padding, padding, padding);
		}
		clickView = new ImageView[CLICK_CNT];
		clickView[0] = (ImageView) findViewById(R.id.noClick);
		clickView[1] = (ImageView) findViewById(R.id.fiveMinuteClick);
		clickView[2] = (ImageView) findViewById(R.id.tenMinuteClick);
		clickView[3] = (ImageView) findViewById(R.id.fifteenMinuteClick);
		clickView[4] = (ImageView) findViewById(R.id.thirtyMinuteClick);
		clickView[5] = (ImageView) findViewById(R.id.oneHourClick);

		SizeUtils.getAdjPxSize(R.dimen.setting_image_padding);
		for (i = 0; i < CLICK_CNT; i++) {
			SizeUtils.setViewSize(clickView[i], R.dimen.setting_check, R.dimen.setting_check);
			SizeUtils.setMarginsByResId(clickView[i], 0, 0, R.dimen.setting_padding, 0);
		}

		// This must run after both arrays are filled, because imageVisible dereferences every
		// element of textView and clickView.
		returnTime = getIntent().getIntExtra("time", 0);
		imageVisible(returnTime);
		noLayer = (LinearLayout) findViewById(R.id.no);
		SizeUtils.setMarginsByResId(noLayer, 0, R.dimen.setting_padding, 0, 0);
		// Each row's listener writes only its own matchTime entry. The choice is not handed back
		// until onBackPressed.
		noLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				returnTime = matchTime[0];
				imageVisible(returnTime);
			}

		});

		fiveMinutesLayer = (LinearLayout) findViewById(R.id.fiveMinute);
		fiveMinutesLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnTime = matchTime[1];
				imageVisible(returnTime);
			}
		});

		tenMinutesLayer = (LinearLayout) findViewById(R.id.tenMinute);
		tenMinutesLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				returnTime = matchTime[2];
				imageVisible(returnTime);
			}
		});

		fifteenMinutesLayer = (LinearLayout) findViewById(R.id.fifteenMinute);
		fifteenMinutesLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				returnTime = matchTime[3];
				imageVisible(returnTime);
			}

		});

		thirtyMinutesLayer = (LinearLayout) findViewById(R.id.thirtyMinute);
		thirtyMinutesLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				returnTime = matchTime[4];
				imageVisible(returnTime);
			}
		});

		oneHourLayer = (LinearLayout) findViewById(R.id.oneHour);
		oneHourLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				returnTime = matchTime[5];
				imageVisible(returnTime);
			}
		});

	}

	/**
	 * Highlights the row whose matchTime entry equals time, and greys every other row and hides
	 * its check. With time 15, only index 3 gets green text and a visible check. A value not in
	 * matchTime, such as 20 from the extra, leaves all six rows grey with no check shown.
	 * INVISIBLE rather than GONE keeps each check's space, so the rows do not shift.
	 */
	private void imageVisible(int time) {
		for (int j = 0; j < CLICK_CNT; j++) {
			if (matchTime[j] == time) {
				textView[j].setTextColor(0xff48cd6b);
				clickView[j].setVisibility(View.VISIBLE);
			} else {
				textView[j].setTextColor(0xffacacac);
				clickView[j].setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public void onBackPressed() {
		Intent reIntent = new Intent();
		reIntent.putExtra("returnTime", returnTime);
		setResult(RESULT_OK, reIntent);
		finish();
	}

}
