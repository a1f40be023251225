/*
 * Child for a single file that also records the file's extension, which the base class has no
 * field for.
 */
package com.naver.android.ncleaner.data;

import android.graphics.drawable.Drawable;

public class FileChild extends Child {
	private String ext;
	public FileChild(String title, long capacity, Drawable drawable, String path, String ext) {
		super(title, capacity, drawable, path);
		this.ext = ext;
	}
	
	public String getExt() {
		return ext;
	}	
}
