package com.naver.android.ncleaner.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import com.naver.android.ncleaner.R;

/**
 * "Press back again to exit": the first press shows a toast, a second one within 2 s finishes the
 * activity.
 */
public class BackPressCloseHandler {
	private static final long INTERVAL = 2000;

	private Activity activity;
	private long backKeyPressedTime = 0;
	private Toast toast;

	public BackPressCloseHandler(Activity activity) {
		this.activity = activity;
	}

	public void onBackPressed() {
		long now = SystemClock.uptimeMillis();
		if (toast == null || now > backKeyPressedTime + INTERVAL) {
			backKeyPressedTime = now;
			toast = Toast.makeText(activity, R.string.back_press_close, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		toast.cancel();
		activity.finish();
	}
}
