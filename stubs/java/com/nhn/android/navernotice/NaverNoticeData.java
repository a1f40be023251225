/*
 * Stands in for one entry of the maker's notice/update-info library (com.nhn.android.navernotice.NaverNoticeData),
 * which no registry serves: one entry of the notice list that NaverNoticeManager reads from the notice server.
 * Type 2 is update info (it carries the newest version name), type 3 a notice.
 */
package com.nhn.android.navernotice;

public class NaverNoticeData {
	int seq;
	int type;
	String title;
	String content;
	String date;
	String updateVersionName;

	public int getType() {
		return type;
	}

	public String getUpdateVersionName() {
		return updateVersionName;
	}
}
