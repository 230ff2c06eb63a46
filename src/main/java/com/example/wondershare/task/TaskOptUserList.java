/*
 * Parses a user list into UserInfoModel entries, one per "Model" element, returned with the status
 * code and message in an Analytic_Query. Each entry is filled from the same keys TaskGetUserInfo
 * reads at the top level, plus the element's "uid". Elements are read only when "c" is 200 and
 * "Model" is not the text "[]"; otherwise the list is empty.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskOptUserList extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        List<UserInfoModel> list = new ArrayList<UserInfoModel>();
        UserInfoModel NewsModel;

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            if (!j.getString("Model").equals("[]")) {
                JSONArray jsonarry = j.getJSONArray("Model");
                for (int i = 0; i < jsonarry.length(); i++) {
                    JSONObject obj = jsonarry.getJSONObject(i);
                    NewsModel = new UserInfoModel();

                    // The element's "uid" goes to setWpUid, while the numeric "id" goes to setId
                    // further down.
                    NewsModel.setWpUid(obj.getString("uid"));
                    NewsModel.setHead(obj.getString("wbupic"));
                    NewsModel.setNick(obj.getString("wbuname"));
                    NewsModel.setGender(obj.getString("gender"));
                    NewsModel.setIstencentbind(obj.getInt("istencentbind"));
                    NewsModel.setIssinabind(obj.getInt("issinabind"));
                    NewsModel.setTencentid(obj.getString("tencentid"));
                    NewsModel.setSinaid(obj.getString("sinaid"));
                    NewsModel.setIsexamine(obj.getInt("isexamine"));
                    // Every key is required, so one element missing any of them, for example
                    // "alipaynum", aborts the whole parse with JSONException.
                    NewsModel.setAlipaynum(obj.getString("alipaynum"));
                    NewsModel.setId(obj.getInt("id"));
                    NewsModel.setUmoney(obj.getString("umoney"));

                    list.add(NewsModel);
                }
            }
        }
        aq.setC(c);
        aq.setMsg(msg);
        aq.setList(list);

        return aq;
    }
	
}
