package com.naver.android.ncleaner.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 파일 경로의 이미지를 요청 크기에 맞게 줄여서 디코딩한다.
 */
public class ImageResizer extends ImageWorker {

	protected ImageResizer(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	/**
	 * data 경로의 이미지 파일을 mImageWidth x mImageHeight 이상인 가장 작은 크기로 샘플링하여 디코딩
	 * (패키지 아이콘 등 파일이 아닌 경우 null)
	 */
	@Override
	protected Bitmap processBitmap(String dataType, String data) {
		if (data == null || !ImageFetcher.TYPE_FILE.equals(dataType)) {
			return null;
		}
		return decodeSampledBitmapFromFile(data, mImageWidth, mImageHeight);
	}

	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		while (options.outHeight / (inSampleSize * 2) >= reqHeight
				&& options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
