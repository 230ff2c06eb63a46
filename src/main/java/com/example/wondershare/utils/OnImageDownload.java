package com.example.wondershare.utils;

import android.graphics.Bitmap;

/**
 * 图片下载完成后的回调<br>
 * <p>
 * bitmap： 图片，当加载的图片大到SD以上的空间无法加载时，返回null<br>
 * path:  文件放的地方<br>
 * tag:  区分是那个图片<p>
 * 
 */
public interface OnImageDownload {
	/**
	 * This is also called on failure, with a null bitmap and an empty path.
	 */
	public void onDownloadSucc(Bitmap bitmap, String path, String tag, byte[] rawGifBytes);
}
