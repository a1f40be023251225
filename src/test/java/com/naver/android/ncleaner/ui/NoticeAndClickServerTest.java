package com.naver.android.ncleaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.naver.android.ncleaner.R;
import com.nhn.android.navernotice.NaverNoticeArchiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;

/** The main screen's click and notice request reach the replacement server (run through stubs/server/serve.sh). */
@RunWith(RobolectricTestRunner.class)
public class NoticeAndClickServerTest {

	private static int clickCount(String code) throws Exception {
		InputStream in = new URL("http://cc.naver.com/cc/count?a=" + code + "&i=naver4&nsc=androidapp.cleaner").openStream();
		try {
			return Integer.parseInt(new String(in.readAllBytes(), "UTF-8").trim());
		} finally {
			in.close();
		}
	}

	@Test
	public void mainScreenCountsItsStartAndGetsUpdateInfoAndNotices() throws Exception {
		int before = clickCount("exe.cnt");
		// the splash sets up the click statistics, the main screen sends "exe.cnt" and asks for the notices
		Robolectric.buildActivity(SplashActivity.class).setup();
		ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		for (int i = 0; i < 100 && clickCount("exe.cnt") == before; i++) {
			Thread.sleep(100);
		}
		assertTrue(clickCount("exe.cnt") > before);

		// the newest update info of the server's list goes on to the settings screen
		activity.findViewById(R.id.btnMenu).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView().findViewById(R.id.menuListView);
		String version = null;
		for (int i = 0; i < 100 && version == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			menu.performItemClick(null, 0, 0);
			version = shadowOf(activity).getNextStartedActivity().getStringExtra("updateVersionName");
		}
		assertEquals("1.2.0", version);

		// the menu's notice archive lists the device language's notices
		menu.performItemClick(null, 2, 2);
		Intent archiveIntent = shadowOf(activity).getNextStartedActivity();
		NaverNoticeArchiveActivity archive = Robolectric.buildActivity(NaverNoticeArchiveActivity.class, archiveIntent).setup().get();
		ListView list = (ListView) ((ViewGroup) archive.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());
	}
}
