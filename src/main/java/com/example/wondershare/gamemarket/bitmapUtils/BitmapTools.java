/*
 * Decodes images at a reduced sample size, and saves or reloads them as PNG files. The files sit
 * under a folder whose root depends on whether SDcardTools reports a card. getDir is the shared
 * path rule, so compressBitmap and getBitmapFromFile reach the same file for the same dir and
 * name.
 */
package com.example.wondershare.gamemarket.bitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.wondershare.gamemarket.sdcard.SDcardTools;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 位图的缩放解码及本地文件缓存(有SD卡时存于SD卡,否则存于应用目录)
 */
public class BitmapTools {

	/**
	 * 按目标宽高取样解码
	 */
	public static Bitmap decodeBitmap(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Doubles the sample while halving once more still leaves both sides at least the
		// requested size. Example: 1600x1200 with 400x300 requested gives 2 and then 4, and stops
		// before 8 because 1600/8 is 200.
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * 从本地文件读取位图,不存在时为null
	 */
	public static Bitmap getBitmapFromFile(Context context, String fileName, String dir) {
		File file = new File(getDir(context, dir), fileName);
		// An empty name or a missing file returns null, and decodeFile also returns null for a
		// file it cannot decode.
		if (fileName == null || fileName.length() == 0 || !file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * 将位图压缩保存到本地文件
	 */
	public static void compressBitmap(Bitmap bitmap, String dir, String fileName, Context context) {
		if (bitmap == null || fileName == null || fileName.length() == 0) {
			return;
		}
		File folder = getDir(context, dir);
		// mkdirs creates any missing parent folders. The write below runs whether or not it
		// succeeded, and write failures are only printed.
		folder.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, fileName));
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File getDir(Context context, String dir) {
		SDcardTools sdcard = SDcardTools.getInstance();
		String root = sdcard.hasSdcard() ? sdcard.getExtPath() : sdcard.getPackagePath(context);
		return new File(root, dir);
	}
}
