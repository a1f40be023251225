/*
 * Keeps decoded bitmaps in a memory LRU cache measured in kilobytes and as PNG files in the
 * "thumbs" folder under the app cache directory, each named by a hash of its key. Reading is split
 * in two: callers try getBitmapFromMemCache, then getBitmapFromDiskCache. addBitmapToCache fills
 * both, writing to disk through a temporary file.
 */
package com.naver.android.ncleaner.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 비트맵 캐시: 메모리 캐시(LruCache)와 앱 캐시 폴더 아래의 디스크 캐시
 */
public class ImageCache {

	private static final String DISK_CACHE_DIR = "thumbs";

	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskCacheDir;

	public ImageCache(Context context) {
		// 최대 메모리의 1/8 (KB 단위)
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// A 100x100 ARGB_8888 bitmap has 400 bytes per row, so 40000 / 1024 gives 39; the
				// floor of 1 keeps tiny bitmaps from costing nothing.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
		mDiskCacheDir = new File(context.getCacheDir(), DISK_CACHE_DIR);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		File file = new File(mDiskCacheDir, hashKey(key));
		if (!file.exists()) {
			return null;
		}
		// A disk hit is not copied into the memory cache here.
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * 메모리와 디스크 캐시에 저장 (bitmap 이 null 이면 아무것도 하지 않음)
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		// Keeps a bitmap that is already cached instead of replacing it.
		if (mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}

		File file = new File(mDiskCacheDir, hashKey(key));
		// An existing file means this key was already written, so nothing is written again.
		if (file.exists() || (!mDiskCacheDir.isDirectory() && !mDiskCacheDir.mkdirs())) {
			return;
		}
		// 다른 스레드가 덜 쓴 파일을 읽지 않도록 임시 파일에 쓴 뒤 이름을 바꾼다.
		File tmp = new File(mDiskCacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			// Closing first flushes the data before the rename; setting out to null stops the
			// finally block from closing it twice.
			out.close();
			out = null;
			// If compressing or renaming fails, the temporary file is removed and no cache file is
			// left, so a later add tries again.
			if (!ok || !tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (IOException e) {
			tmp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String hashKey(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff turns the signed byte into 0..255, so -1 prints as "ff", and each
				// digest becomes 32 hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (IOException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
