/*
 * Scans external storage for app cache folders listed in the package database and for large files,
 * shows the running total in a capacity view above an expandable list of three groups, and empties
 * checked cache folders when the user presses the view's button. onCreateView builds the views and
 * the three groups; startCheck then starts a background run that calls cacheThread and then
 * largeFileThread, which fill the shared groupList and post ThreadArg records that progress
 * applies to the view by type. The button starts a DELETE run through deleteThread, whose final
 * post drives a colour animation in progress. The static mThreading flag blocks list clicks while
 * work or the view's animation runs, and mThreadQuit, set in onDestroyView, makes late progress
 * calls and the colour loop stop. MediaFileFunctions is a static helper that deletes a path
 * through the media content provider.
 */
package com.naver.android.ncleaner.ui.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.CategoryChild;
import com.naver.android.ncleaner.data.Child;
import com.naver.android.ncleaner.data.FileChild;
import com.naver.android.ncleaner.data.Group;
import com.naver.android.ncleaner.db.NCPKGSQLiteDAO;
import com.naver.android.ncleaner.thread.ThreadFragment;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.StringCrypto;
import com.naver.android.ncleaner.util.SystemUtils;
import com.naver.android.ncleaner.util.ViewUtils;
import com.nhn.android.navernotice.NClickSend;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment that runs the capacity scan and the cache delete on a background run, and applies their
 * results on the UI side through the progress callback.
 */
public class CapacityFragment extends ThreadFragment {

    /**
     * Main-thread handler that worker threads started in progress use to push view and adapter
     * updates back onto the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set in onDestroyView; progress and the colour loop check it so that work finishing after the
     * view is gone resets the view state and clears mThreading instead of going on animating.
     */
    private boolean mThreadQuit;

    // 수동으로 삭제 가능한 임시파일 리스트의 클릭 후
    static final int DELETE_TEMP_FILE = 2001;
    // 수동으로 삭제 가능한 임시파일 리스트의 클릭 후
    public static final int DELETE_TEMP_FILE_LIST = 1;


    //큰파일 리스트의 클릭 후
    static final int LARGE_FILE = 2002;

    /**
     * Group index of the large-file list; it matches the third group added in onCreateView.
     */
    public static final int LARGE_FILE_LIST = 2;

    // 쓰레드 작동 중이면 true
    public static boolean mThreading;



    // 외부 저장소 path
    public static final String EXTERNAL_ROOT = Environment.getExternalStorageDirectory().getPath() + "/";

    /**
     * Last instance created, returned by newInstance so repeated calls give the same fragment.
     */
    static CapacityFragment fragmentFirst = null;


    /**
     * Creates the fragment once with an empty argument bundle and reuses it on later calls;
     * onCreate overwrites the reference with whichever instance is actually being created.
     */
    public static CapacityFragment newInstance() {

        if(fragmentFirst == null){
            fragmentFirst = new CapacityFragment();

            Bundle args = new Bundle();
            fragmentFirst.setArguments(args);
        }
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the static reference on the live instance, so that after the system recreates the
        // fragment, newInstance returns the recreated one and not a stale one.
        fragmentFirst = this;
    }

    // CapacityView
    MyView capacityView;
    // CapacityView를 감싸고 있는 LinearLayout
    LinearLayout capacityViewlayout;
    // 확장 리스트뷰
    ExpandableListView  expandlistView;
    ViewGroup viewGroup;

    /**
     * Static list of the three groups, indexed by TEMP_FILE_LIST (0), DELETE_TEMP_FILE_LIST (1)
     * and LARGE_FILE_LIST (2); it is rebuilt in each onCreateView and filled by the worker
     * methods.
     */
    public static ArrayList<Group> groupList;

    float touchX, touchY, firstTouchX, firstTouchY, parentX, parentY;

    boolean isDrag;

    float buttonTouchX, buttonTouchY;

    float eventY;

    int screenHeight,
            screenWidth,
            viewFirstHeight
            ;
    /**
     * Lowercased paths of cache folders that held data; cacheThread fills it and largeFileThread
     * hands it to the FileUtils large-file search.
     */
    HashMap<String, Object> mHashPath;

    ArrayList<File> mLargeFilelist, mDownFilelist;

    VelocityTracker mVelocityTracker;

    // 액션바 높이 크기의 좌상단 사각형 영역
    static Rect hiddenRect;
    int hiddenRectClickCnt = 0;

    long tempSize = 0;

    /************************************************
     *
     * onCreateView
     *
     ************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets both flags on every view creation so that a new view starts with clicks allowed
        // and no pending quit.
        viewGroup = (ViewGroup) inflater.inflate(R.layout.activity_storage_capacity, container, false);

        mThreadQuit = false;
        mThreading = false;

        capacityView = (MyView) viewGroup.findViewById(R.id.capacityView);
        capacityViewlayout = (LinearLayout) viewGroup.findViewById(R.id.viewLayout);
        expandlistView = (ExpandableListView) viewGroup.findViewById(R.id.expandListView);

        //expandableList 데이터
        groupList = new ArrayList<Group>();
        // The order of these three adds fixes the group indices that every constant and switch in
        // this class relies on.
        groupList.add(new Group(getString(R.string.capacity_list_temp),0));       // 임시파일 리스트
        groupList.add(new Group(getString(R.string.capacity_list_delete),0));     // 삭제가능 리스트
        groupList.add(new Group(getString(R.string.capacity_list_huge),0));       // 대용량 리스트

        expandAdapter = new ExpandableAdapter( getActivity(), groupList);
        expandlistView.setAdapter(expandAdapter);

        /**
         * capacityView 화면 사이즈에 따라 크기 조정
         */
        // 상태바  + onActionbar height

        ViewUtils.disableOverscrollMode(expandlistView);

        int statusBarHeight = SizeUtils.getStatusBarSize();

        screenWidth = SizeUtils.getDeviceWidth(getActivity());
        screenHeight = SizeUtils.getDeviceHeight(getActivity());

        int groupListSize = SizeUtils.getAdjPxSize(R.dimen.capacity_content_height2);   // 콘텐츠 1개 사이즈
        ViewGroup.LayoutParams params = capacityViewlayout.getLayoutParams();
        // 화면에서 액션바의 높이 + 상태바의 높이 + 콘텐츠 개수* 콘텐츠의 높이 를 뺀값을  capacityview의 layout의 높이로 잡음
        params.height = screenHeight - groupListSize*3 - statusBarHeight - SizeUtils.getAdjPxSize(R.dimen.actionbar_height);
        // Keeps the initial height so it can be read back after the layout is resized.
        viewFirstHeight = params.height;
        capacityViewlayout.setLayoutParams(params);
        capacityViewlayout.invalidate();

        //////////////////////////

        mHashPath = new HashMap<String, Object>();
        isDrag = false;

        // Square the size of the action bar anchored at the top-left corner of the screen.
        hiddenRect = new Rect(0, 0,
                SizeUtils.getAdjPxSize(R.dimen.actionbar_height), SizeUtils.getAdjPxSize(R.dimen.actionbar_height));

        /**
         * capacityView touchEvent
         */
        capacityView.setOnTouchListener(new View.OnTouchListener() {
            // Returns true for every event so the view keeps receiving the MOVE and UP events that
            // follow a DOWN.
            @Override
            public boolean onTouch(View arg0, MotionEvent motion) {

                // 터치한 좌표 저장
                touchY = motion.getRawY();
                touchX = motion.getRawX();


                switch (motion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // View-local coordinates are used for hit testing against the drawn areas,
                        // while raw screen coordinates are stored for comparing the DOWN and UP
                        // positions.
                        float viewTouchX = motion.getX();
                        float viewTouchY = motion.getY();

                        if(capacityView != null) {       // Null Pointer 예외처리
                            if (capacityView.isBtn(viewTouchX, viewTouchY)) {
                                // 버튼을 클릭
                                buttonTouchX = motion.getRawX();
                                buttonTouchY = motion.getRawY();
                            } else if (capacityView.isStorageClick(viewTouchX, viewTouchY)) {
                                buttonTouchX = motion.getRawX();
                                buttonTouchY = motion.getRawY();
                            }

                            if (mThreading) {
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        float x = motion.getX();
                        float y = motion.getY();

                        // A release on the used-storage area opens the storage detail screen,
                        // without checking where the press began.
                        if (capacityView.isStorageClick(x, y)) {
                            // 내부저장소의 용량부분 click
                            NClickSend.send("sct.used");

                            Intent intent = new Intent(getActivity(), StorageInfoActivity.class);
                            startActivity(intent);
                        }

                        if (capacityView.isBtn(x, y)) {
                            // 버튼을 클릭 했을 경우
                            // 클릭한 버튼을 손가락을 때었을 경우 한번더 버튼을 클릭했는지 알기위해
                            if(Math.abs(motion.getRawX() - buttonTouchX) < 20 &&
                                    Math.abs(motion.getRawY() - buttonTouchY) < 20){
                                // The view's touch status chooses between starting the delete and
                                // showing an explanation dialog.
                                if(capacityView.getTouchStatus()){

                                    // 사용자가 삭제버튼 클릭
                                    NClickSend.send("sct.clear");

                                    // true일 경우 클릭이 가능하다. 클릭시 삭제 쓰레드가 실행됨
                                    threadStart(THREAD_TYPE.DELETE);
                                    capacityView.setButtonStatus(false);
                                }else{
                                    // 사용자가 확인버튼 클릭 -> 다이얼로그가 나오게함
                                    LayoutInflater factory = getActivity().getLayoutInflater();
                                    final View textEntryView = factory.inflate(R.layout.dialog_text, null);

                                    // Custom-styled dialog with no title bar and a transparent
                                    // window background, so only the inflated layout is visible;
                                    // its width comes from a dimension resource.
                                    final Dialog dialog = new Dialog(getActivity(), R.style.AlertDialogCustom);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(textEntryView);

                                    TextView textView = (TextView)textEntryView.findViewById(R.id.textView);

                                    SizeUtils.setTextSize(textView, R.dimen.storage_dialog_text_size);
                                    textView.setTypeface(NCleaner.fontRobotoRegular);
                                    textView.setPadding(
                                            SizeUtils.getAdjPxSize(R.dimen.text_dialog_left_right_margin),
                                            SizeUtils.getAdjPxSize(R.dimen.dialog_padding),
                                            SizeUtils.getAdjPxSize(R.dimen.text_dialog_left_right_margin),
                                            0);

                                    textView.setText(R.string.capacity_popup_content);

                                    Button btnDialogClose = (Button)textEntryView.findViewById(R.id.btn_close);
                                    btnDialogClose.setText(R.string.capacity_popup_close);
                                    btnDialogClose.setTypeface(NCleaner.fontRobotoRegular);
                                    SizeUtils.setViewSize(btnDialogClose, SizeUtils.HEIGHT, R.dimen.storage_dialog_btn_height);
                                    SizeUtils.setTextSize(btnDialogClose, R.dimen.storage_dialog_text_size);
                                    btnDialogClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });

                                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                                    params.width = SizeUtils.getAdjPxSize(R.dimen.text_dialog_width);
                                    dialog.getWindow().setAttributes(params);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog.show();
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });

        /**
         * ExpandList의 클릭 이벤트
         */
        expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
                // Clicks are ignored while a scan, delete or animation is running (mThreading) and
                // for groups whose total capacity is 0; returning true in every case consumes the
                // click, so the list never expands a group by itself.
                if(!mThreading && groupList.get(groupPosition).getCapacity() != 0) {
                    switch (groupPosition) {
                        case DELETE_TEMP_FILE_LIST: { // 수동 삭제 가능 파일
                            NClickSend.send("ser.list");

                            Intent intent = new Intent(getActivity(), TempFileListActivity.class);
                            intent.putExtra("groupPosition", groupPosition);
                            // The request codes (2000, 2001, 2002) differ from the group positions
                            // (0, 1, 2), and onActivityResult maps each code back to its group.
                            startActivityForResult(intent, DELETE_TEMP_FILE);
                            break;
                        }
                        case TEMP_FILE_LIST: { // 삭제할 수 없지만 임시파일
                            NClickSend.send("snt.list");

                            Intent intent2 = new Intent(getActivity(), TempFileListActivity.class);
                            intent2.putExtra("groupPosition", groupPosition);
                            startActivityForResult(intent2, TEMP_FILE);
                            break;
                        }
                        case LARGE_FILE_LIST: { // 대용량파일
                            NClickSend.send("sbg.list");

                            Intent intent3 = new Intent(getActivity(), LargeFileListActivity.class);
                            startActivityForResult(intent3, LARGE_FILE);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                return true;
            }
        });

        return viewGroup;
    }

    /**
     *
     * onCreateView 이후에 용량 체크 작업을 시작함
     */
    public boolean startCheck() {
        // Returns false while the view has not been created, so the caller can try again after
        // onCreateView.
        if(capacityView == null) return false;
        capacityView.startDraw();
        // 용량 체크 쓰레드 시작
        threadStart(null);
        return true;
    }

    // 삭제할 수 없지만 임시파일리스트에 다녀오고 결과를 받음
    static final int TEMP_FILE = 2000;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == TEMP_FILE ) {
            if (resultCode == Activity.RESULT_OK) {
                expandAdapter.setGroupCapacity(TEMP_FILE_LIST,true);
            }
        }else if(requestCode == DELETE_TEMP_FILE){
            if (resultCode == Activity.RESULT_OK) {
                expandAdapter.setGroupCapacity(DELETE_TEMP_FILE_LIST,true);
            }

        }else if(requestCode == LARGE_FILE){
            if (resultCode == Activity.RESULT_OK){

                expandAdapter.setGroupCapacity(LARGE_FILE_LIST,true);
            }

        }

    }

    ExpandableAdapter expandAdapter;
    Handler mHandlerAdapter = new Handler();

    @Override
    public void threadRun(Object object) {
        mThreading = true;

        if (object != null) {
            THREAD_TYPE type = (THREAD_TYPE) object;
            if (type == THREAD_TYPE.DELETE) {
                deleteThread();
            }

        } else {
            // 용량 체크
            cacheThread();

            largeFileThread();
        }
    }

    /**
     * Message posted from the workers to progress: the phase that produced it, a running size
     * total (−1 when none applies), and a finish flag that only the delete post sets to true.
     */
    class ThreadArg {
        THREAD_TYPE type;
        long totalMB;
        boolean finish;

        ThreadArg(THREAD_TYPE aType, long aMB, boolean afinish) {
            type = aType;
            totalMB = aMB;
            finish = afinish;
        }
    }

    /**
     * Rebuilds both cache groups from the database: packages whose folders add up to more than 0
     * bytes go to TEMP_FILE_LIST if still installed, otherwise to DELETE_TEMP_FILE_LIST. A running
     * total is posted after each such package.
     */
    private void cacheThread() {
        groupList.get(TEMP_FILE_LIST).clear();     // 현재까지 리스트되어있는 캐시폴더들 초기화
        groupList.get(DELETE_TEMP_FILE_LIST).clear();     // 현재까지 리스트되어있는 캐시폴더들 초기화

        String path;
        String tempPath;
        NCPKGSQLiteDAO datasource = NCPKGSQLiteDAO.getInstance();
        PackageManager pm = getActivity().getPackageManager();

        // Package names and folder paths are stored encrypted and decrypted with StringCrypto only
        // when needed.
        List<String> pkgList = datasource.getCachePkgList();
        long totalMB = 0;
        for (String encryptPkgName : pkgList) {
            List<String> pathList = datasource.getCacheFolder(encryptPkgName);
            if (pathList.size() >= 1) {
                long size = 0;
                for (String encryptPath : pathList) {
                    tempPath = StringCrypto.decrypt(encryptPath);
                    // Stored folder paths are relative to the external storage root, so they are
                    // appended straight to EXTERNAL_ROOT, which ends in a slash.
                    path = EXTERNAL_ROOT + tempPath;

                    /**
                     * 해당 패키지가 가지고 있는 모든 캐시 디렉토리의 합을 구함
                     */
                    long dirSize = FileUtils.getDirSizeExcludeSubFolder(new File(path));
                    if (dirSize > 0) {
                        // Only folders that actually hold data are recorded, lowercased so the
                        // later large-file search can match them without regard to case.
                        mHashPath.put(path.toLowerCase(), null);
                        size += dirSize;
                    }
                }

                if (size > 0) {
                    String dPkgName = StringCrypto.decrypt(encryptPkgName);
                    // Installed packages get their label and icon from the package manager and
                    // store the decrypted package name as the child path; deleteThread encrypts it
                    // again before the database lookup.
                    if (PackageUtils.findApplicationInfo(dPkgName) != null) {
                        try {
                            // 현재 패키지 정보
                            PackageInfo packageInfo = pm.getPackageInfo(dPkgName, PackageManager.GET_META_DATA);

                            String label = (String) packageInfo.applicationInfo.loadLabel(pm);
                            Drawable icon = packageInfo.applicationInfo.loadIcon(pm);

                            // 사용+임시파일 그룹에 자식노드를 추가한다.
                            groupList.get(TEMP_FILE_LIST).addChildrenItem(new Child(label, size, icon, dPkgName));
                        } catch (PackageManager.NameNotFoundException e) {
                        }

                    } else {
                        // Packages no longer installed use the app name saved in the database, no
                        // icon, and the still-encrypted package name, which deleteThread passes to
                        // the database as it is.
                        String appName = StringCrypto.decrypt(datasource.getAppName(encryptPkgName));
                        groupList.get(DELETE_TEMP_FILE_LIST).addChildrenItem(new Child(appName, size, null, encryptPkgName));
                    }
                    // The size is added even when the package lookup above fails and no child is
                    // created, so the shown total can exceed the sum of the listed children.
                    totalMB += size;

                    ThreadArg arg = new ThreadArg(THREAD_TYPE.CACHE, totalMB, false);
                    post(arg);
                }
            }
        }
        // Sorting happens once after all packages are added, so partial posts during the loop see
        // unsorted groups.
        groupList.get(TEMP_FILE_LIST).sort();
        groupList.get(DELETE_TEMP_FILE_LIST).sort();
    }

    /**
     * Collects large files under the storage root into mLargeFilelist, using a different FileUtils
     * search below Honeycomb, and groups them by category into LARGE_FILE_LIST.
     */
    private void largeFileThread() {
    /*
     * 대용량 파일
     */
        groupList.get(LARGE_FILE_LIST).clear();

        mLargeFilelist = new ArrayList<File>();
        File root = FileUtils.getSdRoot();
        try {
            if (root != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    FileUtils.getLargeAndApk(root, mLargeFilelist, mHashPath);
                } else {
                    FileUtils.getLargeUri(getActivity(), root, mLargeFilelist, mHashPath);
                }
            }

            Group largeGroup = groupList.get(LARGE_FILE_LIST);          //대용량 그룹 id
            makeCategoryGroup(largeGroup, mLargeFilelist);              //category별로 child들을 만듬
        } catch (Exception ex) {}

        ThreadArg arg = new ThreadArg(THREAD_TYPE.LARGE_FILES, -1, false);
        post(arg);
    }


    /**
     * Lazily built set of lowercase document extensions; makeCategoryGroup lowercases extensions
     * before calling isDocument.
     */
    private HashSet<String> documentSet = null;
    private boolean isDocument(final String ext){
        if(documentSet == null)
            documentSet = new HashSet<>();

        // Fills the set when it is empty, which covers the first call after the lazy creation
        // above.
        if(documentSet.size() < 1) {
            documentSet.add("pdf");
            documentSet.add("docx");
            documentSet.add("doc");
            documentSet.add("ppt");
            documentSet.add("pptx");
            documentSet.add("ndoc");
            documentSet.add("nppt");
            documentSet.add("xls");
            documentSet.add("xlsx");
            documentSet.add("hwp");
            documentSet.add("txt");
            documentSet.add("rtf");
            documentSet.add("nfrm");
        }

        return documentSet.contains(ext);
    }

    /**
     * Splits the large files into five category children, photo, video, music, document and other,
     * added in that order. A null or empty list returns without adding any category.
     */
    private void makeCategoryGroup(Group group, ArrayList<File> files) {

        if(files == null || files.size() < 1)
            return;

        //카테고리별로 child size를 서치하기 위해 각각 child 변수를 초기화함.
        CategoryChild childPhoto = new CategoryChild(getString(R.string.capacity_photo),0, getResources().getDrawable(R.drawable.icon_file_pic));
        CategoryChild childVideo = new CategoryChild(getString(R.string.capacity_video),0, getResources().getDrawable(R.drawable.icon_file_big));
        CategoryChild childMusic = new CategoryChild(getString(R.string.capacity_music),0, getResources().getDrawable(R.drawable.icon_file_music));
        CategoryChild childDoc = new CategoryChild(getString(R.string.capacity_doc),0, getResources().getDrawable(R.drawable.icon_file_doc));
        CategoryChild childEtc = new CategoryChild(getString(R.string.capacity_etc),0, getResources().getDrawable(R.drawable.icon_file_etc));

        // filelist를 차례대로 돌면서 category별 child의 용량을 계산
        for(File f : files){
            // Takes the part after the last '/' as the name and the part after its last '.' as the
            // extension; for example, "/sdcard/Docs/report.PDF" gives "report.PDF" and then "pdf",
            // and a name with no dot gets an empty extension.
            String fileName     =  f.toString();
            int i = fileName.lastIndexOf('/');
            if (i >= 0) {
                fileName = fileName.substring(i + 1);
            }

            int point = fileName.lastIndexOf(".");

            String ext = "";
            if(point != -1)
                ext = fileName.substring(point + 1);
            ext = ext.toLowerCase();

            if(ext != null) {
                // The top-level MIME type is the part before the slash, e.g. "image" from
                // "image/jpeg"; it stays empty when the extension has no known type.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                String mimeTopType = "";

                if (mimeType != null) {
                    if(mimeType.contains("/")) {
                        int slashPos = mimeType.indexOf("/");
                        mimeTopType = mimeType.substring(0, slashPos);
                    }
                }

                Drawable icon = FileUtils.getIcon(getActivity(),ext,mimeTopType);

                // The document check comes first, so "txt" goes to documents even though its MIME
                // type would not match any other branch. Extensions the MIME table does not know
                // can still count as video through SystemUtils.isVideoExt, and anything left over
                // goes to the other category.
                if (isDocument(ext)) childDoc.addFile(new FileChild(f.getName(), f.length(),icon, f.getPath(),ext));

                else if (mimeTopType.equals("image")) childPhoto.addFile(new FileChild(f.getName(),f.length(),null, f.getPath(),ext));

                else if (mimeTopType.equals("video")) childVideo.addFile(new FileChild(f.getName(),f.length(), null, f.getPath(),ext));

                else if (mimeTopType.equals("audio")) childMusic.addFile(new FileChild(f.getName(),f.length(), null, f.getPath(),ext));

                else if (SystemUtils.isVideoExt(ext)) childVideo.addFile(new FileChild(f.getName(),f.length(), null, f.getPath(),ext));

                else childEtc.addFile(new FileChild(f.getName(), f.length(),icon, f.getPath(),ext));
            }
        }

        //child를 그룹에 넣음
        group.addChildrenItem(childPhoto);
        group.addChildrenItem(childVideo);
        group.addChildrenItem(childMusic);
        group.addChildrenItem(childDoc);
        group.addChildrenItem(childEtc);

        //size가 0 인  child가 있으면 자동으로 checked
        for(Child c : group.getChildren()) {
            if(c.getCapacity() == 0) {
                c.setChecked(true);
            }
        }
    }

    /**
     *
     * 체크된 캐시 폴더들의 하위 파일을 삭제하고
     * 완료되면 DELETE 타입으로 post 함
     */
    private void deleteThread(){
        // Empties every checked cache child's folders and removes the child, first in
        // TEMP_FILE_LIST and then in DELETE_TEMP_FILE_LIST, then posts DELETE with finish set.
        String path;
        NCPKGSQLiteDAO datasource = NCPKGSQLiteDAO.getInstance();
        Group cacheGroup = groupList.get(TEMP_FILE_LIST);
        int cnt = cacheGroup.getChildrenCount();

        for (int i = 0; i < cnt; i++) {
            Child child = cacheGroup.getChildItem(i);

            if (child.getChecked()) {
                String pkg = child.getPath();
                // Children in this group hold the decrypted package name, so it is encrypted again
                // to match the database key.
                List<String> pathList = datasource.getCacheFolder(StringCrypto.encrypt(pkg));

                for (String encryptPath : pathList) {
                    String filePath = StringCrypto.decrypt(encryptPath);
                    path = EXTERNAL_ROOT + filePath;
                    File f = new File(path);

                    // Only existing directories are emptied through FileUtils.delSubFiles; missing
                    // paths are skipped.
                    if(f != null && f.isDirectory()){
                        FileUtils.delSubFiles(f);
                    }//if
                }//for
                // Decrementing i and cnt after a removal keeps the scan on the child that moved
                // into slot i; for example, with [A, B, C] and A and B checked, A is removed at 0,
                // B is then found at 0 and removed, and C is checked at 0 before the loop ends
                // with cnt 1.
                cacheGroup.removeChildItem(i--);
                cnt--;
            }//if
        }//for

        Group remainGroup = groupList.get(DELETE_TEMP_FILE_LIST);
        cnt = remainGroup.getChildrenCount();

        for (int i = 0; i < cnt; i++) {
            Child child = remainGroup.getChildItem(i);

            if (child.getChecked()) {
                String pkg = child.getPath();
                // Children in this group already hold the encrypted package name, so it is used as
                // the key directly.
                List<String> pathList = datasource.getCacheFolder(pkg);

                for (String encryptPath : pathList) {
                    String filePath = StringCrypto.decrypt(encryptPath);
                    path = EXTERNAL_ROOT + filePath;
                    File f = new File(path);

                    if(f != null && f.isDirectory()){
                        FileUtils.delSubFiles(f);
                    }//if
                }//for
                remainGroup.removeChildItem(i--);
                cnt--;
            }//if
        }//for

        ThreadArg arg = new ThreadArg(THREAD_TYPE.DELETE, -1, true);
        post(arg);
    }

    /*
     * 쓰레드 진행 결과를 타입별로 화면에 반영
     */
    @Override
    public void progress(Object object) {
        ThreadArg arg = (ThreadArg) object;
        if (mThreadQuit) {
            // 정리되지 않고, 나가는 부분을 체크

            // 쓰레드 작동 종료
            mThreading = false;

            capacityView.setCapacity(0, true);

        } else if (arg.type == THREAD_TYPE.CACHE) {
            capacityView.setCapacity(arg.totalMB, false);

        } else if (arg.type == THREAD_TYPE.LARGE_FILES) {
            // −1 with true marks the scan as finished without giving a new total.
            capacityView.setCapacity(-1, true);

            // Every cache child starts checked, so a following delete covers all listed cache
            // folders unless the user unchecks some.
            for(int i = 0, size = groupList.get(TEMP_FILE_LIST).getChildrenCount(); i < size; i++)
                groupList.get(TEMP_FILE_LIST).getChildItem(i).setChecked(true);


            for(int i = 0, size = groupList.get(DELETE_TEMP_FILE_LIST).getChildrenCount(); i < size; i++)
                groupList.get(DELETE_TEMP_FILE_LIST).getChildItem(i).setChecked(true);


            // Polls the view every 100 ms until its drawing thread stops, then refreshes both
            // cache groups and clears mThreading on the main thread, so list clicks stay blocked
            // until the animation ends.
            new Thread(new Runnable() {
                public void run() {
                    while (capacityView.getThreadRun()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // NOP
                        }
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            expandAdapter.setGroupCapacity(TEMP_FILE_LIST,false);
                            expandAdapter.setGroupCapacity(DELETE_TEMP_FILE_LIST,false);

                            mThreading = false;
                        }
                    });
                }
            }).start();


        } else if (arg.type == THREAD_TYPE.DELETE) {

            // The shown capacity is read before the adapter refresh and written back just before
            // the colour thread starts.
            long tempCapacity = capacityView.getCurrentCapacity();

            expandAdapter.notifyDataSetChanged();

            // Captures the view's current background as the start colour and the capacity colour
            // resource as the target.
            int curRed = Color.red(capacityView.getCurrentColor());
            int curGreen = Color.green(capacityView.getCurrentColor());
            int curBlue = Color.blue(capacityView.getCurrentColor());
            currentColor = new ColorStatus(curRed, curGreen, curBlue);

            int color = NCleaner.res.getColor(R.color.capacity_color);
            if(groupList.get(TEMP_FILE_LIST).getCapacity() == 0){
                color =  NCleaner.res.getColor(R.color.capacity_color);
            }

            curRed = Color.red(color);
            curGreen = Color.green(color);
            curBlue = Color.blue(color);
            nextColor = new  ColorStatus(curRed, curGreen, curBlue);


            // While the view still reports small circles, posts a background colour every 50 ms;
            // it exits early with mThreading cleared if the view has been destroyed.
            Thread colorThread = new Thread(new Runnable() {
                public void run() {
                    int redB = currentColor.getRed();
                    int greenB = currentColor.getGreen();
                    int blueB = currentColor.getBlue();

                    while(capacityView.getCurrentSmallCircle() > 0){
                        if(mThreadQuit) {
                            mThreading = false;

                            return;
                        }

                        final int colorTemp =  Color.rgb(redB, greenB , blueB);

                        mHandler.post(new Runnable() {
                            public void run() {
                                capacityView.setBgColor(colorTemp);
                            }
                        });

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            // NOP
                        }
                    }

                    // After the loop, sets the target colour and marks the task finished on the
                    // main thread, then waits for the view's drawing thread before clearing
                    // mThreading and refreshing the large-file group.
                    mHandler.post(new Runnable() {
                        public void run() {
                            capacityView.setBgColor(nextColor.getColor());

                            // 채우기 가능한 상태
                            capacityView.setTaskFinish(true);

                            new Thread(new Runnable() {
                                public void run() {

                                    while (capacityView.getThreadRun()) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException ex) {
                                            // NOP
                                        }
                                    }//while

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {


                                            mThreading = false;
                                            expandAdapter.setGroupCapacity(LARGE_FILE_LIST,false);
                                        }
                                    });
                                }
                            }).start();
                        }
                    });

                }
            });

            capacityView.setCapacity(tempCapacity);
            colorThread.start();
        }
    }



    /**
     * Mutable holder for one colour's red, green and blue parts; getColor combines them with
     * Color.rgb.
     */
    public class ColorStatus{
        int red, green, blue;

        public ColorStatus(int red, int green, int blue ){
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public int getRed() {
            return red;
        }

        public void setRed(int red) {
            this.red = red;
        }

        public int getBlue() {
            return blue;
        }

        public void setBlue(int blue) {
            this.blue = blue;
        }

        public int getGreen() {
            return green;
        }

        public void setGreen(int green) {
            this.green = green;
        }
        public int getColor(){
            return Color.rgb(red, green, blue);
        }
    }
    /**
     * Start and target colours of the delete transition, set in progress and read from the colour
     * thread.
     */
    ColorStatus currentColor, nextColor;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only raises the quit flag; running workers are not stopped, but their later progress
        // posts and the colour loop check this flag.
        mThreadQuit = true;

    }

    /**
     * Deletes a file by way of its MediaStore entry rather than through the file system.
     */
    public static class MediaFileFunctions {

        /**
         * Resolves the path to a MediaStore Files URI and sets the row's media type to image
         * before deleting it. Returns true only when the delete removes at least one row; any
         * error makes it return false.
         */
        public static boolean deleteViaContentProvider(Context ctx, String fullname) {
            boolean deleted = false;

            final Uri uri = getFileUri(ctx, fullname);
            if (uri != null) {
                try {
                    ContentResolver mCR = ctx.getContentResolver();

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                    mCR.update(uri, values, null, null);

                    if (mCR.delete(uri, null, null) > 0) {
                        deleted = true;
                    }
                } catch (Throwable ex) {
                }
            }
            return deleted;
        }

        @SuppressLint("NewApi")
        private static Uri getFileUri(Context ctx, String fullname) {
            Uri uri = null;
            int id = -1, data = -1;
            try {
                ContentResolver mCR = ctx.getContentResolver();
                if (mCR == null) {
                    return uri;
                }

                uri = MediaStore.Files.getContentUri("external");
                String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};

                // The path is passed as a selection argument, so it is matched exactly rather than
                // spliced into the query text.
                String selection = MediaStore.Files.FileColumns.DATA + " = ? ";
                String[] selectionArgs = new String[]{fullname};
                String sortOrder = MediaStore.Files.FileColumns._ID;


                final Cursor cursor = mCR.query(uri, projection, selection, selectionArgs, sortOrder);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) { // file exist in media provider
                            cursor.moveToFirst();
                            data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                            String whatFolder = cursor.getString(data);
                            // Rechecks the first row's stored path against the requested one and
                            // gives up if they differ.
                            if (!whatFolder.equals(fullname)) {
                                cursor.close();
                                return null;
                            }

                            id = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                            final long fid = cursor.getLong(id);
                            uri = MediaStore.Files.getContentUri("external", fid);
                        } else {
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.Files.FileColumns.DATA, fullname);
                            uri = MediaStore.Files.getContentUri("external");
                            uri = mCR.insert(uri, cv);
                        }
                    } catch (Throwable ex) {
                        // A failure while reading or inserting returns null, and the cursor is
                        // still closed below.
                        uri = null;
                    }
                    cursor.close();
                    return uri;
                }
            } catch (Throwable ex) {
                // pass
                uri = null;
            }
            return uri;
        }
    }

    /**
     * Group index of the installed-app cache list, the first group added in onCreateView.
     */
    public static final int TEMP_FILE_LIST = 0;

    public static Group gLargeGroup;

    /**
     * CACHE, LARGE_FILES and DELETE tag the ThreadArg posts read in progress; DELETE is also the
     * argument threadRun checks to choose deleteThread over the scan.
     */
    enum THREAD_TYPE {
        CACHE, LARGE_FILES, LEGACY, DOWN_FILE, DELETE
    }
}
