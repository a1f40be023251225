/*
 * Sends intents straight to the app's broadcast receivers and checks their effects on the shadow
 * alarm manager, preferences, toasts, notifications and the DAO tables. A custom ActivityManager
 * shadow makes every process report 1 MB, so cleaned sizes and memory samples are fixed numbers.
 * receive runs onReceive, joins the threads it started, and drains the main looper, so background
 * work and posted UI updates have finished before each assertion. setUp marks the terms accepted,
 * since without that the first test shows an unlock scheduling nothing. setTasks and setProcesses
 * supply the running tasks and processes the receivers read.
 */
package com.naver.android.ncleaner.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppCategoryDAO;
import com.naver.android.ncleaner.db.AppInfoDAO;
import com.naver.android.ncleaner.db.DatabaseTest;
import com.naver.android.ncleaner.db.GameResLogDAO;
import com.naver.android.ncleaner.service.ScreenOnOffService;
import com.naver.android.ncleaner.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Each receiver action's effect; the receivers' threads are joined. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceiverTest.MemoryShadow.class)
public class ReceiverTest {

	/** Every process uses 1 MB (private dirty and PSS). */
	@Implements(ActivityManager.class)
	public static class MemoryShadow extends ShadowActivityManager {
		/**
		 * MemoryInfo fields are in kB, so 1024 for each pid equals 1 MB, which is the 1024 * 1024
		 * bytes expected in the toast and in the game summary.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				infos[i].dalvikPrivateDirty = 1024;
				infos[i].dalvikPss = 1024;
			}
			return infos;
		}
	}

	/**
	 * Taken in setUp from NCleaner.alarmManager, so it sees every alarm the receivers set or
	 * cancel.
	 */
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		NCleaner.sharedPref.edit().putBoolean("isAccessTerm", true).commit();
		alarms = shadowOf(NCleaner.alarmManager);
	}

	/**
	 * Only threads that did not exist before the call, and that are either app classes or carry a
	 * default "Thread-" name, are joined, for up to 20 s each. Draining the looper afterwards
	 * delivers the toasts and UI posts those threads made.
	 */
	static void receive(BroadcastReceiver receiver, Intent intent) throws InterruptedException {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		receiver.onReceive(NCleaner.context, intent);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && (t.getClass().getName().startsWith("com.naver") || t.getName().startsWith("Thread-"))) {
				t.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the repeat interval of the first scheduled alarm whose saved intent carries this
	 * action, or -1 when no such alarm exists.
	 */
	long interval(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm.interval;
			}
		}
		return -1;
	}

	/**
	 * Each task's base and top activity is "<pkg>.Main". With no arguments, the task list is
	 * emptied.
	 */
	static void setTasks(String... pkgs) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String pkg : pkgs) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = task.topActivity = new ComponentName(pkg, pkg + ".Main");
			tasks.add(task);
		}
		shadowOf(NCleaner.activityManager).setTasks(tasks);
	}

	/**
	 * Pids count up from 100 in argument order, and each process is marked background importance.
	 */
	static void setProcesses(String... pkgs) {
		List<RunningAppProcessInfo> list = new ArrayList<RunningAppProcessInfo>();
		for (int i = 0; i < pkgs.length; i++) {
			RunningAppProcessInfo info = new RunningAppProcessInfo(pkgs[i], 100 + i, null);
			info.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			list.add(info);
		}
		shadowOf(NCleaner.activityManager).setProcesses(list);
	}

	@Test
	public void screenStateSchedulesCleansAndCancels() throws InterruptedException {
		String observe = NCleaner.ACTION_OBSERVE_RUNNING_APP, periodic = NCleaner.ACTION_PERIODIC_CLEAN;
		NCleaner.sharedPref.edit().putBoolean("isAccessTerm", false).commit();
		receive(new ScreenStateReceiver(), new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		NCleaner.sharedPref.edit().putBoolean("isAccessTerm", true).commit();
		setProcesses("com.bg");
		receive(new ScreenStateReceiver(), new Intent(Intent.ACTION_USER_PRESENT));
		// An unlock schedules the running-app check every 64 s and the periodic clean every 5
		// minutes, and the single background process, com.bg, gives a cleaned size of 1 MB.
		assertEquals(64000, interval(observe));
		assertEquals(5 * 60000, interval(periodic));
		assertTrue(NCleaner.sharedPref.getBoolean(NCleaner.PREF_IS_SCREEN_ON, false));
		assertEquals(String.format(NCleaner.res.getString(R.string.auto_clean_toast), FileUtils.toReadableFileSize(1024 * 1024, 0, true)),
				ShadowToast.getTextOfLatestToast());
		// a second unlock within 3 s cleans no more
		receive(new ScreenStateReceiver(), new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(1, ShadowToast.shownToastCount());

		// Screen off cancels both alarms and clears the screen-on flag.
		receive(new ScreenStateReceiver(), new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(NCleaner.sharedPref.getBoolean(NCleaner.PREF_IS_SCREEN_ON, true));

		// The stored value is in minutes: 10 becomes 10 * 60000 = 600000 ms.
		NCleaner.sharedPref.edit().putInt("PeriodicCleanTime", 10).commit();
		receive(new ScreenStateReceiver(), new Intent(NCleaner.ACTION_SETTING_CHANGED));
		assertEquals(10 * 60000, interval(periodic));
		NCleaner.sharedPref.edit().putBoolean("PeriodicClean", false).commit();
		receive(new ScreenStateReceiver(), new Intent(NCleaner.ACTION_SETTING_CHANGED));
		assertEquals(-1, interval(periodic));

		// Boot completion starts ScreenOnOffService.
		receive(new ScreenStateReceiver(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ScreenOnOffService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void launchCounterCountsNewTopTasksOnce() throws InterruptedException {
		DatabaseTest.install("com.game", "Game", System.currentTimeMillis());
		Intent tick = new Intent(NCleaner.ACTION_OBSERVE_RUNNING_APP);
		// The first tick sees no tasks, so com.game on top counts as a new launch on the next
		// tick, and the third tick with the same top task adds nothing.
		setTasks();
		receive(new AlarmReceiver(), tick);
		setTasks("com.game");
		receive(new AlarmReceiver(), tick);
		receive(new AlarmReceiver(), tick);
		Cursor c = AppInfoDAO.getInstance().getAppInfoFromDB("com.game");
		assertEquals(1, c.getInt(3));
		assertTrue(System.currentTimeMillis() - c.getLong(4) < 60000);
		c.close();
	}

	@Test
	public void noticesPostedWithTheirCounts() throws InterruptedException {
		DatabaseTest.install("com.old", "Old", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
		receive(new AlarmReceiver(), new Intent(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP));
		// The forgotten-app notice uses id 0 and the running-task notice id 1. The count in each
		// ticker comes from the current data: one 30-day-old app, then five tasks.
		Notification noti = shadowOf(NCleaner.notiManager).getNotification(0);
		assertEquals(String.format(NCleaner.res.getString(R.string.noti_unused_app_ticker), 1), noti.tickerText);
		assertEquals(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP,
				shadowOf(noti.contentIntent).getSavedIntent().getStringExtra(NCleaner.ACTION_ALARM_CLICK));

		String[] pkgs = { "com.t1", "com.t2", "com.t3", "com.t4", "com.t5" };
		setTasks(pkgs);
		setProcesses(pkgs);
		receive(new AlarmReceiver(), new Intent(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK));
		noti = shadowOf(NCleaner.notiManager).getNotification(1);
		assertEquals(String.format(NCleaner.res.getString(R.string.noti_running_task_ticker), 5), noti.tickerText);
		// After five running tasks are reported, the threshold is raised to 6, so the same five no
		// longer qualify.
		assertEquals(6, NCleaner.sharedPref.getInt(NCleaner.ALARM_RUNNING_TASK_CNT_THRESHOLD, 0));
		// the same five again stay under the raised threshold; a switched-off notice posts nothing
		NCleaner.notiManager.cancelAll();
		receive(new AlarmReceiver(), new Intent(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK));
		NCleaner.sharedPref.edit().putBoolean("notiForgottenAppOnOff", false).commit();
		receive(new AlarmReceiver(), new Intent(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP));
		assertEquals(0, shadowOf(NCleaner.notiManager).size());
	}

	/**
	 * Carries the run's start time, package and pid. Samples sharing one start time belong to the
	 * same run.
	 */
	static Intent instrument(long start) {
		return new Intent(NCleaner.ACTION_INSTRUMENT).putExtra("com.naver.android.ncleaner.startTimeMillis", start)
				.putExtra("com.naver.android.ncleaner.package", "com.game").putExtra("com.naver.android.ncleaner.pid", 77);
	}

	/**
	 * A sticky broadcast, so a later registerReceiver(null, filter) for battery changes returns
	 * this level out of 100.
	 */
	static void battery(int level) {
		NCleaner.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@Test
	public void instrumentLogsSamplesThenFinalSummary() throws InterruptedException {
		DatabaseTest.install("com.game", "Game", System.currentTimeMillis());
		// as ShortcutActivity schedules it
		PendingIntent sender = PendingIntent.getBroadcast(NCleaner.context, 0, new Intent(NCleaner.ACTION_INSTRUMENT), 0);
		NCleaner.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, 10000, sender);
		// a run that ended before its first sample leaves the count at zero
		setTasks("com.launcher");
		// With the launcher on top, the run ends before any sample is taken, and ending a run
		// cancels the repeating alarm, as the last assertion shows, so the alarm is set again
		// below.
		receive(new AlarmReceiver(), instrument(500));

		setTasks("com.game");
		NCleaner.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, 10000, sender);
		battery(80);
		for (int i = 0; i < 5; i++) {
			// Five samples with com.game on top produce one summary row that is not yet final.
			receive(new AlarmReceiver(), instrument(1000));
		}
		Cursor c = GameResLogDAO.getInstance().getSummaryLogList();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(0, c.getInt(c.getColumnIndex("final")));
		c.close();

		// Battery going from 80 to 78 gives a drain of 2. Once the launcher is back on top, the
		// run is closed as final and its alarm cancelled.
		battery(78);
		receive(new AlarmReceiver(), instrument(1000));
		setTasks("com.launcher");
		receive(new AlarmReceiver(), instrument(1000));
		assertNull(alarms.getNextScheduledAlarm());
		c = GameResLogDAO.getInstance().getSummaryLogList();
		c.moveToFirst();
		assertEquals("com.game", c.getString(c.getColumnIndex("pkg")));
		assertEquals(1024 * 1024, c.getLong(c.getColumnIndex("mem")));
		assertEquals(2, c.getInt(c.getColumnIndex("battery")));
		assertEquals(1, c.getInt(c.getColumnIndex("final")));
		c.close();
	}

	/**
	 * Scans every row the zero-memory query returns. A new row with no memory average yet shows up
	 * there.
	 */
	static boolean hasRow(String pkg) {
		Cursor c = AppInfoDAO.getInstance().getZeroMemAppInfoFromDB();
		boolean found = false;
		while (c.moveToNext()) {
			found |= pkg.equals(c.getString(0));
		}
		c.close();
		return found;
	}

	@Test
	public void packageRowAddedWithCategoryAndDropped() throws InterruptedException {
		// The table is filled before com.added exists, so its row can only come from the receiver.
		AppInfoDAO.getInstance();
		DatabaseTest.install("com.added", "Added", System.currentTimeMillis());
		assertFalse(hasRow("com.added"));
		receive(new PackageReceiver(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.added")));
		assertTrue(hasRow("com.added"));
		// the server's category, or "Unknown" when it cannot be asked
		assertFalse(AppCategoryDAO.getInstance().getCategory("com.added").isEmpty());

		// The package leaves the shadow package manager before the removal broadcast, matching the
		// state the receiver would see.
		shadowOf(NCleaner.pkgManager).deletePackage("com.added");
		receive(new PackageReceiver(), new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.added")));
		assertFalse(hasRow("com.added"));
	}
}
