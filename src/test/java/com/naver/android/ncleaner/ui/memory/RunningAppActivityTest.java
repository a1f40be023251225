/*
 * Robolectric tests that run RunningAppActivity against PhoneActivityManagerShadow with seven
 * processes: the app itself, a two-process task app, two auto-run apps, a user-excluded app and a
 * system phone process. The tests read the expandable list's groups: 0 running tasks, 1 auto-run,
 * 2 important. setUp clears the shadow's static records and the static kill flag, installs the
 * packages, registers the processes, builds the activity, waits for the adapter's refresh and
 * settles the looper. The helpers read rows through the adapter or through the laid-out views;
 * row() finds only rows that are on screen.
 */
package com.naver.android.ncleaner.ui.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.DatabaseTest;
import com.naver.android.ncleaner.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The running-apps screen: processes sorted into running tasks, auto-run and important apps, and
 * the quit buttons of a row and of a group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneActivityManagerShadow.class)
public class RunningAppActivityTest {

	private ActivityController<RunningAppActivity> controller;
	private RunningAppActivity activity;
	private ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		PhoneActivityManagerShadow.clearRecords();
		// hasKillAction is static and would otherwise carry a kill from an earlier test into this
		// one; the threshold check at the end of the quit test depends on this test's own kill.
		RunningAppActivity.hasKillAction = false;
		install("com.game.task", "Zoo Game");
		install("com.chat.auto", "beta Chat");
		install("com.mail.auto", "Alpha Mail");
		install("com.bank.safe", "Bank");
		// Pids 101 and 102 both belong to com.game.task, so its memory adds up to 5000 + 2000 KB.
		// Pid 1 is this app's own process.
		PhoneActivityManagerShadow.runProcesses(
				PhoneActivityManagerShadow.process(NCleaner.context.getPackageName(), 1, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 100),
				PhoneActivityManagerShadow.process("com.game.task", 101, RunningAppProcessInfo.IMPORTANCE_CACHED, 5000),
				PhoneActivityManagerShadow.process("com.chat.auto", 201, RunningAppProcessInfo.IMPORTANCE_CACHED, 3000),
				PhoneActivityManagerShadow.process("com.android.phone", 401, RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE, 9000),
				PhoneActivityManagerShadow.process("com.game.task:remote", 102, RunningAppProcessInfo.IMPORTANCE_SERVICE, 2000),
				PhoneActivityManagerShadow.process("com.mail.auto", 202, RunningAppProcessInfo.IMPORTANCE_SERVICE, 1000),
				PhoneActivityManagerShadow.process("com.bank.safe", 301, RunningAppProcessInfo.IMPORTANCE_CACHED, 7000));

		controller = Robolectric.buildActivity(RunningAppActivity.class).setup();
		activity = controller.get();
		list = (ExpandableListView) activity.findViewById(R.id.runningAppListView);
		// The adapter loads in the background; waitFor polls until isRefreshed turns true.
		MemoryFragmentTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.runningAppListAdapter.isRefreshed;
			}
		});
		// Lets the list lay out its rows, so row() can find them as child views.
		settle();
	}

	@Test
	public void processesAreGroupedByPackageSortedByLabelWithTheirMemory() throws Exception {
		RunningAppExpandableListAdapter adapter = activity.runningAppListAdapter;
		// A task's two processes make one row holding both pids.
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("com.game.task", adapter.getChild(0, 0).getPkgName());
		assertEquals(Arrays.asList(101, 102), adapter.getChild(0, 0).getPidList());
		assertEquals(Arrays.asList("Alpha Mail", "beta Chat"), labels(1));
		// Not killable (user excluded, or a perceptible system process) is important.
		assertEquals(Arrays.asList("Bank", "unknown"), labels(2));

		// The header shows the group's name with its row count in parentheses; here 1 for the
		// single task row.
		assertEquals(activity.getString(R.string.running_app_running_task) + " (1)", text(row(0, -1), R.id.app_group_name));
		assertEquals("Zoo Game", text(row(0, 0), R.id.app_label));
		// 7000 KB is the sum over pids 101 and 102, times 1024 for bytes. The label is filled in
		// later than the row, hence the wait.
		final String memory = activity.getString(R.string.app_mem) + " " + FileUtils.toReadableFileSize(7000 * 1024L, 1, true);
		MemoryFragmentTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return memory.equals(text(row(0, 0), R.id.running_app_mem));
			}
		});

		// An unknown package shows its name; its button opens the system's App info screen.
		View phoneRow = row(2, 1);
		assertEquals("com.android.phone", text(phoneRow, R.id.app_label));
		assertEquals(activity.getString(R.string.setting), text(phoneRow, R.id.running_app_kill_btn));
		phoneRow.findViewById(R.id.running_app_kill_btn).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:com.android.phone", intent.getDataString());
		// The settings button only opens App info and kills nothing.
		assertTrue(PhoneActivityManagerShadow.killed.isEmpty());
	}

	@Test
	public void quitRemovesTheRowAndQuitAllEmptiesTheGroup() throws Exception {
		RunningAppExpandableListAdapter adapter = activity.runningAppListAdapter;
		// Row 0 of group 1 is Alpha Mail, since the group sorts "Alpha Mail" before "beta Chat".
		row(1, 0).findViewById(R.id.running_app_kill_btn).performClick();
		assertEquals(Arrays.asList("com.mail.auto"), PhoneActivityManagerShadow.killed);
		// Lets the slide-out animation end so the adapter drops the row before it is read.
		settle();
		assertEquals(Arrays.asList("beta Chat"), labels(1));
		assertEquals(activity.getString(R.string.running_app_autorun_app) + " (1)", text(row(1, -1), R.id.app_group_name));

		// The group's quit-all kills each row of group 0: one kill of com.game.task, although it
		// runs two processes.
		row(0, -1).findViewById(R.id.app_all_close).performClick();
		settle();
		assertEquals(0, adapter.getChildrenCount(0));
		assertEquals(Arrays.asList("com.mail.auto", "com.game.task"), PhoneActivityManagerShadow.killed);
		assertEquals(Arrays.asList("beta Chat"), labels(1));

		// Leaving after a kill resets the running-task alarm threshold.
		NCleaner.sharedPref.edit().putInt("com.naver.android.ncleaner.receiver.ALARM_RUNNING_TASK_THRESHOLD", 9).commit();
		controller.pause().stop().destroy();
		assertEquals(5, NCleaner.sharedPref.getInt("com.naver.android.ncleaner.receiver.ALARM_RUNNING_TASK_THRESHOLD", 0));
	}

	@Test
	public void quitOnARowWhileTheRowAboveSlidesOutRemovesBoth() throws Exception {
		row(1, 0).findViewById(R.id.running_app_kill_btn).performClick();
		// A frame starts the slide-out, and the looper reports its start.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Row 1 of group 1 is still beta Chat, because the sliding row has not yet left the
		// adapter.
		row(1, 1).findViewById(R.id.running_app_kill_btn).performClick();
		settle();
		assertEquals(Arrays.asList("com.mail.auto", "com.chat.auto"), PhoneActivityManagerShadow.killed);
		// Both kills land, and the auto-run group ends up empty.
		assertEquals(0, activity.runningAppListAdapter.getChildrenCount(1));
	}

	private static void install(String pkg, String label) {
		DatabaseTest.install(pkg, label, 0);
	}

	/** Runs the looper long enough for animations and layout. */
	private static void settle() {
		// idleFor advances the looper clock by one second and runs every task that falls due,
		// animation frames included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private ArrayList<String> labels(int group) {
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < activity.runningAppListAdapter.getChildrenCount(group); i++) {
			labels.add(activity.runningAppListAdapter.getChild(group, i).getLabel());
		}
		return labels;
	}

	/** The list row of a group header (child -1) or of a child. */
	private View row(int group, int child) {
		// A group and child pair is packed into one long that the list turns into a flat position
		// counting headers and children.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		// getChildAt counts only laid-out views, so the first visible position is subtracted; a
		// row scrolled out of view gives null.
		return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		// Returns the text shown in the view, which for a button is its label.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
