/*
 * Shows a bitmap in a matrix-scaled ImageView and supports zooming and panning. The matrix on
 * screen is always the base matrix, which fits and centres the bitmap, followed by the
 * supplementary matrix. Every change rebuilds it through getImageViewMatrix and passes it to
 * setImageMatrix. Layout changes and new bitmaps recompute only the base part, so the user's zoom
 * survives unless resetSupp clears it.
 */
package com.example.wondershare.gamemarket.dragImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片:基础矩阵使位图适应视图,附加矩阵记录用户的缩放和平移;
 * 缩放值以适应视图时为1,范围[mMinZoom, mMaxZoom]
 */
public class ImageViewTouch extends ImageView {

	private static final int ANIMATION_TIME = 300;

	public final RotateBitmap mBitmapDisplayed = new RotateBitmap(null);
	public float mMinZoom = 1f;
	public float mMaxZoom = 3f;
	public float mBaseZoom = 1f;// 适应视图时相对原图的缩放

	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	/**
	 * A scratch array that getScale reuses so it does not allocate on every call.
	 */
	private float[] mValues = new float[9];

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void clear() {
		mBitmapDisplayed.setBitmap(null);
		setImageBitmap(null);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmapDisplayed.setBitmap(bitmap);
		setImageBitmap(bitmap);
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setBaseMatrix();
	}

	private void setBaseMatrix() {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		mBaseMatrix.reset();
		// With no bitmap, or before the view has a size, the base matrix stays the identity;
		// onLayout runs this again once the size is known.
		if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio makes the whole bitmap fit. A 2000x1000 bitmap in a 1000x800 view
			// gives min(0.5, 0.8) = 0.5, so it is drawn at 1000x500 and shifted by (0, 150) to
			// centre it.
			mBaseZoom = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			mBaseMatrix.postScale(mBaseZoom, mBaseZoom);
			mBaseMatrix.postTranslate((getWidth() - bitmap.getWidth() * mBaseZoom) / 2,
					(getHeight() - bitmap.getHeight() * mBaseZoom) / 2);
		}
		setImageMatrix(getImageViewMatrix());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			setBaseMatrix();
		}
	}

	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * Only the supplementary matrix is read, so 1 means fit-to-view whatever mBaseZoom is. Only
	 * postScale and postTranslate touch that matrix here, so MSCALE_X holds its scale.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void zoomToPoint(float scale, float x, float y) {
		zoomToNoCenter(scale, x, y);
		center(true, true);
	}

	public void zoomToNoCenter(float scale, float centerX, float centerY) {
		// The target becomes a relative step by dividing by the current scale. At 2x, asking for 3
		// posts a factor of 1.5 about the given point.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
	}

	public void zoomToNoCenterValue(float scale, float centerX, float centerY) {
		zoomToNoCenter(scale, centerX, centerY);
	}

	/**
	 * 以视图动画从from倍过渡到to倍(相对当前显示)
	 */
	public void zoomToNoCenterWithAni(float from, float to, float centerX, float centerY) {
		// This animates only how the view is drawn and leaves both matrices unchanged. getScale
		// and the picture after the animation stay as they were unless the matrix is changed
		// separately.
		ScaleAnimation animation = new ScaleAnimation(from, to, from, to, Animation.ABSOLUTE, centerX,
				Animation.ABSOLUTE, centerY);
		animation.setDuration(ANIMATION_TIME);
		startAnimation(animation);
	}

	/**
	 * 位图小于视图时居中,否则消除边缘的空隙
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = horizontal ? offset(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? offset(rect.top, rect.bottom, getHeight()) : 0;
		panBy(dx, dy);
	}

	/**
	 * Returns the shift for one axis. A span shorter than the view is centred; otherwise a gap at
	 * the start or the end is closed. Example: with a view of 1000, the span 200..800 gives
	 * (1000-600)/2 - 200 = 0, and the span 100..1300 gives -100, which moves the left edge to 0.
	 */
	private static float offset(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	public void panBy(float dx, float dy) {
		// The translation is posted after the zoom, so dx and dy are in view pixels and are not
		// scaled.
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}
}
