/*
 * Parses a cached response whose Model elements each hold one post's comment data, and produces
 * one PostInfoModel per element with only its comment list filled in. Each element is turned back
 * into JSON text and parsed by TaskGetPostCommentList. A non-200 outer code or a Model of "[]"
 * returns an empty list.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetCachePostCommentList extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String jsonStr, String wifiMac, int index)
			throws Exception {
		Analytic_Query analytic = new Analytic_Query();
		List<PostInfoModel> list = new ArrayList<PostInfoModel>();
		JSONObject object = new JSONObject(jsonStr);
		int c = object.getInt("c");
		String msg = object.getString("msg");
		if (c == 200) {
			String model = object.getString("Model");
			if (!model.equals("[]")) {
				JSONArray array = object.getJSONArray("Model");
				TaskGetPostCommentList taskGetCommunityCommentList = new TaskGetPostCommentList();
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					PostInfoModel communityInfoModel = new PostInfoModel();
					// The whole element is the nested input, so it must carry the keys that parser
					// reads. A non-200 result from it leaves this post's comment list null.
					BasicAnalytic basicQueryAnalytic = taskGetCommunityCommentList
							.analytic(jsonObject.toString(), "", 0);
					if (basicQueryAnalytic.getC() == 200) {
						communityInfoModel.setCommentModelList(((Analytic_Query) basicQueryAnalytic)
								.getList());
					} else {
						communityInfoModel.setCommentModelList(null);
					}
					list.add(communityInfoModel);
				}
			}
		}
		analytic.setC(c);
		analytic.setMsg(msg);
		analytic.setList(list);
		return analytic;
	}
}
