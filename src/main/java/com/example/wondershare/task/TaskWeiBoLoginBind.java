/*
 * Parses the JSON reply of a Weibo login-and-bind call into an Analytic_Query. c and msg are
 * always copied over. When c is 200, a UserInfoModel is filled from top-level keys and stored as
 * obj. On any other code obj stays null, so callers must check c or obj before using the user.
 */
package com.example.wondershare.task;

import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.json.JSONObject;

public class TaskWeiBoLoginBind extends AbstractAnalyticTask {

	public TaskWeiBoLoginBind() {
		super();
	}

	@Override
	public BasicAnalytic analytic(String iValue, String errorInfo, int type) throws Exception {
		BasicAnalytic analytic = null;
		Analytic_Query behaviorQueryAnalytic = new Analytic_Query();
		UserInfoModel model=null;
		int c;
		String msg;
		JSONObject json = null;
		json = new JSONObject(iValue);//解析json
		c = json.getInt("c");
		msg = json.getString("msg");
		// Every key below must be present with the matching type, or the getter throws and nothing
		// is returned. The reply's uid goes to wpUid, while wbuid goes to uid.
		if(c == 200){
			model = new UserInfoModel();
			model.setWpUid(json.getString("uid"));
			model.setWbtype(json.getInt("wbtype"));
			model.setUid(json.getString("wbuid"));
			model.setHead(json.getString("wbupic"));
			model.setNick(json.getString("wbuname"));
			model.setGender(json.getString("gender"));
			model.setIstencentbind(json.getInt("istencentbind"));
			model.setIssinabind(json.getInt("issinabind"));
			model.setTencentid(json.getString("tencentid"));
			model.setSinaid(json.getString("sinaid"));
			model.setIsexamine(json.getInt("isexamine"));
			model.setAlipaynum(json.getString("alipaynum"));
			model.setId(json.getInt("id"));
			model.setUmoney(json.getString("umoney"));
		}
		behaviorQueryAnalytic.setC(c);
		behaviorQueryAnalytic.setMsg(msg);
		behaviorQueryAnalytic.setObj(model);
		analytic = behaviorQueryAnalytic;
		return analytic;
	}

}
