/*
 * Array adapter for a spinner: it draws the collapsed selection with spinner_top_view and the open
 * list with spinner_drop_view, and styles both with the regular font and a scaled text size. Both
 * views read from items, the same array passed to the superclass.
 */
package com.naver.android.ncleaner.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;

public class SpinnerAdapter extends ArrayAdapter<String> {

	String[] items = new String[] {};

	public SpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
		items = objects;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their layout, but the text and styling are set again for the new
		// position.
		if (convertView == null) {
			convertView = NCleaner.inflater.inflate(R.layout.spinner_drop_view, parent, false);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.spinnerText);
		tv.setText(items[position]);
		tv.setTypeface(NCleaner.fontRobotoRegular);
		SizeUtils.setTextSize(tv, R.dimen.sort_font_spinner);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// Dropdown rows get a fixed height and equal padding on all sides; the collapsed view
		// keeps its layout's own sizes.
		tv.setHeight(SizeUtils.getAdjPxSize(R.dimen.sort_dropdown_height));
		int padding = SizeUtils.getAdjPxSize(R.dimen.spinner_padding);
		tv.setPadding(padding, padding, padding, padding);
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = NCleaner.inflater.inflate(R.layout.spinner_top_view, parent, false);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.spinnerText);
		tv.setText(items[position]);
		tv.setTypeface(NCleaner.fontRobotoRegular);
		SizeUtils.setTextSize(tv, R.dimen.sort_font_spinner);
		return convertView;
	}	
}
