/*
 * Keeps one shared record of how to recover after the web renderer crashes, and packages the
 * newest crash dump file for sending. The setRendererCrashAction, clearRendererCrashAction and
 * startRendererCrashAction methods share one field under the instance lock. A recorded MAIN
 * reloads the current URL, NOT_MAIN restarts a search main activity, and STOP does nothing. The
 * dump path runs sendDumpFile on a new thread, which calls searchDumpFile. That picks the newest
 * dump, Zips and Base64-encodes it into a temporary file, reads the file back as text, and then
 * deletes all dump files.
 */
package com.nhn.android.inappwebview.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.nhn.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RendererCrashManager {
	private static RendererCrashManager mInstance = null;
	private PAGE_TYPE mPageType;

	{
		mPageType = null;
	}

	public static RendererCrashManager getInstance() {
		synchronized (RendererCrashManager.class) {
			if (mInstance == null) {
				mInstance = new RendererCrashManager();
			}
		}
		return mInstance;
	}

	/**
	 * Only a null or MAIN value can be overwritten, so NOT_MAIN or STOP stays in place until
	 * startRendererCrashAction resets it to null.
	 */
	public synchronized void setRendererCrashAction(PAGE_TYPE pageType) {
		if (mPageType != null) {
			if (mPageType == PAGE_TYPE.MAIN) {
				mPageType = pageType;
			}
		} else {
			mPageType = pageType;
		}
	}

	public synchronized void startRendererCrashAction(Activity activity,
			WebView webView) {
		if (mPageType != null) {
			if (mPageType == PAGE_TYPE.MAIN) {
				String url = webView.getUrl();
				webView.loadUrl(url);
			} else if (mPageType == PAGE_TYPE.NOT_MAIN) {
				Intent intent = new Intent();
				intent.setClassName(activity, "com.nhn.android.search.ui.home.SearchMainActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("go2home", true);
				activity.finish();
				activity.startActivity(intent);
			} else {
				mPageType = null;
			}
		}

		// Every path ends with the record cleared, so each recorded action runs at most once.
		mPageType = null;
	}

	/**
	 * STOP blocks later set calls until the next startRendererCrashAction.
	 */
	public synchronized void clearRendererCrashAction() {
		mPageType = PAGE_TYPE.STOP;
	}

	public interface OnSendDumpListener {
		public void onCrashDump(String result, boolean success);
	}

	public static void sendDumpFile(final Context context, final OnSendDumpListener listener) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Random rand = new Random(System.currentTimeMillis());
				if(rand.nextInt() % 100 < 20) {
				}
				
				boolean success = false;
				// Passes success as false, so searchDumpFile always takes the zip-and-read branch
				// here. The listener runs on this background thread.
				String result = searchDumpFile(context,success);
				if (listener != null)
					listener.onCrashDump(result, success);
			}
		});
		thread.start();
	}

	public static String getDumpFile(final Context context, String pathName) {
		InputStream fin = null;
		try {
			fin = new FileInputStream(pathName);
			byte[] buffer = new byte[1024];
			int len = 0;
			StringBuilder sb = new StringBuilder();
			while ((len = fin.read(buffer)) != -1) {
				// Decoding 1024-byte chunks separately is harmless here, because the file holds
				// Base64 text, which is plain ASCII.
				sb.append(new String(buffer, 0, len));
			}
			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != fin)
					fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Counts only regular files that were actually deleted; a null or empty array gives 0.
	 */
	static int deleteAll(File[] files) {
		int count = 0;
		if (null == files || files.length == 0) {
			return 0;
		}

		for (File f : files) {
			if (f.isFile() && f.delete()) {
				count++;
			}
		}
		return count;
	}

	public static String searchDumpFile(final Context context, boolean success) {
		String ret = null;
		File path = context.getFilesDir();
		if (path == null) {
			path = new File("/data/data/com.nhn.android.search/files/");
		}
		File[] dmpFiles = path.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				boolean accepted = true;
				// Accepts any extension starting with "dmp", so leftover ".dmpTMP" files also
				// match and are deleted with the rest.
				int offset = filename.lastIndexOf('.');
				if (offset != -1) {
					String type = filename.substring(offset + 1);
					if (!type.startsWith("dmp"))
						accepted = false;
				} else {
					accepted = false;
				}

				return accepted;
			}
		});

		if (success) {
			deleteAll(dmpFiles);
			ret = "";
		} else {
			File targetDmp = null;
			// With several dumps, only the most recently modified one is sent.
			if (dmpFiles.length > 1) {
				File latest = dmpFiles[0];
				for (File f : dmpFiles) {
					if (f.lastModified() > latest.lastModified()) {
						latest = f;
					}
				}
				targetDmp = latest;
			} else if (dmpFiles.length == 1) {
				targetDmp = dmpFiles[0];
			}
			if (targetDmp != null) {
				// The temporary file is created after the listing, so it is not in dmpFiles and
				// has to be deleted separately.
				String targetFileName = path.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".dmpTMP";
				boolean zip = createZippedBase64File(targetDmp.getAbsolutePath(), targetFileName);
				// If zipping fails, the result stays null and the dump files are kept.
				if (zip) {
					ret = getDumpFile(context, targetFileName);
					deleteAll(dmpFiles);
					File tmpFile = new File(targetFileName);
					if (tmpFile != null) {
						tmpFile.delete();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Chain: source file, zip entry, Base64, target file. Closing out closes every layer, which
	 * writes the zip trailer and Base64 tail. Returns false on any exception, with the target
	 * file closed and deleted.
	 */
	public static boolean createZippedBase64File(String pathName,
			String targetPath) {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			fin = new FileInputStream(pathName);
			fout = new FileOutputStream(targetPath);
			Base64OutputStream b64os = new Base64OutputStream(fout,
					Base64.DEFAULT);
			ZipOutputStream zout = new ZipOutputStream(b64os);
			// The archive always holds a single entry under this fixed name, whatever the source
			// file was called.
			ZipEntry entry = new ZipEntry("higgs_webview_crash.dmp");
			zout.putNextEntry(entry);
			BufferedOutputStream out = new BufferedOutputStream(zout);
			byte[] data = new byte[2048];
			int count;
			while ((count = fin.read(data, 0, 2048)) > 0) {
				out.write(data, 0, count);
			}
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// the partial file is no dump to send
			new File(targetPath).delete();
		} finally {
			try {
				if (null != fin)
					fin.close();
				// already closed through out on success; on an error it is still open
				if (null != fout)
					fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public enum PAGE_TYPE {
		MAIN, NOT_MAIN, STOP
	};
}
