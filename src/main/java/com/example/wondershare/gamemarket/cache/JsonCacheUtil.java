/*
 * Keeps JSON strings in a process-wide in-memory LRU cache keyed by a tag. getInstance creates the
 * single instance on first call, and that constructor is what builds the shared static cache, so
 * getInstance must run before any get or add. Adding never replaces an existing entry. Entry size
 * is counted in bytes.
 */
package com.example.wondershare.gamemarket.cache;

import android.annotation.SuppressLint;
import android.util.LruCache;

/**
 * Json缓存类
 * 
 */
@SuppressLint("NewApi")
public class JsonCacheUtil {

	private static JsonCacheUtil mJsonLoader;

	private static LruCache<String, String> mMemoryCache;

	private JsonCacheUtil() {
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The cache budget is one eighth of the maximum heap, in bytes; a 64 MB heap gives an 8 MB
		// budget.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, String>(cacheSize) {

			@Override
			protected int sizeOf(String key, String value) {

				// The size is counted in bytes in the platform default charset, which matches the
				// byte units of the budget.
				return value.toString().getBytes().length; // 按字符串字节数计算占用大小
			}
		};
	}

	public static JsonCacheUtil getInstance() {
		if (mJsonLoader == null) {
			mJsonLoader = new JsonCacheUtil();
		}
		return mJsonLoader;
	}

	/**
	 * 根据数据标签,将Json数据放入内存缓存(已存在时不覆盖)
	 * 
	 * @param tag
	 * @param jsonString
	 */
	public void addJsonToMemoryCache(String tag, String jsonString) {
		if (tag != null && jsonString != null) {
			// An existing tag keeps its first value, so a later add with the same tag is ignored.
			if (getJsonFromMemoryCache(tag) == null) {
				mMemoryCache.put(tag, jsonString);
			}
		}
	}

	/**
	 * 根据数据标签,从缓存中取出数据
	 * 
	 * @param tag
	 * @return
	 */
	public String getJsonFromMemoryCache(String tag) {

		return mMemoryCache.get(tag);
	}

}
