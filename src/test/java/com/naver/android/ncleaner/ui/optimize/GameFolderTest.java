/*
 * Robolectric tests for GameFolderViewPager opened with the OPEN_GAME_FOLDER action: the my-games
 * grid and the history list. The tests set up state by writing files into the app's files
 * directory ("apporder", "recommendList.xml"), adding categories and adding game logs. They then
 * open the folder, wait for the grid's tiles and drive it with synthesized touches. drag performs
 * a long press by advancing the looper clock between DOWN and MOVE. The history test reads rows
 * through the list adapter.
 */
package com.naver.android.ncleaner.ui.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppCategoryDAO;
import com.naver.android.ncleaner.db.GameResLogDAO;
import com.naver.android.ncleaner.util.ui.DraggableGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game folder (the home-screen shortcut's target): the my-games page and the history page.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFolderTest {
	/**
	 * One megabyte in bytes: 1024 * 1024 = 1,048,576.
	 */
	static final long MB = 1024L * 1024;

	static void write(String name, String text) throws Exception {
		// The file is overwritten if it already exists.
		FileWriter out = new FileWriter(new File(NCleaner.context.getFilesDir(), name));
		out.write(text);
		out.close();
	}

	static GameFolderViewPager openFolder() {
		GameFolderViewPager activity = Robolectric.buildActivity(GameFolderViewPager.class,
				new Intent("com.naver.android.ncleaner.OPEN_GAME_FOLDER")).setup().get();
		// Runs the tasks posted while the folder was set up.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static List<String> tiles(DraggableGridView grid) {
		List<String> tags = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// A tile's tag is either a package name or a NON_PKG_ marker for the recommendation
			// and "more" tiles.
			tags.add((String) grid.getChildAt(i).getTag());
		}
		return tags;
	}

	@Test
	public void myGamesShowInstalledGamesInSavedOrderThenRecommendations() throws Exception {
		GameAppOptActivityTest.install("com.t.alpha", "Alpha", 0);
		GameAppOptActivityTest.install("com.t.bravo", "Bravo", 0);
		GameAppOptActivityTest.install("com.t.charlie", "Charlie", 0);
		GameAppOptActivityTest.install("com.t.notes", "Notes", 0);
		AppCategoryDAO dao = AppCategoryDAO.getInstance();
		dao.addCategory("com.t.alpha", "Arcade");
		dao.addCategory("com.t.bravo", "Puzzle");
		dao.addCategory("com.t.charlie", "Racing");
		dao.addCategory("com.t.delta", "Card");     // not installed
		dao.addCategory("com.t.notes", "Tools");    // not a game
		// The saved order has charlie, then a marker, then alpha; bravo is missing from it.
		write("apporder", "com.t.charlie\nNON_PKG_more_no\ncom.t.alpha\n");
		write("recommendList.xml", "<recommend version=\"99\"><app pkg=\"com.t.bravo\" name=\"Bravo\" icon=\"1\"/>"
				+ "<app pkg=\"com.t.golf\" name=\"Golf\" icon=\"2\"/></recommend>");

		GameFolderViewPager activity = openFolder();
		DraggableGridView grid = myGames(activity);

		// The game not in the saved order comes first; the installed recommendation is left out.
		assertEquals(Arrays.asList("com.t.bravo", "com.t.charlie", "com.t.alpha", "NON_PKG_recomm0", "NON_PKG_more_exists"), tiles(grid));
		// The file is rewritten with bravo added first and the marker saved as NON_PKG_more_no,
		// while the grid shows NON_PKG_more_exists; the recommendation tile is not saved yet.
		assertEquals(Arrays.asList("com.t.bravo", "com.t.charlie", "com.t.alpha", "NON_PKG_more_no"),
				Files.readAllLines(new File(NCleaner.context.getFilesDir(), "apporder").toPath()));

		// A tap on the recommended tile opens its store page.
		assertEquals("Golf", ((TextView) grid.getChildAt(3).findViewById(R.id.gridText)).getText().toString());
		// DOWN and UP with no idle between them make a tap rather than a long press.
		touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(3));
		touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(3));
		assertEquals("market://details?id=com.t.golf", shadowOf(activity).getNextStartedActivity().getDataString());

		// A long press picks the first game up; dropped on the third cell, it moves there, and the
		// order is saved.
		drag(grid, 0, 2);
		List<String> moved = Arrays.asList("com.t.charlie", "com.t.alpha", "com.t.bravo", "NON_PKG_recomm0", "NON_PKG_more_exists");
		assertEquals(moved, tiles(grid));
		// After a drag the file holds every tile's tag in order, the recommendation and "more"
		// tiles included.
		assertEquals(moved, Files.readAllLines(new File(NCleaner.context.getFilesDir(), "apporder").toPath()));
		// A recommended tile moves in the saved order too.
		drag(grid, 3, 0);
		assertEquals(Arrays.asList("NON_PKG_recomm0", "com.t.charlie", "com.t.alpha", "com.t.bravo", "NON_PKG_more_exists"),
				Files.readAllLines(new File(NCleaner.context.getFilesDir(), "apporder").toPath()));

		// Opened again, the folder shows the games in the dragged order.
		activity.finish();
		// The reopened grid matches moved, with the recommendation tile back at index 3 instead of
		// first, where the last drag saved it.
		assertEquals(moved, tiles(myGames(openFolder())));
	}

	static DraggableGridView myGames(GameFolderViewPager activity) throws Exception {
		DraggableGridView grid = (DraggableGridView) activity.findViewById(R.id.game_folder_gridview);
		// Waits for at least five tiles, the count the first test expects, for up to 20 seconds;
		// with fewer tiles the wait runs to the deadline.
		for (long end = System.currentTimeMillis() + 20000; grid.getChildCount() < 5 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return grid;
	}

	static void drag(DraggableGridView grid, int from, int to) {
		touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(from));
		// Advancing the clock one second lets the long-press callback fire, so the tile is picked
		// up before the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Moves to the centre of the tile that is at the target index before the drop.
		touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(to));
		touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(to));
	}

	static void touch(DraggableGridView grid, int action, View tile) {
		long t = SystemClock.uptimeMillis();
		// Aims at the tile's centre; scrollX is subtracted to turn content coordinates into the
		// grid's own coordinates, while y is used unchanged.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, tile.getLeft() + tile.getWidth() / 2f - grid.getScrollX(),
				tile.getTop() + tile.getHeight() / 2f, 0));
	}

	@Test
	public void historyPageShowsStoredRunsAndRefreshesFromAnotherThread() throws Exception {
		GameAppOptActivityTest.install("com.example.racer", "Street Racer", 0);
		GameResLogDAO log = GameResLogDAO.getInstance();
		// A fixed start in epoch milliseconds; both detail rows and the summary use it.
		long start = 1700000000000L;
		log.insertDetailLog(start, start + 60000, 10, 100 * MB, 1000, 80);
		// The expected row is derived from these two logs: CPU 20% is the mean of 10 and 30,
		// Battery 3% is the drop from 80 to 77, and "5 min" matches the second log's end, 5 *
		// 60000 ms after the start.
		log.insertDetailLog(start, start + 5 * 60000, 30, 300 * MB, 3000000, 77);
		log.insertSummaryLog(start, "com.example.racer", true);

		openFolder();
		ListView list = (ListView) GameFolderHistoryFragment.mGameFolderHistoryFragment.getView().findViewById(R.id.history_list);
		// One summary log gives one row.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Street Racer", ((TextView) row.findViewById(R.id.historyName)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.historyTime)).getText().toString().endsWith(", 5 min"));
		String info = ((TextView) row.findViewById(R.id.historyInfo)).getText().toString();
		assertTrue(info, info.startsWith("CPU 20% · ") && info.endsWith(" · Battery 3%"));

		// A run that ends while the page is open is added when the receiver's thread asks for it.
		log.insertDetailLog(start + 3600000, start + 3660000, 50, 50 * MB, 0, 70);
		log.insertSummaryLog(start + 3600000, "com.t.other", true);
		// The refresh is called from a thread other than main; the new count is asserted only
		// after the main looper idles, so the list's update is expected to arrive through the main
		// thread.
		Thread receiver = new Thread(new Runnable() {
			public void run() {
				GameFolderHistoryFragment.mGameFolderHistoryFragment.refreshAllSummaryLog();
			}
		});
		receiver.start();
		receiver.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		row = list.getAdapter().getView(0, null, list);
		// The newer run is at the top, and a package that is not installed shows its package name.
		assertEquals("com.t.other", ((TextView) row.findViewById(R.id.historyName)).getText().toString());
	}
}
