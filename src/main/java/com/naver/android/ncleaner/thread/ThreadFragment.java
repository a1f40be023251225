/*
 * Support-library fragment base with the pooled-thread hooks: threadStart passes this fragment and
 * arg to a ThreadPool worker, which runs threadRun in the background; post hands arg to progress
 * on mHandler's thread.
 */
package com.naver.android.ncleaner.thread;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.naver.android.ncleaner.util.SimpleLog;

public class ThreadFragment extends Fragment implements ThreadObject {
	ThreadPool mThreadPool = ThreadPool.getInstance();
	/**
	 * Bound to the Looper of the thread that constructs the fragment, which is where progress
	 * runs.
	 */
	Handler mHandler = new Handler();

	@Override
    public void threadStart(final Object arg) {
		WorkThread thread = mThreadPool.assignThread();
		SimpleLog.writeLog( 11, "ThreadFragment - ThreadStart :" + thread.getId() );
		thread.start( this, arg );
	}

	@Override
	public void threadRun(final Object arg) {
	}

	@Override
	public void post(final Object arg) {
		SimpleLog.writeLog( 11, "ThreadFragment - Post :" + Thread.currentThread().getId() );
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
