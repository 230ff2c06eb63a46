/*
 * Reduces a publish response to its status code and message in an Analytic_Query. No other field
 * is read, and a missing "c" or "msg" throws JSONException.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskMobilePublishActivityInfo extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        aq.setC(c);
        aq.setMsg(msg);

        return aq;
    }
	
}
