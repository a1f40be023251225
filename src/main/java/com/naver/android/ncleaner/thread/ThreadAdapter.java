/*
 * List adapter base with the same pooled-thread hooks. threadStart hands this adapter and arg to a
 * ThreadPool worker that calls threadRun in the background, and post, callable from any thread,
 * queues progress onto the thread whose Looper mHandler took when the adapter was constructed.
 */
package com.naver.android.ncleaner.thread;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.naver.android.ncleaner.util.SimpleLog;

public class ThreadAdapter extends BaseAdapter implements ThreadObject {
	ThreadPool mThreadPool = ThreadPool.getInstance();
	Handler mHandler = new Handler();

	/**
	 * As written the adapter reports no rows, so a list shows nothing until a subclass overrides
	 * these four methods.
	 */
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	@Override
    public void threadStart(final Object arg) {
		WorkThread thread = mThreadPool.assignThread();
		SimpleLog.writeLog( 11, "ThreadAdapter - ThreadStart :" + thread.getId() );
		thread.start( this, arg );
	}

	@Override
	public void threadRun(final Object arg) {
	}

	@Override
	public void post(final Object arg) {
		SimpleLog.writeLog( 11, "ThreadAdapter - Post :" + Thread.currentThread().getId() );
		Runnable runObj = new Runnable() {
			@Override
			public void run() {
				progress( arg );
			}
		};
		mHandler.post( runObj );
	}

	@Override
	public void progress(final Object arg) {
	}
}
