/*
 * A grid for use inside another scrolling row: it grows to its full height and passes every touch
 * on to its parent.
 */
package com.example.wondershare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid inside a list row: measures all of its rows and takes no touches, so the row gets them.
 */
public class TouchInterceptGridView extends GridView {

	public TouchInterceptGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a huge size makes GridView measure all its rows; the shift keeps
		// the size within MeasureSpec's size bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false without dispatching means neither the grid nor its children handle the
		// touch.
		return false;
	}
}
