/*
 * Binds a list of FileChild entries to rows that show a thumbnail or icon, the title, the
 * formatted size and a checkbox. getView reuses rows through a ViewHolder kept in the view tag.
 * When an entry has no ready drawable, the shared ThumbImage fetches a thumbnail, with the fetch
 * type picked by isVideo and isMusic. The checkbox toggles the FileChild itself, reports the new
 * state to an optional SizeCheckListener set through setOnCheckListener, then redraws the list.
 * The adapter reads the ArrayList it was given directly, so changes to that list appear after
 * notifyDataSetChanged.
 */
package com.naver.android.ncleaner.ui.storage;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.FileChild;
import com.naver.android.ncleaner.data.SizeCheckListener;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.SystemUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;

import java.util.ArrayList;

public class FilelistAdapter extends BaseAdapter {

    /**
     * Optional listener. While it is null, checkbox touches go on to normal handling, and a click
     * toggles only the child.
     */
    SizeCheckListener checkListener = null;
    private ArrayList<FileChild> mList = null;
    public final Activity context;
    /**
     * Thumbnail loader shared by every row. Its target size is a square equal to the row content
     * height, so loaded thumbnails fit the image slot.
     */
    ThumbImage mImageLoad;

    public FilelistAdapter(Activity context, ArrayList<FileChild> list) {
        this.context = context;
        this.mList = list;
        // Uses the application-wide NCleaner.context rather than the activity passed in; width and
        // height both come from the same dimension resource.
        mImageLoad = new ThumbImage(NCleaner.context, SizeUtils
                .getAdjPxSize(R.dimen.filelist_capacity_content_height),
                SizeUtils
                        .getAdjPxSize(R.dimen.filelist_capacity_content_height));
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        // Positions double as IDs, so an ID follows the position and not the entry when mList
        // changes.
        return position;
    }

    /**
     * Decides by MIME type prefix. The type map's answer, e.g. "video/mp4" for "mp4", is cut at
     * the slash and compared with "video". Only when the map knows no type for the extension does
     * SystemUtils.isVideoExt decide, so extensions missing from the platform table can still count
     * as video.
     */
    public static boolean isVideo(String ext) {
        boolean isRet = false;
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext);
        if (mimeType == null) {
            if (SystemUtils.isVideoExt(ext)) {
                isRet = true;
            }
        } else {
            String type = mimeType.substring(0, mimeType.indexOf('/'));
            if (type.equals("video")) {
                isRet = true;
            }
        }
        return isRet;
    }

    /**
     * Same prefix test as isVideo, against "audio", but with no fallback: an extension the MIME
     * map does not know is never treated as music.
     */
    public static boolean isMusic(String ext) {
        boolean isRet = false;
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext);
        if (mimeType != null) {
            String type = mimeType.substring(0, mimeType.indexOf('/'));
            if (type.equals("audio")) {
                isRet = true;
            }
        }
        return isRet;
    }

    /**
     * Builds or recycles the row for mList[position]. Sizes, margins and fonts are applied only
     * when a view is newly inflated. Everything that depends on the child is rebound on every
     * call, because a recycled view still carries the previous row's state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileChild child = mList.get(position);
        ViewHolder holder;

        // New row: inflate it, look up the child views once, scale them to the dimension resources
        // and cache them in a ViewHolder stored as the view's tag.
        if (convertView == null) {
            convertView = NCleaner.inflater.inflate(R.layout.lv_item_large_file_detail, null);
            holder = new ViewHolder();

            holder.imageFrame = (FrameLayout) convertView
                    .findViewById(R.id.image_frame);
            SizeUtils
                    .setViewSize(
                            holder.imageFrame,
                            R.dimen.filelist_capacity_content_height,
                            R.dimen.filelist_capacity_content_height);
            SizeUtils
                    .setMarginsByResId(holder.imageFrame, 0, 0, R.dimen.image_capacity_icon_margin_right, 0);

            holder.image = (ImageView) convertView
                    .findViewById(R.id.child_image);
            SizeUtils
                    .setViewSize(
                            holder.image,
                            R.dimen.filelist_capacity_content_height,
                            R.dimen.filelist_capacity_content_height);

            holder.videoImage = (ImageView) convertView
                    .findViewById(R.id.video_image);
            SizeUtils
                    .setViewSize(
                            holder.videoImage,
                            R.dimen.capacity_video_image,
                            R.dimen.capacity_video_image);

            holder.title = (TextView) convertView
                    .findViewById(R.id.child_title);
            holder.title.setTypeface(NCleaner.fontRobotoLight);
            SizeUtils
                    .setTextSize(holder.title,
                            R.dimen.capacity_large_title_text_size);

            holder.capacity = (TextView) convertView
                    .findViewById(R.id.child_capacity);
            holder.capacity.setTypeface(NCleaner.fontRobotoLight);
            SizeUtils
                    .setTextSize(holder.capacity,
                            R.dimen.capacity_large_capacity_text_size);

            SizeUtils.setMarginsByResId(holder.capacity, 0, 0, R.dimen.btn_capacity_checkbox_right_margin, 0);
            holder.chBox = (CheckBox) convertView.findViewById(R.id.child_chBox);
            SizeUtils.setViewSize(holder.chBox, R.dimen.btn_capacity_width_checkbox2, R.dimen.btn_capacity_width_checkbox2);

            // content
            holder.content = (LinearLayout) convertView.findViewById(R.id.content);
            SizeUtils.getAdjPxSize(R.dimen.btn_capacity_checkbox_margin);
            holder.content.setPadding(0, 0, 0, 0);
            SizeUtils.setViewSize(holder.content, SizeUtils.HEIGHT, R.dimen.filelist_capacity_content_height);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(child.getTitle());
        long size = child.getCapacity();
        // Zero or negative sizes show an empty label instead of a formatted size.
        if (size > 0) {
            holder.capacity.setText(FileUtils.getFileSizeStringWithUnit(size));
        } else {
            holder.capacity.setText("");
        }

        Drawable drawableImg = child.getDrawable();
        // No ready drawable, so a thumbnail is loaded into the image view. The image size is reset
        // here because the drawable branch below shrinks it to the etc dimension, and a recycled
        // row may come from that branch.
        if (drawableImg == null) {
            SizeUtils
                    .setViewSize(
                            holder.image,
                            R.dimen.filelist_capacity_content_height,
                            R.dimen.filelist_capacity_content_height);
            holder.imageFrame.setBackgroundColor(0xfff0f0f0);
            // The ImageFetcher type is chosen by extension. Video rows also show the overlay icon;
            // music and all other files hide it.
            if (isVideo(child.getExt())) {
                holder.videoImage.setVisibility(View.VISIBLE);
                mImageLoad.loadImage(ImageFetcher.TYPE_THUMB_VIDEO,
                        child.getPath(), holder.image);
            } else if (isMusic(child.getExt())) {
                holder.videoImage.setVisibility(View.INVISIBLE);
                mImageLoad.loadImage(ImageFetcher.TYPE_THUMB_MUSIC,
                        child.getPath(), holder.image);
            } else {
                holder.videoImage.setVisibility(View.INVISIBLE);
                mImageLoad.loadImage(ImageFetcher.TYPE_FILE, child.getPath(),
                        holder.image);
            }
        } else {
            // With a drawable, the frame gets a colour whose alpha byte is 00, so no background
            // shows. The icon is drawn at the smaller etc size.
            holder.imageFrame.setBackgroundColor(0x00e5e5e5);
            holder.videoImage.setVisibility(View.INVISIBLE);
            holder.image.setImageDrawable(drawableImg);
            SizeUtils
                    .setViewSize(
                            holder.image,
                            R.dimen.filelist_capacity_content_etc_height,
                            R.dimen.filelist_capacity_content_etc_height);
        }

        holder.chBox.setChecked(child.getChecked());
        // Listeners are replaced on every bind so they refer to this position's child. If
        // checkListener.onTouch returns true the touch is consumed, so the click handler below and
        // its toggle do not run.
        holder.chBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (checkListener != null) {
                    return checkListener.onTouch();
                }
                return false;
            }
        });

        holder.chBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle first so modifySize receives the new checked state. notifyDataSetChanged
                // then redraws the rows, which updates the capacity text colour.
                child.toggle();
                if (checkListener != null) {
                    checkListener.modifySize(child.getChecked());
                }
                notifyDataSetChanged();
            }
        });

        // Checked rows show the size in the darker colour and unchecked rows in the lighter grey.
        // Both cases are set because the row may be recycled.
        if (child.getChecked()) {
            holder.capacity.setTextColor(0xff424242);
        } else {
            holder.capacity.setTextColor(0xffacacac);
        }

        return convertView;
    }

    /**
     * View holder for the views we need access to
     */
    public class ViewHolder {
        FrameLayout imageFrame;
        ImageView image;
        ImageView videoImage;
        TextView title;
        TextView capacity;
        CheckBox chBox;
        LinearLayout content;
    }

    /**
     * Replaces any earlier listener; passing null detaches it.
     */
    public void setOnCheckListener(SizeCheckListener listener) {
        this.checkListener = listener;
    }
}
