/*
 * Shows the categories of the large-file group from the static CapacityFragment.groupList, each
 * row with its icon, title and total size, and opens TypeFileListActivity for a category that has
 * files. onCreate finishes at once if groupList is null. Otherwise it sets up the action bar, the
 * close and help buttons, and an inner LargeFileListAdapter over the group at
 * CapacityFragment.LARGE_FILE_LIST. When the opened screen returns, onActivityResult refreshes the
 * rows, or finishes if groupList has become null. Leaving through the back key or the close button
 * returns RESULT_OK.
 */
package com.naver.android.ncleaner.ui.storage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.CategoryChild;
import com.naver.android.ncleaner.data.Child;
import com.naver.android.ncleaner.data.Group;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.ui.optimize.HelpDialog;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhn.android.navernotice.NClickSend;

import java.util.List;

public class LargeFileListActivity extends NCleanerActivity {
    LargeFileListAdapter adapter;
    boolean bAllCheck;
    ListView appListView;
    List<Child> appChild;
    /**
     * Request code passed when TypeFileListActivity is opened for a result.
     */
    static final int REQUEST_CODE = 1001;


    @Override
    public void onBackPressed() {
        backActivity();
    }

    /**
     * Shared by the back key and the close button: reports RESULT_OK with an empty intent, sends a
     * click statistic, then closes the screen.
     */
    private void backActivity() {
        setResult(RESULT_OK, new Intent());
        NClickSend.send("sbg.close");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_large_file);

        // The rows come from the static CapacityFragment.groupList. If it is null there is nothing
        // to show, so the activity finishes before any view is wired.
        if (CapacityFragment.groupList == null) {
            finish();
        } else {
            super.setActionBar(-1, R.string.capacity_list_huge,
                    R.drawable.group_list_info_btn);

            ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backActivity();
                }
            });

            // The action bar's right button opens a HelpDialog with the screen title and an
            // explanatory message, drawn on a transparent window with the DialogAnimation style.
            setActionBarRightBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NClickSend.send("sbg.info");
                    HelpDialog dialog = new HelpDialog(LargeFileListActivity.this);
                    dialog.addTitle(getString(R.string.capacity_list_huge));
                    dialog.addSubText(getString(R.string.capacity_list_huge_msg));
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialog.show();
                }
            });

            appListView = (ListView) findViewById(R.id.app_list_view);

            // The adapter keeps this Group reference, so later changes to the group's children
            // appear after notifyDataSetChanged.
            Group group = CapacityFragment.groupList.get(CapacityFragment.LARGE_FILE_LIST);
            adapter = new LargeFileListAdapter(this, group);
            appListView.setAdapter(adapter);

            appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Looks the child up again through groupList instead of through the adapter.
                    // Categories that are null or have no files do nothing. Otherwise
                    // TypeFileListActivity receives the row position as "category" and the group
                    // index as "group". A statistic name chosen by position 0 to 4 is sent first;
                    // any other position sends none.
                    CategoryChild child = (CategoryChild) CapacityFragment.groupList.get(CapacityFragment.LARGE_FILE_LIST).getChildItem(position);
                    if (child != null && child.getFileList().size() >= 1) {
                        Intent intent = new Intent(LargeFileListActivity.this, TypeFileListActivity.class);
                        intent.putExtra("category", position);
                        intent.putExtra("group", CapacityFragment.LARGE_FILE_LIST);
                        switch (position) {
                            case 0:
                                NClickSend.send("sbg.photo");
                                break;
                            case 1:
                                NClickSend.send("sbg.video");
                                break;
                            case 2:
                                NClickSend.send("sbg.music");
                                break;
                            case 3:
                                NClickSend.send("sbg.document");
                                break;
                            case 4:
                                NClickSend.send("sbg.other");
                                break;
                        }
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                }
            });
        }
    }

    /**
     * After the opened screen returns, finish if the shared groupList is gone. Otherwise redraw
     * the rows so titles and capacities are read again from the group.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (CapacityFragment.groupList == null) {
            finish();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over the children of one Group, each cast to CategoryChild; the row count follows
     * getChildrenCount.
     */
    public class LargeFileListAdapter extends BaseAdapter {
        private Group mGroup = null;
        public final Activity context;

        public LargeFileListAdapter(Activity context, Group group) {
            this.context = context;
            this.mGroup = group;
        }

        public int getCount() {
            return mGroup.getChildrenCount();
        }

        public Object getItem(int position) {
            return (CategoryChild) mGroup.getChildItem(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Sizes, fonts and padding are applied only to newly inflated rows. Title, icon, alpha and
         * colours are set on every call because recycled rows keep their old values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryChild child = (CategoryChild) mGroup.getChildItem(position);
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = NCleaner.inflater.inflate(R.layout.lv_item_large_file, null);

                holder.image = (ImageView) convertView.findViewById(R.id.child_image);
                SizeUtils.setViewSize(holder.image, R.dimen.capacity_large_file_list_icon, R.dimen.capacity_large_file_list_icon);

                holder.title = (TextView) convertView.findViewById(R.id.child_title);
                holder.title.setTypeface(NCleaner.fontRobotoLight);
                SizeUtils.setMarginsByResId(holder.title, R.dimen.txt_capacity_capacity, 0, 0, 0);
                SizeUtils.setTextSize(holder.title, R.dimen.txt_capacity_capacity);

                holder.capacity = (TextView) convertView.findViewById(R.id.child_capacity);
                holder.capacity.setTypeface(NCleaner.fontRobotoLight);
                SizeUtils.setTextSize(holder.capacity, R.dimen.txt_capacity_capacity);

                holder.arrow = (ImageView) convertView.findViewById(R.id.child_arrow_img);
                SizeUtils.setViewSize(holder.arrow, R.dimen.btn_capacity_width_checkbox, R.dimen.btn_capacity_width_checkbox);

                holder.content = (LinearLayout) convertView.findViewById(R.id.content);
                // The same adjusted margin value is used as both left and right padding of the
                // content row.
                int padding = SizeUtils.getAdjPxSize(R.dimen.btn_capacity_checkbox_margin);
                holder.content.setPadding(padding, 0, padding, 0);
                SizeUtils.setViewSize(holder.content, SizeUtils.HEIGHT, R.dimen.filelist_capacity_content_height);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(child.getTitle());
            holder.image.setImageDrawable(child.getDrawable());

            long size = child.getCapacity();
            // Rows with a positive capacity are drawn at full opacity (255) in the darker text
            // colour. Empty categories fade to alpha 100 of 255, turn grey and show the fixed text
            // "0MB" instead of a formatted size.
            if (size > 0) {
                holder.image.setAlpha(255);
                holder.title.setTextColor(0xff424242);
                holder.capacity.setTextColor(0xff424242);
                holder.capacity.setText(FileUtils.getFileSizeStringWithUnit(size));
            } else {
                holder.image.setAlpha(100);
                holder.title.setTextColor(0xffacacac);
                holder.capacity.setTextColor(0xffacacac);
                holder.capacity.setText("0MB");
            }
            return convertView;
        }

        /**
         * View holder for the views we need access to
         */
        public class ViewHolder {
            ImageView image;
            TextView title;
            TextView capacity;
            ImageView arrow;
            LinearLayout content;
        }
    }
}
