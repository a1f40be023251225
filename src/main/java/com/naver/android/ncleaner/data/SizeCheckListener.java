/*
 * Callback pair: modifySize receives a check state, and onTouch returns a boolean.
 */
package com.naver.android.ncleaner.data;

public interface SizeCheckListener {
	public void modifySize(boolean isCheck);
	public boolean onTouch();
}
