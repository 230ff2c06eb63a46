/*
 * Parses a post-details response into an Analytic_Query whose list holds one PostInfoModel per
 * element of the "Model" array, along with the status code and message. Elements are read only
 * when "c" is 200; otherwise the list is empty. TaskGetUserPostCommentList runs it on the
 * "postdetails" text of each comment and takes the first entry, so an empty result there makes
 * that comment drop out.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetPostDetails extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        List<PostInfoModel> list = new ArrayList<PostInfoModel>();
        PostInfoModel NewsModel;

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            // The text is compared against "[]", so an empty array skips the loop and leaves the
            // list empty.
            if (!j.getString("Model").equals("[]")) {
                JSONArray jsonarry = j.getJSONArray("Model");
                for (int i = 0; i < jsonarry.length(); i++) {
                    // Every field is read with a throwing getter, including "unickname", so any
                    // missing key aborts the whole parse with JSONException rather than skipping
                    // the element.
                    JSONObject obj = jsonarry.getJSONObject(i);
                    NewsModel = new PostInfoModel();
                    NewsModel.setPid(obj.getString("pid"));
                    NewsModel.setPtitle(obj.getString("id"));
                    NewsModel.setPdetails(obj.getString("pdetails"));
                    NewsModel.setPtype(obj.getInt("ptype"));
                    NewsModel.setUid(obj.getString("uid"));
                    NewsModel.setUnickname(obj.getString("unickname"));
                    NewsModel.setPtime(obj.getLong("ptime"));
                    NewsModel.setPraisecount(obj.getInt("praisecount"));
                    NewsModel.setStepcount(obj.getInt("stepcount"));
                    NewsModel.setUpic(obj.getString("upic"));
                    NewsModel.setUpicmd5(obj.getString("upicmd5"));
                    NewsModel.setPic(obj.getString("pic"));
                    NewsModel.setPicmd5(obj.getString("picmd5"));
                    NewsModel.setPictype(obj.getString("pictype"));
                    NewsModel.setPicwidth(obj.getInt("picwidth"));
                    NewsModel.setPicheight(obj.getInt("picheight"));
                    NewsModel.setPtid(obj.getString("ptid"));
                    NewsModel.setPurl(obj.getString("purl"));

                    list.add(NewsModel);
                }
            }
        }
        aq.setC(c);
        aq.setMsg(msg);
        aq.setList(list);

        return aq;
    }
	
}
