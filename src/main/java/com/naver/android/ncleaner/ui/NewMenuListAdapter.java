package com.naver.android.ncleaner.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;

import java.util.ArrayList;

/**
 * One Roboto text row per string of a popup menu. The caller's list is kept, not copied, so
 * entries added to it later show up. Each row is actionbar_submenu_height high followed by a
 * 1.25 dp separator, as the callers size their popups.
 */
public class NewMenuListAdapter extends BaseAdapter {

	/** BLACK: light text on a dark popup. LIGHT: dark text on a light background. */
	public enum Theme {
		BLACK, LIGHT
	}

	Context mContext;
	ArrayList<String> mList;
	boolean mIsBlack;
	boolean mHasSeparator;

	public NewMenuListAdapter(Context context, ArrayList<String> list, Theme theme) {
		this(context, list, theme == Theme.BLACK, true);
	}

	NewMenuListAdapter(Context context, ArrayList<String> list, boolean isBlack, boolean hasSeparator) {
		mContext = context;
		mList = list;
		mIsBlack = isBlack;
		mHasSeparator = hasSeparator;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			textView = new TextView(mContext);
			textView.setId(android.R.id.text1);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setSingleLine();
			textView.setTypeface(NCleaner.fontRobotoRegular);
			textView.setPadding(SizeUtils.getAdjPxSize(R.dimen.spinner_left_padding), 0, 0, 0);
			SizeUtils.setTextSize(textView, R.dimen.actionbar_submenu_font);
			textView.setTextColor(mIsBlack ? 0xffffffff : NCleaner.colorGrayTextDark);
			row.setBackgroundColor(mIsBlack ? NCleaner.colorLightBlack : 0x00000000);
			row.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					SizeUtils.getAdjPxSize(R.dimen.actionbar_submenu_height)));
			if (mHasSeparator) {
				View separator = new View(mContext);
				separator.setBackgroundColor(NCleaner.colorSeparator);
				row.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						SizeUtils.getDpToPixel(1.25f)));
			}
			convertView = row;
		} else {
			textView = (TextView) convertView.findViewById(android.R.id.text1);
		}
		textView.setText(mList.get(position));
		return convertView;
	}
}
