/*
 * Parses a response listing the user's own activities into ActivityInfoModel objects, using the
 * same keys and nesting as TaskGetActivityInfoList. On code 200 it records SystemTime, builds each
 * activity's pictures from picmodel, and runs a TaskGetAttendActivityList over the attendlist text
 * to fill the activity's user list. Other codes return an empty list with SystemTime left as "".
 */
package com.example.wondershare.task;

import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetMyActivity extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String jsonStr, String wifiMac, int index)
			throws Exception {
		Analytic_Query analytic = new Analytic_Query();
		List<?> list = new ArrayList<>();
		JSONObject object = new JSONObject(jsonStr);
		int c = object.getInt("c");
		String msg = object.getString("msg");
		// Left as "" on any non-200 code, so obj is never null.
		String SystemTime = "";
		if (c == 200) {
			SystemTime = object.getString("SystemTime");
			String model = object.getString("Model");
			// A Model reading "[]" means there are no activities; parsing stops there and the list
			// stays empty.
			if (!model.equals("[]")) {
				JSONArray array = object.getJSONArray("Model");
				TaskGetAttendActivityList getAttendActivityList = new TaskGetAttendActivityList();
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					ActivityInfoModel activityInfoModel = new ActivityInfoModel();
					// id is read as a string here, whereas attend entries read their id as an int.
					activityInfoModel.setId(jsonObject.getString("id"));
					activityInfoModel.setAid(jsonObject.getString("aid"));
					activityInfoModel.setAtitle(jsonObject.getString("atitle"));
					activityInfoModel.setAdetails(jsonObject
							.getString("adetails"));
					activityInfoModel.setAtype(jsonObject.getInt("atype"));
					activityInfoModel.setUid(jsonObject.getString("uid"));
					activityInfoModel.setUnickname(jsonObject
							.getString("unickname"));
					activityInfoModel.setUpic(jsonObject.getString("upic"));
					activityInfoModel.setUpicmd5(jsonObject.getString("upicmd5"));
					// acreatetime is read as a long, while abegintime and aendtime are kept as
					// strings.
					activityInfoModel.setAcreatetime(jsonObject
							.getLong("acreatetime"));
					activityInfoModel.setAbegintime(jsonObject
							.getString("abegintime"));
					activityInfoModel.setAendtime(jsonObject
							.getString("aendtime"));
					activityInfoModel.setAmaxnum(jsonObject.getInt("amaxnum"));
					activityInfoModel
							.setActualnum(jsonObject.getInt("actualnum"));
					activityInfoModel.setUseattendvantages(jsonObject
							.getInt("useattendvantages"));
					activityInfoModel.setUsevotevantages(jsonObject
							.getInt("usevotevantages"));
					activityInfoModel.setRewardvantages(jsonObject
							.getInt("rewardvantages"));
					activityInfoModel
							.setIsrecommend(jsonObject.getInt("isrecommend"));
					String picmodel = jsonObject.getString("picmodel");
					List<ActivityPicModel> list1 = new ArrayList<>();
					// No pictures gives an empty list, so getApiclist is non-null for every parsed
					// activity.
					if (!picmodel.equals("[]")) {
						JSONArray array2 = jsonObject.getJSONArray("picmodel");
						for (int j = 0; j < array2.length(); j++) {
							JSONObject jsonObject2 = array2.getJSONObject(j);
							ActivityPicModel activityPicModel = new ActivityPicModel();
							activityPicModel
									.setPic(jsonObject2.getString("pic"));
							activityPicModel.setPicmd5(jsonObject2
									.getString("picmd5"));
							activityPicModel.setPictype(jsonObject2
									.getString("pictype"));
							activityPicModel.setPicwidth(jsonObject2
									.getInt("picwidth"));
							activityPicModel.setPicheight(jsonObject2
									.getInt("picheight"));
							list1.add(activityPicModel);
						}
					}
					activityInfoModel.setApiclist(list1);
					// attendlist must hold a JSON object string with c, msg and Model; a missing
					// key in it throws and aborts the whole response.
					BasicAnalytic basicQueryAnalytic = getAttendActivityList
							.analytic(jsonObject.getString("attendlist"), "", 0);
					// A non-200 code inside the nested payload sets the user list to null rather
					// than to an empty list.
					if (basicQueryAnalytic.getC() == 200) {
						activityInfoModel.setUserlist(((Analytic_Query) basicQueryAnalytic)
								.getList());
					} else {
						activityInfoModel.setUserlist(null);
					}
					((List<ActivityInfoModel>) list).add(activityInfoModel);
				}
			}
		}
		analytic.setC(c);
		analytic.setMsg(msg);
		// For example, a successful response with two activities gives c 200, the server's msg,
		// obj holding the time text and a list of two items.
		analytic.setObj(SystemTime);
		analytic.setList(list);
		return analytic;
	}
}
