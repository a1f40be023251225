package com.naver.android.ncleaner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

/**
 * The test phone: NCleaner on a phone with a home screen, as every phone has (NCleaner.onCreate
 * asks for the home app). Robolectric's package manager knows no home app by itself.
 */
public class PhoneNCleaner extends NCleaner {
	@Override
	public void onCreate() {
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.android.launcher3";
		home.activityInfo.name = "com.android.launcher3.Launcher";
		shadowOf(getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		super.onCreate();
	}
}
