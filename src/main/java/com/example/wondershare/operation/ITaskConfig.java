/*
 * Shared constants for the request/response protocol: the JSON field names TaskCore reads from
 * each server reply, the status codes it tests, and the interface numbers (ino) that identify each
 * server operation. A reply is accepted only when its c field equals STATUS_CODE_OK, and every
 * element of its data array carries an ino, which TaskUtil maps to a task class. ERROR_CODE is the
 * default status of every BasicAnalytic, so untouched results read as failures.
 */
package com.example.wondershare.operation;

/**
 * The interface numbers are not contiguous: 16 to 18, 20, 37 and 51 have no constant and no
 * TaskUtil entry. A reply element carrying one of them resolves to the class name "null",
 * Class.forName throws ClassNotFoundException, and TaskCore passes on the default failure object
 * instead.
 */
public interface ITaskConfig {

	/** 错误码 */
	public final static int ERROR_CODE = 500;

	/*执行成功返回的data字段*/
	public final static String DATA = "data";
	
	/*模块返回的接口号*/
	public final static String INTERFACE_NO = "ino";
	
	/* 返回的状态码 */
	public final static String CODE = "c";

	/* Server端返回的信息 */
	public final static String MESSAGE = "msg";

	/**
	 * String keys such as this one name JSON fields, while the int constants name codes; TaskUtil
	 * implements this interface to use both without qualification.
	 */
	public final static String MODEL = "Model";

	/* 返回的状态码ok 200 */
	public final static int STATUS_CODE_OK = 200;
	
	/* 返回的状态码 205 没数据 */
	public final static int STATUS_NOT_DATA = 205;
	
	/*获取版本号*/
	public final static int GETVERSION = 1;
	
	/*登录*/
	public final static int LOGIN = 2;
	
	/*注册*/
	public final static int REGISTER = 3;
	
	/*修改密码*/
	public final static int UPDATEPASSWORD = 4;
	
	/*获取列表*/
	public final static int GETPOSTLIST = 5;
	
	/*获取分类列表*/
	public final static int GETPOSTTYPELIST = 6;
	
	/*发表评论*/
	public final static int POSTCOMMENT = 7;
	
	/*获取评论列表*/
	public final static int GETPOSTCOMMENTLIST = 8;
	
	/*收藏*/
	public final static int POSTCOLLECT = 9;
	
	/*获取用户信息*/
	public final static int GETUSERINFO = 10;

	/*意见反馈*/
	public final static int FEEDBACK = 11;
	
	/*模拟注册*/
	public final static int SIMULATIONREGISTER = 12;
	
	/*是否收藏*/
	public final static int GETCOLLECTFLAG = 13;
	
	/*新浪微博绑定登录*/
	public final static int WEIBOLOGINBIND = 14;
	
	/*发布段子或提问*/
	public final static int PUBLISHPOSTINFO = 15;
	
	/*查询段子详情*/
	public final static int GETPOSTDETAILS = 19;
	
	/*给用户生成一个渠道包信息*/
	public final static int CREATEUSERCHNPACK = 21;
	
	/*返回用户渠道包的下载地址*/
	public final static int GETUSERCHNPACKURL = 22;

	/*分渠道激活统计信息*/
	public final static int CHNACTIVATIONINFO = 23;
	
	/*获取是否显示分享推广的字段*/
	public final static int GETISSHOWCHNSPREAD = 24;
	
	/*获取当前推广提成统计*/
	public final static int GETSPREADCOUNT = 25;
	
	/*获取推广人数*/
	public final static int GETSPREADLIST = 26;

	/*绑定支付宝账号*/
	public final static int ALIPAYBIND = 27;

	/*提现的接口*/
	public final static int MENTIONORDER = 28;

	/*线上检查投稿*/
	public final static int POSTEXAMINE = 29;

	/*是否显示app简介*/
	public final static int GETISSHOWINTRODUCTIONPAGE = 30;

	/*线上检验评论*/
	public final static int COMMENTEXAMINE = 31;

	/*获取缓存的post的评论*/
	public final static int GETCACHEPOSTCOMMENTLIST = 32;

	/*获取参与话题的用户数*/
	public final static int GETUSERATTENDCOUNT = 33;

	/*主版块关联的用户评论*/
	public final static int GETUSERPOSTCOMMENTLIST = 34;

	/*是否显示随机赞的用户头像*/
	public final static int GETISSHOWRANDOMUSER = 35;

	/*获取用户活动信息接口*/
	public final static int GETACTIVITYINFOLIST = 36;

	/*首次分享*/
	public final static int FIRSTSHARE = 38;

	/*获取活动详情信息*/
	public final static int GETACTIVITYDETAILS = 39;

	/*参与活动信息*/
	public final static int ATTENDACTIVITY = 40;

	/*获取用户已经参与的活动信息*/
	public final static int GETATTENDACTIVITYLIST = 41;

	/*撤销参与投稿信息*/
	public final static int CANCELATTENDACTIVITY = 42;

	/*参与活动点赞信息*/
	public final static int ATTENDACTIVITYVOTECOMMENT = 43;

	/*审核活动信息*/
	public final static int ATTENDACTIVITYEXAMINE = 44;

	/*线上评论审核服务*/
	public final static int ATTENDACTIVITYCOMMENTEXAMINE = 45;

	/*参与活动评论接口*/
	public final static int GETATTENDACTIVITYCOMMENTLIST = 46;

	/*查询当前用户的关注列表和被关注列表信息*/
	public final static int OPTUSERLIST = 47;

	/*获取用户的活动以及已经参与的活动*/
	public final static int GETMYACTIVITY = 48;

	/*移动端发布活动信息*/
	public final static int MOBILEPUBLISHACTIVITYINFO = 49;

	/*获取参与点赞信息*/
	public final static int GETMYACTIVITYVOTECOMMENTLIST = 50;

	/*获取参与评论点赞排名信息*/
	public final static int GETENERGETICUSERLIST = 52;
}
