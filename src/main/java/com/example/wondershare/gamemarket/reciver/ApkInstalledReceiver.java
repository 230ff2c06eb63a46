/*
 * Handles package-install broadcasts by passing the new package's name to a background task. That
 * task looks up the stored download row by package name, deletes the downloaded apk file, and
 * turns the download's existing notification into a tap-to-open one that launches the new app.
 * Back on the main thread, it deletes the row when one was found and always broadcasts the refresh
 * action that AdapterRefreshReceiver listens for. Package-removed broadcasts are matched but do
 * nothing.
 */
package com.example.wondershare.gamemarket.reciver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;

import java.io.File;
import java.util.Map;

/**
 * apk安装完成接受器
 * 
 * 当安装完成后，自动删除安装文件，并在通知栏显示启动的消息 并更新p_download界面
 */
public class ApkInstalledReceiver extends BroadcastReceiver {

	private DbService dbService;
	private NotificationManager nm;

	/**
	 * The database service and notification manager are created once here, so every broadcast and
	 * every task started by this receiver instance shares them.
	 */
	public ApkInstalledReceiver(Context context) {
		super();

		dbService = new DbServiceImp(context);
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {//安装包添加

			// 1、删除本地文件 2、更新数据库
			Uri uri = intent.getData();
			String packName = uri.toString();

			// Package-added data has the form package:<name>, so stripping the scheme leaves the
			// bare name, e.g. package:com.foo.game becomes com.foo.game.
			packName = packName.replace("package:", "");

			if (packName != null && !"".equals(packName)) {
				new MyCancelTask(context, packName).execute(packName);
			}

		}
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {//安装包移除

		}
	}

	/**
	 * 安装完成后清理安装包、更新通知并刷新界面的任务
	 */
	private class MyCancelTask extends AsyncTask<String, Void, String> {

		private String packageName;
		private Context context;

		public MyCancelTask(Context context, String packageName) {

			this.context = context;
			this.packageName = packageName;
		}

		@Override
		protected String doInBackground(String... params) {

			String id = null;// 返回的是下载id

			// 1、获取数据库的下载id
			Map<String, String> map = dbService.querySimpleByPackagename(new String[] { params[0] });
			// An empty map means no stored download matches this package, so no file is deleted,
			// no notification is sent and null is returned.
			if (map.size() != 0) {

				id = map.get("id");
				String apkurl = map.get("apk_url");
				String name = map.get("name");

				// 2、删除本地安装包文件
				File file = new File(SDcardTools.getInstance().getLocalFile(apkurl));
				if (file != null && file.exists()) {
					file.delete();
				}
				// 3、发送通知
				if (id != null && !"".equals(id)) {

					// The stored download id serves both as the notification id and as the
					// PendingIntent request code, so the download's notification is replaced in
					// place rather than duplicated.
					int id_notify = Integer.parseInt(id);

					PackageManager pm = context.getPackageManager();
					Intent i = new Intent();
					PendingIntent pi = null;
					if (packageName != null && !"".equals(packageName)) {

						i = pm.getLaunchIntentForPackage(packageName);
					}
					pi = PendingIntent.getActivity(context, id_notify, i, 0);
					Notification notification = BreakDownloadService.notifications.get(id_notify);
					if (notification != null) {
						notification.tickerText = name + "    安装完成";
						notification.setLatestEventInfo(context, name + "     安装完成", "点击打开", pi);
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						nm.notify(id_notify, notification);
					}
				}
			}

			// A non-null id tells onPostExecute that a row existed and should be deleted.
			return id;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// 4、删除数据库数据
			if (result != null) {

				dbService.deleteAppInfosByPackage(new Object[] { packageName });
			}

			// 5、发送广播消息 让对应的adapter刷新
			sendRefreshAdaapterBro(context);

		}

	}

	/**
	 * 发送一个更改状态的广播
	 * 
	 * @param context
	 */
	private void sendRefreshAdaapterBro(Context context) {
		Intent intent = new Intent();
		intent.putExtra("refresh", 2);
		intent.setAction("android.intent.action.refresh");
		context.sendBroadcast(intent);
	}
}
