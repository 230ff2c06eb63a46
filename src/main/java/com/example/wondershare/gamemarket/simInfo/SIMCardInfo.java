/*
 * Reads device and subscriber identifiers: the device id from the telephony service, the Wi-Fi MAC
 * address without colons, and a carrier name chosen by subscriber id prefix. The telephony service
 * is fetched once in the constructor, while the Wi-Fi service is looked up on each MAC request.
 */
package com.example.wondershare.gamemarket.simInfo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * imsi信息
 */
public class SIMCardInfo {

	private TelephonyManager telephonyManager;
	private Context context;

	/**
	 * 初始化一个上下文对象
	 * 
	 * @param context
	 */
	public SIMCardInfo(Context context) {

		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 获取手机设备号
	 * @return
	 */
	public String getImei() {

		return telephonyManager.getDeviceId();
	}

	/**
	 * 获取mac地址
	 * 
	 * @return mac
	 */
	public String getMacAddress() {
		// An empty string, not null, is returned when Wi-Fi info is unavailable, the address is
		// empty or an exception is thrown. For example, 00:11:22:33:44:55 becomes 001122334455.
		String mac = "";
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
			if (info != null) {
				if (!TextUtils.isEmpty(info.getMacAddress()))
					mac = info.getMacAddress().replace(":", "");
				else
					mac = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}

	/**
	 * 根据imsi前缀（mcc+mnc）判断运营商。 中国移动 46000 46002 中国联通 46001 中国电信 46003
	 */

	public String getProvidersName() {
		// Stays null when the subscriber id is missing or matches none of the listed prefixes.
		String ProvidersName = null;
		// 返回唯一的用户ID;就是这张卡的编号
		String IMSI = telephonyManager.getSubscriberId();
		if (IMSI != null) {
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				ProvidersName = "中国移动";
			} else if (IMSI.startsWith("46001")) {
				ProvidersName = "中国联通";
			} else if (IMSI.startsWith("46003")) {
				ProvidersName = "中国电信";
			}
		}
		return ProvidersName;
	}

}
