/*
 * A Robolectric test of the one-app shortcut for a game. It installs one package, reports it as a
 * running process with pid 4321, and launches ShortcutActivity with a game shortcut intent. It
 * then expects the game to be started and the activity to be finishing. It polls the alarm manager
 * until an instrument broadcast is scheduled, checks the package, pid and start time the alarm
 * carries, and cancels that alarm with a matching PendingIntent.
 */
package com.naver.android.ncleaner.ui.app_manage;

import static com.naver.android.ncleaner.ui.app_manage.AppFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.ui.optimize.ShortcutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The one-app shortcut of a game (the Run item and the game screens use the same startApp): it
 * starts the game and the instrumentation alarm that AlarmReceiver samples and cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

	@Test
	public void gameShortcutStartsGameAndSchedulesInstrumentAlarm() throws Exception {
		AppFragmentTest.install("com.t.alpha", "Alpha", System.currentTimeMillis(), 1);
		// The pid 4321 is expected back in the alarm's extras.
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.t.alpha", 4321, null);
		shadowOf(NCleaner.activityManager).setProcesses(Arrays.asList(game));
		Intent shortcut = new Intent(NCleaner.context, ShortcutActivity.class).setAction("StartOneApp")
				.putExtra("pkgNm", "com.t.alpha").putExtra("bGame", true);
		ShortcutActivity shortcutActivity = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
		assertTrue(shortcutActivity.isFinishing());
		assertEquals("com.t.alpha", shadowOf(shortcutActivity).getNextStartedActivity().getComponent().getPackageName());

		// The alarm is scheduled asynchronously, so it is polled with AppFragmentTest.waitFor.
		waitFor("instrument alarm", new Callable<Boolean>() {
			public Boolean call() {
				return instrumentAlarm() != null;
			}
		});
		Intent fired = instrumentAlarm();
		assertEquals(NCleaner.ACTION_INSTRUMENT, fired.getAction());
		assertEquals("com.t.alpha", fired.getStringExtra("com.naver.android.ncleaner.package"));
		assertEquals(4321, fired.getIntExtra("com.naver.android.ncleaner.pid", 0));
		assertTrue(fired.getLongExtra("com.naver.android.ncleaner.startTimeMillis", 0) > 0);

		// AlarmReceiver's end-of-run cancel (action only, request code 0) stops it.
		Intent cancel = new Intent().setAction(NCleaner.ACTION_INSTRUMENT);
		// PendingIntent matching ignores extras, so an intent with only the action and request
		// code 0 matches the scheduled alarm and cancels it.
		NCleaner.alarmManager.cancel(PendingIntent.getBroadcast(NCleaner.context, 0, cancel, PendingIntent.FLAG_CANCEL_CURRENT));
		assertNull(instrumentAlarm());
	}

	/** The scheduled INSTRUMENT broadcast, null when there is none. */
	static Intent instrumentAlarm() {
		// Returns the first scheduled alarm whose saved intent has the instrument action.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(NCleaner.alarmManager).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (NCleaner.ACTION_INSTRUMENT.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}
}
