/*
 * Activity base that runs work on a pooled background thread and hands results back to its own
 * thread. threadStart gets a worker from the shared ThreadPool, which calls threadRun with arg off
 * this thread; post, callable from any thread, queues progress on mHandler.
 */
package com.naver.android.ncleaner.thread;

import android.app.Activity;
import android.os.Handler;

import com.naver.android.ncleaner.util.SimpleLog;

public class ThreadActivity extends Activity implements ThreadObject {
	ThreadPool mThreadPool = ThreadPool.getInstance();
	Handler mHandler = new Handler();

	@Override
    public void threadStart(final Object arg) {
		WorkThread thread = mThreadPool.assignThread();
		SimpleLog.writeLog( 11, "ThreadActivity - ThreadStart :" + thread.getId() );
		thread.start( this, arg );
	}

	@Override
	public void threadRun(final Object arg) {
	}

	@Override
	public void post(final Object arg) {
		SimpleLog.writeLog( 11, "ThreadActivity - Post :" + Thread.currentThread().getId() );
		Runnable runObj = new Runnable() {
			@Override
			public void run() {
				progress( arg );
			}
		};
		mHandler.post(runObj);
	}

	@Override
	public void progress(final Object arg) {
	}
}
