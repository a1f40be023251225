/*
 * Stands in for the maker's notice/update-info library (com.nhn.android.navernotice.NaverNoticeManager),
 * which no registry serves. A small working replacement: it reads the notice list of its service and
 * language from the notice server (GET <host>notice/list.json?svc=..&lang=.., a JSON array of
 * {seq, type, title, content, date, version}), keeps the newest update info (type 2) for getSavedUpdateInfo,
 * hands unseen entries its listener accepts to onShowNotice and counts the notices not yet read in
 * NaverNoticeArchiveActivity. Listeners are called on the main thread.
 */
package com.nhn.android.navernotice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NaverNoticeManager {
	static final String TAG = "NaverNotice";
	private static final String[] DOMAINS = { "http://notice.example/", "http://dev.notice.example/" };
	private static final String PREF = "navernotice";
	static final String KEY_READ_SEQ = "read_seq";
	private static final String KEY_SHOWN_SEQ = "shown_seq";
	private static final String KEY_UPDATE_VERSION = "update_version";

	public interface CompletedNaverNotice {
		void onCompletedNaverNotice();
	}

	public interface NewNoticeCountRequestHandler {
		void onNewNoticeCount(int count);
	}

	public interface OnShowNoticeListener {
		void onShowNotice(List<NaverNoticeData> noticeList);

		boolean check(int type);
	}

	private static NaverNoticeManager sInstance;

	private String mHost = DOMAINS[0];
	private String mServiceCode;
	private String mUserAgent;
	private String mAccountType;
	private String mLanguage = "en-US";
	private CompletedNaverNotice mCompletedHandler;
	private OnShowNoticeListener mShowListener;
	private NaverNoticeData mUpdateInfo;
	// finish() moves this on, so answers of requests made before it are dropped
	private int mGeneration;

	public static synchronized NaverNoticeManager getInstance() {
		if (sInstance == null) {
			sInstance = new NaverNoticeManager();
		}
		return sInstance;
	}

	public void init(int domainIdx, String serviceCode, String userAgent, String accountType) {
		mHost = DOMAINS[domainIdx == 0 ? 0 : 1];
		mServiceCode = serviceCode;
		mUserAgent = userAgent;
		mAccountType = accountType;
	}

	public void setWebViewUserAgentTag(String tag) {
		// this replacement opens no web pages; the tag is only logged
		Log.i(TAG, "webview user agent tag" + tag);
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public void setCompletedNaverNoticeHandler(CompletedNaverNotice handler) {
		mCompletedHandler = handler;
	}

	public void setOnShowNoticeListener(OnShowNoticeListener listener) {
		mShowListener = listener;
	}

	public NaverNoticeData getSavedUpdateInfo() {
		return mUpdateInfo;
	}

	/** Reads the list, keeps the update info, shows the unseen entries the listener accepts, then reports completion. */
	public void requestNaverNotice(Context context) {
		final SharedPreferences pref = getPreferences(context);
		final String savedVersion = pref.getString(KEY_UPDATE_VERSION, null);
		if (mUpdateInfo == null && savedVersion != null) {
			mUpdateInfo = new NaverNoticeData();
			mUpdateInfo.type = 2;
			mUpdateInfo.updateVersionName = savedVersion;
		}
		final int generation = mGeneration;
		new Thread() {
			@Override
			public void run() {
				final List<NaverNoticeData> list = fetchNotices();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (generation != mGeneration) {
							return;
						}
						if (list != null) {
							deliver(list, pref);
						}
						if (mCompletedHandler != null) {
							mCompletedHandler.onCompletedNaverNotice();
						}
					}
				});
			}
		}.start();
	}

	private void deliver(List<NaverNoticeData> list, SharedPreferences pref) {
		int shownSeq = pref.getInt(KEY_SHOWN_SEQ, 0);
		int maxSeq = shownSeq;
		List<NaverNoticeData> toShow = new ArrayList<NaverNoticeData>();
		for (NaverNoticeData data : list) {
			if (data.type == 2 && (mUpdateInfo == null || mUpdateInfo.seq <= data.seq)) {
				mUpdateInfo = data;
				pref.edit().putString(KEY_UPDATE_VERSION, data.updateVersionName).commit();
			}
			if (data.seq > shownSeq && mShowListener != null && mShowListener.check(data.type)) {
				toShow.add(data);
				maxSeq = Math.max(maxSeq, data.seq);
			}
		}
		if (!toShow.isEmpty()) {
			pref.edit().putInt(KEY_SHOWN_SEQ, maxSeq).commit();
			mShowListener.onShowNotice(toShow);
		}
	}

	/** Counts the notices (type 3) newer than the last one read in the archive. */
	public void checkNewNoticeCount(Context context, final NewNoticeCountRequestHandler handler) {
		final int readSeq = getPreferences(context).getInt(KEY_READ_SEQ, 0);
		final int generation = mGeneration;
		new Thread() {
			@Override
			public void run() {
				List<NaverNoticeData> list = fetchNotices();
				if (list == null) {
					return;
				}
				int count = 0;
				for (NaverNoticeData data : list) {
					if (data.type == 3 && data.seq > readSeq) {
						count++;
					}
				}
				final int newCount = count;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (generation == mGeneration && handler != null) {
							handler.onNewNoticeCount(newCount);
						}
					}
				});
			}
		}.start();
	}

	public void finish() {
		mGeneration++;
		mCompletedHandler = null;
		mShowListener = null;
	}

	static SharedPreferences getPreferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	/** The list of this service and language, newest first; null when the server can't be read. Call off the main thread. */
	List<NaverNoticeData> fetchNotices() {
		String url = mHost + "notice/list.json?svc=" + Uri.encode(mServiceCode) + "&lang=" + Uri.encode(mLanguage);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			if (mUserAgent != null) {
				conn.setRequestProperty("User-Agent", mUserAgent);
			}
			if (mAccountType != null) {
				conn.setRequestProperty("Referer", mAccountType);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONArray array = new JSONArray(out.toString("UTF-8"));
			List<NaverNoticeData> list = new ArrayList<NaverNoticeData>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				NaverNoticeData data = new NaverNoticeData();
				data.seq = o.getInt("seq");
				data.type = o.getInt("type");
				data.title = o.optString("title");
				data.content = o.optString("content");
				data.date = o.optString("date");
				data.updateVersionName = o.optString("version");
				list.add(data);
			}
			return list;
		} catch (Exception e) {
			Log.e(TAG, "notice list " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
