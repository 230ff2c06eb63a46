/*
 * Parses a post-type response into a list of PostTypeModel, one per "Model" element, returned with
 * the status code and message in an Analytic_Query. Elements are read only when "c" is 200 and
 * "Model" is not the text "[]"; otherwise the list is empty.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.PostTypeModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetPostTypeList extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        List<PostTypeModel> list = new ArrayList<PostTypeModel>();
        PostTypeModel Model;

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            if (!j.getString("Model").equals("[]")) {
                JSONArray jsonarry = j.getJSONArray("Model");
                for (int i = 0; i < jsonarry.length(); i++) {
                    JSONObject obj = jsonarry.getJSONObject(i);
                    Model = new PostTypeModel();
                    Model.setPtid(obj.getString("ptid"));
                    Model.setPtname(obj.getString("ptname"));
                    Model.setPtdescribe(obj.getString("ptdescribe"));
                    // "ishot" is kept as a string while "ptorder" is read as an int, so a
                    // non-numeric ptorder throws JSONException and aborts the parse of the whole
                    // list.
                    Model.setIshot(obj.getString("ishot"));
                    Model.setPic(obj.getString("pic"));
                    Model.setPicmd5(obj.getString("picmd5"));
                    Model.setPtorder(obj.getInt("ptorder"));

                    list.add(Model);
                }
            }
        }
        aq.setC(c);
        aq.setMsg(msg);
        aq.setList(list);

        return aq;
    }
	
}
