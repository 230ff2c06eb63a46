/*
 * Holds three strings, versioncode, apkurl and description, with plain getters and setters.
 * versioncode stays text, so any numeric comparison must parse it first; toString prints all
 * three.
 */
package com.example.wondershare.gamemarket.entity;

public class UpdateInfo {

	private String versioncode;
	private String apkurl;
	private String description;
	public String getApkurl() {
		return apkurl;
	}
	public String getDescription() {
		return description;
	}
	public String getVersioncode() {
		return versioncode;
	}
	public void setApkurl(String apkurl) {
		this.apkurl = apkurl;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setVersioncode(String versioncode) {
		this.versioncode = versioncode;
	}
	@Override
	public String toString() {
		return "UpdateInfo [versioncode=" + versioncode + ", apkurl=" + apkurl
				+ ", description=" + description + "]";
	}
	
}
