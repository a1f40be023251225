/*
 * Parcelable holder for one list row's display state: parent position, list top and bottom, title,
 * check value, image and expanded flag. writeToParcel and readFromParcel handle the same fields in
 * the same order, and the Parcel constructor used by CREATOR rebuilds an object through
 * readFromParcel. The image is not written to the parcel, so a ViewData rebuilt from a parcel has
 * a null image.
 */
package com.naver.android.ncleaner.ui.storage;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class ViewData implements Parcelable {

	int				parentPos;
	int 			listTop;
	int				listBottom;
	String 			title;
	int 			check;
	Drawable		image;
	boolean 		bExpanded;	
	
	
	public boolean isbExpanded() {
		return bExpanded;
	}

	public void setbExpanded(boolean bExpanded) {
		this.bExpanded = bExpanded;
	}
	
	public ViewData() {
		
	}

	public ViewData(Parcel in) {
		readFromParcel(in);
	}

	public ViewData(int parentPos, int listTop, int listBottom, String title, int check, Drawable image, boolean bExpanded) {
		super();
		this.parentPos = parentPos;
		this.listTop = listTop;
		this.listBottom = listBottom;
		this.title = title;
		this.check = check;
		this.image = image;
		this.bExpanded = bExpanded;
}
	
	public int getCheck() {
		return check;
	}

	public void setCheck(int check) {
		this.check = check;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	public int getParentPos() {
		return parentPos;
	}

	public void setParentPos(int parentPos) {
		this.parentPos = parentPos;
	}

	public int getListTop() {
		return listTop;
	}

	public void setListTop(int listTop) {
		this.listTop = listTop;
	}

	public int getListBottom() {
		return listBottom;
	}

	public void setListBottom(int listBottom) {
		this.listBottom = listBottom;
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getImage() {
		return image;
	}

	public void setImage(Drawable image) {
		this.image = image;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel field for field; image is skipped.
		dest.writeInt(parentPos);
		dest.writeInt(listTop);
		dest.writeInt(listBottom);
		dest.writeString(title);
		dest.writeInt(check);
		// bExpanded is stored as the byte 1 or 0 and read back as true for any non-zero byte.
		dest.writeByte((byte)(bExpanded?1:0));
	}
	
	private void readFromParcel(Parcel in) {
		 parentPos = in.readInt();
		 listTop = in.readInt();
		 listBottom = in.readInt();
		 title = in.readString();
		 check = in.readInt();
		 bExpanded = in.readByte()!= 0;
	}
	
	// Parcelable CREATOR 객체 생성
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	    public ViewData createFromParcel(Parcel in) {
	        return new ViewData(in);
	    }

	    public ViewData[] newArray(int size) {
	        return new ViewData[size];
	    }
	};
}
