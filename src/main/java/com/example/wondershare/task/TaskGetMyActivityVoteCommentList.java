/*
 * Parses a response of attend entries into AttendActivityInfoModel objects, each with a comment
 * (aavcid, aavccontent, aavctime) and its parent activity. For each entry it copies the scalar
 * fields, builds pictures from picmodel, and passes the activityDetails text to a
 * TaskGetActivityDetails, keeping the first activity that parse yields. The result carries the
 * code, the message, SystemTime in obj and the entries in list. A non-200 code skips the body.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.model.AttendActivityInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetMyActivityVoteCommentList extends AbstractAnalyticTask {

    @Override
    public BasicAnalytic analytic(String jsonStr, String wifiMac, int index)
            throws Exception {
        Analytic_Query analytic = new Analytic_Query();
        List<?> list = new ArrayList<>();
        JSONObject object = new JSONObject(jsonStr);
        int c = object.getInt("c");
        String msg = object.getString("msg");
        // Stays "" unless the code is 200.
        String SystemTime = "";
        if (c == 200) {
            SystemTime = object.getString("SystemTime");
            String model = object.getString("Model");
            if (!model.equals("[]")) {
                // A single TaskGetActivityDetails instance handles the activityDetails text of
                // every entry.
                TaskGetActivityDetails taskGetActivityDetails = new TaskGetActivityDetails();
                JSONArray array = object.getJSONArray("Model");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    AttendActivityInfoModel attendActivityInfoModel = new AttendActivityInfoModel();
                    // Unlike TaskGetAttendActivityList, this parser reads no getvantages or
                    // percentage keys, so responses here need not carry them.
                    attendActivityInfoModel.setId(jsonObject.getInt("id"));
                    attendActivityInfoModel.setAttendid(jsonObject.getString("attendid"));
                    attendActivityInfoModel.setAid(jsonObject.getString("aid"));
                    attendActivityInfoModel.setAttenddetails(jsonObject.getString("attenddetails"));
                    attendActivityInfoModel.setPraisecount(jsonObject.getInt("praisecount"));
                    attendActivityInfoModel.setStepcount(jsonObject.getInt("stepcount"));
                    attendActivityInfoModel.setUid(jsonObject.getString("uid"));
                    attendActivityInfoModel.setIsmyattend(jsonObject.getInt("ismyattend"));
                    attendActivityInfoModel.setUnickname(jsonObject.getString("unickname"));
                    attendActivityInfoModel.setUpic(jsonObject.getString("upic"));
                    attendActivityInfoModel.setUpicmd5(jsonObject.getString("upicmd5"));
                    attendActivityInfoModel.setCommentcount(jsonObject.getInt("commentcount"));
                    String picmodel = jsonObject.getString("picmodel");
                    List<ActivityPicModel> list1 = new ArrayList<>();
                    if (!picmodel.equals("[]")) {
                        JSONArray array2 = jsonObject.getJSONArray("picmodel");
                        for (int j = 0; j < array2.length(); j++) {
                            JSONObject jsonObject2 = array2.getJSONObject(j);
                            ActivityPicModel activityPicModel = new ActivityPicModel();
                            activityPicModel.setPic(jsonObject2.getString("pic"));
                            activityPicModel.setPicmd5(jsonObject2.getString("picmd5"));
                            activityPicModel.setPictype(jsonObject2.getString("pictype"));
                            activityPicModel.setPicwidth(jsonObject2.getInt("picwidth"));
                            activityPicModel.setPicheight(jsonObject2.getInt("picheight"));
                            list1.add(activityPicModel);
                        }
                    }
                    // Pictures are stored with setPicList here, as opposed to setApiclist on
                    // ActivityInfoModel.
                    attendActivityInfoModel.setPicList(list1);
                    attendActivityInfoModel.setIswon(jsonObject.getInt("iswon"));
                    attendActivityInfoModel.setIsmyvoted(jsonObject.getInt("ismyvoted"));
                    // The aavc keys are required: a missing one throws JSONException and fails the
                    // whole parse.
                    attendActivityInfoModel.setAavcid(jsonObject.getString("aavcid"));
                    attendActivityInfoModel.setAavccontent(jsonObject.getString("aavccontent"));
                    attendActivityInfoModel.setAavctime(jsonObject.getLong("aavctime"));
                    // An absent or JSON-null activityDetails leaves the parent activity null
                    // without calling the nested parser.
                    if (!jsonObject.isNull("activityDetails")) {
                        BasicAnalytic basicQueryAnalytic = taskGetActivityDetails
                                .analytic(
                                        jsonObject.getString("activityDetails"),
                                        "", 0);
                        // On success, the first element of the nested list becomes the entry's
                        // activity, and any further elements are ignored.
                        if (basicQueryAnalytic.getC() == 200) {
                            attendActivityInfoModel.setActivityInfoModel(((List<ActivityInfoModel>) ((Analytic_Query) basicQueryAnalytic).getList()).get(0));
                        } else {
                            // A non-200 nested code also leaves the activity null.
                            attendActivityInfoModel.setActivityInfoModel(null);
                        }
                    } else {
                        attendActivityInfoModel.setActivityInfoModel(null);
                    }
                    ((List<AttendActivityInfoModel>) list).add(attendActivityInfoModel);
                }
            }
        }
        analytic.setC(c);
        analytic.setMsg(msg);
        // For example, code 200 with a Model of "[]" returns an empty list yet still carries
        // SystemTime in obj.
        analytic.setObj(SystemTime);
        analytic.setList(list);
        return analytic;
    }
}
