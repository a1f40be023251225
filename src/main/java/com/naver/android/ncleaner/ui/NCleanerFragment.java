package com.naver.android.ncleaner.ui;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base fragment of the pages: a plain support Fragment with the font helper of NCleanerActivity.
 */
public class NCleanerFragment extends Fragment {

	protected void setTextViewFontRecursive(ViewGroup root, Typeface typeface) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface);
			} else if (child instanceof ViewGroup) {
				setTextViewFontRecursive((ViewGroup) child, typeface);
			}
		}
	}
}
