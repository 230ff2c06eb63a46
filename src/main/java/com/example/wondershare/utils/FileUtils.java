/*
 * Helpers that turn resources and files into bitmaps and derive new bitmaps from them: sampled
 * reads, rounded corners, thumbnails and rotation, plus a plain file copy. readPictureDegree and
 * rotaingImageView work as a pair: the first reads the angle a photo's EXIF orientation calls for,
 * and the second makes a rotated copy.
 */
package com.example.wondershare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap and file helpers.
 */
public class FileUtils {
	/** Longest side of a compressed read and of a thumbnail, in px. */
	private static final int MAX_SIDE = 800;
	private static final int THUMB_SIDE = 480;

	/**
	 * Decodes a drawable; one that isn't an image file (a shape, a selector) is drawn at its size.
	 */
	public static Bitmap readBitmapByResource(Context context, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bitmap == null) {
			Drawable d = context.getResources().getDrawable(resId);
			// Sizes are clamped to at least 1 because drawables without an intrinsic size report
			// -1, which createBitmap would reject.
			bitmap = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1),
					Math.max(d.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			d.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	/**
	 * With compress, the picture is sampled down until its longest side is at most MAX_SIDE.
	 */
	public static Bitmap readBitmapByPath(String path, boolean compress) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (compress) {
			opts.inJustDecodeBounds = true;
			// This pass only fills outWidth and outHeight; no pixels are decoded.
			BitmapFactory.decodeFile(path, opts);
			// For an unreadable file the sizes are -1, so the loop never runs and the final decode
			// returns null.
			int side = Math.max(opts.outWidth, opts.outHeight);
			opts.inSampleSize = 1;
			// Doubles the sample size until the longest side fits: a 3000 px side tries 1 (3000)
			// and 2 (1500), then stops at 4 (750).
			while (side / opts.inSampleSize > MAX_SIDE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * A new bitmap with corners rounded by px; the source is left alone.
	 */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap, int px) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The round rect is drawn first as a mask; SRC_IN then keeps the picture's pixels only
		// where the mask is opaque, so the corners stay transparent.
		canvas.drawRoundRect(new RectF(rect), px, px, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static void copyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		// Errors are printed and swallowed, so the caller gets no sign that the copy failed.
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A new, smaller copy (longest side at most THUMB_SIDE); only a .png keeps its transparency.
	 */
	public static Bitmap getThumbnail(Bitmap bitmap, String extension) {
		// The scale is capped at 1, so smaller pictures are never enlarged; a 1600x1200 picture
		// gets 0.3 and becomes 480x360.
		float scale = Math.min(1f, (float) THUMB_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap thumb = Bitmap.createBitmap(w, h, ".png".equalsIgnoreCase(extension)
				? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		// A null source rect draws the whole bitmap into the target size, and the filter flag
		// smooths the downscale.
		new Canvas(thumb).drawBitmap(bitmap, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return thumb;
	}

	/**
	 * 读取图片的旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return 图片的旋转角度
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Any other orientation, including the mirrored ones, and any read failure leave 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 将图片按照某个角度进行旋转
	 * 
	 * @param angle
	 *            旋转角度
	 * @param mBitmap
	 *            需要旋转的图片
	 * @return 旋转后的图片
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap mBitmap) {
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		// For 90 or 270 the result's width and height are swapped.
		matrix.postRotate(angle);
		// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
		return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
				mBitmap.getHeight(), matrix, true);
	}
}
