/*
 * Runs AlarmReceiver's periodic clean under Robolectric, with a shadow ActivityManager that
 * records each killBackgroundProcesses call instead of killing anything. The test sets the running
 * task and six processes, excludes one user package, and checks that of five distinct packages
 * only com.bg is killed. It then adds com.bg to the system exclusion list, reloads it, and checks
 * that nothing is killed. clean() clears the record before each run and waits for the receiver's
 * killer threads, so each assertion sees only that run's kills.
 */
package com.naver.android.ncleaner.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Intent;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.db.ExcludeDAO;
import com.naver.android.ncleaner.db.ExcludeUserDAO;
import com.naver.android.ncleaner.receiver.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The periodic clean (AlarmReceiver PERIODIC_CLEAN): which running processes it kills. Process names
 * map to packages ("pkg:remote" is pkg); foreground, excluded and (for the automatic clean) task
 * packages are spared; the exclusion lists take effect once reloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundCleanTest.KillRecordingShadow.class)
public class BackgroundCleanTest {

	@Implements(ActivityManager.class)
	public static class KillRecordingShadow extends ShadowActivityManager {
		/**
		 * Static because Robolectric creates the shadow instance, so the test reads kills through
		 * the class; synchronized because kills are added on the receiver's killer thread while
		 * the test thread reads the list.
		 */
		static final List<String> killed = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			killed.add(packageName);
		}
	}

	@Test
	public void periodicCleanKillsOnlyKillableBackgroundPackages() throws InterruptedException {
		NCleaner.sharedPref.edit().putBoolean("isAccessTerm", true).commit();
		ShadowActivityManager shadowAm = shadowOf(NCleaner.activityManager);

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Making com.task the base and top activity of a running task is what spares the com.task
		// process.
		task.baseActivity = task.topActivity = new ComponentName("com.task", "com.task.Main");
		shadowAm.setTasks(Arrays.asList(task));
		shadowAm.setProcesses(Arrays.asList(
				process("com.fg", 1, RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
				process("com.user.excluded:svc", 2, RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				process("com.task", 3, RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				process("com.bg:remote", 4, RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				process("com.bg", 5, RunningAppProcessInfo.IMPORTANCE_SERVICE),
				process(NCleaner.context.getPackageName(), 6, RunningAppProcessInfo.IMPORTANCE_BACKGROUND)));
		ExcludeUserDAO.getInstance().updateExcludeList(new ArrayList<String>(Arrays.asList("com.user.excluded")));
		// The true argument reloads the cached user list after the DAO update; without this
		// reload, com.user.excluded would not yet count.
		PackageUtils.IsUserExcludePkg("", true);

		// com.bg:remote and com.bg both map to com.bg, yet it is expected only once, so the clean
		// must kill each package at most once.
		assertEquals(Arrays.asList("com.bg"), clean());

		// A system-app exclusion counts once RemoveAppActivity's reload has run.
		ExcludeDAO.getInstance().updateExcludeList(new ArrayList<String>(Arrays.asList("com.bg")));
		PackageUtils.IsExcludePkg("", true);
		assertEquals(Collections.<String>emptyList(), clean());
	}

	private static RunningAppProcessInfo process(String name, int pid, int importance) {
		// The package list is null, so the clean must take the package from the process name.
		RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, null);
		info.importance = importance;
		return info;
	}

	private static List<String> clean() throws InterruptedException {
		KillRecordingShadow.killed.clear();
		new AlarmReceiver().onReceive(NCleaner.context, new Intent(NCleaner.ACTION_PERIODIC_CLEAN));
		// Kills happen on KillerThread, so reading before joining could miss them; a thread that
		// has already ended is no longer listed and needs no wait.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("AlarmReceiver$KillerThread")) {
				thread.join(10000);
			}
		}
		// A copy, so the next run's clear() leaves this result unchanged.
		return new ArrayList<String>(KillRecordingShadow.killed);
	}
}
