/*
 * Splash screen that shows the app version, fills shared Util fields from the stored user and the
 * channel meta-data, then decides when to open MainActivity. Offline it waits 3 seconds. Online it
 * sends one batched request after 1 second and arms a 5-second fallback. The batch asks for tasks
 * 24, 35 and 30, plus 23 until a first activation is recorded. Replies set Util flags, and the
 * task-30 reply either opens MainActivity or swaps in the guide page, whose button opens it.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.example.wondershare.R;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开机启动页
 */
public class StartActivity extends Activity {

	/**
	 * Created with the activity, so the delayed splash steps it posts run on the main thread.
	 */
	private Handler mHandler = new Handler();

	private LinearLayout ll_page_start;
	private RelativeLayout rl_page_guide;
	private Button btn_enter;

	/**
	 * Each guarded path checks flag <= 0 and increments it before navigating, so only the first of
	 * the task-30 reply, an error reply or the 5-second timeout opens MainActivity.
	 */
	private int flag = 0;

	/**
	 * 跳转到主界面
	 */
	private void enterMainActivity() {
		// Finishing the splash right after starting MainActivity takes it off the back stack.
		startActivity(new Intent(StartActivity.this, MainActivity.class));
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * 初始化导航页
	 */
	private void initGuidePage() {
		// The guide page becomes visible only through the task-30 reply on a first start.
		rl_page_guide = (RelativeLayout) findViewById(R.id.rl_page_guide);
		btn_enter = (Button) findViewById(R.id.btn_enter);
		btn_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterMainActivity();
			}
		});
	}

	/**
	 * 初始化启动页
	 */
	private void initStartPage() {

		ll_page_start = (LinearLayout) findViewById(R.id.ll_page_start);

		TextView tv_check_version = (TextView) findViewById(R.id.tv_page_version);
		tv_check_version.setText("V " + AppUtils.getVersion(this));

	}

	/**
	 * 首次安装就激活
	 */
	private void isShowGuidePage() {

		// Builds one batch with tasks 24, 35 (with the IMEI) and 30, and adds task 23 with the
		// IMEI only while no first activation is stored; the listener then branches on each
		// reply's task number.
		SharedPreferences spOtherInfo = Utils.getInstance()
				.getSharedPreferences(this);
		JSONArray jsonArray = new JSONArray();

		try {
			JSONObject jsonObject1 = new JSONObject();
			jsonObject1.put("ino", 24);
			jsonArray.put(jsonObject1);
			JSONObject jsonObject2 = new JSONObject();
			jsonObject2.put("ino", 35);
			jsonObject2.put("imei", Utils.getInstance()
					.getPhoneIMEI(StartActivity.this));
			jsonArray.put(jsonObject2);
			JSONObject jsonObject3 = new JSONObject();
			jsonObject3.put("ino", 30);
			jsonArray.put(jsonObject3);
			if (!SharePrefUtils.readFlagFirstActive(StartActivity.this)) {
				JSONObject jsonObject4 = new JSONObject();
				jsonObject4.put("ino", 23);
				jsonObject4.put("imei",
						Utils.getInstance().getPhoneIMEI(StartActivity.this));
				jsonArray.put(jsonObject4);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonResult = jsonArray.toString();

		TaskCore.getInstance(StartActivity.this).golfTask(new TaskListener() {

			@Override
			public void onFinish_Task(BasicAnalytic basicAnalytic) {
				if (basicAnalytic.getC() == 200) {
					if (basicAnalytic.getTaskNO() == 23) {
						// Recording the activation keeps task 23 out of later batches.
						SharePrefUtils.writeFlagFirstActive(StartActivity.this,
								true);
					}
					if (basicAnalytic.getTaskNO() == 24) {
						String result = ((Analytic_Query) basicAnalytic)
								.getObj().toString();
						if (result.equals("1")) {
							// Util.isShowGeneralize here and Util.isShowRandomUser below are true
							// only when the reply's obj is the string "1".
							Util.isShowGeneralize = true;
						} else {
							Util.isShowGeneralize = false;
						}
					}
					if (basicAnalytic.getTaskNO() == 35) {
						String result = ((Analytic_Query) basicAnalytic)
								.getObj().toString();
						if (result.equals("1")) {
							Util.isShowRandomUser = true;
						} else {
							Util.isShowRandomUser = false;
						}
					}
					if (basicAnalytic.getTaskNO() == 30) {
						if (flag <= 0) {
							flag++;
							// A first start is one where the stored first-start flag is unset. The
							// flag is written at once; then obj "1" shows the guide page and "0"
							// opens MainActivity. Later starts open MainActivity directly.
							if (SharePrefUtils
									.readFlagFirstStart(StartActivity.this)) {
								enterMainActivity();
							} else {
								SharePrefUtils.writeFlagFirstStart(
										StartActivity.this, true);
								String str = (String) ((Analytic_Query) basicAnalytic)
										.getObj();
								if (str.equals("1")) {
									ll_page_start.setVisibility(View.GONE);
									rl_page_guide.setVisibility(View.VISIBLE);
								} else if (str.equals("0")) {
									enterMainActivity();
								}
							}
						}
					}
				} else {
					// Any non-200 reply opens MainActivity unless a guarded path already has.
					if (flag <= 0) {
						flag++;
						enterMainActivity();
					}
				}

			}
		}, "json={\"data\":" + jsonResult + "}", spOtherInfo, "1", true);

	}

	/**
	 * 判断是否为渠道包
	 */
	private boolean isUserChnPackage() {

		// Removes every "WPDZANDROID" from the channel, or every "WPDANDROID" if that changed
		// nothing. The rest counts only when it is six characters that parse to a non-zero int:
		// "WPDZANDROID123456" gives true, "WPDANDROID000000" or "WPDANDROIDabc123" give false.
		String chn = Util.chn.replace("WPDZANDROID", "");
		if (Util.chn.equals(chn)) {
			chn = Util.chn.replace("WPDANDROID", "");
		}

		int c = 0;
		if (chn.length() == 6) {
			try {
				c = Integer.parseInt(chn);
			} catch (Exception e) {
				c = 0;
			}
		}

		if (c == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 给一些公共变量赋值
	 */
	private void setPublicVars() {
		// 读取user信息
		UserInfoModel userInfoModel = SharePrefUtils
				.readUserInfo(StartActivity.this);
		// Util.uid read here is what later requests send, and the channel set below is what
		// isUserChnPackage parses, so this must run before it.
		Util.uid = userInfoModel.getWpUid();
		Util.sinaBind = userInfoModel.getSinaid();
		Util.tencentBind = userInfoModel.getTencentid();

		Util.chn = AppUtils.getMetaData(StartActivity.this, "UMENG_CHANNEL");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.start_page);

		initStartPage();
		initGuidePage();
		setPublicVars();

		if (isUserChnPackage()) {
			MobclickAgent.onEvent(this, "qudaopkg_activated");
		}

		// Offline, no request is sent, and MainActivity opens after 3 seconds whether or not this
		// is a first start.
		if (!Utils.getInstance().isNetworkConnected(StartActivity.this)) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					enterMainActivity();
				}
			}, 3000);
		} else {

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isShowGuidePage();
				}
			}, 1 * 1000);
			// Fallback for when neither a task-30 reply nor an error reply has navigated within 5
			// seconds of onCreate.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (flag <= 0) {
						flag++;
						enterMainActivity();
					}
				}
			}, 5 * 1000);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so key presses get none of Activity's own handling
		// and back does not leave the splash.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// JPush is told of every pause and resume so its tracking covers this screen.
		JPushInterface.onPause(StartActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(StartActivity.this);
	}

}
