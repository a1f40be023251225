/*
 * Robolectric tests of the app management page inside the main pager. setUp installs four packages
 * into the shadow package manager, with APK files sized to set each app's size, and seeds last
 * launches and memory averages through AppInfoDAO. It also resets the fragment's static sort and
 * filter state, then opens the pager on the app page. The list fills on background threads, so
 * each check is polled with waitFor, which idles the main looper until the row order matches.
 * install and waitFor are public static and also used by ShortcutActivityTest.
 */
package com.naver.android.ncleaner.ui.app_manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppInfoDAO;
import com.naver.android.ncleaner.ui.ViewPagerActivity;
import com.naver.android.ncleaner.ui.optimize.GameDialog;
import com.naver.android.ncleaner.ui.optimize.ShortcutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app management page as the main screen hosts it: sorts, the re-run filter, the row menu's
 * Delete and Optimize.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFragmentTest {
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The L keeps the arithmetic in long,
	 * since 30 × DAY = 2,592,000,000 is past the int range.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Bytes in a mebibyte, 1,048,576; Delta's MB / 2 gives 524,288 bytes.
	 */
	static final long MB = 1024L * 1024;

	ViewPagerActivity activity;
	ListView listView;

	@Before
	public void setUp() throws Exception {
		// All install and launch times are taken from this one instant, so the day-based order
		// stays fixed during a test.
		long now = System.currentTimeMillis();
		// Never launched: Alpha and Delta. Launched: Bravo 5 days ago, Charlie an hour ago.
		install("com.t.alpha", "Alpha", now - 30 * DAY, 3 * MB);
		install("com.t.bravo", "Bravo", now - 60 * DAY, 1 * MB);
		install("com.t.charlie", "Charlie", now - 60 * DAY, 2 * MB);
		install("com.t.delta", "Delta", now - 2 * DAY, MB / 2);
		AppInfoDAO dao = AppInfoDAO.getInstance();
		// Only Bravo and Charlie get launch records, which puts them last in unused-time order and
		// keeps only them under the re-run filter.
		dao.updateLaunch("com.t.bravo", 3, now - 5 * DAY);
		dao.updateLaunch("com.t.charlie", 7, now - 3600 * 1000);
		// Memory averages of 20 MB and 10 MB put Bravo before Charlie in memory order; Alpha and
		// Delta have none, so their relative order is not checked.
		dao.updateMemAvg("com.t.bravo", 20 * MB);
		dao.updateMemAvg("com.t.charlie", 10 * MB);
		// Both fields are static and outlive a test, so they are reset before the activity reads
		// them.
		AppFragment.isBGFiltered = false;
		AppFragment.comparator = new AppFragment.LastLaunchTimeComparator();

		activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		// Index 2 of the pager hosts the app fragment, reached through its static appFragment
		// field.
		ViewPagerActivity.mPager.setCurrentItem(2);
		listView = (ListView) ViewPagerActivity.appFragment.getView().findViewById(R.id.appListView);
	}

	@Test
	public void sortsAndRerunFilterOrderAndPickRows() throws Exception {
		// Never-launched Alpha and Delta come first by label, then Bravo, launched 5 days ago,
		// before Charlie, launched an hour ago.
		waitFor("unused-time order", rowsAre("com.t.alpha", "com.t.delta", "com.t.bravo", "com.t.charlie"));

		View spinner = ViewPagerActivity.appFragment.getView().findViewById(R.id.sortSpinner);
		// Position 1 sorts by size, largest first: Alpha 3 MB, Charlie 2 MB, Bravo 1 MB, Delta 0.5
		// MB.
		chooseFromPopup(spinner, 1);
		waitFor("size order", rowsAre("com.t.alpha", "com.t.charlie", "com.t.bravo", "com.t.delta"));
		chooseFromPopup(spinner, 2);
		waitFor("memory order", new Callable<Boolean>() {
			public Boolean call() {
				List<String> rows = rows();
				return rows.size() == 4 && rows.subList(0, 2).equals(Arrays.asList("com.t.bravo", "com.t.charlie"));
			}
		});

		// A touch on the right part of the top bar turns the re-run filter on, and another one off.
		View top = ViewPagerActivity.appFragment.getView().findViewById(R.id.app_top);
		// x = width − 5 lands on the right part of the top bar.
		tap(top, top.getWidth() - 5);
		waitFor("re-run apps only", rowsAre("com.t.bravo", "com.t.charlie"));
		assertTrue(AppFragment.isBGFiltered);
		tap(top, top.getWidth() - 5);
		waitFor("filter off", new Callable<Boolean>() {
			public Boolean call() {
				return rows().size() == 4;
			}
		});
	}

	@Test
	public void deleteRemovesRowOnceThePackageIsGone() throws Exception {
		waitFor("list", rowsAre("com.t.alpha", "com.t.delta", "com.t.bravo", "com.t.charlie"));
		ShadowActivity shadowActivity = shadowOf(activity);

		// Cancelled uninstall: the package is still there, so the row stays.
		openRowMenu("com.t.delta").performItemClick(null, 0, 0);
		// Item 0 of the row menu is Delete, which starts the system's uninstall screen for a
		// result.
		ShadowActivity.IntentForResult delete = shadowActivity.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, delete.intent.getAction());
		assertEquals("package:com.t.delta", delete.intent.getDataString());
		shadowActivity.receiveResult(delete.intent, Activity.RESULT_CANCELED, null);
		assertEquals(4, rows().size());

		openRowMenu("com.t.bravo").performItemClick(null, 0, 0);
		delete = shadowActivity.getNextStartedActivityForResult();
		// The package is removed from the shadow package manager before the result arrives, as a
		// real uninstall would do.
		shadowOf(activity.getPackageManager()).deletePackage("com.t.bravo");
		shadowActivity.receiveResult(delete.intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("com.t.alpha", "com.t.delta", "com.t.charlie"), rows());
		// After the delete, the second column of Bravo's database record reads "unknown".
		assertEquals("unknown", AppInfoDAO.getInstance().getAppInfoFromDB("com.t.bravo").getString(1));
		assertTrue(AppFragment.hasDeleteAction);
	}

	@Test
	public void optimizeSendsShortcutAndThenRunsTheApp() throws Exception {
		waitFor("list", rowsAre("com.t.alpha", "com.t.delta", "com.t.bravo", "com.t.charlie"));
		// The icon gives the shortcut a real bitmap to carry.
		shadowOf(activity.getPackageManager()).setApplicationIcon("com.t.charlie",
				new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));

		// A label given as styled text.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.t.charlie").applicationInfo.nonLocalizedLabel = Html.fromHtml("<b>Charlie</b>");
		ListView menu = openRowMenu("com.t.charlie");
		// Before the dialog is answered, item 1 reads Optimize.
		assertEquals(activity.getString(R.string.app_popup_optimize), menu.getAdapter().getItem(1));
		menu.performItemClick(null, 1, 1);
		// A one-element array lets the anonymous Callable store its result, because a captured
		// local must be effectively final.
		final Intent[] shortcut = new Intent[1];
		waitFor("INSTALL_SHORTCUT broadcast", new Callable<Boolean>() {
			public Boolean call() {
				// Every broadcast is scanned and the last INSTALL_SHORTCUT wins.
				for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
					if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
						shortcut[0] = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
					}
				}
				return shortcut[0] != null;
			}
		});
		assertEquals(ShortcutActivity.class.getName(), shortcut[0].getComponent().getClassName());
		assertEquals("StartOneApp", shortcut[0].getAction());
		assertEquals("com.t.charlie", shortcut[0].getStringExtra("pkgNm"));
		// The default of true makes this fail if the bGame extra is missing rather than false.
		assertFalse(shortcut[0].getBooleanExtra("bGame", true));

		// The dialog's "don't show again" stores the preference the callers read.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof GameDialog && dialog.isShowing());
		dialog.findViewById(R.id.btn_not_show).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(NCleaner.sharedPref.getBoolean("isShortCutDialogView", false));

		// Once marked, the item reads Run and starts the app in its own task.
		waitFor("Run item", new Callable<Boolean>() {
			public Boolean call() {
				// The menu is reopened on each poll because the item text may change only after
				// background work, and Run is clicked once it shows.
				ListView m = openRowMenu("com.t.charlie");
				boolean run = activity.getString(R.string.app_popup_run).equals(m.getAdapter().getItem(1));
				if (run) {
					m.performItemClick(null, 1, 1);
				}
				return run;
			}
		});
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.t.charlie", started.getComponent().getPackageName());
		// Starting from outside an activity task needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/**
	 * Registers a package whose size is the length of a temporary APK file. It also adds a
	 * pkg.Main activity with a MAIN/LAUNCHER filter so the package has a launchable entry.
	 */
	public static void install(String pkg, String label, long installTime, long size) throws Exception {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = pkg;
		packageInfo.firstInstallTime = installTime;
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.packageName = pkg;
		appInfo.nonLocalizedLabel = label;
		File apk = File.createTempFile(pkg, ".apk");
		RandomAccessFile file = new RandomAccessFile(apk, "rw");
		// setLength fixes the file size without writing the bytes.
		file.setLength(size);
		file.close();
		appInfo.sourceDir = apk.getPath();
		packageInfo.applicationInfo = appInfo;
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(packageInfo);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/**
	 * Reads the adapter's package names in display order.
	 */
	List<String> rows() {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			rows.add(((AppFragment.AppInfo) listView.getAdapter().getItem(i)).getPkgName());
		}
		return rows;
	}

	Callable<Boolean> rowsAre(final String... pkgs) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return rows().equals(Arrays.asList(pkgs));
			}
		};
	}

	/** Taps the row of the package and returns the list of the menu that pops up. */
	ListView openRowMenu(String pkg) {
		// Idling first applies any pending list update before positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		int position = rows().indexOf(pkg);
		// getChildAt takes an index relative to the first visible row, so a package not in the
		// list (indexOf −1) yields no row.
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		listView.performItemClick(row, position, position);
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menuListView);
	}

	/**
	 * Opens the spinner's popup and picks the given position from its menu list.
	 */
	static void chooseFromPopup(View spinner, int position) {
		spinner.performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.menuListView);
		list.performItemClick(null, position, position);
	}

	/**
	 * A down and an up at the same point, 50 ms apart, with y fixed at 5.
	 */
	static void tap(View view, float x) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
	}

	/** Runs the main looper until the condition holds (background threads really run). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polling gives up after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Idling before each check runs main-thread work posted by background threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked after the condition, so there is always a final check after
			// the last idle.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Sleeping 20 ms gives background threads time between polls.
			Thread.sleep(20);
		}
	}
}
