/*
 * Robolectric tests for the game optimisation screen, its shortcuts, the recommendation list, the
 * help dialog and the game fragment, all with Wi-Fi reported as disconnected. install registers a
 * package together with a launcher entry. startAndLoad builds the activity and pumps the main
 * looper while its optimizeThread runs. gridItems reads the grid's adapter back as
 * "category:package" strings. installGame and shortcuts back the shortcut tests: the latter
 * collects INSTALL_SHORTCUT broadcasts. The static helpers are also called from GameFolderTest.
 */
package com.naver.android.ncleaner.ui.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppCategoryDAO;
import com.naver.android.ncleaner.db.DatabaseTest;
import com.naver.android.ncleaner.ui.RoundBtnView;
import com.naver.android.ncleaner.ui.app_manage.AppFragmentTest;
import com.naver.android.ncleaner.util.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The game optimisation screen: the category lookup on the game API and the store pages (run with
 * stubs/server/serve.sh), and the recommendations it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAppOptActivityTest {
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void setUp() {
		// Off Wi-Fi, so store pages count toward the weekly cap.
		ConnectivityManager cm = (ConnectivityManager) NCleaner.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi entry is replaced, and its state is DISCONNECTED.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	static void install(String pkg, String label, long installTime) {
		PackageInfo info = DatabaseTest.install(pkg, label, installTime);

		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = pkg;
		resolveInfo.activityInfo.name = pkg + ".Main";
		resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
		// Registers the entry under the MAIN and LAUNCHER intent, so a query for launcher
		// activities finds the package; each call adds one more entry.
		shadowOf(NCleaner.pkgManager).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
	}

	/** Starts the screen and waits for its load; the main looper runs the store page tasks meanwhile. */
	static GameAppOptActivity startAndLoad() throws InterruptedException {
		GameAppOptActivity activity = Robolectric.buildActivity(GameAppOptActivity.class).setup().get();
		// A 30-second deadline: the loop also ends with the thread still alive, and the assertions
		// then see whatever the load has done so far.
		long end = System.currentTimeMillis() + 30000;
		while (activity.optimizeThread.isAlive() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeps between idles so the worker thread gets time to post its next task.
			Thread.sleep(20);
		}
		// One last idle runs what the thread posted just before it ended, such as the grid's
		// update.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The grid's entries as "category:package". */
	static List<String> gridItems(GameAppOptActivity activity) {
		ListAdapter adapter = ((GridView) activity.findViewById(R.id.gridView)).getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			UserAppInfo info = (UserAppInfo) adapter.getItem(i);
			// The "view more" entry has an empty category and a null package, so it reads ":null".
			items.add(info.getCategory() + ":" + info.getPkgNm());
		}
		return items;
	}

	@Test
	public void categoryLookupStoresServerAndStoreAnswersAndMarksGames() throws Exception {
		long now = System.currentTimeMillis();
		install("com.example.racer", "Street Racer", now - 3 * DAY);      // server: Racing
		install("com.example.cardduel", "Card Duel", now - DAY);          // server: Unknown, store page: Card
		install("com.android.chrome", "Chrome", now - 2 * DAY);           // server: Communication
		install("com.t.notes", "Notes", now - 4 * DAY);                   // unknown to both

		GameAppOptActivity activity = startAndLoad();

		AppCategoryDAO dao = AppCategoryDAO.getInstance();
		assertEquals("Racing", dao.getCategory("com.example.racer"));
		assertEquals("Card", dao.getCategory("com.example.cardduel"));
		assertEquals("Communication", dao.getCategory("com.android.chrome"));
		assertEquals("Unknown", dao.getCategory("com.t.notes"));

		// The games come first, newest first, then the server's recommendations not installed, then "more".
		assertEquals(Arrays.asList("game:com.example.cardduel", "game:com.example.racer", "recommend:com.example.puzzleblocks",
				"recommend:com.example.dungeon", "recommend:com.example.wordhunt", ":null"), gridItems(activity));
		// Card Duel heads the title as the newest game, installed one day ago; the other game,
		// Street Racer, becomes "and 1 more".
		assertEquals("Card Duel and 1 more", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
	}

	@Test
	public void storePagesStopAtTheWeeklyCapOffWifiAndStartAgainAWeekLater() {
		long now = System.currentTimeMillis();
		// A count of 3 with a timer six days old is within the week and at the cap, so no store
		// page is read: farmtown stays Unknown and the count stays 3.
		NCleaner.sharedPref.edit().putInt("categoryParsingCount", 3).putLong("sendServerTimer", now - 6 * DAY).commit();
		HashMap<String, String> map = new HashMap<String, String>();
		// Not an Activity: the pages are read one after another on this thread.
		GameAppOptActivity.sendServer(NCleaner.context, "[\"com.example.farmtown\"]", map);
		assertEquals("Unknown", map.get("com.example.farmtown"));
		assertEquals(3, NCleaner.sharedPref.getInt("categoryParsingCount", 0));

		// Eight days old, the week is over, so store pages are read again.
		NCleaner.sharedPref.edit().putLong("sendServerTimer", now - 8 * DAY).commit();
		GameAppOptActivity.sendServer(NCleaner.context, "[\"com.example.wordhunt\"]", map);
		assertEquals("Word", AppCategoryDAO.getInstance().getCategory("com.example.wordhunt"));
		assertEquals("Unknown", AppCategoryDAO.getInstance().getCategory("com.example.farmtown"));
		// Reset: 1 after reading the page, 0 if a running server already learnt the package.
		assertTrue(NCleaner.sharedPref.getInt("categoryParsingCount", 0) <= 1);
	}

	@Test
	public void recommendationsLeaveOutInstalledGames() throws Exception {
		install("com.example.racer", "Street Racer", System.currentTimeMillis());
		// The Racing category makes the installed package count as a game.
		AppCategoryDAO.getInstance().addCategory("com.example.racer", "Racing");
		// A local copy newer than the server's list, so it is the one used.
		FileWriter out = new FileWriter(new File(NCleaner.context.getFilesDir(), "recommendList.xml"));
		out.write("<recommend version=\"99\"><app pkg=\"com.example.racer\" name=\"Street Racer\" icon=\"1\"/>"
				+ "<app pkg=\"com.t.golf\" name=\"Golf\" icon=\"7\"/></recommend>");
		out.close();

		GameAppOptActivity activity = startAndLoad();

		// com.example.racer is in the recommendation file but installed, so only Golf is
		// recommended.
		assertEquals(Arrays.asList("game:com.example.racer", "recommend:com.t.golf", ":null"), gridItems(activity));
		// The singleton's game list holds one entry once the installed game is dropped.
		assertEquals(1, RecommendApp.getInstance().getGameList().size());
		// With a single game the title is just its label, with no "and N more".
		assertEquals("Street Racer", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
	}

	/** An installed game with a running process and a bitmap icon, as the shortcut icons need. */
	static void installGame(String pkg, String label) throws Exception {
		AppFragmentTest.install(pkg, label, System.currentTimeMillis(), 1);
		// A 48 by 48 bitmap icon.
		shadowOf(NCleaner.pkgManager).setApplicationIcon(pkg, new BitmapDrawable(NCleaner.res, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		AppCategoryDAO.getInstance().addCategory(pkg, "Arcade");
		// Replaces the whole process list, so a second installGame would leave only its own
		// process running.
		shadowOf(NCleaner.activityManager).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(pkg, 4321, null)));
	}

	/** The shortcut intents of the INSTALL_SHORTCUT broadcasts sent so far. */
	static List<Intent> shortcuts() {
		List<Intent> shortcuts = new ArrayList<Intent>();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				// Copies the shortcut's name into the inner intent under "name", so a test reads
				// the target and the name from one Intent; putExtra returns that same inner
				// intent.
				shortcuts.add(sent.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).putExtra("name", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)));
			}
		}
		return shortcuts;
	}

	@Test
	public void createFolderSendsTheGameFolderShortcut() throws Exception {
		installGame("com.t.alpha", "Alpha");
		GameAppOptActivity activity = startAndLoad();
		RoundBtnView button = (RoundBtnView) activity.findViewById(R.id.roundBtn);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Drawing lays the button out, which gives mRoundRect the area that the touch must hit.
		button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
		RectF rect = ReflectionHelpers.getField(button, "mRoundRect");
		long t = SystemClock.uptimeMillis();
		// DOWN, then UP 50 ms later at the same point, is a tap at the centre of the round button.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));

		assertEquals(View.GONE, button.getVisibility());
		// The first INSTALL_SHORTCUT broadcast is the folder's.
		Intent folder = shortcuts().get(0);
		assertEquals("com.naver.android.ncleaner.OPEN_GAME_FOLDER", folder.getAction());
		assertEquals(GameFolderViewPager.class.getName(), folder.getComponent().getClassName());
		assertEquals(activity.getString(R.string.game_folder_name), folder.getStringExtra("name"));
	}

	@Test
	public void shortcutsOfGamesWithAdaptiveIconsAreSentToo() throws Exception {
		installGame("com.t.alpha", "Alpha");
		shadowOf(NCleaner.pkgManager).setApplicationIcon("com.t.alpha", new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(Color.RED)));
		// Sent in this order, so the app shortcut is at index 0 and the folder shortcut at index
		// 1.
		SystemUtils.addOneAppShortcut(NCleaner.context, "com.t.alpha", "Alpha", true);
		SystemUtils.addGameFolderShortcut(NCleaner.context, null);
		assertEquals("com.t.alpha", shortcuts().get(0).getStringExtra("pkgNm"));
		assertEquals("com.naver.android.ncleaner.OPEN_GAME_FOLDER", shortcuts().get(1).getAction());
	}

	@Test
	public void gameTapMakesItsShortcutAndOnceItExistsStartsTheGame() throws Exception {
		installGame("com.t.alpha", "Alpha");
		GameAppOptActivity activity = startAndLoad();
		GridView grid = (GridView) activity.findViewById(R.id.gridView);
		// Position 0 holds the installed game, since games come before recommendations.
		grid.performItemClick(null, 0, 0);
		// The shortcut is recorded off this thread; this polls shortcutList for up to 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !activity.shortcutList.contains("com.t.alpha") && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		Intent shortcut = shortcuts().get(0);
		assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals("StartOneApp", shortcut.getAction());
		assertEquals("com.t.alpha", shortcut.getStringExtra("pkgNm"));
		assertTrue(shortcut.getBooleanExtra("bGame", false));
		assertEquals("Alpha", shortcut.getStringExtra("name"));

		// With the shortcut present, the second tap starts the game and sends no new shortcut, so
		// the count stays 1.
		grid.performItemClick(null, 0, 0);
		assertEquals("com.t.alpha", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
		assertEquals(1, shortcuts().size());
	}

	@Test
	public void viewMoreListsEveryRecommendationWithItsStoreLink() throws Exception {
		installGame("com.t.alpha", "Alpha");
		GameFolderTest.write("recommendList.xml", "<recommend version=\"99\"><app pkg=\"com.t.golf\" name=\"Golf\" icon=\"2\"/>"
				+ "<app pkg=\"com.t.chess\" name=\"Chess\" icon=\"3\"/>"
				+ "<app pkg=\"com.t.kart\" name=\"Kart\" icon=\"4\"/><app pkg=\"com.t.quiz\" name=\"Quiz\" icon=\"5\"/></recommend>");
		GameAppOptActivity activity = startAndLoad();
		// The grid holds the game, three of the four and "view more".
		assertEquals(5, gridItems(activity).size());
		((GridView) activity.findViewById(R.id.gridView)).performItemClick(null, 4, 4);
		Intent more = shadowOf(activity).getNextStartedActivity();
		// Builds the recommendation screen with exactly the intent that the grid started.
		GameRecommendActivity recommend = Robolectric.buildActivity(GameRecommendActivity.class, more).setup().get();

		ListView list = (ListView) recommend.findViewById(R.id.appListView);
		// The list shows all four recommendations, where the grid had room for three.
		assertEquals(4, list.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row for position 3.
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("Quiz", ((TextView) row.findViewById(R.id.appText)).getText().toString());
		row.findViewById(R.id.downBtn).performClick();
		assertEquals("market://details?id=com.t.quiz", shadowOf(recommend).getNextStartedActivity().getDataString());
	}

	@Test
	public void helpDialogOkTellsItsListener() {
		// The dialog is given a started Activity to show in.
		HelpDialog dialog = new HelpDialog(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.addTitle("Title");
		dialog.addSubText("Text");
		final List<String> calls = new ArrayList<String>();
		dialog.setOnClickListener(new HelpDialog.DialogListener() {
			@Override
			public void onOk() {
				calls.add("ok");
			}
		});
		dialog.show();
		dialog.findViewById(R.id.okTxt).performClick();
		// Exactly one onOk call for one tap.
		assertEquals(Arrays.asList("ok"), calls);
	}

	@Test
	public void gamePageLeftWhileLoadingStillStoresTheCategories() throws Exception {
		install("com.example.racer", "Street Racer", System.currentTimeMillis());
		FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
		GameAppOptFragment fragment = new GameAppOptFragment();
		// The load waits in its category count until the page is left.
		SQLiteDatabase db = ReflectionHelpers.getField(AppCategoryDAO.getInstance(), "db");
		// Holds the DAO's connection in a transaction on this thread, so the fragment's load
		// thread blocks on its database access.
		db.beginTransaction();
		fragments.beginTransaction().add(android.R.id.content, fragment).commit();
		fragments.executePendingTransactions();
		// The fragment is removed while its load thread is still blocked.
		fragments.beginTransaction().remove(fragment).commit();
		fragments.executePendingTransactions();
		// Releasing the transaction lets the blocked thread go on with the fragment already gone.
		db.endTransaction();
		// join returns after 30 seconds even if the thread is still running; the assertion below
		// then fails on the missing category.
		fragment.optimizeThread.join(30000);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Racing", AppCategoryDAO.getInstance().getCategory("com.example.racer"));
	}
}
