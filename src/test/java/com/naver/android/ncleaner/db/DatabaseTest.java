/*
 * Calls the app's DAO singletons directly under Robolectric and checks what they store and return.
 * The package-cache DAO goes through the transaction steps of two update versions, and its
 * contents are then read back through HiddenDBActivity's label and its exported database files.
 * The app-info DAO builds rows from packages placed in the shadow package manager, and also counts
 * unused and background apps. Further tests cover the replacement of the exclusion list and the
 * summaries the game log derives from its samples. install is shared with ReceiverTest. column
 * reads exported files.
 */
package com.naver.android.ncleaner.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.HiddenDBActivity;
import com.naver.android.ncleaner.util.StringCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Keys and values are stored encrypted, so every argument and every expected raw value passes
	 * through this.
	 */
	static String enc(String s) {
		return StringCrypto.encrypt(s);
	}

	/**
	 * Fills both PackageInfo and its ApplicationInfo, since the label is read from
	 * nonLocalizedLabel and the install time from firstInstallTime.
	 */
	public static PackageInfo install(String pkg, String label, long installTime) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.firstInstallTime = installTime;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Registering with the shadow of NCleaner.pkgManager makes the package visible to any
		// later query the app makes through that manager.
		shadowOf(NCleaner.pkgManager).installPackage(info);
		return info;
	}

	/** The calls CacheDataParserThread makes for two versions, then the readers of the storage page and the hidden DB screen. */
	@Test
	public void cacheDataUpdateFillsAndAnswersPackageDatabase() {
		NCPKGSQLiteDAO dao = NCPKGSQLiteDAO.getInstance();
		// Before any update, the stored version is 0.
		assertEquals(0, dao.getVersion());
		// version 1: insert two packages
		NCPKGSQLiteDAO.refresh();
		dao.beginTransaction();
		assertEquals(-1, dao.getPackageId(enc("com.a")));
		dao.insertPackage(enc("com.a"));
		// The id exists only after insertPackage, and it is the key that ties the dir and name
		// rows to their package.
		int a = dao.getPackageId(enc("com.a"));
		dao.insertDir(enc("/a/cache"), a);
		dao.insertDir(enc("/a/tmp"), a);
		dao.insertName(enc("en"), enc("App A"), a);
		dao.insertName(enc("ko"), enc("KoA"), a);
		dao.insertPackage(enc("com.b"));
		int b = dao.getPackageId(enc("com.b"));
		dao.insertDir(enc("/b/cache"), b);
		dao.insertPackage(enc("com.c"));
		dao.insertDir(enc("/c/cache"), dao.getPackageId(enc("com.c")));
		dao.setTransactionSuccessful();
		// The version is set after the transaction is marked successful and before it ends, the
		// same order the update uses, so the version is written together with the rows.
		dao.setVersion(1);
		dao.endTransaction();
		// version 2: a dir of com.a and the whole of com.c go; the instance obtained before refresh stays valid
		NCPKGSQLiteDAO.refresh();
		dao.beginTransaction();
		// deleteDir needs both the dir and its package id. deletePkg takes just the package, and
		// the package list below shows com.c gone.
		dao.deleteDir(enc("/a/tmp"), a);
		dao.deletePkg(enc("com.c"));
		dao.setTransactionSuccessful();
		dao.setVersion(2);
		dao.endTransaction();
		// a failed version ends without a transaction
		dao.endTransaction();

		// refresh does not replace the singleton, so the reference taken earlier still answers.
		assertSame(dao, NCPKGSQLiteDAO.getInstance());
		assertEquals(2, dao.getVersion());
		assertEquals(Arrays.asList(enc("com.a"), enc("com.b")), dao.getCachePkgList());
		assertEquals(Arrays.asList(enc("/a/cache")), dao.getCacheFolder(enc("com.a")));
		assertEquals("App A", StringCrypto.decrypt(dao.getAppName(enc("com.a"))));
		// without a name the package itself is shown
		assertEquals("com.b", StringCrypto.decrypt(dao.getAppName(enc("com.b"))));

		HiddenDBActivity activity = Robolectric.buildActivity(HiddenDBActivity.class).setup().get();
		// The label shows the stored version and the package count: version 2 with com.a and com.b
		// gives "2, 2 Packages".
		assertEquals("Cur DB Ver: 2, 2 Packages", ((TextView) activity.findViewById(R.id.db_version)).getText().toString());
		// Both handlers take the clicked View, passed here as null. They write a decrypted copy
		// and an encrypted copy of the database under Android/data/<package> on external storage.
		activity.export(null);
		activity.encrypt(null);
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/" + NCleaner.context.getPackageName());
		assertEquals(Arrays.asList("com.a", "com.b"), column(new File(dir, "ncleaner_pkg_info.db_decrypted"), "SELECT pkg FROM package ORDER BY id"));
		assertEquals(Arrays.asList("KoA"), column(new File(dir, "ncleaner_pkg_info.db_decrypted"), "SELECT name FROM name WHERE lang = 'ko'"));
		// The encrypted copy keeps the stored values, so com.a's remaining dir comes first, then
		// com.b's, when ordered by pkg_id.
		assertEquals(Arrays.asList(enc("/a/cache"), enc("/b/cache")), column(new File(dir, "ncleaner_pkg_info.db_encrypted"), "SELECT dir FROM dir ORDER BY pkg_id"));
	}

	/**
	 * Opens the file read-only, collects column 0 of every row as a string, and closes both cursor
	 * and database before returning.
	 */
	static List<String> column(File file, String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> list = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		db.close();
		return list;
	}

	@Test
	public void appInfoRowsUnknownNeverLaunchedUnusedAndBackground() {
		// day is long: 24*60*60*1000 = 86,400,000, and 30 * day = 2,592,000,000 would overflow an
		// int.
		long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
		install("com.old", "Old", now - 30 * day);
		AppInfoDAO dao = AppInfoDAO.getInstance();
		// installed after the table was filled: still gets its row, with its install time
		install("com.fresh", "Fresh", now - day);

		// Column 1 holds the label, 3 the launch count, 4 a time that starts as the install time,
		// and 5 the memory average.
		Cursor c = dao.getAppInfoFromDB("com.fresh");
		assertEquals("Fresh", c.getString(1));
		assertEquals(0, c.getInt(3));
		assertEquals(now - day, c.getLong(4));
		c.close();
		// A package that is not installed still yields a row, with label "unknown" and a launch
		// count of 0.
		c = dao.getAppInfoFromDB("com.not.installed");
		assertEquals("unknown", c.getString(1));
		assertEquals(0, c.getInt(3));
		c.close();

		// only com.old is unused; launching it makes it used
		assertEquals(1, dao.getUnusedAppCnt());
		dao.updateLaunch("com.old", 1, now);
		assertEquals(0, dao.getUnusedAppCnt());

		// memory samples are averaged; a package with an average runs in the background
		assertEquals(0, dao.getBGAppCnt());
		// The two samples 1000 and 3000 give an average of 2000, which is read back from column 5.
		dao.updateMemAvg("com.fresh", 1000);
		dao.updateMemAvg("com.fresh", 3000);
		c = dao.getAppInfoFromDB("com.fresh");
		assertEquals(2000, c.getLong(5));
		c.close();
		assertEquals(1, dao.getBGAppCnt());
		// After com.fresh gains a nonzero average, this query must not list it.
		c = dao.getZeroMemAppInfoFromDB();
		while (c.moveToNext()) {
			assertFalse("com.fresh".equals(c.getString(0)));
		}
		c.close();
	}

	@Test
	public void exclusionListIsReplaced() {
		// Each call replaces the whole list, so only com.c remains after the second call, and the
		// user's own exclusion list stays empty.
		ExcludeDAO.getInstance().updateExcludeList(new ArrayList<String>(Arrays.asList("com.a", "com.b")));
		ExcludeDAO.getInstance().updateExcludeList(new ArrayList<String>(Arrays.asList("com.c")));
		assertEquals(Arrays.asList("com.c"), ExcludeDAO.getInstance().getExcludeList());
		assertTrue(ExcludeUserDAO.getInstance().getExcludeList().isEmpty());
	}

	@Test
	public void gameRunSummary() {
		GameResLogDAO dao = GameResLogDAO.getInstance();
		// The summary rows read below bear out the argument order start, time, cpu, mem, net,
		// battery. For com.game, cpu 20 is the mean of 10 and 30, with the -1 sample left out. mem
		// 200 is the mean of 100, 300 and 200. net is 6000 - 5000 = 1000, battery is 80 - 77 = 3,
		// and end_time is the last sample, 4000.
		dao.insertDetailLog(1000, 2000, 10, 100, 5000, 80);
		dao.insertDetailLog(1000, 3000, -1, 300, 5600, 79);
		dao.insertSummaryLog(1000, "com.game", false);
		dao.insertDetailLog(1000, 4000, 30, 200, 6000, 77);
		// A second summary for the same start updates that row rather than adding one, setting
		// final to 1; the count stays 2.
		dao.insertSummaryLog(1000, "com.game", true);
		dao.insertDetailLog(9000, 9500, 50, 100, 0, 50);
		dao.insertSummaryLog(9000, "com.other", false);
		// a run that ended before its first sample has no summary
		dao.insertSummaryLog(20000, "com.none", true);

		Cursor c = dao.getSummaryLogList();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// The run that started later, at 9000, comes first.
		assertEquals("com.other", c.getString(c.getColumnIndex("pkg")));
		c.moveToNext();
		assertEquals(1000, c.getLong(c.getColumnIndex("start_time")));
		assertEquals(4000, c.getLong(c.getColumnIndex("end_time")));
		assertEquals(20, c.getInt(c.getColumnIndex("cpu")));
		assertEquals(200, c.getLong(c.getColumnIndex("mem")));
		assertEquals(1000, c.getLong(c.getColumnIndex("net")));
		assertEquals(3, c.getInt(c.getColumnIndex("battery")));
		assertEquals(1, c.getInt(c.getColumnIndex("final")));
		c.close();
	}
}
