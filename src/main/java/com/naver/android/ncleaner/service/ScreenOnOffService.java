package com.naver.android.ncleaner.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.receiver.AlarmReceiver;
import com.naver.android.ncleaner.receiver.ScreenStateReceiver;

/**
 * Started by the main screen and at boot. SCREEN_OFF and USER_PRESENT reach only a receiver
 * registered at run time, so it keeps ScreenStateReceiver registered while it lives. It also
 * schedules the two notice alarms of AlarmReceiver, each continuing from its last alarm time.
 */
public class ScreenOnOffService extends Service {
	public static final long FORGOTTEN_APP_INTERVAL = AlarmManager.INTERVAL_DAY;
	public static final long RUNNING_TASK_INTERVAL = AlarmManager.INTERVAL_HOUR;

	private ScreenStateReceiver mReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mReceiver = new ScreenStateReceiver();
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setAlarm(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP, NCleaner.LAST_ALARM_TIME_FORGOTTEN_APP, FORGOTTEN_APP_INTERVAL);
		setAlarm(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK, NCleaner.LAST_ALARM_TIME_RUNNING_TASK, RUNNING_TASK_INTERVAL);
		return START_STICKY;
	}

	/**
	 * The first alarm comes one interval after the last one (now if that is past), or one interval
	 * from now when it never fired, so restarting the service neither repeats nor delays it.
	 */
	private void setAlarm(String action, String lastAlarmTimeKey, long interval) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction(action);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		long now = System.currentTimeMillis();
		long lastAlarmTime = NCleaner.sharedPref.getLong(lastAlarmTimeKey, 0);
		long triggerTime = lastAlarmTime == 0 ? now + interval : Math.max(now, lastAlarmTime + interval);
		NCleaner.alarmManager.setInexactRepeating(AlarmManager.RTC, triggerTime, interval, sender);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
