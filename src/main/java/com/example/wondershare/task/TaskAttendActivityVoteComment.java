/*
 * Parses a vote response. c and msg are copied, and votestate is read as an int and stored in obj.
 * When c is 200, the list gets one UserInfoModel carrying umoney. votestate is required on every
 * response, so its absence throws even when c is not 200.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * 参加者为活动感想进行投票
 * 
 */
public class TaskAttendActivityVoteComment extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String respText,String reserved0,int reserved1) throws Exception {
		Analytic_Query basicAnalytic = new Analytic_Query();
		JSONObject jsonObject = new JSONObject(respText);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		int votestate = jsonObject.getInt("votestate");
		if(c==200){
			ArrayList<UserInfoModel> list = new ArrayList<UserInfoModel>();
			UserInfoModel userInfoModel = new UserInfoModel();
			userInfoModel.setUmoney(jsonObject.getString("umoney"));//用户现有的贡献值
			list.add(userInfoModel);
			basicAnalytic.setList(list);
		}
		basicAnalytic.setC(c);
		basicAnalytic.setMsg(msg);
		basicAnalytic.setObj(votestate);
		return basicAnalytic;
	}

}
