/*
 * Stands in for the NClicks click-statistics client (com.nhn.android.navernotice.NClickSend),
 * a library no registry serves. It keeps the values the first commit's SendThread reads and
 * sends each click code through a SendThread to the click counter.
 */
package com.nhn.android.navernotice;

public class NClickSend {
	static int nRealOrDebug;
	static String strAppCode;
	static String strNsc;
	static String strUserAgent;
	static String strReferer;

	public static void init(String appCode, String nsc, String userAgent, String referer, int realOrDebug) {
		strAppCode = appCode;
		strNsc = nsc;
		strUserAgent = userAgent;
		strReferer = referer;
		nRealOrDebug = realOrDebug;
	}

	public static void send(String code) {
		SendThread thread = new SendThread(code);
		thread.setUserAgent(strUserAgent);
		thread.setReferer(strReferer);
		thread.start();
	}
}
