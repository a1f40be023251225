/*
 * Binds the caller's AppItem list to rows without copying it, so each call reads the list as it is
 * then. getView inflates a row only when none is recycled, fills icon, label and check box from
 * the item, and gives the row a click listener that writes back into that same item.
 */
package com.naver.android.ncleaner.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;

import java.util.ArrayList;

/**
 * Rows of the exclusion lists: icon, label and a check box. A tap on a row toggles its item's
 * default check, which RemoveAppActivity.applyExclude saves. With bLoadIcon the icon of an item
 * that has none is read from the package once and kept in the item.
 */
public class RemoveAppListAdapter extends BaseAdapter {

	private Context mContext;
	private int mRowLayout;
	private ArrayList<AppItem> mList;
	/**
	 * When false, an item without an icon shows ic_launcher and the package manager is never
	 * asked.
	 */
	private boolean bLoadIcon;

	public RemoveAppListAdapter(Context context, int rowLayout, ArrayList<AppItem> list, boolean bLoadIcon) {
		mContext = context;
		mRowLayout = rowLayout;
		mList = list;
		this.bLoadIcon = bLoadIcon;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mRowLayout, parent, false);
		}
		final AppItem item = mList.get(position);

		ImageView icon = (ImageView) convertView.findViewById(R.id.exclude_app_icon);
		// A package that is not found leaves the icon null, so the lookup is tried again on each
		// later bind of that item.
		if (item.getIcon() == null && bLoadIcon) {
			try {
				item.setIcon(mContext.getPackageManager().getApplicationIcon(item.getPkgName()));
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		if (item.getIcon() != null) {
			icon.setImageDrawable(item.getIcon());
		} else {
			icon.setImageResource(R.drawable.ic_launcher);
		}

		TextView label = (TextView) convertView.findViewById(R.id.exclude_app_label);
		label.setTypeface(NCleaner.fontRobotoRegular);
		label.setText(item.getTitle());

		final CheckBox check = (CheckBox) convertView.findViewById(R.id.exclude_app_check);
		// Set on every bind because a recycled row's check box still shows the state of the item
		// it held before.
		check.setChecked(item.isDefaultCheck());

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is flipped first and the box copies it, so the item holds the state:
				// false becomes true and the box shows checked.
				item.setDefaultCheck(!item.isDefaultCheck());
				check.setChecked(item.isDefaultCheck());
			}
		});
		return convertView;
	}
}
