/*
 * Draws count dots in a row with one paint, the current dot at full alpha and the others at a
 * third of it. Setters that change the dot layout call requestLayout so onMeasure recomputes the
 * width, while colour and position changes only redraw.
 */
package com.example.wondershare.gamemarket.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 图片浏览的圆点指示器:当前页为实心圆点,其余为半透明
 */
public class Indicator extends View {

	private int count;
	private int size = 10;
	private int spacing = 10;
	private int current;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Indicator(Context context) {
		super(context);
		paint.setColor(0xFFFFFFFF);
	}

	public void setIndicatorColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setIndicatorCount(int count) {
		this.count = count;
		requestLayout();
	}

	public void setIndicatorSize(int size) {
		this.size = size;
		requestLayout();
	}

	public void setIndicatorSpacing(int spacing) {
		this.spacing = spacing;
		requestLayout();
	}

	public void moveIndicator(int position) {
		current = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is the dots plus the gaps between them. 5 dots of size 10 with spacing 10 give
		// 50 + 40 = 90 pixels, and no dots give 0.
		int width = count * size + Math.max(0, count - 1) * spacing;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int alpha = paint.getAlpha();
		float r = size / 2f;
		for (int i = 0; i < count; i++) {
			paint.setAlpha(i == current ? alpha : alpha / 3);
			canvas.drawCircle(r + i * (size + spacing), r, r, paint);
		}
		// The original alpha is restored, so the next draw starts from it and not from a third of
		// it.
		paint.setAlpha(alpha);
	}
}
