package com.naver.android.ncleaner.thread;

import com.naver.android.ncleaner.util.SimpleLog;

public class WorkThread extends Thread {
	ThreadObject mThreadObject;
	Object mThreadArgument;

	/**
	 * Started at once as a daemon, so an idle worker waits in run() and never keeps the process
	 * alive.
	 */
	WorkThread(){
		setDaemon( true );
		start();
	}

	public boolean isRunning(){
		// Busy while a task is assigned; run() clears this after threadRun returns.
		return mThreadObject != null;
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
			// Any exception, including one thrown by threadRun, leaves the loop and ends this
			// thread.
			try {
				while ( true ) {
					if ( mThreadObject == null ) {
						wait();
					}
					mThreadObject.threadRun( mThreadArgument );
					mThreadObject = null;
					SimpleLog.writeLog( 11, "ThreadEnd :" + getId() );
				}
			} catch ( Exception e ) { }
		}
	}
}
