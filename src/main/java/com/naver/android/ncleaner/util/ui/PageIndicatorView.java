/*
 * A custom view that draws a page indicator as one row: a left label, a dot for each page before
 * the last, and a right label in the last page's slot. The labels come from the XML attributes
 * "left" and "right" and may be literal text, a string resource or a drawable. onMeasure must run
 * before onDraw, because it caches the label bounds that onDraw uses for sizing and layout. The
 * caller sets the page count with setPageNum. It then passes the fractional scroll position to
 * notifyChangedWindow, which fades colour between the two pages on either side of it.
 */
package com.naver.android.ncleaner.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;

public class PageIndicatorView extends View {

	/**
	 * Counts the dots plus the right label, which fills the last page slot.
	 */
	private int pageNum = -1;
	/**
	 * Fractional page position such as 1.25. At the start value of -1, only page 0 is recoloured,
	 * and it gets the base colour because the fraction is 0.
	 */
	private float left = -1f;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	String leftText = "";
	String rightText = "";
	Drawable leftDrawable = null;
	Drawable rightDrawable = null;

	Rect leftTextBounds = null;
	Rect rightTextBounds = null;
	Rect tempTextBounds = new Rect();

	private PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The attributes are read without a namespace. A "@drawable/" value stays in the text
		// field, but the loaded drawable replaces it for both sizing and drawing.
		leftText = attrs.getAttributeValue(null, "left");
		if (leftText.startsWith("@string/")) {
			leftText = getStringResource(context, leftText);
		}
		else if (leftText.startsWith("@drawable/")) {
			leftDrawable = getDrawableResource(context, leftText);
		}

		rightText = attrs.getAttributeValue(null, "right");
		if (rightText.startsWith("@string/")) {
			rightText = getStringResource(context, rightText);
		}
		else if (rightText.startsWith("@drawable/")) {
			rightDrawable = getDrawableResource(context, rightText);
		}
	}

	public PageIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Only stores the count, which onMeasure reads for the width, so set it before the next
	 * measure pass.
	 */
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	/**
	 * param 예시 ) @string/game_folder_time_text1
	 */
	public static String getStringResource(Context context, String attrVal) {
		// For "@string/name", split gives "@string" and "name", so the type is "string". An
		// unknown name makes getIdentifier return 0, and getString then throws, so the raw
		// attribute text is returned.
		try {
			String[] split = attrVal.split("/");
			String type = split[0].replace("@", "");
			String name = split[1];
			int id = context.getResources().getIdentifier(name, type, context.getPackageName());
			attrVal = context.getResources().getString(id);
		}
		catch(Exception e) {}
		return attrVal;
	}

	/**
	 * Parses the value the same way as getStringResource, but returns null when the lookup fails.
	 */
	public static Drawable getDrawableResource(Context context, String attrVal) {
		Drawable drawable = null;
		try {
			String[] split = attrVal.split("/");
			String type = split[0].replace("@", "");
			String name = split[1];
			int id = context.getResources().getIdentifier(name, type, context.getPackageName());
			drawable = context.getResources().getDrawable(id);
		}
		catch(Exception e) {}
		return drawable;
	}

	private void drawText(Canvas canvas,
						  String text,
						  Typeface typeface,
						  int dimenResId,
						  Paint.Align align,
						  int xPos,
						  int yPos,
						  Paint paint,
						  boolean isBaseLine) {

		paint.setTypeface(typeface);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(SizeUtils.getAdjPxSize(dimenResId));
		paint.setTextAlign(align);
		paint.getTextBounds(text, 0, text.length(), tempTextBounds);
		// With bottom at 0, the height is only the part above the baseline, so half of it is added
		// to yPos to centre the glyphs vertically on yPos.
		tempTextBounds.bottom = 0;
		int heightOffset = 0;
		if (!isBaseLine) {
			heightOffset = tempTextBounds.height()/2;
		}

		// Subtracting bounds.left makes the glyph ink start exactly at xPos.
		canvas.drawText(text, xPos - tempTextBounds.left, yPos + heightOffset, paint);
	}

	private int getChangedColor(boolean inv) {
		// Only the low byte of the base colour is used, and it becomes the grey level of every
		// channel.
		int base = NCleaner.colorGrayTextDark & 0x000000ff;
		int changed;
		if (inv) {
			// With base 68 and left 1.25, inv gives 187*0.75+68 = 208 for page 1, and the other
			// branch gives 187*0.25+68 = 114 for page 2.
			changed = (int)((255-base)*(1.0f-(left-(int)left)))+base;
		} else {
			changed = (int)((255-base)*(left-(int)left))+base;
		}
		int changedColor = 0xff000000;
		for (int j=0; j<3; j++) {
			// Puts the same value into the blue, green and red bytes, giving an opaque grey.
			changedColor += changed<<(j*8);
		}
		return changedColor;
	}

	Rect windowRect = new Rect();

	protected void onDraw(Canvas canvas) {
		paint.setColor(NCleaner.colorGrayTextDark);
		int radius = SizeUtils.getAdjPxSize(R.dimen.game_folder_page_indicator_radius);
		int widePadding = SizeUtils.getAdjPxSize(R.dimen.game_folder_page_indicator_padding_wide);
		int narrowPadding = SizeUtils.getAdjPxSize(R.dimen.game_folder_page_indicator_padding_narrow);
		int height = getMeasuredHeight();

		int xPos = 0;
		// The left slot is as wide as the wider label, so a narrower left label is pushed right to
		// end at that slot's edge.
		if (leftTextBounds.width() < rightTextBounds.width()) {
			xPos = rightTextBounds.width()-leftTextBounds.width();
		}

		// A drawable label is drawn in place of its text, centred on the same line.
		if (leftDrawable != null) {
			leftDrawable.setBounds(xPos, (height-leftTextBounds.height())/2, xPos+leftTextBounds.width(), (height+leftTextBounds.height())/2);
			leftDrawable.draw(canvas);
		} else {
			drawText(canvas, leftText, NCleaner.fontRobotoRegular, R.dimen.game_folder_page_indicator_font,
					 Paint.Align.LEFT, xPos, height/2, paint, false);
		}

		// Pages with index below pageNum-1 get a dot of width 2*radius followed by narrowPadding.
		// The last index instead widens its gap to widePadding and draws the right label.
		xPos += leftTextBounds.width() + widePadding;
		for (int i=0; i<pageNum; i++) {
			int windowSize = 0;
			if (i < pageNum-1) {
				canvas.drawCircle(xPos+radius, height/2, radius, paint);
				windowSize = radius*2;
			} else if (i == pageNum-1) {
				xPos += widePadding-narrowPadding;
				if (rightDrawable != null) {
					rightDrawable.setBounds(xPos, (height-rightTextBounds.height())/2, xPos+rightTextBounds.width(), (height+rightTextBounds.height())/2);
					rightDrawable.draw(canvas);
				} else {
					drawText(canvas, rightText, NCleaner.fontRobotoRegular, R.dimen.game_folder_page_indicator_font,
							Paint.Align.LEFT, xPos, height/2, paint, false);
				}
				windowSize = rightTextBounds.width()+2;
			}

			// The window over page floor(left) is filled with SRC_IN, so only the dot or label
			// pixels already drawn there are recoloured. That page shifts from white toward the
			// base colour as the fraction grows.
			if (i == (int)left) {
				windowRect.left = xPos;
				windowRect.top = 0;
				windowRect.right = xPos+windowSize;
				windowRect.bottom = height;

				paint.setColor(getChangedColor(true));
				paint.setXfermode(srcInMode);
				canvas.drawRect(windowRect, paint);
			}
			// The next page shifts the other way, from the base colour toward white.
			if (i == (int)(left+1)) {
				windowRect.left = xPos;
				windowRect.top = 0;
				windowRect.right = xPos+windowSize;
				windowRect.bottom = height;

				paint.setColor(getChangedColor(false));
				paint.setXfermode(srcInMode);
				canvas.drawRect(windowRect, paint);
			}

			// Resets the colour and transfer mode so the next dot draws normally.
			paint.setColor(NCleaner.colorGrayTextDark);
			paint.setXfermode(null);
			xPos += windowSize + narrowPadding;
		}
		super.onDraw(canvas);
	}

	/**
	 * Stores the position and asks for a redraw. The position is not clamped.
	 */
	public void notifyChangedWindow(float left) {
		this.left = left;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = 0;

		paint.setTypeface(NCleaner.fontRobotoRegular);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(SizeUtils.getAdjPxSize(R.dimen.game_folder_page_indicator_font));
		paint.setTextAlign(Paint.Align.LEFT);
		// Text bounds are computed once and cached. onDraw reads them, so it relies on a measure
		// pass having run first. A drawable label takes the drawable's own size.
		if (leftTextBounds == null) {
			leftTextBounds = new Rect();
			paint.getTextBounds(leftText, 0, leftText.length(), leftTextBounds);
			if (leftDrawable != null)
				leftTextBounds.set(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
		}
		if (rightTextBounds == null) {
			rightTextBounds = new Rect();
			paint.getTextBounds(rightText, 0, rightText.length(), rightTextBounds);
			if (rightDrawable != null)
				rightTextBounds.set(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
		}

		// Two label slots each take the wider label's width. For example, with pageNum 3 there are
		// 2 dots, 2 wide paddings and 1 narrow gap.
		width += Math.max(leftTextBounds.width(), rightTextBounds.width())*2;
		width += (pageNum-1)*2*SizeUtils.getAdjPxSize(R.dimen.game_folder_page_indicator_radius);
		width += SizeUtils.getAdjPxSize(R.dimen.game_folder_page_indicator_padding_wide)*2;
		width += (pageNum-2)*SizeUtils.getAdjPxSize(R.dimen.game_folder_page_indicator_padding_narrow);
		int height = SizeUtils.getAdjPxSize(R.dimen.game_folder_page_indicator_height);

		setMeasuredDimension(width, height);
	}
}
