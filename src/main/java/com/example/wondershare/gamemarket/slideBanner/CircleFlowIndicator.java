/*
 * Draws one dot per item of a ViewFlow, plus a highlighted dot that follows the horizontal scroll.
 * Size, spacing, colours and fill style come from CircleFlowIndicator attributes, with defaults
 * scaled by screen density. The ViewFlow is attached through setViewFlow and then reports its
 * scroll and page switches through onScrolled and onSwitched, which update currentScroll and
 * redraw. With fadeOut set, the indicator turns opaque on every scroll and fades out after that
 * many milliseconds without one.
 */
package com.example.wondershare.gamemarket.slideBanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.example.wondershare.R;

/**
 * 广告条下方的圆点指示器,当前项为实心(或描边)高亮圆点
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private static final int STYLE_STROKE = 1;

	private float radius;
	private float activeRadius;
	private float circleSeparation;
	private boolean centered;
	private int fadeOut;
	private Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewFlow viewFlow;
	private int currentScroll;

	/**
	 * Starts a 500 ms fade to transparent. onScrolled cancels any pending fade before posting it
	 * again, so only the last scroll counts.
	 */
	private Runnable fader = new Runnable() {
		@Override
		public void run() {
			animate().alpha(0f).setDuration(500);
		}
	};

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		float density = getResources().getDisplayMetrics().density;
		// The defaults are a 4 dp radius, an active radius equal to the radius, a centre-to-centre
		// separation of three radii, outlined inactive dots and filled active dots.
		radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
		activeRadius = a.getDimension(R.styleable.CircleFlowIndicator_activeRadius, radius);
		circleSeparation = a.getDimension(R.styleable.CircleFlowIndicator_circleSeparation, 3 * radius);
		centered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
		fadeOut = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
		initPaint(mPaintActive, a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF),
				a.getInt(R.styleable.CircleFlowIndicator_activeType, 0));
		initPaint(mPaintInactive, a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x44FFFFFF),
				a.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE));
		a.recycle();
	}

	private void initPaint(Paint paint, int color, int type) {
		paint.setColor(color);
		paint.setStyle(type == STYLE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
	}

	private int getCount() {
		// The dot count comes from viewFlow.getSideBuffer. It is 0 until a ViewFlow is attached,
		// and with 0 dots onDraw draws nothing.
		return viewFlow == null ? 0 : viewFlow.getSideBuffer();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count <= 0) {
			return;
		}
		float left = getPaddingLeft();
		if (centered) {
			// Centring uses the span from the outer edge of the first dot to that of the last,
			// measured with radius and not activeRadius. Example: width 200, no padding, 3 dots,
			// radius 4 and separation 12 give left = (200 - 24 - 8) / 2 = 84.
			left += (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * circleSeparation - 2 * radius) / 2;
		}
		float y = getPaddingTop() + Math.max(radius, activeRadius);
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + radius + i * circleSeparation, y, radius, mPaintInactive);
		}
		// 当前位置随滑动平滑移动
		int width = viewFlow.getWidth();
		// This is the scroll position in pages, wrapped by count. With 4 dots, a scroll of 1500
		// over a width of 600 gives 2.5, placing the highlight halfway between the third and
		// fourth dots. A scroll of 2400 gives 4 % 4 = 0, the first dot.
		float pos = width == 0 ? 0 : (float) currentScroll / width % count;
		canvas.drawCircle(left + radius + pos * circleSeparation, y, activeRadius, mPaintActive);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float r = Math.max(radius, activeRadius);
		// At least one dot is measured, so the view keeps the size of one dot before a ViewFlow is
		// attached. The extra pixel makes up for the int casts rounding down.
		int count = Math.max(getCount(), 1);
		int w = (int) (getPaddingLeft() + getPaddingRight() + (count - 1) * circleSeparation + 2 * r + 1);
		int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * r + 1);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		currentScroll = h;
		if (fadeOut > 0) {
			animate().cancel();
			setAlpha(1f);
			removeCallbacks(fader);
			// fadeOut is the postDelayed delay in milliseconds; with 0 the indicator never fades.
			postDelayed(fader, fadeOut);
		}
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		if (viewFlow != null) {
			// Jumps straight to the page's scroll offset, so the highlight lands on that
			// position's dot without waiting for a scroll event.
			currentScroll = position * viewFlow.getWidth();
		}
		invalidate();
	}
}
