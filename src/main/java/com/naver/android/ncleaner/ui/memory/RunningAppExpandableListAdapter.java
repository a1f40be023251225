/*
 * Backs an expandable list of running apps. Group titles come from groupList, and each group's
 * rows come from the matching inner list of childList, which notifyDataSetChanged(list) swaps in
 * and marks as refreshed. Each row shows an icon, a label and a memory figure from ValueFetcher,
 * plus a button. For group index 2 the button opens the system app details screen; for other
 * groups it kills the app and slides the row out. A header's quit-all link sets targetGroup and
 * redraws, so that group's rows play the fade-out, whose end callback kills and clears the whole
 * group. selectedGroup, selectedChild and isRemoving carry one pending single-row removal from the
 * click to the slide-out end callback.
 */
package com.naver.android.ncleaner.ui.memory;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.memory.RunningAppActivity.RunningAppInfo;
import com.naver.android.ncleaner.util.AsyncTask;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.MemoryUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.fetcher.ValueFetcher;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.nhn.android.navernotice.NClickSend;

import java.util.ArrayList;
import java.util.HashMap;

public class RunningAppExpandableListAdapter extends BaseExpandableListAdapter {

    private ArrayList<String> groupList = null;
    /**
     * Indexed in step with groupList; getChildrenCount and getChild need an inner list for every
     * group position, otherwise get throws.
     */
    private ArrayList<ArrayList<RunningAppInfo>> childList = null;
    /**
     * Keyed by pid; GetMemoryTask stores each reading multiplied by 1024 here before returning it.
     */
    SparseArray<Long> memCache = new SparseArray<Long>();
    ImageFetcher mImageFetcher;
    ValueFetcher mValueFetcher = new ValueFetcher();
    /**
     * Maps a package name to the time in milliseconds after which its default icon is drawn
     * directly. Until then, each redraw restarts the fade-in and pushes the time forward again.
     */
    HashMap<String, Long> loadedUnknownPkgIcon = new HashMap<String, Long>();
    /**
     * selectedGroup and selectedChild name the row whose slide-out is running; the slide-out end
     * callback removes exactly that index.
     */
    int selectedGroup;
    int selectedChild;
    Animation animSlideOut;
    Animation animFadeOut;
    /**
     * Group whose rows fade out on the next redraw; -1 means none.
     */
    int targetGroup = -1;
    /**
     * Stays false until the first notifyDataSetChanged(list), so every header shows the
     * calculating text instead of a quit-all link.
     */
    boolean isRefreshed = false;
    /**
     * True from the start of either animation until its end callback has removed rows; a kill
     * click seen while it is true removes the pending row itself.
     */
    boolean isRemoving = false;

    public class AppViewHolder {
        RelativeLayout layout;
        ImageView mainImg;
        TextView label;
        TextView mem;
        Button killBtn;
    }

    /**
     * Both animations are loaded once and shared by every row, so only one pending single-row
     * removal can be tracked at a time.
     */
    public RunningAppExpandableListAdapter(ArrayList<String> groupList,
            ArrayList<ArrayList<RunningAppInfo>> childList) {
        this.groupList = groupList;
        this.childList = childList;

        //ImageFetcher
        mImageFetcher = new ImageFetcher(NCleaner.context, SizeUtils.getAdjPxSize(R.dimen.running_app_icon_size),
                SizeUtils.getAdjPxSize(R.dimen.running_app_icon_size));

        //Anims
        animSlideOut = AnimationUtils.loadAnimation(NCleaner.context, R.anim.lv_slide_out_right);
        animSlideOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isRemoving = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the stored index no longer fits the list, which can shrink through a list
                // swap or an earlier removal, the exception is swallowed so the redraw and flag
                // reset still run.
                try {
                    RunningAppExpandableListAdapter.this.childList.get(selectedGroup).remove(selectedChild);
                } catch (Exception e) {
                }
                notifyDataSetChanged();
                isRemoving = false;
            }
        });
        animFadeOut = AnimationUtils.loadAnimation(NCleaner.context, R.anim.abc_fade_out);
        animFadeOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isRemoving = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Kills each app still in the target group by package name, then empties the list
                // so the header count drops to zero and the quit-all link turns grey.
                for (RunningAppInfo item : RunningAppExpandableListAdapter.this.childList.get(targetGroup)) {
                    NCleaner.activityManager.killBackgroundProcesses(item.getPkgName());
                }
                RunningAppExpandableListAdapter.this.childList.get(targetGroup).clear();
                notifyDataSetChanged();
                // Scrolls the shared list view back to the top once the group has shrunk.
                RunningAppActivity.runningAppListView.setSelection(0);
                targetGroup = -1;
                isRemoving = false;
            }
        });
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childList.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public RunningAppInfo getChild(int groupPosition, int childPosition) {
        return childList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int i) {
        // Group ids are plain positions.
        return i;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Child ids are positions, which shift when a row is removed.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh header is inflated on every call and convertView is ignored, so the header's
        // listener and colours are always rebuilt from current state.
        convertView = NCleaner.inflater.inflate(R.layout.elv_group_running_app, parent, false);

        // layout
        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout);
        SizeUtils.setViewSize(layout, SizeUtils.HEIGHT, R.dimen.running_app_group_height);
        SizeUtils.setMarginsByResId(layout,
                R.dimen.app_margin, 0,
                R.dimen.running_app_right_margin, 0);

        // app group name
        TextView appGroupNameTextView = (TextView) convertView.findViewById(R.id.app_group_name);
        SizeUtils.setTextSize(appGroupNameTextView, R.dimen.running_app_group_text_size);
        // For a group named "Apps" with 3 children, the title reads "Apps (3)".
        appGroupNameTextView.setText(getGroup(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");

        // app all close
        TextView appAllCloseTextView = (TextView) convertView.findViewById(R.id.app_all_close);
        SizeUtils.setTextSize(appAllCloseTextView, R.dimen.running_app_group_text_size);

        // Before the first refresh, every header shows the calculating text. Afterwards group 2
        // gets an empty link, and the other groups get quit-all, which is greyed and has no
        // listener when the group is empty.
        if (isRefreshed) {
            if (groupPosition == 2) {
                appAllCloseTextView.setText("");
            } else {
                appAllCloseTextView.setText(NCleaner.context.getString(R.string.running_app_all_quit));
                if (getChildrenCount(groupPosition) == 0) {
                    appAllCloseTextView.setTextColor(NCleaner.colorGrayTextLight);
                } else {
                    appAllCloseTextView.setTextColor(NCleaner.colorGrayTextDark);
                    appAllCloseTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only records the group and redraws; the kills happen when the
                            // fade-out started from getChildView ends.
                            targetGroup = groupPosition;
                            notifyDataSetChanged();
                            RunningAppActivity.hasKillAction = true;
                        }
                    });

                }
            }
        } else {
            appAllCloseTextView.setText(NCleaner.context.getString(R.string.capacity_storage_info_calculating));
        }

        if (getChildrenCount(groupPosition) == 0) {
            appGroupNameTextView.setTextColor(NCleaner.colorGrayTextLight);
        } else {
            appGroupNameTextView.setTextColor(NCleaner.colorGrayTextDark);
        }

        setTextViewFontRecursive((ViewGroup) convertView, NCleaner.fontRobotoRegular);

        return convertView;
    }

    @SuppressLint("NewApi")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        final RunningAppInfo item = getChild(groupPosition, childPosition);
        AppViewHolder holder;
        // The row layout is reused through its tag. Sizes and margins are applied once at
        // inflation, while the per-item content below is set on every call.
        if (convertView == null) {
            convertView = NCleaner.inflater.inflate(R.layout.elv_item_running_app, null);
            holder = new AppViewHolder();

            // layout
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.app_content_list);
            SizeUtils.setViewSize(holder.layout, SizeUtils.HEIGHT, R.dimen.running_app_item_height);
            SizeUtils.setMarginsByResId(holder.layout,
                    R.dimen.app_margin, 0,
                    R.dimen.running_app_right_margin, 0);

            // main image
            holder.mainImg = (ImageView) convertView.findViewById(R.id.app_main_img);
            SizeUtils.setViewSize(holder.mainImg,
                    R.dimen.running_app_icon_size, R.dimen.running_app_icon_size);
            SizeUtils.setMarginsByResId(holder.mainImg,
                    0, 0, R.dimen.running_app_icon_right_margin, 0);
            holder.mainImg.setAdjustViewBounds(true);


            // label
            holder.label = (TextView) convertView.findViewById(R.id.app_label);
            SizeUtils.setTextSize(holder.label, R.dimen.running_app_label_font);
            SizeUtils.setViewSize(holder.label, SizeUtils.WIDTH, R.dimen.running_app_label_width);


            // memory
            holder.mem = (TextView) convertView.findViewById(R.id.running_app_mem);
            SizeUtils.setTextSize(holder.mem, R.dimen.running_app_mem_font);


            // kill btn
            holder.killBtn = (Button) convertView.findViewById(R.id.running_app_kill_btn);
            SizeUtils.setTextSize(holder.killBtn, R.dimen.running_app_group_text_size);
            SizeUtils.setViewSize(holder.killBtn, SizeUtils.HEIGHT, R.dimen.running_app_kill_btn_height);

            // kill btn margin
            SizeUtils.setMarginsByResId(holder.killBtn, R.dimen.running_app_kill_btn_left_margin, 0, 0, 0);
            holder.killBtn.setPadding(SizeUtils.getAdjPxSize(R.dimen.running_app_kill_btn_padding), 0,
                    SizeUtils.getAdjPxSize(R.dimen.running_app_kill_btn_padding), 0);
            // setOutlineProvider exists from API 21 on; a null provider gives the button no
            // outline and so no elevation shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.killBtn.setOutlineProvider(null);
            }

            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        // main img
        if (item.getLabel().equals("unknown")) {
            // Rows labelled "unknown" get the default icon. The first draw, and any redraw within
            // 1000 ms of the last one, fades it in from transparent over 1000 ms. Once that time
            // has passed, the icon is set directly so scrolling does not replay the fade.
            if (loadedUnknownPkgIcon.containsKey(item.getPkgName())
                    && System.currentTimeMillis() > loadedUnknownPkgIcon.get(item.getPkgName())) {
                // draw
                holder.mainImg.setImageDrawable(NCleaner.res.getDrawable(R.drawable.icon_android_default));
            } else {
                // first time
                loadedUnknownPkgIcon.put(item.getPkgName(), System.currentTimeMillis() + 1000);
                final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT),
                        NCleaner.res.getDrawable(R.drawable.icon_android_default)
                });
                holder.mainImg.setImageDrawable(td);
                td.startTransition(1000);
            }
            // Unknown apps show the package name as the label, with newlines replaced by spaces.
            holder.label.setText(item.getPkgName().replace("\n", " "));
        } else {
            // Known apps get their icon from ImageFetcher by package name.
            mImageFetcher.loadImage(ImageFetcher.TYPE_PKG_ICON,
                    item.getPkgName(),
                    holder.mainImg);
            holder.label.setText(item.getLabel().replace("\n", " "));
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mem.getLayoutParams();

        // Rows in group 2 get a settings button instead of quit, in line with the header that
        // offers no quit-all link for that group.
        if (groupPosition == 2) {
            holder.killBtn.setText(NCleaner.res.getString(R.string.setting));
            holder.killBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + item.getPkgName());
                    intent.setData(uri);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NCleaner.context.startActivity(intent);
                }
            });
        } else {
            holder.killBtn.setText(NCleaner.res.getString(R.string.running_app_quit));
            // Kept so the click slides out the whole row view, not just the button.
            final View tempView = convertView;
            holder.killBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A slide-out from an earlier click is still running, so its row is removed
                    // now. Otherwise the indices stored below would overwrite it and the end
                    // callback would remove only the new row. That removal can shift this row, so
                    // its index is looked up again below.
                    if (isRemoving) {
                        childList.get(selectedGroup)
                                .remove(selectedChild);
                        notifyDataSetChanged();
                        isRemoving = false;
                    }
                    // The process is killed at once; the animation only delays removing the row
                    // from the data.
                    NCleaner.activityManager.killBackgroundProcesses(item.getPkgName());
                    tempView.startAnimation(animSlideOut);
                    selectedGroup = groupPosition;
                    // indexOf matches by equals. A result of -1 makes the end callback's remove
                    // throw, which that callback swallows.
                    selectedChild = childList.get(groupPosition).indexOf(item);
                    RunningAppActivity.hasKillAction = true;
                    NClickSend.send("run.kill");
                }
            });
        }

        // The memory text is filled by ValueFetcher, which is passed the pid list's toString()
        // form.
        mValueFetcher.loadValue(ValueFetcher.TYPE_PROC_MEMORY, item.getPidList().toString(), holder.mem);

        // change font style
        setTextViewFontRecursive((ViewGroup) convertView, NCleaner.fontRobotoRegular);

        // Every row of the target group drawn during this redraw starts the shared fade-out; an
        // empty target list resets targetGroup to -1.
        if (targetGroup != -1 && groupPosition == targetGroup) {
            convertView.startAnimation(animFadeOut);
            if (childList.get(targetGroup).isEmpty()) {
                targetGroup = -1;
            }
        }
        return convertView;
    }

    /**
     * Depth-first walk that sets the typeface on every TextView, Buttons included since they
     * extend TextView, and descends into nested groups.
     */
    protected void setTextViewFontRecursive(ViewGroup root, Typeface typeface) {
        View child;
        for (int i = 0; i < root.getChildCount(); i++) {
            child = root.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (child instanceof ViewGroup) {
                setTextViewFontRecursive((ViewGroup) child, typeface);
            }
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are never selectable; interaction goes through their buttons only.
        return false;
    }

    /**
     * Replaces only the children and keeps groupList, so the new list needs an inner list for
     * every group. It also switches the headers from calculating mode to quit-all mode.
     */
    public void notifyDataSetChanged(ArrayList<ArrayList<RunningAppInfo>> runningAppList) {
        childList = runningAppList;
        isRefreshed = true;
        super.notifyDataSetChanged();
    }

    // Reads a process's memory usage in the background and shows it in the given view
    class GetMemoryTask extends AsyncTask<Integer, ArrayList<RunningAppInfo>, Long> {
        TextView runningAppMemTextView = null;

        public GetMemoryTask(TextView tv) {
            runningAppMemTextView = tv;
        }

        @Override
        protected Long doInBackground(Integer... pidArr) {
            int pid = pidArr[0];
            // The reading is multiplied by 1024 in long arithmetic, so 2048 becomes 2,097,152, and
            // is cached under the pid before being returned.
            memCache.put(pid, MemoryUtils.getProcessMemory(pid).getTotalPrivateDirty() * 1024L);
            return memCache.get(pid);
        }

        @Override
        protected void onPostExecute(Long mem) {
            // The app_mem string and a space are placed before the size text from
            // FileUtils.toReadableFileSize.
            runningAppMemTextView.setText(String.format(
                    NCleaner.res.getString(R.string.app_mem) + " " + FileUtils.toReadableFileSize(mem, 1, true)));
        }

    }
}
