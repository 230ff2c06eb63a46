/*
 * Reads a response that lists collect flags and returns them as CollectFlagModel objects, each
 * pairing a uid and a pcid with an integer flag, inside an Analytic_Query along with the code and
 * message. Only code 200 with a Model other than "[]" yields entries; anything else returns an
 * empty list.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.CollectFlagModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetCollectFlag extends AbstractAnalyticTask {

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
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    CollectFlagModel collectFlagModel = new CollectFlagModel();
                    collectFlagModel.setUid(jsonObject.getString("uid"));
                    collectFlagModel.setPcid(jsonObject.getString("pcid"));
                    // A missing flag, or one org.json can't read as an int, throws and aborts the
                    // whole parse, discarding the entries already read.
                    collectFlagModel.setFlag(jsonObject.getInt("flag"));
                    ((List<CollectFlagModel>) list).add(collectFlagModel);
                }
            }
        }
        analytic.setC(c);
        analytic.setMsg(msg);
        analytic.setList(list);
        return analytic;
    }
}
