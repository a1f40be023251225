/*
 * Shows how external storage space splits into photo and video, music, other, download, app and
 * free space, each as a size, a percent of the total and a pie slice. onCreate builds six
 * placeholder rows and starts a worker thread. The worker asks the package manager for each
 * installed app's size, then scans the storage root for the file categories, and both write into
 * the shared row list. Package sizes arrive by callback and file totals on the worker, and each
 * sets its own flag. Once both flags are set, one pass on the main thread fills in free space,
 * recomputes the app row as the remainder, sorts the rows and redraws the list.
 */
package com.naver.android.ncleaner.ui.storage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.SizeUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 저장 공간 정보 Activity
 *
 */
public class StorageInfoActivity extends NCleanerActivity {

    /**
     * 사진_동영상(0)
     */
    public static final int PIC_VIDEO = 0;
    /**
     * 음악(1)
     */
    public static final int MUSIC = 1;
    /**
     * 기타(2)
     */
    public static final int ETC = 2;
    /**
     * 다운로드(3)
     */
    public static final int DOWN = 3;
    /**
     * 앱(4)
     */
    public static final int APP = 4;
    /**
     * 남은공간(5)
     */
    public static final int USABLE = 5;

    ListView storageListView;
    StorageInfoAdapter adapter;

    /**
     * Four byte totals from the file scan, in the order of the first four row indices, PIC_VIDEO
     * to DOWN.
     */
    ArrayList<Long> mCapacityList;
    /**
     * Rows shown in the list, in index-constant order until the final pass sorts them; that pass
     * uses USABLE and APP as indices before it sorts.
     */
    ArrayList<StorageInfo> mStorageList;
    /**
     * Created with the Activity on the main thread, so its posts run there.
     */
    Handler mHandler = new Handler();

    /**
     * bFile is set when the file scan has filled its rows, and bApp when every package size
     * callback has arrived; the final pass waits for both.
     */
    boolean bFile;
    boolean bApp;
    /**
     * Set with the post of the final pass, so that it is posted once.
     */
    boolean bPosted;

    /**
     * Total bytes of the external storage directory, the base for every percent.
     */
    long mTotalSize;

    /**
     * Running byte sum and callback count for package sizes, changed only under the Activity lock.
     */
    long appTotalSize;
    int appTotalCnt;
    /**
     * Cleared in onDestroy; the request loop, the callbacks and the file-result step check it so
     * no more work is done for a destroyed screen.
     */
    boolean mThreading;

    @Override
    public void onBackPressed() {
        backActivity();
    }

    /**
     * Returns RESULT_OK with an empty intent to the caller, for both the back key and the close
     * button.
     */
    private void backActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_storage_info);

        super.setActionBar(-1, R.string.capacity_storage_info_title, -1);

        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backActivity();
            }
        });

        // Resets progress state before the worker starts; the four zeros give one slot per file
        // category, ready before the file scan uses the list.
        appTotalSize = 0L;
        appTotalCnt = 0;
        bFile = false;
        bApp = false;
        mCapacityList = new ArrayList<>();
        mCapacityList.add(0L);
        mCapacityList.add(0L);
        mCapacityList.add(0L);
        mCapacityList.add(0L);

        File path = Environment.getExternalStorageDirectory();
        mTotalSize = path.getTotalSpace();

        // Six zero rows, not yet calculated, in the same order as PIC_VIDEO through USABLE, so the
        // list shows the calculating text at once.
        mStorageList = new ArrayList<>();
        mStorageList.add(new StorageInfo(getString(R.string.capacity_storage_info_pic_video), 0, 0, false));
        mStorageList.add(new StorageInfo(getString(R.string.capacity_storage_info_music), 0, 0, false));
        mStorageList.add(new StorageInfo(getString(R.string.capacity_storage_info_etc), 0, 0, false));
        mStorageList.add(new StorageInfo(getString(R.string.capacity_storage_info_download), 0, 0, false));
        mStorageList.add(new StorageInfo(getString(R.string.capacity_storage_info_app), 0, 0, false));
        mStorageList.add(new StorageInfo(getString(R.string.capacity_storage_info_usable), 0, 0, false));

        adapter = new StorageInfoAdapter(this, mStorageList);

        storageListView = (ListView) findViewById(R.id.storage_list_view);
        storageListView.setAdapter(adapter);

        // Set before start so the worker's first check does not stop it.
        mThreading = true;
        new CalStorageThread().start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only lowers the flag; a size request or file scan already running is not interrupted.
        mThreading = false;
    }

    // 전체 대비 비율(%)을 소수점 첫째 자리까지 반올림하여 계산
    private float calculatePercent(final long base, final long total) {
        double nPercent;
        // E.g. base 1234 and total 10000 give 12.34; times ten is 123.4, which rounds to 123, so
        // 12.3 is returned.
        double tempValue = ((base * 100.0) / total);
        nPercent = Math.round(tempValue * 10) / 10.0;
        return (float) nPercent;
    }

    /**
     * One list row holding a title, a byte size, a percent of the total and mBCal, which stays
     * false until the final pass and makes the row show the calculating text instead of numbers.
     */
    class StorageInfo {

        String mTitle;
        long mCapacity;
        float mPercent;
        boolean mBCal;

        /**
         * The percent arrives as an int and is widened to float; every caller here passes 0.
         */
        StorageInfo(String title, long capacity, int percent, boolean bCal) {
            mTitle = title;
            mCapacity = capacity;
            mPercent = percent;
            mBCal = bCal;
        }

        public String getTitle() {
            return mTitle;
        }

        public long getCapacity() {
            return mCapacity;
        }

        public float getPercent() {
            return mPercent;
        }

        public boolean getBCal() {
            return mBCal;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public void setCapacity(long capacity) {
            this.mCapacity = capacity;
        }

        public void setPercent(float percent) {
            this.mPercent = percent;
        }

        public void setBCal(boolean bCal) {
            this.mBCal = bCal;
        }
    }

    /**
     * 용량이 큰순으로 정렬
     */
    class ByCapacity implements Comparator<StorageInfo> {

        @Override
        public int compare(StorageInfo lhs, StorageInfo rhs) {

            // 내림차순
            // 남은 공간이 제일 하단에 오도록

            if (lhs.getTitle().equals(getString(R.string.capacity_storage_info_usable))) {
                // The free space row is found by its title string and goes after any other row.
                // Other rows sort by size, largest first, and on equal sizes 1 is returned,
                // placing the left row after the right.
                return 1;
            } else if (rhs.getTitle().equals(getString(R.string.capacity_storage_info_usable))) {
                return -1;
            } else {
                return lhs.getCapacity() > rhs.getCapacity() ? -1 : 1;
            }
        }
    }



    class CalStorageThread extends Thread {
        @Override
        public void run() {
            // Lists installed apps with no extra flags; size is the number of callbacks the
            // counter waits for.
            PackageManager pm = getPackageManager();

            List<ApplicationInfo> allApps = pm.getInstalledApplications(0);
            int size = allApps.size();

            for (int i = 0; i < size; i++) {
                // Stops sending requests once the Activity is destroyed; callbacks for requests
                // already sent return at once.
                if (!mThreading)
                    return;
                ApplicationInfo info = allApps.get(i);

                // A new observer for each package. All of them share appTotalSize and appTotalCnt,
                // and whichever callback brings the count to size publishes the total to the APP
                // row and sets bApp.
                IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                            throws RemoteException {
                        if (!mThreading) {
                            return;
                        }
                        // Callbacks may arrive at once on binder threads, so they count in turn.
                        synchronized (StorageInfoActivity.this) {
                            // Counts code, data and cache together for each package. A package
                            // whose size could not be read counts with no size.
                            if (succeeded) {
                                appTotalSize += (pStats.codeSize + pStats.dataSize + pStats.cacheSize);
                            }
                            appTotalCnt++;
                            // E.g. with 120 packages, the 120th callback, whichever package it
                            // reports, writes the sum and its percent.
                            if (appTotalCnt == size) {
                                mStorageList.get(APP).setCapacity(appTotalSize);
                                float nPercent = calculatePercent(appTotalSize, mTotalSize);
                                mStorageList.get(APP).setPercent(nPercent);
                                bApp = true;
                                notifyListView();
                            }
                        }
                    }
                };

                try {
                    // 숨겨진 API를 리플렉션으로 호출
                    Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class,
                            IPackageStatsObserver.class);

                    // The method is looked up again for every package; its result comes through
                    // the observer, not as a return value.
                    getPackageSizeInfo.invoke(pm, info.packageName, observer);

                } catch (Exception e) {
                    // A failed or missing query is reported as a failed callback, so the package
                    // still counts.
                    try {
                        observer.onGetStatsCompleted(null, false);
                    } catch (RemoteException e1) {
                    }
                }

            }

            // The scan starts once every size request has been sent, whether or not all have been
            // answered; mCapacityList is passed to FileUtils.getFileInfo, and its entries are then
            // copied into the rows.
            File root = FileUtils.getSdRoot();
            if (root != null) {
                FileUtils.getFileInfo(root, mCapacityList);

                int listSize = mCapacityList.size();

                // Copies each total into the row with the same index and computes its percent;
                // with four entries this reaches PIC_VIDEO to DOWN only.
                for (int i = 0; i < listSize; i++) {
                    long tempSize = mCapacityList.get(i);
                    mStorageList.get(i).setCapacity(tempSize);
                    float nPercent = calculatePercent(tempSize, mTotalSize);
                    mStorageList.get(i).setPercent(nPercent);
                }

                // If the Activity was destroyed during the scan, the rows are not marked ready.
                // With no storage root, neither this step nor bFile runs, so the final pass is not
                // posted.
                if (mThreading) {
                    bFile = true;
                    notifyListView();
                }
            }
        }

        /**
         * Synchronized because it is reached both from the worker thread and from the package
         * stats callback, which may both see bFile and bApp set; bPosted lets only the first post.
         * The work is posted to mHandler, which was created with the Activity on the main thread,
         * so the list and adapter change there.
         */
        public synchronized void notifyListView() {
            if (bFile && bApp && !bPosted) {
                bPosted = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        File path = Environment.getExternalStorageDirectory();

                        // 남은 공간부터 확인
                        long usableBytes = path.getUsableSpace();
                        float nPercent = calculatePercent(usableBytes, mTotalSize);

                        // USABLE and APP still index their own rows here, because sorting comes
                        // last in this pass.
                        mStorageList.get(USABLE).setCapacity(usableBytes);
                        mStorageList.get(USABLE).setPercent(nPercent);

                        int listSize = mStorageList.size();

                        long tempSize = 0;
                        float tempPercent = 0;
                        // Marks every row calculated and sums the sizes and percents of all rows
                        // except APP, free space included.
                        for (int i = 0; i < listSize; i++) {
                            mStorageList.get(i).setBCal(true);
                            if (i == APP) {
                                continue;
                            } else {
                                tempSize += mStorageList.get(i).getCapacity();
                                tempPercent += mStorageList.get(i).getPercent();
                            }
                        }

                        // The app percent becomes the remainder of 100, rounded to one decimal;
                        // e.g. other rows summing 87.6 leave 12.4. The app size becomes total
                        // space minus the other rows' sizes, replacing the values the callbacks
                        // stored.
                        tempPercent = (float) (Math.round((100 - tempPercent) * 10.0) / 10.0);
                        mStorageList.get(APP).setCapacity(path.getTotalSpace() - tempSize);
                        mStorageList.get(APP).setPercent(tempPercent);
                        // Sorts in place; the adapter holds this same list, so it shows the new
                        // order after the notify.
                        Collections.sort(mStorageList, new ByCapacity());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Works on the Activity's row list itself, so changes from the final pass show after
     * notifyDataSetChanged.
     */
    public class StorageInfoAdapter extends BaseAdapter {
        public final Activity context;
        private ArrayList<StorageInfo> mList = null;

        public StorageInfoAdapter(final Activity context, final ArrayList<StorageInfo> list) {
            this.context = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(final int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final StorageInfo info = mList.get(position);
            ViewHolder holder;

            // Inflates and sizes a row only when no recycled view is given; the holder keeps the
            // row's views for reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = NCleaner.inflater.inflate(R.layout.lv_item_storage_info, null);

                holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.storage_frame);
                SizeUtils.setViewSize(holder.frameLayout, R.dimen.storage_info_list_frame_size,
                        R.dimen.storage_info_list_height);

                holder.image = (ImageView) convertView.findViewById(R.id.child_image);
                SizeUtils.setViewSize(holder.image, R.dimen.storage_info_inner_size, R.dimen.storage_info_inner_size);

                holder.title = (TextView) convertView.findViewById(R.id.storage_title);
                holder.title.setTypeface(NCleaner.fontRobotoLight);
                SizeUtils.setTextSize(holder.title, R.dimen.storage_info_title_size);

                holder.capacity = (TextView) convertView.findViewById(R.id.storage_capacity);
                holder.capacity.setTypeface(NCleaner.fontRobotoLight);
                SizeUtils.setTextSize(holder.capacity, R.dimen.storage_info_capacity_size);

                holder.percent = (TextView) convertView.findViewById(R.id.storage_percent);
                holder.percent.setTypeface(NCleaner.fontRobotoLight);
                SizeUtils.setTextSize(holder.percent, R.dimen.storage_info_title_size);
                holder.percent.setPadding(0, 0,
                        SizeUtils.getAdjPxSize(R.dimen.storage_info_left_margin), 0);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(info.getTitle());
            float percent = info.getPercent();
            long capacity = info.getCapacity();
            // The pie bitmap is redrawn on every bind from this row's percent and those of the
            // rows above it.
            BitmapDrawable drawable = new BitmapDrawable(getResources(), drawArc(position));
            // Before the final pass the row shows the calculating text and a plain pie. After it,
            // the row shows size and percent, e.g. 12.3%, and fades the pie in from transparent
            // over 1000 ms.
            if (!info.getBCal()) {
                holder.capacity.setText(getString(R.string.capacity_storage_info_calculating));
                holder.percent.setText("");
                holder.image.setImageDrawable(drawable);
            } else {
                holder.capacity.setText(FileUtils.getFileSizeStringWithUnit(capacity));
                holder.percent.setText(percent + "%");

                TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(Color.TRANSPARENT),
                        drawable
                });
                holder.image.setBackgroundColor(Color.TRANSPARENT);
                holder.image.setImageDrawable(td);
                td.startTransition(1000);
            }

            return convertView;
        }


        /**
         * Draws a light gray full circle with a dark slice that starts after the summed percents
         * of earlier positions and sweeps this row's share. E.g. at position 2, with earlier rows
         * at 30.0 and 20.0 and its own at 10.0, the start is 270 + 180 = 450 degrees and the sweep
         * is 36, so each row's slice continues clockwise from where the slices above it end.
         */
        private Bitmap drawArc(final int position) {
            float percent = mList.get(position).getPercent();
            float beforePercent = 0;

            for (int i = 0; i < position; i++) {
                beforePercent += mList.get(i).getPercent();
            }

            // 원그래프 시작부분 -> 12시 방향 - 배경 이미지 시작 위치 : 270.0f, 원 그래프 회전 위치 : 360.0f
            float start = 270.0f + (float) ((360.0f * beforePercent) * 0.01);
            float end = (float) ((360.0f * percent) * 0.01);
            // The bitmap side matches the image view size set in getView.
            int size = SizeUtils.getAdjPxSize(R.dimen.storage_info_inner_size);
            Bitmap mainBit = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(mainBit);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffdedede);
            paint.setAntiAlias(true);
            RectF rect = new RectF(0, 0, mainBit.getWidth(), mainBit.getHeight());
            localCanvas.drawCircle(mainBit.getWidth() / 2, mainBit.getWidth() / 2, mainBit.getWidth() / 2, paint);
            paint.setColor(0xff424242);
            localCanvas.drawArc(rect, start, end, true, paint);
            return mainBit;
        }

        /**
         * Views of one row, kept in the row's tag.
         */
        public class ViewHolder {

            FrameLayout frameLayout;
            ImageView image;
            TextView title;
            TextView capacity;
            TextView percent;

        }
    }
}
