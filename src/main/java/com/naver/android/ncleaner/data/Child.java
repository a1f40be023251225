/*
 * Base list entry with a title, an optional path, a byte count, an icon and a check flag;
 * subclasses read the protected fields directly. The three-argument constructor leaves path null.
 */
package com.naver.android.ncleaner.data;

import android.graphics.drawable.Drawable;

public class Child {
	protected String title;
	protected String path;
	protected long capacity;
	protected Drawable drawable;
	protected boolean isChecked;
	
	
	public Child(String title, long capacity, Drawable drawable) {
		this.title = title;
		this.capacity = capacity;
		this.drawable = drawable;
		isChecked = false;
	}
	
	public Child(String title, long capacity, Drawable drawable, String path) {
		this.title = title;
		this.capacity = capacity;
		this.drawable = drawable;
		isChecked = false;
		this.path = path;
	}
	
	public void setChecked(boolean checked){		
		isChecked = checked;		
	}
	
	/**
	 * Flips only this flag; unlike CategoryChild's setChecked override, it does not touch any
	 * files.
	 */
	public void toggle(){		
		isChecked = !isChecked;		
	}
	
	public boolean getChecked() {
		return isChecked;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getPath(){
		return path;
	}
	
	public long getCapacity() {
		return capacity;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}	
}
