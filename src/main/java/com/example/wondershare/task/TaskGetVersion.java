/*
 * Reads version information (current version, minimum version, download url and version text) into
 * a VersionModel, returned with the status code and message.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.VersionModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskGetVersion extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        // Always returned in the object slot, even on a non-200 code, when none of its setters has
        // been called.
        VersionModel um = new VersionModel();

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");
        if(c == 200) {
            um.setVer(j.getString("ver"));
            um.setMinVer(j.getString("minVer"));
            um.setUrl(j.getString("url"));
            um.setVcontent(j.getString("vcontent"));
        }
        aq.setC(c);
        aq.setMsg(msg);
        aq.setObj(um);

        return aq;
    }
	
}
