/*
 * Holds the schema text and fixed names for the app's SQLite store. IMDBHelper runs each
 * CREATE_TABLES statement on a fresh database. When DB_VERSION is above the version stored on the
 * device, it drops every name in TABLES and runs the statements again. The file also fixes the
 * database file name and a SharedPreferences file name and key.
 */
package com.example.wondershare.db;

public class DBString {
	/**
	 * Four statements: GroupChatMessage, PostInfo, PostType and PostCollect. The ext columns are
	 * declared NUMBERIC, which SQLite's type-name rules give NUMERIC affinity, so text that reads
	 * as a number is stored as a number. PostInfo and PostType are keyed on pid and ptid, so a
	 * second insert with the same key is rejected. PostCollect has no key and accepts repeated
	 * uid/pcid rows.
	 */
	public static String[] CREATE_TABLES = 
		{
			"Create  TABLE [GroupChatMessage]"
			+ "(" 					//群聊消息
			+ "[messageId] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," //消息唯一ID
			+ "[userId] INTEGER ," // 发信人Id
			+ "[circleId] INTEGER NOT NULL," //所属的圈子的Id
		    + "[replyUserId] INTEGER "
		    + " NULL,"//回复的消息是哪一条
		    + "[message] text NOT NULL," //消息内容
		    + "[messageType] INTEGER NOT NULL," // 消息类型（0文本事信，1群语音消息，2图片消息，3群公告消息,4 验证信息，5申请加入或退出圈子相关信息,6 发红包,7 抢红包,8 退款,9 用户上线,(电话会议回复) 10 用户入会电话会议(11 会议结束)
		    + "[messageTime] text NOT NULL," //消息时间
		    + "[sendStatus] INTEGER NOT NULL," //消息的发送状态（0发送中，1发送成功，2发送失败）
		    + "[filesize] INTEGER," //录音文件的文件大小
		    + "[fileprogress] INTEGER," //录音文件的进度
		    + "[lat] NUMBERIC," //纬度
		    + "[lng] NUMBERIC," //经度
		    + "isread  integer not null default 0,"
			+ "[ext1] NUMBERIC,"  // 名字
			+ "[ext2] NUMBERIC,"  // 头像地址
			+ "[ext3] NUMBERIC,"  // 用来发送时文件已经收到了该路径下
			+ "[ext4] NUMBERIC,"  // 还是来表示下载下的文件的夹子
			+ "[ext5] NUMBERIC,"  // 手机类型下的文件id的标记
			+ "[ext6] NUMBERIC,"  // 是否入群：0未入群，1已入群
			+ "[ext7] NUMBERIC,"  // 和消息相关的参数，例如红包的id，提现的id
			+ "[ext8] NUMBERIC,"  // 标记红包是否已经提现过了
			+ "[ext9] NUMBERIC,"
			+ "[ext10] NUMBERIC,"
			+ "[ext11] NUMBERIC,"
			+ "[ext12] NUMBERIC,"// 当这个标记是'0'的时候，作为首录是，发红包信息，当这个标记是ReplyUserId的时候，做为retMessage
			+ "[ext13] NUMBERIC,"// 回复消息中用文件类型扩展的字段,为20（语音）或21（图片）
			+ "[ext14] NUMBERIC,"// 该标记在群最新通告中暂时做为下载消息类型20（retmessage接收到的语音消息）或消息图片30（retmessage下载到的图片消息）的标记
			+ "[ext15] NUMBERIC,"// 回复消息中记录在用户手机的标记
			+ "[ext16] NUMBERIC,"// 回复消息中(群最新通告中) 标记发message_id的人是圈主还是普通人
			+ "[ext17] NUMBERIC,"
			+ "[ext18] NUMBERIC,"
			+ "[ext19] NUMBERIC,"
			+ "[ext20] NUMBERIC,"
			+ "[ext21] NUMBERIC,"
			+ "[ext22] NUMBERIC,"
			+ "[ext23] NUMBERIC,"
			+ "[ext24] NUMBERIC);"
			,
			
		" CREATE TABLE PostInfo (pid  text primary key,  ptitle text not null,pdetails text not null, ptype integer not null , "+
		"uid text not null,unickname text not null ,  ptime bigint not null, praisecount integer not null,stepcount integer not null , "+
		"upic text not null,  upicmd5 text ,pic text , picmd5 text, pictype text ,picwidth integer ,picheight integer ,ptid text not null);",
		
		" CREATE TABLE PostType (ptid  text primary key ,  ptname text not null, ptdescribe text not null, ishot integer not null, "+
		"pic text not null, picmd5 text , ptorder integer not null);",
		
		" CREATE TABLE PostCollect (uid  text not null ,  pcid text not null, flag integer not null, pctype integer, pctime bigint);",
    };
	/**
	 * IMDBHelper.onUpgrade drops these names in this order before running CREATE_TABLES again.
	 */
	public static String[] TABLES = 
		{
			"GroupChatMessage" ,
			"UserInfo",
			"UserGroup",
			"GroupInfo",
			"PostInfo",
			"PostType",
			"PostCollect"
    };
	
	public static String[] INDEXS = 
		{
			"[LaoBingKe_DataBase.idxuserid]" ,// 联系人列表的ID索引
			"[LaoBingKe_DataBase.idxcircleid]",// 专门用于群聊的索引
			"[LaoBingKe_DataBase.idxreplyuserid]",// 专门用于群聊的索引
			"[LaoBingKe_DataBase.idxusergroupid]" ,
			"[LaoBingKe_DataBase.idxuserId]" ,// 与好友关联
			"[LaoBingKe_DataBase.idxgroupId]"// 与圈子关联 
    };

	public static String DB_NAME = "LaoBingKe_DataBase.db";
	/**
	 * Raising this above the version stored on a device makes IMDBHelper.onUpgrade drop and
	 * recreate the tables, discarding their rows.
	 */
	public static int DB_VERSION = 13;

	public static String SP_NAME = "LaoBingKe_UserInfo";
	//sp键
	public static String SP_AUTHKEY = "Authkey";
	
}
