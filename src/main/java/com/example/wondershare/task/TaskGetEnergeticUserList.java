/*
 * Converts a user-list response into UserInfoModel objects held in an Analytic_Query's list,
 * together with the status code and message. Only code 200 with a Model other than "[]" produces
 * entries; otherwise the list is empty.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetEnergeticUserList extends AbstractAnalyticTask {

    @Override
    public BasicAnalytic analytic(String jsonStr, String wifiMac, int index)
            throws Exception {
        Analytic_Query analytic = new Analytic_Query();
        List<UserInfoModel> list = new ArrayList<>();
        JSONObject object = new JSONObject(jsonStr);
        int c = object.getInt("c");
        String msg = object.getString("msg");
        if (c == 200) {
            String model = object.getString("Model");
            if (!model.equals("[]")) {
                JSONArray array = object.getJSONArray("Model");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    UserInfoModel userInfoModel = new UserInfoModel();
                    // The JSON keys map onto differently named model fields: uid to WpUid, wbupic
                    // to head and wbuname to nick, while id is read as an int.
                    userInfoModel.setWpUid(jsonObject.getString("uid"));
                    userInfoModel.setHead(jsonObject.getString("wbupic"));
                    userInfoModel.setNick(jsonObject.getString("wbuname"));
                    userInfoModel.setId(jsonObject.getInt("id"));
                    list.add(userInfoModel);
                }
            }
        }
        // No obj is set on this result, so callers get only the code, the message and the user
        // list.
        analytic.setC(c);
        analytic.setMsg(msg);
        analytic.setList(list);
        return analytic;
    }
}
