/*
 * Shows a master notification switch and two sub-switches, loads their starting state from
 * NCleaner.sharedPref, and writes them back when the screen is left. Listeners keep the switches
 * consistent: turning the master on or off forces both sub-switches to match, and turning off one
 * sub-switch while the other is already off turns the master off. Each change also sends an
 * NClickSend event. onBackPressed, reached from the close button or the back key, commits the
 * three flags and returns the master state as the "noti" extra.
 */
package com.naver.android.ncleaner.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhn.android.navernotice.NClickSend;

public class SettingNotiActivity extends NCleanerActivity {
	boolean bNoti;
	boolean bRunAppNoti;
	boolean bQuitAppNoti;
	LinearLayout notiRunAppLayout;
	LinearLayout notiQuitLayout;
	CheckBox settingNotiBtn;
	CheckBox settingNotiRunAppBtn;
	CheckBox settingNotiQuitBtn;
	TextView[] textViewBig;
	TextView[] textViewSmall;
	int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 0.2f);
		setContentView(R.layout.activity_setting_noti);
		setActionBar(R.drawable.setting_back_btn, R.string.setting_noti_title, -1);
		ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		LinearLayout appContentListlayout = (LinearLayout) findViewById(R.id.content_noti1);
		int padding = SizeUtils.getAdjPxSize(R.dimen.setting_padding);
		SizeUtils.setMarginsByResId(appContentListlayout, 0, R.dimen.setting_padding, 0, 0);

		notiRunAppLayout = (LinearLayout) findViewById(R.id.content_noti2);
		SizeUtils.setMarginsByResId(notiRunAppLayout, 0, R.dimen.setting_padding, 0, 0);

		notiQuitLayout = (LinearLayout) findViewById(R.id.content_noti3);
		SizeUtils.setMarginsByResId(notiQuitLayout, 0, R.dimen.setting_padding, 0, 0);

		int i;
		textViewBig = new TextView[3];
		textViewBig[0] = (TextView) findViewById(R.id.text_big);
		textViewBig[1] = (TextView) findViewById(R.id.text_big2);
		textViewBig[2] = (TextView) findViewById(R.id.text_big3);
		for (i = 0; i < textViewBig.length; i++) {
			SizeUtils.setTextSize(textViewBig[i], R.dimen.setting_big_text);
			textViewBig[i].setPadding(padding, padding, padding, padding);
		}
		textViewSmall = new TextView[2];
		textViewSmall[0] = (TextView) findViewById(R.id.text_small);
		textViewSmall[1] = (TextView) findViewById(R.id.text_small2);
		for (i = 0; i < textViewSmall.length; i++) {
			SizeUtils.setTextSize(textViewSmall[i], R.dimen.setting_small_text);
			textViewSmall[i].setPadding(padding, padding, padding, padding);
		}

		// Each flag defaults to true when its key is missing. The run-app switch reads
		// SETTING_NOTI_FORGOTTEN_APP_ON_OFF and the quit switch reads SETTING_NOTI_RUN_APP_ON_OFF.
		// onBackPressed writes them back under the same keys, so the pairing must stay identical
		// in both places.
		bNoti = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_NOTI_ON_OFF, true);
		bRunAppNoti = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_NOTI_FORGOTTEN_APP_ON_OFF, true);
		bQuitAppNoti = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_NOTI_RUN_APP_ON_OFF, true);
		int size = SizeUtils.getAdjPxSize(R.dimen.setting_check);
		LinearLayout checkLayer = (LinearLayout) findViewById(R.id.check_layer);
		checkLayer.setPadding(padding, padding, padding, padding);
		settingNotiBtn = (CheckBox) findViewById(R.id.setting_noti_chk_btn);
		settingNotiBtn.setLayoutParams(new LinearLayout.LayoutParams(size * 2, size));
		// Set before the listener is attached, so the initial state sends no event and does not
		// touch the sub-switches, which are still null at this point.
		settingNotiBtn.setChecked(bNoti);

		// INVISIBLE keeps the sub-rows' space in the layout, so the master row does not move when
		// they appear or hide.
		if (bNoti) {
			notiRunAppLayout.setVisibility(View.VISIBLE);
			notiQuitLayout.setVisibility(View.VISIBLE);
		} else {
			notiRunAppLayout.setVisibility(View.INVISIBLE);
			notiQuitLayout.setVisibility(View.INVISIBLE);
		}

		// This listener uses the sub-switch fields that are assigned further down in onCreate. It
		// relies on them being set by the time the user can tap.
		settingNotiBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					NClickSend.send("sns.allon");
					notiRunAppLayout.setVisibility(View.VISIBLE);
					notiQuitLayout.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(SettingNotiActivity.this, android.R.anim.fade_in);
					anim.setDuration(500);
					notiRunAppLayout.startAnimation(anim);
					notiQuitLayout.startAnimation(anim);
					// Checking both sub-switches fires their listeners, so their "on" events are
					// sent as well.
					settingNotiQuitBtn.setChecked(true);
					settingNotiRunAppBtn.setChecked(true);
				} else {
					NClickSend.send("sns.alloff");
					Animation anim = AnimationUtils.loadAnimation(SettingNotiActivity.this, android.R.anim.fade_out);
					anim.setDuration(500);
					notiRunAppLayout.startAnimation(anim);
					notiQuitLayout.startAnimation(anim);
					notiRunAppLayout.setVisibility(View.INVISIBLE);
					notiQuitLayout.setVisibility(View.INVISIBLE);
					// Quit is unchecked first. Its listener sees run-app still checked and leaves
					// the master alone. Unchecking run-app then finds quit off and sets the master
					// false, which it already is, so no further change event follows. Both
					// sub-switch "off" events are still sent.
					settingNotiQuitBtn.setChecked(false);
					settingNotiRunAppBtn.setChecked(false);
				}
			}
		});

		LinearLayout checkLayer1 = (LinearLayout) findViewById(R.id.check_layer2);
		checkLayer1.setPadding(padding, padding, padding, padding);
		settingNotiRunAppBtn = (CheckBox) findViewById(R.id.setting_run_app_noti_chk_btn);
		settingNotiRunAppBtn.setLayoutParams(new LinearLayout.LayoutParams(size * 2, size));
		settingNotiRunAppBtn.setChecked(bRunAppNoti);
		settingNotiRunAppBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					NClickSend.send("sns.notusedon");
				} else {
					// Turning off the last enabled sub-switch turns the master off. The master's
					// listener then fades out and hides both sub-rows.
					if(!settingNotiQuitBtn.isChecked()){
						settingNotiBtn.setChecked(false);
					}
					NClickSend.send("sns.notusedoff");
				}

			}
		});

		LinearLayout checkLayer2 = (LinearLayout) findViewById(R.id.check_layer3);
		checkLayer2.setPadding(padding, padding, padding, padding);
		settingNotiQuitBtn = (CheckBox) findViewById(R.id.setting_quit_app_chk_btn);
		settingNotiQuitBtn.setLayoutParams(new LinearLayout.LayoutParams(size * 2, size));
		settingNotiQuitBtn.setChecked(bQuitAppNoti);
		settingNotiQuitBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					NClickSend.send("sns.killon");
				} else {
					if(!settingNotiRunAppBtn.isChecked()){
						settingNotiBtn.setChecked(false);
					}
					NClickSend.send("sns.killoff");
				}

			}
		});
	}

	/**
	 * Animates a view between hidden and shown by sliding its bottom margin between -h and 0. Here
	 * h is the setting_layer_size dimension minus 2 dp. The view's layout params must be
	 * LinearLayout.LayoutParams, because the constructor casts them.
	 */
	public class ExpandCollapseAnimation extends Animation {
		public static final int EXPAND = 0;
		public static final int COLLAPSE = 1;

		private View mAnimatedView;
		private LinearLayout.LayoutParams mLayoutParams;
		private int mEndHeight;
		private int mType;

		public ExpandCollapseAnimation(View view, int type) {
			mAnimatedView = view;
			// The constructor applies the start margin and makes the view visible at once, so the
			// view jumps to its start position before the animation runs.
			mEndHeight = SizeUtils.getAdjPxSize(R.dimen.setting_layer_size) - SizeUtils.getDpToPixel(2);
			mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			mType = type;
			if (mType == EXPAND) {
				mLayoutParams.bottomMargin = -mEndHeight;
			} else {
				mLayoutParams.bottomMargin = 0;
			}
			view.setVisibility(View.VISIBLE);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation trans) {
			super.applyTransformation(interpolatedTime, trans);

			// With h 100 and interpolatedTime 0.25, EXPAND gives margin -75 and COLLAPSE gives
			// -25. requestLayout is needed because changing the params object alone does not
			// re-lay out the view.
			if (interpolatedTime < 1.0f) {
				if (mType == EXPAND) {
					mLayoutParams.bottomMargin = -mEndHeight + (int) (mEndHeight * interpolatedTime);
				} else {
					mLayoutParams.bottomMargin = -(int) (mEndHeight * interpolatedTime);
				}
				mAnimatedView.requestLayout();

			} else {
				// The final frame snaps to the exact end margin, so no rounding from the int cast
				// remains. A collapsed view becomes GONE so it no longer takes space.
				if (mType == EXPAND) {
					mLayoutParams.bottomMargin = 0;
					mAnimatedView.requestLayout();
				} else {
					mLayoutParams.bottomMargin = -mEndHeight;
					mAnimatedView.requestLayout();
					mAnimatedView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		SharedPreferences.Editor edit = NCleaner.sharedPref.edit();
		edit.putBoolean(NCleaner.SETTING_NOTI_ON_OFF, settingNotiBtn.isChecked());
		edit.putBoolean(NCleaner.SETTING_NOTI_FORGOTTEN_APP_ON_OFF, settingNotiRunAppBtn.isChecked());
		edit.putBoolean(NCleaner.SETTING_NOTI_RUN_APP_ON_OFF, settingNotiQuitBtn.isChecked());
		// commit writes to storage before returning, so the values are saved before finish hands
		// the result to the caller.
		edit.commit();

		Intent resultIntent = new Intent();
		resultIntent.putExtra("noti", settingNotiBtn.isChecked());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
