/*
 * Stands in for the maker's in-app mini browser (com.nhn.android.minibrowser.MiniWebBrowser),
 * a library no registry serves: an activity that shows the URL of its intent data in a WebView.
 */
package com.nhn.android.minibrowser;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MiniWebBrowser extends Activity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		Uri uri = getIntent().getData();
		if (uri != null) {
			mWebView.loadUrl(uri.toString());
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
}
