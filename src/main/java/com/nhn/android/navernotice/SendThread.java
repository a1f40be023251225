/*
 * Sends a given code as a query parameter in an HTTP GET on its own thread. run builds the URL
 * from that code and NClickSend's shared static settings, and openConnection adds timeouts and
 * optional headers. The request fires when run opens the input stream; the reply is discarded.
 */
package com.nhn.android.navernotice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SendThread extends Thread {
	String mNClick;
	String mReferer;
	String mUserAgent;
	
	public SendThread(String nclick) {
		mNClick = nclick;
	}

	@Override
	public void run() {
		StringBuilder sbBuf = new StringBuilder();
		sbBuf.append("http://");
		// Only the value 1 selects the real host; any other value selects the alpha host.
		if (NClickSend.nRealOrDebug == 1) {
			sbBuf.append("cc.naver.com");
		} else {
			sbBuf.append("alpha-cc.naver.com");
		}
		sbBuf.append("/cc?a=");
		sbBuf.append(mNClick);

		sbBuf.append("&i=");
		sbBuf.append(NClickSend.strAppCode);

		sbBuf.append("&nsc=");
		sbBuf.append(NClickSend.strNsc);

		sbBuf.append("&m=0");

		sbBuf.append("&u=about%3Ablank");

		HttpURLConnection conn = openConnection(sbBuf.toString());
		if (conn != null) {
			InputStream inputStream = null;
			try {
				// Opening the stream is what sends the request; errors are swallowed.
				inputStream = conn.getInputStream();
				if (inputStream == null) {
					return;
				}
			} catch (IOException e) {
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				// Runs on every path, including the early return.
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Call before start, since openConnection reads this on the worker thread.
	 */
	void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	void setReferer(String referer) {
		mReferer = referer;
	}
	
	private HttpURLConnection openConnection(String requrl) {
		URL url = null;
		HttpURLConnection conn = null;
		try {
			url = new URL(requrl);
			conn = (HttpURLConnection) url.openConnection();
			// Ten seconds each bounds how long the thread can block.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);

			// cache setting
			conn.setDefaultUseCaches(false);
			conn.setUseCaches(false);

			// HTTP header
			if (mUserAgent != null) {
                conn.setRequestProperty("User-Agent", mUserAgent);
            }
			if (mReferer != null) {
                conn.setRequestProperty("Referer", mReferer);
            }
		} catch (MalformedURLException e) {
			// A null result makes run skip sending without any error.
			return null;
		} catch (IOException e) {
			return null;
		}
		// run disconnects it once the request is sent
		return conn;
	}

}
