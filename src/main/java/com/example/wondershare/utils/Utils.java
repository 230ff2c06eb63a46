/*
 * A mixed set of app helpers, reached through a lazily created instance or statically: device
 * info, popups, list paging, a vote request, view sizing, text checks and server-time arithmetic.
 * The time helpers share one pattern and turn an unreadable time into 0, which shows up as a -1
 * difference or an epoch-based result. Server time is tracked by pairing a server timestamp with
 * the local time it was received, so getCurrentNetTime can advance it later.
 */
package com.example.wondershare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.example.wondershare.db.DBString;
import com.example.wondershare.gamemarket.net.WifiTools;
import com.example.wondershare.gamemarket.simInfo.SIMCardInfo;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.view.SharePopupView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共工具类. Server times (SystemTime, aendtime) are "yyyy-MM-dd HH:mm:ss" strings; post and comment
 * times are milliseconds.
 */
public class Utils {
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static Utils utils;

	public static Utils getInstance() {
		if (utils == null) {
			utils = new Utils();
		}
		return utils;
	}

	/**
	 * The prefs TaskCore caches replies in.
	 */
	public SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(DBString.SP_NAME, Context.MODE_PRIVATE);
	}

	public boolean isNetworkConnected(Context context) {
		return WifiTools.isConnected(context);
	}

	public String getPhoneIMEI(Context context) {
		return new SIMCardInfo(context).getImei();
	}

	public float getPhoneWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public float getPhoneHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Shows the popup over the bottom of the anchor; the share popup first refreshes its logos.
	 */
	public void showPopupWindow(Activity activity, PopupWindow window, View anchor) {
		if (window instanceof SharePopupView) {
			((SharePopupView) window).refreshData();
		}
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		if (window instanceof SharePopupView) {
			((SharePopupView) window).startAnimation();
		}
	}

	/**
	 * Action 0 (pull-down) puts the newer page before the rows held, any other action appends it.
	 */
	public <T> List<T> appendListData(List<T> current, List<T> page, int action) {
		// A null current returns the page list itself, not a copy; otherwise a new list is built.
		if (current == null) {
			return page;
		}
		List<T> list = new ArrayList<T>();
		if (page != null) {
			list.addAll(page);
		}
		// With page [c] and current [a, b], action 0 gives [c, a, b] and any other action gives
		// [a, b, c].
		list.addAll(action == 0 ? list.size() : 0, current);
		return list;
	}

	/**
	 * 向服务器发送赞(2)或踩(3)记录
	 */
	public void postCollectTask(String pid, Context context, int flag) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("ino", 9);
		jo.put("uid", Util.uid);
		jo.put("imei", getPhoneIMEI(context));
		jo.put("pid", pid);
		jo.put("flag", flag);
		// The record is wrapped as json={"data":[record]} and sent through TaskCore with an empty
		// listener, so the reply is ignored.
		JSONArray ja = new JSONArray();
		ja.put(jo);
		TaskCore.getInstance(context).golfTask(new TaskListener() {
			@Override
			public void onFinish_Task(BasicAnalytic analytic) {
			}
		}, "json={\"data\":" + ja.toString() + "}", getSharedPreferences(context), "1", true);
	}

	public String getFilePath() {
		return Util.getInstance().getExtPath();
	}

	public void hideSoftInputMethod(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void loadWebFromBrowser(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this start from a context that isn't an Activity, such as the application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Sizes the view to the screen width at the picture's aspect ratio.
	 */
	public void setWidgetHeight(int picWidth, int picHeight, View view, Context context) {
		setImgeViewHeight(view, (int) getPhoneWidth(context), picWidth, picHeight);
	}

	public static void setImgeViewHeight(View view, int width, int picWidth, int picHeight) {
		// A zero width would divide by zero; any non-positive width leaves the view as it is.
		if (picWidth <= 0) {
			return;
		}
		// Expects the view to have layout params already, as a view inside a parent does.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The long product avoids int overflow; e.g. width 1080 with a 640x360 picture gives
		// 388800 / 640 = 607.
		lp.height = (int) ((long) width * picHeight / picWidth);
		view.setLayoutParams(lp);
	}

	/**
	 * Free bytes on the external storage, at most Integer.MAX_VALUE (the caller casts to int).
	 */
	public static long getSDFreeSize() {
		if (!Util.getInstance().hasSDCard()) {
			return 0;
		}
		return Math.min(Environment.getExternalStorageDirectory().getUsableSpace(), Integer.MAX_VALUE);
	}

	/**
	 * True when the text holds characters the server can't store: emoji and other characters outside
	 * the basic plane, or control characters other than line breaks and tabs.
	 */
	public static boolean isContainedOtherChar(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each half of a surrogate pair is a surrogate, so any character beyond the basic
			// plane is caught at its first half; an empty string gives false.
			if (Character.isSurrogate(c)
					|| (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t')) {
				return true;
			}
		}
		return false;
	}

	private static SimpleDateFormat timeFormat() {
		// Makes a new instance each time because SimpleDateFormat keeps mutable state and can't be
		// shared between threads.
		return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
	}

	private static long parseTime(String time) {
		try {
			return timeFormat().parse(time).getTime();
		} catch (ParseException e) {
			// 0 marks an unreadable time; callers treat it as a failure or count from the epoch.
			return 0;
		}
	}

	/**
	 * Milliseconds from now until end; negative once ended, or when a time can't be read.
	 */
	public static long calculateTimeDifference(String now, String end) {
		long n = parseTime(now);
		long e = parseTime(end);
		if (n == 0 || e == 0) {
			return -1;
		}
		return e - n;
	}

	/**
	 * "days,HH,mm,ss", e.g. "1,02,03,04".
	 */
	public static String getTimeDifference(long ms) {
		long s = ms / 1000;
		// The day field isn't padded and can run past one digit; e.g. 100 days gives
		// "100,00,00,00".
		return String.format(Locale.US, "%d,%02d,%02d,%02d", s / 86400, s % 86400 / 3600,
				s % 3600 / 60, s % 60);
	}

	public static String getPlusOneTime(String time) {
		// An unreadable time becomes one second after the epoch.
		return timeFormat().format(new Date(parseTime(time) + 1000));
	}

	public static String getCurrentTime() {
		return timeFormat().format(new Date());
	}

	/**
	 * The server time now: systemTime, read at localTime, plus the local time passed since.
	 */
	public static String getCurrentNetTime(String localTime, String systemTime) {
		// E.g. server time 10:00:00 received at local 09:58:00, with the clock now at 09:59:30,
		// gives 10:01:30.
		long passed = System.currentTimeMillis() - parseTime(localTime);
		return timeFormat().format(new Date(parseTime(systemTime) + passed));
	}

	/**
	 * 刚刚, N分钟前, N小时前 within a day, else "MM-dd HH:mm" (this year) or "yyyy-MM-dd".
	 */
	public static String mills2SimpleTime(long ms) {
		// Counts are rounded down by integer division: 119 seconds ago gives 1分钟前 and 150 minutes
		// ago gives 2小时前; a time in the future gives 刚刚.
		long passed = System.currentTimeMillis() - ms;
		if (passed < 60 * 1000L) {
			return "刚刚";
		} else if (passed < 3600 * 1000L) {
			return passed / 60000 + "分钟前";
		} else if (passed < 24 * 3600 * 1000L) {
			return passed / 3600000 + "小时前";
		}
		String year = new SimpleDateFormat("yyyy", Locale.CHINA).format(new Date());
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
		// substring(5) drops the "yyyy-" prefix, and substring(0, 10) keeps just the date.
		return date.startsWith(year) ? date.substring(5) : date.substring(0, 10);
	}
}
