/*
 * Loads an image into an ImageView. It looks in the in-memory cache first, then, in a background
 * task, in the local file and finally on the network. A downloaded image is scaled to the
 * requested size and saved as a file, and it is put in memory on the UI thread. The requests map
 * makes sure that only the URL most recently asked for a view is ever set on it.
 */
package com.example.wondershare.gamemarket.getBitmapTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.example.wondershare.gamemarket.bitmapUtils.BitmapTools;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.cache.BitmapCacheUtil;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 异步加载图片到ImageView:内存缓存、本地文件、网络依次查找,按宽高缩放
 */
public class SetImage {

	private static final String IMAGE_DIR = "WonderShare/gameimage";

	// The last url asked for each view, so a recycled row keeps its own image (UI thread only).
	private static final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	public static void setImage(Context context, ImageView iv, String url, int reqWidth, int reqHeight) {
		if (url == null || url.length() == 0) {
			return;
		}
		// The URL is recorded before the cache check, so a cache hit still replaces an older
		// pending URL for this view, and a slower task for that old URL will not overwrite the
		// image.
		requests.put(iv, url);
		Bitmap bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemoryCache(url);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}
		// The task keeps the application context rather than the caller's. THREAD_POOL_EXECUTOR
		// lets several downloads run in parallel instead of one at a time.
		new ImageTask(context.getApplicationContext(), iv, url, reqWidth, reqHeight)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {

		private Context context;
		private ImageView iv;
		private String url;
		private int reqWidth, reqHeight;

		ImageTask(Context context, ImageView iv, String url, int reqWidth, int reqHeight) {
			this.context = context;
			this.iv = iv;
			this.url = url;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Images from files skip decodeBitmap, so a stored file comes back at the size it was
			// saved with, which is the size it was scaled to when it was downloaded.
			String name = SDcardTools.getInstance().getImageName(url);
			Bitmap bitmap = BitmapTools.getBitmapFromFile(context, name, IMAGE_DIR);
			if (bitmap != null) {
				return bitmap;
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				bitmap = BitmapTools.decodeBitmap(GetStringData.readAll(conn.getInputStream()), reqWidth, reqHeight);
				// Saving runs even when decodeBitmap returned null, and compressBitmap returns
				// without doing anything for a null bitmap.
				BitmapTools.compressBitmap(bitmap, IMAGE_DIR, name, context);
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			BitmapCacheUtil.getInstance().addBitmapToMemoryCache(url, bitmap);
			// If the view was reused for another URL in the meantime, it keeps its newer image;
			// the bitmap is cached in either case.
			if (url.equals(requests.get(iv))) {
				iv.setImageBitmap(bitmap);
			}
		}
	}
}
