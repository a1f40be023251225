/*
 * Shows the device's running processes in three always-expanded sections: running tasks, auto-run
 * apps and important apps. onCreate builds three group titles and three empty child lists, binds
 * them through RunningAppExpandableListAdapter wrapped in WrapperExpandableListAdapter, and starts
 * RefreshAppTask. In the background, the task puts each process into a section and merges
 * processes of one package into a single entry. It then sorts each section by label and hands the
 * lists to the adapter. The static hasKillAction flag decides whether closing may show a review
 * popup and whether an alarm threshold is reset on destroy.
 */
package com.naver.android.ncleaner.ui.memory;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppInfoDAO;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.ui.ViewPagerActivity;
import com.naver.android.ncleaner.ui.optimize.HelpDialog;
import com.naver.android.ncleaner.util.AsyncTask;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.ViewUtils;
import com.naver.android.ncleaner.util.ui.FloatingGroupExpandableListView;
import com.naver.android.ncleaner.util.ui.WrapperExpandableListAdapter;
import com.nhn.android.navernotice.NClickSend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class RunningAppActivity extends NCleanerActivity {
	/**
	 * Indexed by section: 0 is running tasks, 1 auto-run, 2 important. The same list object is
	 * given to the adapter and filled by RefreshAppTask.
	 */
	ArrayList<ArrayList<RunningAppInfo>> childList;
	RunningAppExpandableListAdapter runningAppListAdapter;
	static FloatingGroupExpandableListView runningAppListView;
	static boolean hasKillAction = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 액션바 설정 
		setContentView(R.layout.activity_wave_running_app);
		setActionBar(-1, R.string.running_app_title, R.drawable.group_list_info_btn);
		setActionBarCloseBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// When the screen was opened from the running-task alarm and hasKillAction is set,
				// a review popup may be shown. finish only runs if showReviewPopup returned false.
				boolean hasShowReviewPopup = false;
				if (ViewPagerActivity.msgFromAlarmClick != null 
						&& ViewPagerActivity.msgFromAlarmClick.equals(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK)
						&& hasKillAction ) {
					hasShowReviewPopup = ViewPagerActivity.showReviewPopup(RunningAppActivity.this);
				}
				if (!hasShowReviewPopup)
					finish();
			}
		});
		
		// 액션바 설명 버튼 클릭 시 
		setActionBarRightBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NClickSend.send("run.help");
				HelpDialog infoDialog = new HelpDialog(RunningAppActivity.this);
				infoDialog.addTitle(NCleaner.res.getString(R.string.running_app_running_task));
				infoDialog.addSubText(NCleaner.res.getString(R.string.running_app_running_task_desc));
				infoDialog.addTitle(NCleaner.res.getString(R.string.running_app_autorun_app));
				infoDialog.addSubText(NCleaner.res.getString(R.string.running_app_autorun_app_desc));
				infoDialog.addTitle(NCleaner.res.getString(R.string.running_app_important_app));
				infoDialog.addSubText(NCleaner.res.getString(R.string.running_app_important_app_desc));
				infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				infoDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				infoDialog.show();
			}
		});
		
		// group list 세팅 
		runningAppListView = (FloatingGroupExpandableListView)findViewById(R.id.runningAppListView);
		// The order of these titles must match the category indexes 0, 1 and 2 used in
		// doInBackground.
		ArrayList<String> groupList = new ArrayList<String>();
		groupList.add(NCleaner.res.getString(R.string.running_app_running_task));
		groupList.add(NCleaner.res.getString(R.string.running_app_autorun_app));
		groupList.add(NCleaner.res.getString(R.string.running_app_important_app));
		
		childList = new ArrayList<ArrayList<RunningAppInfo>>();
		for (int i = 0; i < 3; i++) {
			childList.add(new ArrayList<RunningAppInfo>()); 
		}
		
		runningAppListAdapter = new RunningAppExpandableListAdapter(groupList, childList);
		WrapperExpandableListAdapter expandableListAdapter = new WrapperExpandableListAdapter(this.runningAppListAdapter);
		runningAppListView.setAdapter(expandableListAdapter);
		// All groups start expanded, and onGroupClick below returns true to consume clicks, so the
		// groups cannot be collapsed.
		for (int i = 0; i < 3; i++) {
			runningAppListView.expandGroup(i);	
		}
		
		runningAppListView.setDivider(new ColorDrawable(0xffe5e5e5));
		runningAppListView.setChildDivider(new ColorDrawable(0xffe5e5e5));
		runningAppListView.setDividerHeight(SizeUtils.getAdjPxSize(R.dimen.separator_wide));
		runningAppListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true; //그룹 확장 비활성화  
			}
		});
		
		ViewUtils.disableOverscrollMode(runningAppListView);
		
		new RefreshAppTask().execute();
	}

	@Override
	protected void onDestroy() {
		// The running-task alarm threshold is set to 5 only when hasKillAction is true. commit
		// writes synchronously before the activity is torn down.
		if (hasKillAction) {
			SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
			editor.putInt(NCleaner.ALARM_RUNNING_TASK_CNT_THRESHOLD, 5);
			editor.commit();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Same review-popup check as the close button; back navigation goes ahead only if no popup
		// was shown.
		boolean hasShowReviewPopup = false;
		if (ViewPagerActivity.msgFromAlarmClick != null 
				&& ViewPagerActivity.msgFromAlarmClick.equals(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK) 
				&& hasKillAction ) {
			hasShowReviewPopup = ViewPagerActivity.showReviewPopup(this);
		}		
		
		if (!hasShowReviewPopup)
			super.onBackPressed();
	}

	class RefreshAppTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... voids) {
			// pkgSetList holds one set of already-seen packages per section, used to detect
			// duplicate processes.
			HashSet<String> runningTaskSet = PackageUtils.getRunningTaskSet();
			HashSet<String> killablePackageSet = new HashSet<String>(PackageUtils.getKillablePackageList(true));
			
			ArrayList<HashSet<String>> pkgSetList = new ArrayList<HashSet<String>>();
			for (int i = 0; i < 3; i++)
				pkgSetList.add(new HashSet<String>());
			
			for (ActivityManager.RunningAppProcessInfo runningAppProcess : NCleaner.activityManager.getRunningAppProcesses()) {
				String processName = runningAppProcess.processName;
				String pkgName = PackageUtils.getPackageName(processName);
				
				if (pkgName.equals(NCleaner.context.getPackageName())) //자기 자신 건너뜀  
					continue;
				
				// A cursor is opened for every process and closed after it is classified. Its
				// column 1 supplies the label when a new entry is created.
				Cursor packageInfo = AppInfoDAO.getInstance().getAppInfoFromDB(pkgName);

				if (!killablePackageSet.contains(pkgName)) { //kill-able 프로세스 아니면 "important" 로 분류  
					addAppToCategoryConsideringDuplication(runningAppProcess.pid, 2, pkgSetList, pkgName, packageInfo);
				} else 	if (runningTaskSet.contains(pkgName)) { //kill-able 프로세스 중 백그라운드로 실행되던 것은 "running task" 로 분류  
					addAppToCategoryConsideringDuplication(runningAppProcess.pid, 0, pkgSetList, pkgName, packageInfo);
				}
			        else { //kill-able 프로세스 중 백그라운드로 실행되지 않는 것은 "auto-run" 으로 분류  
					addAppToCategoryConsideringDuplication(runningAppProcess.pid, 1, pkgSetList, pkgName, packageInfo);
				}
				packageInfo.close();
			}
			
			// Sorting runs on the background thread, before onPostExecute hands the lists to the
			// adapter.
			for (ArrayList<RunningAppInfo> tempRunningAppList : childList)
				Collections.sort(tempRunningAppList, new LabelComparator());
			
		        return null;       
 		}
		
		//같은 패키지의 여러 프로세스들을 한 패키지로 합침 
		private void addAppToCategoryConsideringDuplication(int pid, int categoryNum, ArrayList<HashSet<String>> pkgSetList, String pkgName,
				Cursor packageInfo) {
			// Processes of one package merge into one entry. Example: pids 100 and 200 whose names
			// resolve to the same package in the same section give one RunningAppInfo with pidList
			// [100, 200]. The set lookup decides quickly whether the package is new, and only
			// duplicates scan the list.
			if (pkgSetList.get(categoryNum).contains(pkgName)) {
				for (RunningAppInfo tempAppInfo : childList.get(categoryNum)) {
					if (tempAppInfo.getPkgName().equals(pkgName)) {
						tempAppInfo.addPid(pid);
					}
				}
			} else {
				// Memory starts at -1 because nothing in this task measures it.
				childList.get(categoryNum).add(new RunningAppInfo(pid, pkgName, packageInfo.getString(1), -1));
				pkgSetList.get(categoryNum).add(pkgName);
			}
		}
		
		protected void onPostExecute(Void result) {
			// Runs on the main thread and passes the filled lists to the adapter.
			runningAppListAdapter.notifyDataSetChanged(childList);
		}
	}
	
	/**
	 * One entry per package per section, collecting every pid that resolved to that package.
	 */
	public class RunningAppInfo {
		ArrayList<Integer> pidList = new ArrayList<Integer>();
		private String pkgName;
		private String label;
		private long mem;
		
		RunningAppInfo(int pid, String pkgName, String label, long mem) {
			addPid(pid);
			this.pkgName = pkgName;
			this.label = label;
			this.mem = mem;
		}
		
		public void addPid(int pid) {
			pidList.add(pid);
		}
		
		public ArrayList<Integer> getPidList() {
			return pidList;
		}
		
		public String getPkgName() {
			return pkgName;
		}
		
		public String getLabel() {
			return label;
		}
		
		public long getMem() {
			return mem;
		}

		public void setMem(long mem) {
			this.mem = mem;
		}
	}
	
	static class LabelComparator implements Comparator<RunningAppInfo> {
		@Override
		public int compare(RunningAppInfo lhs, RunningAppInfo rhs) {
			// Orders entries by label, ignoring case.
			return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
		}
	}
}
