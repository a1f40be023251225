/*
 * Reads the broadcast's action and the current locale's country and language from NCleaner.res,
 * then compares the action with ACTION_LOCALE_CHANGED.
 */
package com.naver.android.ncleaner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.naver.android.ncleaner.NCleaner;

import java.util.Locale;

public class LanguageReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		Locale locale = NCleaner.res.getConfiguration().locale;
		String country = locale.getCountry();
		String language = locale.getLanguage();
		
		if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
		}
	}
}
