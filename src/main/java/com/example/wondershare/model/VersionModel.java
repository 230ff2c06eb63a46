/*
 * Version info: the current version, the minimum version for an upgrade, a download address and
 * release notes. All are strings that start empty.
 */
package com.example.wondershare.model;

import java.io.Serializable;

/**
 * 版本信息
 * 
 */
public class VersionModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Versions are plain strings; this class never compares ver with minVer, so any ordering rule
	 * lies with the caller.
	 */
	private String ver="";//版本号
    private String minVer="";//升级的最小版本号
    private String url="";//url
    private String vcontent="";//版本内容
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getMinVer() {
		return minVer;
	}
	public void setMinVer(String minVer) {
		this.minVer = minVer;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getVcontent() {
		return vcontent;
	}
	public void setVcontent(String vcontent) {
		this.vcontent = vcontent;
	}
   
}
