package com.nhn.android.navernotice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Clicks and notices reach the replacement server (run through stubs/server/serve.sh). */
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

	private static void idleUntil(boolean[] done) throws InterruptedException {
		for (int i = 0; i < 200 && !done[0]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done[0]);
	}

	@Test
	public void clickIsCountedWithTheSplashSettings() throws Exception {
		int before = clickCount("exe.cnt");
		// as SplashActivity sets it up and the screens send their codes
		NClickSend.init("naver4", "androidapp.cleaner", "test-agent", "client://MobileCleaner", 1);
		NClickSend.send("exe.cnt");
		for (int i = 0; i < 100 && clickCount("exe.cnt") == before; i++) {
			Thread.sleep(100);
		}
		assertTrue(clickCount("exe.cnt") > before);
	}

	@Test
	public void mainScreenNoticeRequestGetsNoticesAndUpdateInfo() throws Exception {
		// the calls ViewPagerActivity.requestNotice makes, on a Korean device
		final NaverNoticeManager manager = NaverNoticeManager.getInstance();
		manager.init(0, "NOTICE_SERVICE_CODE", "test-agent", "client://NaverCleaner");
		manager.setLanguage("ko-KR");
		final boolean[] completed = { false };
		final String[] updateVersion = { null };
		manager.setCompletedNaverNoticeHandler(new NaverNoticeManager.CompletedNaverNotice() {
			@Override
			public void onCompletedNaverNotice() {
				NaverNoticeData data = manager.getSavedUpdateInfo();
				if (data != null && data.getType() == 2) {
					updateVersion[0] = data.getUpdateVersionName();
				}
				completed[0] = true;
			}
		});
		final boolean[] counted = { false };
		final int[] newCount = { -1 };
		manager.checkNewNoticeCount(RuntimeEnvironment.getApplication(), new NaverNoticeManager.NewNoticeCountRequestHandler() {
			@Override
			public void onNewNoticeCount(int count) {
				newCount[0] = count;
				counted[0] = true;
			}
		});
		final List<String> shown = new ArrayList<String>();
		manager.setOnShowNoticeListener(new NaverNoticeManager.OnShowNoticeListener() {
			@Override
			public void onShowNotice(List<NaverNoticeData> noticeList) {
				for (NaverNoticeData data : noticeList) {
					shown.add(data.title);
				}
			}

			@Override
			public boolean check(int type) {
				return type == 3;
			}
		});
		manager.requestNaverNotice(RuntimeEnvironment.getApplication());
		idleUntil(completed);
		idleUntil(counted);

		// the newest update info of the server's list, and its Korean notices, newest first
		assertEquals("1.2.0", updateVersion[0]);
		assertEquals("[게임 폴더, 환영합니다]", shown.toString());
		assertEquals(2, newCount[0]);

		// the menu's notice archive lists them and marks them read
		NaverNoticeArchiveActivity archive = Robolectric.buildActivity(NaverNoticeArchiveActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) archive.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		counted[0] = false;
		manager.checkNewNoticeCount(archive, new NaverNoticeManager.NewNoticeCountRequestHandler() {
			@Override
			public void onNewNoticeCount(int count) {
				newCount[0] = count;
				counted[0] = true;
			}
		});
		idleUntil(counted);
		assertEquals(0, newCount[0]);
	}
}
