/*
 * Parses a user's comments into UserCommentModel entries, each paired with the post it belongs to.
 * For every "Model" element it reads the comment fields, then hands the element's "postdetails"
 * text to TaskGetPostDetails and keeps the comment only if a first post can be taken from the
 * result. Results go into an Analytic_Query with the outer status code and message; the list is
 * empty when "c" is not 200.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.UserCommentModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetUserPostCommentList extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        List<UserCommentModel> list = new ArrayList<UserCommentModel>();
        UserCommentModel NewsModel;

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");

        if (c == 200) {
            if (!j.getString("Model").equals("[]")) {
                JSONArray jsonarry = j.getJSONArray("Model");
                for (int i = 0; i < jsonarry.length(); i++) {
                    JSONObject obj = jsonarry.getJSONObject(i);
                    NewsModel = new UserCommentModel();
                    NewsModel.setComid(obj.getString("comid"));
                    NewsModel.setCcontent(obj.getString("ccontent"));
                    NewsModel.setUid(obj.getString("uid"));
                    String nick = "";
                    try{
                        nick = obj.getString("unickname");
                    }catch(JSONException e){
                        nick = "";
                    }
                    NewsModel.setUnickname(nick);
                    NewsModel.setCtime(obj.getLong("ctime"));
                    NewsModel.setUpic(obj.getString("upic"));

                    // Stays null unless the nested parse yields at least one post, and a null here
                    // keeps the comment out of the list.
                    PostInfoModel postInfoModel = null;

                    // comments whose post details cannot be parsed are skipped
                    try {
                        TaskGetPostDetails tgpd = new TaskGetPostDetails();
                        BasicAnalytic ba = tgpd.analytic(obj.getString("postdetails"),
                                null,
                                0);
                        // Only the first post is used. An empty list, from a non-200 inner code or
                        // an empty "Model", makes get(0) throw, and that exception lands in the
                        // catch below, as do a missing "postdetails" key and malformed JSON.
                        postInfoModel = (PostInfoModel) ((Analytic_Query) ba).getList().get(0);
                    } catch (Exception e) {

                    }

                    if (postInfoModel != null) {
                        NewsModel.setPostInfoModel(postInfoModel);
                        list.add(NewsModel);
                    }
                }
            }
        }
        aq.setC(c);
        aq.setMsg(msg);
        aq.setList(list);

        return aq;
    }
	
}
