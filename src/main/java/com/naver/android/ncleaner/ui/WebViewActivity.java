/*
 * Shows the access-term page in a WebView under an action bar titled with the terms string. An
 * inner WebViewClient shows an indeterminate ProgressDialog when a page starts loading and
 * dismisses it when loading finishes or fails. The activity's dialog field is the shared state
 * between them: null means no dialog is up.
 */
package com.naver.android.ncleaner.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.R;

public class WebViewActivity extends NCleanerActivity {

	WebView webView;

	TextView actionBarText;
	LinearLayout emptyLayer;

	ImageButton backBtn;

	ProgressDialog dialog;

	LinearLayout actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        super.setActionBar(-1, R.string.setting_app_access_term, -1);

		webView = (WebView) findViewById(R.id.webView);
		
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewExtendSample(this));
		
		// Consuming long clicks (returning true) and marking the view not long-clickable keep the
		// WebView's own long-press handling from running.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setLongClickable(false);
		
		if (webView != null) {
			webView.loadUrl(getString(R.string.access_url));
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen at once instead of going back through pages loaded in the
		// WebView.
		finish();
	}

	/** WebView Event Wrapper Class */
	private class WebViewExtendSample extends WebViewClient {
		Context mContext;

		public WebViewExtendSample(Context context) {
			mContext = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A dialog cannot be attached to the window of a finishing activity, so none is shown
			// then; nor while an earlier start's dialog still waits for its finish.
			if (!((Activity) mContext).isFinishing() && dialog == null) {
				dialog = new ProgressDialog(mContext);
				dialog.setIndeterminate(true);
				dialog.show();
				dialog.setContentView(R.layout.progress);
			}
		}

		// Error 발생 시 진행 다이얼로그 닫기
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				dialog.dismiss();
				dialog = null;

			} catch (Exception e) {
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Clearing the field lets the next onPageStarted show a new dialog; if none was shown,
			// dismiss throws on null and the catch ignores it.
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {
			}
		}
	}
}
