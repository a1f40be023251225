package com.naver.android.ncleaner.ui.optimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.naver.android.ncleaner.NCleaner;

import java.util.List;

/**
 * Target of the one-app home-screen shortcuts (action "StartOneApp", extras pkgNm and bGame). It
 * starts the app and, for a game, the instrumentation alarm whose broadcasts AlarmReceiver samples
 * until the game leaves the front.
 */
public class ShortcutActivity extends Activity {

	/**
	 * Time between two samples of a running game.
	 */
	static final long INSTRUMENT_INTERVAL = 10 * 1000;
	/**
	 * How long startApp waits for the launched game's process to appear.
	 */
	static final long PROCESS_WAIT_MILLIS = 10 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String pkgNm = intent.getStringExtra("pkgNm");
		if (pkgNm != null) {
			startApp(this, pkgNm, intent.getBooleanExtra("bGame", false));
		}
		finish();
	}

	/**
	 * Launches the package in its own task (callers may pass the application context). For a game
	 * the INSTRUMENT alarm is set once the game's process runs: action only, request code 0, so that
	 * AlarmReceiver cancels it with the same intent when the game is no longer in front.
	 */
	public static void startApp(Context ctx, final String pkgNm, boolean bGame) {
		Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pkgNm);
		if (launchIntent == null) {
			Log.w(NCleaner.LOG_TAG, "no launcher activity: " + pkgNm);
			return;
		}
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(launchIntent);

		if (bGame) {
			final long startTimeMillis = System.currentTimeMillis();
			new Thread(new Runnable() {
				@Override
				public void run() {
					int pid = findPid(pkgNm);
					long waitUntil = SystemClock.elapsedRealtime() + PROCESS_WAIT_MILLIS;
					while (pid == 0 && SystemClock.elapsedRealtime() < waitUntil) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return;
						}
						pid = findPid(pkgNm);
					}
					if (pid == 0) {
						Log.w(NCleaner.LOG_TAG, "no process to instrument: " + pkgNm);
						return;
					}
					scheduleInstrument(startTimeMillis, pkgNm, pid);
				}
			}).start();
		}
	}

	static int findPid(String pkgNm) {
		List<ActivityManager.RunningAppProcessInfo> processList = NCleaner.activityManager.getRunningAppProcesses();
		if (processList != null) {
			for (ActivityManager.RunningAppProcessInfo info : processList) {
				if (pkgNm.equals(info.processName)) {
					return info.pid;
				}
			}
		}
		return 0;
	}

	static void scheduleInstrument(long startTimeMillis, String pkgNm, int pid) {
		Intent intent = new Intent();
		intent.setAction(NCleaner.ACTION_INSTRUMENT);
		intent.putExtra("com.naver.android.ncleaner.startTimeMillis", startTimeMillis);
		intent.putExtra("com.naver.android.ncleaner.package", pkgNm);
		intent.putExtra("com.naver.android.ncleaner.pid", pid);
		// A new run replaces the extras of an earlier one.
		PendingIntent sender = PendingIntent.getBroadcast(NCleaner.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NCleaner.alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + INSTRUMENT_INTERVAL, INSTRUMENT_INTERVAL, sender);
	}
}
