/*
 * Stands in for the nstatlog statistics client factory (com.nhncorp.nstatlog.StatLogClientFactory),
 * which no registry serves. Log-only stand-in: it makes log-only AceClients.
 */
package com.nhncorp.nstatlog;

import android.content.Context;

import com.nhncorp.nstatlog.ace.AceClient;

public class StatLogClientFactory {
	private final String mAppName;

	public StatLogClientFactory(Context context, String appName) {
		mAppName = appName;
	}

	public AceClient createAceClient(String host) {
		return new AceClient(mAppName, host);
	}
}
