/*
 * Shows the user's points and three fixed cash-out tiers, and submits cash-out requests to the
 * server. The points come from the launching intent, or, when that extra is missing and a uid is
 * set, from a task 10 request whose result is also written to shared preferences. Choosing a tier
 * in IntegralAdapter records the cash amount and enables or disables the exchange button by
 * comparing the tier against the points. The button sends task 28 at once when a payment account
 * is stored; otherwise it opens a dialog whose confirm sends task 27 and, on success, chains into
 * task 28.
 */
package com.example.wondershare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.example.wondershare.view.NoScrollListView;
import com.example.wondershare.view.SubmitDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户积分兑换
 *
 */
public class IntegrationChangeActivity extends Activity {

	private NoScrollListView changeListView;
	private IntegralAdapter adapter;

	private EditText etAlipayAccount;		//输入的支付宝账号
	private TextView tvCurrentIntegration;	//用户当前的积分
	private Button btnIntegration;			//兑换按钮
	private AlertDialog bindAlipayDialog;	//绑定支付宝的弹框
	private SubmitDialog submitDialog;		//提示请求的对话框
	
	private RelativeLayout rlLoading;		//加载框
	private RelativeLayout rlNetStatus;		//网络状态提示
	private ScrollView svIntegrationChange;	//是否显示兑换积分的界面
	private AnimationDrawable animation; 
	
	/**
	 * Starts at 0 and is replaced by the intent extra or the server value; setIntegrationButton
	 * compares it with the chosen tier's cost.
	 */
	private int userIntegration = 0;		//用户当前的积分
	/**
	 * Set to 10, 20 or 30 whenever the checked row is drawn, and sent as omoney in task 28; it
	 * stays 0 until the list has been drawn once.
	 */
	private int userCheckedMoney = 0;		//用户选择要兑换的现金值
	/**
	 * Passed unchanged to every TaskCore request made here.
	 */
	private SharedPreferences spOtherInfo;	//网络请求需要的参数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
		setContentView(R.layout.user_integral_change);
		MyApplication.getInstance().addActivity(this);
		
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		
		// initViews may start getUserIntegration, which needs the loading, retry and content
		// views, so it runs after setContentView; the dialog is only used from clicks, so creating
		// it last is enough.
		initTitleView();
		initIntegralListView();
		initViews();
		initSubmitDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 启动该Acitivity
	 * @param context
	 * @param umoney 当前用户的积分
	 */
	public static void open(Context context, String umoney){
		Intent intent = new Intent(context, IntegrationChangeActivity.class);
		
		// The extra is only added when non-empty; without it, initViews asks the server for the
		// points instead.
		if (umoney != null && !umoney.equals("")) {
			intent.putExtra("umoney", umoney);
		}
		
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		tvTitle.setText(getResources().getString(R.string.integrationChange));

		Button btnBack = (Button) findViewById(R.id.btn_title_goback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
	}

	/**
	 * 初始化积分兑换列表
	 */
	private void initIntegralListView() {
		changeListView = (NoScrollListView) findViewById(R.id.lv_change_list);
		adapter = new IntegralAdapter(this);

		List<String> list = new ArrayList<String>();
		for (int i = 1; i <= 3; i++) {
			// Builds one label per tier, e.g. i = 2 gives 20 yuan for 2000 points; position p in
			// the list therefore means (p + 1) * 10 yuan and (p + 1) * 1000 points.
			list.add("支付宝" + i * 10 + "元返现（" + i * 1000 + "积分）");
		}
		adapter.setData(list);
		changeListView.setAdapter(adapter);
	}
	
	/**
	 * 初始化提示请求的对话框
	 */
	private void initSubmitDialog() {
		submitDialog = new SubmitDialog(this, R.style.FullscreenDialog);
		// Not cancelable, so the back key cannot dismiss it while a request is in progress.
		submitDialog.setCancelable(false);
	}

	/**
	 * 初始化各个组件
	 */
	@SuppressLint("InflateParams")
	private void initViews() {
		svIntegrationChange = (ScrollView) findViewById(R.id.sv_integration_change);
		
		//加载框
		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		// The loading layout's first child must have an AnimationDrawable background, or this cast
		// throws.
		View ivLoading = rlLoading.getChildAt(0);
		animation = (AnimationDrawable) ivLoading.getBackground();
		
		//网络状态提示
		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
		rlNetStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry area reloads the points only when a network is present; otherwise it
				// just shows a toast.
				if(Utils.getInstance().isNetworkConnected(IntegrationChangeActivity.this)) {
					getUserIntegration();
				} else {
					Toast.makeText(IntegrationChangeActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
				}
			}
		});

		tvCurrentIntegration = (TextView) findViewById(R.id.tv_current_integration);
		
		//该界面首次加载时没有获取到用户当前的积分，需要单独进行网络请求
		String integration_string = this.getIntent().getStringExtra("umoney");
		if(integration_string != null && !integration_string.equals("")) {
			// Throws NumberFormatException if the extra is not a plain integer.
			userIntegration = Integer.parseInt(integration_string);
		} else {
			checkIfLogin();
		}
		// When a request was started, this shows 0 until the task 10 callback rewrites the text.
		tvCurrentIntegration.setText(Html.fromHtml("您当前的积分：<font color='red'>" + userIntegration + "</font>"));
		
		//绑定支付宝对话框
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bind_alipay, null);
		etAlipayAccount = (EditText) dialogView.findViewById(R.id.et_dialog_alipay_account);
		Button btnDialogAlipayCancel = (Button) dialogView.findViewById(R.id.btn_dialog_alipay_cancel);
		btnDialogAlipayCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindAlipayDialog.dismiss();
			}
		});
		Button btnDialogAlipayContinue = (Button) dialogView.findViewById(R.id.btn_dialog_alipay_continue);
		btnDialogAlipayContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData(27);
			}
		});
		// Built once and reused; the same EditText keeps the typed account between showings.
		bindAlipayDialog = new AlertDialog.Builder(this).setView(dialogView).create();
		
		//兑换按钮
		btnIntegration = (Button) findViewById(R.id.btn_integration);
		btnIntegration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty stored account means none is bound, so binding (task 27) must come
				// before cash-out.
				if(SharePrefUtils.readAlipayAccount(IntegrationChangeActivity.this).equals("")) {
					//用户没有绑定支付宝账号
					bindAlipayDialog.show();
				} else {
					requestData(28);
				}
			}
		});
	}
	
	/**
	 * 用户登录的情况下则请求数据
	 */
	private void checkIfLogin() {
		// With an empty uid no request is made, and the points stay 0.
		if(!Util.uid.equals("")) {
			if(!Utils.getInstance().isNetworkConnected(this)) {
				rlNetStatus.setVisibility(View.VISIBLE);
				rlLoading.setVisibility(View.GONE);
			} else {
				getUserIntegration();
			}
		}
	}
	
	/**
	 * 请求数据成功后设置界面显示状态
	 */
	private void loadSuccess() {
		rlLoading.setVisibility(View.GONE);
		animation.stop();
		svIntegrationChange.setVisibility(View.VISIBLE);
	}
	
	/**
	 * appapi 请求服务器错误
	 */
	private void accessNetError() {
		// Swaps the retry image to the server-error picture, so the same area serves both
		// no-network and server-error states.
		ImageView ivNetConnect = (ImageView) rlNetStatus.getChildAt(0);
		ivNetConnect.setImageResource(R.drawable.net_connect_error);
		rlNetStatus.setVisibility(View.VISIBLE);
		rlLoading.setVisibility(View.GONE);
		animation.stop();
	}
	

	/**
	 * 1)获取用户积分详情数据
	 */
	private void getUserIntegration() {
		// Hides the retry area and content while the loading animation runs; loadSuccess or
		// accessNetError reverses this.
		rlNetStatus.setVisibility(View.GONE);
		svIntegrationChange.setVisibility(View.GONE);
		rlLoading.setVisibility(View.VISIBLE);
		animation.start();
		
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ino", 10);
			jsonObject.put("uid", Util.uid);
			jsonArray.put(jsonObject);
			String s = jsonArray.toString();
			TaskCore.getInstance(this).golfTask(new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic analytic) {
					// Any code other than 200 or 205 shows the error state; 205 for task 10 also
					// ends in accessNetError, while other task numbers are ignored.
					if (analytic.getC() == 200 || analytic.getC() == 205 ) {
						if (analytic.getTaskNO() == 10) {
							if (analytic.getC() == 200) {
								UserInfoModel model = (UserInfoModel) ((Analytic_Query)analytic).getObj();
								
								//插入用户积分和支付宝账号
								SharePrefUtils.writeMoney(IntegrationChangeActivity.this, model.getUmoney());
								SharePrefUtils.writeApliayAccount(IntegrationChangeActivity.this, model.getAlipaynum());
								
								//当前积分
								userIntegration = Integer.parseInt(SharePrefUtils.readMoney(IntegrationChangeActivity.this));
								tvCurrentIntegration.setText(Html.fromHtml("您当前的积分：<font color='red'>" + userIntegration + "</font>"));
								
								loadSuccess();
								
							} else {
								accessNetError();
							}
						}
					} else {
						accessNetError();
					}
				}
			}, "json={\"data\":" + s + "}", spOtherInfo, "1", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 2）申请兑现时发起兑现申请或者绑定支付宝的请求
	 * 
	 * @param taskNo 服务器任务号，ino=27:绑定支付宝账号,ino=28:发起兑现申请
	 */
	private void requestData(final int taskNo) {
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ino", taskNo);
			jsonObject.put("uid", Util.uid);
			
			/*			绑定支付宝				*/
			if(taskNo == 27) {
				// Sends the trimmed text; the same trimmed value is stored locally once binding
				// succeeds.
				jsonObject.put("alipaynum", etAlipayAccount.getText().toString().trim());
			} 
			/*			兑现请求				*/
			else if(taskNo == 28) {
				jsonObject.put("omoney", userCheckedMoney);
			}
			
			jsonArray.put(jsonObject);
			String s = jsonArray.toString();
			
			submitDialog.doPost("正在提交...");	//设置提示框的显示文本
			
			TaskCore.getInstance(this).golfTask(new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic analytic) {
					// 500 ends either task as a failure before the task number is checked.
					if(analytic.getC() == 500) {
						submitDialog.doFinish("申请失败", false);
						return;
					}
					if (analytic.getTaskNO() == 27) {
						if (analytic.getC() != 200) {
							submitDialog.doFinish("申请失败", false);
						} else {
							//插入本地
							SharePrefUtils.writeApliayAccount(IntegrationChangeActivity.this, etAlipayAccount.getText().toString().trim());
							MobclickAgent.onEvent(getApplicationContext(), "alipay_bangding_finish");
							
							// Chains straight into cash-out, reusing the open submit dialog; the
							// bind dialog stays visible until task 28 succeeds.
							requestData(28);
						}
					} 
					if (analytic.getTaskNO() == 28) {
						// The stored money is overwritten from the result object for every non-500
						// reply, before the status code is checked, and the promotion screen is
						// flagged to refresh.
						SharePrefUtils.writeMoney(IntegrationChangeActivity.this, ((Analytic_Query)analytic).getObj().toString());
						GeneralizeActivity.isChangedMoney = true;	//提示推广界面的积分是否需要更新
						
						if (analytic.getC() == 200) {
							String msg = analytic.getMsg(), dialogContent = "",
									msgList[] = msg.split("，");
							
							// Puts a line break after the first full-width comma and drops the
							// rest, e.g. "A，B，C" becomes "A\nBC".
							dialogContent = msgList[0]+"\n";
							for(int i=1;i<msgList.length;i++){
								dialogContent += msgList[i];
							}
							
							MobclickAgent.onEvent(getApplicationContext(), "cashout_shenqing_submit");	//积分兑换返现提交申请设置统计
							submitDialog.doFinish(dialogContent, true);
							
							//关闭弹框
							if(bindAlipayDialog.isShowing()) {
								bindAlipayDialog.dismiss();
							}
							
						} else if(analytic.getC() == 202){
							String msg = analytic.getMsg(), dialogContent = "",
									msgList[] = msg.split("，");
							
							dialogContent = msgList[0]+"\n";
							for(int i=1;i<msgList.length;i++){
								dialogContent += msgList[i];
							}
							submitDialog.doFinish(dialogContent, false);
						} else {
							submitDialog.doFinish("申请失败", false);
						}
					}
				}
			}, "json={\"data\":" + s + "}", spOtherInfo, "1", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * 返回键的操作
	 */
	private void goBack() {
		// Finishes first, then sets the slide-out transition and removes the activity from the
		// application's list.
		IntegrationChangeActivity.this.finish();
		IntegrationChangeActivity.this.overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(IntegrationChangeActivity.this);
	}
	
	/**
	 * 根据传进来的返现等级来设置按钮的状态
	 */
	private void setIntegrationButton(int rank){
		// Each tier costs rank * 1000 points; with 1500 points, rank 2 (2000) disables the button
		// while rank 1 (1000) enables it.
		if(userIntegration < rank * 1000){
			// Only changes the button when its enabled state actually flips, so redraws of the
			// checked row do not reset it needlessly.
			if(btnIntegration.isEnabled()){
				// A logged-out user has 0 points, so this text tells them to log in instead of
				// saying they lack points.
				if(!Util.uid.equals("")) {
					btnIntegration.setText(getResources().getString(R.string.can_not_change));
				} else {
					btnIntegration.setText(getResources().getString(R.string.need_login_change));
				}
				btnIntegration.setBackgroundResource(R.drawable.roundrect_gray_border_small);
				btnIntegration.setEnabled(false);
			}
		} else {
			if(!btnIntegration.isEnabled()){
				btnIntegration.setText(getResources().getString(R.string.apply_change));
				btnIntegration.setBackgroundResource(R.drawable.btn_roundrect_red_selector);
				btnIntegration.setEnabled(true);
			}
		}
	}

	/**
	 * Single-choice list adapter: states maps each position to whether it is checked, and drawing
	 * the checked row pushes the selection to the activity.
	 */
	private class IntegralAdapter extends BaseAdapter {
		private Context context = null;
		private List<String> list = null;
		private HashMap<Integer, Boolean> states = null;

		public IntegralAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<String>();
			initStates();
		}

		private void initStates() {
			states = new HashMap<Integer, Boolean>();
			// The list is empty at construction, so only position 0 is stored; the loop adds
			// nothing, and other positions get false later in getView.
			states.put(0, true);	//第一项默认被选中
			for (int i = 1; i < list.size(); i++) {
				states.put(i, false);
			}
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.user_integral_list_item, null);

				viewHolder.ll_integral = (LinearLayout) convertView.findViewById(R.id.radio_item_layout);
				viewHolder.rb_integral_icon = (RadioButton) convertView.findViewById(R.id.radio_item_button);
				viewHolder.tv_integral_text = (TextView) convertView.findViewById(R.id.radio_item_text);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Rebound on every call so recycled rows always carry the current position; clearing
			// every key keeps exactly one entry true.
			viewHolder.ll_integral.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//将用户的选项保存至字典中
					for (Integer p : states.keySet()) {
						states.put(p, false);
					}
					states.put(position, true);
					adapter.notifyDataSetChanged();
				}
			});

			boolean res = false;
			// A missing entry counts as unchecked and is stored as false, which fills the map as
			// rows are drawn.
			if (states.get(position) == null || states.get(position) == false) {
				res = false;
				states.put(position, false);
			} else {
				res = true;
				//设置兑换按钮的可点击属性
				setIntegrationButton(position + 1);
				//记录用户点击的兑换项
				userCheckedMoney = (position + 1) * 10;
			}

			viewHolder.rb_integral_icon.setChecked(res);
			viewHolder.tv_integral_text.setText(list.get(position));

			return convertView;
		}

		private class ViewHolder {
			private LinearLayout ll_integral = null;
			private RadioButton rb_integral_icon = null;
			private TextView tv_integral_text = null;
		}

		/**
		 * Replaces the list without calling notifyDataSetChanged or rebuilding states, so it is
		 * called before setAdapter.
		 */
		public void setData(List<String> list) {
			this.list = list;
		}
	}
}
