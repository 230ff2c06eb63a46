/*
 * Parses a list of attend entries into AttendActivityInfoModel objects held in an Analytic_Query's
 * list, together with the status code and message. TaskGetActivityInfoList and TaskGetMyActivity
 * call it on each activity's attendlist text. For each entry it copies the scalar fields, builds
 * ActivityPicModel entries from picmodel, and hands the attendcommentlist text to a
 * TaskGetAttendActivityCommentList to get that entry's comments. A non-200 code gives an empty
 * list, and a missing required key throws.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.model.AttendActivityInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetAttendActivityList extends AbstractAnalyticTask {

    @Override
    public BasicAnalytic analytic(String jsonStr, String wifiMac, int index)
            throws Exception {
        Analytic_Query analytic = new Analytic_Query();
        List<?> list = new ArrayList<>();
        JSONObject object = new JSONObject(jsonStr);
        int c = object.getInt("c");
        String msg = object.getString("msg");
        if (c == 200) {
            String model = object.getString("Model");
            if (!model.equals("[]")) {
                JSONArray array = object.getJSONArray("Model");
                // Created only when Model has entries, and reused for every entry's comments.
                TaskGetAttendActivityCommentList taskGetAttendActivityCommentList = new TaskGetAttendActivityCommentList();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    AttendActivityInfoModel attendActivityInfoModel = new AttendActivityInfoModel();
                    // id is read as an int here, whereas ActivityInfoModel's id is read as a
                    // string.
                    attendActivityInfoModel.setId(jsonObject.getInt("id"));
                    attendActivityInfoModel.setAttendid(jsonObject.getString("attendid"));
                    attendActivityInfoModel.setAid(jsonObject.getString("aid"));
                    attendActivityInfoModel.setAttenddetails(jsonObject.getString("attenddetails"));
                    attendActivityInfoModel.setPraisecount(jsonObject.getInt("praisecount"));
                    attendActivityInfoModel.setGetvantages(jsonObject.getInt("getvantages"));
                    // percentage is kept as the server's string and is not converted to a number.
                    attendActivityInfoModel.setPercentage(jsonObject.getString("percentage"));
                    attendActivityInfoModel.setStepcount(jsonObject.getInt("stepcount"));
                    attendActivityInfoModel.setUid(jsonObject.getString("uid"));
                    attendActivityInfoModel.setIsmyattend(jsonObject.getInt("ismyattend"));
                    attendActivityInfoModel.setUnickname(jsonObject.getString("unickname"));
                    attendActivityInfoModel.setUpic(jsonObject.getString("upic"));
                    attendActivityInfoModel.setUpicmd5(jsonObject.getString("upicmd5"));
                    attendActivityInfoModel.setCommentcount(jsonObject.getInt("commentcount"));
                    String picmodel = jsonObject.getString("picmodel");
                    List<ActivityPicModel> list1 = new ArrayList<>();
                    // Uses the same "[]" test as Model: an entry with no pictures gets an empty
                    // list rather than null.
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
                    attendActivityInfoModel.setPicList(list1);
                    attendActivityInfoModel.setIswon(jsonObject.getInt("iswon"));
                    attendActivityInfoModel.setIsmyvoted(jsonObject.getInt("ismyvoted"));
                    // isNull is true both for an absent key and for JSON null, so either case sets
                    // the comment list to null instead of letting getString throw.
                    if (!jsonObject.isNull("attendcommentlist")) {
                        // The nested parser puts count in obj and ismore in msg, but only its list
                        // is kept here.
                        BasicAnalytic analytic2 = taskGetAttendActivityCommentList
                                .analytic(
                                        jsonObject.getString("attendcommentlist"),
                                        "", 0);
                        // A nested failure code also yields null, so an entry's comments are null
                        // in two ways: the key is absent or null, or the comment payload reports a
                        // non-200 code.
                        if (analytic2.getC() == 200) {
                            attendActivityInfoModel.setCommentModelList(((Analytic_Query) analytic2).getList());
                        } else {
                            attendActivityInfoModel.setCommentModelList(null);
                        }
                    } else {
                        attendActivityInfoModel.setCommentModelList(null);
                    }
                    ((List<AttendActivityInfoModel>) list).add(attendActivityInfoModel);
                }
            }
        }
        // No obj is set, unlike in the activity-level parsers, so this task returns no server
        // time.
        analytic.setC(c);
        analytic.setMsg(msg);
        analytic.setList(list);
        return analytic;
    }
}
