/*
 * Parses a post-list response into PostInfoModel entries, each carrying its own parsed comment
 * list. For each element of "Model" it fills the post fields, drops posts that have no content for
 * their type, then hands the element's "commentlist" text to a TaskGetPostCommentList and attaches
 * the resulting comments. Results are returned in an Analytic_Query with the outer status code and
 * message; when "c" is not 200 the list is empty.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetPostList extends AbstractAnalyticTask {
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
            if (!j.getString("Model").equals("[]")) {
                JSONArray jsonarry = j.getJSONArray("Model");
                // One comment parser serves every post, and its analytic keeps everything in
                // locals, so reusing it across iterations carries no state from one post to the
                // next.
                TaskGetPostCommentList tgpcl = new TaskGetPostCommentList();
                for (int i = 0; i < jsonarry.length(); i++) {
                    JSONObject obj = jsonarry.getJSONObject(i);
                    NewsModel = new PostInfoModel();
                    NewsModel.setPid(obj.getString("pid"));
                    NewsModel.setPtitle(obj.getString("id"));
                    NewsModel.setPdetails(obj.getString("pdetails"));
                    NewsModel.setPtype(obj.getInt("ptype"));
                    NewsModel.setUid(obj.getString("uid"));
                    String nick = "";
                    try{
                        nick = obj.getString("unickname");
                    }catch(JSONException e){
                        nick = "";
                    }
                    NewsModel.setUnickname(nick);
                    NewsModel.setPtime(obj.getLong("ptime"));
                    NewsModel.setPraisecount(obj.getInt("praisecount"));
                    NewsModel.setStepcount(obj.getInt("stepcount"));
                    NewsModel.setUpic(obj.getString("upic"));
                    NewsModel.setUpicmd5(obj.getString("purl"));
                    NewsModel.setPic(obj.getString("pic"));
                    NewsModel.setPicmd5(obj.getString("picmd5"));
                    NewsModel.setPictype(obj.getString("pictype"));
                    NewsModel.setPicwidth(obj.getInt("picwidth"));
                    NewsModel.setPicheight(obj.getInt("picheight"));
                    NewsModel.setPtid(obj.getString("ptid"));

                    // Posts with no usable content are dropped before their comments are parsed:
                    // type 1 needs a picture that is neither "" nor the text "null", and type 0
                    // needs non-empty details, while other types are always kept. For example,
                    // ptype 1 with pic "null" is skipped.
                    if (NewsModel.getPtype() == 1 && (NewsModel.getPic().equals("") || NewsModel.getPic().equals("null")))
                        continue;
                    if (NewsModel.getPtype() == 0 && NewsModel.getPdetails().equals(""))
                        continue;

                    // "commentlist" holds its own JSON text with its own "c". Any exception from
                    // that parse is not caught here, so one malformed comment list fails the whole
                    // post list.
                    BasicAnalytic ba = tgpcl.analytic(obj.getString("commentlist"), "", 0);
                    // A non-200 inner code leaves the post with a null comment list, not an empty
                    // one, so readers must check for null.
                    if(ba.getC() == 200) {
                        NewsModel.setCommentModelList(((Analytic_Query)ba).getList());
                    }else {
                        NewsModel.setCommentModelList(null);
                    }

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
