/*
 * Parses a comment-list response into an Analytic_Query holding the status code, a list of
 * PostCommentModel, the total count and a has-more flag. The top-level "c" gates everything: only
 * when it is 200 are "count", "ismore" and the "Model" array read, and each array element becomes
 * one comment model. Unlike its sibling tasks, it puts the has-more flag in the message slot and
 * the count in the object slot. TaskGetPostList also calls it to parse the comment list embedded
 * in each post.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.PostCommentModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetPostCommentList extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        // These are the defaults returned when c is not 200: ismore stays 0 (so the message
        // becomes "0"), count stays 0 and the list stays empty.
        int ismore = 0;
        int count = 0;
        List<PostCommentModel> list = new ArrayList<PostCommentModel>();
        PostCommentModel NewsModel;

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            count = j.getInt("count");
            ismore = j.getInt("ismore");
            // "Model" is first read as text and compared with "[]", and only when it differs is it
            // parsed as an array, so an empty array yields an empty list.
            if (!j.getString("Model").equals("[]")) {
                JSONArray jsonarry = j.getJSONArray("Model");
                for (int i = 0; i < jsonarry.length(); i++) {
                    JSONObject obj = jsonarry.getJSONObject(i);
                    NewsModel = new PostCommentModel();
                    NewsModel.setId(obj.getInt("id"));
                    NewsModel.setComid(obj.getString("comid"));
                    NewsModel.setCcontent(obj.getString("ccontent"));
                    NewsModel.setUid(obj.getString("uid"));
                    String nick = "";
                    // getString throws JSONException when the key is absent, so a comment without
                    // "unickname" gets an empty nickname instead of failing the whole parse. Every
                    // other field is required, and a missing one aborts with that exception.
                    try{
                        nick = obj.getString("unickname");
                    }catch(JSONException e){
                        nick = "";
                    }
                    NewsModel.setUnickname(nick);
                    NewsModel.setCtime(obj.getLong("ctime"));
                    NewsModel.setPraisecount(obj.getInt("praisecount"));
                    NewsModel.setStepcount(obj.getInt("stepcount"));
                    NewsModel.setUpic(obj.getString("upic"));
                    NewsModel.setUpicmd5(obj.getString("upicmd5"));
                    NewsModel.setPic(obj.getString("pic"));
                    NewsModel.setPicmd5(obj.getString("picmd5"));
                    NewsModel.setIsmycomment(obj.getInt("ismycomment"));

                    list.add(NewsModel);
                }
            }
        }
        aq.setC(c);
        // the message field carries the "ismore" flag for this response
        aq.setMsg(String.valueOf(ismore));
        aq.setList(list);
        // The total count goes in the object slot; for example, a response with count 42 and
        // ismore 1 yields obj 42 and msg "1".
        aq.setObj(count);

        return aq;
    }
	
}
