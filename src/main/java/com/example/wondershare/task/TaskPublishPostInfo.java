/*
 * Parses a JSON reply listing posts into an Analytic_Query. The status code c and msg are always
 * copied over. When c is 200 and Model is not written as an empty array, each element of Model
 * becomes one PostInfoModel in the result list. Any missing key or wrong type makes the org.json
 * getter throw, and that exception leaves analytic instead of returning a partial result.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskPublishPostInfo extends AbstractAnalyticTask {

	public TaskPublishPostInfo() {
		super();
	}

	@Override
	public BasicAnalytic analytic(String iValue, String errorInfo, int type) throws Exception {
		BasicAnalytic analytic = null;
		Analytic_Query behaviorQueryAnalytic = new Analytic_Query();
		ArrayList<PostInfoModel> list = new ArrayList<>();
		JSONObject json = null;
		int c;
		String msg;
		JSONArray jsonArray = null;
		json = new JSONObject(iValue);//解析json
		c = json.getInt("c");
		msg = json.getString("msg");
		// Any other status, or a Model that reads as "[]", leaves list empty rather than null, so
		// callers always get a list to iterate.
		if(c == 200 && !json.getString("Model").equals("[]")){
			jsonArray = json.getJSONArray("Model");
			
			// Each array element must carry every key read below; a single absent key aborts the
			// whole parse, not just that item.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				PostInfoModel model = new PostInfoModel();
				model.setPid(item.getString("pid"));
				model.setPtitle(item.getString("id"));
				model.setPdetails(item.getString("pdetails"));
				model.setPtype(item.getInt("ptype"));
				model.setUid(item.getString("uid"));
				model.setUnickname(item.getString("unickname"));
				model.setPtime(item.getLong("ptime"));
				model.setPraisecount(item.getInt("praisecount"));
				model.setStepcount(item.getInt("stepcount"));
				model.setUpic(item.getString("upic"));
				model.setUpicmd5(item.getString("upicmd5"));
				model.setPic(item.getString("pic"));
				model.setPicmd5(item.getString("picmd5"));
				model.setPictype(item.getString("pictype"));
				model.setPicwidth(item.getInt("picwidth"));
				model.setPicheight(item.getInt("picheight"));
				model.setPtid(item.getString("ptid"));
				list.add(model);

			}
			
		}
		// c and msg are set even when the call failed, so the caller can check c and show the
		// server's message.
		behaviorQueryAnalytic.setC(c);
		behaviorQueryAnalytic.setMsg(msg);
		behaviorQueryAnalytic.setList(list);
		analytic = behaviorQueryAnalytic;
		return analytic;
	}

}
