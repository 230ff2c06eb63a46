/*
 * Holds one process-wide LRU map from image URL to Bitmap, sized in bytes, which is created on the
 * first getInstance call. Once the total byte size passes the limit, the least recently used
 * entries are evicted first.
 */
package com.example.wondershare.gamemarket.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存类
 * 
 */
@SuppressLint("NewApi")
public class BitmapCacheUtil {

	private static BitmapCacheUtil mBitmapLoader;

	private static LruCache<String, Bitmap> mMemoryCache;

	private BitmapCacheUtil() {
		// Capacity is one eighth of the maximum heap, in bytes, as in JsonCacheUtil.
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// With a 64 MB heap the limit is 8 MB, which is room for two 1024x1024 ARGB_8888 bitmaps
		// of 4 MB each.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight(); // 按位图字节数计算占用大小
			}
		};
	}

	public static BitmapCacheUtil getInstance() {
		if (mBitmapLoader == null) {
			mBitmapLoader = new BitmapCacheUtil();
		}
		return mBitmapLoader;
	}

	/**
	 * 根据图片地址,将位图放入内存缓存(已存在时不覆盖)
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			// An existing entry for the URL is kept, so a later bitmap for the same URL is dropped
			// rather than replacing it. The lookup also marks that entry as recently used.
			if (getBitmapFromMemoryCache(url) == null) {
				mMemoryCache.put(url, bitmap);
			}
		}
	}

	/**
	 * 根据图片地址,从缓存中取出位图
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getBitmapFromMemoryCache(String url) {
		if (url == null) {
			return null;
		}
		return mMemoryCache.get(url);
	}

}
