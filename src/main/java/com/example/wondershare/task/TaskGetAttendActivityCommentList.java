/*
 * Parses a comment-list response into an Analytic_Query whose list holds one ActivityCommentModel
 * per Model element. TaskGetAttendActivityList also runs it on each entry's attendcommentlist
 * text. On code 200 the total count and the ismore flag are read; otherwise both stay 0 and the
 * list stays empty.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.ActivityCommentModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetAttendActivityCommentList extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String jsonStr, String wifiMac, int index)
			throws Exception {
		Analytic_Query analytic = new Analytic_Query();
		List<?> list = new ArrayList<>();
		JSONObject object = new JSONObject(jsonStr);
		int c = object.getInt("c");
		String msg = object.getString("msg");
		// These defaults apply whenever the code is not 200, so msg then reads "0" and obj holds
		// 0.
		int count = 0;
		int ismore = 0;
		if (c == 200) {
			count = object.getInt("count");
			ismore = object.getInt("ismore");
			String model = object.getString("Model");
			if (!model.equals("[]")) {
				JSONArray array = object.getJSONArray("Model");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					ActivityCommentModel activityCommentModel = new ActivityCommentModel();
					activityCommentModel.setId(jsonObject.getInt("id"));
					activityCommentModel.setAavcid(jsonObject.getString("aavcid"));
					activityCommentModel.setAid(jsonObject.getString("aid"));
					activityCommentModel.setAttendid(jsonObject.getString("attendid"));
					activityCommentModel.setAavccontent(jsonObject.getString("aavccontent"));
					activityCommentModel.setUid(jsonObject.getString("uid"));
					// unickname is optional: if the key is absent or can't be read as a string,
					// the JSONException is swallowed and the nickname stays "". Every other key in
					// the element is still required.
					String unickname="";
					try {
						unickname = jsonObject.getString("unickname");
					} catch (JSONException e) {
					}
					activityCommentModel.setUnickname(unickname);
					activityCommentModel.setAavctime(jsonObject.getLong("aavctime"));
					activityCommentModel.setPraisecount(jsonObject.getInt("praisecount"));
					activityCommentModel.setStepcount(jsonObject.getInt("stepcount"));
					activityCommentModel.setUpic(jsonObject.getString("upic"));
					activityCommentModel.setUpicmd5(jsonObject.getString("upicmd5"));
					activityCommentModel.setPic(jsonObject.getString("pic"));
					activityCommentModel.setPicmd5(jsonObject.getString("picmd5"));
					activityCommentModel.setIsmycomment(jsonObject.getInt("ismycomment"));
					activityCommentModel.setVotestate(jsonObject.getInt("votestate"));
					((List<ActivityCommentModel>) list).add(activityCommentModel);
				}
			}
		}
		// For example, code 200 with ismore 1 and count 25 yields msg "1" and obj 25, together
		// with the parsed comments in list.
		analytic.setC(c);
		// msg carries the "ismore" flag, obj the total count
		analytic.setMsg(ismore + "");
		analytic.setList(list);
		analytic.setObj(count);
		return analytic;
	}
}
