/*
 * Measures each visible child with its margins, then runs place in onMeasure to find its own size
 * and again in onLayout to position the children. Both passes break rows the same way when given
 * the same width. contentWidth is scratch state written by place and read right after it in
 * onMeasure.
 */
package com.example.wondershare.view.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.example.wondershare.R;

/**
 * Lays its children out left to right in rows, starting a new row when the next child (with its
 * margins) doesn't fit or asks for one with layout_newLine.
 */
public class FlowLayout extends ViewGroup {
	private int contentWidth;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// Children are measured against the layout's full specs with no width used, so a
				// single child may be as wide as the whole layout.
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			}
		}
		// With an UNSPECIFIED width, rows break only on layout_newLine.
		int maxWidth = Integer.MAX_VALUE;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		}
		int height = place(maxWidth, false);
		// resolveSize keeps the wanted size within the parent's limit; e.g. content 300 wide under
		// AT_MOST 250 gives 250.
		setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l - getPaddingLeft() - getPaddingRight(), true);
	}

	/** Walks the rows; returns their total height and sets contentWidth to the widest. */
	private int place(int maxWidth, boolean layout) {
		int x = 0;
		int y = 0;
		int lineHeight = 0;
		contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The x > 0 check keeps a row from ever being empty: a child wider than maxWidth still
			// gets a row of its own, and newLine on the first child has no effect. E.g. with
			// maxWidth 200 and widths 80, 80 and 60, x goes to 80 and then 160, and 160 + 60 > 200
			// moves the third child to row two.
			if (x > 0 && (lp.newLine || x + w > maxWidth)) {
				y += lineHeight;
				x = 0;
				lineHeight = 0;
			}
			if (layout) {
				int left = getPaddingLeft() + x + lp.leftMargin;
				int top = getPaddingTop() + y + lp.topMargin;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
			x += w;
			contentWidth = Math.max(contentWidth, x);
			// A row is as tall as its tallest child including margins; shorter children keep to
			// the top of the row.
			lineHeight = Math.max(lineHeight, h);
		}
		// Adds the last row, which no break has counted yet.
		return y + lineHeight;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's params pass; others are converted through
		// generateLayoutParams(ViewGroup.LayoutParams).
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public boolean newLine = false;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
			// layout_newLine defaults to false.
			newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
