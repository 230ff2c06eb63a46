/*
 * Builds and sends app-wide broadcasts through a Context: login and logoff, title changes,
 * main-tab switches, drawer open and close, data refresh and app switching. Receivers match on the
 * action string and read extras keyed by the constants here. CHANGE_MAIN_TAB carries a TAB_ index,
 * CHANGE_MAIN_TITLE carries an int title, and the REFRESH_ names are extra keys on the shared
 * refreshData action. Several senders pick their action by comparing currentName with the app_name
 * or market_name string resources.
 */
package com.example.wondershare.utils;

import android.content.Context;
import android.content.Intent;

import com.example.wondershare.R;

public class BroadcastUtils {
	// 首页tab
	public final static int TAB_HEAL = 0;// 治愈
	public final static int TAB_PK = 1;// PK
	public final static int TAB_FIND = 2;// 发现
	public final static int TAB_ME = 3;// 我
	
	// 切换tab与标题的参数名
	public final static String CHANGE_MAIN_TAB = "change_main_tab";
	/**
	 * Used only by the int overload of sendChangeTitleBroadcast; the String overload puts its
	 * title under the plain "title" key instead.
	 */
	public final static String CHANGE_MAIN_TITLE = "change_main_title";
	
	// 刷新
	public final static String REFRESH_HEAL_ITEM = "refresh_heal_item";
	/**
	 * These are extra names rather than actions. Every refresh goes out under
	 * android.intent.action.refreshData, and the target is told apart by which key the intent
	 * carries.
	 */
	public final static String REFRESH_PK_ITEM = "refresh_pk_item";
	public final static String REFRESH_ATTEND_ITEM = "refresh_attend_item";
	public final static String REFRESH_ATTEND_LIST = "refresh_attend_list";
	public final static String REFRESH_MINE = "refresh_mine";
	
	public static final String MY_PUBLISH = "0";// 我的发布
	public static final String MY_VOMIT = "1";// 我的吐槽
	public static final String MY_ARENA = "2";// 我的擂台
	public static final String MY_VOTE = "3";// 我的发起
	public static final String MY_COMMENT = "4";// 我的评论
	
	/**
	 * One Intent is sent twice, with its action switched between the sends, so both the Wupin and
	 * GameMarket actions go out with login=true.
	 */
	public static void sendLoginBroadcast(Context context) {// 发送登录广播
		Intent intent = new Intent();
		intent.setAction("android.intent.action.weiboLoginWupin");
		intent.putExtra("login", true);
		context.sendBroadcast(intent);
		
		intent.setAction("android.intent.action.weiboLoginGameMarket");
		context.sendBroadcast(intent);
	}

	public static void sendLogoffBroadcast(String currentName, Context context) {// 发送注销广播
		Intent intent = new Intent();
		// If currentName matches neither resource, the intent is still sent, but with no action
		// set; the same holds in the senders below that branch on currentName.
		if (currentName.equals(context.getString(R.string.app_name))) {
			intent.setAction("android.intent.action.weiboLoginWupin");
		} else if (currentName.equals(context.getString(R.string.market_name))) {
			intent.setAction("android.intent.action.weiboLoginGameMarket");
		}
		intent.putExtra("logoff", true);
		context.sendBroadcast(intent);
	}

	public static void sendChangeTitleBroadcast(String title, String currentName, Context context) {// 发送自定义标题
		Intent intent = new Intent();
		if (currentName.equals(context.getString(R.string.app_name))) {
			intent.setAction("android.intent.action.wupinTitleChange");
		} else if (currentName.equals(context.getString(R.string.market_name))) {
			intent.setAction("android.intent.action.marketTitleChange");
		}
		intent.putExtra("title", title);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Chooses the action the same way as the String overload, but the int title travels under
	 * CHANGE_MAIN_TITLE.
	 */
	public static void sendChangeTitleBroadcast(int title, String currentName, Context context) {// 发送自定义标题
		Intent intent = new Intent();
		if (currentName.equals(context.getString(R.string.app_name))) {
			intent.setAction("android.intent.action.wupinTitleChange");
		} else if (currentName.equals(context.getString(R.string.market_name))) {
			intent.setAction("android.intent.action.marketTitleChange");
		}
		intent.putExtra(CHANGE_MAIN_TITLE, title);
		context.sendBroadcast(intent);
	}
	
	public static void sendChangeMainTabBroadcast(Context context, int tab) {
		// A negative tab sends nothing.
		if (tab >= 0) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.changeMainTab");
			intent.putExtra(CHANGE_MAIN_TAB, tab);
			context.sendBroadcast(intent);
		}
	}

	public static void sendOpenDrawerBroadcast(Context context) {// 发送打开抽屉广播
		Intent intent = new Intent();
		intent.setAction("android.intent.action.openDrawer");
		context.sendBroadcast(intent);
	}

	public static void sendCloseDrawerBroadcast(Context context) {// 发送关闭抽屉广播
		Intent intent = new Intent();
		intent.setAction("android.intent.action.closeDrawer");
		context.sendBroadcast(intent);
	}
	
	public static void sendRefreshBroadcast(Context context, String action) {// 发送刷新广播
		Intent intent = new Intent();
		intent.setAction("android.intent.action.refreshData");
		// The action argument becomes an extra key set to true, such as REFRESH_MINE, not the
		// intent action.
		intent.putExtra(action, true);
		context.sendBroadcast(intent);
	}
	
	public static void sendRefreshBroadcast(Context context, String action, String bdId) {// 发送刷新广播
		// A null or empty id sends nothing; otherwise the id string is the extra's value under the
		// given key.
		if (bdId != null && !bdId.equals("")) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshData");
			intent.putExtra(action, bdId);
			context.sendBroadcast(intent);
		}
	}
	
	public static void sendChangeAppBroadcast(String currentName, Context context) {// 发送切换应用广播
		Intent intent = new Intent();
		if (currentName.equals(context.getString(R.string.app_name))) {
			intent.setAction("android.intent.action.changeToWupin");
		} else if (currentName.equals(context.getString(R.string.market_name))) {
			intent.setAction("android.intent.action.changeToGameMarket");
		}
		// currentName travels as an extra as well as choosing the action.
		intent.putExtra("currentName", currentName);
		context.sendBroadcast(intent);
	}
}
