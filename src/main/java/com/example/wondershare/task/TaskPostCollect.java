/*
 * Turns a collect response into a positional list of three ints (state, count and type, in that
 * order), returned with the status code and message.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TaskPostCollect extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        // Empty when "c" is not 200, so callers indexing positions 0 to 2 must check the code
        // first.
        List<Object> object = new ArrayList<>();

        if (c == 200) {
            object.add(j.getInt("state"));
            object.add(j.getInt("count"));
            object.add(j.getInt("type"));
        }

        aq.setC(c);
        aq.setMsg(msg);
        aq.setList(object);

        return aq;
    }
	
}
