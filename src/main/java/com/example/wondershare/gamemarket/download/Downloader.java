/*
 * Downloads one URL into a local file, with resume support. download() makes sure the target file
 * exists, then MyGetFileLengthTask fetches the size in the background. On the main thread it then
 * starts MyThread, using the current file length as the start offset. MyThread requests the
 * remaining byte range and appends it to the file. While it runs, it reports to the service's
 * Handler with message 3 for each whole-percent gain, 5 on pause and 2 on completion, and it
 * broadcasts progress and speed about once a second. pause() and cancel() only set state, which
 * the thread checks after each read.
 */
package com.example.wondershare.gamemarket.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载具体 操作类
 *
 */
public class Downloader {

	/**
	 * Speed in KB/s from the most recent broadcast; the field is static, so all downloaders share
	 * it.
	 */
	public static int downloadSpeed = 0;
	/**
	 * Static, so the once-a-second broadcast timer is shared by all downloaders; it starts at 0,
	 * so the first read broadcasts at once.
	 */
	private static long priorTime;
	private long curTime;
	private String urlstr;
	private String localfile;
	private Context context;
	private Handler mHandler;
	/**
	 * Stays 0 until the length request succeeds; while it is 0, each download() call repeats that
	 * request.
	 */
	private int fileSize = 0;
	private int compelete_size;
	private DbService dbService;
	/**
	 * One of INIT, DOWNLOADING, PAUSE or CANCEL; written from the caller's and main threads and
	 * read by the download thread.
	 */
	private int state = INIT;
	/**
	 * Set true by each download() call and cleared when a pause or cancel ends the loop; message 2
	 * is sent only if it is still true after the loop.
	 */
	private boolean canInstall = false;
	// 此下载的唯一标志
	private int id;
	private NotificationManager nm;

	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	private static final int CANCEL = 4;

	public Downloader(String urlstr, String localfile, Context context, Handler mHandler, int id, NotificationManager nm) {
		this.id = id;
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.mHandler = mHandler;
		this.nm = nm;
		this.context = context;
		dbService = new DbServiceImp(context);
	}

	/**
	 * 开始下载
	 */

	public void download() {

		canInstall = true;
		// The directory and an empty file are created only when nothing is on disk yet; otherwise
		// the existing bytes are kept for resuming.
		if (getCompleteSize(urlstr) == 0) {
			File file = new File(Environment.getExternalStorageDirectory(), "/WonderShare/gamemarket/");
			if (!file.exists() && !file.isDirectory()) {
				file.mkdir();
			}

			File f = new File(localfile);
			if (f != null) {
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// 获取下载文件的大小
		MyGetFileLengthTask task = new MyGetFileLengthTask();
		// The size request and the thread start both happen asynchronously, so download() returns
		// before any bytes are read.
		task.execute(urlstr);
	}

	/**
	 * 判断是否在下载的过程中
	 * 
	 * @return
	 */
	public boolean isdownloading() {
		// Only DOWNLOADING counts as running; INIT, PAUSE and CANCEL all let the service call
		// download() again.
		if (state == DOWNLOADING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 暂停下载
	 */
	public void pause() {
		state = PAUSE;
	}

	/**
	 * 重置下载状态 当 下载暂停 继续下载时 执行的方法
	 */
	public void reset() {
		state = INIT;
	}

	public void delete(String url) {
		dbService.deleteDownloadInfo(url);
	}

	/**
	 * 取消下载
	 */
	public void cancel(String url) {
		// The thread sees CANCEL after its next read and exits without sending a message; the
		// cleanup below runs at once on the caller's thread.
		state = CANCEL;

		dbService.deleteDownloadInfo(url);
		dbService.deleteAppInfosByUrl(new Object[] { url });

		// Removing the entry makes the next downNewFile call for this id build a fresh
		// notification.
		BreakDownloadService.notifications.remove(id);
		nm.cancel(id);

		File file = new File(SDcardTools.getInstance().getLocalFile(url));
		if (file != null) {
			file.delete();
		}

	}

	/**
	 * 线程 用来执行 下载逻辑
	 * 
	 */

	private class MyThread extends Thread {

		private String urlstr;
		private int compeleteSize;
		private int fileSize;

		/**
		 * compeleteSize is both the byte offset the request starts from and the running total used
		 * for the percent.
		 */
		public MyThread(int fileSize, int compeleteSize, String urlstr) {
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
			this.fileSize = fileSize;
		}

		@Override
		public void run() {
			HttpURLConnection httpConnection = null;
			InputStream is = null;
			RandomAccessFile randomAccessFile = null;
			int progress = 0;

			try {
				URL url = new URL(urlstr);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setConnectTimeout(5 * 1000);
				httpConnection.setRequestMethod("GET");
				// The range runs from the bytes already held up to fileSize; for example, 40960 of
				// 102400 sends bytes=40960-102400.
				httpConnection.setRequestProperty("Range", "bytes=" + compeleteSize + "-" + fileSize);
				httpConnection.setRequestProperty("Connection", "Keep-Alive");
				// rwd mode writes file content to storage synchronously on each write, so the file
				// length stays a usable resume offset.
				randomAccessFile = new RandomAccessFile(localfile, "rwd");
				randomAccessFile.seek(getCompleteSize(urlstr));
				is = httpConnection.getInputStream();

				byte[] data = new byte[1024 * 4];
				int downLoadFileSize = 0;
				int last = 0;
				while ((last = is.read(data)) != -1) {

					randomAccessFile.write(data, 0, last);
					downLoadFileSize += last;
					compeleteSize += last;
					// The percent is of the whole file, not of this session; for example, 51200 of
					// 102400 gives 50.
					int pro = (int) ((compeleteSize / (double) fileSize) * 100);
					progress = pro;

					curTime = System.currentTimeMillis();
					// Broadcasts only after at least one whole second since priorTime. Speed is
					// the bytes in that window divided by whole seconds, then by 1024; for
					// example, 204800 bytes over 2 s gives 100.
					if ((int) ((curTime - priorTime) / 1000) >= 1) {
						downloadSpeed = downLoadFileSize / (int) ((curTime - priorTime) / 1000) / 1024;
						Intent intent = new Intent();

						intent.putExtra("pro", progress);
						intent.putExtra("downloadSpeed", downloadSpeed);

						// The action name ends with the download id, so a listener can follow a
						// single download.
						intent.setAction("android.intent.action.progress" +id);
						context.sendBroadcast(intent);
						priorTime = curTime;
						downLoadFileSize = 0;
					}

					// 消息更新
					int show = BreakDownloadService.download.get(id);
					// A message is sent only when progress rises by at least one point over the
					// value last stored in the shared map, which keeps handler traffic low.
					if (progress - show >= 1) {
						BreakDownloadService.download.put(id, progress);
						Message msg = mHandler.obtainMessage(3, progress);
						msg.setData(new Bundle());
						msg.arg1 = id;
						mHandler.sendMessage(msg);
					}

					// 暂停或取消时结束下载循环
					if (state == PAUSE) {
						canInstall = false;
						Message msg = mHandler.obtainMessage(5, progress);
						msg.setData(new Bundle());
						msg.arg1 = id;
						mHandler.sendMessage(msg);
						break;
					} else if (state == CANCEL) {
						canInstall = false;
						break;
					}

				}

				// 当下载完成后启动安装程序
				if (canInstall) {
					Message msg = mHandler.obtainMessage(2);
					Bundle bundle = new Bundle();
					bundle.putString("localfile", localfile);
					msg.setData(bundle);
					msg.arg1 = id;
					mHandler.sendMessage(msg);

				}

			} catch (Exception e) {
				e.printStackTrace();
				// After an error, only a running download is moved back to INIT so it can be
				// started again; a pause or cancel set in the meantime is kept.
				if (state == DOWNLOADING) {
					state = INIT;
				}

			} finally {
				try {
					is.close();
					randomAccessFile.close();
					httpConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * 请求网络获取文件大小 类
	 * 
	 */

	private class MyGetFileLengthTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// The size is requested only once per Downloader; later resumes only reread the file
			// length as the start offset.
			if (fileSize == 0) {
				HttpURLConnection httpConnection = null;
				try {
					URL url = new URL(urlstr);
					httpConnection = (HttpURLConnection) url.openConnection();
					httpConnection.setConnectTimeout(5 * 1000);
					httpConnection.setRequestMethod("GET");
					// This request has no Range header, so the content length is the full file
					// size.
					fileSize = httpConnection.getContentLength();
					compelete_size = getCompleteSize(urlstr);
					dbService.insertDownloadInfo(new Object[] { id, compelete_size, url, fileSize });

				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					httpConnection.disconnect();
				}
			} else {
				compelete_size = getCompleteSize(urlstr);
			}

			return compelete_size;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// 开始下载线程
			if (state != DOWNLOADING) {
				state = DOWNLOADING;
				MyThread m = new MyThread(fileSize, result, urlstr);
				m.start();
			}

		}
	}

	/**
	 * 获取文件已下载的大小
	 * 
	 * @return int 完成的大小 已完成大小
	 */
	private Integer getCompleteSize(String url) {
		File file = new File(SDcardTools.getInstance().getLocalFile(url));
		// The length on disk is the resume point, and a missing file counts as 0 bytes.
		if (file.exists()) {
			return (int) file.length();
		}
		return 0;
	}

}
