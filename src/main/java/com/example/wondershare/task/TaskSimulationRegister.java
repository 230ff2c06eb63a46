/*
 * Parses a simulated-registration JSON reply into an Analytic_Query holding c, msg and, as obj,
 * the uid string returned on success.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskSimulationRegister extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String iValue, String errorInfo, int type) throws Exception {
		BasicAnalytic analytic = null;
		Analytic_Query behaviorQueryAnalytic = new Analytic_Query();
		int c;
		String msg;
		// Starts empty, so obj is an empty string rather than null whenever c is not 200.
		String uid="";
		JSONObject json = null;
		json = new JSONObject(iValue);//解析json
		c = json.getInt("c");
		msg = json.getString("msg");
		if(c == 200){
			uid=json.getString("uid");
		}
		behaviorQueryAnalytic.setC(c);
		behaviorQueryAnalytic.setMsg(msg);
		behaviorQueryAnalytic.setObj(uid);
		analytic = behaviorQueryAnalytic;
		return analytic;
	}

}
