package com.naver.android.ncleaner.ui.storage;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.CategoryChild;
import com.naver.android.ncleaner.data.Child;
import com.naver.android.ncleaner.data.Group;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.nhn.android.navernotice.NClickSend;

import java.util.ArrayList;

/**
 * Binds a list of Group objects, each holding Child items, to an expandable list. Group rows show
 * the group's total size and a checkbox that checks or unchecks every child. Child rows at group
 * positions 0 and 1 are legacy rows with an app icon and checkbox. Higher positions are category
 * rows that show selected and total size with no checkbox. Each checkbox click ends in
 * setGroupCapacity, which recomputes the group's checked flag from its children and sums the
 * selected size across all groups. It then pushes that sum to the MyView found in the activity and
 * re-binds the list.
 */
public class ExpandableAdapter extends BaseExpandableListAdapter
{
	/**
	 * Positions in this list also choose behaviour. Position 0 and 1 are legacy groups, 2 and
	 * above are category groups, and positions are compared with CapacityFragment constants.
	 */
	private ArrayList<Group> groupList = null;

	/**
	 * Loaded from the app assets once per adapter and shared by all group rows.
	 */
	private Typeface fontRobotoLight = null;

	public final Activity context;

	int count;
	ImageFetcher mImageFetcher;
	/**
	 * Found by id in the activity the first time a group is bound or a total is pushed, then
	 * cached.
	 */
	MyView view;

	public ExpandableAdapter(Activity context, ArrayList<Group> list)
	{
		super();
		this.context = context;
		this.groupList = list;

		fontRobotoLight = Typeface.createFromAsset(this.context.getAssets(),
				"fonts/Roboto-Light.ttf");
		count = 0;
		mImageFetcher = new ImageFetcher(NCleaner.context,
				SizeUtils.getAdjPxSize(R.dimen.capacity_list_icon),
				SizeUtils.getAdjPxSize(R.dimen.capacity_list_icon));
	}

	@Override
	public int getGroupCount()
	{
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return groupList.get(groupPosition).getChildrenCount();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groupList.get(groupPosition);

	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groupList.get(groupPosition).getChildItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child ids repeat across groups. This is allowed here only because hasStableIds returns
		// false.
		return childPosition;

	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	public class ViewHolder
	{
		TextView title;
		TextView capacity;
		CheckBox chBox;
		TextView selectCapacity;
		ImageView image;
		LinearLayout clean;
		LinearLayout noclean;
		TextView cleanText;
		LinearLayout layout;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent)
	{
		final Group group = (Group) getGroup(groupPosition);

		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();

			convertView = NCleaner.inflater.inflate(R.layout.elv_group_storage, parent, false);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.backLayout);

			SizeUtils.setViewSize(holder.layout, SizeUtils.HEIGHT,
					R.dimen.capacity_content_height);

			holder.layout.setPadding(SizeUtils.getAdjPxSize(R.dimen.capacity_list_padding), 0,
					SizeUtils.getAdjPxSize(R.dimen.capacity_list_padding), 0);

			holder.title = (TextView) convertView.findViewById(R.id.group_title);
			holder.title.setTypeface(fontRobotoLight);
			SizeUtils.setTextSize(holder.title, R.dimen.txt_capacity_list_title);
			holder.title.setMaxWidth(SizeUtils.getAdjPxSize(R.dimen.capacity_list_text_width));

			holder.selectCapacity = (TextView) convertView.findViewById(R.id.group_select_capacity);
			holder.selectCapacity.setTypeface(fontRobotoLight);
			SizeUtils.setTextSize(holder.selectCapacity, R.dimen.txt_capacity_capacity);

			holder.capacity = (TextView) convertView.findViewById(R.id.group_capacity);
			holder.capacity.setTypeface(fontRobotoLight);
			SizeUtils.setTextSize(holder.capacity, R.dimen.txt_capacity_capacity);

			holder.chBox = (CheckBox) convertView.findViewById(R.id.group_chBox);
			SizeUtils.setViewSize(holder.chBox, R.dimen.btn_capacity_width_checkbox,
					R.dimen.btn_capacity_width_checkbox);
			SizeUtils.setMarginsByResId(holder.chBox,
					R.dimen.btn_capacity_checkbox_left_margin, 0, 0, 0);

			holder.image = (ImageView) convertView.findViewById(R.id.group_btn);
			SizeUtils.setViewSize(holder.image, R.dimen.btn_capacity_width_checkbox,
					R.dimen.btn_capacity_width_checkbox);
			SizeUtils.setMarginsByResId(holder.image,
					R.dimen.btn_capacity_checkbox_left_margin, 0, 0, 0);

			holder.clean = (LinearLayout) convertView.findViewById(R.id.layer_clean);
			holder.noclean = (LinearLayout) convertView.findViewById(R.id.layer_noclean);

			holder.cleanText = (TextView) convertView.findViewById(R.id.noCleanText);
			// Set once when the row is built and never updated on bind.
			holder.cleanText.setText("0MB");

			holder.cleanText.setTypeface(fontRobotoLight);
			SizeUtils.setTextSize(holder.cleanText, R.dimen.txt_capacity_list_title);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(group.getTitle());

		// The group at the LARGE_FILE_LIST position shows an image in place of its checkbox, so it
		// cannot be checked from its row.
		if (groupPosition == CapacityFragment.LARGE_FILE_LIST)
		{
			holder.image.setVisibility(View.VISIBLE);
			holder.chBox.setVisibility(View.GONE);

		}
		else
		{
			holder.image.setVisibility(View.GONE);
			holder.chBox.setVisibility(View.VISIBLE);
		}

		long capacity = group.getCapacity();

		// A group with no size shows the clean layer and a grey title. Its checkbox state and
		// listener are left as the recycled row had them.
		if (capacity > 0)
		{
			holder.title.setTextColor(0xFF424242);

			holder.clean.setVisibility(View.GONE);
			holder.noclean.setVisibility(View.VISIBLE);

			holder.selectCapacity.setVisibility(View.GONE);

			holder.capacity.setVisibility(View.VISIBLE);
			holder.capacity.setText(FileUtils.getFileSizeStringWithUnit(capacity));

			// Read only at bind time, so a change to CapacityFragment.mThreading shows only after
			// the list is re-bound.
			if (CapacityFragment.mThreading)
			{
				holder.chBox.setEnabled(false);
			}
			else
			{
				holder.chBox.setEnabled(true);
			}

			holder.chBox.setChecked(group.getChecked());

			holder.chBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// getGroup returns the same object from groupList, so group below sees this
					// toggle.
					groupList.get(groupPosition).toggle();

					boolean groupIsChecked = group.getChecked();

					if (groupIsChecked)
					{
						// Only the TEMP_FILE_LIST and DELETE_TEMP_FILE_LIST groups send a code.
						// Other positions toggle silently.
						switch (groupPosition)
						{
						case CapacityFragment.TEMP_FILE_LIST:
							NClickSend.send("snt.chkall");
							break;
						case CapacityFragment.DELETE_TEMP_FILE_LIST:
							NClickSend.send("ser.chkall");
							break;
						}
					}
					else
					{
						switch (groupPosition)
						{
						case CapacityFragment.TEMP_FILE_LIST:
							NClickSend.send("snt.unchkall");
							break;
						case CapacityFragment.DELETE_TEMP_FILE_LIST:
							NClickSend.send("ser.unchkall");
							break;
						}
					}

					// Copies the new group state to each non-null child. setGroupCapacity then
					// derives the group flag back from those children, so both stay in agreement.
					int iCountItem = group.getChildrenCount();
					for (int i = 0; i < iCountItem; i++)
					{
						Child tempChild = group.getChildItem(i);
						if (tempChild != null)
						{
							tempChild.setChecked(groupIsChecked);
						}

					}

					setGroupCapacity(groupPosition, true);

				}
			});

			if (group.getChecked())
			{
				holder.capacity.setTextColor(0xFF424242);
			}
			else
			{
				// The large-file group keeps its size text dark even when it is unchecked.
				if (groupPosition == CapacityFragment.LARGE_FILE_LIST)
				{
					holder.capacity.setTextColor(0xFF424242);
				}
				else
				{
					holder.capacity.setTextColor(0xFFACACAC);
				}
			}
		}
		else
		{
			holder.title.setTextColor(0xFFACACAC);

			holder.clean.setVisibility(View.VISIBLE);
			holder.noclean.setVisibility(View.GONE);

		}

		// Keeps the checkbox from taking focus, so the group row itself still receives expand and
		// collapse clicks.
		holder.chBox.setFocusable(false);

		if (view == null)
		{
			view = (MyView) context.findViewById(R.id.capacityView);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Example: a group with children checked, checked, unchecked becomes unchecked. If groups
	 * select 10 MB, 0 and 5 MB, the view shows 15 MB and its button is enabled. With false, only
	 * the group flag and the list are updated, and MyView is not touched.
	 */
	public void setGroupCapacity(int groupPos, boolean bRefreshView)
	{
		// Starts true, so a group with no children, or only null children, ends up checked.
		boolean bGroupChecked = true;

		int iCountItem = groupList.get(groupPos).getChildrenCount();

		for (int i = 0; i < iCountItem; i++)
		{
			Child childItem = groupList.get(groupPos).getChildItem(i);
			if (childItem != null && !childItem.getChecked())
			{
				bGroupChecked = false;
			}
		}

		groupList.get(groupPos).setChecked(bGroupChecked);
		long selectCapacity = 0;
		// Sums getSelectCapacity from every group, not only groupPos, so the view always shows the
		// total across the whole list.
		for (Group group : groupList)
		{
			selectCapacity += group.getSelectCapacity();
		}

		if (view == null)
		{
			view = (MyView) context.findViewById(R.id.capacityView);
		}

		if (bRefreshView)
		{
			// The view's button is enabled only when something is selected.
			if (selectCapacity == 0)
			{
				view.setButtonStatus(false);
			}
			else
			{
				view.setButtonStatus(true);
			}
			view.setCapacity(selectCapacity);
			view.invalidate();
		}
		// Runs even when bRefreshView is false, so group and child rows always redraw with the new
		// flags.
		notifyDataSetChanged();
	}

	public class ChildViewHolder
	{
		TextView title;
		TextView capacity;
		TextView selectCapacity;
		CheckBox chBox;
		ImageView image;
		LinearLayout content;
		int groupIndex; // 0,1: legacy, 2 and above: category
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{
		final Child child = groupList.get(groupPosition).getChildItem(childPosition);

		// A missing child yields an empty row. It has no holder, so it is never reused below.
		if (child == null)
		{
			return new View(context);
		}

		ChildViewHolder holder;

		// A row is reused only if it came from the same group position. Legacy and category rows
		// use different layouts and holder fields, so a row from any other group is built fresh.
		if (convertView == null || convertView.getTag() == null
				|| ((ChildViewHolder) convertView.getTag()).groupIndex != groupPosition)
		{
			holder = new ChildViewHolder();
			// <child view>
			if (groupPosition < 2)
			{
				convertView = NCleaner.inflater.inflate(R.layout.elv_item_legacy, null);
				holder.title = (TextView) convertView.findViewById(R.id.child_title);
				holder.title.setTypeface(NCleaner.fontRobotoThin);
				SizeUtils.setTextSize(holder.title, R.dimen.txt_capacity_list_title);

				holder.capacity = (TextView) convertView.findViewById(R.id.child_capacity);
				holder.capacity.setTypeface(NCleaner.fontRobotoThin);
				SizeUtils.setTextSize(holder.capacity, R.dimen.txt_capacity_list_title);

				holder.chBox = (CheckBox) convertView.findViewById(R.id.child_chBox);
				SizeUtils.setViewSize(holder.chBox, R.dimen.btn_capacity_width_checkbox,
						R.dimen.btn_capacity_checkbox);

				holder.image = (ImageView) convertView.findViewById(R.id.child_image);
				SizeUtils.setViewSize(holder.image, R.dimen.capacity_list_icon,
						R.dimen.capacity_list_icon);

				holder.content = (LinearLayout) convertView.findViewById(R.id.content);
				SizeUtils.setViewSize(holder.content, SizeUtils.HEIGHT,
						R.dimen.filelist_capacity_content_height);

				holder.content.setPadding(SizeUtils.getAdjPxSize(R.dimen.capacity_list_padding),
						0, SizeUtils.getAdjPxSize(R.dimen.capacity_list_padding), 0);
			}
			else
			// category
			{
				// Category holders get no checkbox or image. The legacy branch below is the only
				// code that reads those fields.
				convertView = NCleaner.inflater.inflate(R.layout.elv_item_file_type, null);

				holder.title = (TextView) convertView.findViewById(R.id.child_title);
				holder.title.setTypeface(NCleaner.fontRobotoThin);
				SizeUtils.setTextSize(holder.title, R.dimen.txt_capacity_list_title);

				holder.capacity = (TextView) convertView.findViewById(R.id.child_capacity);
				holder.capacity.setTypeface(NCleaner.fontRobotoThin);
				SizeUtils.setTextSize(holder.capacity, R.dimen.txt_capacity_list_title);

				holder.selectCapacity = (TextView) convertView
						.findViewById(R.id.child_select_capacity);
				holder.selectCapacity.setTypeface(NCleaner.fontRobotoThin);
				SizeUtils.setTextSize(holder.selectCapacity, R.dimen.txt_capacity_list_title);

				holder.content = (LinearLayout) convertView.findViewById(R.id.content);
				SizeUtils.setViewSize(holder.content, SizeUtils.HEIGHT,
						R.dimen.filelist_capacity_content_height);

				holder.content.setPadding(SizeUtils.getAdjPxSize(R.dimen.capacity_list_padding),
						0, SizeUtils.getAdjPxSize(R.dimen.capacity_list_padding), 0);
			}

			convertView.setTag(holder);
			// The holder is already stored as the tag. Setting groupIndex afterwards still
			// applies, because it is the same object.
			holder.groupIndex = groupPosition;
		}
		else
		{
			holder = (ChildViewHolder) convertView.getTag();
		}

		if (groupPosition < 2)
		{
			holder.title.setText(child.getTitle());

			long capacity = child.getCapacity();
			if (capacity > 0)
			{
				holder.capacity.setText(FileUtils.getFileSizeStringWithUnit(capacity));
			}
			else
			{
				holder.capacity.setText("");
			}

			if (PackageUtils.findApplicationInfo(child.getPath()) != null)
			{
				mImageFetcher.loadImage(ImageFetcher.TYPE_PKG_ICON, child.getPath(), holder.image);
			}
			else
			{
				holder.image.setImageDrawable(null);
			}

			holder.chBox.setChecked(child.getChecked());

			holder.chBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Looks up the child by position at click time rather than using the captured
					// child, and ignores the click if that position now holds null.
					Child clickedChild = groupList.get(groupPosition).getChildItem(childPosition);

					if (clickedChild != null)
					{
						clickedChild.toggle();

						setGroupCapacity(groupPosition, true);
					}

				}
			});
		}
		else // category groups hold CategoryChild items
		{
			// Relies on every child of a group at position 2 or above being a CategoryChild. Any
			// other type makes this cast throw.
			CategoryChild cateChild = (CategoryChild) child;
			holder.title.setText(cateChild.getTitle());

			long allCapacity = cateChild.getCapacity();
			long selectCapacity = cateChild.getSelectCapacity();

			// An empty category shows the all-clear string in the total field, hides the selected
			// size and greys the title.
			if (allCapacity == 0)
			{
				holder.title.setTextColor(0xFFACACAC);
				holder.selectCapacity.setVisibility(View.GONE);
				holder.capacity.setText(context.getString(R.string.capacity_all_clear));
			}
			else
			{
				holder.selectCapacity
						.setText(FileUtils.getFileSizeStringWithUnit(selectCapacity));
				// Shows the selected size next to the category total, with the total wrapped in
				// parentheses.
				holder.capacity.setText("("
						+ FileUtils.getFileSizeStringWithUnit(allCapacity) + ")");
				// Restores black, since a recycled row may still carry the grey colour from an
				// empty category.
				holder.title.setTextColor(0xFF000000);
				holder.selectCapacity.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
}
