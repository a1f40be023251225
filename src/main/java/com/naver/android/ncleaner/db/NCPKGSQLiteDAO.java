package com.naver.android.ncleaner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.util.StringCrypto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Package cache database (ncleaner_pkg_info.db): packages, their cache folders (relative to the
 * external storage root) and their app names by language. Every value is stored as the caller
 * gives it, i.e. already encrypted through StringCrypto. The data version lives in the
 * preference CacheDBVer.
 */
public class NCPKGSQLiteDAO {
	public static final String DB_NAME = "ncleaner_pkg_info.db";

	private static NCPKGSQLiteDAO instance = null;

	private Context context;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	private NCPKGSQLiteDAO() {
		context = NCleaner.context;
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTables(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		open();
	}

	private static void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE package (id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT UNIQUE NOT NULL)");
		db.execSQL("CREATE TABLE dir (pkg_id INTEGER NOT NULL, dir TEXT NOT NULL)");
		db.execSQL("CREATE TABLE name (pkg_id INTEGER NOT NULL, lang TEXT NOT NULL, name TEXT NOT NULL)");
	}

	private synchronized void open() {
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
	}

	public static synchronized NCPKGSQLiteDAO getInstance() {
		// A new Application (new NCleaner.context) gets its own database
		if (instance == null || instance.context != NCleaner.context) {
			instance = new NCPKGSQLiteDAO();
		}
		return instance;
	}

	/**
	 * Reopens the database connection if it was closed. The instance stays the same, so one
	 * obtained earlier remains valid.
	 */
	public static synchronized void refresh() {
		getInstance().open();
	}

	public int getVersion() {
		return NCleaner.sharedPref.getInt(NCleaner.CACHE_DB_VER, 0);
	}

	public void setVersion(int version) {
		NCleaner.sharedPref.edit().putInt(NCleaner.CACHE_DB_VER, version).commit();
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		// the parser ends in finally, also when it failed before beginTransaction
		if (db.inTransaction()) {
			db.endTransaction();
		}
	}

	/** @return the package's id, -1 when absent */
	public int getPackageId(String pkg) {
		Cursor c = db.rawQuery("SELECT id FROM package WHERE pkg = ?", new String[] { pkg });
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	public void insertPackage(String pkg) {
		ContentValues values = new ContentValues();
		values.put("pkg", pkg);
		db.insert("package", null, values);
	}

	public void insertDir(String dir, int pkgId) {
		ContentValues values = new ContentValues();
		values.put("pkg_id", pkgId);
		values.put("dir", dir);
		db.insert("dir", null, values);
	}

	public void insertName(String lang, String name, int pkgId) {
		ContentValues values = new ContentValues();
		values.put("pkg_id", pkgId);
		values.put("lang", lang);
		values.put("name", name);
		db.insert("name", null, values);
	}

	public void deleteDir(String dir, int pkgId) {
		db.delete("dir", "pkg_id = ? AND dir = ?", new String[] { String.valueOf(pkgId), dir });
	}

	public void deletePkg(String pkg) {
		int pkgId = getPackageId(pkg);
		String[] args = new String[] { String.valueOf(pkgId) };
		db.delete("dir", "pkg_id = ?", args);
		db.delete("name", "pkg_id = ?", args);
		db.delete("package", "id = ?", args);
	}

	/** @return the (encrypted) names of the packages that have cache folders */
	public List<String> getCachePkgList() {
		return getStrings("SELECT pkg FROM package WHERE id IN (SELECT pkg_id FROM dir) ORDER BY id", new String[0]);
	}

	/** @return the package's (encrypted) cache folders */
	public List<String> getCacheFolder(String pkg) {
		return getStrings("SELECT dir.dir FROM dir JOIN package ON dir.pkg_id = package.id WHERE package.pkg = ?",
				new String[] { pkg });
	}

	/**
	 * @return the package's (encrypted) app name in the current language, else in another one,
	 *         else the package itself
	 */
	public String getAppName(String pkg) {
		String lang = StringCrypto.encrypt(NCleaner.locale.getLanguage());
		Cursor c = db.rawQuery("SELECT name.name FROM name JOIN package ON name.pkg_id = package.id"
				+ " WHERE package.pkg = ? ORDER BY name.lang = ? DESC, name.rowid", new String[] { pkg, lang });
		try {
			return c.moveToFirst() ? c.getString(0) : pkg;
		} finally {
			c.close();
		}
	}

	/** @return the package's app names, decrypted, keyed by decrypted language */
	public HashMap<String, String> getAppNameMap(String pkg) {
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor c = db.rawQuery("SELECT name.lang, name.name FROM name JOIN package ON name.pkg_id = package.id"
				+ " WHERE package.pkg = ?", new String[] { pkg });
		while (c.moveToNext()) {
			map.put(StringCrypto.decrypt(c.getString(0)), StringCrypto.decrypt(c.getString(1)));
		}
		c.close();
		return map;
	}

	/** @return a cursor of (package id, package, folder), one row per folder */
	public Cursor getDirList() {
		return db.rawQuery("SELECT package.id, package.pkg, dir.dir FROM package JOIN dir ON dir.pkg_id = package.id"
				+ " ORDER BY package.id", null);
	}

	/** Writes dir/ncleaner_pkg_info.db_decrypted, a copy of the database with every value decrypted. */
	public void export(String dir) {
		copy(db, dir + "/" + DB_NAME + "_decrypted", false);
	}

	/** Reads dir/ncleaner_pkg_info.db_decrypted and writes it encrypted to dir/ncleaner_pkg_info.db_encrypted. */
	public void encrypt(String dir) {
		File src = new File(dir, DB_NAME + "_decrypted");
		if (!src.exists()) {
			return;
		}
		SQLiteDatabase srcDb = SQLiteDatabase.openDatabase(src.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		copy(srcDb, dir + "/" + DB_NAME + "_encrypted", true);
		srcDb.close();
	}

	private static void copy(SQLiteDatabase src, String destPath, boolean encrypt) {
		File dest = new File(destPath);
		dest.getParentFile().mkdirs();
		dest.delete();
		SQLiteDatabase out = SQLiteDatabase.openOrCreateDatabase(dest, null);
		createTables(out);
		out.beginTransaction();
		try {
			Cursor c = src.rawQuery("SELECT id, pkg FROM package", null);
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("id", c.getInt(0));
				values.put("pkg", convert(c.getString(1), encrypt));
				out.insert("package", null, values);
			}
			c.close();
			c = src.rawQuery("SELECT pkg_id, dir FROM dir", null);
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("pkg_id", c.getInt(0));
				values.put("dir", convert(c.getString(1), encrypt));
				out.insert("dir", null, values);
			}
			c.close();
			c = src.rawQuery("SELECT pkg_id, lang, name FROM name", null);
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("pkg_id", c.getInt(0));
				values.put("lang", convert(c.getString(1), encrypt));
				values.put("name", convert(c.getString(2), encrypt));
				out.insert("name", null, values);
			}
			c.close();
			out.setTransactionSuccessful();
		} finally {
			out.endTransaction();
			out.close();
		}
	}

	private static String convert(String value, boolean encrypt) {
		return encrypt ? StringCrypto.encrypt(value) : StringCrypto.decrypt(value);
	}

	private List<String> getStrings(String sql, String[] args) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}
}
