/*
 * Computes text values off the UI thread and shows them in TextViews, keyed in a shared map by
 * "dataType_data". loadValue shows a cached value at once; otherwise it cancels any differing task
 * bound to the view, tags the view with a new ValueWorkerTask and runs it on
 * AsyncTask.QUAD_THREAD_EXECUTOR. The task computes through process, stores the result in the map,
 * and on the UI thread fades it in only if the view's tag still points to that task. The tag holds
 * the task weakly and the task holds the view weakly.
 */
package com.naver.android.ncleaner.util.fetcher;

import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.AsyncTask;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.MemoryUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ValueFetcher {

	/**
	 * The only dataType that process handles; for any other type process returns null, which
	 * onPostExecute never shows.
	 */
	public static String TYPE_PROC_MEMORY = "running_app_memory"; // 프로세스의 Private Memory 사용량 읽기

	protected Map<String, String> mMemCache;

	public ValueFetcher() {
		// The worker threads write the cache while the UI thread reads it.
		mMemCache = Collections.synchronizedMap(new HashMap<String, String>());
	}

	public void loadValue(String dataType, String data, TextView textView) {
		// For example, type running_app_memory with data "[101, 202]" gives the key
		// "running_app_memory_[101, 202]".
		String key = dataType + "_" + data;
		String value = mMemCache.get(key);

		if (value == null) {
			// This is false when the view's task already works on the same data, so no duplicate
			// task starts and the view keeps its current text.
			if (cancelPotentialWork(data, textView)) {
				ValueWorkerTask task = new ValueWorkerTask(dataType, textView);
				TextViewTag textViewTag = new TextViewTag(task);
				// Clears stale text from a reused view until the task's result arrives.
				textView.setText("");
				textView.setTag(textViewTag);
				task.executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR, data);
			}
		} else {
			// The view's older task, if any, must no longer find itself on the tag and overwrite
			// this value.
			textView.setTag(null);
			textView.setText(value);
		}
	}

	/**
	 * Returns true when a new task must start: either no task is bound to the view or the bound
	 * one was just cancelled. A bound task whose data is still empty has not reached
	 * doInBackground yet, and it is cancelled too.
	 */
	public static boolean cancelPotentialWork(String data, TextView textView) {
		boolean result = true;
		ValueWorkerTask valueWorkerTask = getValueWorkerTask(textView);

		if(valueWorkerTask != null) {
			final String taskData = valueWorkerTask.data;
			if(taskData.equals("") || !taskData.equals(data)) {
				valueWorkerTask.cancel(true);
			} else {
				result = false;
			}
		}
		return result;
	}

	private static ValueWorkerTask getValueWorkerTask(TextView textView) {
		if(textView != null) {
			// Any non-null tag must be a TextViewTag or the cast throws ClassCastException; null
			// also comes back once the weak task reference is cleared.
			TextViewTag textViewTag = (TextViewTag) textView.getTag();
			if(textViewTag != null) {
				return textViewTag.getValueWorkerTask();
			}
		}
		return null;
	}

	protected String process(String dataType, String data) {
		String result = null;
		if(dataType.equals(TYPE_PROC_MEMORY)) {
			// The data is a bracketed, comma-space list: "[101, 202]" becomes "101, 202" and then
			// pids 101 and 202. A non-numeric entry makes Integer.parseInt throw on the worker
			// thread.
			String pids = data.substring(1, data.length() - 1);
			long mem = 0;
			for(String pid : pids.split(", "))
				mem += MemoryUtils.getProcessMemory(Integer.parseInt(pid)).getTotalPrivateDirty() * 1024;

			// The text is the app_mem label, a space, then the summed size formatted by
			// FileUtils.toReadableFileSize.
			result = String.format(NCleaner.res.getString(R.string.app_mem) + " " + FileUtils.toReadableFileSize(mem, 1, true));
		}
		return result;
	}

	private void setTextViewText(TextView textView, String value) {
		final AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(300);
		textView.setText(value);
		textView.startAnimation(animation);
	}

	static class TextViewTag {
		private final WeakReference<ValueWorkerTask> valueWorkerTaskReference;

		public TextViewTag(ValueWorkerTask valueWorkerTask) {
			valueWorkerTaskReference = new WeakReference<ValueWorkerTask>(valueWorkerTask);
		}

		/**
		 *
		 * @return The {@link com.naver.android.ncleaner.util.fetcher.ValueFetcher.ValueWorkerTask} associated with this TextView.
		 */
		public ValueWorkerTask getValueWorkerTask() {
			return valueWorkerTaskReference.get();
		}
	}

	class ValueWorkerTask extends AsyncTask<String, Void, String> {
		private String dataType = "", data = "";
		private final WeakReference<TextView> textViewRef;

		public ValueWorkerTask(String _dataType, TextView _textView) {
			dataType = _dataType;
			textViewRef = new WeakReference<TextView>(_textView);
		}

		/**
		 * Background processing.
		 */
		@Override
		protected String doInBackground(String... params) {
			// Set here on the worker, so cancelPotentialWork sees empty data until the task
			// actually runs.
			data = params[0];
			String key = dataType + "_" + data;
			// Checked again because another task for the same key may have filled the map since
			// loadValue looked.
			String value = mMemCache.get(key);

			if (value == null) {
				value = process(dataType, data);
			}

			// Stored even if this task was cancelled meanwhile, so later loadValue calls reuse the
			// value.
			mMemCache.put(key, value);

			return value;
		}

		/**
		 * Once the value is processed, shows it in the textView
		 */
		@Override
		protected void onPostExecute(String value) {
			if(isCancelled()) {
				value = null;
			}

			if (textViewRef != null && value != null) {
				final TextView textView = textViewRef.get();
				final ValueWorkerTask valueWorkerTask = getValueWorkerTask(textView);
				// The identity check drops results from tasks that were replaced on this view, for
				// example after the view was reused for other data.
				if (this == valueWorkerTask && textView != null) {
					setTextViewText(textView, value);
				}
			}
		}
	}

}
