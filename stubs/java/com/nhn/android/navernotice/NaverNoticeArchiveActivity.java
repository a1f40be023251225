/*
 * Stands in for the notice archive screen of the maker's notice library
 * (com.nhn.android.navernotice.NaverNoticeArchiveActivity), which no registry serves:
 * it lists the notices of the notice server, newest first, and marks them read.
 */
package com.nhn.android.navernotice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NaverNoticeArchiveActivity extends Activity {
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = new ListView(this);
		setContentView(mListView);
		new Thread() {
			@Override
			public void run() {
				final List<NaverNoticeData> list = NaverNoticeManager.getInstance().fetchNotices();
				if (list == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							show(list);
						}
					}
				});
			}
		}.start();
	}

	private void show(List<NaverNoticeData> list) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		int readSeq = 0;
		for (NaverNoticeData data : list) {
			if (data.type != 3) {
				continue;
			}
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", data.title);
			row.put("body", data.date + "\n" + data.content);
			rows.add(row);
			readSeq = Math.max(readSeq, data.seq);
		}
		mListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "body" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		NaverNoticeManager.getPreferences(this).edit().putInt(NaverNoticeManager.KEY_READ_SEQ, readSeq).commit();
	}
}
