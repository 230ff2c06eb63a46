/*
 * Fills the view's whole bounds with one anti-aliased rounded rectangle. Its color and corner
 * radius come from the roundrectview styleable attributes, and setSolidColor can change the color
 * later.
 */
package com.example.wondershare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.example.wondershare.R;

public class RoundrectView extends View {

	private Context mContext;
	private int solidColor;
	private int radius;

	public RoundrectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		solidColor = 0xffffff;
		radius = 0;
		mContext = context;
		setCustomAttributes(attrs);
	}

	public RoundrectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		solidColor = 0xffffff;
		radius = 0;
		mContext = context;
		setCustomAttributes(attrs);
	}
	
	public RoundrectView(Context context) {
		super(context);
		solidColor = 0xffffff;
		radius = 0;
	}
	
	/**
	 * Reads the fill color from styleable index 1 and the corner radius in pixels from index 0.
	 * Each falls back to 0 when the attribute is absent, replacing the defaults the constructors
	 * set just before this call.
	 */
	private void setCustomAttributes(AttributeSet attrs) {
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.roundrectview);
		solidColor = a.getColor(1, 0);
		radius = a.getDimensionPixelSize(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A view with zero width or height has nothing to fill, so drawing stops here.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		invalidate();
		this.measure(0, 0);

		RectF rectF = new RectF(0, 0, getWidth(), getHeight());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(solidColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rectF, radius, radius, paint);
	}
	
	public void setSolidColor(int color) {
		solidColor = color;
	}
}
