package com.naver.android.ncleaner.util;

import android.util.Log;

import com.naver.android.ncleaner.NCleaner;

public class SimpleLog {

	/** Writes msg at the android.util.Log priority level; other levels (the thread traces' 11) as VERBOSE. */
	public static void writeLog(int level, String msg) {
		if (level < Log.VERBOSE || level > Log.ASSERT) {
			level = Log.VERBOSE;
		}
		Log.println(level, NCleaner.LOG_TAG, msg);
	}
}
