package com.naver.android.ncleaner.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.db.ExcludeDAO;
import com.naver.android.ncleaner.db.ExcludeUserDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Package and process queries on NCleaner.pkgManager and NCleaner.activityManager.
 */
public class PackageUtils {

	/** Store genres of games, as the store page writes them ("&amp;" turned into "&"). */
	private static final Set<String> GAME_CATEGORY_SET = new HashSet<String>(Arrays.asList(
			"Action", "Adventure", "Arcade", "Board", "Card", "Casino", "Casual", "Educational", "Music",
			"Puzzle", "Racing", "Role Playing", "Simulation", "Sports", "Strategy", "Trivia", "Word",
			"Arcade & Action", "Brain & Puzzle", "Cards & Casino", "Sports Games"));

	/** Cached exclusion lists (system apps / user apps), loaded once per application and on reload. */
	private static HashSet<String> excludeSet = null;
	private static HashSet<String> userExcludeSet = null;
	private static Context excludeSetContext = null;
	private static Context userExcludeSetContext = null;

	/** @return the installed package's ApplicationInfo, null when it is not installed */
	public static ApplicationInfo findApplicationInfo(String pkg) {
		try {
			return NCleaner.pkgManager.getApplicationInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isInstalled(String pkg) {
		return findApplicationInfo(pkg) != null;
	}

	/** "pkg:remote" gives "pkg"; a name without ':' is the package itself. */
	public static String getPackageName(String processName) {
		int index = processName.indexOf(':');
		return index < 0 ? processName : processName.substring(0, index);
	}

	/** Packages that have a running task (its root or top activity). */
	public static HashSet<String> getRunningTaskSet() {
		HashSet<String> taskSet = new HashSet<String>();
		for (ActivityManager.RunningTaskInfo task : NCleaner.activityManager.getRunningTasks(Integer.MAX_VALUE)) {
			if (task.baseActivity != null) {
				taskSet.add(task.baseActivity.getPackageName());
			}
			if (task.topActivity != null) {
				taskSet.add(task.topActivity.getPackageName());
			}
		}
		return taskSet;
	}

	/** Packages of the home (launcher) apps. */
	public static ArrayList<String> getLauncherList() {
		ArrayList<String> launcherList = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		for (ResolveInfo resolveInfo : NCleaner.pkgManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
			if (!launcherList.contains(resolveInfo.activityInfo.packageName)) {
				launcherList.add(resolveInfo.activityInfo.packageName);
			}
		}
		return launcherList;
	}

	/**
	 * Whether a clean may kill this process: not this app, on no exclusion list, and of service or
	 * lower importance (background, cached...), so foreground, visible, perceptible and persistent
	 * processes stay. With withTask false, packages that have a running task stay too.
	 */
	public static boolean isCleanCandidateProcess(ActivityManager.RunningAppProcessInfo process, boolean withTask) {
		return isCleanCandidateProcess(process, withTask ? null : getRunningTaskSet());
	}

	private static boolean isCleanCandidateProcess(ActivityManager.RunningAppProcessInfo process, Set<String> keptTaskSet) {
		String pkgName = getPackageName(process.processName);
		if (pkgName.equals(NCleaner.context.getPackageName())) {
			return false;
		}
		if (process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
			return false;
		}
		if (IsExcludePkg(pkgName, false) || IsUserExcludePkg(pkgName, false)) {
			return false;
		}
		return keptTaskSet == null || !keptTaskSet.contains(pkgName);
	}

	/** Packages of the running processes a clean may kill (see isCleanCandidateProcess), each once. */
	public static ArrayList<String> getKillablePackageList(boolean withTask) {
		Set<String> keptTaskSet = withTask ? null : getRunningTaskSet();
		ArrayList<String> killableList = new ArrayList<String>();
		List<ActivityManager.RunningAppProcessInfo> processList = NCleaner.activityManager.getRunningAppProcesses();
		if (processList == null) {
			return killableList;
		}
		for (ActivityManager.RunningAppProcessInfo process : processList) {
			String pkgName = getPackageName(process.processName);
			if (!killableList.contains(pkgName) && isCleanCandidateProcess(process, keptTaskSet)) {
				killableList.add(pkgName);
			}
		}
		return killableList;
	}

	/** Whether the package is on the system-app exclusion list; reload re-reads the list from the DB. */
	public static synchronized boolean IsExcludePkg(String pkg, boolean reload) {
		if (reload || excludeSetContext != NCleaner.context) {
			excludeSet = new HashSet<String>(ExcludeDAO.getInstance().getExcludeList());
			excludeSetContext = NCleaner.context;
		}
		return excludeSet.contains(pkg);
	}

	/** Whether the package is on the user-app exclusion list; reload re-reads the list from the DB. */
	public static synchronized boolean IsUserExcludePkg(String pkg, boolean reload) {
		if (reload || userExcludeSetContext != NCleaner.context) {
			userExcludeSet = new HashSet<String>(ExcludeUserDAO.getInstance().getExcludeList());
			userExcludeSetContext = NCleaner.context;
		}
		return userExcludeSet.contains(pkg);
	}

	public static Set<String> getGameCategorySet() {
		return GAME_CATEGORY_SET;
	}

	public static boolean isGame(String category) {
		return GAME_CATEGORY_SET.contains(category);
	}
}
