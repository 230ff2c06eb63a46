/*
 * Singleton dispatcher that turns a caller's request into an LBK_Task and then, as that task's
 * NetworkListener, turns the raw reply back into BasicAnalytic results for the caller's
 * TaskListener. golfTask registers the listener under its toString() key and counts the replies it
 * still awaits. onFinish_NetWork runs on the UI thread, looks up the listener, parses the reply
 * and lowers the count. Each element of the reply's data array is parsed by a class chosen through
 * TaskUtil, so one reply can fire several onFinish_Task calls.
 */
package com.example.wondershare.operation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.example.wondershare.task.AbstractAnalyticTask;
import com.hs.networkkit.CoreUtil;
import com.hs.networkkit.IMCore;
import com.hs.networkkit.NetworkListener;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskCore implements NetworkListener {
	
	private IMCore imcore = null;
	
	private HashMap<String, TaskListener> map = new HashMap<String, TaskListener>();

	/* 每个监听器尚未返回的请求数 */
	private HashMap<String, Integer> pending = new HashMap<String, Integer>();
	
	/* 存取任务监听器 */
	TaskListener listener = null;

	/* 接口参数 */
	String params = "";

	/* 当前用户id */
	String uid = "";

	/* 缓存用户共享的登录用户信息参数 */
	SharedPreferences sharedPrefs = null;

	
	private static TaskCore instance = null;
	
	/**
	 * 任务调度者，用于调度任务。
	 * 方式与接口类似，也是单例
	 * @param context
	 * @return
	 */
	public static TaskCore getInstance(Context context){
		// Created on the first call with that call's context; contexts passed later are ignored.
		if(instance == null){
			instance = new TaskCore(context);
		}
		
		return instance;
	}
	
	public TaskCore(Context context) {
		imcore = IMCore.getInstance(context);
	}

	public void golfTask(TaskListener listener, String strParams,SharedPreferences sharedPrefs, String uid,boolean isUseNetwork) {
		map.put(listener.toString(), listener);
		Integer count = pending.get(listener.toString());
		// Counts outstanding replies per key: two calls with the same listener give 2, and only
		// the second reply removes the listener from map.
		pending.put(listener.toString(), count == null ? 1 : count + 1);
		this.listener = listener;
		// These fields are overwritten on every call, so Resultanalytic uses the uid and params of
		// the latest request, not necessarily those of the reply it is parsing.
		this.params = strParams;
		this.uid = uid;
		this.sharedPrefs = sharedPrefs;

		LBK_Task task = new LBK_Task(this, imcore, strParams, sharedPrefs, uid, isUseNetwork,listener.toString());
		imcore.put(null, task.getClass().getName(), 3, task, true);
	}
	
	/**
	 * 解析返回来的数据
	 * 
	 * @param result
	 *            返回来的数据
	 * @param listener
	 *            任务调度监听器
	 * @throws Exception
	 */
	private void Resultanalytic(String result, TaskListener listener)throws Exception {
		//建立基础模块
		BasicAnalytic bas = new BasicAnalytic();
		JSONObject obj = new JSONObject(result);
		int code = obj.getInt(ITaskConfig.CODE);
		// getInt and getString throw if c or msg is missing; the exception reaches
		// onFinish_NetWork, which sends a failure result.
		String msg = obj.getString(ITaskConfig.MESSAGE);
		/* 返回StatusCode Ok */
		if (code == ITaskConfig.STATUS_CODE_OK) {
				/* 代表有多个返回 */
				JSONArray array = obj.getJSONArray(ITaskConfig.DATA);
				for(int i=0;i<array.length();i++){
					JSONObject arrayjson = array.getJSONObject(i);
					bas = new BasicAnalytic();

				
				/* 解析引用赋值到basicanalytic */

				String ino = arrayjson.getString(ITaskConfig.INTERFACE_NO);
				String data=arrayjson.toString();
				/* 根据任务号获取类名 */
				String className = "";
				// The body runs at most once because of the break; an ino with no entry gives the
				// text "null", which Class.forName rejects, leaving the fresh failure object above
				// to be delivered.
				for (int a = 0; a < TaskUtil.initTasks().size(); a++) {
					className = className
							+ TaskUtil.initTasks().get(Integer.parseInt(ino));
					break;
				}
				Object instanceClass = null;
				try {
					/* 实例化类 */
					instanceClass = (Object) Class.forName(className)
							.newInstance();
					// A ClassCastException, or any exception thrown by analytic, is not caught
					// here: it skips the remaining elements and ends in the failure path of
					// onFinish_NetWork.
					bas = ((AbstractAnalyticTask) instanceClass).analytic(
							data, uid, Integer.parseInt(ino));
					if (bas != null)
						bas.setTaskNO(Integer.parseInt(ino));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				// A null return from analytic skips the callback for that element.
				if (bas != null) {
					listener.onFinish_Task(bas);
				}
			}// for循环
			/* 设置缓存时间 */
			String cacheTimeOutStr = "0";
			// The expiry is now plus the seconds in cacheTimeOutStr times 1000, stored under the
			// same two MD5 keys that LBK_Task reads.
			if (!cacheTimeOutStr.equals("0")) {
				/* 计算缓存失效的毫秒数 */
				long cacheTimeout = Calendar.getInstance()
						.getTimeInMillis()
						+ Long.parseLong(cacheTimeOutStr) * 1000;
				/* 将失效时间与参数缓存 */
				String str = params + "timeout";
				String cacheTimeoutParams = CoreUtil
						.streamToMD5(new ByteArrayInputStream(str
								.getBytes()));
				String cacheParams = CoreUtil
						.streamToMD5(new ByteArrayInputStream(params
								.getBytes()));
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(cacheTimeoutParams, String
						.valueOf(cacheTimeout));
				editor.putString(cacheParams, result);
				editor.commit();
			}
		} else {
			/* 返回错误或无数据，通知失败 */
			listener.onFinish_Task(new BasicAnalytic());
		}
	}

	@Override
	public void onFinish_NetWork(final String result,final String listenerName) {
		((Activity)imcore.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TaskListener listener = null;
				try {
					/* 处理数据 */
					
					// 同一监听器并发调用时，待所有请求都返回后才移除映射
					listener = map.get(listenerName);
					Resultanalytic(result, listener);

				} catch (Exception e) {
					/* 如果有异常，执行失败 */
					if (listener != null) {
						listener.onFinish_Task(new BasicAnalytic());
					}
				} finally {
					/* 清除监听器 */
					Integer count = pending.get(listenerName);
					// A missing count or a count of 1 removes both entries; a higher count drops
					// by one, and the listener stays reachable for later replies.
					if (count == null || count <= 1) {
						pending.remove(listenerName);
						map.remove(listenerName);
					} else {
						pending.put(listenerName, count - 1);
					}
				}

			}
		});
	}
}
