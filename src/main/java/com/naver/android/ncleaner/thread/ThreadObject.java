/*
 * Hooks for pooled-thread work: start, background run, hand-off, progress.
 */
package com.naver.android.ncleaner.thread;

public interface ThreadObject {
	void threadStart( Object arg );
	void threadRun( Object arg );
	void post( Object arg );
	void progress( Object arg );
}
