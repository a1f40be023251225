/*
 * Runs the alarm broadcasts, but only once the access-terms setting is true, handing each action
 * to its own new worker thread. The workers count app launches, clean background processes, sample
 * a foreground app's resource use, and post notifications about unused apps or many running tasks.
 * The launch observer keeps the running-task set, the top recent-task package and the launcher
 * list in static fields, so each observe alarm is compared with what the previous one saw. The
 * instrument thread shares a static sample counter that writes a summary every fifth sample. When
 * the sampled app leaves the foreground, that counter restarts and the ACTION_INSTRUMENT alarm is
 * cancelled.
 */
package com.naver.android.ncleaner.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Debug.MemoryInfo;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppInfoDAO;
import com.naver.android.ncleaner.db.GameResLogDAO;
import com.naver.android.ncleaner.ui.ViewPagerActivity;
import com.naver.android.ncleaner.ui.optimize.GameFolderHistoryFragment;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.MemoryUtils;
import com.naver.android.ncleaner.util.PackageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Running-task packages seen by the previous observe pass; null until the first pass fills it,
	 * then cleared and refilled in place on each pass.
	 */
	private static HashSet<String> prevRunningTaskSet = null;
	/**
	 * Top recent-task package from the previous observe pass, or null when none could be read.
	 */
	private static String prevRecentTaskTopPkg = null;
	/**
	 * Launcher packages, read once on the first observe pass before getCurRecentTaskTopPkg first
	 * runs.
	 */
	private static ArrayList<String> launcherList = null;
	/**
	 * Held by each RunningAppObserver while it reads and replaces the static state above, as the
	 * threads of two observe alarms may overlap.
	 */
	private static final Object observeLock = new Object();
	/**
	 * Detail samples logged since the last summary; shared by every InstrumentThread and reset to
	 * 0 after each summary.
	 */
	private static int count = 0;
	
	/**
	 * Returns the package of the most recent task, but takes the second task instead when the
	 * first is a launcher. Example: tasks [launcher, game] give game, [launcher] alone gives the
	 * launcher, and an empty list gives null.
	 */
	private String getCurRecentTaskTopPkg() {
		String curRecentTaskTopPkg = null;
		
		try {
			// Two tasks are enough for the top one plus the one beneath a launcher.
			List<ActivityManager.RecentTaskInfo> recentTasks
					= NCleaner.activityManager.getRecentTasks(2, 0);
			if (recentTasks.size() > 0) {
				curRecentTaskTopPkg = recentTasks.get(0).baseIntent.getComponent().getPackageName();
				if (launcherList.contains(curRecentTaskTopPkg)
						&& recentTasks.size() > 1) {
					curRecentTaskTopPkg = recentTasks.get(1).baseIntent.getComponent().getPackageName();
				}
			}
		} catch (NullPointerException e) {
			// A recent task may lack a base intent or component
		}
		return curRecentTaskTopPkg;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every action is ignored until the access-terms setting is true.
		boolean isAccess = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_IS_ACCESS_TERM, false);
		if (!isAccess) {
			return;
		}
		
		String action = intent.getAction();
		// Each action starts a new thread, and onReceive returns without waiting for it.
		if (action.equals(NCleaner.ACTION_OBSERVE_RUNNING_APP)) {
			new RunningAppObserver(context).start();
		} else if (action.equals(NCleaner.ACTION_PERIODIC_CLEAN)) {
			new KillerThread().start();
		} else if (action.equals(NCleaner.ACTION_INSTRUMENT)) {
			// A zero startTimeMillis or pid makes InstrumentThread.run return without sampling, so
			// a missing extra ends up as a no-op.
			long startTimeMillis = intent.getLongExtra("com.naver.android.ncleaner.startTimeMillis", 0);
			String packageName = intent.getStringExtra("com.naver.android.ncleaner.package");
			int pid = intent.getIntExtra("com.naver.android.ncleaner.pid", 0);
			new InstrumentThread(startTimeMillis, packageName, pid).start();
		} else if (action.equals(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP)) {
			new ForgottenAppAlarmThread().start();
		} else if (action.equals(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK)) {
			new RunningTaskAlarmThread().start();
		}
	}

	/**
	 * Counts a launch for each package that newly appears in the running-task set or becomes the
	 * top recent task, writing its launch count plus one and the current time through AppInfoDAO.
	 */
	class RunningAppObserver extends Thread{
		Context mContext;
		
		public RunningAppObserver(Context context) {
			this.mContext = context;
		}
		
		public void run() {
			synchronized (observeLock) {
				// The first pass seeds the previous state from the current one, so apps already
				// running are not counted as launched then.
				if (prevRunningTaskSet == null) {
					prevRunningTaskSet = PackageUtils.getRunningTaskSet();
					launcherList = PackageUtils.getLauncherList();
					prevRecentTaskTopPkg = getCurRecentTaskTopPkg();
				} 
			
				HashSet<String> curRunningTaskSet = PackageUtils.getRunningTaskSet();
				// A TreeSet visits packages in name order and holds a package once, even when it
				// is both newly running and the new top task.
				TreeSet<String> newRunningTaskSet = new TreeSet<String>();
				newRunningTaskSet.addAll(curRunningTaskSet);
				newRunningTaskSet.removeAll(prevRunningTaskSet); // newRunningTaskSet contains only new running tasks			

				String curRecentTaskTopPkg = getCurRecentTaskTopPkg();
				// A null previous top counts as a change. Example: previous "a" and current "b"
				// add b and store b; previous "b" and current null add nothing and store null.
				boolean isSameAsPrevRecentTaskTopPkg
						= prevRecentTaskTopPkg == null ? false : prevRecentTaskTopPkg.equals(curRecentTaskTopPkg);
				if (!isSameAsPrevRecentTaskTopPkg) {
					if (curRecentTaskTopPkg != null) {
						newRunningTaskSet.add(curRecentTaskTopPkg);
					}
					prevRecentTaskTopPkg = curRecentTaskTopPkg;
				}
					
				if (!newRunningTaskSet.isEmpty()) {
					for (String newRunningTask : newRunningTaskSet) {
						// The cursor is read without being moved, so getAppInfoFromDB must return
						// it already on the package's row, with the launch count in column 3.
						Cursor cursor = AppInfoDAO.getInstance().getAppInfoFromDB(newRunningTask);
						int launchCnt = cursor.getInt(3);
						AppInfoDAO.getInstance().updateLaunch(newRunningTask,
								launchCnt + 1, System.currentTimeMillis());
						cursor.close();
					}
				}
				// The set is refilled in place rather than reassigned, so the same object carries
				// over to the next pass.
				prevRunningTaskSet.clear();
				prevRunningTaskSet.addAll(curRunningTaskSet);
			}
		}
	}

	/**
	 * Kills all background processes when the periodic-clean setting is on, which it is by
	 * default.
	 */
	class KillerThread extends Thread {
		
		public KillerThread() {
		}
		
		@Override
		public void run(){
			boolean isSetPeriodicClean = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_PERIODIC_CLEAN, true);
			
			if (isSetPeriodicClean) {
				int cleanMin = NCleaner.sharedPref.getInt(NCleaner.SETTING_PERIODIC_CLEAN_TIME, 5);

				long cleanedMemory = MemoryUtils.killAllBackgroundProcess(false);			
				
				@SuppressWarnings("unused")
				String s = cleanMin + "분 주기, 자동 청소함" + " (" + FileUtils.toReadableFileSize(cleanedMemory, true) + ")";
			
			}
		}
	}
	
	/**
	 * Takes one resource sample of a foreground app per ACTION_INSTRUMENT alarm, or ends the
	 * session once the app is no longer on top.
	 */
	class InstrumentThread extends Thread {
		
		private long startTimeMillis;
		private String packageName;
		private int pid;
		
		public InstrumentThread(long startTimeMillis, String packageName, int pid) {
			this.startTimeMillis = startTimeMillis;
			this.packageName = packageName;
			this.pid = pid;
		}

		/**
		 * Runs top once and returns the CPU value from this pid's line: the token containing "%",
		 * minus its last character, e.g. "12%" gives 12. Returns -1 on IOException and 0 when no
		 * line matches.
		 */
		private int getCpu() {
			int cpu = 0;
			Process proc = null;
			
			try {
				proc =  Runtime.getRuntime().exec("top -m 15 -d 1 -n 1");
				BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				
				for (String line = ""; (line = reader.readLine()) != null;) {					
					line = line.trim();
					// Matching the pid followed by a space keeps pid 12 from matching a line that
					// starts with 123.
					if (line.startsWith(pid + " ")) {
						StringTokenizer st = new StringTokenizer(line);
						while(st.hasMoreTokens()) {
							String token = st.nextToken();
							if (token.contains("%")) {
								String strCpu = token.substring(0, token.length() - 1);
								return Integer.parseInt(strCpu);
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			} finally {
				// Also closes the process's streams
				if (proc != null) {
					proc.destroy();
				}
			}

			return cpu;
		}

		/**
		 * Total PSS is reported in kilobytes, so it is multiplied by 1024 to give bytes.
		 */
		private long getMemory() {
			MemoryInfo memoryInfo = MemoryUtils.getProcessMemory(pid);
			return memoryInfo.getTotalPss() * 1024;
		}
		
		/**
		 * Sums received and sent bytes for the app's uid; these are running totals for the uid,
		 * not amounts for this sample alone.
		 */
		private long getNetwork() {
			ApplicationInfo applicationInfo = PackageUtils.findApplicationInfo(packageName);
			int uid = applicationInfo.uid;
	        long networkTraffic = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
			return networkTraffic;
		}
		
		/**
		 * Reads the sticky battery-changed broadcast by passing a null receiver, so no receiver
		 * stays registered.
		 */
		private int getBatteryPercentage() {
			Intent batteryStatus = NCleaner.context.registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, - 1);

			// The float cast stops the division from truncating: level 3 of scale 4 gives 0.75 and
			// returns 75.
			float batteryPct = level / (float) scale;
			return (int)(batteryPct * 100);
		}
		
		@Override
		public void run() {
			if (startTimeMillis == 0 || pid == 0) {
				return;
			}

			// The app counts as still on top when the top task's package name contains
			// packageName, so a longer name that includes it also matches.
			if (NCleaner.activityManager.getRunningTasks(1).get(0).
					topActivity.getPackageName().contains(packageName)) {
				
				// Background processes are cleaned before a sample only while the screen is on.
				if (NCleaner.sharedPref.getBoolean(NCleaner.PREF_IS_SCREEN_ON, false)) {
					MemoryUtils.killAllBackgroundProcess(false);
				}
				
				GameResLogDAO.getInstance().insertDetailLog(
						startTimeMillis, System.currentTimeMillis(), getCpu(), getMemory(), getNetwork(), getBatteryPercentage());
				count++;
				
				// NOTE. 5회마다 요약 로그 저장
				if (count % 5 == 0) {
					GameResLogDAO.getInstance().insertSummaryLog(startTimeMillis, packageName, false);			
					count = 0;
				}
			} else {				
				// NOTE. 앱 실행이 끝났을 경우의 처리
				Intent intent = new Intent();
		        intent.setAction(NCleaner.ACTION_INSTRUMENT);
		        PendingIntent sender = PendingIntent.getBroadcast(NCleaner.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				 
				// Stop instrumentation
				NCleaner.alarmManager.cancel(sender);
				
		        // The final summary is flagged true, and the shared sample count restarts for the
		        // next session.
		        GameResLogDAO.getInstance().insertSummaryLog(startTimeMillis, packageName, true);
		        count = 0;

		        // The history screen is refreshed only when its static instance is set.
		        if (GameFolderHistoryFragment.mGameFolderHistoryFragment != null) {
		        	GameFolderHistoryFragment.mGameFolderHistoryFragment.refreshAllSummaryLog();
		        }
			}
		}
	}
	
	/**
	 * Posts notification 0 about unused apps when both the global and forgotten-app notification
	 * settings are on. It records the check time even when no app is unused.
	 */
	class ForgottenAppAlarmThread extends Thread {
		
		public ForgottenAppAlarmThread() {
		}
		
		public void run() {
			boolean bNoti = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_NOTI_ON_OFF, true);
			boolean bForgottenAppNoti = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_NOTI_FORGOTTEN_APP_ON_OFF, true);
			
			if (bNoti && bForgottenAppNoti) {
				Intent intent = new Intent(NCleaner.context, ViewPagerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(NCleaner.ACTION_ALARM_CLICK, NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP);
				PendingIntent content = PendingIntent.getActivity(NCleaner.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				int unusedAppCnt = AppInfoDAO.getInstance().getUnusedAppCnt();
				
				if (unusedAppCnt > 0) {
					// The shared NCleaner.noti object is reused, with its ticker, title, text and
					// tap intent overwritten before notify.
					NCleaner.noti.tickerText = String.format(NCleaner.res.getString(R.string.noti_unused_app_ticker), unusedAppCnt);
					NCleaner.noti.contentView.setTextViewText(R.id.noti_title,
							String.format(NCleaner.res.getString(R.string.noti_unused_app_title), unusedAppCnt));
	    			NCleaner.noti.contentView.setTextViewText(R.id.noti_text, NCleaner.res.getString(R.string.noti_unused_app_text));
	    			NCleaner.noti.contentIntent = content;
					NCleaner.notiManager.notify(0, NCleaner.noti);
				}
					
				Editor edit = NCleaner.sharedPref.edit();
    			edit.putLong(NCleaner.LAST_ALARM_TIME_FORGOTTEN_APP, System.currentTimeMillis());
    			edit.commit();
			}
		}
	}
	
	/**
	 * Counts the processes whose package is killable, is in the running-task set and is not this
	 * app. It notifies with id 1 when that count reaches a stored threshold.
	 */
	class RunningTaskAlarmThread extends Thread {
		public RunningTaskAlarmThread() {
		}

		public void run() {
			boolean bNoti = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_NOTI_ON_OFF, true);
			boolean bRunAppNoti = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_NOTI_RUN_APP_ON_OFF, true);
			
			if (bNoti && bRunAppNoti) {
				Intent intent = new Intent(NCleaner.context, ViewPagerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(NCleaner.ACTION_ALARM_CLICK, NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK);
				// Request code 1, unlike the 0 used by the forgotten-app alert, keeps the two
				// PendingIntents apart, since their intents differ only in extras.
				PendingIntent content = PendingIntent.getActivity(NCleaner.context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				HashSet<String> runningTaskSet = PackageUtils.getRunningTaskSet();
				HashSet<String> killablePackageSet = new HashSet<String>(PackageUtils.getKillablePackageList(true));
				int runningTaskCnt = 0;
				
				// The count goes up once per process, so a package with several processes adds
				// more than one.
				for (RunningAppProcessInfo runningAppProcessInfo : NCleaner.activityManager.getRunningAppProcesses()) {
					String pkgName = PackageUtils.getPackageName(runningAppProcessInfo.processName);
					if (killablePackageSet.contains(pkgName) 
							&& runningTaskSet.contains(pkgName)
							&& !pkgName.equals(NCleaner.context.getPackageName())) {
						runningTaskCnt++;
					}
				}
				
				int runningTaskCntThreshold
						= NCleaner.sharedPref.getInt(NCleaner.ALARM_RUNNING_TASK_CNT_THRESHOLD, 5);
				
				// After an alert the threshold becomes the count plus one: with threshold 5 and 6
				// running tasks it fires, and the next alert needs 7.
				if (runningTaskCnt >= runningTaskCntThreshold) {
					NCleaner.noti.tickerText = String.format(NCleaner.res.getString(R.string.noti_running_task_ticker), runningTaskCnt);
					NCleaner.noti.contentView.setTextViewText(R.id.noti_title,
							String.format(NCleaner.res.getString(R.string.noti_running_task_title), runningTaskCnt));
	    			NCleaner.noti.contentView.setTextViewText(R.id.noti_text, NCleaner.res.getString(R.string.noti_running_task_text));
	    			NCleaner.noti.contentIntent = content;
					NCleaner.notiManager.notify(1, NCleaner.noti);
					
					Editor edit = NCleaner.sharedPref.edit();
	    			edit.putInt(NCleaner.ALARM_RUNNING_TASK_CNT_THRESHOLD, runningTaskCnt + 1);
	    			edit.commit();
				}
				
				// The check time is recorded whether or not an alert fired.
				Editor edit = NCleaner.sharedPref.edit();
    			edit.putLong(NCleaner.LAST_ALARM_TIME_RUNNING_TASK, System.currentTimeMillis());
    			edit.commit();
			}
		}
	}
}
