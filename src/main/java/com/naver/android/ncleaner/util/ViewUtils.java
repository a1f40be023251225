/*
 * Turns off a ListView's excess-scroll effect only on devices older than Honeycomb whose
 * Build.MANUFACTURER matches the string checked. It calls the vendor method
 * setEnableExcessScroll(false) through reflection, and any failure is ignored.
 */
package com.naver.android.ncleaner.util;

import android.os.Build;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Method;

public class ViewUtils {

	ViewUtils() {
	}

	public static void disableOverscrollMode(final View view) {
		if (view instanceof ListView && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
				try {
					ListView listView = (ListView) view;
					Method setEnableExcessScroll = ListView.class.getMethod("setEnableExcessScroll", boolean.class);
					if (setEnableExcessScroll != null) {
						setEnableExcessScroll.invoke(listView, Boolean.FALSE);
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
}
