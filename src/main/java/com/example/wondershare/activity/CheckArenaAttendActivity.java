/*
 * Screen that lists an activity's entries still awaiting review and lets the user pass or reject
 * each one. getUncheckedData sends a batched request through TaskCore: ino 39 fetches the activity
 * record and ino 41 fetches the first page of unreviewed entries. Every reply comes back to
 * onFinish_Task, which stores the activity, binds the entries through bindDatas and switches
 * between the loading animation, the list and the no-network view. Pull gestures request more
 * pages, and the action field tells a reload from an append. Long-pressing an entry opens the
 * check dialog, whose state is kept in view tags, and a successful ino 44 submission posts
 * MSG_REFRESH so the whole list reloads. MyAdapter draws the activity header as row 0, backed by
 * an empty placeholder entry, and the entries below it, with images fetched by ImageDownloader.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.model.AttendActivityInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.layouts.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TaskListener so that every TaskCore request made here reports back through
 * onFinish_Task on this instance.
 */
public class CheckArenaAttendActivity extends Activity implements TaskListener{

	/**
	 * title bar
	 */
	private Button title_return;
	/**
	 * Starts fully transparent, and mHandler switches its alpha between 0 and 1 as the list
	 * scrolls.
	 */
	private RelativeLayout arena_title_bar;
	
	/**
	 * 上拉下拉listView
	 */
	private PullListView pullListView;
	/**
	 * 适配器
	 */
	private MyAdapter adapter;
	/**
	 * 每次获取的数据条数
	 */
	private int getcount = 15;
	/**
	 * 用于区分下拉还是上拉的动作：0-下拉刷新，1-上啦加载
	 */
	private int action = 0;
	/**
	 * 第二个item的高度
	 */
	private int secondViewHeight = 0;
	/**
	 * 动画加载页
	 */
	private ImageView ivLoading;
	/**
	 * 动画加载页背景图，一帧动画
	 */
	private AnimationDrawable anim_page_loading;
	/**
	 * 无网络时显示的视图
	 */
	private RelativeLayout rlNetStatus;
	/**
	 * 异步下载图片工具
	 */
	private ImageDownloader mDownloader;
	/**
	 * 大赛对象
	 */
	private ActivityInfoModel activityInfoModel;
	/**
	 * 大赛的参赛列表对象集合
	 */
	private List<AttendActivityInfoModel> attendActivityInfoModels;
	/**
	 * 均匀间隔，10dp
	 */
	private int dp_10;
	/**
	 * share
	 */
	private SharedPreferences spOtherInfo;
	
	/**
	 * Cannot be cancelled by the user. It is shown while a review result is being submitted, and
	 * onFinish_Task dismisses it on any task reply.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * 审核dialog
	 */
	private AlertDialog checkDialog;
	/**
	 * 审核选择标签
	 */
	private TextView tvChooseReasonTitle;
	/**
	 * 选择不通过的理由列表
	 */
	private Spinner spChooseReasonList;
	/**
	 * 提交审核结果Button
	 */
	private Button btnPostResult;
	/**
	 * 是否审核通过的RadioGroup
	 */
	private RadioGroup checkGroup;
	
	/**
	 * Message id posted after a successful review, which the handler answers with a full
	 * getUncheckedData reload. Its value must stay distinct from 11 and 12, which the same handler
	 * also handles.
	 */
	private final int MSG_REFRESH = 15;
	
	/**
	 * Shared with both pullListView and mDownloader. It treats what 11 as a scroll update for the
	 * title bar, what 12 as a picture loading state and MSG_REFRESH as a reload request.
	 */
	private Handler mHandler = new Handler(){
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 11:
				// arg1 is used both as a row position and as a child index of the list view, so 0
				// refers to the first child currently attached.
				int position = msg.arg1;
				if (position == 0) {
					// 第一个条目处于可见状态
					final View child = pullListView.getChildAt(position);
					if (child != null) {
						// 当第一个条目移出屏幕的时候，就完全看不到了
						if (child.getBottom() == 0) {
							arena_title_bar.setAlpha(0);
						} 
					}
				} else if (position == 1){
					// 第二个条目处于可见状态,当第二个条目屏幕上方的距离小于title的高度，title变为不透明
					final View child = pullListView.getChildAt(position);
					if (child != null) {
						// Example: with secondViewHeight at 200 dip the band is above 180 and up
						// to 200. A top of 190 dip makes the title opaque, while 150 dip leaves
						// its alpha unchanged.
						int top = child.getTop();
						// 将top的像素单位转换为dip
						float topDip = ScreenUtils.px2dip(CheckArenaAttendActivity.this, top);
						// topDip and secondViewHeight are both in dip; the band is the 20dip
						// just under secondViewHeight.
						if (topDip <= secondViewHeight && topDip > (secondViewHeight - 20)) {
							// 当第二个条目的部分移出屏幕，贴近title的时候，就设置title不透明了
							if (arena_title_bar.getAlpha() < 1) {
								arena_title_bar.setAlpha(1);
							}
						}
					}
				} else {
					// 完全不可见时，设置title不透明，便于滑动到第一个条目的时候显示
					if (arena_title_bar.getAlpha() < 1) {
						// Any other position means the header row is off screen, so the title
						// stays opaque.
						arena_title_bar.setAlpha(1);
					}
				}
				break;
			case 12:
				//设置图片加载状态
				String[] posArr = msg.obj.toString().split(",");
				// obj is split on commas: field 0 is the row, field 1 is the picture slot and
				// field 3 is the attend id, which is the layout of the loading tag built in
				// loadUserPicList.
				int i = Integer.parseInt(posArr[0]);
				int j = Integer.parseInt(posArr[1]);
				// Updates are dropped when the row or slot no longer exists or now holds a
				// different entry. For example, after a review reloads the list, the entry that
				// was at row 2 may have moved.
				if (i >= attendActivityInfoModels.size() || j >= attendActivityInfoModels.get(i).getPicList().size()
						|| !posArr[3].equals(attendActivityInfoModels.get(i).getAttendid())) {
					break; // the row was reviewed and the list reloaded meanwhile
				}
				// arg1 is stored as a View visibility value, and loadUserPicList reads it back to
				// show or stop the loading animation when the row is redrawn.
				attendActivityInfoModels.get(i).getPicList().get(j).setLoadingVisibility(msg.arg1);
				adapter.bindData(attendActivityInfoModels);
				adapter.notifyDataSetChanged();
				break;
			case MSG_REFRESH:
				getUncheckedData();
				break;
			}
		}
	};
	
	/**
	 * Passes the model as a Serializable extra under "model", which initVars reads back. context
	 * must be an Activity, since it is cast to apply the slide-in transition.
	 */
	public static void open(Context context,ActivityInfoModel obj){
		Intent intent = new Intent(context, CheckArenaAttendActivity.class);
		intent.putExtra("model", obj);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.default_anim_stay);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_arena_attend);
		MyApplication.getInstance().addActivity(this);
		
		// initVars must run first, because the adapter created in initViews reads the model and
		// downloader it sets. getUncheckedData needs both the model and the views from initViews
		// in place.
		initVars();
		//titleBar
		initTitleView();
		initViews();
		initCheckDialog();
		setListeners();
		getUncheckedData();
	}
	
	private void initVars() {
		activityInfoModel = (ActivityInfoModel) getIntent().getSerializableExtra("model");
		
		attendActivityInfoModels = new ArrayList<AttendActivityInfoModel>();
		//初始化异步图片下载工具
		mDownloader = new ImageDownloader();
		// The downloader gets mHandler, so messages it posts are handled there.
		mDownloader.setHandler(mHandler);
		mDownloader.setCompressPic(true);
		
		dp_10 = ScreenUtils.dip2px(this, 10);
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
	}
	
	/**
	 * Builds the review dialog once and reuses it. Its choices are kept as tags: checkGroup holds
	 * the state string ("1" pass, "2" fail), the spinner holds the chosen reason text, and
	 * btnPostResult holds the attend id set by showCheckDialog.
	 */
	private void initCheckDialog(){
		View checkView = LayoutInflater.from(CheckArenaAttendActivity.this).inflate(R.layout.dialog_check, null);
		checkGroup = (RadioGroup)checkView.findViewById(R.id.dialog_check_group);
		checkGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Choosing fail enables the reason picker. Choosing pass disables it and resets it
				// to the first item.
				switch (checkedId) {
				case R.id.dialog_check_no:
					// 审核不通过
					checkGroup.setTag("2");
					setCheckedChangeEnable(true);
					break;
				case R.id.dialog_check_yes:
					// 审核通过
					checkGroup.setTag("1");
					setCheckedChangeEnable(false);
					break;
				default:
					break;
				}
			}
		});
		
		//选择不通过的理由
		tvChooseReasonTitle = (TextView)checkView.findViewById(R.id.dialog_check_choose_reason_title);
		spChooseReasonList = (Spinner)checkView.findViewById(R.id.dialog_check_choose_reason_list);
		spChooseReasonList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// The tag mirrors the visible reason text, which the submit button later sends as
				// the remark.
				spChooseReasonList.setTag(spChooseReasonList.getItemAtPosition(position).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		btnPostResult = (Button)checkView.findViewById(R.id.dialog_check_enter);
		btnPostResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The reason "无" counts as no reason. A fail with it is refused with a toast,
				// while a pass sends an empty remark instead.
				if(spChooseReasonList.getTag().toString().equals("无")){
					if(checkGroup.getTag().toString().equals("2")){//选择了不通过
						Toast.makeText(CheckArenaAttendActivity.this, "请选择不能通过的理由", 0).show();
						return;
					}else{
						//审核通过，清除remark
						spChooseReasonList.setTag("");
					}
				}
				
				if (!Utils.getInstance().isNetworkConnected(
						CheckArenaAttendActivity.this)) {
					Toast.makeText(CheckArenaAttendActivity.this, getResources().getString(R.string.net_connect_error), 0).show();
				} else {
					
					String jsonStrings = "";
					JSONArray array = new JSONArray();
					try {
						JSONObject params = new JSONObject();
						// ino 44 submits a single review with attendid, state and remark taken
						// from the three tags. If any tag is null, nothing is added to the array
						// and no request is sent.
						params.put("ino", 44);
						params.put("uid", Util.uid);
						if (btnPostResult.getTag() != null
								&& checkGroup.getTag() != null
								&& spChooseReasonList.getTag() != null) {
							params.put("attendid", btnPostResult.getTag().toString());
							params.put("state", checkGroup.getTag().toString());// 审核状态：1-审核通过，2-审核不通过
							params.put("remark", spChooseReasonList.getTag().toString());
							array.put(params);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The dialog closes and the progress dialog appears only when a request
					// actually goes out, and onFinish_Task later dismisses the progress dialog.
					if (array.length() > 0) {
						jsonStrings = array.toString();
						checkDialog.dismiss();
						// 提交审核结果
						progressDialog.show();
						// The body is json={"data":[...]} with the array as data, the same
						// envelope every request in this screen uses.
						TaskCore.getInstance(CheckArenaAttendActivity.this).golfTask(CheckArenaAttendActivity.this, "json={\"data\":" + jsonStrings + "}", spOtherInfo, "1", true);
					}
				}
			}
		});
		
		checkDialog = new AlertDialog.Builder(this).setView(checkView).create();
	}
	
	/**
	 * 设置提示信息与spinner的可用性
	 * @param isEnable
	 */
	private void setCheckedChangeEnable(boolean isEnable){
		// Orange marks the reason title as active. Disabling greys it and also moves the spinner
		// back to item 0, so a pass never keeps a stale reason selection.
		if (isEnable) {
			tvChooseReasonTitle.setTextColor(getResources().getColor(R.color.orange));
		}else{
			tvChooseReasonTitle.setTextColor(getResources().getColor(R.color.lightgray));
			spChooseReasonList.setSelection(0);
		}
		tvChooseReasonTitle.setEnabled(isEnable);
		spChooseReasonList.setEnabled(isEnable);
	}
	
	private void initTitleView(){
		title_return = (Button)findViewById(R.id.check_arena_title_return);
		title_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		arena_title_bar = (RelativeLayout)findViewById(R.id.check_arena_title_bar);
		//默认设为透明
		arena_title_bar.setAlpha(0);
		arena_title_bar.setOnClickListener(null);
	}
	
	private void initViews() {
		//无网络时的view
		rlNetStatus = (RelativeLayout)findViewById(R.id.rl_net_status);
		// 网络动画页面
		ivLoading = (ImageView)findViewById(R.id.iv_loading);
		// The loading image's background must be an AnimationDrawable, or this cast fails during
		// onCreate.
		anim_page_loading = (AnimationDrawable) this.ivLoading.getBackground();
		
		// pullListView相关
		pullListView = (PullListView)findViewById(R.id.check_arena_attend_listView);
		// The list's own header is hidden. The list also gets mHandler, the handler whose case 11
		// reads list children to fade the title bar.
		pullListView.setHeaderVisible(false);
		adapter = new MyAdapter(this);
		pullListView.setAdapter(adapter);
		pullListView.setHandler(mHandler);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交审核结果，请稍后...");
		progressDialog.setCancelable(false);
	}
	
	private void setListeners(){
		rlNetStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 没有网络或者没有网络数据时，无网络视图都显示
				if (Utils.getInstance().isNetworkConnected(CheckArenaAttendActivity.this)) {
					getUncheckedData();
				}
			}
		});
		
		pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean isPullDown) {
				// Without a network the refresh state is ended at once, so the list does not stay
				// stuck showing a refresh.
				if (!Utils.getInstance().isNetworkConnected(CheckArenaAttendActivity.this)) {
					pullListView.onRefreshComplete();
					return;
				}
				String attendid = "";
				JSONArray array = null;
				// action records which gesture started this request, so bindDatas later replaces
				// the list (0) or appends to it (1).
				if (isPullDown) {
					action = 0;
				} else {
					action = 1;
					// A size above 1 means there is at least one real entry beyond the header
					// placeholder, and the last entry's attend id is sent as the paging cursor.
					// With only the placeholder, the cursor stays empty, just as on a reload.
					if (attendActivityInfoModels.size() > 1) {
						attendid = attendActivityInfoModels.get(attendActivityInfoModels.size() - 1).getAttendid();
					}
				}
				try {
					array = new JSONArray();
					JSONObject jo = new JSONObject();
					//{“ino”:41,”uid”:”xxxxxx”,”aid”:”xxx”,”attendid”:”xxx”,”getcount”:15, “isexamine”:0 }
					jo.put("ino", 41);
					// This is the same ino 41 query as in getUncheckedData but sent alone, so the
					// activity record is not fetched again on paging.
					jo.put("uid", Util.uid);
					jo.put("aid", activityInfoModel.getAid());
					jo.put("attendid", attendid);
					jo.put("getcount", getcount);
					// isexamine : 0表示未审核的，1表示已审核
					jo.put("isexamine", 0);
					array.put(jo);
					
					if (Utils.getInstance().isNetworkConnected(CheckArenaAttendActivity.this)) {
						String queryUncheckInfo = array.toString();
						// 查询未审核的参赛数据
						TaskCore.getInstance(CheckArenaAttendActivity.this).golfTask(CheckArenaAttendActivity.this,
								"json={\"data\":" + queryUncheckInfo + "}", spOtherInfo,"1", true);
					} else {
						pullListView.onRefreshComplete();
						Toast.makeText(CheckArenaAttendActivity.this, 
								getResources().getString(R.string.net_connect_error), 0).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Full reload: first hides all three views. With a network it sends ino 39 and ino 41 together
	 * with an empty cursor, clears the entries and starts the loading animation. Without a network
	 * only the no-network view is shown.
	 */
	private void getUncheckedData() {
		ivLoading.setVisibility(View.GONE);
		rlNetStatus.setVisibility(View.GONE);
		pullListView.setVisibility(View.GONE);
		
		if (Utils.getInstance().isNetworkConnected(this)) {
			JSONArray array = new JSONArray();
			try {
				JSONObject params = new JSONObject();
				params.put("ino", 39);
				params.put("uid", Util.uid);
				params.put("aid", activityInfoModel.getAid());
				array.put(params);
				
				params = new JSONObject();
				//{“ino”:41,”uid”:”xxxxxx”,”aid”:”xxx”,”attendid”:”xxx”,”getcount”:15, “isexamine”:0 }
				params.put("ino", 41);
				params.put("uid", Util.uid);
				params.put("aid", activityInfoModel.getAid());
				params.put("attendid", "");
				params.put("getcount", getcount);
				// isexamine : 0表示未审核的，1表示已审核
				params.put("isexamine", 0);
				array.put(params);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (array.length() > 0) {
				String jsonStrings = array.toString();
				action = 0;
				// Clearing the entries here means that a 500 reply finds an empty list, and
				// onFinish_Task then shows the error view instead of a toast.
				attendActivityInfoModels.clear();
				TaskCore.getInstance(this).golfTask(this, "json={\"data\":" + jsonStrings + "}", 
						spOtherInfo, "1", true);
				ivLoading.setVisibility(View.VISIBLE);
				anim_page_loading.start();
			}
		} else {
			rlNetStatus.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finishes with the slide-out animation and removes this activity from the application's
	 * tracked list. Both the title return button and the back key call it.
	 */
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Single callback for every task. ino 39 replaces the activity model, ino 41 binds entries
	 * unless the code is 500, and ino 44 reports the review outcome. For every reply other than 44
	 * it also shows the list, stops the loading animation, chooses between the error view and a
	 * toast, and ends any pull gesture.
	 */
	@Override
	public void onFinish_Task(BasicAnalytic analy) {
		if (analy.getTaskNO() == 39) {
			if (analy.getC() == 200) {
				Analytic_Query aq = (Analytic_Query) analy;
				// Only the first item of the reply is kept; it becomes the model the header row
				// reads.
				activityInfoModel = (ActivityInfoModel) aq.getList().get(0);
			}
		}
		if (analy.getTaskNO() == 41) {
			// 查询提交审核的参赛
			if (analy.getC() != 500) {
				// 205 is treated as no more data. The toast appears only when real rows exist, and
				// the reply is still bound afterwards.
				if (analy.getC() == 205) {
					if (attendActivityInfoModels.size() > 1) {
						Toast.makeText(CheckArenaAttendActivity.this, getResources().getString(R.string.no_more_data), 0).show();
					}
				}
				// 请求成功设置数据
				Analytic_Query aq = (Analytic_Query) analy;
				// Every code other than 500 reaches this line, so the list from a 205 reply is
				// bound as well.
				bindDatas(aq.getList());
			}
		}
		
		// The progress dialog is closed on every reply, not just on ino 44.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (analy.getTaskNO() == 44) {
			if (analy.getC() == 200) {
				Toast.makeText(CheckArenaAttendActivity.this, "审核成功", 0).show();
				// The reload asks again for unreviewed entries (isexamine 0) starting from the
				// first page.
				mHandler.sendEmptyMessage(MSG_REFRESH);
			}else{
				Toast.makeText(CheckArenaAttendActivity.this, "审核失败", 0).show();
			}
			
		} else {
			if (pullListView.getVisibility() == View.GONE) {
				pullListView.setVisibility(View.VISIBLE);
			}
			
			if (ivLoading.getVisibility() == View.VISIBLE) {
				anim_page_loading.stop();
				ivLoading.setVisibility(View.GONE);
			}
			
			// The list size decides how a 500 is shown. With no rows, the no-network view with its
			// error image replaces the list. With rows, a toast appears and the rows stay visible.
			if (attendActivityInfoModels.size() <= 0) {
				if (analy.getC() == 500) {
					pullListView.setVisibility(View.GONE);
					((ImageView)rlNetStatus.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
					rlNetStatus.setVisibility(View.VISIBLE);
				}
			} else {
				if (analy.getC() == 500) {
					Toast.makeText(CheckArenaAttendActivity.this, getResources().getString(R.string.net_connect_error), 0).show();
				}
			}
			// Ends any pull gesture in progress, whatever the outcome.
			pullListView.onRefreshComplete();
		}
	}
	
	/**
	 * 绑定数据
	 * @param aList
	 */
	private void bindDatas(List<AttendActivityInfoModel> aList) {
		// action 0 takes the reply list itself as the backing list and inserts an empty entry at
		// index 0, so position 0 becomes the header. For example, 3 entries become 4 rows. action
		// 1 appends the new page through appendListData instead.
		if (action == 0) {
			attendActivityInfoModels = aList;
			attendActivityInfoModels.add(0, new AttendActivityInfoModel());
		}
		
		if (action == 1) {
			attendActivityInfoModels = Utils.getInstance().appendListData(
					attendActivityInfoModels, aList, action);
		}
		// Either branch may replace the list reference, so the adapter has to be rebound before it
		// is notified.
		adapter.bindData(attendActivityInfoModels);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Resets the dialog for each entry. The first radio button is checked and the state tag is set
	 * to "2" directly, because the change listener does not run when that button was already
	 * checked. The reason resets to item 0, and the attend id is stored on the submit button.
	 */
	private void showCheckDialog(String attendid){
		((RadioButton)checkGroup.getChildAt(0)).setChecked(true);
		checkGroup.setTag("2");
		spChooseReasonList.setSelection(0);
		spChooseReasonList.setTag(spChooseReasonList.getItemAtPosition(0).toString());
		btnPostResult.setTag(attendid);
		checkDialog.show();
	}
	
	/**
	 * Has two row types. Position 0 is the activity header drawn from activityInfoModel, whose
	 * list entry is only a placeholder. Every later position shows one submitted entry.
	 */
	private class MyAdapter extends BaseAdapter{
		
		final int VIEW_TYPE = 2;
		final int TYPE_1 = 0;
		final int TYPE_2 = 1;
		
		/**
		 * Replaced by bindData. It starts empty, so getCount is 0 before the first reply arrives.
		 */
		private List<AttendActivityInfoModel> list = new ArrayList<AttendActivityInfoModel>();
		
		private Context context;
		private Bitmap defaultPic = null;
		private int body_margin = 0;
		private int screenWidth = 0;
		
		// 加载用户上传的图片的相关
		private final int IMAGE_LINE_MAX_COUNT = 3;
		/**
		 * Side length in pixels of each square picture cell. It is computed once in the
		 * constructor.
		 */
		private int image_item_size = 0;
		/**
		 * Pixel gap between cells, applied as raw pixels without density scaling.
		 */
		private final int IMAGE_ITEM_MARGIN = 8;
		
		public void bindData(List<AttendActivityInfoModel> elist){
			this.list = elist;
		}

		/**
		 * Example: a 1080 px screen with body and content margins of 30 px and 1 dip of 3 px gives
		 * (1080 - 60 - 3 - 60 - 16) / 3 = 313 px. Integer division drops the remainder.
		 */
		public MyAdapter(Context context) {
			this.context = context;
			defaultPic = FileUtils.readBitmapByResource(context, R.drawable.bg_default_gray);
			body_margin = (int) context.getResources().getDimension(R.dimen.body_margin);
			int contentMargin = (int) context.getResources().getDimension(R.dimen.content_margin);
			screenWidth = (int) Utils.getInstance().getPhoneWidth(context);
			// 图片大小计算=(屏幕宽度-ListView-内部流式布局和RelativeLayout左右)/每行的图片个数
			image_item_size = (screenWidth - body_margin*2 - ScreenUtils.dip2px(context, 1) - contentMargin*2
							- IMAGE_ITEM_MARGIN*(IMAGE_LINE_MAX_COUNT-1))/IMAGE_LINE_MAX_COUNT;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return TYPE_1;
			} else {
				return TYPE_2;
			}
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder1 holder1 = null;
			ViewHolder2 holder2 = null;
			int type = getItemViewType(pos);
			// Each type inflates its own layout and holder. getViewTypeCount returning 2 ensures a
			// recycled view comes back only for its own type, so the tag casts below hold.
			if (convertView == null) {
				switch (type) {
				case TYPE_1:
					holder1 = new ViewHolder1();
					convertView = LayoutInflater.from(context).inflate(R.layout.arena_detail_header, null);
					holder1.rl_arena_detail = (RelativeLayout) convertView.findViewById(R.id.rl_arena_detail);
					holder1.iv_arena_image = (ImageView) convertView.findViewById(R.id.arena_detail_image);
					holder1.btn_go_arena = (Button) convertView.findViewById(R.id.arena_detail_go_arena);
					holder1.tv_arena_intro = (TextView) convertView.findViewById(R.id.arena_detail_intro);
					holder1.tv_no_more_data = (TextView)convertView.findViewById(R.id.arena_detail_no_data);
					holder1.ll_tip_integration = (LinearLayout) convertView.findViewById(R.id.arena_detail_tip_integration);
					convertView.setTag(holder1);
					break;
				case TYPE_2:
					holder2 = new ViewHolder2();
					convertView = LayoutInflater.from(context).inflate(R.layout.arena_detail_user_item, null);
					holder2.ll_arena_detail_user_item = (LinearLayout) convertView.findViewById(R.id.ll_arena_detail_user_item);
					holder2.riv_head = (RoundImageView) convertView.findViewById(R.id.arena_detail_user_head);
					holder2.tv_nick = (TextView) convertView.findViewById(R.id.arena_detail_user_nick);
					holder2.tv_hasattended = (TextView) convertView.findViewById(R.id.arena_detail_hasattended);
					holder2.tv_details = (TextView) convertView.findViewById(R.id.arena_detail_user_details);
					
					holder2.ll_arena_detail_user_item = (LinearLayout) convertView.findViewById(R.id.ll_arena_detail_user_item);
					holder2.flow_arena_detail_user_image = (FlowLayout) convertView.findViewById(R.id.flow_arena_detail_user_piclist);
					// Cell sizes and click handlers are set once for each inflated row, not on
					// every bind.
					initPicItemSize(holder2.flow_arena_detail_user_image);
					// 由于点赞和评论没做，进入直接隐藏
					holder2.ll_comment = (LinearLayout) convertView.findViewById(R.id.ll_arena_detail_user_comment);
					holder2.ll_comment.setVisibility(View.GONE);
					holder2.tv_arena_detail_line = (TextView) convertView.findViewById(R.id.tv_arena_detail_line);
					holder2.tv_arena_detail_line.setVisibility(View.GONE);
					holder2.fl_arena_detail_bottom = (FrameLayout) convertView.findViewById(R.id.fl_arena_detail_bottom);
					holder2.fl_arena_detail_bottom.setVisibility(View.GONE);
					convertView.setTag(holder2);
					break;
				}
			} else {
				switch (type) {
				case TYPE_1:
					holder1 = (ViewHolder1) convertView.getTag();
					break;
				case TYPE_2:
					holder2 = (ViewHolder2) convertView.getTag();
					break;
				}
			}

			switch (type) {
			case TYPE_1:
				// The header needs at least one picture in the activity's picture list.
				int picwidth = activityInfoModel.getApiclist().get(0).getPicwidth();
				int picheight = activityInfoModel.getApiclist().get(0).getPicheight();
				// 为了正确的显示图片，宽或高无效时分别使用默认值510和318
				if (picwidth <= 0) {
					picwidth = 510;
				}
				if (picheight <= 0) {
					picheight = 318;
				}
				// Missing sizes fall back to 510 by 318, so a header picture without dimensions
				// still gets a usable aspect ratio from the screen width.
				Utils.setImgeViewHeight(holder1.iv_arena_image,
						screenWidth, picwidth, picheight);
				Utils.setImgeViewHeight(holder1.rl_arena_detail,
						screenWidth, picwidth, picheight);
				// secondViewHeight is set only once, from the header height converted to dip, and
				// mHandler case 11 compares scroll positions against it.
				if (secondViewHeight <= 0) {
					secondViewHeight = ScreenUtils.px2dip(context, holder1.rl_arena_detail.getLayoutParams().height);
				}
				
				holder1.ll_tip_integration.setVisibility(View.GONE);
				// The aid tag lets the download callback find this view again with
				// findViewWithTag. If the view has since been given a different tag, the bitmap is
				// dropped.
				holder1.iv_arena_image.setTag(activityInfoModel.getAid());
				//异步加载大赛图片
				mDownloader.imageDownload(activityInfoModel.getApiclist()
						.get(0).getPic(), holder1.iv_arena_image, null,
						"/WonderShare/userpic/", CheckArenaAttendActivity.this, new OnImageDownload(){

							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String url, String objTag, byte[] bytes) {
								ImageView iv = (ImageView) pullListView.findViewWithTag(objTag);
								if (iv != null && bitmap != null) {
									iv.setImageBitmap(bitmap);
								}
							}
				});
				
				//大赛的简介
				holder1.tv_arena_intro.setText("　　" + activityInfoModel.getAdetails());
				holder1.btn_go_arena.setVisibility(View.GONE);
				if (list.size() <= 1) {//listView中有一个空的Attend对象
					holder1.tv_no_more_data.setVisibility(View.VISIBLE);
				} else {
					holder1.tv_no_more_data.setVisibility(View.GONE);
				}
				break;
			case TYPE_2:
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder2.ll_arena_detail_user_item.getLayoutParams();
				// Only the first entry row gets a top margin, which separates it from the header.
				// Recycled rows must reset this margin to 0.
				if (pos == 1) {
					params.topMargin = body_margin;
				} else {
					params.topMargin = 0;
				}
				holder2.ll_arena_detail_user_item.setLayoutParams(params);
				
				// The listener is rebuilt on each bind, so a long press reviews the entry now at
				// pos rather than one the recycled view showed earlier.
				holder2.ll_arena_detail_user_item.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						showCheckDialog(list.get(pos).getAttendid());
						return true;
					}
				});
				
				// The tag "pos,0,head" ties the avatar callback to this row, so a recycled avatar
				// view does not receive another row's bitmap.
				holder2.riv_head.setTag(pos+","+0+","+"head");
				// 异步下载用户的头像
				mDownloader.imageDownload(list.get(pos).getUpic(),
						holder2.riv_head, null, "/WonderShare/userpic/",
						CheckArenaAttendActivity.this, new OnImageDownload(){

							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String url, String objTag, byte[] bytes) {
								RoundImageView iv = (RoundImageView) pullListView.findViewWithTag(objTag);
								if (iv != null && bitmap != null) {
									iv.setImageBitmap(bitmap);
								}
							}
				});
				
				String nickName = list.get(pos).getUnickname();
				holder2.tv_nick.setText(nickName);
				// 是否参赛显示
				holder2.tv_hasattended.setVisibility(View.INVISIBLE);
				String details = list.get(pos).getAttenddetails();
				//斜体显示
				holder2.tv_details.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
				if (details.equals("")) {
					holder2.tv_details.setVisibility(View.GONE);
				} else {
					holder2.tv_details.setVisibility(View.VISIBLE);
					holder2.tv_details.setText(details);
				}
				
				// Pictures are filled in through loadUserPicList, which also restores each cell's
				// loading state.
				loadUserPicList(holder2.flow_arena_detail_user_image,pos);
				
				holder2.ll_comment.setVisibility(View.GONE);
				break;
			}
			return convertView;
		}
		
		/**
		 * Arranges cells in a grid of IMAGE_LINE_MAX_COUNT columns. For example, child 3 starts
		 * the second row with no left margin, and child 4 gets 8 px left and top margins.
		 */
		private void initPicItemSize(FlowLayout flow){
			for (int i = 0; i < flow.getChildCount(); i++) {
				RelativeLayout rlt = (RelativeLayout) flow.getChildAt(i);
				rlt.getChildAt(0).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the viewer only for cells that loadUserPicList has tagged. The
						// start index is field 1 of the "row,slot,pic" tag, so "5,2,pic" opens the
						// third picture.
						if ((v.getTag(R.id.tag_first) != null) && (v.getTag() != null)) {
							ImagesDetailActivity.open(CheckArenaAttendActivity.this,
									(ArrayList<String>) v.getTag(R.id.tag_first),Integer.parseInt(v.getTag().toString().split(",")[1]));
						}
					}
				});
				FlowLayout.LayoutParams llp = 
						new FlowLayout.LayoutParams(image_item_size, image_item_size);
				if (i % IMAGE_LINE_MAX_COUNT == 0) {
					llp.leftMargin = 0;
				} else {
					llp.leftMargin = IMAGE_ITEM_MARGIN;
				}
				if (i < IMAGE_LINE_MAX_COUNT) {
					llp.topMargin = 0;
				} else {
					llp.topMargin = IMAGE_ITEM_MARGIN;
				}
				rlt.setLayoutParams(llp);
			}
		}
		
		/**
		 * 加载用户图片的图片索引列表
		 */
		private void loadUserPicList(FlowLayout flow,final int index){
			// Fills the flow layout's existing cells and hides the slots beyond the entry's
			// picture count, so an entry shows at most as many pictures as the layout has cells.
			List<ActivityPicModel> piclist =
					list.get(index).getPicList();
			if (null != piclist && piclist.size() > 0) {
				flow.setVisibility(View.VISIBLE);
				List<String> urls = new ArrayList<String>();
				for (ActivityPicModel p : piclist) {
					urls.add(p.getPic());
				}
				for (int i = 0; i < flow.getChildCount(); i++) {
					RelativeLayout image_rlayout = (RelativeLayout) flow.getChildAt(i);
					if (i >= piclist.size()) {
						image_rlayout.setVisibility(View.GONE);
						continue;
					}
					image_rlayout.setVisibility(View.VISIBLE);
					ImageView image_item = (ImageView) image_rlayout.getChildAt(0);
					// The default bitmap is set first, so a recycled cell never shows another
					// entry's picture while the download is pending.
					image_item.setImageBitmap(defaultPic);
					//"pic,loading,head"
					image_item.setTag(index+","+i+","+"pic");
					// Every cell carries the full URL list, so the viewer can page through all of
					// this entry's pictures.
					image_item.setTag(R.id.tag_first, urls);
					ImageView iv_loading = (ImageView) image_rlayout.getChildAt(1);
					// The loading tag adds the attend id, which mHandler case 12 compares before
					// applying a loading state.
					iv_loading.setTag(index+","+i+","+"loading"+","+list.get(index).getAttendid());
					AnimationDrawable anim_loading = (AnimationDrawable) iv_loading.getBackground();
					// The loading state is kept on the picture model rather than on the view, so
					// it survives view recycling.
					if (list.get(index).getPicList().get(i).getLoadingVisibility() == View.VISIBLE) {
						iv_loading.setVisibility(View.VISIBLE);
						anim_loading.start();
					} else {
						anim_loading.stop();
						iv_loading.setVisibility(View.GONE);
					}
					mDownloader.imageDownload(urls.get(i),
							image_item, iv_loading.getTag().toString(), "/WonderShare/activitypic/",
							CheckArenaAttendActivity.this, new OnImageDownload(){

								@Override
								public void onDownloadSucc(Bitmap bitmap,
										String url, String objTag, byte[] bytes) {
									ImageView iv = (ImageView) pullListView.findViewWithTag(objTag);
									if (iv != null && bitmap != null) {
										iv.setImageBitmap(bitmap);
									}
								}
					});
				}
			} else {
				flow.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 大赛详情头部的holder
	 */
	private class ViewHolder1{
		private RelativeLayout rl_arena_detail;
		private ImageView iv_arena_image;
		private LinearLayout ll_tip_integration;
		private TextView tv_arena_intro;
		private Button btn_go_arena;
		/**
		 * Shown when the list holds only the placeholder, meaning there are no entries to review.
		 */
		private TextView tv_no_more_data;
	}
	
	/**
	 * 查看用户参赛时holder
	 */
	private class ViewHolder2{
		private RoundImageView riv_head;
		private TextView tv_nick;
		private TextView tv_details;
		private TextView tv_hasattended;
		private LinearLayout ll_arena_detail_user_item;
		// 用户图片列表
		private FlowLayout flow_arena_detail_user_image;
		
		private LinearLayout ll_comment;
		private TextView tv_arena_detail_line;
		private FrameLayout fl_arena_detail_bottom;
	}
}
