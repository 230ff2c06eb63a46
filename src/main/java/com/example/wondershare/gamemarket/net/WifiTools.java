/*
 * Reports whether Wi-Fi or mobile data is connected by asking the system connectivity service
 * about each of the two network types, returning true if either one is connected.
 */
package com.example.wondershare.gamemarket.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * wifi工具类
 */
public class WifiTools {
	
	private static ConnectivityManager manager;
	/**
	 * 判断是否有网络连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnected(Context context) {
		// The service is fetched again on every call and stored in the shared static field.
		manager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobnetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);           
		// 设备不支持某种网络类型时返回null
		return (wifiNetInfo != null && wifiNetInfo.isConnected()) || (mobnetInfo != null && mobnetInfo.isConnected());
	}

}
