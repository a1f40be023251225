/*
 * A Robolectric shadow of ActivityManager that plays a phone's process list: memory queries read a
 * static table of private dirty kilobytes by pid, and killBackgroundProcesses drops a package's
 * processes and adds their memory to the available memory. process() builds a process record and
 * registers its memory in the table. runProcesses puts the records into the shadow of
 * NCleaner.activityManager, with one running task and a user exclusion list. The table and the
 * kill log are static, so they outlive a test until clearRecords empties them; clear before
 * registering processes.
 */
package com.naver.android.ncleaner.ui.memory;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Debug;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.db.ExcludeUserDAO;
import com.naver.android.ncleaner.util.PackageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActivityManager as a phone gives it: each process's private dirty memory, and a kill that ends
 * the package's processes and gives their memory back. Kills are recorded in order.
 */
@Implements(ActivityManager.class)
public class PhoneActivityManagerShadow extends ShadowActivityManager {
	/**
	 * Pid to kilobytes, filled only by process(); a pid registered twice keeps its last value.
	 */
	static final Map<Integer, Integer> privateDirtyKb = new HashMap<Integer, Integer>();
	/**
	 * Package names in the order killBackgroundProcesses received them, repeats included.
	 */
	static final List<String> killed = new ArrayList<String>();

	static void clearRecords() {
		privateDirtyKb.clear();
		killed.clear();
	}

	static ActivityManager.RunningAppProcessInfo process(String name, int pid, int importance, int privateDirtyKb) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
		info.importance = importance;
		PhoneActivityManagerShadow.privateDirtyKb.put(pid, privateDirtyKb);
		return info;
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			Integer kb = privateDirtyKb.get(pids[i]);
			// A pid never registered through process() reports 0 KB instead of failing.
			infos[i].otherPrivateDirty = kb == null ? 0 : kb;
		}
		return infos;
	}

	@Implementation
	@Override
	protected synchronized void killBackgroundProcesses(String packageName) {
		killed.add(packageName);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		getMemoryInfo(memoryInfo);
		List<ActivityManager.RunningAppProcessInfo> alive = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (ActivityManager.RunningAppProcessInfo process : getRunningAppProcesses()) {
			// Matches the package itself and its colon-named sub-processes, so "com.game.task"
			// takes "com.game.task:remote" but not "com.game.taskx".
			if (process.processName.equals(packageName) || process.processName.startsWith(packageName + ":")) {
				// Every matched process must have been registered through process(), or the lookup
				// is null. Killing com.game.task with 5000 and 2000 KB adds 7000 * 1024 =
				// 7,168,000 bytes.
				memoryInfo.availMem += privateDirtyKb.get(process.pid) * 1024L;
			} else {
				alive.add(process);
			}
		}
		// The survivors replace the list, so later getRunningAppProcesses calls no longer show the
		// killed package.
		setProcesses(alive);
		setMemoryInfo(memoryInfo);
	}

	/** The phone runs these processes; com.game.task has a task and the user keeps com.bank.safe out of cleans. */
	static void runProcesses(ActivityManager.RunningAppProcessInfo... processes) {
		shadowOf(NCleaner.activityManager).setProcesses(Arrays.asList(processes));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName("com.game.task", "com.game.task.Main");
		shadowOf(NCleaner.activityManager).setTasks(Collections.singletonList(task));
		// Stored before the screen is built, so the screen reads com.bank.safe as excluded on its
		// first load.
		ExcludeUserDAO.getInstance().updateExcludeList(new ArrayList<String>(Arrays.asList("com.bank.safe")));
		PackageUtils.IsUserExcludePkg("", true);
	}
}
