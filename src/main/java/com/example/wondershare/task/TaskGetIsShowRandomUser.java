/*
 * Returns an Analytic_Query holding the response's c, msg and string flag, with flag in obj. All
 * three keys are required for every response, whether or not c is 200.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskGetIsShowRandomUser extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String jsonStr, String wifiMac, int index)
			throws Exception {
		Analytic_Query analytic = new Analytic_Query();
		JSONObject object = new JSONObject(jsonStr);
		int c = object.getInt("c");
		String msg = object.getString("msg");
		String flag = object.getString("flag");
		analytic.setC(c);
		analytic.setMsg(msg);
		analytic.setObj(flag);
		return analytic;
	}

}
