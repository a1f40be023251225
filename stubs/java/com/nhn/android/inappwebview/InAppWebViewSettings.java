/*
 * Stands in for the maker's in-app WebView settings (com.nhn.android.inappwebview.InAppWebViewSettings),
 * a library no registry serves: getNaverUserAgentKey makes a user-agent tag from its arguments.
 */
package com.nhn.android.inappwebview;

import android.content.Context;
import android.content.pm.PackageManager;

public class InAppWebViewSettings {
	public static String getNaverUserAgentKey(Context context, String service, boolean fullScreen, String extra) {
		String version = "0";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		StringBuilder tag = new StringBuilder();
		tag.append(context.getPackageName()).append('/').append(version).append(" (").append(service);
		if (fullScreen) {
			tag.append("; fullscreen");
		}
		if (extra != null) {
			tag.append("; ").append(extra);
		}
		return tag.append(')').toString();
	}
}
