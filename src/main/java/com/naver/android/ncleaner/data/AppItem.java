/*
 * Holds an app's icon, title, package name and a default-checked flag for list display. Identity
 * is the package name alone: equals and hashCode both use it, so items with the same package but a
 * different title or icon count as duplicates in sets and list lookups.
 */
package com.naver.android.ncleaner.data;

import android.graphics.drawable.Drawable;

public class AppItem {

	private Drawable mIcon;
	private String mTitle;
	private String mPkgName;
	
	private boolean mDefaultCheck;
	
	public boolean isDefaultCheck() {
		return mDefaultCheck;
	}

	public void setDefaultCheck(boolean mDefaultCheck) {
		this.mDefaultCheck = mDefaultCheck;
	}

	public AppItem(Drawable icon, String title, String pkgnm) {
	    mIcon = icon;
		mTitle = title;
		mPkgName = pkgnm;
		mDefaultCheck = false;
	}
	public AppItem(Drawable icon, String title, String pkgnm, boolean bCheck) {
	    mIcon = icon;
		mTitle = title;
		mPkgName = pkgnm;
		mDefaultCheck = bCheck;
	}
	
	/**
	 * Icon-less form that takes the package name first, unlike the other constructors; the icon
	 * can be added later with setIcon.
	 */
	public AppItem(String pkgnm, String title, boolean bCheck) {
		mTitle = title;
		mIcon = null;
		mPkgName = pkgnm;
		mDefaultCheck = bCheck;
		
	}
   public Drawable getIcon() {
       return mIcon;
   }

   public void setIcon(Drawable icon) {
       mIcon = icon;
   }

   public String getTitle() {
       return mTitle;
   }

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getPkgName() {
		return mPkgName;
	}

	public void setPkgName(String pkgnm) {
		this.mPkgName = pkgnm;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		
		if(o instanceof AppItem) {
			AppItem other = (AppItem) o;
			ret = mPkgName.equals(other.mPkgName); 
		}
		return ret;
		
	}
	
	@Override
	public int hashCode() {
		return mPkgName.hashCode();
	}
	
}
