package com.naver.android.ncleaner.ui.optimize;

/**
 * One app shown on the game screens. For a recommended game runCnt holds the icon number,
 * category is "recommend" and date is 0.
 */
public class UserAppInfo {
	private String pkgNm;
	private String label;
	private int runCnt;
	private String category;
	private long date;

	public UserAppInfo(String pkgNm, String label, int runCnt, String category, long date) {
		this.pkgNm = pkgNm;
		this.label = label;
		this.runCnt = runCnt;
		this.category = category;
		this.date = date;
	}

	public String getPkgNm() {
		return pkgNm;
	}

	public String getLabel() {
		return label;
	}

	public int getRunCnt() {
		return runCnt;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * First install time in milliseconds, 0 when unknown.
	 */
	public long getDate() {
		return date;
	}
}
