/*
 * Holds the bitmap that ImageViewTouch shows. recycle frees the bitmap's pixels and drops the
 * reference, so getBitmap returns null afterwards.
 */
package com.example.wondershare.gamemarket.dragImages;

import android.graphics.Bitmap;

/**
 * ImageViewTouch显示中的位图
 */
public class RotateBitmap {

	private Bitmap mBitmap;

	public RotateBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
