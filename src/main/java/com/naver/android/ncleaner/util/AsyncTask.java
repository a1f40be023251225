/*
 * Wraps one platform AsyncTask. The public methods forward to the inner task, which calls back
 * into the subclass's doInBackground and onPostExecute. Because the inner task is a single
 * instance, each wrapper can run only once, since the platform throws when a task is executed
 * twice.
 */
package com.naver.android.ncleaner.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's AsyncTask, run by android.os.AsyncTask: doInBackground on a worker thread,
 * onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/** A pool of four threads for the loaders. */
	public static final Executor QUAD_THREAD_EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "AsyncTask QUAD");
			// Daemon threads, so idle pool threads do not keep the process alive.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Relays to the subclass: doInBackground on the worker, onPostExecute on the main thread.
	 */
	private final android.os.AsyncTask<Params, Progress, Result> task = new android.os.AsyncTask<Params, Progress, Result>() {
		@Override
		protected Result doInBackground(Params... params) {
			return AsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			AsyncTask.this.onPostExecute(result);
		}
	};

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		task.execute(params);
		return this;
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
		task.executeOnExecutor(executor, params);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return task.isCancelled();
	}
}
