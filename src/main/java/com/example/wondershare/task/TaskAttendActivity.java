/*
 * Parses a sign-up response. c and msg are always copied and the filename value goes into obj.
 * When c is 200, the list holds one UserInfoModel carrying umoney.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * 活动报名
 * 
 */
public class TaskAttendActivity extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String respText,String reserved0,int reserved1) throws Exception {
		Analytic_Query basicAnalytic = new Analytic_Query();
		JSONObject jsonObject = new JSONObject(respText);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		String fileindex = jsonObject.getString("filename");//图片的url
		// The value is discarded; this call only makes parsing throw when attendid is missing.
		jsonObject.getString("attendid");//此次报名后的id，要求返回中必须包含
		if(c==200){
			ArrayList<UserInfoModel> list = new ArrayList<UserInfoModel>();
			UserInfoModel userInfoModel = new UserInfoModel();
			userInfoModel.setUmoney(jsonObject.getString("umoney"));//用户现有的贡献值
			list.add(userInfoModel);
			basicAnalytic.setList(list);
		}
		basicAnalytic.setObj(fileindex);
		basicAnalytic.setC(c);
		basicAnalytic.setMsg(msg);
		return basicAnalytic;
	}

}
