/*
 * Stands in for the NELO2 crash/event logging library (com.nhncorp.nelo2.android.NeloLog),
 * which no registry serves. Log-only stand-in: it takes the calls and writes them to the log, with no network.
 */
package com.nhncorp.nelo2.android;

import android.content.Context;
import android.util.Log;

public class NeloLog {
	private static final String TAG = "NeloLog";
	private static boolean sInit = false;

	public static boolean isInit() {
		return sInit;
	}

	public static void init(Context context, String host, int port, String project, String version) {
		sInit = true;
		Log.i(TAG, "init " + host + ":" + port + " " + project + " " + version);
	}

	public static void setUserID(String userID) {
		Log.i(TAG, "setUserID " + userID);
	}

	public static void setNeloSendMode(NeloSendMode mode) {
		Log.i(TAG, "setNeloSendMode " + mode);
	}

	public static void info(String errorCode, String message) {
		Log.i(TAG, errorCode + ": " + message);
	}

	public static void error(Throwable t, String errorCode, String message) {
		Log.e(TAG, errorCode + ": " + message, t);
	}
}
