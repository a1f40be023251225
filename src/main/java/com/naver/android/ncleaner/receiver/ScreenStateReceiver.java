/*
 * Tracks the screen state in PREF_IS_SCREEN_ON and switches AlarmReceiver's alarms with it, once
 * access terms are accepted. Boot starts ScreenOnOffService. Unlock sets a repeating observe
 * alarm, may clean background processes with a toast, and restores the periodic-clean alarm.
 * Screen off updates memory figures for one randomly picked background process, then cancels both
 * alarms. LAST_MEM_CLEAN throttles cleaning so that unlocks under three seconds apart clean at
 * most once.
 */
package com.naver.android.ncleaner.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.service.ScreenOnOffService;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.MemoryUtils;

public class ScreenStateReceiver extends BroadcastReceiver{

	/**
	 * Context of the latest broadcast, used by the toast and by the settings-change branch.
	 */
	private Context mContext;

	private String screenOnMsg ="";
	/**
	 * Bound to the looper of the thread that constructs the receiver; showOnMsg posts through it
	 * so the toast is shown there and not from KillerThread.
	 */
	Handler mHandler = new Handler();
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isAccess = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_IS_ACCESS_TERM, false);
		if (!isAccess) {
			return;
		}
		mContext = context;
		String action = intent.getAction();
		Intent tempIntent = new Intent(context, AlarmReceiver.class);

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			tempIntent = new Intent(context, ScreenOnOffService.class);
			context.startService(tempIntent);			
			Editor editor = NCleaner.sharedPref.edit();
			editor.putBoolean(NCleaner.PREF_IS_SCREEN_ON, true);
			editor.commit();
		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			Editor editor = NCleaner.sharedPref.edit();
			editor.putBoolean(NCleaner.PREF_IS_SCREEN_ON, true);
			editor.commit();

			tempIntent.setAction(NCleaner.ACTION_OBSERVE_RUNNING_APP);
			 
	        // Request code 0 with flags 0 reuses any matching PendingIntent, so screen off can
	        // cancel this alarm by rebuilding the same intent.
	        PendingIntent sender = PendingIntent.getBroadcast(context, 0, tempIntent, 0);
	        // First fires at once, then roughly every 64 seconds of elapsed time; ELAPSED_REALTIME
	        // alarms do not wake the device.
	        NCleaner.alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 64*1000, sender);

	        boolean isSetScreenClean = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_SCREEN_ON_CLEAN, true);			
			if (isSetScreenClean) {
				boolean isSetToastView = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_TOAST_ON_CLEAN, true);
				new KillerThread(context, isSetToastView).start();
			}
			// Restores the periodic clean that SCREEN_OFF cancelled. A new intent, because
			// tempIntent is the one the observe alarm's PendingIntent was made from.
			reschedulePeriodicClean(context, new Intent(context, AlarmReceiver.class));
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Editor editor = NCleaner.sharedPref.edit();
			editor.putBoolean(NCleaner.PREF_IS_SCREEN_ON, false);
			editor.commit();
			
			MemoryUtils.updateBGProcMem(MemoryUtils.pickRandomBGProc());
			
			// The one intent object is given each action in turn; differing only by action is
			// enough to make the two PendingIntents distinct.
			tempIntent.setAction(NCleaner.ACTION_PERIODIC_CLEAN);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, tempIntent, 0);
			NCleaner.alarmManager.cancel(sender);

			tempIntent.setAction(NCleaner.ACTION_OBSERVE_RUNNING_APP);
			sender = PendingIntent.getBroadcast(context, 0, tempIntent, 0);
			NCleaner.alarmManager.cancel(sender);
			
		} else if (action.equals(NCleaner.ACTION_SETTING_CHANGED)) {
			tempIntent = new Intent(context, AlarmReceiver.class);
			reschedulePeriodicClean(mContext, tempIntent);
		}
	}

	/**
	 * Always cancels the periodic-clean alarm, then sets it again only when the setting is on.
	 * Example: 5 minutes gives a first run 300000 ms from now, then about every 300000 ms.
	 */
	private void reschedulePeriodicClean(Context context, Intent intent) {
		boolean isSetPeriodicClean = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_PERIODIC_CLEAN, true);
		int cleanMin = NCleaner.sharedPref.getInt(NCleaner.SETTING_PERIODIC_CLEAN_TIME, 5);

		intent.setAction(NCleaner.ACTION_PERIODIC_CLEAN);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        NCleaner.alarmManager.cancel(sender);
		if (isSetPeriodicClean) {
		    NCleaner.alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
		    		SystemClock.elapsedRealtime() + cleanMin * 60 * 1000, cleanMin * 60 * 1000, sender);
	    }
	}

	/**
	 * Shows nothing unless the toast setting is on and some memory was freed; a result of 0 or
	 * less gives no toast.
	 */
	private void showOnMsg(Context context, long cleanedMemory, boolean bToastView) {
		if (bToastView && cleanedMemory > 0) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					screenOnMsg = String.format(NCleaner.res.getString(R.string.auto_clean_toast), FileUtils.toReadableFileSize(cleanedMemory, 0, true));
					Toast.makeText(mContext, screenOnMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Cleans background processes at most once per three-second window, judged by LAST_MEM_CLEAN.
	 */
	class KillerThread extends Thread {

		Context mContext;
		boolean mBtoastView;
		
		public KillerThread(Context context, boolean bToastView) {
			this.mContext = context;
			this.mBtoastView = bToastView;
		}
		
		@Override
		public void run(){			
			// The new time is saved before the check, so a skipped clean still moves the window:
			// with unlocks at 0 s, 2 s and 4 s, only the first cleans.
			long preCleanTime = NCleaner.sharedPref.getLong(NCleaner.LAST_MEM_CLEAN, 0);			
			Editor editor = NCleaner.sharedPref.edit();
			editor.putLong(NCleaner.LAST_MEM_CLEAN, System.currentTimeMillis());
			editor.commit();
			
			if (preCleanTime + 3000 < System.currentTimeMillis()) {
				long cleanedMemory = MemoryUtils.killAllBackgroundProcess(false);			
				showOnMsg(mContext, cleanedMemory, mBtoastView);
			}
		}
	}
}
