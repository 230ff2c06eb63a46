/*
 * Extends the platform gesture detector so that a listener deriving from the nested
 * SimpleOnGestureListener also hears onUp when a finger lifts. Any other listener only gets the
 * platform callbacks.
 */
package com.example.wondershare.gamemarket.dragImages;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 手势识别:在系统GestureDetector之上,手指抬起时另回调onUp
 */
public class GestureDetector extends android.view.GestureDetector {

	public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
		public boolean onUp(MotionEvent e) {
			return false;
		}
	}

	private OnGestureListener mListener;

	public GestureDetector(Context context, OnGestureListener listener) {
		super(context, listener);
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mListener instanceof SimpleOnGestureListener) {
			// onUp runs after the platform has processed the event, and its result is OR-ed in, so
			// the event counts as handled if either side handled it.
			handled |= ((SimpleOnGestureListener) mListener).onUp(ev);
		}
		return handled;
	}
}
