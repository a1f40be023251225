/*
 * Loads thumbnails for the image loader it extends: ImageResizer decodes plain image files, while
 * video and audio thumbnails are looked up in MediaStore by file path. A video row's _ID yields
 * its MICRO_KIND thumbnail, and an audio row's ALBUM_ID yields its album art. Both are scaled to
 * the size given at construction, and any lookup that finds nothing returns null, which
 * processBitmap turns into a null bitmap.
 */
package com.naver.android.ncleaner.ui.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.naver.android.ncleaner.util.image.ImageResizer;

/**
- 갤러리 썸네일 이미지를 가져오는 클래스
 */
public class ThumbImage extends ImageResizer {
	
	
	protected Context mContext;
	
	/**
	 * Target size; getDrawable scales every MediaStore thumbnail to exactly these dimensions,
	 * without keeping the aspect ratio.
	 */
	protected int mImageHeight;
    protected int mImageWidth;

	/**
	 * Initialize with the target image width and height.
	 */
	protected ThumbImage(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		mContext = context;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;	
	}

    /**
    * Loads a file image, or a video/audio thumbnail from the MediaStore, depending on the type.
    */
	@Override
	protected Bitmap processBitmap(String type, String data) { // data는 경로 텍스트 type은 타입정보
		Bitmap bitmap = null;
		// TYPE_FILE images are decoded by ImageResizer; every other type goes through getDrawable,
		// and a null drawable gives a null bitmap.
		if (type.equals(ImageFetcher.TYPE_FILE)){ // 일반 이미지일 경우
			bitmap = super.processBitmap(type, data);
		}  else { // 일반 이미지가 아닐경우 썸네일 이미지일 경우임 (이 경우 이미 썸네일 이미지가 준비된 상태이므로 이미지를 로드하여 반환)
			BitmapDrawable thumbDrawable = (BitmapDrawable) getDrawable(data, type);
			bitmap = thumbDrawable!=null?thumbDrawable.getBitmap():null;
		}	 	
		 
		return bitmap;
	}
	
	// MediaStore에서 비디오 또는 음악파일 썸네일 이미지를 찾음
	Drawable getDrawable(String path, String type) {
		BitmapDrawable drawable;
		// Any type other than TYPE_THUMB_VIDEO is handled as audio.
		if(type.equals(ImageFetcher.TYPE_THUMB_VIDEO)){
			ContentResolver cr = mContext.getContentResolver();
			// Finds the video row whose DATA column equals the path; with no match the method
			// returns null.
			Cursor cursor = cr.query(
			        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
			        null, 
			        MediaStore.Video.Media.DATA+"=?", 
			        new String[]{path}, 
			        null);
	 
			cursor.moveToFirst();
	
			if (cursor.getCount()==0){
				cursor.close();
				return null;
			}
			long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			cursor.close();
	
			// Null when MediaStore has no thumbnail for this id, in which case the method returns
			// null.
			Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
					mContext.getContentResolver(),
			        videoId,
			        MediaStore.Video.Thumbnails.MICRO_KIND,
			        null);
			if (bitmap==null){
				return null;
			}
			bitmap = Bitmap.createScaledBitmap(bitmap, mImageWidth, mImageHeight, true);
			drawable = new BitmapDrawable(NCleaner.context.getResources(), bitmap);
		} else {
			ContentResolver cr = mContext.getContentResolver();
			Cursor cursor = cr.query(
			        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			        null, 
			        MediaStore.Audio.Media.DATA+"=?", 
			        new String[]{path}, 
			        null);
	 
			cursor.moveToFirst();
	
			if (cursor.getCount()==0){
				cursor.close();
				return null;
			}
			Bitmap bitmap = null;
			try {
			    // Album art is read from the album art URI for the row's ALBUM_ID; any exception
			    // in this block leaves bitmap null, so the method returns null.
			    long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ID));
	            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	            final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
	            bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), albumArtUri);
	            bitmap = Bitmap.createScaledBitmap(bitmap, mImageWidth, mImageHeight, true);
			} catch (Exception e) {
			}
			cursor.close();
			if (bitmap==null){
				return null;
			}
			drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			
		}
		
		return drawable;

	}	
}
