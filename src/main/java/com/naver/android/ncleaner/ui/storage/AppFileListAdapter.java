/*
 * Shows a flat list of Child items as rows with an app icon, title, size text and checkbox, built
 * once per row and reused through a ViewHolder tag. A checkbox click toggles the item in place,
 * sends a check or uncheck code to NClickSend, tells the optional CheckListener and re-binds every
 * row. The index given at construction is fixed for the adapter's life. It decides whether the
 * icon is hidden (DELETE_TEMP_FILE_LIST) and which code family, "snt" or "ser", is sent.
 * setChecked sets the same state on every item at once.
 */
package com.naver.android.ncleaner.ui.storage;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.CheckListener;
import com.naver.android.ncleaner.data.Child;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.nhn.android.navernotice.NClickSend;

import java.util.List;

public class AppFileListAdapter extends BaseAdapter
{
	public final Activity context;
	/**
	 * The caller's list is kept as given, so toggles change the caller's Child objects directly.
	 */
	private List<Child> mList = null;
	/**
	 * Optional. While it is null, touches are not consumed and check changes are reported to no
	 * one.
	 */
	CheckListener mListener;
	ImageFetcher mImageFetcher;

	/**
	 * Compared with CapacityFragment list constants. Only TEMP_FILE_LIST and DELETE_TEMP_FILE_LIST
	 * change behaviour here.
	 */
	int mIndex;

	public AppFileListAdapter(Activity context, List<Child> list, int index)
	{
		super();

		this.context = context;
		mList = list;
		mImageFetcher = new ImageFetcher(NCleaner.context,
				SizeUtils.getAdjPxSize(R.dimen.capacity_list_icon),
				SizeUtils.getAdjPxSize(R.dimen.capacity_list_icon));
		mIndex = index;

	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		final Child child = mList.get(position);

		if (convertView == null)
		{
			holder = new ViewHolder();
			// <child view>
			convertView = NCleaner.inflater.inflate(R.layout.elv_item_legacy, null);

			holder.image = (ImageView) convertView.findViewById(R.id.child_image);
			SizeUtils.setViewSize(holder.image, R.dimen.capacity_list_icon,
					R.dimen.capacity_list_icon);

			// Set only when a row is first built. Recycled rows keep it because mIndex never
			// changes.
			if (mIndex == CapacityFragment.DELETE_TEMP_FILE_LIST)
			{
				holder.image.setVisibility(View.GONE);
			}

			holder.title = (TextView) convertView.findViewById(R.id.child_title);
			holder.title.setTypeface(NCleaner.fontRobotoLight);
			SizeUtils.setTextSize(holder.title, R.dimen.capacity_large_title_text_size);

			holder.capacity = (TextView) convertView.findViewById(R.id.child_capacity);
			holder.capacity.setTypeface(NCleaner.fontRobotoLight);
			SizeUtils.setTextSize(holder.capacity, R.dimen.capacity_large_capacity_text_size);

			holder.chBox = (CheckBox) convertView.findViewById(R.id.child_chBox);
			SizeUtils.setViewSize(holder.chBox, R.dimen.btn_capacity_width_checkbox2,
					R.dimen.btn_capacity_width_checkbox2);

			holder.content = (LinearLayout) convertView.findViewById(R.id.content);
			int margin = SizeUtils.getAdjPxSize(R.dimen.btn_capacity_checkbox_margin);
			holder.content.setPadding(margin, 0, 0, 0);

			SizeUtils.setViewSize(holder.content, SizeUtils.HEIGHT,
					R.dimen.filelist_capacity_content_height);

			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(child.getTitle());
		long capacity = child.getCapacity();
		// A size of zero or less shows blank text instead of a formatted size.
		if (capacity > 0)
		{
			holder.capacity.setText(FileUtils.getFileSizeStringWithUnit(capacity));
		}
		else
		{
			holder.capacity.setText("");
		}

		// The path is used as a package key, and an icon is fetched only when application info is
		// found for it. Otherwise a recycled row's icon is cleared.
		if (PackageUtils.findApplicationInfo(child.getPath()) != null)
		{
			mImageFetcher.loadImage(ImageFetcher.TYPE_PKG_ICON, child.getPath(), holder.image);
		}
		else
		{
			holder.image.setImageDrawable(null);
		}
		holder.chBox.setChecked(child.getChecked());

		// Listeners are set again on every bind, because a recycled row must act on the item now
		// shown, not on the one it was built for.
		holder.chBox.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (mListener != null)
				{
					// Returning true consumes the touch, so the checkbox does not toggle and
					// onClick does not run.
					return mListener.onTouch();
				}

				return false;
			}
		});

		holder.chBox.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				child.toggle();
				boolean bChecked = child.getChecked();
				// Any index other than TEMP_FILE_LIST, including DELETE_TEMP_FILE_LIST, sends the
				// "ser" codes.
				if (mIndex == CapacityFragment.TEMP_FILE_LIST)
				{
					if (bChecked)
					{
						NClickSend.send("snt.chk");
					}
					else
					{
						NClickSend.send("snt.unchk");
					}
				}
				else
				{
					if (bChecked)
					{
						NClickSend.send("ser.chk");
					}
					else
					{
						NClickSend.send("ser.unchk");
					}
				}

				if (mListener != null)
				{
					mListener.onCheck(child.getChecked());
				}
				// Re-binding the rows updates the size colour below to match the new checked
				// state.
				notifyDataSetChanged();
			}
		});

		// Checked items show their size in dark grey, unchecked ones in light grey.
		if (child.getChecked())
		{
			holder.capacity.setTextColor(0xFF424242);
		}
		else
		{
			holder.capacity.setTextColor(0xFFACACAC);
		}

		return convertView;
	}

	/**
	 * Does not call mListener, so the caller must update any totals it tracks itself.
	 */
	public void setChecked(boolean bCheck)
	{
		for (Child tempChild : mList)
		{
			tempChild.setChecked(bCheck);
		}

		notifyDataSetChanged();
	}

	public class ViewHolder
	{
		ImageView image;
		TextView title;
		TextView capacity;
		CheckBox chBox;
		LinearLayout content;
	}

	public void setOnCheckBoxListener(CheckListener listener)
	{
		mListener = listener;
	}
}
