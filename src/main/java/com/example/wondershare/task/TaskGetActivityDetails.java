/*
 * Parses the activity details response into an Analytic_Query. c and msg are always set. When c is
 * 200, obj gets the server time and each entry of the Model array becomes an ActivityInfoModel
 * with its picture list. Every listed field is required: a missing key or wrong type throws out of
 * analytic, discarding everything parsed so far.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 获取活动详情
 * 
 */
public class TaskGetActivityDetails extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String respText,String reserved0,int reserved1) throws Exception {
		Analytic_Query basicAnalytic = new Analytic_Query();
		// Created up front, so callers get an empty, non-null list when c is not 200 or Model is
		// empty.
		ArrayList<ActivityInfoModel> list = new ArrayList<ActivityInfoModel>();
		JSONObject jsonObject = new JSONObject(respText);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		// Stays empty unless c is 200.
		String systemTime = "";
		if(c==200){
			systemTime = jsonObject.getString("SystemTime");
			String model = jsonObject.getString("Model");
			// Model is first read as a string and compared with "[]" to skip an empty array. Any
			// other value must then parse as an array, or getJSONArray throws.
			if(!model.equals("[]")){
				JSONArray jsonArray = jsonObject.getJSONArray("Model");
				for(int i=0;i<jsonArray.length();i++){
					JSONObject object = jsonArray.getJSONObject(i);
					ActivityInfoModel activityInfoModel = new ActivityInfoModel();
					activityInfoModel.setId(object.getString("id"));//主键
					activityInfoModel.setAid(object.getString("aid"));//活动ID，全表唯一!
					activityInfoModel.setAtitle(object.getString("atitle"));//活动标题
					activityInfoModel.setAdetails(object.getString("adetails"));//活动详细内容
					activityInfoModel.setAtype(object.getInt("atype"));//0->旅行 1->约会 2->宅
					activityInfoModel.setUid(object.getString("uid"));//发起方ID
					activityInfoModel.setUnickname(object.getString("unickname"));//发起方昵称
					activityInfoModel.setUpic(object.getString("upic"));//发起方头像
					activityInfoModel.setUpicmd5(object.getString("upicmd5"));//发起方头像MD5
					// acreatetime is read as a long, while abegintime and aendtime stay strings as
					// received.
					activityInfoModel.setAcreatetime(object.getLong("acreatetime"));//创建时间
					activityInfoModel.setAbegintime(object.getString("abegintime"));//报名开始时间
					activityInfoModel.setAendtime(object.getString("aendtime"));//报名结束时间
					activityInfoModel.setAmaxnum(object.getInt("amaxnum"));//活动最多支持人数
					activityInfoModel.setActualnum(object.getInt("actualnum"));//已经报名人数
					activityInfoModel.setUseattendvantages(object.getInt("useattendvantages"));//使用参加活动的优待
					activityInfoModel.setUsevotevantages(object.getInt("usevotevantages"));//使用给感想投票的优待
					activityInfoModel.setRewardvantages(object.getInt("rewardvantages"));//奖励方的优待
					activityInfoModel.setIsrecommend(object.getInt("isrecommend"));//是否为推荐活动 0-->否 1->是
					activityInfoModel.setIsattend(object.getInt("isattend"));//是否已报名活动 0->否 1->已报名
					activityInfoModel.setIsvoted(object.getInt("isvoted"));//是否已给感想投票 0->否 1->已投
					String picModel = object.getString("picmodel");
					ArrayList<ActivityPicModel> activityPicModels = new ArrayList<ActivityPicModel>();
					// Same "[]" check as for Model; an empty picmodel still leaves an empty,
					// non-null picture list on the activity.
					if(!picModel.equals("[]")){
						JSONArray jsonArray2 = object.getJSONArray("picmodel");
						for(int j=0;j<jsonArray2.length();j++){
							JSONObject object1 = jsonArray2.getJSONObject(j);
							ActivityPicModel activityPicModel = new ActivityPicModel();
							activityPicModel.setPic(object1.getString("pic"));//图片名
							activityPicModel.setPicmd5(object1.getString("picmd5"));//图片md5
							activityPicModel.setPictype(object1.getString("pictype"));//图片扩展名
							activityPicModel.setPicwidth(object1.getInt("picwidth"));//图片宽
							activityPicModel.setPicheight(object1.getInt("picheight"));//图片高
							activityPicModels.add(activityPicModel);
						}
					}
					activityInfoModel.setApiclist(activityPicModels);
					list.add(activityInfoModel);
				}
			}
		}
		basicAnalytic.setC(c);
		basicAnalytic.setMsg(msg);
		// obj is the SystemTime string, or empty when c is not 200.
		basicAnalytic.setObj(systemTime);
		basicAnalytic.setList(list);
		return basicAnalytic;
	}

}
