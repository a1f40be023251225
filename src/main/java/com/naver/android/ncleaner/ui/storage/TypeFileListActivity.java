/*
 * Shows the files of one category (picture, video, music, document or other) taken from the shared
 * CapacityFragment.groupList, and lets the user check, sort, open, share or delete them. onCreate
 * must finish before anything else works: it reads the intent extras and binds mList, the adapter
 * and the list view in getIntentData, sorts mList in initSpinner, then calls calculateSize to set
 * the totals, the select-all box and the bottom bar. Deletion runs on a background thread that
 * posts row animations and list removals to mHandler, and it coordinates with the back path
 * through the volatile flags bThreading and bThreadingQuit. Check states present when the screen
 * opened are recorded in arrCheckOpenState and put back on exit, so leaving discards check changes
 * made here.
 */
package com.naver.android.ncleaner.ui.storage;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.CategoryChild;
import com.naver.android.ncleaner.data.FileChild;
import com.naver.android.ncleaner.data.SizeCheckListener;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.ui.storage.SpinnerButton.ListClickListener;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.SystemUtils;
import com.naver.android.ncleaner.util.ViewUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.nhn.android.navernotice.NClickSend;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TypeFileListActivity extends NCleanerActivity implements SizeCheckListener {
    /**
     * Category codes read from the "category" extra; they pick the action bar title, the NClick
     * prefix, the MediaStore table and the share MIME type, and any value other than 0 to 3 is
     * handled like ETC.
     */
    final static public int PICTURE = 0;
    final static public int VIDEO = 1;
    final static public int MUSIC = 2;
    final static public int DOC = 3;
    final static public int ETC = 4;

    SpinnerButton spinnerBtn;
    FilelistAdapter adapter = null;
    /**
     * File list of the shown category, bound to the adapter; sorting, checking and size totals all
     * work on this list in place.
     */
    ArrayList<FileChild> mList;
    ListView fileListView;
    CheckBox mChkall;
    int mCategory;
    TextView totalCapacityTextView;
    /**
     * Sum of all file capacities in mList, recomputed by getIntentData and by each calculateSize
     * call.
     */
    long mTotal;
    /**
     * True while the delete thread runs; backActivity polls it, onTouch returns it, and the delete
     * button ignores clicks while it is set.
     */
    volatile boolean bThreading;
    /**
     * Set by backActivity to ask a running delete thread to stop at its next check; reset to false
     * only in onCreate.
     */
    volatile boolean bThreadingQuit;
    /**
     * Handler created on the UI thread; the delete thread uses it for every view and list change.
     */
    Handler mHandler = new Handler();
    /**
     * Files that were already checked when the screen opened; backActivity re-checks exactly
     * these.
     */
    ArrayList<FileChild> arrCheckOpenState;
    long capacity;
    TextView txtCapacity;
    Button btnDelete;
    LinearLayout bottomLayout;
    LinearLayout content;
    /**
     * Index into CapacityFragment.groupList from the "group" extra, used to find the category's
     * file list.
     */
    int mGroup;
    TextView btnOk;
    ImageButton rightBtn;

    @Override
    public void onBackPressed() {
        backActivity();
    }

    /**
     * Sets the quit flag, then blocks in 100 ms steps until the delete thread clears bThreading,
     * so no removal is still being made when checks are restored. It then unchecks every file and
     * re-checks only the files recorded at open, which undoes any check changes before the
     * activity finishes.
     */
    private void backActivity() {
        bThreadingQuit = true;
        while (bThreading) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }
        for (FileChild e : mList) {
            e.setChecked(false);
        }

        for (FileChild e : arrCheckOpenState) {
            e.setChecked(true);
        }

        sendNClickData("back");
        finish();
    }

    /**
     * 카테고리별 NClick 코드를 붙여 전송
     */
    private void sendNClickData(String nclick) {
        String sendData;

        switch (mCategory) {
        case PICTURE:
            sendData = "spc";
            break;

        case VIDEO:
            sendData = "svo";
            break;

        case MUSIC:
            sendData = "smc";
            break;

        case DOC:
            sendData = "sdc";
            break;

        case ETC:
        default:
            sendData = "sec";
            break;

        }

        NClickSend.send(sendData + "." + nclick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_large_file_detail);

        // Every later step reads this shared list, so without it the activity closes before any
        // view is bound.
        if (CapacityFragment.groupList == null) {
            finish();
            return;
        }

        // The flags are fields of this instance, but they are reset here so a new screen never
        // starts in a quitting or busy state.
        bThreadingQuit = false;
        bThreading = false;
        arrCheckOpenState = new ArrayList<FileChild>();
        content = (LinearLayout) findViewById(R.id.sortingtitle);
        int padding = SizeUtils.getAdjPxSize(R.dimen.btn_capacity_checkbox_margin);
        content.setPadding(padding, 0, 0, 0);
        SizeUtils.setViewSize(content, SizeUtils.HEIGHT, R.dimen.large_file_list_top_layout_height);
        // Must run after arrCheckOpenState exists, because it records the initially checked files
        // into it, and before initSpinner, which sorts the mList it assigns.
        getIntentData();
        initSpinner();
        mChkall = (CheckBox) findViewById(R.id.group_chBox);
        SizeUtils.setViewSize(mChkall, R.dimen.btn_capacity_width_checkbox2, R.dimen.btn_capacity_width_checkbox2);
        // Applies the box's new state to every file in mList, then recomputes the selected size
        // and redraws the rows.
        mChkall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                /* 클릭 시 차일드 전체 체크 or 언체크 */
                boolean isCheck = mChkall.isChecked();

                if (isCheck) {
                    sendNClickData("chklist");
                } else {
                    sendNClickData("unchklist");
                }

                for (FileChild child : mList) {
                    child.setChecked(isCheck);
                }
                calculateSize(false);

                adapter.notifyDataSetChanged();
            }
        });

        txtCapacity = (TextView) findViewById(R.id.selectCapacity);
        txtCapacity.setTypeface(NCleaner.fontRobotoLight);
        SizeUtils.setTextSize(txtCapacity, R.dimen.capacity_large_capacity_text_size);

        /* 하단 삭제 버튼 영역 */
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        SizeUtils.setViewSize(bottomLayout, SizeUtils.HEIGHT, R.dimen.bottom_layout_height);

        btnDelete = (Button) findViewById(R.id.btn_delete);
        SizeUtils.setTextSize(btnDelete, R.dimen.round_btn_text_size);
        SizeUtils.setViewSize(btnDelete, R.dimen.round_btn_width, R.dimen.round_btn_height);
        GradientDrawable btnDeleteBackground = (GradientDrawable) btnDelete.getBackground();
        btnDeleteBackground.setCornerRadius(SizeUtils.getAdjPxSize(R.dimen.round_btn_corner));
        // The thread is only built here; it starts from the dialog's delete button, and nothing
        // runs if nothing is selected.
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second click during a running deletion is dropped, so two threads never remove
                // from the same list.
                if (bThreading) {
                    return;
                }

                final Thread deleteThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is raised inside the thread, after the dialog confirm, and the
                        // quit check right after it stops deletion if back was already pressed.
                        bThreading = true;
                        if (bThreadingQuit) {
                            bThreading = false;
                            return;
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                /* 삭제하는 중엔 전체 선택 클릭 비활성화 */
                                mChkall.setClickable(false);
                            }
                        });

                        // The thread works on the LARGE_FILE_LIST group's child for this category
                        // and reads its list size once into size, which is then adjusted by hand
                        // as items are removed.
                        final CategoryChild cateChild = (CategoryChild) CapacityFragment.groupList.get(CapacityFragment.LARGE_FILE_LIST).getChildItem(mCategory);
                        int size = cateChild.getFileList().size();

                        // One slide-out animation of 200 ms is shared by every removed row, and
                        // its duration also sets the delay before each removal.
                        final Animation anim = AnimationUtils.loadAnimation(TypeFileListActivity.this,
                                android.R.anim.slide_out_right);
                        anim.setDuration(200);

                        /* 리스트 사이즈 변화를 고려하여 i와 size값을 서로 증감한다. */
                        for (int i = 0; i < size; i++) {
                            // A final copy of the index, so the posted runnables animate and
                            // remove the row that was current when the file was deleted.
                            final int tempI = i;
                            final FileChild fileChild = cateChild.getFileList().get(tempI);
                            if (fileChild.getChecked()) {
                                boolean bDelete = false;

                                final File file = new File(fileChild.getPath());

                                /* 안드로이드 4.3 이상에서는 MediaProvider를 이용하여 삭제 */
                                if (file.isFile()) {
                                    // On API 18 and above the content provider call is counted as
                                    // a deletion without checking any result; below that only a
                                    // true return from File.delete counts.
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        CapacityFragment.MediaFileFunctions.deleteViaContentProvider(getApplicationContext(),
                                                file.getPath());
                                        bDelete = true;
                                    } else {
                                        if (file.delete()) {
                                            bDelete = true;
                                        }
                                    }
                                }

                                if (bDelete) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Animates the row only if it is on screen: with first
                                            // visible 5, last visible 12 and tempI 7, diff is 2
                                            // and child 2 slides out, while tempI 3 gives diff -2
                                            // and no row is animated.
                                            int firstPosition = fileListView.getFirstVisiblePosition();
                                            int lastPosition = fileListView.getLastVisiblePosition();
                                            int diff = tempI - firstPosition;
                                            if (diff >= 0 && diff <= lastPosition - firstPosition) {
                                                View tempView = fileListView.getChildAt(tempI - firstPosition);
                                                if (tempView != null) {
                                                    tempView.startAnimation(anim);
                                                }
                                            }
                                        }
                                    });

                                    // Removal waits for the slide to finish; it runs on the UI
                                    // thread so the adapter and the list change together, and the
                                    // selected size and totals are recomputed after each file.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cateChild.removeCategoryItem(tempI);
                                            adapter.notifyDataSetChanged();
                                            calculateSize(false);
                                        }
                                    }, anim.getDuration());

                                    // The sleep (300 ms) is longer than the removal delay (200
                                    // ms), but a busy UI thread may run the posted
                                    // removeCategoryItem later. The next index is read only once
                                    // the list has shrunk; otherwise the same file could be read
                                    // twice or one could be skipped.
                                    try {
                                        Thread.sleep(300);
                                        // Waits until the list is shorter than the snapshot size,
                                        // which means the posted removal has run; a back press
                                        // breaks the wait through bThreadingQuit.
                                        while (cateChild.getFileList().size() >= size && !bThreadingQuit) {
                                            Thread.sleep(100);
                                        }
                                    } catch (InterruptedException e2) {

                                    }

                                    // On quit the thread returns at once and clears bThreading so
                                    // backActivity's wait loop can finish.
                                    if (bThreadingQuit) {
                                        bThreading = false;
                                        return;
                                    }

                                    // The next file has moved down into slot i, so i steps back
                                    // and size shrinks: with size 5 and a deletion at i 1, the
                                    // loop continues at i 1 with size 4 and reads the file that
                                    // was at index 2.
                                    i -= 1;
                                    size -= 1;
                                }
                            }
                        }

                        /* 삭제가 완료되면 handler를 통해 ui작업 수행 */
                        // bThreading is cleared here, not in the runnable, so that a back press
                        // waiting on the UI thread is not left waiting for it.
                        bThreading = false;
                        // Runs once after the loop, after every posted removal for this pass has
                        // been observed, to reset the parent group's check and re-enable
                        // select-all.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                /* 대용량 파일의 그룹화 리스트에서의 상태 변경 */
                                CapacityFragment.groupList.get(CapacityFragment.LARGE_FILE_LIST).setChecked(false);
                                mChkall.setChecked(false); // 대용량 디테일 리스트에서의 상태 변경
                                mChkall.setClickable(true); // 전체 선택 클릭 활성화

                            }
                        });
                    }
                });

                // This lookup uses the same group and category as the thread, so the dialog
                // describes the files the thread will delete.
                final CategoryChild cateChild = (CategoryChild) CapacityFragment.groupList.get(CapacityFragment.LARGE_FILE_LIST).getChildItem(mCategory);

                if (cateChild == null) {
                    return;
                }

                sendNClickData("dellist");

                // 선택된 용량이 있을 때만 다이얼로그에 표시할 정보를 수집
                if (cateChild.getSelectCapacity() > 0) {
                    /* 사용자가 delete 버튼 클릭 시 다이얼로그의 팝업, delete 클릭 시 쓰레드 활성화 */

                    int size = cateChild.getFileList().size();

                    int count = 0;
                    long bigCapacity = 0;
                    FileChild largestChild = null;
                    // One pass counts the checked files and keeps the largest; the strict
                    // comparison keeps the first of several equally large files.
                    for (int i = 0; i < size; i++) {
                        FileChild child = cateChild.getFileList().get(i);
                        if (child.getChecked()) {
                            if (bigCapacity < child.getCapacity()) {
                                bigCapacity = child.getCapacity();
                                largestChild = child;
                            }
                            count++;
                        }
                    }

                    // Thumbnail loader sized to the dialog image, used only when the largest file
                    // has no drawable of its own.
                    ThumbImage imageLoad = new ThumbImage(NCleaner.context,
                            SizeUtils.getAdjPxSize(R.dimen.storage_dialog_image_size),
                            SizeUtils.getAdjPxSize(R.dimen.storage_dialog_image_size));

                    View innerView = getLayoutInflater().inflate(R.layout.dialog_storage, null);
                    final Dialog dialog = new Dialog(TypeFileListActivity.this, R.style.AlertDialogCustom);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(innerView);

                    FrameLayout imageFrame = (FrameLayout) innerView.findViewById(R.id.image_frame);
                    SizeUtils.setMarginsByResId(imageFrame, 0, R.dimen.dialog_top_padding, 0, 0);
                    SizeUtils.setViewSize(imageFrame, R.dimen.storage_dialog_image_size, R.dimen.storage_dialog_image_size);
                    ImageView image = (ImageView) innerView.findViewById(R.id.child_image);
                    SizeUtils.setViewSize(image, R.dimen.storage_dialog_image_size, R.dimen.storage_dialog_image_size);
                    ImageView videoImage = (ImageView) innerView.findViewById(R.id.video_image);
                    SizeUtils.setViewSize(videoImage, R.dimen.capacity_video_image, R.dimen.capacity_video_image);

                    TextView textView = (TextView) innerView.findViewById(R.id.textView);
                    SizeUtils.setTextSize(textView, R.dimen.storage_dialog_text_size);
                    textView.setTypeface(NCleaner.fontRobotoRegular);
                    textView.setPadding(SizeUtils.getAdjPxSize(R.dimen.storage_dialog_padding),
                            SizeUtils.getAdjPxSize(R.dimen.dialog_padding),
                            SizeUtils.getAdjPxSize(R.dimen.storage_dialog_padding), 0);

                    LinearLayout linearLayout = (LinearLayout) innerView.findViewById(R.id.btn_linear);
                    SizeUtils.setMarginsByResId(linearLayout, 0, R.dimen.dialog_padding, 0, 0);

                    videoImage.setVisibility(View.INVISIBLE);

                    // A file without a drawable gets a loaded thumbnail chosen by extension, with
                    // the play overlay shown for video; a file with a drawable shows it at the
                    // smaller inner size on a transparent frame.
                    if (largestChild.getDrawable() == null) {
                        if (FilelistAdapter.isVideo(largestChild.getExt())) {
                            videoImage.setVisibility(View.VISIBLE);
                            imageLoad.loadImage(ImageFetcher.TYPE_THUMB_VIDEO, largestChild.getPath(), image);
                        } else if (FilelistAdapter.isMusic(largestChild.getExt())) {
                            imageLoad.loadImage(ImageFetcher.TYPE_THUMB_MUSIC, largestChild.getPath(), image);
                        } else {
                            imageLoad.loadImage(ImageFetcher.TYPE_FILE, largestChild.getPath(), image);
                        }
                    } else {
                        imageFrame.setBackgroundColor(Color.TRANSPARENT);
                        SizeUtils.setViewSize(image, R.dimen.storage_dialog_inner_size, R.dimen.storage_dialog_inner_size);
                        image.setImageDrawable(largestChild.getDrawable());
                    }

                    // count now holds the other checked files: with 3 checked, count becomes 2 and
                    // the second message gets the shortened title and 2, while 1 checked gives 0
                    // and the single-file message.
                    count -= 1;

                    // Shortens the largest file's title to 20 characters with a middle ellipsis
                    // before it goes into the message.
                    String ellipsizeText = ellipsize(largestChild.getTitle(), 20);

                    String msgFormat;
                    if (count == 0) {
                        msgFormat = getString(R.string.capacity_large_file_delete_msg1);
                        textView.setText(String.format(msgFormat, ellipsizeText));
                    } else {
                        msgFormat = getString(R.string.capacity_large_file_delete_msg2);
                        textView.setText(String.format(msgFormat, ellipsizeText, count));
                    }

                    Button btnDialogDelete = (Button) innerView.findViewById(R.id.btn_delete);
                    btnDialogDelete.setText(getString(R.string.capacity_large_file_delete_btn));
                    btnDialogDelete.setTypeface(NCleaner.fontRobotoRegular);
                    SizeUtils.setViewSize(btnDialogDelete, SizeUtils.HEIGHT, R.dimen.storage_dialog_btn_height);
                    SizeUtils.setTextSize(btnDialogDelete, R.dimen.game_text_dialog);
                    // Starts the prepared thread and closes the dialog; each delete click builds a
                    // new thread, so a thread is started at most once.
                    btnDialogDelete.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendNClickData("layeryes");
                            deleteThread.start();
                            dialog.dismiss();
                        }
                    });

                    Button btnDialogNo = (Button) innerView.findViewById(R.id.btn_not);
                    btnDialogNo.setText(getString(R.string.capacity_no));
                    btnDialogNo.setTypeface(NCleaner.fontRobotoRegular);
                    SizeUtils.setViewSize(btnDialogNo, SizeUtils.HEIGHT, R.dimen.storage_dialog_btn_height);
                    SizeUtils.setTextSize(btnDialogNo, R.dimen.game_text_dialog);
                    btnDialogNo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendNClickData("layerno");
                            dialog.dismiss();
                        }
                    });

                    // Fixes the dialog width to the scaled dimension; the transparent window
                    // background lets the layout's own shape show.
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.width = SizeUtils.getAdjPxSize(R.dimen.dialog_width);
                    dialog.getWindow().setAttributes(params);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
            }
        });

        // 상단 공유 리스너
        super.setActionBarRightBtnOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendNClickData("share");
                Uri uri;

                int size = mList.size();
                ArrayList<Parcelable> sendList = new ArrayList<Parcelable>();

                for (int i = 0; i < size; i++) {
                    if (mList.get(i).getChecked()) {
                        uri = null;
                        switch (mCategory) {
                        case PICTURE: {
                            uri = getContentUri(TypeFileListActivity.this, new File(mList.get(i).getPath()), mCategory);
                            break;
                        }

                        case VIDEO: {
                            uri = getContentUri(TypeFileListActivity.this, new File(mList.get(i).getPath()), mCategory);
                            break;
                        }

                        case MUSIC: {
                            uri = getContentUri(TypeFileListActivity.this, new File(mList.get(i).getPath()), mCategory);
                            break;
                        }

                        default: {
                            uri = Uri.fromFile(new File(mList.get(i).getPath()));
                            break;
                        }

                        }

                        if (uri != null) {
                            sendList.add(uri);
                        }
                    }
                }

                int count = sendList.size();

                if (count > 0) {
                    Intent shareIntent = new Intent();

                    // One file is sent as a single stream with ACTION_SEND; two or more go as a
                    // list with ACTION_SEND_MULTIPLE.
                    if (count == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, sendList.get(0));
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, sendList);
                    }

                    String type;
                    // The MIME type is chosen per category, and DOC and ETC share the wildcard
                    // type.
                    switch (mCategory) {
                    case PICTURE:
                        type = "image/*";
                        break;

                    case VIDEO:
                        type = "video/*";
                        break;

                    case MUSIC:
                        type = "audio/*";
                        break;

                    default:
                        type = "*/*";
                        break;
                    }

                    shareIntent.setType(type);
                    // Nothing is sent when no checked file produced a URI.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.capacity_large_file_share)));
                }
            }

        });

        rightBtn = (ImageButton) findViewById(R.id.rightBtn);
        calculateSize(true);
    }

    /**
     * Looks the path up in the MediaStore table for the given category and builds a content URI
     * from its _ID, so a picture with id 42 becomes the images URI followed by /42. If there is no
     * row but the file exists, a row with only the DATA path is inserted and the returned URI is
     * used. For other modes no query is made and the result is null.
     */
    private Uri getContentUri(Context context, File target, int mode) {
        Uri uri = null;
        String filePath = target.getAbsolutePath();
        Cursor cursor = null;

        switch (mode) {
        case PICTURE: {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID },
                    MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { filePath }, null);
            break;
        }

        case VIDEO: {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Video.Media.DATA + "=? ", new String[] { filePath }, null);
            break;
        }

        case MUSIC: {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID },
                    MediaStore.Audio.Media.DATA + "=? ", new String[] { filePath }, null);
            break;
        }

        default:
            break;
        }

        if (cursor != null && cursor.moveToFirst()) {
            // The _ID column has the same name in all three MediaStore tables, so one lookup
            // serves every mode.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = null;
            switch (mode) {
            case PICTURE: {
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            }

            case VIDEO: {
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            }

            case MUSIC: {
                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            }

            default:
                break;
            }

            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else if (target.exists()) {
            ContentValues values = new ContentValues();

            switch (mode) {
            case PICTURE: {
                values.put(MediaStore.Images.Media.DATA, filePath);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                break;
            }

            case VIDEO: {
                values.put(MediaStore.Video.Media.DATA, filePath);
                uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                break;
            }

            case MUSIC: {
                values.put(MediaStore.Audio.Media.DATA, filePath);
                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                break;
            }

            default:
                break;
            }
        }

        // The cursor is closed after both branches, because the lookup and insert paths both run
        // while it is open.
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    /**
     * Keeps the start and end of a long title around "...": a 30-character text with max 20 leaves
     * 17 characters, split 9 in front and 8 behind, giving 20 in all. An even remainder splits
     * equally. Null text, or text no longer than max, is returned unchanged.
     */
    private String ellipsize(String text, int max) {
        String ellip = "...";
        int viewTextLength = 0;

        if (text != null && text.length() > max && text.length() >= ellip.length()) {
            int length = text.length();

            int frontLength;
            int backLength;

            viewTextLength = max - ellip.length();

            if (viewTextLength % 2 == 0) {
                frontLength = viewTextLength / 2;
                backLength = frontLength;
            } else {
                frontLength = viewTextLength / 2 + 1;
                backLength = viewTextLength / 2;
            }

            String tempString = text.substring(0, frontLength);
            tempString += ellip;
            tempString += text.substring(length - backLength, length);
            text = tempString;
        }

        return text;
    }

    /**
     * Reads the category and group extras, sets the title and share icon, binds the file list and
     * adapter, and computes the first total and the record of open-time checks.
     */
    private void getIntentData() {
        mList = new ArrayList<FileChild>();
        fileListView = (ListView) findViewById(R.id.filelistview);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        mCategory = bundle.getInt("category");
        mGroup = bundle.getInt("group");

        switch (mCategory) {
        case PICTURE:
            super.setActionBar(-1, R.string.filelist_pic, R.drawable.btn_share_selector);
            break;

        case VIDEO:
            super.setActionBar(-1, R.string.filelist_mov, R.drawable.btn_share_selector);
            break;

        case MUSIC:
            super.setActionBar(-1, R.string.filelist_mus, R.drawable.btn_share_selector);
            break;

        case DOC:
            super.setActionBar(-1, R.string.filelist_doc, R.drawable.btn_share_selector);
            break;

        default:
            super.setActionBar(-1, R.string.filelist_etc, R.drawable.btn_share_selector);
            break;
        }

        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backActivity();
            }
        });

        // mList is replaced by the category child's getFileList() result, so the empty list
        // created at the top of this method is discarded.
        mList = ((CategoryChild) CapacityFragment.groupList.get(mGroup).getChildItem(mCategory)).getFileList();
        // 전체의 크기
        mTotal = 0;
        // One pass sums all capacities for the header total and records each already-checked file
        // for restoration on back.
        for (FileChild child : mList) {
            mTotal += child.getCapacity();
            if (child.getChecked()) {
                arrCheckOpenState.add(child);
            }
        }

        totalCapacityTextView = (TextView) findViewById(R.id.totalCapacity);
        totalCapacityTextView.setText("(" + FileUtils.getFileSizeStringWithUnit(mTotal) + ")");
        totalCapacityTextView.setTypeface(NCleaner.fontRobotoLight);
        SizeUtils.setTextSize(totalCapacityTextView, R.dimen.capacity_large_capacity_text_size);
        SizeUtils.setMarginsByResId(totalCapacityTextView, R.dimen.capacity_left_diff, 0, R.dimen.btn_capacity_checkbox_right_margin, 0);

        adapter = new FilelistAdapter(this, mList);
        // This activity is the adapter's SizeCheckListener, so modifySize and onTouch are the
        // callbacks it receives.
        adapter.setOnCheckListener(this);
        fileListView.setAdapter(adapter);
        ViewUtils.disableOverscrollMode(fileListView);

        // Opens the tapped file with ACTION_VIEW, using the MIME type for its extension. A file
        // with no known type is opened only if it has a video extension, as "video/" plus the
        // extension. If no app handles the intent, the tap does nothing.
        fileListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileChild child = mList.get(position);
                // get a URI for the File
                Uri uri = Uri.fromFile(new File(child.getPath()));
                if (uri == null) {
                    return;
                }

                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(child.getExt());
                if (mime != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, mime);
                        startActivity(intent);
                    } catch (ActivityNotFoundException nfe) {
                    }
                } else {
                    if (SystemUtils.isVideoExt(child.getExt())) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "video/" + child.getExt());
                            startActivity(intent);
                        } catch (ActivityNotFoundException nfe) {
                        }
                    }
                }
            }
        });
    }

    /**
     * The three entries are added in the order name, size, type, which must match positions 0 to 2
     * in the click handler below.
     */
    private void initSpinner() {
        spinnerBtn = (SpinnerButton) findViewById(R.id.sortSpinner);
        spinnerBtn.setTypeface(NCleaner.fontRobotoRegular);
        int padding = SizeUtils.getAdjPxSize(R.dimen.spinner_left_padding);
        spinnerBtn.setPadding(padding, 0, 0, 0);
        spinnerBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.getAdjPxSize(R.dimen.spinner_text_size));

        SizeUtils.setViewSize(spinnerBtn, R.dimen.spinner_view_width, R.dimen.spinner_view_height);
        spinnerBtn.addList(getString(R.string.filelist_filter_name));
        spinnerBtn.addList(getString(R.string.filelist_filter_size));
        spinnerBtn.addList(getString(R.string.filelist_filter_type));

        spinnerBtn.setOnListClickListener(new ListClickListener() {
            @Override
            public void onClickItem(int position) {
                switch (position) {
                case 0:
                    Collections.sort(mList, new ByName());
                    break;

                case 1:
                    Collections.sort(mList, new BySize());
                    break;

                case 2:
                    Collections.sort(mList, new ByExt());
                    break;

                default:
                    break;
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Sorts the list by name before it is first shown, so the initial order matches the
        // spinner's first entry.
        Collections.sort(mList, new ByName());
    }

    /**
     * Compares titles with String.compareTo, which orders by UTF-16 code units, so uppercase
     * titles sort before lowercase ones.
     */
    class ByName implements Comparator<FileChild> {
        @Override
        public int compare(FileChild file, FileChild file2) {
            return file.getTitle().compareTo(file2.getTitle());
        }
    }

    /**
     * Compares extensions with the same case-sensitive order as ByName.
     */
    class ByExt implements Comparator<FileChild> {
        @Override
        public int compare(FileChild file, FileChild file2) {
            return file.getExt().compareTo(file2.getExt());
        }
    }

    /**
     * Orders larger capacities first; files of equal capacity keep their order.
     */
    class BySize implements Comparator<FileChild> {
        @Override
        public int compare(FileChild file, FileChild file2) {
            return Long.compare(file2.getCapacity(), file.getCapacity());
        }
    }

    @Override
    public void modifySize(boolean bChecked) {
        if (bChecked) {
            sendNClickData("chk");
        } else {
            sendNClickData("unchk");
        }

        calculateSize(false);
    }

    /**
     * One pass sums the checked capacities and the full total, and marks select-all off if any
     * file is unchecked or the list is empty. With bCreate true, the share button and bottom bar
     * only get their visibility set. Otherwise a nonzero selection slides the bar up from one bar
     * height below if it was hidden, and an empty selection slides it down and hides it when the
     * animation ends.
     */
    private void calculateSize(boolean bCreate) {
        boolean childrenAllIsChecked = true;
        long total = 0;
        mTotal = 0;
        for (FileChild child : mList) {
            if (!child.getChecked()) {
                childrenAllIsChecked = false;
            } else {
                total += child.getCapacity();
            }

            mTotal += child.getCapacity();
        }

        if (mList.size() == 0) {
            childrenAllIsChecked = false;
        }

        mChkall.setChecked(childrenAllIsChecked);
        txtCapacity.setText(FileUtils.getFileSizeStringWithUnit(total));
        totalCapacityTextView.setText("(" + FileUtils.getFileSizeStringWithUnit(mTotal) + ")");

        if (bCreate) {
            if (total > 0) {
                rightBtn.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                rightBtn.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            if (total > 0) {
                rightBtn.setVisibility(View.VISIBLE);

                TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                anim.setDuration(200);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        bottomLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });

                // Starting the slide only on a visibility change keeps repeated check clicks from
                // restarting the animation while the bar is already shown.
                if (bottomLayout.getVisibility() == View.INVISIBLE) {
                    bottomLayout.startAnimation(anim);
                }
            } else {
                rightBtn.setVisibility(View.INVISIBLE);

                TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

                anim.setDuration(200);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomLayout.setVisibility(View.INVISIBLE);
                    }
                });

                if (bottomLayout.getVisibility() == View.VISIBLE) {
                    bottomLayout.startAnimation(anim);
                }
            }
        }
    }

    @Override
    public boolean onTouch() {
        return bThreading;
    }
}
