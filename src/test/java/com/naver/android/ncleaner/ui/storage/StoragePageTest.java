/*
 * Tests page 1 of the main screen, the storage page, on a fake external storage. Each run gets a
 * fresh in-memory media provider and a package database that maps one installed and one removed
 * app to cache folders. A scan through ViewPagerActivity fills CapacityFragment.groupList: group 0
 * holds installed-app caches, group 1 removed-app caches, and group 2 five large-file categories.
 * The sub-screens then read and edit that static list. Work runs on ThreadPool workers and posts
 * back to the main looper. waitFor idles the looper while polling, whereas waitBusy polls without
 * running it, so the worker's posts stay queued to test screens that are busy or closing.
 */
package com.naver.android.ncleaner.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.CategoryChild;
import com.naver.android.ncleaner.data.Child;
import com.naver.android.ncleaner.data.FileChild;
import com.naver.android.ncleaner.data.Group;
import com.naver.android.ncleaner.db.NCPKGSQLiteDAO;
import com.naver.android.ncleaner.thread.ThreadFragment;
import com.naver.android.ncleaner.thread.ThreadPool;
import com.naver.android.ncleaner.thread.WorkThread;
import com.naver.android.ncleaner.ui.ViewPagerActivity;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.StringCrypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The Before method rebuilds the files, media rows and package rows before every test, so each
 * test starts from the same storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePageTest {

	/** Stands in for the phone's media provider: one files table that the selection is run against; delete removes the file too. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * In-memory database (create with null) holding the one files table; mediaFile inserts
		 * rows into it directly.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Only _data (path) and _size are filled by the helpers here; media_type stays null.
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, media_type INTEGER)");
			return true;
		}

		/**
		 * A URI ending in a numeric id limits the call to that row and ANDs any selection. For
		 * example, files/7 with "_size > ?" becomes "_id = 7 AND (_size > ?)". Any other URI
		 * passes the selection through unchanged.
		 */
		private String where(Uri uri, String selection) {
			String last = uri.getLastPathSegment();
			if (!last.matches("\\d+")) return selection;
			return "_id = " + last + (selection == null ? "" : " AND (" + selection + ")");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the URI with the new row id appended, so later calls on that URI take the id
			// branch of where.
			return ContentUris.withAppendedId(uri, db.insert("files", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("files", values, where(uri, selection), args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Reads the paths of the matching rows before deleting them, so a delete through the
			// provider also removes the files from disk, as the app expects.
			Cursor c = query(uri, new String[] { "_data" }, selection, args, null);
			while (c.moveToNext()) new File(c.getString(0)).delete();
			c.close();
			return db.delete("files", where(uri, selection), args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * One MiB in bytes, computed as an int and widened.
	 */
	static final long MB = 1024 * 1024;
	/**
	 * INSTALLED is put in the package manager in the Before method; GONE exists only in the
	 * package database, so the scan treats it as a removed app.
	 */
	static final String INSTALLED = "com.example.installed", GONE = "com.example.gone";
	File root, appCache, goneCache;
	MediaProvider media;

	/**
	 * Creates any missing folders and a file of exactly size bytes via setLength.
	 */
	private File file(File dir, String name, long size) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(size);
		raf.close();
		return f;
	}

	/**
	 * Puts a file under root and adds its media row straight to the table, as if the media scanner
	 * had found it.
	 */
	private File mediaFile(String dir, String name, long size) throws Exception {
		File f = file(new File(root, dir), name, size);
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("_size", size);
		media.db.insert("files", null, v);
		return f;
	}

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted so the app reads it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app keeps the external root of the first run in a constant; on a phone it never changes.
		root = new File(CapacityFragment.EXTERNAL_ROOT);
		FileUtils.delEntireDir(root); // left by earlier tests
		// A fresh provider, and with it a fresh empty table, for every test.
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		PackageInfo info = new PackageInfo();
		info.packageName = INSTALLED;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = INSTALLED;
		info.applicationInfo.nonLocalizedLabel = "Installed App";
		// The scan takes the installed app's title, "Installed App", from this label.
		shadowOf(NCleaner.pkgManager).installPackage(info);

		// The installed app's cache path is relative to root. The removed app's folder "gonecache"
		// has the English name "Gone App", which becomes its title because no package label
		// exists.
		NCPKGSQLiteDAO dao = NCPKGSQLiteDAO.getInstance();
		dao.insertPackage(StringCrypto.encrypt(INSTALLED));
		dao.insertDir(StringCrypto.encrypt("Android/data/" + INSTALLED + "/cache"), dao.getPackageId(StringCrypto.encrypt(INSTALLED)));
		dao.insertPackage(StringCrypto.encrypt(GONE));
		int gone = dao.getPackageId(StringCrypto.encrypt(GONE));
		dao.insertDir(StringCrypto.encrypt("gonecache"), gone);
		dao.insertName(StringCrypto.encrypt("en"), StringCrypto.encrypt("Gone App"), gone);

		appCache = new File(root, "Android/data/" + INSTALLED + "/cache");
		goneCache = new File(root, "gonecache");
		// a.tmp (3000) lies directly in the installed app's cache and b.tmp (5000) in a subfolder;
		// c.tmp (2000) is the removed app's. The scan counts only direct files, so the installed
		// app totals 3000 + 20 MiB with huge.zip.
		file(appCache, "a.tmp", 3000);
		file(new File(appCache, "sub"), "b.tmp", 5000);
		file(goneCache, "c.tmp", 2000);
		// a large file inside a cache folder counts as cache, not as a large file
		mediaFile("Android/data/" + INSTALLED + "/cache", "huge.zip", 20 * MB);
		// DCIM has three photos above 10 MiB (11, 15, 12) and small.jpg at 100 bytes. Movies,
		// Music, Documents and Download hold one large file each, which makes the five categories
		// of group 2.
		mediaFile("DCIM", "A_photo.png", 11 * MB);
		mediaFile("DCIM", "b_photo.jpg", 15 * MB);
		mediaFile("DCIM", "c_photo.gif", 12 * MB);
		mediaFile("DCIM", "small.jpg", 100);
		mediaFile("Movies", "movie.mp4", 30 * MB);
		mediaFile("Music", "song.mp3", 11 * MB);
		mediaFile("Documents", "report.pdf", 13 * MB);
		mediaFile("Download", "data.bin", 14 * MB);
	}

	/**
	 * Polls for up to 30 seconds and fails with the message on timeout. Each round runs 100 ms of
	 * the main looper, so the workers' posts are handled between checks.
	 */
	static void waitFor(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/** Waits while this, the UI thread, runs nothing: what the workers post stays queued. */
	static void waitBusy(String what, BooleanSupplier done) throws Exception {
		// The same 30-second poll without idling.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
		}
	}

	static void idle() {
		// Advances the main looper clock by 100 ms and runs every task due in that time, delayed
		// posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Page 1 of the main screen, scanned to the end. */
	private ViewPagerActivity scan() throws Exception {
		// The page is idled once after setup before the capacity button starts the scan. The scan
		// is done when group 2 has all 5 categories and the fragment's mThreading flag is clear.
		ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.btnCapacity).performClick();
		waitFor("scan", () -> CapacityFragment.groupList.get(2).getChildrenCount() == 5 && !CapacityFragment.mThreading);
		idle();
		return activity;
	}

	/**
	 * Joins titles with spaces in list order, so a comparison checks the order too.
	 */
	private static String titles(List<? extends Child> list) {
		StringBuilder sb = new StringBuilder();
		for (Child c : list) sb.append(c.getTitle()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void scanListsCacheFoldersOfInstalledAndRemovedAppsAndLargeFilesByType() throws Exception {
		ViewPagerActivity activity = scan();
		List<Group> groups = CapacityFragment.groupList;

		// Group 0 holds the one installed app, keyed by package name as its path.
		Child app = groups.get(0).getChildItem(0);
		assertEquals(1, groups.get(0).getChildrenCount());
		assertEquals("Installed App", app.getTitle());
		assertEquals(INSTALLED, app.getPath());
		assertEquals(3000 + 20 * MB, app.getCapacity()); // direct files only, not sub/b.tmp
		Child gone = groups.get(1).getChildItem(0);
		assertEquals(1, groups.get(1).getChildrenCount());
		assertEquals("Gone App", gone.getTitle());
		assertEquals(2000, gone.getCapacity());
		// Both cache entries start checked.
		assertTrue(app.getChecked() && gone.getChecked());

		// Photos are ordered by size, largest first: b 15MB, c 12MB, A 11MB; small.jpg stays out
		// as below the limit. Each other category has its single file.
		String[] expected = { "b_photo.jpg c_photo.gif A_photo.png", "movie.mp4", "song.mp3", "report.pdf", "data.bin" };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], titles(((CategoryChild) groups.get(2).getChildItem(i)).getFileList()));
		}

		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandListView);
		// The removed app's 2000 bytes show on its group row as 2KB.
		TextView size = (TextView) list.getChildAt(1).findViewById(R.id.group_capacity);
		assertEquals("2KB", size.getText().toString());
		assertTrue(list.getChildAt(0).findViewById(R.id.group_chBox).isEnabled());
	}

	private void tapButton(MyView view) {
		tap(view, false);
	}

	/** Taps the round button or the used-storage text. */
	private void tap(MyView view, boolean usedText) {
		// Draws the view to a bitmap before reading its rectangles, so the touch lands where the
		// last draw placed the button or the storage text.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		RectF r = usedText ? new RectF(view.mStorageRect) : view.getRoundRect();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart, a plain tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		idle();
	}

	private void clickGroupBox(ExpandableListView list, int group) {
		list.getChildAt(group).findViewById(R.id.group_chBox).performClick();
		idle();
	}

	@Test
	public void cleanDeletesOnlyDirectFilesOfCheckedCacheFolders() throws Exception {
		ViewPagerActivity activity = scan();
		MyView view = (MyView) activity.findViewById(R.id.capacityView);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandListView);

		// nothing selected: the button shows the information dialog
		clickGroupBox(list, 0);
		clickGroupBox(list, 1);
		assertFalse(CapacityFragment.groupList.get(1).getChildItem(0).getChecked());
		assertFalse(view.getTouchStatus());
		// Tapping with nothing selected opens the information dialog instead of cleaning.
		tapButton(view);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.capacity_popup_content),
				((TextView) dialog.findViewById(R.id.textView)).getText().toString());
		dialog.findViewById(R.id.btn_close).performClick();
		assertFalse(dialog.isShowing());

		// only the installed app's folders are checked
		clickGroupBox(list, 0);
		assertTrue(view.getTouchStatus());
		assertEquals(3000 + 20 * MB, view.getCurrentCapacity());
		tapButton(view);
		// The clean is done when group 0 is empty and the worker flag is clear.
		waitFor("clean", () -> CapacityFragment.groupList.get(0).getChildrenCount() == 0 && !CapacityFragment.mThreading);

		// Only direct files of the checked folder go: sub/b.tmp stays, and the unchecked removed
		// app and the large-file group are untouched.
		assertFalse(new File(appCache, "a.tmp").exists());
		assertFalse(new File(appCache, "huge.zip").exists());
		assertTrue(new File(appCache, "sub/b.tmp").exists());
		assertTrue(new File(goneCache, "c.tmp").exists());
		assertEquals(1, CapacityFragment.groupList.get(1).getChildrenCount());
		assertTrue(new File(root, "DCIM/b_photo.jpg").exists());
		assertEquals(5, CapacityFragment.groupList.get(2).getChildrenCount());
	}

	/** The page's clean runs on a pooled worker; one whose task failed is freed and runs the next task. */
	@Test
	public void workerWhoseTaskFailedTakesTheNextTask() throws Exception {
		// Takes a worker from the pool, gives it a task that throws, then waits until the worker
		// reports it is no longer running.
		final AtomicBoolean ran = new AtomicBoolean();
		final WorkThread worker = ThreadPool.getInstance().assignThread();
		worker.start(new ThreadFragment() {
			@Override
			public void threadRun(Object arg) {
				throw new IllegalStateException("folder gone");
			}
		}, null);
		waitFor("failed task", () -> !worker.isRunning());
		// The same worker must accept and run a second task.
		worker.start(new ThreadFragment() {
			@Override
			public void threadRun(Object arg) {
				ran.set(true);
			}
		}, null);
		waitFor("next task", ran::get);
	}

	@Test
	public void typeListSortsAndDeletesCheckedFiles() throws Exception {
		ViewPagerActivity activity = scan();
		ExpandableListView groups = (ExpandableListView) activity.findViewById(R.id.expandListView);
		// Clicking group row 2 opens the large-file category list.
		groups.performItemClick(groups.getChildAt(2), 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LargeFileListActivity.class.getName(), intent.getComponent().getClassName());

		LargeFileListActivity large = Robolectric.buildActivity(LargeFileListActivity.class, intent).setup().get();
		idle();
		ListView categories = (ListView) large.findViewById(R.id.app_list_view);
		assertEquals(5, categories.getAdapter().getCount());
		// Clicking category 0, the photos, opens the type list with "category" 0.
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		intent = shadowOf(large).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("category", -1));

		TypeFileListActivity type = Robolectric.buildActivity(TypeFileListActivity.class, intent).setup().get();
		idle();
		ListView files = (ListView) type.findViewById(R.id.filelistview);
		// The photo's thumbnail is read and shown.
		waitFor("thumbnail", () -> ((ImageView) files.getChildAt(0).findViewById(R.id.child_image)).getDrawable() instanceof TransitionDrawable);
		SpinnerButton spinner = (SpinnerButton) type.findViewById(R.id.sortSpinner);
		// The first order is by name: A_photo.png, b_photo.jpg, c_photo.gif.
		assertEquals("A_photo.png b_photo.jpg c_photo.gif", titles(type.mList));
		// Pick 0 sorts by name, 1 by size with the largest first (15, 12, 11), and 2 by extension
		// (gif, jpg, png). The pick order 1, 2, 0, 2 also checks going back to name. Each pick
		// sets the spinner text to its label.
		String[] byPick = { "A_photo.png b_photo.jpg c_photo.gif", "b_photo.jpg c_photo.gif A_photo.png", "c_photo.gif b_photo.jpg A_photo.png" };
		for (int pick : new int[] { 1, 2, 0, 2 }) {
			spinner.performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			((ListView) popup.getContentView().findViewById(R.id.menuListView)).performItemClick(null, pick, pick);
			idle();
			assertEquals(byPick[pick], titles(type.mList));
			assertEquals(type.getString(pick == 1 ? R.string.filelist_filter_size : pick == 2 ? R.string.filelist_filter_type : R.string.filelist_filter_name), spinner.getText().toString());
		}

		// sorted by type: c, b, A; check c and A
		files.getChildAt(0).findViewById(R.id.child_chBox).performClick();
		files.getChildAt(2).findViewById(R.id.child_chBox).performClick();
		idle();
		assertEquals("23MB", ((TextView) type.findViewById(R.id.selectCapacity)).getText().toString());
		assertEquals(View.VISIBLE, type.findViewById(R.id.rightBtn).getVisibility());

		assertEquals(type.getString(R.string.capacity_large_file_delete), ((TextView) type.findViewById(R.id.btn_delete)).getText().toString());
		type.findViewById(R.id.btn_delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The confirm message is the delete_msg2 format filled with c_photo.gif and 1.
		assertEquals(String.format(type.getString(R.string.capacity_large_file_delete_msg2), "c_photo.gif", 1),
				((TextView) dialog.findViewById(R.id.textView)).getText().toString());
		dialog.findViewById(R.id.btn_delete).performClick();
		// Done when only b remains in the list and the worker flag is clear.
		waitFor("delete", () -> type.mList.size() == 1 && !type.bThreading);

		assertFalse(new File(root, "DCIM/c_photo.gif").exists());
		assertFalse(new File(root, "DCIM/A_photo.png").exists());
		assertTrue(new File(root, "DCIM/b_photo.jpg").exists());
		// The type screen edits the same category object the main page holds, so the deletion
		// shows there too.
		List<FileChild> left = ((CategoryChild) CapacityFragment.groupList.get(2).getChildItem(0)).getFileList();
		assertEquals("b_photo.jpg", titles(left));
		// The selection drops back to 0B once the checked files are gone.
		assertEquals("0B", ((TextView) type.findViewById(R.id.selectCapacity)).getText().toString());
	}

	@Test
	public void typeListKeepsEqualSizesInOrderAndDeletesNeighboursWhileTheScreenIsBusy() throws Exception {
		// Adds a second 15MB photo so two files have equal size.
		mediaFile("DCIM", "d_photo.png", 15 * MB);
		scan();
		// Opened directly with category 0 of group 2, without going through the main page.
		TypeFileListActivity type = Robolectric.buildActivity(TypeFileListActivity.class,
				new Intent().putExtra("category", 0).putExtra("group", 2)).setup().get();
		idle();
		type.findViewById(R.id.sortSpinner).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView().findViewById(R.id.menuListView)).performItemClick(null, 1, 1);
		idle();
		// b and d are both 15MB: they keep their order by name
		assertEquals("b_photo.jpg d_photo.png c_photo.gif A_photo.png", titles(type.mList));

		ListView files = (ListView) type.findViewById(R.id.filelistview);
		files.getChildAt(0).findViewById(R.id.child_chBox).performClick();
		files.getChildAt(1).findViewById(R.id.child_chBox).performClick();
		idle();
		type.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		// Waits for b to leave the disk without running the main looper. The 1.5 s sleep then lets
		// the worker delete d while the first removal's post is still queued. Running the queue
		// afterwards must still leave exactly c and A.
		waitBusy("first delete", () -> !new File(root, "DCIM/b_photo.jpg").exists());
		Thread.sleep(1500); // this thread runs nothing meanwhile: the first removal stays queued
		waitFor("delete", () -> type.mList.size() == 2);
		assertEquals("c_photo.gif A_photo.png", titles(type.mList));
		assertFalse(new File(root, "DCIM/d_photo.png").exists());
		assertTrue(new File(root, "DCIM/c_photo.gif").exists());

		// back, while the worker's last runnable is still queued, closes the screen
		waitBusy("worker", () -> !type.bThreading);
		type.onBackPressed();
		assertTrue(type.isFinishing());
	}

	@Test
	public void usedStorageTextOpensBreakdownOfPhotosMusicOtherDownloadsAppsAndFree() throws Exception {
		// as on a phone: the public folders lie in the external storage and every package reports its size
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
		for (ApplicationInfo app : NCleaner.pkgManager.getInstalledApplications(0)) {
			PackageStats stats = new PackageStats(app.packageName);
			stats.codeSize = MB;
			shadowOf(NCleaner.pkgManager).addPackage(NCleaner.pkgManager.getPackageInfo(app.packageName, 0), stats);
		}
		ViewPagerActivity activity = scan();
		tap((MyView) activity.findViewById(R.id.capacityView), true);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		StorageInfoActivity info = Robolectric.buildActivity(StorageInfoActivity.class, intent).setup().get();
		// Polls without running the main looper until bFile is set, then idles until the first row
		// reports its size as calculated.
		for (long end = System.currentTimeMillis() + 30000; !info.bFile && System.currentTimeMillis() < end; ) Thread.sleep(20);
		waitFor("breakdown", () -> info.mStorageList.get(0).getBCal());

		ListView list = (ListView) info.findViewById(R.id.storage_list_view);
		Map<String, Long> sizes = new HashMap<>();
		long sum = 0;
		float percent = 0;
		// Rows 0 to 4 come in descending size, and row 5, the free space, comes last. All six must
		// add up to the total space, and the percentages must add up to 100 within 0.05.
		for (int i = 0; i < 6; i++) {
			StorageInfoActivity.StorageInfo row = info.mStorageList.get(i);
			if (i > 0 && i < 5) assertTrue(row.getCapacity() <= info.mStorageList.get(i - 1).getCapacity());
			sizes.put(row.getTitle(), row.getCapacity());
			sum += row.getCapacity();
			percent += row.getPercent();
		}
		assertEquals(info.getString(R.string.capacity_storage_info_usable), info.mStorageList.get(5).getTitle());
		// Photos and video are 11 + 15 + 12 + 30 MB plus the 100-byte photo. Other is report.pdf
		// 13 plus huge.zip 20 MB, plus the 3000 + 5000 + 2000 bytes of cache files. Apps get
		// whatever the other rows leave of the total.
		assertEquals(68 * MB + 100, (long) sizes.get(info.getString(R.string.capacity_storage_info_pic_video)));
		assertEquals(11 * MB, (long) sizes.get(info.getString(R.string.capacity_storage_info_music)));
		assertEquals(33 * MB + 10000, (long) sizes.get(info.getString(R.string.capacity_storage_info_etc)));
		assertEquals(14 * MB, (long) sizes.get(info.getString(R.string.capacity_storage_info_download)));
		assertEquals(root.getTotalSpace(), sum); // apps: what the rest leaves
		assertEquals(100, percent, 0.05);
		TextView shown = (TextView) list.getChildAt(0).findViewById(R.id.storage_percent);
		// The row shows its percentage value with a percent sign.
		assertEquals(info.mStorageList.get(0).getPercent() + "%", shown.getText().toString());
	}

	/** A removed app, Old App, whose cache folder holds d.tmp (4000 bytes) and sub/e.tmp. */
	private File oldApp() throws Exception {
		// Registers the package only in the package database, so it counts as removed. Its folder
		// holds d.tmp directly and e.tmp (1000) in a subfolder, so its list row shows only the
		// 4000 direct bytes.
		NCPKGSQLiteDAO dao = NCPKGSQLiteDAO.getInstance();
		String old = StringCrypto.encrypt("com.example.old");
		dao.insertPackage(old);
		dao.insertDir(StringCrypto.encrypt("oldcache"), dao.getPackageId(old));
		dao.insertName(StringCrypto.encrypt("en"), StringCrypto.encrypt("Old App"), dao.getPackageId(old));
		File oldCache = new File(root, "oldcache");
		file(oldCache, "d.tmp", 4000);
		file(new File(oldCache, "sub"), "e.tmp", 1000);
		return oldCache;
	}

	@Test
	public void cacheListSelectsAppsAndDeletesDirectFilesOfCheckedOnes() throws Exception {
		File oldCache = oldApp();
		ViewPagerActivity activity = scan();
		ExpandableListView groups = (ExpandableListView) activity.findViewById(R.id.expandListView);
		// Clicking group row 1 opens the removed-app cache list.
		groups.performItemClick(groups.getChildAt(1), 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();

		TempFileListActivity temp = Robolectric.buildActivity(TempFileListActivity.class, intent).setup().get();
		idle();
		ListView apps = (ListView) temp.findViewById(R.id.app_list_view);
		TextView selected = (TextView) temp.findViewById(R.id.text_select_capacity);
		CheckBox all = (CheckBox) temp.findViewById(R.id.app_check_box);
		// Old App shows 4KB and Gone App 2KB; with both checked, 4000 + 2000 shows as 6KB.
		String[][] rows = { { "Old App", "4KB" }, { "Gone App", "2KB" } };
		for (int i = 0; i < 2; i++) {
			assertEquals(rows[i][0], ((TextView) apps.getChildAt(i).findViewById(R.id.child_title)).getText().toString());
			assertEquals(rows[i][1], ((TextView) apps.getChildAt(i).findViewById(R.id.child_capacity)).getText().toString());
		}
		assertTrue(all.isChecked());
		assertEquals("6KB", selected.getText().toString());
		// The all box clears every row. Checking Old App alone then selects 4KB and leaves the all
		// box unchecked.
		all.performClick(); // select none
		idle();
		assertEquals("0B", selected.getText().toString());
		apps.getChildAt(0).findViewById(R.id.child_chBox).performClick();
		idle();
		assertFalse(all.isChecked());
		assertEquals("4KB", selected.getText().toString());

		temp.findViewById(R.id.btn_delete).performClick();
		// The delete is done when group 1 keeps one entry.
		waitFor("delete", () -> CapacityFragment.groupList.get(1).getChildrenCount() == 1);
		// the worker ends by itself: back below does not wait for its last runnable, still queued
		waitBusy("worker", () -> !temp.bThreading);
		// Only Old App's direct file goes; its subfolder file and the unchecked Gone App remain,
		// and Gone App moves up to row 0.
		assertFalse(new File(oldCache, "d.tmp").exists());
		assertTrue(new File(oldCache, "sub/e.tmp").exists());
		assertTrue(new File(goneCache, "c.tmp").exists());
		assertEquals("Gone App", ((TextView) apps.getChildAt(0).findViewById(R.id.child_title)).getText().toString());

		// Back returns RESULT_OK. Handing that result to the main screen makes it refresh its
		// selection from the edited list.
		temp.onBackPressed();
		assertTrue(temp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(temp).getResultCode());
		shadowOf(activity).receiveResult(intent, shadowOf(temp).getResultCode(), shadowOf(temp).getResultIntent());
		idle();
		// the main page now selects only the installed app's cache
		assertEquals(3000 + 20 * MB, ((MyView) activity.findViewById(R.id.capacityView)).getCurrentCapacity());
	}

	@Test
	public void cacheListDeletesEveryCheckedAppWhileTheScreenIsBusy() throws Exception {
		File oldCache = oldApp();
		scan();
		// Opened directly with group 1; every app starts checked.
		TempFileListActivity temp = Robolectric.buildActivity(TempFileListActivity.class,
				new Intent().putExtra("groupPosition", 1)).setup().get();
		idle();
		temp.findViewById(R.id.btn_delete).performClick(); // both apps are checked
		// Same busy pattern as the type list: the first removal's post stays queued while the
		// worker goes on to the second app, and both folders must end up cleared.
		waitBusy("first delete", () -> !new File(oldCache, "d.tmp").exists());
		Thread.sleep(1500); // this thread runs nothing meanwhile: the first removal stays queued
		waitFor("delete", () -> CapacityFragment.groupList.get(1).getChildrenCount() == 0 && !temp.bThreading);
		assertFalse(new File(goneCache, "c.tmp").exists());
	}
}
