package com.naver.android.ncleaner.util.image;

import android.content.Context;

/**
 * Adds only the dataType keys that callers pass to loadImage.
 */
public class ImageFetcher extends ImageResizer {

	public static String TYPE_FILE = "file"; // 이미지 파일 정보 얻기
	public static String TYPE_PKG_ICON = "package_icon"; // 패키지 아이콘 가져오기
	public static String TYPE_THUMB_VIDEO = "thumb_video"; // 비디오 썸네일 가져오기
	public static String TYPE_THUMB_MUSIC = "thumb_music"; // 음원 썸네일 가져오기

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

}
