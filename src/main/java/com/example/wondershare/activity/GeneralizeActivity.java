/*
 * Shows how many people the signed-in user has brought in through sharing, their points, and the
 * reward rules. With a uid and a network connection, loading chains two requests: ino 25 returns
 * the spread count, and only if it succeeds does ino 10 return user info, whose money and account
 * number are written to SharePrefUtils before the text is built. Any reply other than success ends
 * in the network-error panel, which retries on tap. Without a uid a login button shows, and
 * onResume starts loading once the user comes back signed in; the static isChangedMoney makes
 * onResume reread the money from preferences.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.HtmlTextView.HtmlTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推广界面，显示用户推广人数和积分
 */
public class GeneralizeActivity extends Activity implements View.OnClickListener {
	private AnimationDrawable animation;
	private Button btnLoginEntry;
	private HtmlTextView htvIntegrationRule;
	private LinearLayout llRecommend;
	private RelativeLayout rlLoading;
	private RelativeLayout rlNetStatus;
	private SharedPreferences spOtherInfo;
	private ScrollView svGeneralize;
	private TextView tvChangeEntry;
	private TextView tvRecommendCount;
	/**
	 * 用户推广的人数
	 */
	private String spreadCount="0";
    /**
     * 用户拥有的积分
     */
	private String userMoney = "0";
	/**
	 * 积分信息是否发生了变化
	 */
	public static boolean isChangedMoney = false;

	/**
	 * Shared failure path for both requests: it shows the error image in the network panel, hides
	 * the loader and stops its animation; tapping the panel retries through onClick.
	 */
	private void accessNetError() {
		((ImageView) rlNetStatus.getChildAt(0))
				.setImageResource(R.drawable.net_connect_error);
		rlNetStatus.setVisibility(View.VISIBLE);
		rlLoading.setVisibility(View.GONE);
		animation.stop();
	}

	/**
	 * 根据是否登录决定按钮是否显示
	 */
	private void checkIfLogin() {
		// An empty uid means not signed in; the equals call requires Util.uid to be non-null.
		if (!Util.uid.equals("")) {
			if (!Utils.getInstance().isNetworkConnected(this)) {
				rlNetStatus.setVisibility(View.VISIBLE);
				// Offline: the network panel is shown and nothing is requested.
				rlLoading.setVisibility(View.GONE);
			} else {
				getUserSpreadCount();
			}
		} else {
			btnLoginEntry.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取用户推广人数和总积分
	 */
	private void getUserSpreadCount() {
		// The content stays hidden until loadSuccess, and the recommend row stays disabled from
		// initWidgets until the ino 10 reply succeeds.
		svGeneralize.setVisibility(View.GONE);
		llRecommend.setVisibility(View.VISIBLE);
		tvChangeEntry.setVisibility(View.VISIBLE);
		// Sends only the first request; the second is chained from its reply.
		requestData(25);
		rlLoading.setVisibility(View.VISIBLE);
		animation.start();
	}

	/**
	 * 返回上一界面方法
	 */
	private void goBack() {
		this.finish();
		overridePendingTransition(R.anim.default_anim_stay,
				R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(this);
	}

	private void initTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		tvTitle.setText(getResources().getString(R.string.generalization));
		Button btnGoback = (Button) findViewById(R.id.btn_title_goback);
		btnGoback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}

		});

	}

	/**
	 * 初始化界面
	 */
	private void initWidgets() {
		svGeneralize = (ScrollView) findViewById(R.id.sv_generalize);
		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		// Uses the background of the loader's first child, so the layout must give that child an
		// animation drawable.
		animation = (AnimationDrawable) rlLoading.getChildAt(0)
				.getBackground();
		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
		llRecommend = (LinearLayout) findViewById(R.id.ll_recommend_status);
		// Disabled until the user info arrives, so the recommend list can't be opened early.
		llRecommend.setEnabled(false);
		tvRecommendCount = (TextView) findViewById(R.id.tv_recommend_count);
		btnLoginEntry = (Button) findViewById(R.id.btn_login_entry);
		tvChangeEntry = (TextView) findViewById(R.id.tv_change_entry);
		Paint paint = tvChangeEntry.getPaint();
		// Sets the paint flags to underline alone, so the entry is drawn as a link.
		paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvChangeEntry.setText("现在就去兑换  >>");
		tvChangeEntry.setTextColor(getResources().getColor(
				R.color.text_normal_selector));
		htvIntegrationRule = (HtmlTextView) findViewById(R.id.tv_integration_rule);
		htvIntegrationRule
				.setHtmlFromString(
						"<ul>"
								+ "<li>您分享的内容" + "每吸引来一个" + "<font color='red'>新</font>"
								+ "注册用户，您获得" + "<font color='red'>100</font>"
								+ "积分"
								+ " 。"
								+ "</li>"
								+ "<li>"
								+ "您引荐来的用户每吸引来一个"
								+ "<font color='red'>新</font>"
								+ "注册用户，您"
								+ "<font color='red'>坐收渔利</font>"
								+ "获得"
								+ "<font color='red'>20</font>" + "积分" + " 。"
								+ "</li>" + "<li>" + "<font color='red'>首次</font>"
								+ "分享到微信朋友圈，您获得" + "<font color='red'>100</font>"
								+ "积分奖励"
								+ " 。"
								+ "</li>"
								+ "</ul>", true);
	}

	private void loadSuccess() {
		rlLoading.setVisibility(View.GONE);
		animation.stop();
		svGeneralize.setVisibility(View.VISIBLE);
	}

	public static void open(Context context) {
		Intent intent = new Intent(context, GeneralizeActivity.class);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(
				R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}

	/**
	 * 网络数据请求
	 * 
	 * @param ino
	 */
	private void requestData(int ino) {
		try {
			JSONArray json = new JSONArray();
			JSONObject objJSON = new JSONObject();
			// ino selects the request; one listener handles both replies by task number.
			objJSON.put("ino", ino);
			objJSON.put("uid", Util.uid);
			json.put(objJSON);
			String mJson = json.toString();
			TaskCore.getInstance(this).golfTask(new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic ba) {
					if (ba.getC() != 200 && ba.getC() != 205) {
						accessNetError();
					} else {
						if (ba.getTaskNO() == 25) {
							if (ba.getC() == 200) {
								Analytic_Query aq = (Analytic_Query) ba;
								// The count is stored before chaining, so it is ready when
								// setUserMoneyView runs after the ino 10 reply.
								spreadCount = (String)aq.getObj();
								// Chains the second request; a failure on ino 25 skips it and
								// shows the error panel.
								requestData(10);
							} else {
								accessNetError();
							}
						}

						if (ba.getTaskNO() == 10) {
							if (ba.getC() == 200) {
								Analytic_Query aq = (Analytic_Query) ba;
								UserInfoModel usm = (UserInfoModel) aq.getObj();
								SharePrefUtils.writeMoney(
										GeneralizeActivity.this, usm.getUmoney());
								// The money is read back from preferences after writing, so the
								// shown value comes from the same source that onResume rereads
								// when isChangedMoney is set.
								userMoney = SharePrefUtils
										.readMoney(GeneralizeActivity.this);
								SharePrefUtils.writeApliayAccount(
										GeneralizeActivity.this,
										usm.getAlipaynum());
								setUserMoneyView();
								llRecommend.setEnabled(true);
								loadSuccess();
							} else {
								accessNetError();
							}
						}

					}
				}

			}, "json={\"data\":" + mJson + "}", spOtherInfo, "1", true);

		} catch (JSONException e) {
			// On JSONException the request is not sent.
			e.printStackTrace();
		}

	}

	private void setListeners() {
		rlNetStatus.setOnClickListener(this);
		llRecommend.setOnClickListener(this);
		btnLoginEntry.setOnClickListener(this);
		tvRecommendCount.setOnClickListener(this);
		tvChangeEntry.setOnClickListener(this);
	}

	/**
	 * 设置用户积分数目
	 */
	private void setUserMoneyView() {
		// Example: with spreadCount "3" and userMoney "300", both numbers appear in red inside the
		// sentence; both stay "0" until loaded.
		tvRecommendCount.setText(Html.fromHtml("您成功分享给了 "
				+ "<font color='red'>" + spreadCount
				+ "</font> 个人，拥有 " + "<font color='red'>" + userMoney
				+ "</font> 积分。"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_net_status:
			// A retry sends the first request again and brings back the loader.
			if (Utils.getInstance().isNetworkConnected(this)) {
				getUserSpreadCount();
				rlNetStatus.setVisibility(View.GONE);
				rlLoading.setVisibility(View.VISIBLE);
				animation.start();
			} else {
				Toast.makeText(this, getResources().getString(
						R.string.net_disabled), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_login_entry:
			// After sign-in, onResume finds the uid and the still-visible button and starts
			// loading.
			LoginActivity.open(this);
			break;

		case R.id.ll_recommend_status:
			if (Utils.getInstance().isNetworkConnected(this)) {
				// The row only responds once it has been enabled after the user info reply.
				RecommendListActivity.open(this);
			} else {
				Toast.makeText(this, getResources().getString(
						R.string.net_disabled), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_change_entry:
			// Passes the points currently shown, as a string.
			IntegrationChangeActivity.open(this,userMoney);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_generalize);
		MyApplication.getInstance().addActivity(this);
		// Set before checkIfLogin, because every request sends these preferences.
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		initTitleView();
		initWidgets();
		setListeners();
		checkIfLogin();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!Util.uid.equals("")) {
			// A visible login button marks a screen that was opened while signed out; it is hidden
			// and loading starts, so later resumes by a signed-in user don't reload.
			if (btnLoginEntry.getVisibility() == View.VISIBLE) {
				btnLoginEntry.setVisibility(View.GONE);
				getUserSpreadCount();
			}
		}
		
		// Handled once: the money is reread from preferences and the flag is cleared, so later
		// resumes skip this step.
		if (isChangedMoney) {
			userMoney = SharePrefUtils.readMoney(this);
			setUserMoneyView();
			isChangedMoney = false;
		}
	}
}
