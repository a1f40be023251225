package com.naver.android.ncleaner.util;

import android.app.ActivityManager;
import android.os.Debug;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.db.AppInfoDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Memory figures of the device and its processes, in bytes, and the background clean.
 */
public class MemoryUtils {

	private static final Random random = new Random();

	/** Total RAM in bytes. */
	public static long getTotalRAM() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		NCleaner.activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}

	/** Available RAM in bytes. */
	public static long getTotalSystemAvailMem() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		NCleaner.activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	/** Memory of the process (sizes in KB); empty when the system gives nothing for that pid. */
	public static Debug.MemoryInfo getProcessMemory(int pid) {
		Debug.MemoryInfo[] memoryInfos = NCleaner.activityManager.getProcessMemoryInfo(new int[] { pid });
		if (memoryInfos == null || memoryInfos.length == 0 || memoryInfos[0] == null) {
			return new Debug.MemoryInfo();
		}
		return memoryInfos[0];
	}

	/**
	 * Kills the background processes of every killable package (PackageUtils.getKillablePackageList;
	 * with withTask false, packages that have a running task are spared).
	 * @return the bytes freed: the private dirty memory of the killed processes
	 */
	public static long killAllBackgroundProcess(boolean withTask) {
		HashSet<String> killableSet = new HashSet<String>(PackageUtils.getKillablePackageList(withTask));
		long freed = 0;

		List<ActivityManager.RunningAppProcessInfo> processList = NCleaner.activityManager.getRunningAppProcesses();
		if (processList != null) {
			for (ActivityManager.RunningAppProcessInfo process : processList) {
				if (killableSet.contains(PackageUtils.getPackageName(process.processName))) {
					freed += getProcessMemory(process.pid).getTotalPrivateDirty() * 1024L;
				}
			}
		}

		for (String pkgName : killableSet) {
			NCleaner.activityManager.killBackgroundProcesses(pkgName);
		}
		return freed;
	}

	/**
	 * A random running service of another package that has no running task (an app that runs in
	 * the background by itself); null when there is none.
	 */
	public static ActivityManager.RunningServiceInfo pickRandomBGProc() {
		HashSet<String> runningTaskSet = PackageUtils.getRunningTaskSet();
		ArrayList<ActivityManager.RunningServiceInfo> bgServiceList = new ArrayList<ActivityManager.RunningServiceInfo>();

		for (ActivityManager.RunningServiceInfo service : NCleaner.activityManager.getRunningServices(Integer.MAX_VALUE)) {
			String pkgName = service.service.getPackageName();
			if (service.pid != 0 && !pkgName.equals(NCleaner.context.getPackageName())
					&& !runningTaskSet.contains(pkgName)) {
				bgServiceList.add(service);
			}
		}

		if (bgServiceList.isEmpty()) {
			return null;
		}
		return bgServiceList.get(random.nextInt(bgServiceList.size()));
	}

	/** Measures the service's process and folds it into its package's memory average (null: nothing). */
	public static void updateBGProcMem(ActivityManager.RunningServiceInfo service) {
		if (service == null) {
			return;
		}
		long mem = getProcessMemory(service.pid).getTotalPrivateDirty() * 1024L;
		AppInfoDAO.getInstance().updateMemAvg(service.service.getPackageName(), mem);
	}
}
