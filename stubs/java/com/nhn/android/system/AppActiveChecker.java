/*
 * Stands in for the maker's app-activity beacon (com.nhn.android.system.AppActiveChecker),
 * a library no registry serves. Log-only stand-in: sendBroadcast writes the active app to the log.
 */
package com.nhn.android.system;

import android.content.Context;
import android.util.Log;

public class AppActiveChecker {
	public static void sendBroadcast(Context context) {
		Log.i("AppActiveChecker", "active " + context.getPackageName());
	}
}
