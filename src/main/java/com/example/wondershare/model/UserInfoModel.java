/*
 * Profile of one user: ids, nickname, avatar, gender, token, linked Weibo and Alipay accounts,
 * bind and review flags, and a coin balance. Each field has a plain getter and setter that perform
 * no checks.
 */
package com.example.wondershare.model;

import java.io.Serializable;

public class UserInfoModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The field is named uId, but its accessors are getUid and setUid, so bean-style tools see the
	 * property as uid.
	 */
	private String uId="";// 用户ID
    private String nick="";// 用户昵称
    private String head="";// 用户头像
    /**
     * Defaults to "0", outside the listed 1 and 2 codes, so a new instance matches neither gender.
     */
    private String gender="0";// 性别 1:男,2: 女
    private String token="";// 用户token
    private String wpUid="";// 微赚账户
    private String tencentid="";// 腾讯账户
    private String sinaid="";// 新浪账户
    private String alipaynum="";// 支付宝账户
    /**
     * Uses the same 1 and 2 codes for Tencent and Sina as WeiBoBindInfoModel.wbtype, with 0 as the
     * default.
     */
    private int wbtype=0;//微博类型 0：微赚，1：腾讯，2：新浪微博
    /**
     * The bind flags are ints rather than booleans, and both start at 0.
     */
    private int istencentbind=0;//是否绑定了QQ
    private int issinabind=0;//是否绑定了新浪微博
    /**
     * isexamine and id have no initializer and start at 0, so by default review is not required.
     */
    private int isexamine;//是否审核帖子0：不需要审核1：需要审核
    private int id;//用户ID
    /**
     * The coin balance is a string that starts empty, so any arithmetic needs the caller to parse
     * it first.
     */
    private String umoney="";//金币
	public String getAlipaynum() {
		return alipaynum;
	}
	public void setAlipaynum(String alipaynum) {
		this.alipaynum = alipaynum;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIsexamine() {
		return isexamine;
	}
	public void setIsexamine(int isexamine) {
		this.isexamine = isexamine;
	}
	public String getTencentid() {
		return tencentid;
	}
	public void setTencentid(String tencentid) {
		this.tencentid = tencentid;
	}
	public String getSinaid() {
		return sinaid;
	}
	public void setSinaid(String sinaid) {
		this.sinaid = sinaid;
	}
	public int getIstencentbind() {
		return istencentbind;
	}
	public void setIstencentbind(int istencentbind) {
		this.istencentbind = istencentbind;
	}
	public int getIssinabind() {
		return issinabind;
	}
	public void setIssinabind(int issinabind) {
		this.issinabind = issinabind;
	}
	public int getWbtype() {
		return wbtype;
	}
	public void setWbtype(int wbtype) {
		this.wbtype = wbtype;
	}
	public String getUid() {
		return uId;
	}
	public void setUid(String uid) {
		this.uId = uid;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getHead() {
		return head;
	}
	public void setHead(String head) {
		this.head = head;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getWpUid() {
		return wpUid;
	}
	public void setWpUid(String wpUid) {
		this.wpUid = wpUid;
	}
	public String getUmoney() {
		return umoney;
	}
	public void setUmoney(String umoney) {
		this.umoney = umoney;
	}
	 
    
}
