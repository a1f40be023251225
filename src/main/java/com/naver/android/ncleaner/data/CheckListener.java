/*
 * Callback for check-state changes and touches; onTouch returns a boolean to its caller.
 */
package com.naver.android.ncleaner.data;

public interface CheckListener {
	public void onCheck(boolean isCheck);
	public boolean onTouch();
}
