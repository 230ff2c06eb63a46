/*
 * Static helpers for reading the installed version and manifest meta-data, checking whether a
 * package is installed, and updating the app from inside it. updateApk compares a server version
 * string with the installed versionName through isNeededUpdate. If the server version is newer, it
 * shows a dialog whose confirm button starts DownloadApkService with the download path, unless the
 * shared Util.isUpdating flag is already set. installApk then hands a downloaded APK file to the
 * system installer.
 */
package com.example.wondershare.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;

import com.example.wondershare.R;
import com.example.wondershare.service.DownloadApkService;

import java.io.File;

public class AppUtils {
	/**
	 * Returns an empty string if the package lookup fails, which isNeededUpdate then splits as a
	 * one-part version.
	 */
	public static String getVersion(Context context) {// 获取版本号
		String version = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public static String getMetaData(Context context, String name) {// 获取meta-data值
		String value = "";
	    String pkgName = context.getPackageName();
	    PackageManager pm = context.getPackageManager();
	    try {
	      ApplicationInfo info = pm.getApplicationInfo(pkgName, 128);
	      if (info != null) {
	    	  Bundle metaData = info.metaData;
	    	  if (metaData != null){
	    		  // Bundle.get returns null for an absent name, so toString would throw there;
	    		  // only NameNotFoundException is caught.
	    		  value = metaData.get(name).toString();
	    	  }
	      }
	    } catch (NameNotFoundException e) {
	    	value = "";
	    } 
	    return value;
	}

	public static boolean isApkInstalled(Context context, String packageName) {// 检测是否安装某程序
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// pi stays null only when the lookup threw, so a missing package reads as not installed.
		if (pi == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * url holds the new version string, shown in the title and compared by isNeededUpdate, while
	 * path is the download location handed to the service.
	 */
	public static void updateApk(String url, String market, String content, final Context context, final String path) {// 应用内更新
		boolean result = isNeededUpdate(url, context);
		if (result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("发现新版本 " + url);

			// Drops the last character of content, then splits on the full-width comma into
			// numbered lines. For example, "修复问题，优化界面。" gives "1. 修复问题" and "2. 优化界面". An empty
			// content makes substring throw.
			String temp = content.substring(0, content.length() - 1);
			String[] strArrays = temp.split("，");// 拆分字符为"，"
			String msg = "\n";
			for (int i = 0; i < strArrays.length; i++) {
				msg += (i + 1) + ". " + strArrays[i] + "\n";
			}
			builder.setMessage(msg);

			builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The flag is set once the service is started, so another tap while it is set
					// starts nothing.
					if (!Util.isUpdating) {
						Intent intent = new Intent(context, DownloadApkService.class);
						intent.putExtra("title", "【" + context.getString(R.string.app_name) + "】版本更新中...");
						intent.putExtra("url", path);
						context.startService(intent);
						Util.isUpdating = true;
					}
				}
			});

			builder.setNegativeButton("稍后再说", null);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Compares dotted versions by turning each into one number. The installed version gets ".0"
	 * parts until it has as many parts as the new one. Each pair of parts is then left-padded with
	 * zeros to equal length, and the parts are concatenated and parsed. For example, "1.10.2"
	 * against "1.9" compares 1102 with 1090 and returns true. Non-digit parts, or a result beyond
	 * int range, make parseInt throw.
	 */
	public static boolean isNeededUpdate(String url, Context context) {// 判断是否需要更新
		boolean result = false;
		String[] newArrays = url.split("\\.");
		String version = getVersion(context);
		String[] oldArrays = version.split("\\.");

		int temp = newArrays.length - oldArrays.length;
		if (temp > 0) {
			for (int i = 0; i < temp; i++) {
				version += ".0";
			}
		}
		oldArrays = version.split("\\.");// oldArrays长度变了

		String newVersion = "";
		String oldVersion = "";
		// Only the new version's part count is walked, so extra trailing parts of the installed
		// version are ignored: "2.0" against "1.9.9" compares 20 with 19.
		for (int i = 0; i < newArrays.length; i++) {
			temp = newArrays[i].length() - oldArrays[i].length();
			String temp2 = "";
			for (int j = 0; j < Math.abs(temp); j++) {
				temp2 += "0";
			}
			if (temp > 0) {
				oldArrays[i] = temp2 + oldArrays[i];
			} else {
				newArrays[i] = temp2 + newArrays[i];
			}
			newVersion += newArrays[i];
			oldVersion += oldArrays[i];
		}

		int newNum = Integer.parseInt(newVersion);
		int oldNum = Integer.parseInt(oldVersion);
		if (newNum > oldNum) {
			result = true;
		}

		return result;
	}

	public static void installApk(Context context, String path) {// 安装应用调用方法
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets this start from a non-Activity context such as a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
