/*
 * Drives the main ViewPagerActivity through page changes by its top buttons and by fake swipes,
 * the items of its popup menu, the screens that notification extras open, and the second back
 * press that closes it. It also hit-tests InfoView's close icon after a resize. start builds the
 * activity with an optional alarm-click extra and drains the looper. assertPage checks the page
 * index, the title, and that only that page's top button is selected. mPager is read as a static
 * field, so each check sees the pager last assigned.
 */
package com.naver.android.ncleaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.memory.RunningAppActivity;
import com.naver.android.ncleaner.ui.settings.SettingActivity;
import com.naver.android.ncleaner.ui.settings.SettingNotiActivity;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhn.android.minibrowser.MiniWebBrowser;
import com.nhn.android.navernotice.NaverNoticeArchiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

	@Test
	public void infoCloseIconIsHitWhereDrawnAlsoAfterAResize() {
		InfoView info = new InfoView(RuntimeEnvironment.getApplication());
		info.setTitle("Title");
		info.setCloseBtnStatus(true);
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
		// Laying out and drawing at 480x800 and then at 800x480 checks that the icon's hit area
		// follows the latest size and not the first one.
		info.layout(0, 0, 480, 800);
		info.draw(canvas);
		info.layout(0, 0, 800, 480);
		info.draw(canvas);
		// The icon's centre: right of the centred title, its bottom at a quarter of the height.
		int size = SizeUtils.getAdjPxSize(R.dimen.info_close_btn);
		// At 800x480 the centre x is 400, so x = 400 + half the title width + size. The icon's
		// bottom is at a quarter of 480, 120, so its centre is 120 - size / 2.
		assertTrue(info.isCloseBtn(400 + info.textBounds.width() / 2 + size, 120 - size / 2));
	}

	private ActivityController<ViewPagerActivity> start(String alarmClick) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class);
		if (alarmClick != null) {
			intent.putExtra(NCleaner.ACTION_ALARM_CLICK, alarmClick);
		}
		ActivityController<ViewPagerActivity> controller = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup();
		AppStartTest.idle();
		return controller;
	}

	private void assertPage(ViewPagerActivity activity, int page, int titleId) {
		assertEquals(page, ViewPagerActivity.mPager.getCurrentItem());
		assertEquals(activity.getString(titleId), ((TextView) activity.findViewById(R.id.textMain)).getText().toString());
		// Button order matches page index: memory 0, capacity 1, apps 2.
		int[] buttons = { R.id.btnMemory, R.id.btnCapacity, R.id.btnApp };
		for (int i = 0; i < 3; i++) {
			assertEquals(i == page, activity.findViewById(buttons[i]).isSelected());
		}
	}

	/** Runs the pager's smooth scroll to its end, a frame at a time (nothing draws here). */
	private void settle() {
		// 60 frames of 16 ms, about a second of looper time, with computeScroll called by hand
		// because no drawing drives the scroller.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			ViewPagerActivity.mPager.computeScroll();
		}
	}

	/**
	 * The drag is spread over ten equal steps 10 ms apart; settle then lets the pager finish
	 * snapping to a page.
	 */
	private void swipe(float dx) {
		ViewPagerActivity.mPager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			ViewPagerActivity.mPager.fakeDragBy(dx / 10);
			SystemClock.sleep(10);
		}
		ViewPagerActivity.mPager.endFakeDrag();
		settle();
	}

	@Test
	public void topButtonsAndSwipesChangePageAndTitle() {
		ViewPagerActivity activity = start(null).get();
		assertPage(activity, 0, R.string.title_memory);
		activity.findViewById(R.id.btnApp).performClick();
		settle();
		assertPage(activity, 2, R.string.title_app);
		activity.findViewById(R.id.btnCapacity).performClick();
		settle();
		assertPage(activity, 1, R.string.title_capacity);

		float width = ViewPagerActivity.mPager.getWidth();
		assertTrue(width > 0);
		// A leftward drag of 70% of the width moves from page 1 to page 2, and two rightward drags
		// bring it back to page 0.
		swipe(-width * 0.7f);
		assertPage(activity, 2, R.string.title_app);
		swipe(width * 0.7f);
		swipe(width * 0.7f);
		assertPage(activity, 0, R.string.title_memory);
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		ViewPagerActivity activity = start(null).get();
		activity.findViewById(R.id.btnMenu).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.menuListView);
		// Five items. Index 0 opens settings with the update version extra, 1 a chooser around an
		// SMS intent to "smsto:" with the recommendation text, 2 the notice archive, and 4 the
		// in-app browser at the support URL.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.menu_notice), list.getAdapter().getItem(2));

		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.hasExtra("updateVersionName"));

		list.performItemClick(null, 1, 1);
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, next.getAction());
		Intent sms = next.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("smsto:", sms.getData().toString());
		assertEquals(activity.getString(R.string.recomm_msg), sms.getStringExtra("sms_body"));

		list.performItemClick(null, 2, 2);
		assertEquals(NaverNoticeArchiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		list.performItemClick(null, 4, 4);
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MiniWebBrowser.class.getName(), next.getComponent().getClassName());
		assertEquals(activity.getString(R.string.cs_url), next.getDataString());

		// The MENU key closes and reopens the popup.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(popup.isShowing());
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(popup.isShowing());
	}

	@Test
	public void notificationExtrasReachTheirScreens() {
		// The running-task extra opens RunningAppActivity over the memory page, the settings extra
		// opens the notice settings, and the forgotten-app extra moves the pager to the apps page.
		ViewPagerActivity activity = start(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK).get();
		assertEquals(RunningAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertPage(activity, 0, R.string.title_memory);

		activity = start(NCleaner.EXTRA_MSG_ALARM_SETTING).get();
		assertEquals(SettingNotiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity = start(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP).get();
		assertPage(activity, 2, R.string.title_app);

		// A notice clicked while the main screen is open moves it to the apps page.
		ActivityController<ViewPagerActivity> controller = start(null);
		// newIntent delivers the extra to the activity already open instead of building a new one.
		controller.newIntent(new Intent().putExtra(NCleaner.ACTION_ALARM_CLICK, NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP));
		AppStartTest.idle();
		assertPage(controller.get(), 2, R.string.title_app);
	}

	@Test
	public void secondBackWithinTwoSecondsLeaves() {
		ViewPagerActivity activity = start(null).get();
		// The first press only warns. After 2.5 s the window has passed, so the next press warns
		// again, and a third press inside the 2 s finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.back_press_close), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
