package com.naver.android.ncleaner.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.naver.android.ncleaner.NCleaner;

import java.io.File;

/**
 * One row per installed app. Cursor columns: 0 package, 1 label, 2 system app (0/1), 3 launch
 * count, 4 last launch time in ms (the install time until the first launch), 5 memory average in
 * bytes, 6 app size in bytes. The table fills itself from the installed packages, when it is
 * created and for any installed package asked for later. Called from worker threads, so every
 * access is synchronized.
 */
public class AppInfoDAO {
	private static final String DB_NAME = "ncleaner_app_info.db";
	private static final String COLUMNS = "pkg, label, system, launch_cnt, last_launch, mem_avg, app_size";
	/** Apps not launched for this many days count as unused (AppFragment's "no use" from 14 days on). */
	private static final long UNUSED_DAYS = 14;

	private static AppInfoDAO instance = null;

	private Context context;
	private SQLiteDatabase db;

	private AppInfoDAO() {
		context = NCleaner.context;
		db = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE app_info (pkg TEXT PRIMARY KEY, label TEXT, system INTEGER,"
						+ " launch_cnt INTEGER, last_launch INTEGER, mem_avg INTEGER, app_size INTEGER, mem_cnt INTEGER)");
				for (ApplicationInfo appInfo : NCleaner.pkgManager.getInstalledApplications(0)) {
					insert(db, appInfo.packageName);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static synchronized AppInfoDAO getInstance() {
		// A new Application (new NCleaner.context) gets its own database
		if (instance == null || instance.context != NCleaner.context) {
			instance = new AppInfoDAO();
		}
		return instance;
	}

	/** Adds an installed package's row; does nothing for a package that is not installed or already there. */
	private static void insert(SQLiteDatabase db, String pkg) {
		PackageManager pm = NCleaner.pkgManager;
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		ContentValues values = new ContentValues();
		values.put("pkg", pkg);
		values.put("label", appInfo.loadLabel(pm).toString());
		values.put("system", (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0);
		values.put("launch_cnt", 0);
		values.put("last_launch", packageInfo.firstInstallTime);
		values.put("mem_avg", 0L);
		values.put("app_size", appInfo.sourceDir == null ? 0L : new File(appInfo.sourceDir).length());
		values.put("mem_cnt", 0);
		db.insertWithOnConflict("app_info", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	private Cursor query(String pkg) {
		return db.rawQuery("SELECT " + COLUMNS + " FROM app_info WHERE pkg = ?", new String[] { pkg });
	}

	/** Adds the row of an installed package the table does not hold yet. */
	private void addIfMissing(String pkg) {
		Cursor c = query(pkg);
		boolean missing = c.getCount() == 0;
		c.close();
		if (missing) {
			insert(db, pkg);
		}
	}

	public synchronized void insertNewPkg(String pkg) {
		insert(db, pkg);
	}

	public synchronized void delPkg(String pkg) {
		db.delete("app_info", "pkg = ?", new String[] { pkg });
	}

	/**
	 * @return a cursor already on the package's row; for a package that is not installed a row
	 *         labelled "unknown", never null
	 */
	public synchronized Cursor getAppInfoFromDB(String pkg) {
		addIfMissing(pkg);
		Cursor c = query(pkg);
		if (c.moveToFirst()) {
			return c;
		}
		c.close();
		MatrixCursor unknown = new MatrixCursor(COLUMNS.split(", "));
		unknown.addRow(new Object[] { pkg, "unknown", 0, 0, System.currentTimeMillis(), 0L, 0L });
		unknown.moveToFirst();
		return unknown;
	}

	public synchronized void updateLaunch(String pkg, int cnt, long timeMillis) {
		addIfMissing(pkg);
		ContentValues values = new ContentValues();
		values.put("launch_cnt", cnt);
		values.put("last_launch", timeMillis);
		db.update("app_info", values, "pkg = ?", new String[] { pkg });
	}

	/** Folds a memory sample into the package's memory average. */
	public synchronized void updateMemAvg(String pkg, long memBytes) {
		addIfMissing(pkg);
		db.execSQL("UPDATE app_info SET mem_avg = (mem_avg * mem_cnt + ?) / (mem_cnt + 1), mem_cnt = mem_cnt + 1"
				+ " WHERE pkg = ?", new Object[] { memBytes, pkg });
	}

	/** @return the number of user apps (not this one) not launched for UNUSED_DAYS days */
	public synchronized int getUnusedAppCnt() {
		long limit = System.currentTimeMillis() - UNUSED_DAYS * 24 * 60 * 60 * 1000;
		return count("last_launch < ?", String.valueOf(limit));
	}

	/** @return the number of user apps (not this one) with a memory average, i.e. running in the background */
	public synchronized int getBGAppCnt() {
		return count("mem_avg != ?", "0");
	}

	private int count(String where, String arg) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM app_info WHERE system = 0 AND pkg != ? AND " + where,
				new String[] { context.getPackageName(), arg });
		c.moveToFirst();
		int cnt = c.getInt(0);
		c.close();
		return cnt;
	}

	/** @return the rows whose memory average is still 0 */
	public synchronized Cursor getZeroMemAppInfoFromDB() {
		return db.rawQuery("SELECT " + COLUMNS + " FROM app_info WHERE mem_avg = 0", null);
	}
}
