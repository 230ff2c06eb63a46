/*
 * Holds the action strings that the app's broadcast intents use for list refresh and download
 * progress.
 */
package com.example.wondershare.gamemarket.commonInfos;

/**
 * 存放广播的actionName
 * 
 */
public class BroadCastAction {
	public static final String ACTION_REMIND_ADAPTER_REFRESH = "android.intent.action.refresh";
	public static final String ACTION_GET_DOWNLOAD_PROGRESS="android.intent.action.progress";
}
