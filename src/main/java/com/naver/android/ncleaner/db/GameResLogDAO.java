package com.naver.android.ncleaner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.naver.android.ncleaner.NCleaner;

/**
 * A game's resource samples (detail_log, written by AlarmReceiver's InstrumentThread) and one
 * summary per run (summary_log, keyed by the run's start time), which the game folder's history
 * page reads.
 */
public class GameResLogDAO {
	private static final String DB_NAME = "ncleaner_game_res_log.db";

	private static GameResLogDAO instance = null;

	private Context context;
	private SQLiteDatabase db;

	private GameResLogDAO() {
		context = NCleaner.context;
		db = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE detail_log (start_time INTEGER, time INTEGER, cpu INTEGER, mem INTEGER,"
						+ " net INTEGER, battery INTEGER)");
				db.execSQL("CREATE TABLE summary_log (start_time INTEGER PRIMARY KEY, pkg TEXT, end_time INTEGER,"
						+ " cpu INTEGER, mem INTEGER, net INTEGER, battery INTEGER, final INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static synchronized GameResLogDAO getInstance() {
		// A new Application (new NCleaner.context) gets its own database
		if (instance == null || instance.context != NCleaner.context) {
			instance = new GameResLogDAO();
		}
		return instance;
	}

	/**
	 * One sample of the run started at start: cpu in % (-1 when unknown), mem in bytes, net the
	 * uid's cumulative bytes, battery level in %.
	 */
	public synchronized void insertDetailLog(long start, long now, int cpu, long mem, long net, int battery) {
		ContentValues values = new ContentValues();
		values.put("start_time", start);
		values.put("time", now);
		values.put("cpu", cpu);
		values.put("mem", mem);
		values.put("net", net);
		values.put("battery", battery);
		db.insert("detail_log", null, values);
	}

	/**
	 * Writes (or rewrites) the run's summary from its samples: last sample time, average cpu of
	 * the known samples, average memory, bytes used since the first sample, battery % used since
	 * the first sample. A run without samples gets no summary.
	 */
	public synchronized void insertSummaryLog(long start, String pkg, boolean isFinal) {
		String[] args = new String[] { String.valueOf(start) };
		Cursor c = db.rawQuery("SELECT COUNT(*), MAX(time), IFNULL(CAST(AVG(CASE WHEN cpu >= 0 THEN cpu END) AS INTEGER), 0),"
				+ " CAST(AVG(mem) AS INTEGER), MAX(net) - MIN(net),"
				+ " (SELECT battery FROM detail_log WHERE start_time = ?1 ORDER BY time LIMIT 1)"
				+ " - (SELECT battery FROM detail_log WHERE start_time = ?1 ORDER BY time DESC LIMIT 1)"
				+ " FROM detail_log WHERE start_time = ?1", args);
		c.moveToFirst();
		if (c.getInt(0) > 0) {
			ContentValues values = new ContentValues();
			values.put("start_time", start);
			values.put("pkg", pkg);
			values.put("end_time", c.getLong(1));
			values.put("cpu", c.getInt(2));
			values.put("mem", c.getLong(3));
			values.put("net", c.getLong(4));
			values.put("battery", c.getInt(5));
			values.put("final", isFinal ? 1 : 0);
			db.insertWithOnConflict("summary_log", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		c.close();
	}

	/**
	 * @return one row per run, newest first, with the columns start_time, pkg, end_time, cpu,
	 *         mem, net, battery, final
	 */
	public synchronized Cursor getSummaryLogList() {
		return db.rawQuery("SELECT start_time, pkg, end_time, cpu, mem, net, battery, final FROM summary_log"
				+ " ORDER BY start_time DESC", null);
	}
}
