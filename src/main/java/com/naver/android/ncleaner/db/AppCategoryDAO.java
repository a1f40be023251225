/*
 * Keeps one category string per package name in a single SQLite table whose primary key is pkg.
 * getInstance hands out one object per NCleaner.context, and its constructor opens the database
 * writable at once, creating the table on first use. addCategoryList groups many writes in one
 * transaction.
 */
package com.naver.android.ncleaner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.naver.android.ncleaner.NCleaner;

import java.util.HashMap;
import java.util.Map;

/**
 * Package to store category (e.g. "Arcade", "Tools", "Unknown").
 */
public class AppCategoryDAO {
	private static final String DB_NAME = "ncleaner_app_category.db";

	private static AppCategoryDAO instance = null;

	private Context context;
	private SQLiteDatabase db;

	private AppCategoryDAO() {
		context = NCleaner.context;
		// Version 1 with an empty onUpgrade: onCreate runs only when the database file does not
		// exist yet.
		db = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE app_category (pkg TEXT PRIMARY KEY, category TEXT NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static synchronized AppCategoryDAO getInstance() {
		// A new Application (new NCleaner.context) gets its own database
		if (instance == null || instance.context != NCleaner.context) {
			instance = new AppCategoryDAO();
		}
		return instance;
	}

	/** @return the package's category, "" when absent */
	public String getCategory(String pkg) {
		Cursor c = db.rawQuery("SELECT category FROM app_category WHERE pkg = ?", new String[] { pkg });
		String category = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return category;
	}

	public void addCategory(String pkg, String category) {
		ContentValues values = new ContentValues();
		values.put("pkg", pkg);
		values.put("category", category);
		// Replace means a second add for a package overwrites the first: adding Tools and then
		// Arcade leaves one row with Arcade.
		db.insertWithOnConflict("app_category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void addCategoryList(Map<String, String> pkgMap) {
		db.beginTransaction();
		try {
			for (Map.Entry<String, String> entry : pkgMap.entrySet()) {
				addCategory(entry.getKey(), entry.getValue());
			}
			// If any insert throws, this is skipped and endTransaction rolls back every insert of
			// the call.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public Map<String, String> getCategoryList() {
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor c = db.rawQuery("SELECT pkg, category FROM app_category", null);
		while (c.moveToNext()) {
			map.put(c.getString(0), c.getString(1));
		}
		c.close();
		return map;
	}

	public int getCategoryCount() {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM app_category", null);
		// COUNT(*) always yields one row, so moveToFirst needs no check, and an empty table gives
		// 0.
		c.moveToFirst();
		int cnt = c.getInt(0);
		c.close();
		return cnt;
	}
}
