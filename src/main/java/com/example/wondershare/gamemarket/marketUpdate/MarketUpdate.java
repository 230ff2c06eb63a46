/*
 * Checks a server for a newer version of this app, then downloads and installs it. update() must
 * run first, because it creates the progress dialog and notification manager that both async tasks
 * use, and then starts MyUpdateTask. That task parses the server's "dataList" JSON into UpdateInfo
 * and compares its versioncode with the installed versionCode. If the server version is newer, the
 * user sees an update dialog. Confirming starts MyDownloadApkTask, which streams the APK to
 * external storage and posts percentages to a UI-thread Handler. The Handler updates one ongoing
 * notification and opens the installer at 100%.
 */
package com.example.wondershare.gamemarket.marketUpdate;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.entity.UpdateInfo;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketUpdate {
	
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * The same id is used for every notify and cancel, so each progress update replaces the one
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 0x1001;
	private Notification notification = null;				// 通知
	private NotificationManager manager = null;				// 通知管理
	/**
	 * "from_menu" means the user asked for the check: a progress dialog is shown, and an "already
	 * latest" dialog appears when there is no update. Any other value checks silently and speaks
	 * only when a newer version exists.
	 */
	private String updateTag;				// 检查更新的来源
	public MarketUpdate(Context context,String updateTag){
		this.context = context;
		this.updateTag = updateTag;
	}
	
	
	private class MyUpdateTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urlpath) {
			String stringData = GetStringData.getStringData(urlpath[0], null);
			return stringData;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(updateTag.equals("from_menu")){
				// The dialog is dismissed before the result is examined, so it closes even when
				// the request returned null.
				progressDialog.dismiss();
			}
			if(result != null){
				UpdateInfo updateInfo = pullJsonData(result);
				if(updateInfo == null)
					return;
				int versionCode = getVersion();
				String versioncode = updateInfo.getVersioncode();
				if(updateTag.equals("from_menu")){
					// Example: if the server sends "12" and the installed versionCode is 11, the
					// update dialog opens; if both are 12, the menu path shows the "already
					// latest" dialog.
					if(Integer.parseInt(versioncode)>versionCode)
						showUpdateDialog(updateInfo);
					else
						showNoUpdateDialog();
				}else{
					if(Integer.parseInt(versioncode)>versionCode)
						showUpdateDialog(updateInfo);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(updateTag.equals("from_menu")){
				progressDialog.show();
			}
		}
	}
	
	//	异步下载任务
	private class MyDownloadApkTask extends AsyncTask<String, Integer, Void>{
		
		private Handler handler;
		/**
		 * The Handler is created on the UI thread in showUpdateDialog, so the progress messages
		 * sent from doInBackground are handled there.
		 */
		public MyDownloadApkTask(Handler handler){
			this.handler = handler;
		}
		
		@Override
		protected Void doInBackground(String... urlpath) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlpath[0]);
			InputStream is = null;
			try {
				// 获取路径，如果路径不存在，则创建路径
				File root = Environment.getExternalStorageDirectory();
				File sdcardDir = new File(root,"/WonderShare/gamemarket/");
				if (!sdcardDir.exists() && !sdcardDir.isDirectory()) {
					sdcardDir.mkdir();
				}
				// 生成的文件的路径
				File file = new File(SDcardTools.getInstance().getLocalFile(urlpath[0]));
				if (file != null && !file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				// 获取响应消息
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// If the status is not 200, nothing is written and no progress is sent, so
				// onPostExecute removes the notification and the installer is never opened.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					is = httpResponse.getEntity().getContent();
	                long total = httpResponse.getEntity().getContentLength();
	                byte[] buffer = new byte[1024];
	                int len = 0;
	                int loadLen = 0;
	                while ((len = is.read(buffer)) != -1) {
	                	fos.write(buffer,0,len);
	                	loadLen = loadLen + len;
	                	
	                	// 通知下载进度
	                	Message message = handler.obtainMessage();
	                	// Example: if total is 2048 and 1024 bytes are loaded, percent is
	                	// (1024/2048)*100 = 50. A progress message is sent for each buffer read of
	                	// up to 1024 bytes. Percent reaches 100 only when the loaded length equals
	                	// the content length.
	                	int percent = (int)((loadLen/(float)total)*100);
	                	message.arg1 = percent;
	                	handler.sendMessage(message);
	                }
				}
			} catch (Exception e) {
				// Any failure is only printed, and the task still finishes normally, so
				// onPostExecute still runs.
				e.printStackTrace();
			}finally{
				if (is != null) {
					try {is.close();} catch (Exception e2) {}
	            }	
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress notification is removed whether the download succeeded or not.
			manager.cancel(NOTIFICATION_ID);
		}
		
	}
	
	
	
	private void Instanll(File file) {
		// Opens the system package installer for the given APK. The NEW_TASK flag is needed
		// because the context may not be an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	/**
	 * 解析json数据
	 */
	private UpdateInfo pullJsonData(String result) {
		UpdateInfo updateInfo = null;
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The update details sit under the "dataList" key, and Gson maps them onto UpdateInfo.
			// A JSONException leaves the result null.
			String dataList = jsonObject.getString("dataList");
			
			Gson gson = new Gson();
			updateInfo = gson.fromJson(dataList, UpdateInfo.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return updateInfo;
	}
	
	/**
	 * 已经是最新版本
	 */
	private void showNoUpdateDialog(){
		AlertDialog.Builder builder = new Builder(context);
        builder.setTitle("提示");
        builder.setMessage("已是最新版本！");
        builder.setPositiveButton("确认", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * 弹出发现新版本对话框
	 */
	private void showUpdateDialog(final UpdateInfo updateInfo){
		AlertDialog.Builder builder = new Builder(context);
        builder.setTitle("发现新版本");
        builder.setMessage(updateInfo.getDescription());
        // The dialog cannot be dismissed with back, so the user has to pick update or not now.
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	notification = new Notification();
    			// The ongoing and no-clear flags keep the user from swiping the notification away
    			// while the download runs.
    			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    			notification.icon = R.drawable.ic_feikan;
    			notification.when = System.currentTimeMillis();
    			notification.defaults = Notification.DEFAULT_LIGHTS;
    			notification.tickerText = "应用中心更新";
    			
    			notification.setLatestEventInfo(context, "应用中心", "0%", null);
    			
    			manager.notify(NOTIFICATION_ID,notification);
    			
    			Handler	handler	= new Handler(){
    				
    				@Override
    				public void handleMessage(Message msg) {
    					if(msg != null){
    						int percent = msg.arg1;
    						notification.setLatestEventInfo(context, "应用中心    正在下载", percent+"%", null);
    						manager.notify(NOTIFICATION_ID,notification);
    						// The install is started from the 100% message rather than from
    						// onPostExecute.
    						if(percent==100){
    							manager.cancel(NOTIFICATION_ID);
    							Instanll(new File(SDcardTools.getInstance().getLocalFile(updateInfo.getApkurl())));
    						}
    					}
    				};
    			};
    			
    			MyDownloadApkTask downloadApkTask = new MyDownloadApkTask(handler);
    			downloadApkTask.execute(updateInfo.getApkurl());
            }
        });

        // Declining does nothing except close the dialog.
        builder.setNegativeButton("暂不更新", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
     * 检查更新接口
     */
    public void update() {
    	// The progress dialog and manager must exist before the task runs, since onPreExecute,
    	// onPostExecute and the download path all use them.
    	progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在检查新版本");
		progressDialog.setCancelable(false);
		
		manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		
		MyUpdateTask getUpdateXmlTask = new MyUpdateTask();
		getUpdateXmlTask.execute("http://market.example/game/orderXun.php?method=updategames");
    }

    /**
     * 获取版本号
     */
    public int getVersion() {
        int version = 0;
        try {
            // If the lookup fails, 0 is returned, so any server versioncode above 0 counts as
            // newer.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
	
}
