/*
 * Adapts the platform ScaleGestureDetector to a listener interface whose onScale also receives the
 * focus point. The constructor wraps the caller's listener in a platform listener that forwards
 * each callback with this wrapper as the detector, and the other methods delegate straight to the
 * platform object. Touch events must be fed in through onTouchEvent before any callback fires.
 */
package com.example.wondershare.gamemarket.dragImages;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 双指缩放识别:基于系统ScaleGestureDetector,onScale另给出缩放中心
 */
public class ScaleGestureDetector {

	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector detector, float focusX, float focusY);

		boolean onScaleBegin(ScaleGestureDetector detector);

		void onScaleEnd(ScaleGestureDetector detector);
	}

	public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
		public boolean onScale(ScaleGestureDetector detector, float focusX, float focusY) {
			return false;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the gesture go on; the platform detector ignores the rest of a
			// gesture whose begin callback returns false.
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	private android.view.ScaleGestureDetector mDetector;

	public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
		mDetector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public boolean onScale(android.view.ScaleGestureDetector d) {
						// The focus is the gesture's focal point in view coordinates, read from
						// the platform detector at each step.
						return listener.onScale(ScaleGestureDetector.this, d.getFocusX(), d.getFocusY());
					}

					@Override
					public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
						return listener.onScaleBegin(ScaleGestureDetector.this);
					}

					@Override
					public void onScaleEnd(android.view.ScaleGestureDetector d) {
						listener.onScaleEnd(ScaleGestureDetector.this);
					}
				});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}
}
