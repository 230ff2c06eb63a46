/*
 * Turns a JSON activity-list response into an Analytic_Query that holds the status code, the
 * message, the server time and a list of ActivityInfoModel objects. For code 200, each Model
 * element is copied field by field. Its picmodel array becomes ActivityPicModel entries, and its
 * attendlist text is parsed by a TaskGetAttendActivityList into the activity's user list. Any
 * other code skips the body, which leaves an empty list and an empty SystemTime. A missing
 * required key or a value of the wrong type makes org.json throw, and analytic() passes that
 * exception on to its caller.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetActivityInfoList extends AbstractAnalyticTask {

    @Override
    public BasicAnalytic analytic(String jsonStr, String wifiMac, int index)
            throws Exception {
        Analytic_Query analytic = new Analytic_Query();
        List<?> list = new ArrayList<>();
        JSONObject object = new JSONObject(jsonStr);
        int c = object.getInt("c");
        String msg = object.getString("msg");
        // Stays empty unless the code is 200, so callers reading obj get "" on failure.
        String SystemTime = "";
        if (c == 200) {
            SystemTime = object.getString("SystemTime");
            String model = object.getString("Model");
            // An empty Model is recognised by its text "[]" and skipped, which leaves the returned
            // list empty rather than null.
            if (!model.equals("[]")) {
                JSONArray array = object.getJSONArray("Model");
                // One nested parser serves every activity in the loop, and each of its analytic
                // calls starts from a fresh Analytic_Query and list.
                TaskGetAttendActivityList getAttendActivityList = new TaskGetAttendActivityList();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    ActivityInfoModel activityInfoModel = new ActivityInfoModel();
                    activityInfoModel.setId(jsonObject.getString("id"));
                    activityInfoModel.setAid(jsonObject.getString("aid"));
                    activityInfoModel.setAtitle(jsonObject.getString("atitle"));
                    activityInfoModel.setAdetails(jsonObject.getString("adetails"));
                    activityInfoModel.setAtype(jsonObject.getInt("atype"));
                    activityInfoModel.setUid(jsonObject.getString("uid"));
                    activityInfoModel.setUnickname(jsonObject.getString("unickname"));
                    activityInfoModel.setUpic(jsonObject.getString("upic"));
                    activityInfoModel.setUpicmd5(jsonObject.getString("upicmd5"));
                    activityInfoModel.setAcreatetime(jsonObject.getLong("acreatetime"));
                    activityInfoModel.setAbegintime(jsonObject.getString("abegintime"));
                    activityInfoModel.setAendtime(jsonObject.getString("aendtime"));
                    activityInfoModel.setAmaxnum(jsonObject.getInt("amaxnum"));
                    activityInfoModel.setActualnum(jsonObject.getInt("actualnum"));
                    activityInfoModel.setUseattendvantages(jsonObject.getInt("useattendvantages"));
                    activityInfoModel.setUsevotevantages(jsonObject.getInt("usevotevantages"));
                    activityInfoModel.setRewardvantages(jsonObject.getInt("rewardvantages"));
                    activityInfoModel.setIsrecommend(jsonObject.getInt("isrecommend"));
                    String picmodel = jsonObject.getString("picmodel");
                    List<ActivityPicModel> list1 = new ArrayList<>();
                    // Pictures get the same "[]" check, so an activity with no pictures gets an
                    // empty list, never null.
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
                    activityInfoModel.setApiclist(list1);
                    // The attendlist value is parsed as a complete response string with its own c,
                    // msg and Model keys; an empty mac and index 0 are passed along.
                    BasicAnalytic basicQueryAnalytic = getAttendActivityList.analytic(
                            jsonObject.getString("attendlist"), "", 0);
                    // A nested code other than 200 leaves the activity's user list null rather
                    // than empty, so code that reads getUserlist sees both forms.
                    if (basicQueryAnalytic.getC() == 200) {
                        activityInfoModel.setUserlist(((Analytic_Query) basicQueryAnalytic).getList());
                    } else {
                        activityInfoModel.setUserlist(null);
                    }
                    ((List<ActivityInfoModel>) list).add(activityInfoModel);
                }
            }
        }
        analytic.setC(c);
        analytic.setMsg(msg);
        // obj carries the server time string and list carries the parsed activities; with code 200
        // and a Model of "[]", the list is empty but SystemTime is still set.
        analytic.setObj(SystemTime);
        analytic.setList(list);
        return analytic;
    }
}
