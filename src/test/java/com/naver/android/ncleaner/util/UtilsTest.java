package com.naver.android.ncleaner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.util.fetcher.ValueFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The shared helpers under util/ on plain input: sizes and folders, the network state of a device
 * without a mobile radio, and the values loaded into reused list rows.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void sizeWithTwoDecimalsAndMissingFolderDeletesNothing() {
		assertEquals("1.50MB", FileUtils.toReadableFileSize(1572864, 2, true));
		assertTrue(FileUtils.delSubFiles(new File(NCleaner.context.getFilesDir(), "gone")));
	}

	@Test
	public void wifiOnlyDeviceReportsWifi() {
		ConnectivityManager cm = (ConnectivityManager) NCleaner.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(0, CollectLog.getNetworkState(NCleaner.context));
	}

	@Test
	public void reusedRowKeepsCachedValueWhenItsOlderTaskEnds() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		ValueFetcher fetcher = new ValueFetcher() {
			@Override
			protected String process(String dataType, String data) {
				try {
					if (data.equals("[1]")) {
						release.await();
					}
				} catch (InterruptedException e) {
				}
				return "memory of " + data;
			}
		};
		shadowOf(Looper.getMainLooper()).idle();
		TextView other = new TextView(NCleaner.context);
		fetcher.loadValue("mem", "[2]", other);
		waitForPost();
		assertEquals("memory of [2]", other.getText().toString());

		// The row asks for [1], is reused for [2] (cached) before [1] is ready, and keeps [2].
		TextView row = new TextView(NCleaner.context);
		fetcher.loadValue("mem", "[1]", row);
		fetcher.loadValue("mem", "[2]", row);
		release.countDown();
		waitForPost();
		assertEquals("memory of [2]", row.getText().toString());
	}

	/** Waits for a worker task's result to reach the idle main looper, and runs it. */
	static void waitForPost() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
