/*
 * Keeps stored app data in step with package broadcasts. When this app is replaced, it calls
 * SystemUtils.reShortcutExecute for the game-folder and app actions on a background thread. When a
 * package is added, it is inserted through AppInfoDAO, and on another thread a server lookup is
 * requested if its category is blank or Unknown. When a package is removed, its row is deleted.
 */
package com.naver.android.ncleaner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.db.AppCategoryDAO;
import com.naver.android.ncleaner.db.AppInfoDAO;
import com.naver.android.ncleaner.ui.optimize.GameAppOptActivity;
import com.naver.android.ncleaner.util.SystemUtils;

import java.util.HashMap;

public class PackageReceiver extends BroadcastReceiver {	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			Thread shortcutThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					SystemUtils.reShortcutExecute(context, NCleaner.ACTION_OPEN_GAME_FOLDER, true);
					SystemUtils.reShortcutExecute(context, SystemUtils.APP_ACTION, true);
				}
			});
			
			shortcutThread.start();
			
		} else {
			// Package add, remove and replace broadcasts carry the name as the data URI's
			// scheme-specific part, e.g. package:com.example.app gives com.example.app.
			final String packageName = intent.getData().getSchemeSpecificPart();
			
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				AppInfoDAO.getInstance().insertNewPkg(packageName);
				// The category lookup and server send run on their own thread, not on the
				// receiver's.
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						AppCategoryDAO appCategoryDAO = AppCategoryDAO.getInstance();
						String category = appCategoryDAO.getCategory(packageName);
						
						// Only packages without a known category are sent. If the send returns
						// false, a blank category is stored as Unknown, and an existing Unknown is
						// left as it is.
						if (category.equals("") || category.equals("Unknown")) {
							// Builds a one-element JSON array, e.g. ["com.example.app"].
							String postData = "[" + "\"" +packageName + "\"]";
							HashMap<String, String> pkgMap = new HashMap<String, String>();
							if (!GameAppOptActivity.sendServer(context, postData, pkgMap)) {
								if (category.equals("")) {
									AppCategoryDAO.getInstance().addCategory(packageName, "Unknown");
								}
							}
						}
					}
				});
				
				thread.start();
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				AppInfoDAO.getInstance().delPkg(packageName);
			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			}
		}		
	}
}
