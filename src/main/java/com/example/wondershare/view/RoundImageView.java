/*
 * Draws the ImageView's own content clipped to the largest centred circle, then strokes up to two
 * concentric rings around it. Each ring is drawn only when its colour is non-zero, and the clip
 * circle shrinks by one thickness for each ring that will be drawn.
 */
package com.example.wondershare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.example.wondershare.R;

/**
 * Shows its image clipped to a circle, inside an optional outer and inner ring of
 * border_thickness each (attributes of R.styleable.roundedimageview).
 */
public class RoundImageView extends ImageView {
	private int borderThickness = 0;
	private int insideColor = 0;
	private int outsideColor = 0;
	/**
	 * One stroke paint; its width is set once from border_thickness, and only its colour changes
	 * between the rings.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderThickness);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		if (radius <= 0) {
			return;
		}
		// A stroke is centred on its circle, so the outer ring sits half a thickness inside the
		// edge; e.g. a 100 px view with thickness 4 gives radius 50 and ring 48, which covers 46
		// to 50.
		float ring = radius - borderThickness / 2f;
		if (outsideColor != 0) {
			// Continuing the example, with both colours set the clip radius drops to 42, and the
			// inner ring at 44 covers 42 to 46, just outside the image.
			radius -= borderThickness;
		}
		if (insideColor != 0) {
			radius -= borderThickness;
		}
		path.reset();
		path.addCircle(cx, cy, radius, Path.Direction.CW);
		// save and restore limit the clip to the image, so the rings are drawn unclipped.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
		if (borderThickness <= 0) {
			return;
		}
		if (outsideColor != 0) {
			paint.setColor(outsideColor);
			canvas.drawCircle(cx, cy, ring, paint);
			ring -= borderThickness;
		}
		if (insideColor != 0) {
			paint.setColor(insideColor);
			canvas.drawCircle(cx, cy, ring, paint);
		}
	}
}
