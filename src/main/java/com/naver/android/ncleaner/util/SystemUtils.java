/*
 * Manages launcher home-screen shortcuts. getAuthorityFromPermission finds the content-provider
 * authorities of the current home app whose read or write permission is in a given list, and
 * stores them in the static priorityList. The query helpers then search each authority's favorites
 * table to test for, delete or recreate shortcuts. getAuthorityFromPermission must run first:
 * until it has, every helper returns false or does nothing. Shortcuts are added and removed by
 * broadcasting INSTALL_SHORTCUT and UNINSTALL_SHORTCUT intents, with icons composed on a canvas
 * the size of the system app icon.
 */
package com.naver.android.ncleaner.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppCategoryDAO;
import com.naver.android.ncleaner.ui.optimize.GameFolderViewPager;
import com.naver.android.ncleaner.ui.optimize.ShortcutActivity;
import com.naver.android.ncleaner.ui.optimize.UserAppInfo;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemUtils
{
	/**
	 * Action set on per-app shortcut intents; delReceiverShortcut and reShortcutExecute recognise
	 * stored shortcuts by finding it in their intent URI.
	 */
	public static final String APP_ACTION = "StartOneApp";
	/**
	 * Launcher provider authorities; null until getAuthorityFromPermission runs. An authority is
	 * added twice when both its read and write permission are in the list, so its favorites table
	 * is then queried twice.
	 */
	private static ArrayList<String> priorityList;

	public static ArrayList<String> videoList = null;

	/**
	 * Builds the list on first call; contains uses equals, so the test is exact and case-sensitive
	 * ("MKV" gives false).
	 */
	public static boolean isVideoExt(String ext)
	{
		if (videoList == null) {
			videoList = new ArrayList<String>();
			videoList.add("mkv");
		}

		return videoList.contains(ext);
	}

	public static boolean isWifi(Context ctx)
	{
		ConnectivityManager conMan  = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			return true;
		}

		return false;
	}

	/**
	 * The shortcut is identified by its name and by its intent, rebuilt from URI form with
	 * Intent.parseUri. If the URI does not parse, the broadcast is sent with neither extra. The
	 * MAIN action is replaced by the uninstall action before sending.
	 */
	public static void deleteShortcut(Context ctx, String appTitle, String strIntent)
	{
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");

		try {
			Intent altShortcutIntent = Intent.parseUri(strIntent, 0);
			intent.putExtra("android.intent.extra.shortcut.INTENT", altShortcutIntent);
			intent.putExtra("android.intent.extra.shortcut.NAME", appTitle);
		}
		catch (URISyntaxException e1) {
		}

		intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		ctx.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Resolves the default home activity's package, then scans every installed package with its
	 * providers. Only that package's providers are checked, and each contributes its authority
	 * once for a listed readPermission and once for a listed writePermission. With null
	 * permissions priorityList is left as it was; otherwise it is replaced, even by an empty list.
	 */
	public static void getAuthorityFromPermission(ArrayList<String> permissions)
	{
		if (permissions != null) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);

			ResolveInfo resolveInfo = NCleaner.pkgManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			String currentHomePackage = resolveInfo.activityInfo.packageName;

			List<PackageInfo> packs = NCleaner.pkgManager.getInstalledPackages(PackageManager.GET_PROVIDERS);

			priorityList = new ArrayList<String>();
			if (packs != null) {
				for (PackageInfo pack : packs) {
					ProviderInfo[] providers = pack.providers;
					if (pack.packageName.equals(currentHomePackage) && providers != null) {
						for (ProviderInfo provider : providers) {
							if (permissions.contains(provider.readPermission))
								priorityList.add(provider.authority);

							if (permissions.contains(provider.writePermission))
								priorityList.add(provider.authority);
						}
					}
				}
			}
		}
	}

	public static boolean isFolderShortcutInstalled(Context ctx, String pkgNm) {

		String query = "intent like ?";

		// The % wrapping turns LIKE into a substring test on the stored intent URI.
		return shortcutQueryExecute(ctx, query, new String[] { "%" + pkgNm + "%" }, false);
	}

	public static boolean isAppShortcutInstalled(Context ctx, String pkgNm, String action) {

		String query = "intent like ? AND intent like ?";

		return shortcutQueryExecute(ctx, query, new String[] { "%" + pkgNm + "%", "%" + action + "%" }, false);
	}

	public static boolean delExistShortcut(Context ctx, String pkgNm, String appTitle) {

		String query = "title=? AND intent like ?";

		// Same search by title and package, but with bDel set, so the matched shortcut is also
		// removed.
		return shortcutQueryExecute(ctx, query, new String[] { appTitle, "%" + pkgNm + "%" }, true);
	}

	public static boolean isShortcutInstalledWithTitle(Context ctx, String appTitle) {

		String query = "title=?";

		return shortcutQueryExecute(ctx, query, new String[] { appTitle }, false);
	}

	public static boolean delReceiverShortcut(Context ctx, String pkgNm) {

		// APP_ACTION is written into the SQL text, while the package name is bound as an argument.
		String query = "intent like ? AND intent like '%" + APP_ACTION + "%'";
		return shortcutQueryExecute(ctx, query, new String[] { "%" + pkgNm + "%" }, true);
	}

	// Queries every known launcher favorites provider; optionally removes the first matching shortcut of each
	private static boolean shortcutQueryExecute(Context ctx, String query, String[] selectionArgs, boolean bDel) {

		Cursor cursor = null;
		ContentResolver cr = ctx.getContentResolver();
		boolean ret = false;

		if (priorityList == null)
			return ret;

		for (String priority : priorityList) {
			Uri contentUri = null;
			try {
				contentUri = Uri.parse("content://" + priority + "/favorites?notify=true");
				// The previous provider's cursor is closed before the next one replaces it.
				if (cursor != null)
					cursor.close();
				cursor = cr.query(contentUri, null, query, selectionArgs, null);
				cursor.moveToFirst();

				// Only the first matching row of each provider is read. ret becomes true if any
				// provider has a match, and an exception from one provider skips to the next.
				if (cursor != null && cursor.getCount() > 0) {
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String intent = cursor.getString(cursor.getColumnIndex("intent"));

					if (bDel) {
						deleteShortcut(NCleaner.context, title, intent);
					}

					ret = true;
					cursor.close();
				}
			} catch (Exception e) {
			}
		}

		// Closes the cursor from the last provider if the loop left it open.
		if (cursor != null)
			cursor.close();

		return ret;
	}


	/**
	 * Walks every row whose intent contains action and, for rows titled exactly "Cleaner
	 * Shortcut", optionally deletes the shortcut and adds it again. For the game-folder action it
	 * rebuilds the folder shortcut from the category database at the first match and returns.
	 * Otherwise it recreates a per-app shortcut for each matching row whose package is still
	 * installed.
	 */
	public static void reShortcutExecute(Context ctx, String action, boolean bDel) {

		Cursor cursor = null;
		ContentResolver cr = ctx.getContentResolver();

		if (priorityList == null)
			return;

		for (String priority : priorityList) {
			Uri contentUri = null;
			try {
				contentUri = Uri.parse("content://" + priority + "/favorites?notify=true");
				String query = "intent like ?";
				if (cursor != null)
					cursor.close();
				cursor = cr.query(contentUri, null, query, new String[] { "%" + action + "%" }, null);
				cursor.moveToFirst();

				// Iteration ends when reading past the last row throws
				while (cursor != null) {

					String title  = cursor.getString(cursor.getColumnIndex("title"));
					String intent = cursor.getString(cursor.getColumnIndex("intent"));

					if (intent != null && title.equals("Cleaner Shortcut")) {
						if (bDel)
							deleteShortcut(NCleaner.context, title, intent);

						if (action.equals(NCleaner.ACTION_OPEN_GAME_FOLDER)) {
							addGameFolderShortcut(ctx, null);
							cursor.close();
							return;
						}

						// Extras are stored in the URI as "S.pkgNm=com.example.app;". The code
						// takes the text from the last "pkgNm", cuts it at the next ';', and skips
						// "pkgNm=" (length + 1), which leaves "com.example.app".
						int index = intent.lastIndexOf("pkgNm");
						String pkgNm = intent.substring(index);

						index = pkgNm.indexOf(";");
						pkgNm = pkgNm.substring("pkgNm".length() +1, index);

						// Same parsing for the boolean extra, giving "true" or "false".
						index = intent.lastIndexOf("bGame");
						String isGame = intent.substring(index);
						index = isGame.indexOf(";");
						isGame = isGame.substring("bGame".length() + 1, index);
						boolean bGame = isGame.equals("true");

						// A shortcut whose package is no longer installed is only deleted (when
						// bDel is set), not recreated.
						if (PackageUtils.findApplicationInfo(pkgNm) != null) {
							try {
								PackageInfo packageInfo = NCleaner.pkgManager.getPackageInfo(pkgNm, PackageManager.GET_META_DATA);
								String label = (String) packageInfo.applicationInfo.loadLabel(NCleaner.pkgManager);

								addOneAppShortcut(ctx, pkgNm, label, bGame);
							} catch (PackageManager.NameNotFoundException e) {
							}
						}
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
			}
		}

		if (cursor != null)
			cursor.close();

		return;
	}


	/**
	 * The shortcut opens ShortcutActivity with APP_ACTION and the pkgNm and bGame extras.
	 */
	public static void addOneAppShortcut(Context ctx, String pkgNm, String appTitle, boolean bGame) {

		Intent shortcutIntent = new Intent(NCleaner.context, ShortcutActivity.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shortcutIntent.setAction(APP_ACTION);

		shortcutIntent.putExtra("pkgNm", pkgNm);
		shortcutIntent.putExtra("bGame", bGame);

		Intent addIntent = new  Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appTitle);

		int size = (int) ctx.getResources().getDimension(android.R.dimen.app_icon_size);
		// The badge is size/2.8 wide: an app icon size of 48px gives 17px.
		int smallIconSize = (int) (size/2.8);
		PackageManager packageManager = ctx.getPackageManager();
		Bitmap mainBit = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Bitmap bit;
		Canvas localCanvas = new Canvas(mainBit);

		Drawable appIcon = null;
		// An icon that is not a bitmap (adaptive, vector) falls back to ic_launcher like a missing one.
		try {
			appIcon = (BitmapDrawable) packageManager.getApplicationIcon(pkgNm);
		} catch (PackageManager.NameNotFoundException | ClassCastException e) {
		}
		if (appIcon == null) {
			bit = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
			// The icon is scaled to 85% and centred: with size 48 it is 40px, drawn at offset
			// (48-40)/2 = 4.
			bit = Bitmap.createScaledBitmap(bit, (int)(size*0.85), (int)(size*0.85), true);
		}
		else {
			// Only a BitmapDrawable icon gets here.
			bit = ((BitmapDrawable) appIcon).getBitmap();
			bit = Bitmap.createScaledBitmap(bit, (int)(size*0.85), (int)(size*0.85), true);
		}

		if (bit == null) {
			// call intent only
		} else {
			// The scaled icon is square, so its width serves for both offsets.
			localCanvas.drawBitmap(bit, (size - bit.getWidth())/2, (size - bit.getWidth())/2, null);

			// The badge goes in the top-left corner and keeps its aspect ratio. A 30x20 source
			// scaled to width 17 gets height 20*17/30 = 11.
			bit = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_game_s);
			int height = bit.getHeight();
			int width = bit.getWidth();
			int smallIconHeight = (height*smallIconSize)/width;
			bit = Bitmap.createScaledBitmap(bit, smallIconSize, smallIconHeight, true);

			localCanvas.drawBitmap(bit, 0, 0, null);
		}

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(mainBit, size, size, true);

		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);

		// Asks the launcher not to add a second copy if the same shortcut already exists.
		addIntent.putExtra("duplicate", false);
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		ctx.sendBroadcast(addIntent);
	}

	/**
	 * The folder shortcut opens GameFolderViewPager. Its icon is a background drawn at alpha 50 of
	 * 255, then up to four game icons in a 2x2 grid, then the game badge in the centre.
	 */
	public static void addGameFolderShortcut(Context ctx, ArrayList<UserAppInfo> appPkgList) {

		Intent shortcutIntent = new Intent(NCleaner.context, GameFolderViewPager.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shortcutIntent.setAction(NCleaner.ACTION_OPEN_GAME_FOLDER);

		Intent addIntent = new  Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(R.string.game_folder_name));

		int size = (int) ctx.getResources().getDimension(android.R.dimen.app_icon_size);
		Bitmap mainBit = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas localCanvas = new Canvas(mainBit);
		int smallIconSize = (int)(size/2.4);

		Bitmap bit;
		bit = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.gamefolder_bg);
		bit = Bitmap.createScaledBitmap(bit, size, size, true);
		Paint paint = new Paint();
		paint.setAlpha(50);
		localCanvas.drawBitmap(bit, 0, 0, paint);

		ArrayList<String> gamePkgListInDb = new ArrayList<String>();
		int count = 0;
		// With no list, it takes the first four installed packages whose stored category
		// PackageUtils.isGame accepts, in map iteration order. Otherwise it takes the first four
		// installed apps of the list. count includes only installed packages, so indices
		// 0..count-1 are valid.
		if (appPkgList == null) {
			Map<String, String> categoryList = AppCategoryDAO.getInstance().getCategoryList();

			for (Map.Entry<String, String> entry : categoryList.entrySet()) {
				if (PackageUtils.isGame(entry.getValue())) {
					if (PackageUtils.findApplicationInfo(entry.getKey()) != null) {
						gamePkgListInDb.add(entry.getKey());
						if (++count == 4)
							break;
					}
				}
			}
		} else {
			for (UserAppInfo appInfo : appPkgList) {
				if (PackageUtils.findApplicationInfo(appInfo.getPkgNm()) != null) {
					gamePkgListInDb.add(appInfo.getPkgNm());
					if (++count == 4)
						break;
				}
			}
		}

		// Gap, in pixels, between each grid icon and the centre lines.
		int diff = SizeUtils.getAdjPxSize(R.dimen.game_folder_icon_diff);
		
		for (int i = 0; i < count; i++) {
			if (gamePkgListInDb.equals("null"))
				break;

			try {
				// If a package is gone by the time its icon is loaded, or its icon is not a bitmap,
				// its slot stays empty.
				bit = ((BitmapDrawable) NCleaner.pkgManager.getApplicationIcon(gamePkgListInDb.get(i))).getBitmap();
				bit = Bitmap.createScaledBitmap(bit, (int)(size/2.4), (int)(size/2.4), true);

				// Slots 0 to 3 are top-left, top-right, bottom-left and bottom-right. With size 48
				// and diff 2, each icon is 20px, slot 0 is drawn at (2,2) and slot 3 at (26,26).
				switch (i) {
					case 0:
						localCanvas.drawBitmap(bit, size/2 - bit.getWidth() - diff, size/2 - bit.getHeight() - diff, null);
						break;
					case 1:
						localCanvas.drawBitmap(bit, size/2 + diff, size/2 - bit.getHeight() - diff, null);
						break;
					case 2:
						localCanvas.drawBitmap(bit, size/2 - bit.getWidth() - diff, size/2 + diff, null);
						break;
					case 3:
						localCanvas.drawBitmap(bit, size/2 + diff, size/2 + diff, null);
						break;
				}
			} catch (PackageManager.NameNotFoundException | ClassCastException e) {
			}
		}

		// The badge is size/2.4 wide with its aspect ratio kept, and is centred over the grid.
		bit = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_game_s);
		int height = bit.getHeight();
		int width = bit.getWidth();
		int smallIconHeight = (height*smallIconSize)/width;
		bit = Bitmap.createScaledBitmap(bit, smallIconSize, smallIconHeight, true);
		localCanvas.drawBitmap(bit, size/2 - bit.getWidth()/2, size/2 - bit.getWidth()/2, null);

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(mainBit, size, size, true);

		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);

		addIntent.putExtra("duplicate", false);
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		ctx.sendBroadcast(addIntent);
	}
}
