/*
 * Lists the stored game runs in a ListView. onCreateView builds the list and its adapter,
 * registers the page in the static field and starts a first load. refreshAllSummaryLog posts to
 * the main thread, rebuilds runList from the GameResLogDAO summary cursor, shows the empty text
 * when nothing came back and tells the adapter to redraw. HistoryAdapter reads the same runList to
 * fill each row. onDestroyView clears the static field so no reload reaches a page that has left
 * the screen.
 */
package com.naver.android.ncleaner.ui.optimize;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.GameResLogDAO;
import com.naver.android.ncleaner.ui.NCleanerFragment;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.naver.android.ncleaner.util.SizeUtils;

import java.util.ArrayList;

/**
 * Page 0 of the game folder: the game runs that the instrumentation stored, newest first.
 */
public class GameFolderHistoryFragment extends NCleanerFragment {
	/** The page on screen, refreshed by AlarmReceiver when a run ends; null when none is. */
	public static GameFolderHistoryFragment mGameFolderHistoryFragment;

	/**
	 * Bound to the main looper, so a reload started from a background thread still touches runList
	 * and the views on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<RunLog> runList = new ArrayList<RunLog>();
	private HistoryAdapter adapter;
	private TextView emptyTextView;
	private ImageFetcher mImageFetcher = new ImageFetcher(NCleaner.context, SizeUtils.getAdjPxSize(R.dimen.game_history_icon_size), SizeUtils.getAdjPxSize(R.dimen.game_history_icon_size));

	public GameFolderHistoryFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.activity_game_folder_history, container, false);
		ListView listView = (ListView) v.findViewById(R.id.history_list);
		emptyTextView = (TextView) v.findViewById(R.id.history_empty);
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
		setTextViewFontRecursive(v, NCleaner.fontRobotoRegular);

		// Set before the first load, so a run that ends from now on can refresh this page.
		mGameFolderHistoryFragment = this;
		refreshAllSummaryLog();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the field only while it still points here, so a newer page that has already
		// registered itself stays reachable.
		if (mGameFolderHistoryFragment == this) {
			mGameFolderHistoryFragment = null;
		}
	}

	/**
	 * Reloads the runs; may be called from any thread.
	 */
	public void refreshAllSummaryLog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// adapter is null until onCreateView has run, so a reload posted before then does
				// nothing.
				if (adapter == null) {
					return;
				}
				// The list is rebuilt on the same thread that the adapter reads it from, so
				// getCount and getView never see it half filled.
				runList.clear();
				Cursor cursor = GameResLogDAO.getInstance().getSummaryLogList();
				if (cursor != null) {
					while (cursor.moveToNext()) {
						RunLog log = new RunLog();
						log.pkg = cursor.getString(cursor.getColumnIndex("pkg"));
						log.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
						log.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
						log.cpu = cursor.getInt(cursor.getColumnIndex("cpu"));
						log.mem = cursor.getLong(cursor.getColumnIndex("mem"));
						log.net = cursor.getLong(cursor.getColumnIndex("net"));
						log.battery = cursor.getInt(cursor.getColumnIndex("battery"));
						// Only the value 1 marks a finished run; any other value shows the
						// "running" text in getView.
						log.bFinal = cursor.getInt(cursor.getColumnIndex("final")) == 1;
						runList.add(log);
					}
					cursor.close();
				}
				emptyTextView.setVisibility(runList.isEmpty() ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
	}

	static class RunLog {
		String pkg;
		long startTime;
		long endTime;
		int cpu;
		long mem;
		long net;
		int battery;
		boolean bFinal;
	}

	class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return runList.size();
		}

		@Override
		public Object getItem(int position) {
			return runList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_item_game_history, parent, false);
				setTextViewFontRecursive((ViewGroup) convertView, NCleaner.fontRobotoRegular);
			}
			RunLog log = runList.get(position);

			// The package name stays as the label when the app is no longer installed or its label
			// cannot be loaded.
			String label = log.pkg;
			try {
				label = NCleaner.pkgManager.getApplicationInfo(log.pkg, 0).loadLabel(NCleaner.pkgManager).toString();
			} catch (Exception e) {
			}
			mImageFetcher.loadImage(ImageFetcher.TYPE_PKG_ICON, log.pkg, (ImageView) convertView.findViewById(R.id.historyIcon));
			((TextView) convertView.findViewById(R.id.historyName)).setText(label);

			// Whole minutes, never negative: a start of 1,000,000 and an end of 1,150,000 give
			// 150,000 ms, and 150,000 / 60000 = 2. An end before the start gives 0.
			long minutes = Math.max(0, log.endTime - log.startTime) / 60000;
			String time = DateFormat.format("yyyy-MM-dd kk:mm", log.startTime).toString();
			((TextView) convertView.findViewById(R.id.historyTime)).setText(
					getString(log.bFinal ? R.string.game_history_time : R.string.game_history_time_running, time, minutes));
			((TextView) convertView.findViewById(R.id.historyInfo)).setText(getString(R.string.game_history_info,
					log.cpu, Formatter.formatShortFileSize(NCleaner.context, log.mem),
					Formatter.formatShortFileSize(NCleaner.context, log.net), log.battery));
			return convertView;
		}
	}
}
