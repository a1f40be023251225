/*
 * Callback reporting that an item moved from oldIndex to newIndex.
 */
package com.naver.android.ncleaner.ui.optimize;

public interface OnRearrangeListener
{
    public abstract void onRearrange(int oldIndex, int newIndex);
}
