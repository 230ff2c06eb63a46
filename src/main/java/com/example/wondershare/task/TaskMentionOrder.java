/*
 * Reads the status code, message and "umoney" string from a response, putting the string in the
 * object slot.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskMentionOrder extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        String umoney = "";

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        // Read regardless of "c", so a response without "umoney" throws JSONException even when it
        // carries a failure code.
        umoney = j.getString("umoney");
        aq.setObj(umoney);

        aq.setC(c);
        aq.setMsg(msg);

        return aq;
    }
	
}
