package com.naver.android.ncleaner.thread;

import com.naver.android.ncleaner.util.SimpleLog;

import java.util.ArrayList;

public class ThreadPool {
	private static final ThreadPool INSTANCE = new ThreadPool();
	ArrayList<WorkThread> mThreadList = new ArrayList<WorkThread>();

	private ThreadPool(){
	}
	public static ThreadPool getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the first idle worker, else creates and keeps a new one, marked busy until its task
	 * ends; the list only grows and workers are never removed.
	 */
	public WorkThread assignThread() {
		// Locked so concurrent callers can't both append, or both scan the list while it changes.
		synchronized ( mThreadList ) {
			for ( WorkThread wt : mThreadList ) {
				if ( !wt.isRunning() ) {
					wt.mAssigned = true;
					SimpleLog.writeLog( 11, "AssignThread :" + mThreadList.size() );
					return wt;
				}
			}
			WorkThread wt = new WorkThread();
			wt.mAssigned = true;
			mThreadList.add( wt );
			SimpleLog.writeLog( 11, "AssignThread :" + mThreadList.size() );
			return wt;
		}
	}
}
