package com.naver.android.ncleaner.thread;

import android.util.Log;

import com.naver.android.ncleaner.util.SimpleLog;

public class WorkThread extends Thread {
	ThreadObject mThreadObject;
	Object mThreadArgument;
	/** Set by ThreadPool when it hands this worker out, so no other caller gets it before start. */
	volatile boolean mAssigned;

	/**
	 * Started at once as a daemon, so an idle worker waits in run() and never keeps the process
	 * alive.
	 */
	WorkThread(){
		setDaemon( true );
		start();
	}

	public boolean isRunning(){
		// Busy from being handed out until threadRun ends; run() clears this afterwards.
		return mAssigned;
	}

	public void start( ThreadObject obj, Object arg ) {
		synchronized ( this ) {
			mThreadObject = obj;
			mThreadArgument = arg;
			// Wakes the worker waiting in run().
			notify();
		}
	}

	@Override
	public void run() {
		synchronized ( this ) {
			// An interrupt leaves the loop and ends this thread; an exception thrown by threadRun
			// is logged and the worker waits for its next task.
			try {
				while ( true ) {
					while ( mThreadObject == null ) {
						wait();
					}
					try {
						mThreadObject.threadRun( mThreadArgument );
					} catch ( RuntimeException e ) {
						SimpleLog.writeLog( Log.ERROR, "ThreadError :" + getId() + " " + Log.getStackTraceString( e ) );
					}
					mThreadObject = null;
					mAssigned = false;
					SimpleLog.writeLog( 11, "ThreadEnd :" + getId() );
				}
			} catch ( Exception e ) { }
		}
	}
}
