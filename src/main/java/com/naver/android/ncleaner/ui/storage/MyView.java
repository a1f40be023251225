/*
 * Draws a storage gauge: the device's total and used space at the top, a large ring in the middle,
 * a size readout inside it and a pill-shaped button below. onDraw builds the ring bounds from the
 * view size, then calls drawButton and drawArcs. Both read fields that threads started by
 * startDraw and setTaskFinish change every 30 ms, and those threads ask for redraws with
 * postInvalidate. startDraw keeps a marker orbiting until setCapacity(long, true) sets
 * bDrawSmallCircle, then sweeps an arc to the used-storage percentage. Callers test touches with
 * isBtn and isStorageClick and read getThreadRun to see whether an animation is running.
 */
package com.naver.android.ncleaner.ui.storage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.SizeUtils;

import java.io.File;

class MyView extends View {
	/**
	 * Indexed by how many times drawArcs can divide the capacity by 1024.
	 */
	final String[] units = { "B", "KB", "MB", "GB", "TB" };
	Paint paint;
	private long mCapacity;
	private long mDeletedCapacity;
	/**
	 * True while an animation thread runs; volatile so the UI thread sees the value a worker
	 * thread writes.
	 */
	private volatile boolean mThreading;
	private boolean bButtonStatus;
	private String strTotalSpace = "";
	private String strUseSpace = "";
	private int nPercent = 0;
	private int colorBg = getResources().getColor(R.color.capacity_color);
	private int colorBlack = getResources().getColor(R.color.capacity_black);
	Rect tempTextBounds = new Rect();
	Rect mStorageRect = new Rect();
	private int mAlpha;
	private int mCapacityTextAlpha;
	RectF roundRect;
	private Context mContext;

	/**
	 * Degrees added per 30 ms frame: startDraw uses 6 for the percentage sweep and setTaskFinish
	 * adds 4 to make 10.
	 */
	private static final float SWEEP_INC = 6;
	/**
	 * Degrees per frame for the orbiting marker.
	 */
	private static final float SWEEP_INC2 = 8;

	/**
	 * Volatile because setCapacity sets it on the caller's thread to end the orbit loop in
	 * startDraw.
	 */
	private volatile boolean bDrawSmallCircle;
	/**
	 * Start angle of the orbiting marker; 270 is the top of the ring because Canvas angles run
	 * clockwise from 3 o'clock, and -1 tells drawArcs the orbit is over.
	 */
	private float mSweep;
	private float mSweepSmallCircle;
	private int height;
	private int width;
	private boolean mTaskFinish;
	private RectF mBigOval;

	public MyView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mContext = context;
		init();
	}

	public MyView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		init();
	}

	public MyView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	

	/**
	 * Reads the primary external storage and takes used = total - usable; for example, a 64 GB
	 * total with 16 GB usable gives 48 GB used and nPercent 75.
	 */
	private void calTotalSDMemory() {
		
		File path = Environment.getExternalStorageDirectory();
		// 사용 가능 용량(바이트)
		long availableBytes = path.getUsableSpace();
		// 전체 용량(바이트)
		long totalBytes = path.getTotalSpace();

		// 현재 사용중인 용량(바이트)
		long usedBytes =  totalBytes - availableBytes;        
		
		nPercent = (int)Math.round(usedBytes * 100.0 / totalBytes);
		
		strTotalSpace = String.format(mContext.getString(R.string.capacity_all_storage), 
				FileUtils.getFileSizeStringWithUnit(totalBytes));
		strUseSpace = String.format(mContext.getString(R.string.capacity_use_storage), 
				FileUtils.getFileSizeStringWithUnit(usedBytes), nPercent);
		
		// A zero total forces the percentage to 0, after the strings have already been built.
		if ( totalBytes == 0L ){
			nPercent = 0;
		}
	}

	/**
	 * Reads the storage once so the header text is ready for the first draw; the marker starts at
	 * the top of the ring.
	 */
	private void init() {
		paint = new Paint();
		mCapacity = 0;
		mDeletedCapacity = 0;
		bDrawSmallCircle = false;
		calTotalSDMemory();
		mSweep = 270;
		mSweepSmallCircle = 0;
		mTaskFinish = false;
		bButtonStatus = false;
		mAlpha = 255;
		mCapacityTextAlpha = 255;
		mThreading = false;
	}

	/**
	 * Measures the text with the given font, then draws it; when bBaseLine is false, y is treated
	 * as the vertical centre of the glyphs rather than the baseline.
	 */
	private void drawText(Canvas canvas, String sz, Typeface font, int fontSize, Paint.Align textAlign, int x, int y,
			Paint paint, boolean bBaseLine) {
		paint.setTypeface(font);
		paint.setStyle(Style.FILL);
		paint.setTextSize(SizeUtils.getAdjPxSize(fontSize));
		paint.setTextAlign(textAlign);
		paint.getTextBounds(sz, 0, sz.length(), tempTextBounds);
		// With bottom at 0, height() covers only the part above the baseline, so descenders don't
		// shift the centring.
		tempTextBounds.bottom = 0;
		//저장공간 Box 영역을 구한다.
		if (sz.contains(mContext.getString(R.string.capacity_use_storage))) {
			mStorageRect = tempTextBounds;
		}
		int h = 0;
		if ( !bBaseLine ) {
			h = tempTextBounds.height() / 2;
		}
		canvas.drawText(sz, x, y + h, paint);
	}

	/**
	 * Draws a tick at the top, a faint full ring, then either the percentage arc with its dot and
	 * label or a short orbiting segment, and then the centre text.
	 */
	private void drawArcs(Canvas canvas, RectF oval, boolean useCenter, boolean bDrawSmallCircle) {
		paint.setStrokeWidth(SizeUtils.getAdjPxSize(R.dimen.capacity_circle_thickness));
		paint.setColor(colorBlack);
		paint.setStyle(Style.STROKE);
		// 상단 기준선
		int thickness = SizeUtils.getAdjPxSize(R.dimen.capacity_circle_thickness); 
		// The tick runs from the ring's stroke upward by 1/30 of the ring height.
		canvas.drawLine(oval.centerX(), oval.top + thickness/2, oval.centerX(), oval.top - (oval.height() / 30.0f), paint);
		// HALO(그림자)
		paint.setAlpha(30);
		canvas.drawArc(oval, 270, 360, useCenter, paint);
		paint.setAlpha(255);
		// The percentage arc appears only after startDraw has set mSweep to -1; otherwise a
		// 5-degree segment is drawn at mSweep.
		if (bDrawSmallCircle && mSweep == -1) {
			// 작은원
			canvas.drawArc(oval, 270, mSweepSmallCircle, useCenter, paint);
			paint.setStyle(Style.FILL);
			
			// End point of the arc relative to the ring centre; for example, a sweep of 90 gives
			// an angle of 360, so the dot sits one radius to the right.
			float fRadiusX = (oval.width() / 2) * (float)Math.cos(((270+mSweepSmallCircle) * Math.PI)/180);
			float fRadiusY = (oval.width() / 2) * (float)Math.sin(((270+mSweepSmallCircle) * Math.PI)/180);
			
			fRadiusX += width / 2;
			// Moves the point to the ring centre that onDraw used: 0.15 * height plus the radius,
			// less 3 px.
			fRadiusY += (0.15f * height + (oval.width() / 2)) - 3;
			
			canvas.drawCircle(fRadiusX, fRadiusY, (float) ( 0.08 * oval.width()), paint);
			
			paint.setStrokeWidth(SizeUtils.getAdjPxSize(R.dimen.capacity_circle_thickness));
			paint.setColor(colorBg);
			// 작은원 퍼센트 text

			String sz = Math.round(mSweepSmallCircle/360.0f * 100) + "%";
			// The label is the sweep as a percentage of a full turn; for example, 270 degrees
			// gives "75%".
			paint.setTypeface(NCleaner.fontRobotoRegular);
			paint.setTextSize((int) (oval.height() * 0.065));
			paint.getTextBounds(sz, 0, sz.length(), tempTextBounds);
			canvas.drawText(sz, fRadiusX, fRadiusY + tempTextBounds.height()/2, paint);
			
  		} else {
			// 진행 중: mSweep 위치에 짧은 호를 그린다.
			canvas.drawArc(oval, mSweep, 5, useCenter, paint);
		}

		paint.setColor(colorBlack);
		paint.setStyle(Style.STROKE);
		// Capacity Text
		paint.setTypeface(NCleaner.fontRobotoThin);
		paint.setStyle(Style.FILL);

		// After cleanup, shows the deleted size in a message that is split at each newline, with
		// each line centred and stepped down by half its height plus 1/12 of the ring height plus
		// 5.
		if (mTaskFinish) { // 빼오기 끝났을때
			String sizeText = FileUtils.getFileSizeStringWithUnit(mDeletedCapacity);
			paint.setAlpha(255);
			paint.setTextSize(oval.height() / 12);
			paint.setTextAlign(Align.CENTER);
			paint.setTypeface(NCleaner.fontRobotoRegular);

			String tempText = String.format(NCleaner.res.getString(R.string.capacity_complete_msg1), sizeText);
			String drawText = "";
			int nDrawYPos = 0;
			while (tempText != "") {
				int nIndex = tempText.indexOf("\n");
				if (nIndex == -1) {
					drawText = tempText;
					canvas.drawText(drawText, (int) (oval.centerX()), (int) oval.centerY() + nDrawYPos, paint);
					break;
				}
				drawText = tempText.substring(0, nIndex);
				paint.getTextBounds(drawText, 0, drawText.length(), tempTextBounds);
				int halfHeight = tempTextBounds.height() / 2;

				canvas.drawText(drawText, (int) (oval.centerX()), (int) oval.centerY() + nDrawYPos, paint);
				tempText = tempText.substring(nIndex + 1);
				nDrawYPos += halfHeight + (oval.height() / 12) + 5;
			}

		} else { // 완료 전: 정리 가능 용량 표시
			// Picks the unit by repeated division; for example, 3,500,000 becomes 3417 and then 3,
			// so nIndex is 2 and the unit is "MB".
			long size = mCapacity;
			String sizeText = FileUtils.getFileSizeStringNoUnit(mCapacity);
			int nIndex = 0;
			while (size >= 1024) {
				size /= 1024;
				nIndex++;
			}
			String unitText = units[nIndex];

			// mAlpha is faded by setTaskFinish, so the number disappears before the finish message
			// shows.
			paint.setAlpha(mAlpha);
			paint.setTextSize((int) (oval.height() / 2.8));
			paint.setTextAlign(Align.CENTER);
			paint.getTextBounds(sizeText, 0, sizeText.length(), tempTextBounds);
			canvas.drawText(sizeText, (width / 2), (int) (oval.centerY()) + (tempTextBounds.height() / 2), paint);

			paint.setTypeface(NCleaner.fontRobotoRegular);
			paint.setTextSize(oval.height() / 12);
			paint.setTextAlign(Align.LEFT);
			// The unit sits just right of the number and is raised by a quarter of its height.
			canvas.drawText(unitText, (width / 2) + (tempTextBounds.width() / 2) + 20, (int) (oval.centerY())
					- (tempTextBounds.height() / 4), paint);

			paint.setTypeface(NCleaner.fontRobotoThin);
			paint.setTextSize(oval.height() / 14);
			paint.setAlpha(mCapacityTextAlpha);
			paint.setTextAlign(Align.CENTER);
			canvas.drawText(mContext.getString(R.string.capacity_procure_ok), (int) (0.5 * width), (int) (oval
					.centerY()) + (int) (oval.height() / 3.5), paint);
		}

	}

	/**
	 * Builds the button rectangle on the first call only: 64% of the view width, centred, with its
	 * top 35% of the way down the gap below the ring (gap less 30 dp). isBtn reuses that
	 * rectangle.
	 */
	private void drawButton(Canvas canvas) { // 하단 Button
		paint.setColor(colorBlack);
		float fGap = height - mBigOval.bottom - SizeUtils.getDpToPixel(30);
		int nButtonPosX = 0;
		int nButtonPosY = 0;
		int nButtonHeight = SizeUtils.getAdjPxSize(R.dimen.capacity_button_height);
		int nButtonWidth = (int)(width * 0.64);
		if(roundRect == null){
			nButtonPosY = (int) (mBigOval.bottom + (fGap * 0.35));
			nButtonPosX = (width - nButtonWidth) / 2;
			roundRect = new RectF(nButtonPosX, nButtonPosY, nButtonPosX + nButtonWidth, nButtonPosY + nButtonHeight);
		}
		paint.setStyle(Style.FILL);
		
		// A disabled state or zero capacity paints the button grey and clears bButtonStatus, so
		// getTouchStatus then reports false.
		if (bButtonStatus == false || mCapacity == 0) {
			paint.setColor(0xffdedede); // 비활성화
			bButtonStatus = false;
		}
		canvas.drawRoundRect(roundRect, (nButtonHeight / 2), (nButtonHeight / 2), paint);
		paint.setColor(Color.WHITE);
		drawText(canvas, mContext.getString(R.string.capacity_storage_procure), NCleaner.fontRobotoRegular,
				R.dimen.capacity_font_button, Align.CENTER, width/2,
				(int) (mBigOval.bottom + (fGap * 0.35) + (nButtonHeight*0.5)), paint, false);
		paint.setAlpha(255);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Geometry is computed on each draw until the size is non-zero. For example, a height of
		// 1000 gives a radius of 280 and a centre at y 430, so the oval spans 150 to 710.
		if (width == 0 || height == 0) {
			width = getWidth();
			height = getHeight();
			float fOvalRadius = 0.28f * height; 
			float centerX = (float) ( width * 0.5 );
			float centerY = (0.15f * height +	fOvalRadius);
			mBigOval = new RectF(centerX - fOvalRadius, // 왼쪽
					centerY - fOvalRadius,// 위쪽
					centerX + fOvalRadius,// 오른쪽
					centerY + fOvalRadius);// 아래
		}
		// The single Paint is shared by every draw step, so it is reset here to drop the alpha,
		// typeface and alignment left from the last frame.
		paint.reset();
		paint.setStyle(Style.FILL);
		paint.setColor(colorBg);
		canvas.drawPaint(paint);
		paint.setColor(getResources().getColor(R.color.capacity_black));
		paint.setAntiAlias(true);
		if (!strTotalSpace.isEmpty()) {
			// 상단 디바이스 총 용량
			paint.setAlpha(127);
			drawText(canvas, strTotalSpace, NCleaner.fontRobotoRegular, R.dimen.capacity_font_storage_total, Align.LEFT,
					SizeUtils.getAdjPxSize(R.dimen.capacity_storage_text_margin), SizeUtils.getAdjPxSize(R.dimen.capacity_storage_text_top), paint, false);
			// 상단 디바이스 사용 용량
			paint.setAlpha(255);
			paint.setTypeface(NCleaner.fontRobotoRegular);
			paint.setStyle(Style.FILL);
			paint.setTextSize(SizeUtils.getAdjPxSize(R.dimen.capacity_font_storage_total));
			paint.setTextAlign(Align.RIGHT);
			paint.getTextBounds(strUseSpace, 0, strUseSpace.length(), tempTextBounds);
			// Touch box for the used-space text: from the top of the view down to the text offset
			// plus the text height, and from the right edge leftward by the text width plus the
			// margin. isStorageClick reads it.
			mStorageRect.top = 0;
			mStorageRect.left = width - (tempTextBounds.right + tempTextBounds.left + SizeUtils.getAdjPxSize(R.dimen.capacity_storage_text_margin));
			mStorageRect.bottom = mStorageRect.top + SizeUtils.getAdjPxSize(R.dimen.capacity_storage_text_top) + tempTextBounds.height();
			mStorageRect.right = width;
			drawText(canvas, strUseSpace, NCleaner.fontRobotoRegular, R.dimen.capacity_font_storage_total, Align.RIGHT,
					width - SizeUtils.getAdjPxSize(R.dimen.capacity_storage_text_margin), SizeUtils.getAdjPxSize(R.dimen.capacity_storage_text_top), paint, false);
		}
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(SizeUtils.getAdjPxSize(R.dimen.capacity_circle_thickness));
		drawButton(canvas);
		if (bDrawSmallCircle) {
			drawArcs(canvas, mBigOval, false, true);
		} else {
			drawArcs(canvas, mBigOval, false, false);
		}
	}

	public RectF getRoundRect() {
		return roundRect;
	}

	/**
	 * Returns false until the first draw creates roundRect; the edges count as inside.
	 */
	public boolean isBtn(float xPos, float yPos) {
		if (roundRect != null && xPos >= roundRect.left && xPos <= roundRect.right && yPos >= roundRect.top && yPos <= roundRect.bottom) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The argument is not read. The worker fades mAlpha by 10% per frame, then sets mTaskFinish so
	 * the finish message shows, then sweeps the arc from its current angle to the percentage.
	 */
	public void setTaskFinish(boolean boChange) {
		mTaskFinish = false;
		mThreading = true;
		calTotalSDMemory();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				mCapacity = 0;
				mCapacityTextAlpha = 0;
				// Ends because the int assignment truncates: at 1, 1 - 0.1 = 0.9 becomes 0.
				while (mAlpha != 0) {
					mAlpha -= mAlpha * 0.1;
					postInvalidate();
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
				}

				mCapacityTextAlpha = 255;
				mAlpha = 255;
				mTaskFinish = true;
				// Steps 10 degrees per frame; nPercent 75 gives a target of 75 * 360 / 100 = 270.
				while (mSweepSmallCircle + SWEEP_INC + 4 <= ((nPercent * 360) / 100)) {
					postInvalidate();
					mSweepSmallCircle += SWEEP_INC + 4;
					if (mSweepSmallCircle > 360) {
						mSweepSmallCircle -= 360;
					}
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
				}
				// Snaps to the exact target, which uses integer division; for example, 33% gives
				// 11880 / 100 = 118.
				mSweepSmallCircle = Math.round(((nPercent * 360) / 100));
				postInvalidate();
				mThreading = false;
			}
		});

		t.start();
	}

	/**
	 * Only a positive capacity replaces the shown values; passing true ends the orbit phase of
	 * startDraw.
	 */
	public void setCapacity(long capacity, boolean boChange) {
		if (capacity > 0) {
			mCapacity = capacity;
			mDeletedCapacity = capacity;
			mTaskFinish = false;
		}
		bDrawSmallCircle = boChange;
	}

	/**
	 * Each call also shrinks the capacity, the arc sweep and the text alpha by 10% (1000 becomes
	 * 900), so repeated calls fade them out. invalidate must run on the UI thread.
	 */
	public void setBgColor(int color) {
		mCapacity = (long) (mCapacity - mCapacity * 0.1);
		colorBg = color;
		mSweepSmallCircle = (float) (mSweepSmallCircle - mSweepSmallCircle * 0.1);
		mCapacityTextAlpha = (int) (mCapacityTextAlpha - mCapacityTextAlpha * 0.1);
		invalidate();
	}

	/**
	 * Runs three phases on a new thread: orbit until signalled, return the marker to the top, then
	 * sweep to the percentage and enable the button.
	 */
	public void startDraw() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				mThreading = true;
				mSweep = 270;
				while (bDrawSmallCircle == false) {
					postInvalidate();
					mSweep += SWEEP_INC2;
					if (mSweep > 360) {
						mSweep -= 360;
					}
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
				}
				
				// Cleared so that drawArcs keeps drawing the orbiting segment while the marker
				// returns to the top.
				bDrawSmallCircle = false;

				// The marker starts at 270 and only moves in steps of 8 or by subtracting 360, so
				// it stays on values that leave 6 after division by 8. It therefore lands exactly
				// on 270 again within one lap.
				while (270 != mSweep) {
					postInvalidate();
					mSweep += SWEEP_INC2;
					if (mSweep > 360) {
						mSweep -= 360;
					}
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
				}
				// -1 switches drawArcs to the percentage arc; the button stays disabled until the
				// sweep ends.
				mSweep = -1;
				bDrawSmallCircle = true;
				bButtonStatus = false;
				while (mSweepSmallCircle + SWEEP_INC <= ((nPercent * 360) / 100)) {
					postInvalidate();
					mSweepSmallCircle += SWEEP_INC;
					if (mSweepSmallCircle > 360) {
						mSweepSmallCircle -= 360;
					}
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
				}
				mSweepSmallCircle = Math.round(((nPercent * 360) / 100));
				// The button is enabled only once the arc has reached the used percentage.
				bButtonStatus = true;
				postInvalidate();
				mThreading = false;
			}
		});
		t.start();
	}

	public boolean getTouchStatus() {
		if (bButtonStatus)
			return true;
		else
			return false;
	}

	public void setButtonStatus(boolean bSet) {
		bButtonStatus = bSet;
	}

	public int getCurrentColor() {
		
		return colorBg;
	}

	/**
	 * Shows the current state at once: it rereads storage, jumps the arc to the percentage without
	 * animation, restores the default background and disables the button when there is nothing to
	 * clean.
	 */
	public void setCapacity(long capacity) {
		
		calTotalSDMemory();
		mSweepSmallCircle = Math.round(((nPercent * 360) / 100));
		
		mCapacity = capacity;
		mDeletedCapacity = capacity;
		colorBg = getResources().getColor(R.color.capacity_color);
		mTaskFinish = false;
		if(mCapacity == 0){
			bButtonStatus = false;
		}
		
	}

	public long getCurrentCapacity() {
		return mCapacity;
	}

	public int getCurrentSmallCircle() {
		
		return (int) mSweepSmallCircle;
	}

	public boolean getThreadRun() {
		return mThreading;
	}
	
	/**
	 * mStorageRect is recomputed on each draw while the header text is non-empty.
	 */
	public boolean isStorageClick(float xPos, float yPos) {
		if (mStorageRect != null && xPos >= mStorageRect.left && xPos <= mStorageRect.right && yPos >= mStorageRect.top && yPos <= mStorageRect.bottom) {
			return true;
		} else {
			return false;
		}
	}
}
