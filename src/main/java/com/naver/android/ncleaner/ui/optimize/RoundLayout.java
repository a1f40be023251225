/*
 * Paints a rounded white box behind its children. onDraw first fills a rounded rectangle and then
 * outlines it, each pass with its own alpha, and setLayoutAlpha stores new values and invalidates
 * the view so they show. Each constructor calls setWillNotDraw(false), because a layout otherwise
 * skips its own onDraw.
 */
package com.naver.android.ncleaner.ui.optimize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The rounded box behind the game icons: a white fill and a white outline, each with its own alpha
 * (100/125 while the folder is missing, up to 200/225 once it exists).
 */
public class RoundLayout extends RelativeLayout {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();
	private int fillAlpha = 100;
	private int lineAlpha = 125;

	public RoundLayout(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public RoundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public RoundLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public void setLayoutAlpha(int fillAlpha, int lineAlpha) {
		this.fillAlpha = fillAlpha;
		this.lineAlpha = lineAlpha;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sizes follow the width: a width of 200 gives a stroke of 5 and a radius of about 33.
		// Insetting by the stroke keeps the outline, which is centred on the rectangle's edge,
		// inside the view.
		float stroke = getWidth() / 40f;
		float radius = getWidth() / 6f;
		rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(fillAlpha);
		canvas.drawRoundRect(rect, radius, radius, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setAlpha(lineAlpha);
		canvas.drawRoundRect(rect, radius, radius, paint);
		super.onDraw(canvas);
	}
}
