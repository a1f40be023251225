package com.naver.android.ncleaner.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;

/**
 * Sizes views and texts from dimen resources, in px for this device.
 * The dimens are given in dp, so the resource system's density scaling is the device adjustment.
 * A dimen id of 0 stands for 0 px.
 */
public class SizeUtils {

	/** Side argument of setViewSize(View, String, int). */
	public static final String HEIGHT = "HEIGHT";
	public static final String WIDTH = "WIDTH";

	private static float density = 1.0f;
	private static int statusBarSize = 0;

	/** Reads the display metrics once; NCleaner.res must be set. */
	public static void initSizeAdjust() {
		DisplayMetrics metrics = NCleaner.res.getDisplayMetrics();
		density = metrics.density;

		int resId = NCleaner.res.getIdentifier("status_bar_height", "dimen", "android");
		statusBarSize = resId > 0 ? NCleaner.res.getDimensionPixelSize(resId) : 0;
	}

	/** The dimen in px for this device (0 for the id 0). */
	public static int getAdjPxSize(int dimenId) {
		if (dimenId == 0) {
			return 0;
		}
		return NCleaner.res.getDimensionPixelSize(dimenId);
	}

	public static int getDpToPixel(float dp) {
		return Math.round(dp * density);
	}

	public static int getStatusBarSize() {
		return statusBarSize;
	}

	public static int getDeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDeviceHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static void setTextSize(TextView textView, int dimenId) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenId == 0 ? 0 : NCleaner.res.getDimension(dimenId));
	}

	public static void setViewSize(View view, int widthDimenId, int heightDimenId) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = getAdjPxSize(widthDimenId);
		params.height = getAdjPxSize(heightDimenId);
		view.setLayoutParams(params);
	}

	/** Sets only the given side (HEIGHT or WIDTH) of the view. */
	public static void setViewSize(View view, String side, int dimenId) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (HEIGHT.equals(side)) {
			params.height = getAdjPxSize(dimenId);
		} else if (WIDTH.equals(side)) {
			params.width = getAdjPxSize(dimenId);
		}
		view.setLayoutParams(params);
	}

	/** The view's parent must give it MarginLayoutParams. */
	public static void setMarginsByResId(View view, int leftDimenId, int topDimenId, int rightDimenId, int bottomDimenId) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.setMargins(getAdjPxSize(leftDimenId), getAdjPxSize(topDimenId),
				getAdjPxSize(rightDimenId), getAdjPxSize(bottomDimenId));
		view.setLayoutParams(params);
	}
}
