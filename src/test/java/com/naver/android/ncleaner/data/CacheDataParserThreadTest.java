/*
 * Runs the cache-data update thread against a live feed and checks both the addresses it requests
 * and the package database it leaves behind. The thread's getInputStream is overridden so that
 * every URL is recorded and one chosen address can be made to fail. A first run reads the version
 * file and then each data version in ascending order. A run with nothing new stops after the
 * version file. A version that fails to load leaves the stored version at the last one applied,
 * and the next run resumes from the failed version.
 */
package com.naver.android.ncleaner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naver.android.ncleaner.db.NCPKGSQLiteDAO;
import com.naver.android.ncleaner.util.StringCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache-data update against the replacement server's feed (stubs/server/data/cachedata.tsv,
 * versions 1 to 3). Needs the server: run through stubs/server/serve.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDataParserThreadTest {
	/**
	 * Every expected address is this base plus a path, so the comparisons hold only if the thread
	 * builds its URLs from exactly this string.
	 */
	static final String FEED = "https://appdown.example/MobileCleaner/cachedata/";

	/** Runs one update the way SplashActivity starts it and returns the addresses it fetched; the failing one can't be read. */
	private List<String> update(final String failing) throws InterruptedException {
		final List<String> fetched = new ArrayList<String>();
		// The URL is recorded before the failure check, so the failing address still appears last
		// in the returned list; all other addresses go through the real stream.
		CacheDataParserThread thread = new CacheDataParserThread() {
			@Override
			public InputStream getInputStream(URL url) throws Exception {
				fetched.add(url.toString());
				if (url.toString().equals(failing)) {
					throw new IOException("connection reset");
				}
				return super.getInputStream(url);
			}
		};
		thread.start();
		// The join gives up after 30 s even if the thread is still running, so a slow update
		// produces a short list and a failed assertion rather than a hang.
		thread.join(30000);
		return fetched;
	}

	/**
	 * The DAO hands back encrypted strings, so each one is decrypted here before it is compared
	 * with plain package and folder names.
	 */
	private List<String> decrypt(List<String> values) {
		List<String> list = new ArrayList<String>();
		for (String value : values) {
			list.add(StringCrypto.decrypt(value));
		}
		return list;
	}

	@Test
	public void updateFillsPackageDatabaseAndSecondRunFetchesNothingNew() throws Exception {
		// Passing null makes no fetch throw, so versions 1, 2 and 3 are each requested once, in
		// that order, after version.xml.
		assertEquals(Arrays.asList(FEED + "version.xml", FEED + "data/1.xml", FEED + "data/2.xml", FEED + "data/3.xml"), update(null));

		NCPKGSQLiteDAO dao = NCPKGSQLiteDAO.getInstance();
		assertEquals(3, dao.getVersion());
		// Version 2 removed one folder of the photo editor, version 3 removed YouTube.
		assertEquals(Arrays.asList("com.android.chrome", "com.example.photoeditor", "com.example.musicbox", "com.example.racer"),
				decrypt(dao.getCachePkgList()));
		// Lookups take the encrypted package name, and -1 means no such package row.
		assertEquals(-1, dao.getPackageId(StringCrypto.encrypt("com.google.android.youtube")));
		assertEquals(Arrays.asList("PhotoEditor/temp"), decrypt(dao.getCacheFolder(StringCrypto.encrypt("com.example.photoeditor"))));
		assertEquals("Street Racer", dao.getAppNameMap(StringCrypto.encrypt("com.example.racer")).get("en"));
		assertEquals("뮤직박스", dao.getAppNameMap(StringCrypto.encrypt("com.example.musicbox")).get("ko"));

		// The stored version is already 3, so only version.xml is read and the tables keep their
		// four packages.
		assertEquals(Arrays.asList(FEED + "version.xml"), update(null));
		assertEquals(3, dao.getVersion());
		assertEquals(4, dao.getCachePkgList().size());
		assertFalse(dao.getCacheFolder(StringCrypto.encrypt("com.android.chrome")).isEmpty());
		assertTrue(dao.getCacheFolder(StringCrypto.encrypt("com.google.android.youtube")).isEmpty());
	}

	@Test
	public void failedVersionStopsTheUpdateAndIsFetchedOnTheNextRun() throws Exception {
		// Once data/2.xml throws, nothing after it is requested, and the stored version stays at
		// 1.
		assertEquals(Arrays.asList(FEED + "version.xml", FEED + "data/1.xml", FEED + "data/2.xml"), update(FEED + "data/2.xml"));
		NCPKGSQLiteDAO dao = NCPKGSQLiteDAO.getInstance();
		assertEquals(1, dao.getVersion());

		// The second run starts at data/2.xml rather than at 1.
		assertEquals(Arrays.asList(FEED + "version.xml", FEED + "data/2.xml", FEED + "data/3.xml"), update(null));
		assertEquals(3, dao.getVersion());
		assertEquals("뮤직박스", dao.getAppNameMap(StringCrypto.encrypt("com.example.musicbox")).get("ko"));
	}
}
