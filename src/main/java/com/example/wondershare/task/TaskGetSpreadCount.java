/*
 * Reads the status code, message and "spreadcount" string from a response and returns them in an
 * Analytic_Query, with the count in the object slot.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskGetSpreadCount extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        // This is read whatever "c" is, so a failure response lacking "spreadcount" throws
        // JSONException instead of returning its code.
        String count = j.getString("spreadcount");

        aq.setC(c);
        aq.setMsg(msg);
        aq.setObj(count);

        return aq;
    }
	
}
