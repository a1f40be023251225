/*
 * Tests the settings round trips. SettingActivity starts a sub-screen for a result; the test
 * builds that sub-screen from the captured intent, works it, and hands its result back with
 * receiveResult, as the framework would. It then checks the stored preferences, the row text and
 * the effects elsewhere: the periodic-clean alarm, the large-file scan limit, the kill list and
 * the forgotten-app alarm. The app's static state (NCleaner.sharedPref, FileUtils.sLargeFileSize)
 * carries between steps, and the After method resets the size. The text, process and
 * periodicCleanAlarm helpers are shared with SettingScreensTest.
 */
package com.naver.android.ncleaner.ui.settings;

import static com.naver.android.ncleaner.ui.app_manage.AppFragmentTest.install;
import static com.naver.android.ncleaner.ui.app_manage.AppFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.ExcludeUserDAO;
import com.naver.android.ncleaner.db.NCPKGSQLiteDAO;
import com.naver.android.ncleaner.receiver.AlarmReceiver;
import com.naver.android.ncleaner.ui.HiddenDBActivity;
import com.naver.android.ncleaner.ui.storage.StoragePageTest;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.StringCrypto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The settings screens as SettingActivity opens them and takes their results, and the debug
 * package database screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * One MiB in bytes; 1024 * 1024 fits in an int and is widened to long.
	 */
	static final long MB = 1024 * 1024;

	@Test
	public void chosenIntervalIsStoredAndReschedulesPeriodicClean() {
		NCleaner.sharedPref.edit().putBoolean("isAccessTerm", true).commit();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ShadowActivity shadowSetting = shadowOf(setting);

		// The auto-clean row starts the interval screen for a result and passes the current
		// interval, 5 minutes by default, as "time".
		setting.findViewById(R.id.settingAutoClean).performClick();
		ShadowActivity.IntentForResult request = shadowSetting.getNextStartedActivityForResult();
		assertEquals(5, request.intent.getIntExtra("time", -1));
		SettingAutoCleanActivity interval = Robolectric.buildActivity(SettingAutoCleanActivity.class, request.intent).setup().get();
		// The chosen interval shows its marker view; picking 15 minutes hides the 5-minute marker
		// and shows the 15-minute one.
		assertEquals(View.VISIBLE, interval.findViewById(R.id.fiveMinuteClick).getVisibility());
		interval.findViewById(R.id.fifteenMinute).performClick();
		assertEquals(View.INVISIBLE, interval.findViewById(R.id.fiveMinuteClick).getVisibility());
		assertEquals(View.VISIBLE, interval.findViewById(R.id.fifteenMinuteClick).getVisibility());
		interval.findViewById(R.id.closeBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(interval).getResultCode());

		// Hands the interval screen's own result intent back to SettingActivity. Idling the main
		// looper then lets the settings change reach the receiver before the alarm is checked.
		shadowSetting.receiveResult(request.intent, Activity.RESULT_OK, shadowOf(interval).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(NCleaner.sharedPref.getBoolean("PeriodicClean", false));
		assertEquals(15, NCleaner.sharedPref.getInt("PeriodicCleanTime", 0));
		// The row shows the number followed by the minute suffix, here "15" plus setting_minute.
		assertEquals("15" + setting.getString(R.string.setting_minute), text(setting, R.id.settingAutoTime));
		// SETTING_CHANGED reached ScreenStateReceiver, which set the new period.
		assertEquals(15 * 60 * 1000L, periodicCleanAlarm().interval);

		// Off clears the flag and cancels the alarm.
		shadowSetting.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("returnTime", 0));
		shadowOf(Looper.getMainLooper()).idle();
		// A "returnTime" of 0 means off. The default true in getBoolean proves the flag was
		// written as false, not merely left absent.
		assertFalse(NCleaner.sharedPref.getBoolean("PeriodicClean", true));
		assertEquals(setting.getString(R.string.setting_clean_no), text(setting, R.id.settingAutoTime));
		// No scheduled alarm with the periodic-clean action remains after turning it off.
		assertNull(periodicCleanAlarm());
	}

	@Test
	public void chosenLargeFileSizeIsSavedAndLimitsTheLargeFileScan() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The default limit shows as 10MB, and the request carries it as 10 MiB in bytes.
		assertEquals("10MB", text(setting, R.id.settingLargeFileSize));
		setting.findViewById(R.id.largeFileSize).performClick();
		ShadowActivity.IntentForResult request = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(10L * MB, request.intent.getLongExtra("size", -1));
		SettingLargeFileSize size = Robolectric.buildActivity(SettingLargeFileSize.class, request.intent).setup().get();
		((SeekBar) size.findViewById(R.id.seekBar)).setProgress(25);
		// Progress 25 is 256MB, so close returns 256 MiB in bytes.
		size.findViewById(R.id.closeBtn).performClick();
		shadowOf(setting).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(size).getResultIntent());
		assertEquals("256MB", text(setting, R.id.settingLargeFileSize));
		setting.onBackPressed();

		// The storage page's scan lists only files over the chosen size.
		Robolectric.setupContentProvider(StoragePageTest.MediaProvider.class, "media");
		File big = null;
		// Makes a 100 MiB and a 300 MiB file on disk and gives each a media row with its path and
		// size. The loop leaves big as the 300 MiB file.
		for (long length : new long[] { 100 * MB, 300 * MB }) {
			big = new File(NCleaner.context.getFilesDir(), length / MB + ".bin");
			RandomAccessFile file = new RandomAccessFile(big, "rw");
			file.setLength(length);
			file.close();
			ContentValues row = new ContentValues();
			row.put("_data", big.getPath());
			row.put("_size", length);
			setting.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
		}
		ArrayList<File> large = new ArrayList<File>();
		// With the 256MB limit only the 300MB file is listed; the 100MB one would have passed the
		// old 10MB limit.
		FileUtils.getLargeUri(setting, null, large, new HashMap<String, Object>());
		assertEquals(Arrays.asList(big), large);

		// The app started again keeps the choice.
		FileUtils.sLargeFileSize = 10 * MB;
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(256 * MB, FileUtils.sLargeFileSize);
	}

	/** The next test's app starts, as in a new process, with the default size. */
	@After
	public void resetLargeFileSize() {
		FileUtils.sLargeFileSize = 10 * MB;
	}

	@Test
	public void savedExclusionListIsReadBackAndKeptOutOfTheClean() throws Exception {
		// Two installed user apps, both listed below as cached running processes, so each is a
		// candidate for the kill list.
		install("com.t.alpha", "Alpha", 0, 1);
		install("com.t.bravo", "Bravo", 0, 1);
		shadowOf(NCleaner.activityManager).setProcesses(Arrays.asList(process("com.t.alpha", 11), process("com.t.bravo", 12)));

		// "appCnt" is the current excluded count passed in, and "userApp" true selects the
		// user-app list.
		Intent open = new Intent(NCleaner.context, RemoveAppActivity.class).putExtra("appCnt", 0).putExtra("userApp", true);
		final RemoveAppActivity remove = Robolectric.buildActivity(RemoveAppActivity.class, open).setup().get();
		final ListView list = (ListView) remove.findViewById(R.id.userAppList);
		// The list fills in the background; waitFor idles the main looper until both rows are laid
		// out.
		waitFor("app list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getChildCount() == 2;
			}
		});
		assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.exclude_app_label)).getText().toString());
		// Clicking the row itself, not only its box, checks Alpha's box.
		list.getChildAt(0).performClick();
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.exclude_app_check)).isChecked());
		remove.findViewById(R.id.closeBtn).performClick();
		// "returnCnt" is the number of checked apps, 1 here, which SettingActivity shows on its
		// row.
		assertEquals(1, shadowOf(remove).getResultIntent().getIntExtra("returnCnt", -1));

		// The saved exclusion keeps Alpha out, so only Bravo is left to kill.
		assertEquals(new ArrayList<String>(Arrays.asList("com.t.bravo")), PackageUtils.getKillablePackageList(true));
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("1" + setting.getString(R.string.setting_count), text(setting, R.id.settingUserAppCnt));
	}

	@Test
	public void leavingDuringTheScanKeepsTheSavedListAndStyledLabelsLoad() throws Exception {
		install("com.t.alpha", "Alpha", 0, 1);
		install("com.t.bravo", "Bravo", 0, 1);
		// Starts with Alpha already saved as excluded, so the screen opens with a count of 1.
		ExcludeUserDAO.getInstance().updateExcludeList(new ArrayList<String>(Arrays.asList("com.t.alpha")));
		Intent open = new Intent(NCleaner.context, RemoveAppActivity.class).putExtra("appCnt", 1).putExtra("userApp", true);
		// The scan waits on the exclusion lookup while the user leaves.
		synchronized (PackageUtils.class) {
			// Holding the PackageUtils class lock stalls the scan's lookup, so back is pressed
			// before any list is loaded. The result still carries the count passed in, 1, and the
			// saved list is not overwritten with an empty one.
			RemoveAppActivity remove = Robolectric.buildActivity(RemoveAppActivity.class, open).setup().get();
			remove.onBackPressed();
			assertEquals(1, shadowOf(remove).getResultIntent().getIntExtra("returnCnt", -1));
		}
		assertEquals(Arrays.asList("com.t.alpha"), ExcludeUserDAO.getInstance().getExcludeList());

		// Gives Bravo a styled Spanned label instead of a plain String; the second open must still
		// load both rows.
		shadowOf(NCleaner.pkgManager).getInternalMutablePackageInfo("com.t.bravo").applicationInfo.nonLocalizedLabel = Html.fromHtml("<b>Bravo</b>");
		final ListView list = (ListView) Robolectric.buildActivity(RemoveAppActivity.class, open).setup().get().findViewById(R.id.userAppList);
		waitFor("app list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
	}

	@Test
	public void notificationSwitchesStoreWhatAlarmReceiverReads() throws Exception {
		// All three switches start on.
		SettingNotiActivity noti = Robolectric.buildActivity(SettingNotiActivity.class).setup().get();
		CheckBox master = (CheckBox) noti.findViewById(R.id.setting_noti_chk_btn);
		CheckBox forgotten = (CheckBox) noti.findViewById(R.id.setting_run_app_noti_chk_btn);
		CheckBox running = (CheckBox) noti.findViewById(R.id.setting_quit_app_chk_btn);
		assertTrue(master.isChecked() && forgotten.isChecked() && running.isChecked());

		// Turning off the last sub-switch turns the master off; the master on turns both on.
		running.performClick();
		// With the forgotten-app switch still on, turning running-app off leaves the master on.
		assertTrue(master.isChecked());
		// Turning off the last sub-switch turns the master off and hides the content_noti2 panel.
		forgotten.performClick();
		assertFalse(master.isChecked());
		assertEquals(View.INVISIBLE, noti.findViewById(R.id.content_noti2).getVisibility());
		master.performClick();
		assertTrue(forgotten.isChecked() && running.isChecked());
		// Ends with the master on, forgotten-app on and running-app off, the state the close below
		// must store.
		running.performClick();

		// Close returns "noti" true and writes the three preferences; each default is the opposite
		// of the expected value, so each must have been written.
		noti.findViewById(R.id.closeBtn).performClick();
		assertTrue(shadowOf(noti).getResultIntent().getBooleanExtra("noti", false));
		assertTrue(NCleaner.sharedPref.getBoolean("notiOnOff", false));
		assertTrue(NCleaner.sharedPref.getBoolean("notiForgottenAppOnOff", false));
		assertFalse(NCleaner.sharedPref.getBoolean("notiRunAppOnOff", true));

		// The forgotten-app alarm finds its switch on and runs (it stamps its run time).
		NCleaner.sharedPref.edit().putBoolean("isAccessTerm", true).commit();
		// Delivers the forgotten-app broadcast straight to the receiver. Its run stamps
		// forgottenAppLastAlarmTime later, so the test polls for the stamp.
		new AlarmReceiver().onReceive(NCleaner.context, new Intent("com.naver.android.ncleaner.receiver.ALARM_FORGOTTEN_APP"));
		waitFor("forgotten-app alarm run", new Callable<Boolean>() {
			public Boolean call() {
				return NCleaner.sharedPref.getLong("forgottenAppLastAlarmTime", 0) > 0;
			}
		});
	}

	@Test
	public void hiddenDbListsPackageWithItsFolderAndExports() {
		// Rows are stored encrypted through StringCrypto; the hidden screen shows them decrypted.
		NCPKGSQLiteDAO dao = NCPKGSQLiteDAO.getInstance();
		dao.insertPackage(StringCrypto.encrypt("com.t.game"));
		// The id is assigned by the database and appears at the start of the row text.
		int id = dao.getPackageId(StringCrypto.encrypt("com.t.game"));
		dao.insertDir(StringCrypto.encrypt("/t_game/cache"), id);
		dao.insertName(StringCrypto.encrypt("en"), StringCrypto.encrypt("T Game"), id);

		HiddenDBActivity hidden = Robolectric.buildActivity(HiddenDBActivity.class).setup().get();
		ListView list = (ListView) hidden.findViewById(R.id.table_row);
		// One package gives one row, with its name and folder entries inside it.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(id + ". com.t.game (1 directory)", text(row, R.id.pkg_info));
		// The name and folder texts hold line breaks, which are stripped before comparing the
		// indented entries.
		assertEquals("    en: T Game", text(row, R.id.app_name).replace("\n", ""));
		assertEquals("        /t_game/cache", text(row, R.id.dir).replace("\n", ""));

		// Writes a decrypted copy of the package database into the app's folder under external
		// storage.
		hidden.export(null);
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + hidden.getPackageName() + "/ncleaner_pkg_info.db_decrypted").exists());
	}

	/**
	 * Reads a TextView's text from an activity; throws ClassCastException if the id is not a
	 * TextView.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The same lookup inside a single view, such as an adapter row.
	 */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
		// A running process entry marked cached, with the given pid and no package list.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, pid, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		return process;
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries the periodic-clean action, or
	 * null if none does. That lets a test check both a reschedule and a cancel.
	 */
	static ShadowAlarmManager.ScheduledAlarm periodicCleanAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(NCleaner.alarmManager).getScheduledAlarms()) {
			if ("com.naver.android.ncleaner.receiver.PERIODIC_CLEAN".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}
}
