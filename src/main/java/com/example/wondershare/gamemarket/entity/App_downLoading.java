/*
 * Holds ten string fields with plain getters and setters and no parsing or checking. pos, count,
 * size and state stay text that callers must convert themselves, and any field may be null until
 * set.
 */
package com.example.wondershare.gamemarket.entity;

/**
 * Unlike App, this class does not implement Serializable, so as it stands it cannot go through
 * Java object serialization.
 */
public class App_downLoading {

	private String pos;
	private String id;
	private String name;
	private String icon_url;
	private String count;
	private String size;
	private String apk_url;
	private String state;
	private String localfile;
	private String packagename;
	public String getApk_url() {
		return apk_url;
	}
	public String getCount() {
		return count;
	}
	public String getIcon_url() {
		return icon_url;
	}
	public String getId() {
		return id;
	}
	public String getLocalfile() {
		return localfile;
	}
	public String getName() {
		return name;
	}
	public String getPackagename() {
		return packagename;
	}
	public String getPos() {
		return pos;
	}
	public String getSize() {
		return size;
	}
	public String getState() {
		return state;
	}
	public void setApk_url(String apk_url) {
		this.apk_url = apk_url;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLocalfile(String localfile) {
		this.localfile = localfile;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}
	public void setPos(String pos) {
		this.pos = pos;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public void setState(String state) {
		this.state = state;
	}
	@Override
	public String toString() {
		// Prints all ten fields in declaration order, and a null field shows as the text null.
		return "App_downLoading [pos=" + pos + ", id=" + id + ", name=" + name
				+ ", icon_url=" + icon_url + ", count=" + count + ", size="
				+ size + ", apk_url=" + apk_url + ", state=" + state
				+ ", localfile=" + localfile + ", packagename=" + packagename
				+ "]";
	}
	
}
