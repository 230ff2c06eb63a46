/*
 * When a broadcast arrives and neither Wi-Fi nor mobile is connected, shows a short toast, marks
 * stored downloads in the loading and paused states for retry, and broadcasts the refresh action
 * so download lists redraw. Broadcasts that arrive while a network is connected do nothing.
 */
package com.example.wondershare.gamemarket.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.net.WifiTools;

/**
 * 网络变化监听器
 */
public class MyNetChangeReceiver extends BroadcastReceiver {

	private DbService dbService;

	public MyNetChangeReceiver(DbService dbService) {

		this.dbService = dbService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (!WifiTools.isConnected(context)) {
			Toast.makeText(context, context.getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
			// Two calls are made so that rows in either of the two listed states are covered.
			dbService.updateAppInfosLoadingToRetry(new Object[] { "retry", "loading"});
			dbService.updateAppInfosLoadingToRetry(new Object[] { "retry", "pause"});

			// 如果没网要让下载对应的adpater刷新
			this.sendRefreshAdaapterBro(context);
		}
	}

	/**
	 * 发送广播消息，刷新p_download
	 * 
	 * @param context
	 */
	private void sendRefreshAdaapterBro(Context context) {
		Intent intent = new Intent();
		intent.putExtra("refresh", 3);
		intent.setAction("android.intent.action.refresh");
		context.sendBroadcast(intent);
	}
}
