/*
 * Handles clicks on one app's download button, using the text of the state label as the button's
 * current state: 下载 starts a download, 重试 restarts it, 取消 cancels it, 打开 launches the installed
 * app, and 安装 opens the downloaded package in the system installer. Starting a download does three
 * things in order: it writes the app's row to the database with status "loading" and the local
 * file path, asks BreakDownloadService to fetch the file, and reports the download to a statistics
 * URL. This class itself only switches the label between 下载 and 取消, so each click sets up which
 * branch the next click takes.
 */
package com.example.wondershare.gamemarket.listener;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.downStatistics.DownStatisticsTask;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.net.WifiTools;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;

import java.io.File;

// 下载按钮的监听器
public class DownloadButtonListener implements View.OnClickListener{

	private App apk;				// 应用实体
	private TextView tv_state;		// 状态文本
	private ImageView iv_state;			// 图片
	private Context context;
	private DbService dbService;	// 数据库服务
	private BreakDownloadService downloadService;		// 下载服务
	/**
	 * Passed to DownStatisticsTask as the source of the download when the download is reported.
	 */
	private String location;
	/**
	 * Recomputed from the app's address on each new download and stored in the database row.
	 */
	private String localfile;
	public DownloadButtonListener(int index,App apk,ImageView iv_state,TextView tv_state,
			Context context,DbService dbService,BreakDownloadService downloadService,String location){
		
		this.apk = apk;
		this.iv_state = iv_state;
		this.tv_state = tv_state;
		this.context = context;
		this.dbService = dbService;
		this.downloadService = downloadService;
		this.location = location;
	}
	
	@Override
	public void onClick(View view) {
		if(tv_state.getText().equals("下载")){
			// 判断网络是否已经打开
			if(WifiTools.isConnected(context)){
				// 获取正在下载的任务数量
				int count = dbService.queryDownloading().size();
				// 判断当前正在下载的任务数量是否不超过3
				if(count<=3){
					// The label and icon switch first, so a second click on this button takes the
					// cancel branch.
					tv_state.setText("取消");
					iv_state.setImageResource(R.drawable.btn_cancel);
					
					String urlpath = apk.getAddress();
					// The path is derived from the download URL, and the install branch derives it
					// the same way, so both point at the same file.
					localfile = SDcardTools.getInstance().getLocalFile(urlpath);
					
					// 将应用信息写入数据库
					dbService.insertAppInfos(new Object[]{apk.getPackagename().toString(),apk.getId().toString(),apk.getName().toString(),
							apk.getIcon().toString(),apk.getDownload().toString(),apk.getSize().toString(),apk.getAddress().toString(),"loading",localfile});
					
					//下载文件
					String downloadPath = apk.getAddress();
					// When no service is given, the database row is still written and the download
					// is still reported, but no file transfer starts.
					if(downloadService != null){
						downloadService.downNewFile(downloadPath, apk.getId(), apk.getName());
					}
					//统计下载情况
					
					new DownStatisticsTask(apk.getId(), location, "-1").execute("http://market.example/game/orderXun.php?method=download");
				}else if (count>3){
					// The duration value 1 is Toast.LENGTH_LONG.
					Toast.makeText(context, "当前下载任务过多，请稍后再试",1).show();
				}
				
			}
		}else if(tv_state.getText().equals("重试")){
			// 判断网络是否打开
			if(WifiTools.isConnected(context)){
				// Retry sets the row, matched by app name, back to "loading", then pauses and
				// restarts the transfer for the same address.
				tv_state.setText("取消");
				iv_state.setImageResource(R.drawable.btn_cancel);
				// 改变数据库的信息
				dbService.updateAppInfos(new Object[]{"loading",apk.getName()});
				// 下载服务重试
				downloadService.pauseDownload(apk.getAddress());
				downloadService.downNewFile(apk.getAddress(), apk.getId(), apk.getName());
			}
		}else if(tv_state.getText().equals("取消")){
			// Cancelling only resets the button and stops the transfer; the database row is left
			// as it is.
			tv_state.setText("下载");
			iv_state.setImageResource(R.drawable.btn_download);
			// 取消下载
			if(downloadService!=null)
				downloadService.cancelDownload(apk.getAddress());
		}else if(tv_state.getText().equals("打开")){
			PackageManager pm = context.getPackageManager();
			String packageName = apk.getPackagename();
			
			Intent intent = new Intent();
			if (packageName!=null && !"".equals(packageName)) {
				// getLaunchIntentForPackage returns null when the package is not installed or has
				// no launcher activity, and then the click does nothing.
				intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					context.startActivity(intent);
				}
			}
			
		}else if(tv_state.getText().equals("安装")){
			File file = new File(SDcardTools.getInstance().getLocalFile(apk.getAddress()));
			if(file!=null){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// FLAG_ACTIVITY_NEW_TASK lets the installer start even when the context is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
				context.startActivity(intent);
			}
		}
	}
}
