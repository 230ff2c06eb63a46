/*
 * Sets up the app process at launch: onCreate starts the JPush and ShareSDK libraries, then copies
 * the manifest SYSTEM meta-data, device details from SIMCardInfo and the app's label and version
 * name into static TelephoneInfo setters, in that order. Separately it keeps a set of activities
 * that screens register and unregister, so exitActivity can finish all registered ones in one
 * call.
 */
package com.example.wondershare.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.example.wondershare.gamemarket.entity.TelephoneInfo;
import com.example.wondershare.gamemarket.simInfo.SIMCardInfo;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MyApplication extends Application {
    /**
     * Set lazily by getInstance on its first call.
     */
    private static MyApplication myApp;
    /**
     * A hash set, so registering the same activity twice keeps a single entry, and the order in
     * which exitActivity finishes them is unspecified.
     */
    private Set<Activity> set = new HashSet<Activity>();
    /**
     * 获取注册信息
     */
    private void getTelephoneInfos() {
    	SIMCardInfo info = new SIMCardInfo(getApplicationContext()) ;
    	String deviceId = info.getMacAddress() ;
    	String imei = info.getImei() ;
    	String providersName = info.getProvidersName() ;
    	TelephoneInfo.setModel(android.os.Build.MODEL);//机型
    	TelephoneInfo.setDeviceId(deviceId);//mac地址
    	TelephoneInfo.setImei(imei);
    	// A null provider name leaves the stored TelephoneInfo value as it was; otherwise the name
    	// is URL-encoded, so spaces or non-ASCII characters are stored in escaped form.
    	if(providersName != null){
            providersName = URLEncoder.encode(providersName);
            TelephoneInfo.setProvidersName(providersName);//运营商
    	}
    }
    public void addActivity(Activity activity){
    	set.add(activity) ;
    }
    public boolean containsActivity(){
    	return set.size() > 0 ;
    }
    public void exitActivity(){
    	Iterator<Activity> iterator = set.iterator() ;
    	while(iterator.hasNext()){
    		Activity activity = iterator.next() ;
    		activity.finish();
    	}
    	// The set is emptied only after every activity has had finish called, so containsActivity
    	// returns false once this method returns.
    	set.clear(); 
    }
    public static MyApplication getInstance(){
		if(myApp == null)
			myApp = new MyApplication() ;
    	return myApp ;
    }
    public void onCreate() {
    	 super.onCreate();
         JPushInterface.setDebugMode(false); 	
         JPushInterface.init(this);    
         //分享相关
         ShareSDK.initSDK(this);  
         
         try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
			        getPackageName(), PackageManager.GET_META_DATA);
			String system = appInfo.metaData.getString("SYSTEM");
			TelephoneInfo.setSystem(system);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

    	getTelephoneInfos();
        getAppSelfInfos();
    }
    /**
     * Any failure while reading the package info is printed and skipped, leaving the TelephoneInfo
     * name and version unchanged.
     */
    private void getAppSelfInfos() {
		String appName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			appName = packageInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString();
			TelephoneInfo.setVersionName(packageInfo.versionName);
			TelephoneInfo.setAppName(appName);
		} catch (Exception e) {// 如果在一个清单文件中找不到指定的项
			e.printStackTrace();
		}
	}
    public void removeActivity(Activity activity){
    	if(set.contains(activity))
    		set.remove(activity) ;  	
    }
}
