/*
 * Lets the user tick launcher apps to exclude, either the non-system apps or the system apps, and
 * saves the ticked packages as the exclude list. onCreate shows a progress dialog and starts
 * AppListLoadThread, which runs getData off the main thread. It then posts adapter creation back
 * through mHandler. When the user goes back, onBackPressed calls applyExclude to store the ticked
 * packages and returns how many there are as "returnCnt".
 */
package com.naver.android.ncleaner.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.AppItem;
import com.naver.android.ncleaner.data.RemoveAppListAdapter;
import com.naver.android.ncleaner.db.ExcludeDAO;
import com.naver.android.ncleaner.db.ExcludeUserDAO;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RemoveAppActivity extends NCleanerActivity {

	TextView textView;
	TextView removeAppTextView;
	ListView appListView;
	private Handler mHandler;
    private RemoveAppListAdapter mAdapter;
    private ArrayList<AppItem> mList;
    ProgressDialog mDialog;
    /**
     * Starts as the caller's "appCnt" extra. applyExclude replaces it with the number of ticked
     * items, and it is sent back as "returnCnt".
     */
    int removeCnt;
    /**
     * True selects non-system apps and the user exclude store. False selects system apps and the
     * ExcludeDAO store. It defaults to true when the extra is absent.
     */
    boolean bUserApp;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_remove_app);

        Intent intent = getIntent();
        removeCnt = intent.getIntExtra("appCnt",0);
        bUserApp = intent.getBooleanExtra("userApp",true);
        
        super.setActionBar(R.drawable.setting_back_btn, R.string.setting_app_title_remove, -1);
        
        ImageButton backBtn = (ImageButton) findViewById(R.id.closeBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        int padding = SizeUtils.getAdjPxSize(R.dimen.setting_remove_app_padding);
        textView = (TextView) findViewById(R.id.text);
        SizeUtils.setTextSize(textView, R.dimen.setting_small_text);
        textView.setPadding(padding*2, padding, padding, padding);
        
        removeAppTextView = (TextView) findViewById(R.id.removeAppCnt);
        SizeUtils.setTextSize(removeAppTextView, R.dimen.setting_small_text);
        removeAppTextView.setPadding(padding, padding, padding*2, padding);
        
        mHandler = new Handler();
        
        // Shows the caller's count until the user leaves; this text is not updated as items are
        // ticked.
        removeAppTextView.setText(removeCnt+getString(R.string.setting_count));
        
        appListView = (ListView) findViewById(R.id.userAppList);
        ViewUtils.disableOverscrollMode(appListView);
        
        mList = new ArrayList<AppItem>();
        // The dialog is dismissed and nulled on the main thread once the adapter is set.
        mDialog = new ProgressDialog(RemoveAppActivity.this);
    	mDialog.setIndeterminate( true );
    	mDialog.show();
    	mDialog.setContentView(R.layout.progress);
        Thread thread = new AppListLoadThread();
        thread.start();
    }

    private void getData(){
        final PackageManager pm = getPackageManager();
        ArrayList<AppItem> tempList = new ArrayList<AppItem>();
        // get the list of launchable apps.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);

        for(ResolveInfo resolveInfo : infos){
        	boolean check=false;
        	String pkgNm = resolveInfo.activityInfo.packageName;
        	// FLAG_SYSTEM is bit value 1, so the masked result is 1 exactly when the app is a
        	// system app. User mode skips system apps, and system mode skips the rest.
        	if(bUserApp?( ( resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) == 1 ):( ( resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 1 ) ) continue;
        	// Keeps this app itself off the list in both modes.
        	if(pkgNm.equals(NCleaner.context.getPackageName())) continue;
        	
    	    PackageInfo packageInfo;
			try {
				// A package that disappears between the query and this lookup is skipped instead
				// of failing the scan.
				packageInfo = pm.getPackageInfo( resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA );
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
    	    String label = packageInfo.applicationInfo.loadLabel(pm).toString();
    	    if(bUserApp){
    	    	// The false argument reads the current exclude state. applyExclude passes true
    	    	// after saving.
    	    	check = PackageUtils.IsUserExcludePkg(resolveInfo.activityInfo.packageName, false);
    	    }
    	    else{
    	    	check = PackageUtils.IsExcludePkg(resolveInfo.activityInfo.packageName, false);
    	    }
            AppItem item = new AppItem(resolveInfo.activityInfo.packageName, label, check);
            tempList.add(item);
        }
        
        // drop duplicate entries
        HashSet<AppItem> hs = new HashSet<AppItem>(tempList);
        Iterator<AppItem> it = hs.iterator();
        while(it.hasNext()) {
            mList.add(it.next());
        }
        Collections.sort(mList, comparator);
        
    }
    
    Comparator<AppItem> comparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem one, AppItem two) {
        		// String.valueOf turns a null title into the text "null" instead of throwing.
        		// Ordering is plain case-sensitive String order, so "Zoo" sorts before "apple".
        		return String.valueOf(one.getTitle()).compareTo(String.valueOf(two.getTitle()));
        }
    };
    public void applyExclude(){
    	// Until the scan has handed mList to the adapter, the list is empty or still being filled
    	// on the worker thread, so the stored list and the count passed in are kept.
    	if(mAdapter == null) return;
    	// Recomputes the count from the ticks. For example, with 3 of 10 items ticked, removeCnt
    	// becomes 3 and pkgList holds those 3 package names.
    	int size = mList.size();
    	ArrayList<String> pkgList = new ArrayList<String>();
    	int count=0;
    	for(int i=0;i<size;++i){
    		if(mList.get(i).isDefaultCheck()){
    			count++;
        		String pkgnm = mList.get(i).getPkgName();
        		pkgList.add(pkgnm);
    		}
    	}
    	removeCnt = count;
    	if(bUserApp){
    		ExcludeUserDAO.getInstance().updateExcludeList(pkgList);
    		// The true flag and empty name are used only for their reload side effect after the
    		// stored list changes.
    		PackageUtils.IsUserExcludePkg("",true);//for reload
    	}
    	else{
    		ExcludeDAO.getInstance().updateExcludeList(pkgList);
    		PackageUtils.IsExcludePkg("", true);//for reload
    	}
    	
	}
    @Override
    public void onBackPressed() {
    	// This must run before the result is built so "returnCnt" carries the new count.
    	applyExclude();
    	Intent reIntent = new Intent();
    	
    	reIntent.putExtra("returnCnt", removeCnt);
    	
    	setResult(RESULT_OK, reIntent);
    	finish();
        
    }
    /**
     * mHandler was created in onCreate, so the posted Runnable runs on the main thread. mList is
     * filled before the post, and mAdapter is set only afterwards, which is what the null check in
     * applyExclude relies on.
     */
    class AppListLoadThread extends Thread{
        public AppListLoadThread(){}
        public void run(){
            getData();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mAdapter = new RemoveAppListAdapter( RemoveAppActivity.this, R.layout.lv_item_exclude_app, mList, true );
                    appListView.setAdapter( mAdapter );

                    try { 
                        // Any exception from dismiss is ignored. mDialog is cleared only if
                        // dismiss returns normally.
                        mDialog.dismiss(); 
                        mDialog = null; 
                    }catch (Exception e) { } 
                }
            });
        }
        
    };
}
