package com.naver.android.ncleaner.ui;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of a popup ListView whose caller sets the divider, padding and background itself, so the
 * rows carry no separator of their own.
 */
public class MenuListAdapter extends NewMenuListAdapter {

	public enum Theme {
		BLACK, LIGHT
	}

	public MenuListAdapter(Context context, ArrayList<String> list, Theme theme) {
		super(context, list, theme == Theme.BLACK, false);
	}
}
