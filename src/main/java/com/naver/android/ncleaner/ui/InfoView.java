/*
 * Paints an info panel: a centered title a quarter of the way down, an optional close icon to the
 * right of the title, and a multi-line message below it. setTitle picks the message from string
 * resources by matching the title, and setCloseBtnStatus turns the icon on or off. onDraw computes
 * mRect, the icon's bounds, which isCloseBtn then hit-tests, so a hit test needs an earlier draw
 * with the icon shown.
 */
package com.naver.android.ncleaner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;

class InfoView extends View {
	/**
	 * Close-icon bounds from the last draw that showed the icon.
	 */
	RectF mRect;

	String mText;
	boolean mBclose;
	Rect textBounds;
	Context mContext;
	Paint paint;
	private int width;
    private int height;
    String mTitle;

	public InfoView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	public InfoView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		init(context);
	}

	public InfoView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		paint = new Paint();
		mText = "";
		mTitle = "";
		mBclose = false;
		textBounds = new Rect();
	}

	/**
	 * Setting bottom to 0 keeps only the part above the baseline, so half its height centers
	 * glyphs on yPos when isBaseLine is false; bounds with top -20 and bottom 5 give height 20 and
	 * move the baseline down 10.
	 */
	private void drawText(Canvas canvas, String text, Typeface typeface, int dimenResId, Paint.Align align,
			int xPos, int yPos, Paint paint, boolean isBaseLine) {
		paint.setTypeface(typeface);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(SizeUtils.getAdjPxSize(dimenResId));
		paint.setTextAlign(align);

		Rect percentTextBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), percentTextBounds);
		percentTextBounds.bottom = 0;
		int heightOffset = isBaseLine ? 0 : percentTextBounds.height() / 2;
		canvas.drawText(text, xPos, yPos + heightOffset, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The size is read again whenever it differs, so a resized view lays out at its new size.
		if (width != getWidth() || height != getHeight()) {
			width = getWidth();
			height = getHeight();
		}

		paint.reset();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTypeface(NCleaner.fontRobotoRegular);
		paint.setTextSize(SizeUtils.getAdjPxSize(R.dimen.capacity_font_sweep_percent2));
		paint.setTextAlign(Paint.Align.CENTER);

		// The title bounds are kept in textBounds because the close icon is placed from the
		// title's width.
		paint.getTextBounds(mTitle, 0, mTitle.length(), textBounds);
		int heightOffset = textBounds.height() / 2;

		canvas.drawText(mTitle, width / 2, (height / 4) + heightOffset, paint);

		if (mBclose ==  true) {
			Bitmap bitmap = BitmapFactory.decodeResource(NCleaner.context.getResources(),
					R.drawable.btn_close);
			int size =  SizeUtils.getAdjPxSize(R.dimen.info_close_btn);

			Bitmap resize = Bitmap.createScaledBitmap(bitmap,size,size,true);
			// The icon sits half its size to the right of the title's right edge, with its bottom
			// on the title line: with width 400, title width 100 and size 40, left is 200 + 50 +
			// 20 = 270 and right is 310.
			mRect = new RectF((width / 2) + (textBounds.width() / 2) + (size /2),
					(height / 4) - resize.getHeight(), (width / 2) + (textBounds.width() / 2) + (size /2) + resize.getWidth(),
					height / 4);
			canvas.drawBitmap(resize, (width / 2) + (textBounds.width() / 2) + (size /2), (height / 4) - resize.getHeight(), null);
			// The decoded original is freed after the scaled copy is drawn; it is decoded again on
			// each draw.
			bitmap.recycle();
		}

		String tempText = mText;
		// The first message line starts one title text size plus 3% of the view height below the
		// title line; the size here is still the title's because no drawText has run yet.
		int heightIndex = (int) (paint.getTextSize() + height * 0.03);
		while (tempText != "") {
			int index = tempText.indexOf("\n");
			// The last segment, with no newline left, is drawn and ends the loop.
			if (index == -1) {
				drawText(canvas, tempText, NCleaner.fontRobotoRegular,
						R.dimen.capacity_font_sweep_percent3, Paint.Align.CENTER, width / 2,
						(height / 4) + heightIndex, paint, false);
				break;
			}
			String text = tempText.substring(0, index);
			drawText(canvas, text, NCleaner.fontRobotoRegular,
					R.dimen.capacity_font_sweep_percent3, Paint.Align.CENTER, width / 2,
					(height / 4) + heightIndex, paint, false);
			tempText = tempText.substring(index + 1);
			// Later lines step by the message text size that drawText set, plus 5 px.
			heightIndex += (paint.getTextSize() + 5);
		}
	}

	/**
	 * A title that matches neither list string falls back to the delete message.
	 */
	public void setTitle(String text) {
		mTitle = text;
		if (mTitle.equals(mContext.getString(R.string.capacity_list_huge)))
			mText = mContext.getString(R.string.capacity_list_huge_msg);
		else if (mTitle.equals(mContext.getString(R.string.capacity_list_temp)))
			mText = mContext.getString(R.string.capacity_list_temp_msg);
		else
			mText = mContext.getString(R.string.capacity_list_delete_msg);
	}

	/**
	 * The edges count as inside.
	 */
	public boolean isCloseBtn(float xPos, float yPos) {
		boolean bClose = false;

		if (xPos >= mRect.left && xPos <= mRect.right && yPos >= mRect.top
				&& yPos <= mRect.bottom)
			bClose = true;

		return bClose;
	}

	public void setCloseBtnStatus(boolean bClose) {
		mBclose = bClose;
	}
}
