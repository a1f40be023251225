/*
 * Stands in for the ACE page-time task of the nstatlog library (com.nhncorp.nstatlog.ace.TimeSaveTask),
 * which no registry serves. Log-only stand-in: run() writes the page and its time to the log.
 */
package com.nhncorp.nstatlog.ace;

import android.app.Activity;

public class TimeSaveTask implements Runnable {
	private final String mPage;
	private final AceClient mClient;

	public TimeSaveTask(Activity activity, AceClient client) {
		mPage = activity.getClass().getSimpleName();
		mClient = client;
	}

	@Override
	public void run() {
		if (mClient != null) {
			mClient.saveTime(mPage);
		}
	}
}
