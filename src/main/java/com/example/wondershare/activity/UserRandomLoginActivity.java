/*
 * Lets the user pick one account from a list sent by the server and sign in as that account.
 * onCreate registers the screen with the application and sends request 47 for up to maxnum users.
 * The reply either fills the list with nicknames or shows an error panel, and tapping that panel
 * retries while the network is connected. Tapping a nickname saves that user's info locally,
 * removes any stored Sina or Tencent Weibo authorization, broadcasts a login and closes the
 * screen.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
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
import com.example.wondershare.utils.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRandomLoginActivity extends Activity {
	private RelativeLayout rlLoading,rlNetStatus;
	private ListView randomUserListView;
	private AnimationDrawable animation;
	private List<UserInfoModel> userList;
	private SharedPreferences spOtherInfo;
	/**
	 * Upper bound sent as maxnum in request 47.
	 */
	private int maxnum = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_random_login);

		MyApplication.getInstance().addActivity(this);
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		
		initTitleView();
		initViews();
		
		getRandomUserList();
	}
	
	/** 初始化标题布局 */
	private void initTitleView() {
		TextView title = (TextView) findViewById(R.id.tv_title_text);
		title.setText(getIntent().getStringExtra("title"));
		Button btn_goback = (Button) findViewById(R.id.btn_title_goback);
		btn_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	
	private void initViews(){
		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		// The loading panel's first child must have an AnimationDrawable background. It is started
		// and stopped together with the panel's visibility.
		animation = (AnimationDrawable) rlLoading.getChildAt(0).getBackground();
		
		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
		// With no network, a retry tap only shows a toast and the error panel stays up.
		rlNetStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.getInstance().isNetworkConnected(UserRandomLoginActivity.this)){
					getRandomUserList();
				}else{
					Toast.makeText(UserRandomLoginActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		randomUserListView =(ListView) findViewById(R.id.lv_random_user_list);
		randomUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position can index userList directly because the adapter is built from userList
				// in the same order.
				setUserInfo(userList.get(position));
			}
		});
	}
	
	/**从网络获取随机用户列表*/
	private void getRandomUserList(){
		// Hides the error panel and shows the spinner before each request, so a retry looks the
		// same as the first load.
		rlNetStatus.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
		animation.start();
		try {
			JSONArray requestArray = new JSONArray();
			JSONObject requestObject = new JSONObject();
			requestObject.put("ino", 47);
			requestObject.put("maxnum", maxnum);
			requestArray.put(requestObject);
			
			String requestJson = requestArray.toString();
			TaskCore.getInstance(UserRandomLoginActivity.this).golfTask(
					new TaskListener() {
						
						@Override
						public void onFinish_Task(BasicAnalytic task) {
							// Status 200 for task 47 fills the list, and 205 for task 47 shows the
							// error panel. Any status other than 200 or 205 also shows the error
							// panel. A 200 or 205 reply for a different task number changes
							// nothing.
							if(task.getC()==200||task.getC()==205){
								if(task.getTaskNO()==47){
									if(task.getC()==200){
										List list = ((Analytic_Query)task).getList();
										// A null or empty list still ends the loading state,
										// leaving the earlier adapter (or none) in place.
										if(list!=null&&list.size()>0){
											userList = list;
											setUserListAdapter();
										}
										loadSuccess();
									}else{
										accessNetError();
									}
								}
							}else{
								accessNetError();
							}
						}
					}, "json={\"data\":" + requestJson + "}", spOtherInfo,
					"1", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**加载数据成功*/
	private void loadSuccess(){
		rlLoading.setVisibility(View.GONE);
		animation.stop();
	}

	/** 网络异常，加载失败 **/
	private void accessNetError() {
		((ImageView) rlNetStatus.getChildAt(0))
				.setImageResource(R.drawable.net_connect_error);
		rlNetStatus.setVisibility(View.VISIBLE);
		rlLoading.setVisibility(View.GONE);
		animation.stop();
	}
	
	/**设置UserList*/
	private void setUserListAdapter(){
		String[] userArray = new String[userList.size()];
		for(int i=0;i<userList.size();i++){
			// Each nickname is prefixed with a tab character for display.
			userArray[i]= "\t"+userList.get(i).getNick();
		}
		randomUserListView.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_checked,userArray));
	}
	
	/** 登录时加载其它用户信息 **/
	private void setUserInfo(UserInfoModel userInfo){
		
		// 当登录时，将用户信息写入SharedPreferences中保存
		String umoneyStr = new DecimalFormat("#####0").format(new BigDecimal(userInfo.getUmoney()));
		// Money is rounded to a whole number before saving; for example, "99.5" becomes "100"
		// under half-even rounding.
		userInfo.setUmoney(umoneyStr);
		SharePrefUtils.writeUserInfo(UserRandomLoginActivity.this, userInfo);

		ShareSDK.removeCookieOnAuthorize(true);

		// 清除新浪
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		// Each Weibo platform's account is removed only when its stored user id is non-null and
		// non-empty.
		String userId = weibo.getDb().getUserId();
		if (userId != null && !userId.equals("")) {
			weibo.removeAccount();
		}
		
		// 清除腾讯
		Platform tencent = ShareSDK.getPlatform(TencentWeibo.NAME);
		String user = tencent.getDb().getUserId();
		if (user != null && !user.equals("")) {
			tencent.removeAccount();
		}

		// The login broadcast is sent after the new user info has been written to preferences.
		BroadcastUtils.sendLoginBroadcast(UserRandomLoginActivity.this);
		// 0 is the duration value of Toast.LENGTH_SHORT.
		Toast.makeText(UserRandomLoginActivity.this, "登录成功", 0).show();
		goBack();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		this.finish();
		overridePendingTransition(R.anim.default_anim_stay,
				R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(this);
	}
	
	/**
	 * context must be an Activity for the transition cast. title becomes the header text.
	 */
	public static void open(Context context,String title) {
		Intent intent=new Intent(context, UserRandomLoginActivity.class);
		intent.putExtra("title", title);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}
}
