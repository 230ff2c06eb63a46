/*
 * Builds a UserInfoModel from the top-level fields of a user-info response and returns it with the
 * status code and message. Fields are read only when "c" is 200, and every one is required, so a
 * missing key throws JSONException.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskGetUserInfo extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        // Stays null on a non-200 code, so callers must check the object slot for null before
        // using it.
        UserInfoModel user = null;

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            user = new UserInfoModel();

            // Avatar and nickname come from "wbupic" and "wbuname".
            user.setHead(j.getString("wbupic"));
            user.setNick(j.getString("wbuname"));
            user.setGender(j.getString("gender"));
            user.setIstencentbind(j.getInt("istencentbind"));
            user.setIssinabind(j.getInt("issinabind"));
            user.setTencentid(j.getString("tencentid"));
            user.setSinaid(j.getString("sinaid"));
            user.setIsexamine(j.getInt("isexamine"));
            user.setAlipaynum(j.getString("alipaynum"));
            user.setId(j.getInt("id"));
            user.setUmoney(j.getString("umoney"));

        }

        aq.setC(c);
        aq.setMsg(msg);
        aq.setObj(user);

        return aq;
    }
	
}
