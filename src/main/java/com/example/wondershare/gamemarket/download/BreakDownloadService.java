/*
 * Service that runs APK downloads and shows each one as a notification; it must be created before
 * its download methods are used, because onCreate sets nm and dbService. Clients bind through
 * LocalBinder and call downNewFile, pauseDownload and cancelDownload. Per-download state lives in
 * three static maps that it shares with Downloader: last percent by id, notification by id, and
 * Downloader by URL. Each downNewFile call builds a Handler. The Downloader's thread sends it
 * messages 3, 2 and 5, and the Handler then updates the notification for progress, completion and
 * pause on the Handler's thread.
 */
package com.example.wondershare.gamemarket.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.downStatistics.DownCompeleteStatisticsTask;
import com.example.wondershare.gamemarket.reciver.ApkInstalledReceiver;
import com.example.wondershare.gamemarket.reciver.MyNetChangeReceiver;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 此类为下载服务接口类 此类必须启动后 才能调用其中的下载方法
 */
@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
public class BreakDownloadService extends Service{

	// Last shown percent for each download id. Downloader compares new progress against it and
	// sends a progress message only when the percent has risen by at least 1; the entry is removed
	// on completion.
	public static Map<Integer, Integer> download = new HashMap<Integer, Integer>();

	// Notification for each download id. A later downNewFile call for the same id reuses it, so a
	// resumed download keeps the same notification; Downloader.cancel removes the entry.
	public static Map<Integer, Notification> notifications = new HashMap<Integer, Notification>();

	// One Downloader per apk URL, so a second downNewFile call for the same URL reuses that
	// object's state instead of making a parallel one.
	public static Map<String, Downloader> downloaders = new HashMap<String, Downloader>();

	private NotificationManager nm;

	private ApkInstalledReceiver installedReceiver;

	private MyNetChangeReceiver netChangeReceiver;

	private DbService dbService;

	// Lets clients in the same process get this service instance directly and call its download
	// methods.
	public class LocalBinder extends Binder {
		public BreakDownloadService getService() {
			return BreakDownloadService.this;
		}
	}

	private final LocalBinder localService = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {

		return localService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		dbService = new DbServiceImp(this);

		IntentFilter installedFilter = new IntentFilter();
		installedFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		installedFilter.addDataScheme("package");
		installedReceiver = new ApkInstalledReceiver(this);
		registerReceiver(installedReceiver, installedFilter);

		// 注册一个网络监听广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The network receiver shares this service's DbService instance.
		netChangeReceiver = new MyNetChangeReceiver(dbService);
		registerReceiver(netChangeReceiver, intentFilter);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {

		// These calls balance the registerReceiver calls in onCreate.
		if (installedReceiver != null) {
			unregisterReceiver(installedReceiver);
		}
		if (netChangeReceiver != null) {
			unregisterReceiver(netChangeReceiver);
		}
		super.onDestroy();
	}

	/**
	 * 下载方法
	 * 
	 * @param apk_url
	 *            下载URL
	 * @param id
	 *            下载项的唯一标志
	 * @param name
	 *            下载项的名字
	 */
	public void downNewFile(final String apk_url, String id, final String name) {
		// 得到需要下载项的唯一标志
		final int notificationId = Integer.parseInt(id);
		// 得到下载项下载到本地后的路径
		final String localfile = SDcardTools.getInstance().getLocalFile(apk_url);

		// The id string was parsed into notificationId (for example "12" gives 12), and that
		// number serves as the notification id, the PendingIntent request code and the key in
		// download and notifications; an id that is not numeric throws NumberFormatException.
		final Notification notification;
		// The first call for an id creates an ongoing notification that cannot be cleared, shows
		// 0% and opens MainActivity when tapped; later calls reuse the stored one.
		if (!notifications.containsKey(notificationId)) {
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;

			notification.tickerText = name + "    开始下载";
			notification.when = System.currentTimeMillis();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			Intent notificationIntent = new Intent(BreakDownloadService.this, MainActivity.class);
			notificationIntent.putExtra("intent_from", "from_notification") ;
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Using notificationId as the request code keeps a separate PendingIntent for each
			// download instead of one shared by all of them.
			PendingIntent contentIntent = PendingIntent.getActivity(BreakDownloadService.this, notificationId, notificationIntent, 0);
			notification.setLatestEventInfo(BreakDownloadService.this, name, "0%", contentIntent);
			// 放进通知管理器后会立即显示

			nm.notify(notificationId, notification);
			notifications.put(notificationId, notification);
		} else {
			notification = notifications.get(notificationId);
		}
		// Progress is set to 0 only for a new id, so a resumed download keeps its last shown
		// percent.
		if (!download.containsKey(notificationId)) {
			download.put(notificationId, 0);
		}

		// 消息处理程序
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// msg.arg1 carries the download id set by Downloader, while notification, name and
				// localfile are the values captured by this particular call.
				switch (msg.what) {
				// Progress message: the percent is read from download, which Downloader updated
				// just before sending the message.
				case 3:// 根据当前下载情况 更新图标 的百分比数字
					Intent notificationIntent = new Intent(BreakDownloadService.this, MainActivity.class);
					notificationIntent.putExtra("intent_from", "from_notification") ;
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent contentIntent = PendingIntent.getActivity(BreakDownloadService.this, msg.arg1, notificationIntent, 0);

					notification.setLatestEventInfo(BreakDownloadService.this, name + "    正在下载", download.get(msg.arg1) + "%", contentIntent);
					nm.notify(msg.arg1, notification);
					break;
				// Completion message: it launches the installer, turns the notification into a
				// tap-to-install one that clears itself, drops the id and URL from the shared
				// maps, marks the app complete, deletes the resume record and reports completion.
				case 2:// 下载完成 执行下载完毕逻辑

					// 自动执行安装
					File file = new File(localfile);
					Install(file);

					// 更新通知为点击安装
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(localfile)), "application/vnd.android.package-archive");
					PendingIntent contentIntent1 = PendingIntent.getActivity(BreakDownloadService.this, msg.arg1, intent, 0);

					notification.tickerText = name + "    下载完成";
					notification.setLatestEventInfo(BreakDownloadService.this,name + "    下载完成", "点击安装", contentIntent1);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					nm.notify(msg.arg1, notification);
					download.remove(msg.arg1);
					// With both entries gone, a later downNewFile call for this URL creates a new
					// Downloader and starts again from 0%.
					downloaders.remove(apk_url);
					
					//更新下载状态
					if (dbService.updateAppInfos(new Object[] { "compelete", name })) {
						sendRefreshAdaapterBro(BreakDownloadService.this);
					}
					//删除WS_Download库中的下载信息
					dbService.deleteDownloadInfo(apk_url);
					//统计下载完成
					DownCompeleteStatisticsTask task = new DownCompeleteStatisticsTask(msg.arg1 +"");
					task.execute("http://stats.example/game/orderXun.php?method=downloadcomplete");
					break;

				// Pause message: the notification stays ongoing and shows the paused state with
				// the last recorded percent.
				case 5: // 点击暂停按钮 之后的处理

					Intent notificationIntent1 = new Intent(BreakDownloadService.this, MainActivity.class);
					notificationIntent1.putExtra("intent_from", "from_notification") ;
					notificationIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					PendingIntent contentIntent2 = PendingIntent.getActivity(BreakDownloadService.this, msg.arg1, notificationIntent1, 0);
					notification.tickerText = name + "    下载暂停";
					notification.setLatestEventInfo(BreakDownloadService.this, name + "    已暂停", download.get(msg.arg1) + "%", contentIntent2);
					nm.notify(msg.arg1, notification);
					break;
				default:
					break;
				}

			}

		};

		// 如果下载集合内没有此下载项包含 则执行 下载
		Downloader downloader = downloaders.get(apk_url);
		// An existing Downloader keeps the Handler it was created with; the Handler built above is
		// used only when a new Downloader is created here.
		if (downloader == null) {
			downloader = new Downloader(apk_url, localfile, this, mHandler, notificationId, nm);
			downloaders.put(apk_url, downloader);
		}
		// A running download is left alone, so repeated calls start no second thread; a paused,
		// cancelled or failed one is started again and resumes from the bytes already on disk.
		if (!downloader.isdownloading()) {

			downloader.download();
		}

	}

	/**
	 * 根据下载URL取消下载
	 * 
	 * @param apk_url
	 */
	public void cancelDownload(String apk_url) {

		// URLs with no Downloader are ignored. The Downloader stays in downloaders with state
		// CANCEL, so a later downNewFile call reuses it.
		if (downloaders.get(apk_url) != null) {
			downloaders.get(apk_url).cancel(apk_url);
		}

	}

	/**
	 * 根据下载URL暂停下载
	 * 
	 * @param apk_url
	 */
	public void pauseDownload(String apk_url) {

		// This only sets a flag; the download thread notices it after its next read and then sends
		// message 5.
		if (downloaders.get(apk_url) != null) {
			downloaders.get(apk_url).pause();
		}

	}

	/* 广播刷新 */
	private void sendRefreshAdaapterBro(Context context) {
		Intent refreshIntent = new Intent();
		refreshIntent.putExtra("refresh", 1);
		// Receivers registered for this action get the refresh extra set to 1.
		refreshIntent.setAction("android.intent.action.refresh");
		context.sendBroadcast(refreshIntent);
	}

	
	  private   //安装apk 
    void Install(File file) { 
    	// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK. The file
    	// URI together with the APK MIME type lets the package installer handle the intent.
    	Intent intent= new Intent(Intent.ACTION_VIEW);
         intent. setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
         intent.setAction(Intent.ACTION_VIEW); 
         intent.setDataAndType(Uri.fromFile( file), "application/vnd.android.package-archive"); 
         startActivity(intent) ;
}

}
