/*
 * Stands in for the maker's WebView wrapper (com.nhn.webkit.WebView), a library no registry
 * serves: a plain android.webkit.WebView, whose getUrl() and loadUrl(String) RendererCrashManager calls.
 */
package com.nhn.webkit;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {
	public WebView(Context context) {
		super(context);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
