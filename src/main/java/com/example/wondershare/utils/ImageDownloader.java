/*
 * Loads the image for a URL into an ImageView. It tries a soft-reference memory cache first, then
 * two file paths under the external-storage directory, and only then starts a background download.
 * Tasks in progress are kept in a map keyed by URL, so a URL that is already downloading is not
 * started again; each task removes its own entry when it finishes or is cancelled. A finished
 * download goes to the caller's OnImageDownload callback. An optional Handler receives message
 * what=12 carrying the loading id, with arg1 0 at start and 8 at end.
 */
package com.example.wondershare.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageDownloader {
	/** 正在执行的AsyncTask */
	private HashMap<String, MyAsyncTask> map = new HashMap<String, MyAsyncTask>();
	/** 缓存 */
	private Map<String, SoftReference<Bitmap>> imageCaches = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * 移除正在执行的任务
	 * @param url
	 */
	private void removeTaskFormMap(String url) {
		// Freeing the URL here lets a later imageDownload call for it start a new task.
		if (isTasksContains(url)){
			map.remove(url);
		}
	}
	
	/**
	 * 判断任务是否存在
	 * @param url
	 * @return
	 */
	private boolean isTasksContains(String url) {
		// A key mapped to null counts as absent.
		return (map != null) && (map.get(url) != null);
	}
	
	/**
	 * 判断是否开始新的任务
	 * @param url
	 * @return
	 */
	private boolean needCreateNewTask(String url) {
		return !isTasksContains(url);
	}
	
	private boolean isCompressPic = false;	//是否读取网络图片后对其进行压缩
	public void setCompressPic(boolean isCompressPic){
		this.isCompressPic = isCompressPic;
	}
	/**
	 * Used once by the next cache or file hit and then reset to 0, so it must be set again before
	 * each rounded image.
	 */
	private int roundPx = 0;	//ImageView的圆角
	public void setRoundPx(int roundPx){
		this.roundPx = roundPx;
	}
	
	//添加handler可获得更新的进度
	private Handler mHandler;
	public void setHandler(Handler mHandler){
		this.mHandler = mHandler;
	}
	
	/**
	 * 将数据从本地保存的文件中读取出来
	 * @param context
	 * @param fileName
	 * @return
	 */
	private Bitmap getBitmapFromFile(Activity context, String fileName,
			String path) {
		Bitmap ret = null;
		try {
			if (fileName != null) {
				String dir;
				if (Util.getInstance().hasSDCard()) {
					// A path without a leading "/" gets one: ext path "/sdcard" and path "img"
					// give "/sdcard/img".
					dir = Util.getInstance().getExtPath()
							+ (path != null && path.startsWith("/") ? path
									: ("/" + path));
				} else {
					dir = Util.getInstance().getPackagePath(context)
							+ (path != null && path.startsWith("/") ? path
									: ("/" + path));
				}
				File imgFile = new File(dir, fileName);
				// Returns null when the name is null, the file is missing or decoding fails;
				// exceptions are only printed.
				if (imgFile.exists()) {
					FileInputStream fis = new FileInputStream(imgFile);
					ret = BitmapFactory.decodeStream(fis);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 保存文件的地方
	 * @param context
	 * @param fileName
	 * @return
	 */
	private boolean setBitmapToFile(String dirName, Activity context,
			String fileName, Bitmap bm) {
		boolean flag = false;
		try {
			String fileDir;
			if (Util.getInstance().hasSDCard()) {
				fileDir = Util.getInstance().getExtPath()
						+ (dirName != null && dirName.startsWith("/") ? dirName
								: ("/" + dirName));;
			} else {
				fileDir = Util.getInstance().getPackagePath(context)
						+ (dirName != null && dirName.startsWith("/") ? dirName
								: ("/" + dirName));
			}

			File imgFile = new File(fileDir, fileName);
			// 判断该文件是否存在
			if (!imgFile.exists()) {
				File dir = new File(fileDir + "/");
				// The parent directories must exist before createNewFile, which throws IOException
				// otherwise.
				dir.mkdirs();
			}
			imgFile.createNewFile();
			FileOutputStream out;
			if (Util.getInstance().hasSDCard()) {
				out = new FileOutputStream(imgFile);
			} else {
				// Without an SD card, the bytes go to the app's private files directory under
				// fileName alone, not to imgFile.
				out = context.openFileOutput(fileName,
						Context.MODE_PRIVATE);
			}
			// Any name containing ".png" or ".PNG" is saved as PNG, and every other name as JPEG.
			// Quality 90 only affects JPEG.
			if (fileName != null
					&& (fileName.contains(".png") || fileName.contains(".PNG"))) {
				bm.compress(Bitmap.CompressFormat.PNG, 90, out);// 将bitmap压缩成png保存到文件
			} else {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);;// 将bitmap压缩成jpg保存到文件
			}
			out.flush();
			if (null != out) {
				out.close();
			}
			// True only when compress, flush and close all finished without an exception.
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}
	
	/**
	 * 删除缓存文件
	 * @param path
	 * @param context
	 * @param fileName
	 */
	private void removeBitmapFromFile(String path, Activity context,
			String fileName) {
		try {
			String fileDir;
			if (Util.getInstance().hasSDCard()) {
				fileDir = Util.getInstance().getExtPath()
						+ (path != null && path.startsWith("/") ? path
								: ("/" + path));
			} else {
				fileDir = Util.getInstance().getPackagePath(context)
						+ (path != null && path.startsWith("/") ? path
								: ("/" + path));
			}

			File imgFile = new File(fileDir, fileName);
			if (null != imgFile) {
				// The result of delete is not checked, so a missing file is ignored.
				imgFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads one URL on a background thread and reports to the callback on the main thread.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, Bitmap> {

		private String url;
		private String picTag;			//视图的TAG
		private String loadingTag;		//加载动画的TAG
		private String path;
		private int fileSize = 0;
		private String filePath;
		private Activity mActivity;
		private OnImageDownload download;
		private int flag;
		private String picType;
		private byte[] rawGifBytes;

		public MyAsyncTask(String url, String picTag, String loadingTag,
				String path, Activity mActivity, OnImageDownload download, String picType) {
			this.picTag = picTag;
			this.loadingTag = loadingTag;
			this.url = url;
			this.path = path;
			this.mActivity = mActivity;
			this.download = download;
			this.filePath = "";
			this.picType = picType;
			this.rawGifBytes = null;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			FileOutputStream outStream = null;
			InputStream in = null;

			// The path is appended with no separator added, so it must carry its own slashes.
			String dir = Util.getInstance().getExtPath() + path;

			if (url != null) {
				try {
					String urlName = url
							.substring(url.lastIndexOf("/") + 1);
					// For ".../pic.jpg" the temp name is a random UUID plus ".jpg"; the extension
					// is stripped again below.
					String fileName = UUID.randomUUID().toString()
							+ urlName
									.substring(urlName.lastIndexOf("."));
					File dirFile = new File(dir);
					if (!dirFile.exists()) {
						dirFile.mkdirs();
					}
					URL uri = new URL(url);
					URLConnection conn = uri.openConnection();
					conn.connect();
					in = conn.getInputStream();
					fileSize = conn.getContentLength();

					// A known content length is required because the rename check compares the
					// bytes written against it; -1 aborts into the catch.
					if (fileSize <= 0){
						throw new RuntimeException("无法获知文件大小 ");
					}
					
					if (in == null) {
						throw new RuntimeException("无法获取文件");
					}

					// With no SD card nothing is written and filePath becomes "no_sdcard". A gif
					// is read into a 5 MB array, which is then cut to the number of bytes read.
					if (Util.getInstance().getExtPath().equals("")) {// 没有SD卡
						filePath = "no_sdcard";
						if (picType.equals(".gif")){
							int byteLength = 1024 * 1024 * 5;	//设置5M
							rawGifBytes = new byte[byteLength];
							int total = 0;
							int n;
							// Reading stops at the end of the stream or when 5,242,880 bytes are
							// filled, so a larger gif is cut at that size.
							while (total < byteLength && (n = in.read(rawGifBytes, total, byteLength - total)) != -1) {
								total += n;
							}
							rawGifBytes = Arrays.copyOf(rawGifBytes, total);
						}else{
							bitmap = BitmapFactory.decodeStream(in);
						}
						// Returns before the decode step below: a gif yields a null bitmap with
						// its data in rawGifBytes.
						return bitmap;
					} else {
						// 先以临时文件名写入
						filePath = dir
								+ fileName
										.substring(0, fileName.lastIndexOf("."));
						try {
							outStream = new FileOutputStream(filePath);
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}

						//取出对应的输入流，再写字节
						// 分段读取数据
						byte[] buffer = new byte[1024 * 100];
						int length;
						int i = 0;
						while ((length = in.read(buffer)) != -1) {
							outStream.write(buffer, 0, length);
							i += length;
						}
						// The temp file is renamed to the URL's name without its extension only
						// when at least the content length was written. For ".../pic.jpg" that is
						// dir + "pic"; otherwise filePath keeps the UUID name.
						if (i >= fileSize) { // 下载完毕，改为原文件名
							File tempFile = new File(filePath);
							filePath = dir
									+ urlName.substring(0, urlName
											.lastIndexOf("."));
							tempFile.renameTo(new File(filePath));
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, including the early return, so both streams are closed.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						outStream = null;
					}
				}
			}
			// 如果是图片，则将图片decode
			if(!picType.equals(".gif")){
				// A non-gif is decoded from filePath, through readBitmapByPath with the compress
				// flag when the free space is at least the content length. For a gif with an SD
				// card, the result is only the file path.
				int sdFreeSize = (int) Utils.getSDFreeSize();
				if (sdFreeSize >= fileSize) {
					bitmap = FileUtils.readBitmapByPath(
							filePath, isCompressPic);
				} else {
					bitmap = BitmapFactory.decodeFile(filePath);
				}
			}
			return bitmap;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// AsyncTask skips onPostExecute after cancellation, so neither the callback nor the
			// end message is sent.
			removeTaskFormMap(url);
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			if (download != null) {
				// Also called with a null bitmap when the download or decode failed.
				download.onDownloadSucc(b, filePath, picTag, rawGifBytes);
			}
			// 移除已完成的任务
			removeTaskFormMap(url);

			//删除加载动画
			if (mHandler != null && loadingTag != null) {
				Message msg = Message.obtain();
				msg.arg1 = 8;
				msg.obj = loadingTag;
				msg.what = 12;
				mHandler.sendMessage(msg);
			}

			super.onPostExecute(b);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
	
	public void cancelTask(String url){
		if (isTasksContains(url)){
			MyAsyncTask aTask = map.get(url);
			// The map entry stays until onCancelled runs on the main thread after doInBackground
			// returns.
			aTask.cancel(true);
		}
	}

	/**
	 * 加载图片：依次从内存缓存、本地文件读取，都没有时启动下载任务
	 */
	public void imageDownload(String url, ImageView view, String id,
			String path, Activity activity, OnImageDownload download) {

		// A null or empty URL does nothing.
		if (url == null || url.equals("")) {
			return;
		}

		SoftReference<Bitmap> sb = imageCaches.get(url);
		Bitmap bitmap = null;
		String picType = url.substring(url.lastIndexOf("."));
		if (sb != null) {
			bitmap = sb.get();
		}

		// A null view does nothing at all, not even a download.
		if (sb != null && view != null && bitmap != null) {
			if (roundPx > 0) {
				bitmap = FileUtils.GetRoundedCornerBitmap(bitmap,
						roundPx);
				roundPx = 0;
			}
			// 如果软应用中有缓存的bitmap，则直接将缓存中的bitmap放到imageView中
			view.setImageBitmap(bitmap);
		} else if (view != null) {
			String fileName = Util.getInstance().getImageName(url);
			fileName = fileName.substring(1);
			String dir = Util.getInstance().getExtPath() + path;

			// The directory is created here so a later download has a parent to write into.
			File indexFile = new File(dir);
			if (!indexFile.exists()) {
				indexFile.mkdirs();
			}
			//查找本地文件
			String fileN = "";
			// fileN stays "" when the name has no extension, so the first lookup uses an empty
			// path.
			if (fileName.contains(".")) {
				fileN = dir + fileName
						.substring(0, fileName.lastIndexOf("."));
			}
			// Tries the extensionless name first, which is the name a finished task writes, then
			// the full name.
			if (Util.getInstance().getBitmapFromSdcard(fileN)) {// 从存储空间里面寻找该图片
				if (picType.equals(".gif")) {
					try {
						((GifImageView) view).setImageDrawable(new pl.droidsonroids.gif.GifDrawable(fileN));
						((GifDrawable) view.getDrawable()).stop();
						((GifDrawable) view.getDrawable()).seekTo(1);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						bitmap = FileUtils.readBitmapByPath(fileN, isCompressPic);
						if (roundPx > 0) {
							bitmap = FileUtils.GetRoundedCornerBitmap(bitmap, roundPx);
							roundPx = 0;
						}
						view.setImageBitmap(bitmap);
						// When roundPx was positive, the rounded bitmap is the one cached.
						imageCaches.put(url, new SoftReference<Bitmap>(bitmap));
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}

			} else if (Util.getInstance().getBitmapFromSdcard(dir + fileName)) {// SD卡中是否有该图片的缓存，如果有则进行读取
				if (picType.equals(".gif")) {			
					// Same gif handling as above, for the full file name.
					try {
						((GifImageView) view).setImageDrawable(new pl.droidsonroids.gif.GifDrawable(dir + fileName));
						((GifDrawable) view.getDrawable()).stop();
						((GifDrawable) view.getDrawable()).seekTo(1);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						bitmap = FileUtils.readBitmapByPath(dir + fileName, isCompressPic);
						if (roundPx > 0) {
							bitmap = FileUtils.GetRoundedCornerBitmap(bitmap, roundPx);
							roundPx = 0;
						}
						view.setImageBitmap(bitmap);
						imageCaches.put(url, new SoftReference<Bitmap>(bitmap));
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			} else if (view != null) {
				// A URL already in the map starts no second task, and its view gets no image from
				// this call.
				if (needCreateNewTask(url)) {	//可以加载该图片
					String tag = "";
					if (view.getTag() != null) {
						tag = view.getTag().toString();
					}
					MyAsyncTask task = new MyAsyncTask(url, tag, id, path, activity, download, picType);
					if (view != null) {
						// Incremented once for each task started.
						Util.flag += 1;
						if (mHandler != null && id != null) {
							Message msg = Message.obtain();
							msg.arg1 = 0;
							msg.obj = id;
							msg.what = 12;
							mHandler.sendMessage(msg);
						} else {
							// With no handler or id, download must be non-null. It is told at
							// once, with a null bitmap and an empty path.
							download.onDownloadSucc(null, "", tag, null);
						}
						task.execute();

						// The task's removal runs in onPostExecute on the main thread, so when
						// called from the main thread this put comes first.
						map.put(url, task);
					}
				}
			}
		}
	}

}
