package com.naver.android.ncleaner.ui.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.ViewPagerActivity;
import com.naver.android.ncleaner.ui.optimize.GameAppOptActivity;
import com.naver.android.ncleaner.util.SizeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * The memory page: the gauge (RAM use in %, memory a clean could free) and the clean button, with
 * the wave drawn by its own thread on a surface the test provides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PhoneActivityManagerShadow.class, MemoryFragmentTest.CanvasSurfaceViewShadow.class })
public class MemoryFragmentTest {

	/** A surface that can be drawn on, so the wave's thread runs as on a phone. */
	@Implements(SurfaceView.class)
	public static class CanvasSurfaceViewShadow extends ShadowSurfaceView {
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private ActivityController<ViewPagerActivity> controller;
	private WaveView waveView;

	@Before
	public void setUp() {
		PhoneActivityManagerShadow.clearRecords();
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.totalMem = 4096L * 1024 * 1024;
		memoryInfo.availMem = 1024L * 1024 * 1024;
		shadowOf(NCleaner.activityManager).setMemoryInfo(memoryInfo);
		PhoneActivityManagerShadow.runProcesses(
				PhoneActivityManagerShadow.process(NCleaner.context.getPackageName(), 1, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 100),
				PhoneActivityManagerShadow.process("com.chat.auto", 201, RunningAppProcessInfo.IMPORTANCE_CACHED, 3000),
				PhoneActivityManagerShadow.process("com.chat.auto:push", 202, RunningAppProcessInfo.IMPORTANCE_SERVICE, 1000),
				PhoneActivityManagerShadow.process("com.game.task", 101, RunningAppProcessInfo.IMPORTANCE_CACHED, 5000),
				PhoneActivityManagerShadow.process("com.bank.safe", 301, RunningAppProcessInfo.IMPORTANCE_CACHED, 7000),
				PhoneActivityManagerShadow.process("com.android.phone", 401, RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE, 9000));

		controller = Robolectric.buildActivity(ViewPagerActivity.class).setup();
		idle();
		waveView = ReflectionHelpers.getField(MemoryFragment.memoryFragment, "waveView");
		// The system creates the surface once the page is shown.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) waveView.getHolder()).getCallbacks()) {
			callback.surfaceCreated(waveView.getHolder());
		}
	}

	@After
	public void tearDown() throws InterruptedException {
		WaveView.mThread.setRunning(false);
		WaveView.mThread.join(2000);
		controller.pause().stop().destroy();
	}

	@Test
	public void gaugeShowsUsePercentAndCollectableMemoryOfBackgroundApps() throws Exception {
		final WaveViewState curState = ReflectionHelpers.getField(waveView, "curState");
		WaveViewState destState = ReflectionHelpers.getField(waveView, "destState");
		// 1 GB of 4 GB available: 75 % used.
		assertEquals(75, (int) destState.getPercent());
		assertEquals(6, destState.getAppCnt());
		// Only clean candidates without a task count: com.chat.auto's two processes.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return curState.getTotalCollectableMem() == 4000 * 1024L;
			}
		});
		// The wave rises to the level and settles, which enables the clean button.
		waitFor(settled(curState));
		// The number shown in the centre.
		assertEquals(75, (int) (waveView.mHeight * 70 / (waveView.getHeight() * 0.9) + 30));
	}

	@Test
	public void cleanKillsKillableAppsButNotExcludedOrImportantOnes() throws Exception {
		WaveViewState curState = ReflectionHelpers.getField(waveView, "curState");
		waitFor(settled(curState));
		tap(waveView.getWidth() / 2, waveView.cleanTextYBottom + 5);
		// A second tap while the wave moves does nothing.
		tap(waveView.getWidth() / 2, waveView.cleanTextYBottom + 5);

		assertEquals(1, curState.getClickCnt());
		assertEquals(2, PhoneActivityManagerShadow.killed.size());
		assertEquals(new HashSet<String>(Arrays.asList("com.chat.auto", "com.game.task")),
				new HashSet<String>(PhoneActivityManagerShadow.killed));
		// The wave drops to the bottom, cleans again, rises to the new use and settles, showing what
		// was freed.
		waitFor(settled(curState));
		assertEquals(1, curState.getBaseCnt());
		assertEquals((3000 + 1000 + 5000) * 1024L, curState.getTotalCollectableMem());
		assertEquals(3, curState.getAppCnt());
		assertEquals(2, PhoneActivityManagerShadow.killed.size());
	}

	@Test
	public void cornerOpensRunningAppsAndCardsAfterCleanOpenTheirTargetOrCloseForGood() throws Exception {
		final WaveViewState curState = ReflectionHelpers.getField(waveView, "curState");
		// The running-app count in the gauge's top-right corner.
		tap(waveView.getWidth() - 5, 5);
		assertEquals(RunningAppActivity.class.getName(), nextStarted().getComponent().getClassName());

		// No unused or background apps and auto-clean on: only the storage and game cards are
		// offered, and a clean never shows the same card twice in a row.
		int cardY = waveView.getHeight() - SizeUtils.getAdjPxSize(R.dimen.main_recommend_card_height) / 2;
		HashSet<String> targets = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			ViewPagerActivity.mPager.setCurrentItem(0);
			waitFor(settled(curState));
			tap(waveView.getWidth() / 2, waveView.cleanTextYBottom + 5);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return curState.isShowRecommCard();
				}
			});
			if (i == 2) {
				break;
			}
			tap(10, cardY);
			assertFalse(curState.isShowRecommCard());
			targets.add(ViewPagerActivity.mPager.getCurrentItem() == 1 ? "storage page" : nextStarted().getComponent().getClassName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("storage page", GameAppOptActivity.class.getName())), targets);

		// Its X closes the card; later cleans show none.
		tap(waveView.getWidth() - SizeUtils.getAdjPxSize(R.dimen.main_recommend_close_btn_right_margin) - 5, cardY);
		assertFalse(curState.isShowRecommCard());
		assertNull(nextStarted());
		assertEquals(0, ViewPagerActivity.mPager.getCurrentItem());
		tap(waveView.getWidth() / 2, waveView.cleanTextYBottom + 5);
		assertEquals(4, curState.getClickCnt());
		assertFalse(curState.isShowRecommCard());
	}

	@Test
	public void aNewSurfaceEndsTheOldDrawThread() throws Exception {
		Thread old = WaveView.mThread;
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) waveView.getHolder()).getCallbacks()) {
			callback.surfaceCreated(waveView.getHolder());
		}
		old.join(2000);
		assertFalse(old.isAlive());
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Callable<Boolean> settled(final WaveViewState curState) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return curState.isCleanBtnEnabled();
			}
		};
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		waveView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		waveView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background threads and the main looper run until the condition holds (10 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}
}
