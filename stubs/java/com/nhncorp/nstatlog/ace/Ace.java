/*
 * Stands in for the ACE page-statistics entry point of the nstatlog library (com.nhncorp.nstatlog.ace.Ace),
 * which no registry serves. Log-only stand-in: it holds the one AceClient.
 */
package com.nhncorp.nstatlog.ace;

import android.util.Log;

public class Ace {
	static final String TAG = "Ace";
	private static AceClient sClient;

	public static void init(AceClient client) {
		sClient = client;
		Log.i(TAG, "init");
	}

	public static AceClient client() {
		return sClient;
	}
}
