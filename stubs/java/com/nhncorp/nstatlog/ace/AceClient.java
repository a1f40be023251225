/*
 * Stands in for the ACE page-statistics client of the nstatlog library (com.nhncorp.nstatlog.ace.AceClient),
 * which no registry serves. Log-only stand-in: it takes the calls and writes them to the log, with no network.
 */
package com.nhncorp.nstatlog.ace;

import android.util.Log;

public class AceClient {
	private final String mAppName;
	private final String mHost;
	private String mSite;
	private long mSiteStart;

	public AceClient(String appName, String host) {
		mAppName = appName;
		mHost = host;
	}

	public void site(String site) {
		mSite = site;
		mSiteStart = System.currentTimeMillis();
		Log.i(Ace.TAG, mAppName + "@" + mHost + " site " + site);
	}

	void saveTime(String page) {
		long spent = mSite == null ? 0 : System.currentTimeMillis() - mSiteStart;
		Log.i(Ace.TAG, mAppName + "@" + mHost + " time " + page + " site " + mSite + " " + spent + " ms");
	}
}
