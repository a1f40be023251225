package com.naver.android.ncleaner.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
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
import com.naver.android.ncleaner.ui.ViewPagerActivity;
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
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StoragePageTest {

	/** Stands in for the phone's media provider: one files table that the selection is run against; delete removes the file too. */
	public static class MediaProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, media_type INTEGER)");
			return true;
		}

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
			return ContentUris.withAppendedId(uri, db.insert("files", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("files", values, where(uri, selection), args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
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

	static final long MB = 1024 * 1024;
	static final String INSTALLED = "com.example.installed", GONE = "com.example.gone";
	File root, appCache, goneCache;
	MediaProvider media;

	private File file(File dir, String name, long size) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(size);
		raf.close();
		return f;
	}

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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app keeps the external root of the first run in a constant; on a phone it never changes.
		root = new File(CapacityFragment.EXTERNAL_ROOT);
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		PackageInfo info = new PackageInfo();
		info.packageName = INSTALLED;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = INSTALLED;
		info.applicationInfo.nonLocalizedLabel = "Installed App";
		shadowOf(NCleaner.pkgManager).installPackage(info);

		NCPKGSQLiteDAO dao = NCPKGSQLiteDAO.getInstance();
		dao.insertPackage(StringCrypto.encrypt(INSTALLED));
		dao.insertDir(StringCrypto.encrypt("Android/data/" + INSTALLED + "/cache"), dao.getPackageId(StringCrypto.encrypt(INSTALLED)));
		dao.insertPackage(StringCrypto.encrypt(GONE));
		int gone = dao.getPackageId(StringCrypto.encrypt(GONE));
		dao.insertDir(StringCrypto.encrypt("gonecache"), gone);
		dao.insertName(StringCrypto.encrypt("en"), StringCrypto.encrypt("Gone App"), gone);

		appCache = new File(root, "Android/data/" + INSTALLED + "/cache");
		goneCache = new File(root, "gonecache");
		file(appCache, "a.tmp", 3000);
		file(new File(appCache, "sub"), "b.tmp", 5000);
		file(goneCache, "c.tmp", 2000);
		// a large file inside a cache folder counts as cache, not as a large file
		mediaFile("Android/data/" + INSTALLED + "/cache", "huge.zip", 20 * MB);
		mediaFile("DCIM", "A_photo.png", 11 * MB);
		mediaFile("DCIM", "b_photo.jpg", 15 * MB);
		mediaFile("DCIM", "c_photo.gif", 12 * MB);
		mediaFile("DCIM", "small.jpg", 100);
		mediaFile("Movies", "movie.mp4", 30 * MB);
		mediaFile("Music", "song.mp3", 11 * MB);
		mediaFile("Documents", "report.pdf", 13 * MB);
		mediaFile("Download", "data.bin", 14 * MB);
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Page 1 of the main screen, scanned to the end. */
	private ViewPagerActivity scan() throws Exception {
		ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.btnCapacity).performClick();
		waitFor("scan", () -> CapacityFragment.groupList.get(2).getChildrenCount() == 5 && !CapacityFragment.mThreading);
		idle();
		return activity;
	}

	private static String titles(List<? extends Child> list) {
		StringBuilder sb = new StringBuilder();
		for (Child c : list) sb.append(c.getTitle()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void scanListsCacheFoldersOfInstalledAndRemovedAppsAndLargeFilesByType() throws Exception {
		ViewPagerActivity activity = scan();
		List<Group> groups = CapacityFragment.groupList;

		Child app = groups.get(0).getChildItem(0);
		assertEquals(1, groups.get(0).getChildrenCount());
		assertEquals("Installed App", app.getTitle());
		assertEquals(INSTALLED, app.getPath());
		assertEquals(3000 + 20 * MB, app.getCapacity()); // direct files only, not sub/b.tmp
		Child gone = groups.get(1).getChildItem(0);
		assertEquals(1, groups.get(1).getChildrenCount());
		assertEquals("Gone App", gone.getTitle());
		assertEquals(2000, gone.getCapacity());
		assertTrue(app.getChecked() && gone.getChecked());

		String[] expected = { "b_photo.jpg c_photo.gif A_photo.png", "movie.mp4", "song.mp3", "report.pdf", "data.bin" };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], titles(((CategoryChild) groups.get(2).getChildItem(i)).getFileList()));
		}

		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandListView);
		TextView size = (TextView) list.getChildAt(1).findViewById(R.id.group_capacity);
		assertEquals("2KB", size.getText().toString());
		assertTrue(list.getChildAt(0).findViewById(R.id.group_chBox).isEnabled());
	}

	private void tapButton(MyView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		RectF r = view.getRoundRect();
		long t = SystemClock.uptimeMillis();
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
		waitFor("clean", () -> CapacityFragment.groupList.get(0).getChildrenCount() == 0 && !CapacityFragment.mThreading);

		assertFalse(new File(appCache, "a.tmp").exists());
		assertFalse(new File(appCache, "huge.zip").exists());
		assertTrue(new File(appCache, "sub/b.tmp").exists());
		assertTrue(new File(goneCache, "c.tmp").exists());
		assertEquals(1, CapacityFragment.groupList.get(1).getChildrenCount());
		assertTrue(new File(root, "DCIM/b_photo.jpg").exists());
		assertEquals(5, CapacityFragment.groupList.get(2).getChildrenCount());
	}

	@Test
	public void typeListSortsAndDeletesCheckedFiles() throws Exception {
		ViewPagerActivity activity = scan();
		ExpandableListView groups = (ExpandableListView) activity.findViewById(R.id.expandListView);
		groups.performItemClick(groups.getChildAt(2), 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LargeFileListActivity.class.getName(), intent.getComponent().getClassName());

		LargeFileListActivity large = Robolectric.buildActivity(LargeFileListActivity.class, intent).setup().get();
		idle();
		ListView categories = (ListView) large.findViewById(R.id.app_list_view);
		assertEquals(5, categories.getAdapter().getCount());
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		intent = shadowOf(large).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("category", -1));

		TypeFileListActivity type = Robolectric.buildActivity(TypeFileListActivity.class, intent).setup().get();
		idle();
		ListView files = (ListView) type.findViewById(R.id.filelistview);
		SpinnerButton spinner = (SpinnerButton) type.findViewById(R.id.sortSpinner);
		assertEquals("A_photo.png b_photo.jpg c_photo.gif", titles(type.mList));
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

		type.findViewById(R.id.btn_delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(String.format(type.getString(R.string.capacity_large_file_delete_msg2), "c_photo.gif", 1),
				((TextView) dialog.findViewById(R.id.textView)).getText().toString());
		dialog.findViewById(R.id.btn_delete).performClick();
		waitFor("delete", () -> type.mList.size() == 1 && !type.bThreading);

		assertFalse(new File(root, "DCIM/c_photo.gif").exists());
		assertFalse(new File(root, "DCIM/A_photo.png").exists());
		assertTrue(new File(root, "DCIM/b_photo.jpg").exists());
		List<FileChild> left = ((CategoryChild) CapacityFragment.groupList.get(2).getChildItem(0)).getFileList();
		assertEquals("b_photo.jpg", titles(left));
		assertEquals("0B", ((TextView) type.findViewById(R.id.selectCapacity)).getText().toString());
	}
}
