package com.naver.android.ncleaner.ui.optimize;

import android.util.Log;
import android.util.Xml;
import android.widget.ImageView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Recommended games from the game API: the list version (recommendVersion.nhn) and the list itself
 * (recommendList.nhn, &lt;recommend version="N"&gt;&lt;app pkg="..." name="..." icon="N"/&gt;...&lt;/recommend&gt;).
 * The last list read from the server is kept in the app's files and parsed first.
 */
public class RecommendApp {
	private static final String LOCAL_FILE_NAME = "recommendList.xml";

	private static RecommendApp instance;

	private final ArrayList<GameData> gameList = new ArrayList<GameData>();
	private volatile boolean bParsing;
	private int localVersion;
	private int serverVersion;

	public static synchronized RecommendApp getInstance() {
		if (instance == null) {
			instance = new RecommendApp();
		}
		return instance;
	}

	/**
	 * Empties the list and marks it as loading until the local or the server list is parsed.
	 */
	public synchronized void init() {
		gameList.clear();
		localVersion = 0;
		serverVersion = -1;
		bParsing = true;
	}

	/**
	 * Returns the version the server offers, or -1 when it cannot be read.
	 */
	public int getServerVersion() {
		serverVersion = -1;
		byte[] body = download(GameAppOptActivity.REAL_SERVER_HOST + "recommendVersion.nhn");
		if (body != null) {
			try {
				serverVersion = Integer.parseInt(new String(body, "UTF-8").trim());
			} catch (Exception e) {
				Log.e(NCleaner.LOG_TAG, "recommend version: " + e.getMessage());
			}
		}
		return serverVersion;
	}

	public int getLocalVersion() {
		return localVersion;
	}

	/**
	 * Parses the local copy. When it parses and is not older than the server's, loading ends here.
	 */
	public boolean xmlLocalParsing() {
		File file = getLocalFile();
		boolean bResult = false;
		if (file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				try {
					bResult = parse(new String(readAll(is), "UTF-8"));
				} finally {
					is.close();
				}
			} catch (IOException e) {
				Log.e(NCleaner.LOG_TAG, "recommend local: " + e.getMessage());
			}
		}
		if (bResult && localVersion >= serverVersion) {
			bParsing = false;
		}
		return bResult;
	}

	/**
	 * Downloads and parses the server list and stores it as the local copy. A list that cannot be
	 * read leaves the current one. Loading ends here either way.
	 */
	public boolean xmlServerParsing() {
		boolean bResult = false;
		try {
			byte[] body = download(GameAppOptActivity.REAL_SERVER_HOST + "recommendList.nhn");
			if (body != null && parse(new String(body, "UTF-8"))) {
				FileOutputStream out = new FileOutputStream(getLocalFile());
				try {
					out.write(body);
				} finally {
					out.close();
				}
				bResult = true;
			}
		} catch (IOException e) {
			Log.e(NCleaner.LOG_TAG, "recommend server: " + e.getMessage());
		} finally {
			bParsing = false;
		}
		return bResult;
	}

	public boolean isParsing() {
		return bParsing;
	}

	public synchronized boolean isRecommendApp(String pkgNm) {
		for (GameData data : gameList) {
			if (data.getPkgNm().equals(pkgNm)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The live list; callers keep it as their adapters' data.
	 */
	public ArrayList<GameData> getGameList() {
		return gameList;
	}

	/**
	 * Drops a game the user has already installed.
	 */
	public synchronized void removeUserGame(String pkgNm) {
		for (int i = gameList.size() - 1; i >= 0; i--) {
			if (gameList.get(i).getPkgNm().equals(pkgNm)) {
				gameList.remove(i);
			}
		}
	}

	/**
	 * Shows the icon numbered iconNum (drawable recomm_icon_N) for the grid ("GRID") or the list
	 * ("LIST"); unknown numbers get recomm_icon_0.
	 */
	public void loadImage(String type, String iconNum, ImageView imageView) {
		int id = NCleaner.res.getIdentifier("recomm_icon_" + iconNum, "drawable", NCleaner.context.getPackageName());
		if (id == 0) {
			id = R.drawable.recomm_icon_0;
		}
		imageView.setImageResource(id);
	}

	private File getLocalFile() {
		return new File(NCleaner.context.getFilesDir(), LOCAL_FILE_NAME);
	}

	/**
	 * Replaces the list with the apps of xml and takes its version; false leaves both as they were.
	 */
	private boolean parse(String xml) {
		ArrayList<GameData> list = new ArrayList<GameData>();
		int version;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			version = -1;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("recommend")) {
					version = Integer.parseInt(parser.getAttributeValue(null, "version").trim());
				} else if (parser.getName().equals("app")) {
					String icon = parser.getAttributeValue(null, "icon");
					list.add(new GameData(parser.getAttributeValue(null, "pkg"), parser.getAttributeValue(null, "name"),
							icon == null ? 0 : Integer.parseInt(icon.trim())));
				}
			}
		} catch (Exception e) {
			Log.e(NCleaner.LOG_TAG, "recommend parse: " + e.getMessage());
			return false;
		}
		if (version < 0) {
			return false;
		}
		synchronized (this) {
			gameList.clear();
			gameList.addAll(list);
			localVersion = version;
		}
		return true;
	}

	private static byte[] download(String httpURL) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(httpURL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(false);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return readAll(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.e(NCleaner.LOG_TAG, "recommend download " + httpURL + ": " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static class GameData {
		private String pkgNm;
		private String appNm;
		private int iconNum;

		public GameData(String pkgNm, String appNm, int iconNum) {
			this.pkgNm = pkgNm;
			this.appNm = appNm;
			this.iconNum = iconNum;
		}

		public String getPkgNm() {
			return pkgNm;
		}

		public String getAppNm() {
			return appNm;
		}

		public int getIconNum() {
			return iconNum;
		}
	}
}
