/*
 * Loads bitmaps off the UI thread into ImageViews, using an ImageCache whose memory cache is
 * checked on the UI thread and whose disk cache is checked on workers. loadImage shows a cached
 * bitmap at once. Otherwise it cancels a differing task on the view, installs an AsyncDrawable
 * that weakly points to a new BitmapWorkerTask, and runs the task. The task tries the disk cache,
 * then the subclass's processBitmap, then, for package icons, the installed app icon. It caches
 * the result and crossfades it in only if the view's drawable still points to that task.
 * mImageWidth and mImageHeight are part of every cache key, so the same data at different sizes is
 * cached separately.
 */
package com.naver.android.ncleaner.util.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.util.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ImageWorker {

	protected int mImageWidth, mImageHeight; // 요청 이미지 가로 세로
	protected Resources mResources;
	protected ImageCache mImageCache;

	private static final int FADE_IN_TIME = 1000; // 이미지 페이드인 시간

	/**
	 * Runs on a worker thread; returning null lets doInBackground fall back to the installed icon
	 * for package-icon requests.
	 */
	protected abstract Bitmap processBitmap(String dataType, String data);

	protected ImageWorker(Context context) {
		mResources = context.getResources();
		mImageCache = new ImageCache(context);
	}

	/**
	 * 이미지 요청
	 * @param dataType
	 * @param data
	 * @param imageView
	 */
	public void loadImage(String dataType, String data, ImageView imageView) {
		// For example, type "file", data "/sdcard/a.jpg" and a 100 by 100 size give
		// "file_/sdcard/a.jpg_100_100".
		String key = dataType + "_" + data + "_" + mImageWidth + "_" + mImageHeight;
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(key);

		if (bitmap == null) {
			if(cancelPotentialWork(data, imageView)) {
				BitmapWorkerTask task = new BitmapWorkerTask(dataType, imageView);
				// The placeholder wraps the view's current drawing cache bitmap, and the drawable
				// itself is how getBitmapWorkerTask later finds this task.
				AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, imageView.getDrawingCache(), task);
				imageView.setImageDrawable(asyncDrawable);
				task.executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR, data);
			}
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * data 값이 서로 다른지? 확인하고 작업이 실행중이면 취소한다.
	 * @param data
	 * @param imageView
	 * @return
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		// Returns true when a new task must start. A bound task with empty data has not begun
		// doInBackground yet; it is cancelled, as is any task bound to other data.
		boolean result = true;
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if(bitmapWorkerTask != null) {
			final String taskData = bitmapWorkerTask.data;
			if(taskData.equals("") || !taskData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// 이미지가 이미 동일하다. 더이상 작업할 필요가 없다.
				result = false;
			}
		}
		return result;
	}

	/**
	 * 이미지뷰로 부터 {@link com.naver.android.ncleaner.util.image.ImageWorker.BitmapWorkerTask}를 리턴한다.
	 * @param imageView 대상이미지뷰
	 * @return task
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// Any other drawable, such as a finished bitmap or the crossfade, means no task is
			// pending on the view.
			if(drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * background 에 투명이미지를 기본으로 씌우고, crossfade
	 * @param imageView
	 * @param drawable
	 */
	private void setImageDrawable(ImageView imageView, Drawable drawable) {
		Drawable[] arrayDrawable = new Drawable[2];
		arrayDrawable[0] = new ColorDrawable(Color.TRANSPARENT);
		arrayDrawable[1] = drawable;
		TransitionDrawable td = new TransitionDrawable(arrayDrawable);

		// Clears the view's background so nothing shows behind the transparent first layer during
		// the fade.
		imageView.setBackgroundColor(Color.TRANSPARENT);
		imageView.setImageDrawable(td);
		// Over FADE_IN_TIME (1000 ms), the bitmap layer fades in over the transparent layer.
		td.startTransition(FADE_IN_TIME);
	}

	/**
	 * 비트맵작업을 위한 Worker 클래스
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String dataType = "", data = "";

		/**
		 * 타겟이 되는 이미지뷰를 위크로 가지고 있는다.
		 */
		private final WeakReference<ImageView> imageViewRef;

		public BitmapWorkerTask(String _dataType, ImageView _imageView) {
			dataType = _dataType;
			imageViewRef = new WeakReference<ImageView>(_imageView);
		}

		/**
		 * Background processing.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			// Set only once the worker runs, so cancelPotentialWork sees empty data until then.
			data = params[0];
			String key = dataType + "_" + data + "_" + mImageWidth + "_" + mImageHeight;
			// Only the disk cache is checked here, because loadImage has already missed the memory
			// cache for this key.
			Bitmap bitmap = mImageCache.getBitmapFromDiskCache(key);

			if (bitmap == null) {
				bitmap = processBitmap(dataType, data);
			}

			// package 아이콘이 없음.. -_-;;;
			if (bitmap == null && dataType.equals(ImageFetcher.TYPE_PKG_ICON)) {
				// getApplicationIcon throws NameNotFoundException for an unknown package; the
				// bitmap then stays null and is not shown.
				try {
					Drawable drawable = NCleaner.pkgManager.getApplicationIcon(data);
					bitmap = drawableToBitmap(drawable);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			// Cached even when the task has been cancelled, so a later request for the same key
			// can be served from the cache.
			mImageCache.addBitmapToCache(key, bitmap);

			return bitmap;
		}

		/**
		 * Drawable 을 bitmap 으로 변환
		 * @param drawable
		 * @return bitmap
		 */
		public Bitmap drawableToBitmap(Drawable drawable) {
			Bitmap bitmap;
			if(drawable instanceof BitmapDrawable)
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			else {
				// Drawables that are not bitmaps are drawn at their intrinsic size onto a new
				// ARGB_8888 bitmap, and setBounds makes them fill the whole canvas.
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
			return bitmap;
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(isCancelled()) {
				bitmap = null;
			}

			if (imageViewRef != null && bitmap != null) {
				final ImageView imageView = imageViewRef.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// The identity check drops bitmaps from tasks that were replaced on this view, so
				// a reused view never shows the image for earlier data.
				if (this == bitmapWorkerTask && imageView != null) {
					setImageDrawable(imageView, new BitmapDrawable(mResources, bitmap));
				}
			}
		}
	}

	/**
	 * BitmapWorkerTask 정보를 이미지 객체에서 관리하기 위한 객체 정의
	 */
	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly so the drawable does not keep a finished or abandoned task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		/**
		 *
		 * @return The {@link BitmapWorkerTask} associated with this ImageView.
		 */
		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
