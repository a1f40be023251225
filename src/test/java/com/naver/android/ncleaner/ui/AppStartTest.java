package com.naver.android.ncleaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start of the app: the launcher's SplashActivity, followed on through the welcome tour and
 * the terms to the main screen, and a later start that goes straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashLeadsThroughWelcomeAndTermsToMainScreen() {
		Intent next = startSplash();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup();
		idle();
		// A tap on the "Skip" corner of the pager jumps to the terms page.
		View pager = welcome.get().findViewById(R.id.pager);
		tap(pager, pager.getWidth() - 5, 5);
		idle();
		assertEquals(4, WelcomeActivity.mPager.getCurrentItem());

		View page = welcome.get().pageList.get(4).getView();
		page.findViewById(R.id.termText).performClick();
		page.findViewById(R.id.btn_start).performClick();
		assertTrue(NCleaner.sharedPref.getBoolean("isAccessTerm", false));
		assertTrue(welcome.get().isFinishing());
		Intent main = shadowOf(welcome.get()).getNextStartedActivity();
		assertEquals(ViewPagerActivity.class.getName(), main.getComponent().getClassName());
		welcome.pause().stop().destroy();

		// Once the terms are accepted, a start opens the main screen on the memory page.
		next = startSplash();
		assertEquals(ViewPagerActivity.class.getName(), next.getComponent().getClassName());
		ViewPagerActivity mainScreen = Robolectric.buildActivity(ViewPagerActivity.class, next).setup().get();
		assertEquals(mainScreen.getString(R.string.title_memory),
				((TextView) mainScreen.findViewById(R.id.textMain)).getText().toString());
		assertEquals(0, ViewPagerActivity.mPager.getCurrentItem());
	}

	/** Launches the splash, checks it waits 1.5 s, and returns the screen it opens. */
	private Intent startSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
