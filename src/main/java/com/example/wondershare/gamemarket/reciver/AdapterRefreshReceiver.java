/*
 * Reacts to the app's custom refresh broadcast by refreshing whichever list adapter it was built
 * with. Two adapter kinds reload through their own updateData method. The installing-list adapter
 * is instead cleared and refilled from rows read through the database service, with each row map
 * converted into an App_downLoading entity. Other broadcast actions and other adapter types are
 * ignored.
 */
package com.example.wondershare.gamemarket.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Adapter;

import com.example.wondershare.gamemarket.activity.admin.F_loading;
import com.example.wondershare.gamemarket.adapter.ListViewAdapter;
import com.example.wondershare.gamemarket.adapter.ListViewAdapterForRanking;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.entity.App_downLoading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 广播接收器 刷新adapter
 */
public class AdapterRefreshReceiver extends BroadcastReceiver {

	private Adapter adapter;
	private DbService dbService;

	/**
	 * The database service is used only on the installing-list adapter path, so the other adapter
	 * kinds never touch it.
	 */
	public AdapterRefreshReceiver(DbService dbService, Adapter adapter) {

		this.adapter = adapter;
		this.dbService = dbService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		//让P_download下载状态更新
		if (intent.getAction().equals("android.intent.action.refresh")) {

			if (adapter instanceof ListViewAdapter) {

				((ListViewAdapter) adapter).updateData();
			} else if (adapter instanceof ListViewAdapterForRanking) {

				((ListViewAdapterForRanking) adapter).updateData();
			} else if (adapter instanceof F_loading.InstallaAdapter) {

				// Rows are read before the adapter is cleared, so the adapter is emptied and
				// refilled in one step and then notified so the list redraws.
				List<App_downLoading> list = this.queryDataFromDb();

				((F_loading.InstallaAdapter) adapter).clearData();
				((F_loading.InstallaAdapter) adapter).bindData(list);
				((F_loading.InstallaAdapter) adapter).notifyDataSetChanged();
				((F_loading.InstallaAdapter) adapter).notifyDataSetChanged();
			}

		}
	}

	/**
	 * 从数据库中查询所有安装的数据信息
	 * 
	 * @return
	 */
	private List<App_downLoading> queryDataFromDb() {

		// 从数据库中获取所有下载的应用程序的信息
		List<Map<String, String>> data_in_db = null;
		List<App_downLoading> list_tmp = null;

		list_tmp = new ArrayList<App_downLoading>();
		data_in_db = dbService.queryMuitlAppInfos();

		// 解析map
		for (Map<String, String> map_tmp : data_in_db) {

			App_downLoading app_data_tmp = new App_downLoading();

			app_data_tmp.setPos(map_tmp.get("pos"));
			app_data_tmp.setId(map_tmp.get("id"));
			app_data_tmp.setName(map_tmp.get("name"));
			app_data_tmp.setIcon_url(map_tmp.get("icon_url"));
			app_data_tmp.setCount(map_tmp.get("count"));
			app_data_tmp.setSize(map_tmp.get("size"));
			app_data_tmp.setApk_url(map_tmp.get("apk_url"));
			app_data_tmp.setState(map_tmp.get("state"));
			app_data_tmp.setLocalfile(map_tmp.get("localfile"));
			app_data_tmp.setPackagename(map_tmp.get("packagename"));

			list_tmp.add(app_data_tmp);
		}
		return list_tmp;
	}
}
