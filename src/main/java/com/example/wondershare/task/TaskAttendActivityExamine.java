/*
 * Turns the response text into an Analytic_Query holding only c and msg. Parsing fails with an
 * exception if either key is absent; reserved0 and reserved1 are not read.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

/**
 * 
 * 参加活动审查
 * 
 */
public class TaskAttendActivityExamine extends AbstractAnalyticTask {

	@Override
	public BasicAnalytic analytic(String respText,String reserved0,int reserved1) throws Exception {
		Analytic_Query basicAnalytic = new Analytic_Query();
		JSONObject jsonObject = new JSONObject(respText);
		int c = jsonObject.getInt("c");
		String msg = jsonObject.getString("msg");
		
		basicAnalytic.setC(c);
		basicAnalytic.setMsg(msg);
		return basicAnalytic;
	}

}
