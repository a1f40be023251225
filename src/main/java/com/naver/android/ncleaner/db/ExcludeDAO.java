package com.naver.android.ncleaner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.naver.android.ncleaner.NCleaner;

import java.util.ArrayList;

/**
 * System apps the user chose to exclude (RemoveAppActivity), read by PackageUtils.IsExcludePkg.
 */
public class ExcludeDAO {
	private static ExcludeDAO instance = null;

	Context context;
	private SQLiteDatabase db;

	/** dbName: one database file a list (ExcludeUserDAO keeps the user apps' list) */
	ExcludeDAO(String dbName) {
		context = NCleaner.context;
		db = new SQLiteOpenHelper(context, dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE exclude (pkg TEXT PRIMARY KEY)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static synchronized ExcludeDAO getInstance() {
		// A new Application (new NCleaner.context) gets its own database
		if (instance == null || instance.context != NCleaner.context) {
			instance = new ExcludeDAO("ncleaner_exclude.db");
		}
		return instance;
	}

	/** Replaces the stored list with pkgList. */
	public void updateExcludeList(ArrayList<String> pkgList) {
		db.beginTransaction();
		try {
			db.delete("exclude", null, null);
			for (String pkg : pkgList) {
				ContentValues values = new ContentValues();
				values.put("pkg", pkg);
				db.insertWithOnConflict("exclude", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<String> getExcludeList() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT pkg FROM exclude", null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}
}
