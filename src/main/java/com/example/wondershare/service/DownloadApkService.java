/*
 * Downloads a file from the url in the start intent, shows its progress in a custom notification,
 * then hands the saved file to AppUtils.installApk. onCreate builds the notification and starts a
 * progress timer, and onStartCommand picks the target path and runs downloadFile on a new thread.
 * downloadFile and saveFile write the shared progress_value, the timer samples it every 500 ms,
 * and every notification change goes through handler. When saveFile queues the finish message,
 * handler stops the timer, removes the notification, installs and stops the service.
 */
package com.example.wondershare.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.example.wondershare.R;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadApkService extends Service{
	
	/***标题*/
	private String title;
	
	/***更新通知栏的id*/
	public static int UPDATE_NOTIFICATION_ID = 10;
	
	/***文件总长度*/
	private double file_length = 0;
	
	/***通知管理器*/
	private NotificationManager notificationManager;
	
	/***Notification*/
	private Notification notification;
	
	/***下载路径*/
	private String url;
	
	/***文件路径*/
	private String filePath;
	
	/***定时器，每0.5秒判断下进度*/
	private Timer timer;
	
	/**
	 * Timer job that forwards progress_value to handler; it is cancelled and nulled together with
	 * timer when the finish message arrives.
	 */
	private TimerTask task;
	
	/***进度*/
	private int progress_value;
	
	/**自定义Notification显示*/
	private static RemoteViews remoteViews;
	
	/***消息*/
	private static final int MSG_UPDATE_TOTAL_LENGTH = 101;
	private static final int MSG_UPDATE_PROGRESS = 102;
	private static final int MSG_UPDATE_FINISH = 103;
	
	/**
	 * Both steps run before any start command, so remoteViews and notification exist before
	 * handler first touches them. The timer is already ticking but stays silent while
	 * progress_value is 0.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		createNotification();
		handlerTask();
	}
	
	public int onStartCommand(Intent intent,int flags,int startId){
		// A null intent carries no url, so the service stops for this start ID and asks not to be
		// restarted.
		if(intent == null){
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		// The file name is the last '/'-separated segment: for a url ending in /files/app.apk the
		// name is app.apk.
		final String[] s = url.split("/");
		String fileName = s[s.length-1];//根据url获取文件名称
		// Starts in the data directory and switches to the root of external storage only when it
		// is mounted; saveFile overwrites any existing file with the same name.
		filePath = Environment.getDataDirectory().getAbsolutePath() + File.separator+fileName;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+fileName;
		}
		final File file = new File(filePath);
		// The network call and the blocking read loop run off the main thread. Each start command
		// starts its own thread, and all of them write the same filePath and progress_value.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				//开始下载文件
				downloadFile(file);
			}
		}).start();
		
		return super.onStartCommand(intent, flags, startId);
	}
	//每0.5秒判断下当前的下载进度
	private void handlerTask(){
		// Runs on the timer's own thread, first after 500 ms and then every 500 ms, and passes
		// progress_value to handler in arg1. Nothing is sent while it is 0, so the first visible
		// update comes only after some bytes have arrived.
		timer = new Timer();
		task = new TimerTask() {
			
			@Override
			public void run() {
				if(progress_value>0){
					Message msg = Message.obtain();
					msg.what = MSG_UPDATE_PROGRESS;
					msg.arg1 = progress_value;
					handler.sendMessage(msg);
				}
			}
		};
		timer.schedule(task, 500, 500);
	}
	
	/***创建Notification*/
	private void createNotification(){
		// Only builds the notification; it is first posted when handler gets the total length. The
		// progress bar starts indeterminate (last argument true) until the first progress message
		// sets a real value.
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setTicker("开始下载...");// 开始状态栏显示的标题
		builder.setSmallIcon(R.drawable.download_small);
		// remoteViews is the notification's content, so handler changes this object and reposts
		// the same notification under UPDATE_NOTIFICATION_ID to refresh it.
		remoteViews = new RemoteViews(getPackageName(), R.layout.update_notification);
		remoteViews.setProgressBar(R.id.progressBar, 100, 0, true);
		builder.setContent(remoteViews);
		builder.setAutoCancel(false);// 自己维护通知的消失
		notification = builder.build();
	}
	
	/***下载文件*/
	private void downloadFile(File file){
		try {
			HttpClient httpClient = new DefaultHttpClient();  
			HttpGet httpGet = new HttpGet(url);
	        HttpResponse response = httpClient.execute(httpGet);  
	        int r = response.getStatusLine().getStatusCode();  
	        if (r==HttpStatus.SC_OK) {   
	        	HttpEntity entity = response.getEntity();
	        	// Content length in bytes; saveFile also divides by it to compute progress_value.
	        	file_length = entity.getContentLength();
	        	String str = "K";
				// Shown in K, or in M once it exceeds 1024 K. For example, 3,000,000 bytes is
				// 2929.69 K, so it becomes 3,000,000 / 1048576 = 2.861, formatted as 2.86M.
				double k = file_length / 1024.0;
				if(k>1024){
					str = "M";
					k = file_length / 1024.0 / 1024.0;
				}
				DecimalFormat decimalFormat=new DecimalFormat(".##");
				/*** 保留最多两位小数 */ 
				String m = decimalFormat.format(k);
				Message message = Message.obtain();
				message.what = MSG_UPDATE_TOTAL_LENGTH;
				message.obj = m+str;
				handler.sendMessage(message);
	        	// saveFile blocks until the stream ends. On failure the notification is removed
	        	// and the service stops; on success the finish message has already been queued.
	        	if(!saveFile(entity.getContent(),file)){
	        		notificationManager.cancel(UPDATE_NOTIFICATION_ID);
	        		stopSelf();
	        	}
	        }else{
	        	// Any status other than 200 stops the service before a notification was ever
	        	// posted.
	        	stopSelf();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reset after every attempt, whether it succeeded, failed, or ended in a caught exception.
		Util.isUpdating = false;
	}
	
	//消息
	private Handler handler = new Handler(){
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// Fills in the title and total size; this is the first time the notification is shown.
			case MSG_UPDATE_TOTAL_LENGTH:
				remoteViews.setTextViewText(R.id.download_title, title);
				remoteViews.setTextViewText(R.id.totalSize, "共"+msg.obj.toString());
				
	            notificationManager.notify(UPDATE_NOTIFICATION_ID, notification);
				break;
			case MSG_UPDATE_PROGRESS:
				remoteViews.setTextViewText(R.id.progress, "已下载"+msg.arg1+"%");
				remoteViews.setProgressBar(R.id.progressBar, 100, msg.arg1, false);
				notificationManager.notify(UPDATE_NOTIFICATION_ID, notification);
				// At 100 the text is replaced by the completion text and the notification is
				// posted again. Because progress_value is truncated, this needs the bytes read to
				// equal file_length exactly.
				if(msg.arg1==100){
					remoteViews.setTextViewText(R.id.progress, "下载完成！");
					remoteViews.setProgressBar(R.id.progressBar, 100, 100, false);
					notificationManager.notify(UPDATE_NOTIFICATION_ID, notification);
				}
				break;
			case MSG_UPDATE_FINISH:
				// Stops the sampler so the timer sends no further progress messages once the
				// download is done.
				if(timer!=null&&task!=null){
					timer.cancel();
					task.cancel();
					timer = null;
					task = null;
				}
				notificationManager.cancel(UPDATE_NOTIFICATION_ID);
				// Installs from filePath, the path chosen by the latest start command.
				AppUtils.installApk(getApplicationContext(), filePath);//安装apk
				stopSelf();
				break;
			default:
				break;
			}
		};
	};
	
	/***保存文件*/
	private boolean saveFile(InputStream is,File file){
		// Returns true only when the stream was read to its end and fully written; the finish
		// message is queued before returning.
		boolean result = false;
		FileOutputStream fos = null;
		try {
			fos=new FileOutputStream(file);
			byte[] buf=new byte[1024];
			int temp=0;
			int length=0;
			while((temp=is.read(buf))!=-1){
				length+=temp;
				// Bytes read so far against file_length, truncated to a whole percentage: 1024 of
				// 2000 bytes gives 51.2, stored as 51.
				progress_value = (int) (((float)length / (float)file_length) * 100);
				fos.write(buf,0,temp);
			}
			handler.sendEmptyMessage(MSG_UPDATE_FINISH);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Both streams are closed here whatever happened, so the caller never closes the
			// entity stream itself.
			if(is!=null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  
		return result;
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding is not supported.
		return null;
	}
	
	@Override
	public void onDestroy() {
		// Stops the progress timer if the finish message has not already done so.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

}
