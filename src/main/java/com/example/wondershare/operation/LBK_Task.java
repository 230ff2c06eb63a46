/*
 * Background task that answers one request string from a SharedPreferences cache or from the
 * server, and reports the raw reply text with listenerName to every registered NetworkListener.
 * run first decides whether a fresh request is needed, then delivers any cached reply, then posts
 * the request: as one form body, or as one multipart upload for each element that names a file.
 * Cache entries are keyed by the MD5 of the parameter string, with a second key for the expiry
 * time. Listeners receive an empty string when there is no cache and no connection, and when run
 * throws.
 */
package com.example.wondershare.operation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.wondershare.task.AbstractTask;
import com.example.wondershare.utils.Util;
import com.hs.networkkit.CoreUtil;
import com.hs.networkkit.FormFile;
import com.hs.networkkit.IIMCore;
import com.hs.networkkit.NetworkListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBK_Task extends AbstractTask {
	/* 接口参数 */
	private String params = "";

	/* 共享参数 */
	private SharedPreferences sharedPrefs = null;

	/* 当前用户id */
	private String uid = "";
	
	/**
	 * When true and a connection exists, the server is always asked, and a cached reply is not
	 * delivered first.
	 */
	private boolean isnetwork = false;
	
	private String strurl = "http://service.example:8081/reading_interface/interface";
	
	private IIMCore core = null;
	
	private int retryTime = 0;

	private String listenerName = "";
	
	public LBK_Task(NetworkListener netWorkListener, IIMCore core,String params,SharedPreferences sharedPrefs,String uid,boolean isnetwork,String listenerName) {
		super(netWorkListener, core);
		this.params = params;
		this.sharedPrefs = sharedPrefs;
		this.uid = uid;
		this.isnetwork = isnetwork;
		// Kept here as well because CheckNetworkStatus and run call getContext and getListeners on
		// it.
		this.core = core;
		this.listenerName = listenerName;

	}

	/**
	 * 检查网络是否可用
	 * 
	 * @return true 可用状态 false 不可用状态
	 */
 
	private boolean CheckNetworkStatus() {
		// True if any network reported by ConnectivityManager is CONNECTED; a missing manager or a
		// null array gives false.
		boolean isNetStatus = false;
		ConnectivityManager manager = (ConnectivityManager) core.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo[] info = manager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						isNetStatus = true;
						break;
					}
				}
			}
		}
		return isNetStatus;
	}

	@Override
	public void timeoutCallback() {
	}

	@Override
	public void run() throws ClientProtocolException, JSONException, IOException {
		
		try {
			/* 网络可用的情况下 */
			boolean isRequest = false;
			if (CheckNetworkStatus()) {
				/* 如果优先从网络上加载数据 */
				if (isnetwork) {
					isRequest = true;
				}
				/*
				 * 如果优先从本地加载数据是否过期
				 */
				else {
					// The expiry key is the MD5 of params plus "timeout", and its value is an
					// absolute time in milliseconds; a stored 1000 with the clock at 2000 counts
					// as expired and triggers a request.
					String tempParam = params + "timeout";
					String cacheTimeoutParams = CoreUtil
							.streamToMD5(new ByteArrayInputStream(tempParam
									.getBytes()));
					String time = sharedPrefs.getString(cacheTimeoutParams, "");
					if (time.equals("")) {
						isRequest = true;
					} else {
						long timeOutLong = Long.parseLong(time);
						if (Calendar.getInstance().getTimeInMillis() > timeOutLong) {
							isRequest = true;
						} else {
							isRequest = false;
						}
					}
				}
			}

			listeners = core.getListeners(null);
			// 判断本地是否已经缓存有数据
			String paramsCache = params;
			String cacheParams = CoreUtil
					.streamToMD5(new ByteArrayInputStream(paramsCache
							.getBytes()));
			String result = sharedPrefs.getString(cacheParams, "");

			// With a cached reply and isnetwork false, listeners get the cache at once; if that
			// entry has also expired they get the server reply as well, so they can be called
			// twice.
			if (!result.equals("")) {
				if (!isnetwork) {
					for (NetworkListener listener : listeners) {
						listener.onFinish_NetWork(result, listenerName);
					}
				}
			} else {
				// No cache and no connection: an empty string goes out, which TaskCore fails to
				// parse and turns into a failure result.
				if (!CheckNetworkStatus()) {
					// 则通知任务core任务执行失败
					listeners = core.getListeners(null);
					for (NetworkListener listener : listeners) {
						Analytic_Query bas = new Analytic_Query();
						bas.setC(500);
						bas.setMsg("");
						listener.onFinish_NetWork("", listenerName);
					}
				}
			}

			if (isRequest) {
				/* 解析json */
				JSONObject obj = new JSONObject(params.replaceFirst("^json=", ""));
                JSONArray jsonarry = obj.getJSONArray("data");
                boolean isWithoutFile = true;
                for(int i=0;i<jsonarry.length();i++) {
                	JSONObject jsonObject = jsonarry.getJSONObject(i);
                	if(!jsonObject.isNull("file")) {
                		isWithoutFile = false;
                	}
                }
                /* 如果数据没有文件 */
                if(isWithoutFile) {
                	/* 如果没有文件将参数包装成json对象 */
                	String strResult = json.getData(params + "&chn="+Util.chn, strurl, true);
					/* 将数据返回到主界面 */
					for (NetworkListener listener : listeners) {
						/* 调用解析函数 */
						listener.onFinish_NetWork(strResult, listenerName);
					}
                }
                else {
                	
                	// Each element naming a file triggers its own multipart upload of the whole
                	// json plus that one file, so listeners receive one reply per file.
                	for(int i=0;i<jsonarry.length();i++) {
                		JSONObject jsonobj = jsonarry.getJSONObject(i);
                		if(jsonobj.isNull("file")) {
                			continue;
                		}
         
    						Map<String, String> param = new HashMap<String,String>();
    						Map<String, File> files = new HashMap<String,File>();
    					  	param.put("json",params.replaceFirst("^json=", ""));
    			    		String file = jsonobj.getString("file");
    			    		File f = new File(file);
    			    		FormFile file1 = new FormFile(f.getName(),f,"image","application/octet-stream");
    			    		String filepost = json.filepost(strurl, param, file1);
    						for (NetworkListener listener : listeners) {
    							/* 调用解析函数 */
    							listener.onFinish_NetWork(filepost, listenerName);
    						}
                	}
                }
			}

		} catch (Exception e) {
			e.printStackTrace();
			retryTime++;
			// retryTime is 0 before the first failure and 1 after the increment, so this test is
			// false and the else branch sends listeners an empty string.
			if (retryTime < 1) {
				this.run();
			} 
			else {// 通知监听器执行失败
				listeners = core.getListeners(null);
				for (NetworkListener listener : listeners) {
					listener.onFinish_NetWork("", listenerName);
				}
			}
	
		}

	}

}
