/*
 * Extracts the "userChnPackUrl" string into the object slot of an Analytic_Query, together with
 * the status code and message.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskGetUserChnPackUrl extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        // Returned as "" whenever "c" is not 200, so callers get an empty string rather than null.
        String url = "";

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            url = j.getString("userChnPackUrl");
        }

        aq.setC(c);
        aq.setMsg(msg);
        aq.setObj(url);

        return aq;
    }
	
}
