/*
 * Takes vertical drags away from its children to resize the sticky_header child between zero and
 * its first known height. onInterceptTouchEvent decides whether to take a drag. onTouchEvent then
 * changes the header height by the finger's movement and snaps it on release. headerHeight finds
 * the header lazily and fixes originalHeight, so it must first run after measuring;
 * setHeaderHeight relies on it having run.
 */
package com.example.wondershare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.example.wondershare.R;

/**
 * A vertical layout whose child sticky_header collapses on an upward drag and opens again on a
 * downward drag that the listener gives up (its list is at the top). The header's
 * LayoutParams.height follows the drag, and snaps to closed or open on release.
 */
public class StickyLayout extends LinearLayout {
	public interface OnGiveUpTouchEventListener {
		boolean giveUpTouchEvent(MotionEvent event);
	}

	private OnGiveUpTouchEventListener onGiveUpTouchEventListener;
	/**
	 * When false, drags are never taken and touches fall through to LinearLayout.
	 */
	private boolean mIsSticky = true;
	private View header;
	private int originalHeight;
	private int touchSlop;
	private float downX;
	private float downY;
	private float lastY;

	public StickyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener listener) {
		onGiveUpTouchEventListener = listener;
	}

	public void setmIsSticky(boolean isSticky) {
		mIsSticky = isSticky;
	}

	private int headerHeight() {
		if (header == null) {
			header = findViewById(R.id.sticky_header);
			// An explicit height in the layout params wins; otherwise the measured height is used
			// and written back, so later changes start from a fixed value.
			originalHeight = header.getLayoutParams().height > 0 ? header.getLayoutParams().height : header.getMeasuredHeight();
			header.getLayoutParams().height = originalHeight;
		}
		return header.getLayoutParams().height;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			lastY = downY;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mIsSticky) {
			float dy = ev.getY() - downY;
			// Takes over only a drag longer than the touch slop and more vertical than horizontal,
			// which leaves taps and sideways swipes to the children.
			if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
				int height = headerHeight();
				// Dragging up collapses while any header is left; dragging down opens only while
				// the header is partly closed and the listener agrees to give up the event.
				if ((dy < 0 && height > 0) || (dy > 0 && height < originalHeight
						&& onGiveUpTouchEventListener != null && onGiveUpTouchEventListener.giveUpTouchEvent(ev))) {
					// Relative tracking starts here, so the part of the drag before interception
					// is not applied.
					lastY = ev.getY();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mIsSticky) {
			return super.onTouchEvent(ev);
		}
		int height = headerHeight();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Adds the movement since the last event; e.g. height 200 and a finger moving from y
			// 500 to 470 give 170.
			setHeaderHeight(height + (int) (ev.getY() - lastY));
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Snaps to the nearer end; with originalHeight 200, a height of 100 closes and 101
			// opens.
			setHeaderHeight(height > originalHeight / 2 ? originalHeight : 0);
			break;
		}
		return true;
	}

	private void setHeaderHeight(int height) {
		// Clamped to the range 0 to originalHeight.
		header.getLayoutParams().height = Math.max(0, Math.min(height, originalHeight));
		header.requestLayout();
	}
}
