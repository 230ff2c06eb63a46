/*
 * One bound Weibo account: its platform type, account id, avatar, nickname and token, each with a
 * plain getter and setter.
 */
package com.example.wondershare.model;

import java.io.Serializable;

/**
 * 微博帐号绑定信息
 * 
 */
public class WeiBoBindInfoModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts at 0, which matches neither listed code, so an unset binding is distinguishable from
	 * Tencent (1) and Sina (2); UserInfoModel.wbtype uses the same two codes.
	 */
	private int wbtype=0;//  新浪微博 2 腾讯微博 1
    private String wbuid="";//微博帐号
    private String wbupic="";//微博帐号的头像
    private String wbuname="";//微博帐号的昵称
    private String token="";//微博token
	public int getWbtype() {
		return wbtype;
	}
	public void setWbtype(int wbtype) {
		this.wbtype = wbtype;
	}
	public String getWbuid() {
		return wbuid;
	}
	public void setWbuid(String wbuid) {
		this.wbuid = wbuid;
	}
	public String getWbupic() {
		return wbupic;
	}
	public void setWbupic(String wbupic) {
		this.wbupic = wbupic;
	}
	public String getWbuname() {
		return wbuname;
	}
	public void setWbuname(String wbuname) {
		this.wbuname = wbuname;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
    
    
}
