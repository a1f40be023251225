/*
 * Starts ScreenOnOffService through Robolectric's service controller and checks three things. At
 * run time it registers a ScreenStateReceiver for screen-off and user-present. It schedules the
 * two notice alarms, each aimed at AlarmReceiver, with first trigger times derived from the
 * last-alarm times held in preferences. When destroyed, it unregisters the receiver.
 * screenReceivers counts only registrations whose filter holds both actions.
 */
package com.naver.android.ncleaner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.receiver.AlarmReceiver;
import com.naver.android.ncleaner.receiver.ScreenStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnOffServiceTest {

	@Test
	public void registersScreenReceiverAndSetsBothAlarms() {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// The forgotten-app notice came an hour ago; the running-task one is overdue.
		NCleaner.sharedPref.edit().putBoolean("isAccessTerm", true)
				.putLong("forgottenAppLastAlarmTime", now - AlarmManager.INTERVAL_HOUR)
				.putLong("runningTaskLastAlarmTime", now - 3 * AlarmManager.INTERVAL_HOUR).commit();

		// create runs onCreate, then startCommand(0, 1) delivers one start with flags 0 and start
		// id 1.
		ServiceController<ScreenOnOffService> controller = Robolectric.buildService(ScreenOnOffService.class).create().startCommand(0, 1);

		assertEquals(1, screenReceivers(app));

		Map<String, ScheduledAlarm> alarms = new HashMap<String, ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
			// Alarms are keyed by their intent action, so the two notices can be looked up by
			// name.
			alarms.put(intent.getAction(), alarm);
		}
		ScheduledAlarm forgotten = alarms.get(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP);
		ScheduledAlarm running = alarms.get(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK);
		assertEquals(AlarmManager.INTERVAL_DAY, forgotten.interval);
		// The forgotten-app notice last fired an hour ago, so its next time is that moment plus a
		// day, 23 hours from now.
		assertEquals(now - AlarmManager.INTERVAL_HOUR + AlarmManager.INTERVAL_DAY, forgotten.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_HOUR, running.interval);
		// The running-task notice last fired 3 hours ago, already past its hourly interval, so it
		// is due at once: within a minute of now.
		assertTrue(running.triggerAtTime >= now && running.triggerAtTime < now + 60000);

		// The screen turning off now reaches the receiver.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// sendBroadcast only queues the delivery; idling the looper runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(NCleaner.sharedPref.getBoolean(NCleaner.PREF_IS_SCREEN_ON, true));

		controller.destroy();
		// After destroy, no matching receiver remains registered.
		assertEquals(0, screenReceivers(app));
	}

	/** ScreenStateReceivers registered at run time for screen off and user present. */
	private int screenReceivers(Application app) {
		int cnt = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver instanceof ScreenStateReceiver
					&& wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)
					&& wrapper.intentFilter.hasAction(Intent.ACTION_USER_PRESENT)) {
				cnt++;
			}
		}
		return cnt;
	}
}
