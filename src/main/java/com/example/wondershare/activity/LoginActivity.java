/*
 * Lets the user sign in with a Tencent Weibo or Sina Weibo account. A button click starts ShareSDK
 * authorization, and the SDK's callbacks are passed through UIHandler to handleMessage on the UI
 * thread. A completed authorization makes bindWeibo send the account's token and profile to the
 * server as task 14 through TaskCore. onFinish_Task then either stores the returned user info and
 * broadcasts the login, or shows an error and removes the platform account. The static progress
 * dialog and the isBinding flag are shared by all of these steps, so the dialog can be shown again
 * when the activity resumes during binding.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements TaskListener,
		PlatformActionListener, Handler.Callback {

	/**
	 * These are the message.what values that onCancel, onError and onComplete send through
	 * UIHandler, and that handleMessage switches on.
	 */
	private final static int          		MSG_AUTHORIZE_ERROR = 11;
	private final static int 				MSG_AUTHORIZE_COMPLETE = 12;
	private final static int 			    MSG_AUTHORIZE_CANCEL = 13;
	
	private SharedPreferences               spOtherInfo;
	private Button 							btnTencentLogin;
	private Button 							btnSinaLogin;
	private Button                          btnReturn;
	
	private String                          msg_is_loading = "正在加载，请稍后...";
	private String                          msg_is_getting_userinfo = "正在获取用户信息，请稍后...";
	/**
	 * The dialog is static, so it is shared by every instance, and each onCreate replaces it
	 * through initDialog.
	 */
	private static ProgressDialog           progressDialog;
	/**
	 * Holds the name of the platform whose button was clicked last; onFinish_Task uses it to
	 * remove that platform's account after a failed login.
	 */
	private String                          loginPlat = "";
	/**
	 * Set on a button click and again when authorization completes; cleared on error, cancel or
	 * task finish. While it is true, onResume shows the dialog again.
	 */
	private boolean 						isBinding = false; //判断是否是正在绑定微博过程中
	
	
	/**
	 * Resets only isBinding; the dialog and loginPlat are left unchanged.
	 */
	private void clearVars(){
		isBinding = false;
	}
	
	/**
	 * 打开登录界面
	 * @param context
	 */
	public static void open(Context context){
		// The caller must pass an Activity, because the context is cast to Activity for the
		// slide-in animation.
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}
	
	private void initDialog(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg_is_loading);
		progressDialog.setCancelable(false);
	}
	
	private void initViews(){
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		tvTitle.setText("登录");
		btnReturn = (Button) findViewById(R.id.btn_title_goback);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		btnTencentLogin = (Button) this.findViewById(R.id.btnTencentLogin);
		btnSinaLogin = (Button) this.findViewById(R.id.btnSinaLogin);
	}
	
	/**
	 * 返回
	 */
	private void goBack(){
		// Used both by the back key and after a successful login; it also removes this activity
		// from the list that MyApplication keeps.
		finish();
		overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			goBack();
		}
		// super is still called after goBack, so the default back handling runs as well.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		MyApplication.getInstance().addActivity(this);
		// These preferences are later handed to TaskCore.golfTask in bindWeibo.
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		
		initViews();
		initDialog();
		btnTencentLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!Utils.getInstance().isNetworkConnected(LoginActivity.this)){
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.net_disabled), Toast.LENGTH_LONG).show();
					return;
				}
				if(progressDialog!=null)progressDialog.show();
				Platform tw = ShareSDK.getPlatform(LoginActivity.this, TencentWeibo.NAME);
				tw.setPlatformActionListener(LoginActivity.this);
				// Tencent authorization allows single sign-on, while the Sina button turns it off.
				tw.SSOSetting(true);
				ShareSDK.removeCookieOnAuthorize(true);
				tw.authorize();
				// The flag is set right after authorize() so that, when the user comes back from
				// the authorization screen, onResume shows the dialog again.
				isBinding = true;
				loginPlat = TencentWeibo.NAME;
			}
		});

		btnSinaLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!Utils.getInstance().isNetworkConnected(LoginActivity.this)){
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.net_disabled), Toast.LENGTH_LONG).show();
					return;
				}
				if(progressDialog!=null)progressDialog.show();
				Platform weibo = ShareSDK.getPlatform(LoginActivity.this, SinaWeibo.NAME);
				weibo.setPlatformActionListener(LoginActivity.this);
				weibo.SSOSetting(false);
				ShareSDK.removeCookieOnAuthorize(true);
				weibo.authorize();
				isBinding = true;
				loginPlat = SinaWeibo.NAME;
			}
		});

	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing before the activity goes away.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		//稍后关闭仍在显示的进度框
		AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(500);
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if(progressDialog!=null && isBinding && !progressDialog.isShowing()){
			progressDialog.show();
		}
		super.onResume();
	}
	
	/**
	 * Runs on the UI thread because UIHandler delivers the messages here; it returns false for
	 * every case.
	 */
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
			case MSG_AUTHORIZE_COMPLETE: {
				// msg.obj is the Platform that onComplete attached to the message.
				Platform plat = (Platform) msg.obj;
				// Switches the dialog text to the user-info message; onFinish_Task sets it back to
				// the loading text.
				progressDialog.setMessage(msg_is_getting_userinfo);
				progressDialog.show();
				isBinding = true;
				bindWeibo(plat);
			}break;
			case MSG_AUTHORIZE_ERROR: {
				clearVars();
				// The flag was already cleared by clearVars, so this assignment only repeats that
				// reset.
				if(progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					isBinding = false;
				}
				Toast.makeText(this,
						getResources().getString(R.string.authorize_failed), Toast.LENGTH_SHORT).show();
			}break;
			case MSG_AUTHORIZE_CANCEL: {
				clearVars();
				if(progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					isBinding = false;
				}
				Toast.makeText(this,
						getResources().getString(R.string.authorize_canceled), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return false;
	}

	public void onCancel(Platform platform, int action) {
		// Only action value 1 is forwarded; callbacks for any other action are ignored. The same
		// check is made in onComplete and onError.
		if (action == 1) {
			UIHandler.sendEmptyMessage(MSG_AUTHORIZE_CANCEL, this);
		}
	}

	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == 1) {
			// Carries the platform over to handleMessage, which needs it for bindWeibo.
			Message msg = Message.obtain();
			msg.obj = platform;
			msg.what = MSG_AUTHORIZE_COMPLETE;
			UIHandler.sendMessage(msg, this);
		}
	}

	public void onError(Platform platform, int action, Throwable t) {
		if (action == 1) {
			UIHandler.sendEmptyMessage(MSG_AUTHORIZE_ERROR, this);
		}
	}
	
	
	/**
	 * 绑定微博
	 * @param plat
	 */
	private void bindWeibo(Platform plat) {
		try
        {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonData = new JSONObject();
            // Task number 14 is what onFinish_Task checks through getTaskNO to recognise this
            // reply.
            jsonData.put("ino", 14);
            jsonData.put("uid", Util.uid);
            String token = plat.getDb().getToken();
            String wbuid = plat.getDb().getUserId();
            String wbupic = plat.getDb().getUserIcon();
            String wbuname = plat.getDb().get("nickname");
            String wbugender = plat.getDb().getUserGender();
            if(wbugender!=null){
            	// Maps "m" to "1", "f" to "2" and any other value to "0"; a null gender also
            	// becomes "0".
            	wbugender = wbugender.equals("m")?"1":(wbugender.equals("f")?"2":"0");
            }else{
            	wbugender = "0";
            }
            //1-新浪微博，0-腾讯微博
            if(plat.getName().equals(SinaWeibo.NAME)){
            	jsonData.put("wbtype", "1");
            }else if(plat.getName().equals(TencentWeibo.NAME)){
            	jsonData.put("wbtype", "0");
            }
            jsonData.put("wbuid", wbuid);
            jsonData.put("wbupic", wbupic);
            jsonData.put("wbuname", wbuname);
            jsonData.put("wbugender", wbugender);
            jsonData.put("token", token);
            jsonArray.put(jsonData);
            String jsonStr = jsonArray.toString();
            // The request body has the form json={"data":[{"ino":14,"uid":...,"wbtype":"1",...}]},
            // with one object in the array.
            TaskCore.getInstance(this).golfTask(this, "json={\"data\":"+jsonStr+"}", spOtherInfo,"1", true);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
	

	@Override
	public void onFinish_Task(BasicAnalytic analytic) {
		// The dialog is dismissed first, whatever the outcome.
		if(progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			isBinding = false;
		}
		if(analytic.getTaskNO() == 14) {
			if(analytic.getC() == 200) {
				UserInfoModel userInfo = (UserInfoModel) ((Analytic_Query) analytic).getObj();
				// The pattern rounds to a whole number without grouping, using the default
				// half-even rounding: "12.6" becomes "13" and "12.5" becomes "12".
				DecimalFormat df2 = new DecimalFormat("#####0");
				userInfo.setUmoney(df2.format(new BigDecimal(userInfo.getUmoney())));
				SharePrefUtils.writeUserInfo(this, userInfo);
				
				//Umeng绑定微博统计事件
				String umengBindWeiboEvent = "";
				// The event name is chosen by comparing uid with the Sina and Tencent ids; if
				// neither matches, it stays empty and is still passed to onEvent.
				if(userInfo.getUid().equals(userInfo.getSinaid())){
					umengBindWeiboEvent = "bind_weibo";
				}else if(userInfo.getUid().equals(userInfo.getTencentid())){
					umengBindWeiboEvent = "bind_tencent";
				}
				
				// Tells other components that the login finished, after the user info has been
				// written.
				BroadcastUtils.sendLoginBroadcast(this);
				
				Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
				MobclickAgent.onEvent(this.getApplicationContext(), umengBindWeiboEvent);
				// The return skips the account removal below, so the authorization is kept only on
				// success.
				goBack();
				return;
			} else if(analytic.getC() == 201) {
				// For code 201 the server's own message is shown rather than the generic network
				// error.
				Toast.makeText(this, analytic.getMsg(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
		}
		// Every outcome other than success reaches this point: the platform account is removed, so
		// the next click authorizes again, and the dialog text is reset for the next attempt.
		Platform weiboOrTencent = ShareSDK.getPlatform(loginPlat);
		weiboOrTencent.removeAccount();
		progressDialog.setMessage(msg_is_loading);
	}
}
