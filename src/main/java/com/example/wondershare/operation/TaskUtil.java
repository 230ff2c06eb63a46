/*
 * Lazily builds and caches a table from interface number to the fully qualified name of the task
 * class that parses that interface's reply. TaskCore looks up the name for each reply element and
 * instantiates the class by reflection, so every key must match an ITaskConfig number and every
 * value must name an existing class. Keys come from the inherited ITaskConfig constants.
 */
package com.example.wondershare.operation;

import java.util.Hashtable;

public class TaskUtil implements ITaskConfig{
	
	/**
	 * Values are this prefix plus a suffix with no separator; for example, LOGIN (2) maps to
	 * com.example.wondershare.task.TaskLogin.
	 */
	private static final String packageName = "com.example.wondershare.task.Task";
	
	/**
	 * Public and static: once it is non-null, initTasks returns it unchanged, so anything that
	 * assigns or edits it changes every later lookup.
	 */
	public static Hashtable<Integer, Object> tasks  = null;
	
	public static Hashtable<Integer, Object> initTasks(){
		// Only the first call fills the table; TaskCore calls this twice per reply element, and
		// both calls get the same instance.
		if(tasks != null){
			return tasks;
		}else{
			tasks = new Hashtable<Integer, Object>();
			
			tasks.put(GETVERSION, packageName + "GetVersion");
			tasks.put(LOGIN, packageName + "Login");
			tasks.put(REGISTER, packageName + "Register");
			tasks.put(UPDATEPASSWORD, packageName + "UpdatePassword");
			tasks.put(FEEDBACK, packageName + "Feedback");
			tasks.put(GETPOSTTYPELIST, packageName + "GetPostTypeList");
			tasks.put(SIMULATIONREGISTER, packageName + "SimulationRegister");
			tasks.put(GETPOSTLIST, packageName + "GetPostList");
			tasks.put(POSTCOLLECT, packageName + "PostCollect");
			// GETVERSION is put a second time with the same name; Hashtable.put replaces the
			// entry, so the table still holds one mapping for 1.
			tasks.put(GETVERSION, packageName + "GetVersion");
			tasks.put(GETCOLLECTFLAG, packageName + "GetCollectFlag");
			tasks.put(WEIBOLOGINBIND, packageName + "WeiBoLoginBind");
			tasks.put(PUBLISHPOSTINFO, packageName + "PublishPostInfo");
			tasks.put(GETPOSTDETAILS, packageName + "GetPostDetails");
			tasks.put(CREATEUSERCHNPACK, packageName + "CreateUserChnPack");
			tasks.put(GETUSERCHNPACKURL, packageName + "GetUserChnPackUrl");
			tasks.put(CHNACTIVATIONINFO, packageName + "ChnActivationInfo");
			tasks.put(GETISSHOWCHNSPREAD, packageName + "GetIsShowChnSpread");
			tasks.put(GETSPREADCOUNT, packageName + "GetSpreadCount");
			tasks.put(GETSPREADLIST, packageName + "GetSpreadList");
			tasks.put(ALIPAYBIND, packageName + "AlipayBind");
			tasks.put(MENTIONORDER, packageName + "MentionOrder");
			tasks.put(POSTEXAMINE, packageName + "PostExamine");
			tasks.put(GETUSERINFO, packageName + "GetUserInfo");
			tasks.put(GETISSHOWINTRODUCTIONPAGE, packageName + "GetIsShowIntroductionPage");
			tasks.put(POSTCOMMENT, packageName + "PostComment");
			tasks.put(GETPOSTCOMMENTLIST, packageName + "GetPostCommentList");
			tasks.put(COMMENTEXAMINE, packageName + "CommentExamine");
			tasks.put(GETCACHEPOSTCOMMENTLIST, packageName + "GetCachePostCommentList");
			tasks.put(GETUSERATTENDCOUNT, packageName + "GetUserAttendCount");
			tasks.put(GETUSERPOSTCOMMENTLIST, packageName + "GetUserPostCommentList");
			tasks.put(GETISSHOWRANDOMUSER, packageName + "GetIsShowRandomUser");
			tasks.put(FIRSTSHARE, packageName + "FirstShare");
			tasks.put(GETACTIVITYINFOLIST, packageName + "GetActivityInfoList");
			tasks.put(ATTENDACTIVITY, packageName + "AttendActivity");
			tasks.put(CANCELATTENDACTIVITY, packageName + "CancelAttendActivity");
			tasks.put(GETACTIVITYDETAILS, packageName + "GetActivityDetails");
			tasks.put(GETATTENDACTIVITYLIST, packageName + "GetAttendActivityList");
			tasks.put(ATTENDACTIVITYVOTECOMMENT, packageName + "AttendActivityVoteComment");
			tasks.put(ATTENDACTIVITYEXAMINE, packageName + "AttendActivityExamine");
			tasks.put(ATTENDACTIVITYCOMMENTEXAMINE, packageName + "AttendActivityCommentExamine");
			tasks.put(GETATTENDACTIVITYCOMMENTLIST, packageName + "GetAttendActivityCommentList");
			tasks.put(OPTUSERLIST, packageName + "OptUserList");
			tasks.put(GETMYACTIVITY, packageName + "GetMyActivity");
			tasks.put(MOBILEPUBLISHACTIVITYINFO, packageName + "MobilePublishActivityInfo");
			tasks.put(GETMYACTIVITYVOTECOMMENTLIST, packageName + "GetMyActivityVoteCommentList");
			// Numbers without a constant, such as 16 or 37, get no entry, and get returns null for
			// them.
			tasks.put(GETENERGETICUSERLIST, packageName + "GetEnergeticUserList");

			return tasks;
		}
	}
}
