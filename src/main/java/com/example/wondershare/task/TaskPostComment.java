/*
 * Reads the comment count string from a comment response into the object slot of an
 * Analytic_Query, with the status code and message.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskPostComment extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        // Kept as the string "0" when "c" is not 200.
        String count = "0";

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            count = j.getString("count");
        }

        aq.setC(c);
        aq.setMsg(msg);
        aq.setObj(count);

        return aq;
    }
	
}
