/*
 * Parses a spread-user list into UserInfoModel entries holding only uid, nickname and avatar, one
 * per "Model" element. They are returned with the status code, the message and a has-more flag in
 * the object slot. Nothing beyond "c" and "msg" is read unless "c" is 200.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetSpreadList extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        List<UserInfoModel> list = new ArrayList<UserInfoModel>();
        // Stays 0 on non-200 responses, so callers see "no more" alongside an empty list.
        int isMore = 0;

        UserInfoModel NewsModel;

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            isMore = j.getInt("ismore");
            if (!j.getString("Model").equals("[]")) {
                JSONArray jsonarry = j.getJSONArray("Model");
                for (int i = 0; i < jsonarry.length(); i++) {
                    JSONObject obj = jsonarry.getJSONObject(i);
                    NewsModel = new UserInfoModel();
                    NewsModel.setUid(obj.getString("uid"));
                    NewsModel.setNick(obj.getString("unickname"));
                    NewsModel.setHead(obj.getString("upic"));

                    list.add(NewsModel);
                }
            }
        }
        aq.setC(c);
        aq.setMsg(msg);
        aq.setList(list);
        aq.setObj(isMore);

        return aq;
    }
	
}
