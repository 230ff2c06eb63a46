/*
 * Keeps eight strings in static fields, so one set of values is shared by the whole process rather
 * than held per object. Every getter returns null until its setter has run.
 */
package com.example.wondershare.gamemarket.entity;

public class TelephoneInfo {

	/**
	 * Static and without locking: a later call to any setter overwrites the value for every
	 * reader, and no instance is needed to use them. Nothing here saves the values, so they last
	 * only as long as the process and must be set again after a restart.
	 */
	private static String model;
	private static String system;
	private static String providersName;
	private static String versionName;
	private static String appName;
	private static String imei;
	private static String deviceId;
	private static String channel;
	public static String getAppName() {
		return appName;
	}
	public static String getChannel() {
		return channel;
	}
	public static String getDeviceId() {
		return deviceId;
	}
	public static String getImei() {
		return imei;
	}
	public static String getModel() {
		return model;
	}
	public static String getProvidersName() {
		return providersName;
	}
	public static String getSystem() {
		return system;
	}
	public static String getVersionName() {
		return versionName;
	}
	public static void setAppName(String appName) {
		TelephoneInfo.appName = appName;
	}
	public static void setChannel(String channel) {
		TelephoneInfo.channel = channel;
	}
	public static void setDeviceId(String deviceId) {
		TelephoneInfo.deviceId = deviceId;
	}
	public static void setImei(String imei) {
		TelephoneInfo.imei = imei;
	}
	public static void setModel(String model) {
		TelephoneInfo.model = model;
	}
	public static void setProvidersName(String providersName) {
		TelephoneInfo.providersName = providersName;
	}
	public static void setSystem(String system) {
		TelephoneInfo.system = system;
	}
	public static void setVersionName(String versionName) {
		TelephoneInfo.versionName = versionName;
	}
	
	
}
