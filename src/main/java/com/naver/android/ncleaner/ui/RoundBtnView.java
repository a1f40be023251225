/*
 * Draws a pill-shaped outline button around a centered title and reports taps on it. refreshBtn
 * switches between half opacity (127) and full opacity (255) and redraws. isStartBtn accepts a tap
 * only at full opacity and inside mRoundRect, whose size the first draw fixes.
 */
package com.naver.android.ncleaner.ui;

import android.content.Context;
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

public class RoundBtnView extends View {
	
	Context mContext;
	/**
	 * Alpha for the outline and the title: 127 when off, 255 when on.
	 */
	int mBtnOpacity;
	Paint paint;
	
	String mText;
	String mTitle;
	/**
	 * Button outline, built on the first draw and reused afterwards, so a title set later keeps
	 * the original width.
	 */
	RectF mRoundRect;
	private int width;
    private int height;
    int cleanButtonHeight;
    int cleanButtonWidth;
    int cleanTextYBottom;	
	
	public RoundBtnView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public RoundBtnView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        init(context);
    }

    public RoundBtnView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();

        mText = "";
        mTitle = "";
        mBtnOpacity = 127;
        }
    
    private Rect getTextBounds(String text, Typeface typeface, int dimenResId, Paint paint) {
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(SizeUtils.getAdjPxSize(dimenResId));

        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        return textBounds;
    }

    private void drawText(Canvas canvas, String text, Typeface typeface, int dimenResId,
            Paint.Align align, int xPos, int yPos, Paint paint, boolean isBaseLine) {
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
    
    private void drawButton(Canvas canvas) {
		int cleanButtonHeight = SizeUtils.getAdjPxSize(R.dimen.capacity_button_height);
		Rect tempTextBounds = getTextBounds(mTitle, NCleaner.fontRobotoRegular, 
				R.dimen.capacity_font_button, paint);
		// Button width is the title's width plus padding on both sides: a 120 px title with 30 px
		// padding gives 180.
		int cleanButtonWidth = tempTextBounds.width()
				+ SizeUtils.getAdjPxSize(R.dimen.capacity_button_width_padding) * 2;
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		
		if (mRoundRect == null){
			// Centered horizontally with a 5 px top; with view width 400 and button width 180,
			// left is 110 and right is 290.
			mRoundRect = new RectF((width - cleanButtonWidth) / 2, 5,
					(width + cleanButtonWidth) / 2,
					cleanButtonHeight+SizeUtils.getAdjPxSize(R.dimen.round_btn_diff));
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(SizeUtils.getAdjPxSize(R.dimen.btn_thickness));
		// setColor also sets alpha, so the opacity is applied after it.
		paint.setAlpha(mBtnOpacity);
		// A corner radius of half the button height fully rounds the short ends.
		canvas.drawRoundRect(mRoundRect, cleanButtonHeight / 2, cleanButtonHeight / 2, paint);
		// drawText switches back to fill but keeps the alpha, so the title fades together with the
		// outline.
		drawText(canvas, mTitle, NCleaner.fontRobotoRegular, R.dimen.capacity_font_button,
				Paint.Align.CENTER, width / 2,
				(cleanButtonHeight + SizeUtils.getAdjPxSize(R.dimen.round_btn_diff2)) / 2, paint, false);
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Size is read only while it is still zero, so the first measured size is kept.
        if (width == 0 || height == 0) {
            width = getWidth();
            height = getHeight();
        }
        drawButton(canvas);
    }
    
    public boolean isStartBtn(float xPos, float yPos) {
    	boolean bStart = false;
    	// No tap counts before the first draw has built the outline.
    	if(mRoundRect == null){
    		bStart = false;
    	}else if(mBtnOpacity == 255 && xPos >= mRoundRect.left && xPos <= mRoundRect.right && yPos >= mRoundRect.top
                && yPos <= mRoundRect.bottom){
    		bStart = true;
    	}
    	return bStart;
    }
    
    public void refreshBtn(boolean bStatus) {                
        if (bStatus == true) {
        	mBtnOpacity = 255;
        } else {
        	mBtnOpacity = 127;
        }
        invalidate();
    }
    
    /**
     * No redraw is requested here; the new title shows on the next draw.
     */
    public void setBtnText(String text) {
        mTitle = text;
       }

}
