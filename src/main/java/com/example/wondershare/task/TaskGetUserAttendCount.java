/*
 * Reads a user's activity counters (posts, comments, praises, steps, votes, activities and
 * activity comments) into a UserAttendCountModel and returns it with the status code and message.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserAttendCountModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskGetUserAttendCount extends AbstractAnalyticTask {
    @Override
    public BasicAnalytic analytic(String json, String u, int threadId) throws Exception {
        String json_System = json;

        Analytic_Query aq = new Analytic_Query();

        // Created before the status check, so the object slot is never null; on a non-200 code it
        // is returned with none of its setters called.
        UserAttendCountModel uacm = new UserAttendCountModel();

        JSONObject j = new JSONObject(json_System);
        int c = j.getInt("c");
        String msg = j.getString("msg");
        if(c == 200) {
            uacm.setPostcount(j.getInt("postcount"));
            uacm.setCommentcount(j.getInt("commentcount"));
            uacm.setPraisecount(j.getInt("praisecount"));
            uacm.setStepcount(j.getInt("stepcount"));
            uacm.setVotecount(j.getInt("votecount"));
            uacm.setActivitycount(j.getInt("activitycount"));
            uacm.setActivitycommentcount(j.getInt("activitycommentcount"));
        }
        aq.setC(c);
        aq.setMsg(msg);
        aq.setObj(uacm);

        return aq;
    }
	
}
