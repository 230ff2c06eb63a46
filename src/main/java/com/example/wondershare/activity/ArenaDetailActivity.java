/*
 * Shows the detail page of one activity chosen by the "aid" intent extra: a header row with the
 * activity picture, intro, reward tip and join button, followed by paged participant entries with
 * pictures, comment popups and either a vote button or a support percentage. onCreate builds the
 * views and dialogs, then sends one batched request whose results setOnFinishTask routes by task
 * number: result 39 supplies activityInfoModel and the server time, result 41 supplies a page of
 * entries that bindDatas places behind a placeholder standing for the header. One Handler
 * serializes scroll messages from PullListView, picture-loading state from ImageDownloader,
 * countdown ticks from MyTimeThread and reloads raised by the broadcast receivers onto the UI
 * thread. Header rendering, the rule dialog, voting and refreshes all read activityInfoModel, so
 * the adapter reports no rows until that result has arrived.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.ActivityCommentModel;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.model.AttendActivityInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.CommentPopupUtils;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.RoundrectView;
import com.example.wondershare.view.SubmitDialog;
import com.example.wondershare.view.layouts.FlowLayout;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArenaDetailActivity extends Activity implements TaskListener {

	/**
	 * Request code for the join screen opened by goArenaActivity; onActivityResult only reacts
	 * when that screen answers with RESULT_GO_ARENA.
	 */
	public static final int REQUEST_GO_ARENA = 1000;
	public static final int RESULT_GO_ARENA = 2000;

	/**
	 * Handler codes: UPDATE_REMAIN_TIME redraws the countdown and rebuilds the rule dialog,
	 * UPDATE_ATTEND_LIST reloads the activity and the first page, UPDATE_ATTEND_ITEM reloads the
	 * comments of the one entry whose attendid travels in msg.obj.
	 */
	private static final int UPDATE_REMAIN_TIME = 1200;
	private static final int UPDATE_ATTEND_LIST = 1210;
	private static final int UPDATE_ATTEND_ITEM = 1220;

	/**
	 * Static, so every instance shares it; resetChangedDatas parses it as a JSON array of objects
	 * holding an attendid and a usercomments array, then sets it back to the empty string.
	 */
	public static String refreshCommentStr = "";
	private TextView title_count_down;
	private Button title_go_arena;
	private Button title_return;

	private MyLoginReceiver loginReceiver;
	private MyRefreshReceiver refreshReceiver;

	private PullListView pullListView;
	private MyAdapter adapter;
	private ImageDownloader mDownloader;

	private RelativeLayout rlNetStatus;
	private ImageView ivLoading;
	private AnimationDrawable anim_page_loading;
	private SubmitDialog submitDialog;

	/**
	 * Activity id from the intent, sent with the detail and first-page requests; onNewIntent
	 * re-reads it so a new intent reloads a different activity in the same screen.
	 */
	private String aid = "";

	private LinearLayout ll_title_button;

	private AlphaAnimation alpha_in_anim, alpha_out_anim;
	private AlphaAnimation in_anim, out_anim;
	private ImageView arena_fading_bar;

	/**
	 * Page size sent with every entries request, both for the first page and for each load-more.
	 */
	private int getcount = 15;
	/**
	 * Chooses how bindDatas merges a result: 0 replaces the list and re-adds the header
	 * placeholder, 1 appends to the current list. It is set right before each request is sent.
	 */
	private int action = 0;

	private SharedPreferences spOtherInfo;

	private Dialog inputDialog;
	private TextView inputTitle, inputTips;
	private EditText inputText;
	private Button inputEnter;
	/**
	 * Entry that the vote dialog targets; the vote button sets it, and requestCommentOrVote sends
	 * it as attendid.
	 */
	private String currentAttendid = "";

	private ActivityInfoModel activityInfoModel;
	private List<AttendActivityInfoModel> attendActivityInfoModels;
	/**
	 * Server time string from result 39; MyTimeThread moves it forward one second per tick, and
	 * both the countdown and the header button rules compare it with the activity end time.
	 */
	private String currentTime = "";

	/**
	 * Pixel size of 10dp, computed once in initVars and used for the popup height calculation.
	 */
	private int dp_10;

	/**
	 * Guards against starting a second MyTimeThread when UPDATE_REMAIN_TIME is handled again.
	 */
	private boolean isStartedCountDown = false;
	/**
	 * Volatile because MyTimeThread reads it on its own thread to know when to stop looping.
	 */
	private volatile boolean isPageDestroyed = false;
	/**
	 * Countdown text last shown in the title; the adapter also reads it and treats equality with
	 * strFinished as the activity having ended.
	 */
	private String strCountDown = "";
	private String strFinished = "";

	/**
	 * Scroll state shared between the handler and getView: the first visible list index, whether
	 * scrolling has settled, and the header row height in dp.
	 */
	private int firstVisibleIndex = 0;
	private boolean stoppedScroll = true;
	private int secondViewHeight = 0;
	private CommentPopupUtils commentPopupUtils;

	private Dialog ruleDialog;

	/**
	 * Runs on the UI thread and is handed to PullListView (codes 10 and 11) and ImageDownloader
	 * (code 12), so all view updates from those sources and from MyTimeThread pass through here.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// Scroll state change: arg1 is the first visible index, arg2 the OnScrollListener
			// state.
			case 10:
				firstVisibleIndex = msg.arg1;
				switch (msg.arg2) {
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// While a finger drags the list, getView stops placing comment popups and
					// clears any existing popup content.
					stoppedScroll = false;
					break;

				case OnScrollListener.SCROLL_STATE_FLING:
				case OnScrollListener.SCROLL_STATE_IDLE:
					stoppedScroll = true;
					// Once the list flings or settles, redrawing lets getView place the comment
					// popup for the rows now near the top.
					adapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
				break;

			case 11:
				// fade the title bar and its button in or out while the list scrolls
				firstVisibleIndex = msg.arg1;
				// Index 0 shows the header, index 1 the header partly gone, and anything further
				// means the header is off screen, so both title elements are forced visible.
				if (firstVisibleIndex == 0) {
					View vNode = pullListView.getChildAt(firstVisibleIndex);
					if (vNode != null) {
						// With index 0 first, both title elements are hidden only when that child
						// reports a bottom of exactly 0.
						if (vNode.getBottom() == 0) {
							if (arena_fading_bar.getVisibility() == View.VISIBLE) {
								arena_fading_bar.setVisibility(View.GONE);
								arena_fading_bar.startAnimation(alpha_out_anim);
							}
							if (ll_title_button.getVisibility() == View.VISIBLE) {
								ll_title_button.setVisibility(View.GONE);
								ll_title_button.startAnimation(out_anim);
							}
						}
					}
				} else if (firstVisibleIndex == 1) {
					View vNode = pullListView.getChildAt(1);
					if (vNode != null) {
						if (arena_fading_bar.getVisibility() == View.GONE) {
							arena_fading_bar.setVisibility(View.VISIBLE);
							arena_fading_bar.startAnimation(alpha_in_anim);
						}
						int top = vNode.getTop();
						// The child's top is converted to dp so it can be compared with
						// secondViewHeight, which getView also stores in dp.
						float fTop = ScreenUtils.px2dip(ArenaDetailActivity.this, top);
						if (fTop > secondViewHeight) {
							return;
						}

						// Example: the child's top at 35dp fades the title button in, at 80dp
						// fades it out, and a top above the header height returns before either
						// check. The redraw lets getView hide or show the header's own join button
						// to match.
						if (fTop > 20 && fTop <= 50) {
							if (ll_title_button.getVisibility() == View.GONE) {
								ll_title_button.startAnimation(in_anim);
								ll_title_button.setVisibility(View.VISIBLE);
								adapter.notifyDataSetChanged();
							}
						} else if (fTop > 50) {
							if (ll_title_button.getVisibility() == View.VISIBLE) {
								ll_title_button.startAnimation(out_anim);
								ll_title_button.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							}
						}

					}
				} else {
					// Past index 1 the bar appears without animation, while the title button still
					// fades in.
					if (arena_fading_bar.getVisibility() == View.GONE) {
						arena_fading_bar.setVisibility(View.VISIBLE);
					}
					if (ll_title_button.getVisibility() == View.GONE) {
						ll_title_button.startAnimation(in_anim);
						ll_title_button.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case 12:
				// obj is "itemIndex,picIndex", arg1 the new loading indicator visibility
				String[] args = msg.obj.toString().split(",");
				// The two fields follow the "position,index,loading" tag that loadUserPicList
				// hands to the downloader. The third field is not used here; the fourth is the
				// entry's attendid.
				int idIndex = Integer.parseInt(args[0]);
				int picIndex = Integer.parseInt(args[1]);
				// All three checks are needed: the index can be beyond a shorter reloaded list, or
				// now point at a different entry.
				if (idIndex >= attendActivityInfoModels.size() || picIndex >= attendActivityInfoModels.get(idIndex).getPicList().size()
						|| !args[3].equals(attendActivityInfoModels.get(idIndex).getAttendid())) {
					break; // the list was reloaded meanwhile
				}
				ActivityPicModel apm = attendActivityInfoModels.get(idIndex).getPicList().get(picIndex);
				// The visibility is stored on the model rather than the view, so a recycled row
				// gets the right loading state when loadUserPicList binds it again.
				apm.setLoadingVisibility(msg.arg1);
				adapter.bindData(attendActivityInfoModels);
				adapter.notifyDataSetChanged();
				break;

			case UPDATE_REMAIN_TIME:
				// Rebuilding the rule dialog on every tick keeps its reward text in step with the
				// latest activityInfoModel.
				setCurrentTimeDifference();
				initRuleDialog();
				break;

			case UPDATE_ATTEND_LIST:
				// Other screens are told to refresh this activity's item before the list here
				// reloads.
				BroadcastUtils.sendRefreshBroadcast(ArenaDetailActivity.this, "refresh_pk_item", aid);
				refreshList();
				break;

			case UPDATE_ATTEND_ITEM:
				BroadcastUtils.sendRefreshBroadcast(ArenaDetailActivity.this, "refresh_pk_item", aid);
				BroadcastUtils.sendRefreshBroadcast(ArenaDetailActivity.this, "refresh_mine", "3");
				refreshCommentList((String)msg.obj);
				break;
			}
		}

	};


	/**
	 * Rebinds the adapter to the merged list; the adapter keeps the same reference, so later
	 * in-place changes to this list show on the next redraw.
	 */
	private void bindDatas(List<AttendActivityInfoModel> datas) {
		if (action == 0) {
			attendActivityInfoModels = datas;
			// Index 0 is an empty placeholder: adapter position 0 renders the header from
			// activityInfoModel, so real entries start at index 1.
			attendActivityInfoModels.add(0, new AttendActivityInfoModel());
		}
		if (action == 1) {
			attendActivityInfoModels = Utils.getInstance().appendListData(attendActivityInfoModels, datas, action);
		}
		adapter.bindData(attendActivityInfoModels);

		// Marks scrolling as settled so the redraw places the comment popup straight away.
		stoppedScroll = true;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Full load with spinner: every content view is hidden first, so the page shows either the
	 * loading animation or the network status view. If building the JSON fails, the array stays
	 * empty, nothing is sent and all views stay hidden.
	 */
	private void getActivityDetailData() {
		ivLoading.setVisibility(View.GONE);
		rlNetStatus.setVisibility(View.GONE);
		pullListView.setVisibility(View.GONE);

		if (Utils.getInstance().isNetworkConnected(this)) {
			JSONArray array = new JSONArray();
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("ino", 39);
				jobj.put("uid", Util.uid);
				jobj.put("aid", aid);
				array.put(jobj);

				jobj = new JSONObject();
				jobj.put("ino", 41);
				jobj.put("uid", Util.uid);
				jobj.put("aid", aid);
				jobj.put("attendid", "");
				jobj.put("getcount", getcount);
				jobj.put("isexamine", 1);
				jobj.put("isshowcomment", 1);
				array.put(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (array.length() > 0) {
				String data = array.toString();
				// Before the first bind the adapter holds its own empty list; after it, clearing
				// here empties the very list the adapter holds, so rows disappear until new data
				// is bound.
				action = 0;
				attendActivityInfoModels.clear();
				TaskCore.getInstance(this).golfTask(new TaskListener() {
					@Override
					public void onFinish_Task(BasicAnalytic basicAnalytic) {
						setOnFinishTask(basicAnalytic);
					}
				}, "json={\"data\":" + data + "}", spOtherInfo, "1", true);

				ivLoading.setVisibility(View.VISIBLE);
				anim_page_loading.start();
			}
		} else {
			// Offline: the status view is shown, and tapping it retries once the network is back
			// (see setListeners).
			rlNetStatus.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Joining needs a signed-in user; an empty uid opens the login screen instead. The model is
	 * passed along so the join screen can use it.
	 */
	private void goArenaActivity() {
		if (Util.uid.equals("")) {
			LoginActivity.open(ArenaDetailActivity.this);
			return;
		}
		Intent intent = new Intent(this, ArenaGoDetailActivity.class);
		intent.putExtra("model", activityInfoModel);
		startActivityForResult(intent, REQUEST_GO_ARENA);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);

	}

	private void goArenaCenterActivity(final AttendActivityInfoModel attendActivityInfoModel, boolean jumpToComment) {
		ArenaCenterActivity.open(ArenaDetailActivity.this, jumpToComment, currentTime, activityInfoModel, attendActivityInfoModel);
	}

	/**
	 * Removes this screen from the application's activity list and starts MainActivity when no
	 * other tracked activity remains, so leaving never ends on an empty task.
	 */
	private void goBack() {
		MyApplication.getInstance().removeActivity(this);
		if (!MyApplication.getInstance().containsActivity()) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		finish();

		overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
	}

	/**
	 * Needs activityInfoModel, which is why it only runs from the UPDATE_REMAIN_TIME handler after
	 * result 39. Each call builds a new dialog and replaces the field.
	 */
	private void initRuleDialog() {
		if (ruleDialog != null) {
			ruleDialog = null;
		}
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_tips, null);
		TextView node = (TextView) v.findViewById(R.id.tv_dialog_integration_tips);
		String rewardVantage = "";
		// A non-zero join cost selects the fixed pooled-points sentence; otherwise the reward
		// amount is inserted in red bold, which is why the text goes through Html.fromHtml.
		if (activityInfoModel.getUseattendvantages() != 0) {
			rewardVantage = "PK胜出者可赢得全部PKer投入的积分。";
		} else {
			rewardVantage = "PK胜出者可赢得 <font color='red'><b>" + activityInfoModel.getRewardvantages() + "</b></font> 积分。";
		}
		node.setText(Html.fromHtml(rewardVantage));
		node = (TextView) v.findViewById(R.id.tv_dialog_vote_tips);
		node.setText("需投入" + activityInfoModel.getUsevotevantages() + "积分，积分进入该擂台的奖金池累计，"
				+ "若你支持的PKer最终胜出，你与TA的所有支持者一起瓜分池中丰厚奖励。");
		LinearLayout llDialgInfo = (LinearLayout) v.findViewById(R.id.ll_dialg_info);
		// Tapping the information block opens GeneralizeActivity.
		llDialgInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GeneralizeActivity.open(ArenaDetailActivity.this);
			}
		});

		v.requestLayout();
		ruleDialog = new Dialog(this, R.style.FullscreenDialog);
		ruleDialog.setContentView(v);
	}

	private void initSubmitDialog() {
		submitDialog = new SubmitDialog(this, R.style.FullscreenDialog);
		submitDialog.setCancelable(false);
	}

	private void initTitleView() {
		title_return = (Button) findViewById(R.id.title_return);
		title_return.setOnClickListener(new OnClickListener()

		{
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		title_count_down = (TextView) findViewById(R.id.title_count_down);

		arena_fading_bar = (ImageView) findViewById(R.id.arena_fading_bar);
		// The 0.8 alpha matches the end value of alpha_in_anim and the start value of
		// alpha_out_anim.
		arena_fading_bar.setAlpha(0.8f);
		arena_fading_bar.setVisibility(View.GONE);
		// Passing null still marks the view clickable, so taps on the bar are consumed instead of
		// reaching the list underneath.
		arena_fading_bar.setOnClickListener(null);

		ll_title_button = (LinearLayout) findViewById(R.id.ll_title_button);
		// Hidden at first; handler case 11 reveals it once the header scrolls away.
		ll_title_button.setVisibility(View.GONE);

		title_go_arena = (Button) findViewById(R.id.title_go_arena);
		title_go_arena.setOnClickListener(new OnClickListener()

		{
			@Override
			public void onClick(View v) {
				goArenaActivity();
			}
		});
	}

	private void initVars() {
		strFinished = getResources().getString(R.string.has_finished);

		attendActivityInfoModels = new ArrayList<>();

		// Read again by receiverJPushMessage when a new intent arrives.
		aid = getIntent().getStringExtra("aid");

		mDownloader = new ImageDownloader();
		// Lets the downloader report picture loading state as handler message 12.
		mDownloader.setHandler(mHandler);
		mDownloader.setCompressPic(true);

		dp_10 = ScreenUtils.dip2px(this, 10);

		spOtherInfo = Utils.getInstance().getSharedPreferences(this);

		// Popup area is the screen height minus 90dp. Example: a 1920px-high screen at density 3
		// gives dp_10 = 30 and 1920 - 150 - 120 = 1650px.
		int popupHeight = (int) Utils.getInstance().getPhoneHeight(this) - 5 * dp_10 - 4 * dp_10;
		commentPopupUtils = new CommentPopupUtils(this, popupHeight);


		// setFillAfter keeps the final alpha after each animation ends; the title bar fades
		// between 0 and 0.8 in 250ms, the title button between 0 and 1 in 500ms.
		alpha_in_anim = new AlphaAnimation(0.0f, 0.8f);
		alpha_in_anim.setDuration(250);
		alpha_in_anim.setFillAfter(true);
		alpha_in_anim.setInterpolator(new LinearInterpolator());

		alpha_out_anim = new AlphaAnimation(0.8f, 0.0f);
		alpha_out_anim.setDuration(250);
		alpha_out_anim.setFillAfter(true);
		alpha_out_anim.setInterpolator(new LinearInterpolator());

		in_anim = new AlphaAnimation(0.0f, 1.0f);
		in_anim.setDuration(500);
		in_anim.setFillAfter(true);
		in_anim.setInterpolator(new LinearInterpolator());

		out_anim = new AlphaAnimation(1.0f, 0.0f);
		out_anim.setDuration(500);
		out_anim.setFillAfter(true);
		out_anim.setInterpolator(new LinearInterpolator());
	}

	private void initViews() {
		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		anim_page_loading = (AnimationDrawable) ivLoading.getBackground();

		pullListView = (PullListView) findViewById(R.id.arena_detail_user_listView);
		// The pull header is hidden, so pull-to-refresh callbacks still arrive but nothing is
		// drawn for them.
		pullListView.setHeaderVisible(false);
		adapter = new MyAdapter(this);
		pullListView.setAdapter(adapter);
		// PullListView posts scroll messages 10 and 11 to this handler, which drive the title fade
		// and the comment popups.
		pullListView.setHandler(mHandler);
	}

	/**
	 * One dialog serves both commenting and voting; the enter button's label decides which request
	 * is sent.
	 */
	private void initVoteDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_vote, null);
		inputTitle = (TextView) v.findViewById(R.id.tv_dialog_vote_title);
		inputText = (EditText) v.findViewById(R.id.et_dialog_vote_text);
		inputTips = (TextView) v.findViewById(R.id.tv_dialog_vote_tips);
		inputEnter = (Button) v.findViewById(R.id.btn_dialog_vote_enter);
		inputEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String strContent = inputText.getText().toString().trim();
				// Input with characters rejected by Utils.isContainedOtherChar is refused before
				// either mode is checked.
				if (Utils.isContainedOtherChar(strContent)) {
					Toast.makeText(ArenaDetailActivity.this, "您输入的内容包含非法字符，请修改！", Toast.LENGTH_SHORT).show();
				} else {
					// The mode is read from the button label set just before the dialog is shown:
					// a comment must not be empty, while a vote is sent even with empty text.
					if (inputEnter.getText().equals(getResources().getString(R.string.comment))) {
						if (!strContent.equals("")) {
							requestCommentOrVote(0);
						} else {
							Toast.makeText(ArenaDetailActivity.this, "请填写评论的内容", Toast.LENGTH_SHORT).show();
						}
					} else if (inputEnter.getText().equals(getResources().getString(R.string.vote))) {
						requestCommentOrVote(1);
					}
				}
			}
		});

		inputDialog = new Dialog(this, R.style.FullscreenDialog);
		inputDialog.setContentView(v);
	}

	/**
	 * The context must be an Activity; anything else fails at the cast after the screen has been
	 * started.
	 */
	public static void open(Context activity, String aid) {
		Intent intent = new Intent(activity, ArenaDetailActivity.class);
		intent.putExtra("aid", aid);
		activity.startActivity(intent);
		((Activity) activity).overridePendingTransition(R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}

	/**
	 * Reloads the whole page for the aid in the current intent; onNewIntent calls it after
	 * replacing the intent.
	 */
	private void receiverJPushMessage() {
		aid = getIntent().getStringExtra("aid");
		getActivityDetailData();
	}

	/**
	 * Fetches up to 50 comments of one entry and replaces that entry's comment list when result 46
	 * succeeds. Needs activityInfoModel for the aid, and does nothing when offline.
	 */
	private void refreshCommentList(String attendid) {
		if (Utils.getInstance().isNetworkConnected(this)) {
			JSONArray array = new JSONArray();
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("ino", 46);
				jobj.put("uid", Util.uid);
				jobj.put("aid", activityInfoModel.getAid());
				jobj.put("attendid", attendid);
				jobj.put("aavcid", "");
				jobj.put("getcount", 50);
				jobj.put("isexamine", 1);
				array.put(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String data = array.toString();
			TaskCore.getInstance(this).golfTask(new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic basicAnalytic) {
					// Any other task number or status code is ignored and the entry keeps its old
					// comments.
					if (basicAnalytic.getTaskNO() == 46 && basicAnalytic.getC() == 200) {
						Analytic_Query aq = (Analytic_Query) basicAnalytic;
						@SuppressWarnings("unchecked")
						ArrayList<ActivityCommentModel> datas = (ArrayList<ActivityCommentModel>) aq.getList();
						resetAttendCommentList(datas);
					}
				}
			}, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
		}
	}

	/**
	 * Same batched request as getActivityDetailData, but without the spinner or status view, and
	 * silently skipped when offline.
	 */
	private void refreshList() {
		if (Utils.getInstance().isNetworkConnected(this)) {
			JSONArray array = new JSONArray();
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("ino", 39);
				jobj.put("uid", Util.uid);
				jobj.put("aid", aid);
				array.put(jobj);

				jobj = new JSONObject();
				jobj.put("ino", 41);
				jobj.put("uid", Util.uid);
				jobj.put("aid", aid);
				jobj.put("attendid", "");
				jobj.put("getcount", getcount);
				jobj.put("isexamine", 1);
				jobj.put("isshowcomment", 1);
				array.put(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (array.length() > 0) {
				String data = array.toString();
				action = 0;
				// A new list is assigned instead of clearing the old one, so the adapter keeps
				// showing the previous rows until bindDatas binds the result.
				attendActivityInfoModels = new ArrayList<>();
				TaskCore.getInstance(this).golfTask(new TaskListener() {
					@Override
					public void onFinish_Task(BasicAnalytic basicAnalytic) {
						setOnFinishTask(basicAnalytic);
					}
				}, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
			}
		}
	}

	/**
	 * votestate 0 sends a comment and 1 a vote, both for currentAttendid with the dialog text as
	 * content. The submit dialog shows progress until the callback calls doFinish.
	 */
	private void requestCommentOrVote(final int commentOrVote) {
		if (!Utils.getInstance().isNetworkConnected(ArenaDetailActivity.this)) {
			Toast.makeText(this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
			return;
		}

		JSONArray array = new JSONArray();
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("ino", 43);
			jobj.put("uid", Util.uid);
			jobj.put("aid", activityInfoModel.getAid());
			jobj.put("attendid", currentAttendid);
			jobj.put("aavccontent", inputText.getText().toString().trim());
			jobj.put("votestate", commentOrVote);
			array.put(jobj);

			String data = array.toString();
			if (commentOrVote == 0) {
				submitDialog.doPost("正在评论...");
			} else if (commentOrVote == 1) {
				submitDialog.doPost("正在投票...");
			}
			TaskCore.getInstance(ArenaDetailActivity.this).golfTask(new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic basicAnalytic) {

					// The input dialog is closed whatever the outcome, before the result is shown.
					if (inputDialog.isShowing()) {
						inputDialog.dismiss();
					}

					// Status 500 ends with a plain failure message whatever the task number.
					if (basicAnalytic.getC() == 500) {
						submitDialog.doFinish("提交失败", false);
					} else if (basicAnalytic.getTaskNO() == 43) {
						Analytic_Query aq = (Analytic_Query) basicAnalytic;
						// The result's obj carries an integer that picks the comment or vote
						// wording below; it is read before the status check because both paths
						// need it.
						int v = (Integer) aq.getObj();
						boolean submited = false;
						if (basicAnalytic.getC() == 200) {
							if (basicAnalytic.getTaskNO() == 43) {
								// On success the first list item carries the user's updated
								// points, which are stored at once.
								UserInfoModel umm = (UserInfoModel) aq.getList().get(0);
								SharePrefUtils.writeMoney(ArenaDetailActivity.this, umm.getUmoney());
								submited = true;
							}
						} else {
							// A failed vote shows the server's message and stops here; a failed
							// comment falls through to the generic failure tip.
							if (v == 1) {
								submitDialog.doFinish(basicAnalytic.getMsg(), false);
								return;
							}
						}
						String tips = "";
						if (v == 0) {
							if (submited) {
								tips = "评论成功，待审核通过后才能看到评论内容";
							} else {
								tips = "评论失败";
							}
						} else if (v == 1) {
							if (submited) {
								tips = "投票成功";
								// A successful vote reloads the page so percentages and the voted
								// state show; a successful comment does not, because the new
								// comment still awaits review.
								mHandler.sendEmptyMessage(UPDATE_ATTEND_LIST);
							} else {
								tips = "投票失败";
							}
						}
						submitDialog.doFinish(tips, submited);
					}
				}
			}, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The entry is located by the attendid of the first comment; an empty list changes nothing.
	 * Only the first matching entry is updated.
	 */
	private void resetAttendCommentList(List<ActivityCommentModel> newDatas) {
		if (newDatas.isEmpty()) {
			return;
		}
		String changedAttendid = newDatas.get(0).getAttendid();
		for (int i = 0; i < attendActivityInfoModels.size(); i++) {
			AttendActivityInfoModel aaim = attendActivityInfoModels.get(i);
			if (changedAttendid.equals(aaim.getAttendid())) {
				// The count becomes the number of comments returned by the request, not a separate
				// total.
				aaim.setCommentcount(newDatas.size());
				aaim.setCommentModelList(newDatas);
				// Open popups show the old comment list, so they are dismissed before the rebind
				// redraws them.
				commentPopupUtils.dismissAllPopup();
				adapter.bindData(attendActivityInfoModels);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Activity full: the button is disabled, reading "joined" when isattend is 1 and "full"
	 * otherwise. Not full: 0 enables joining, 1 and 2 disable it with the joined or under-review
	 * text; any other value leaves the button as it was.
	 */
	private void setButtonStatus(Button view, int isattend) {
		if (activityInfoModel.getActualnum() >= activityInfoModel.getAmaxnum()) {
			if (isattend == 1) {
				view.setText(getResources().getString(R.string.has_gone_arena));
			} else {
				view.setText(getResources().getString(R.string.has_been_filled));
			}
			view.setBackgroundResource(R.drawable.title_roundrect_transparent_border_pressed);
			view.setEnabled(false);
		} else {
			switch (isattend) {
			case 0:
				view.setText(getResources().getString(R.string.go_arena));
				view.setBackgroundResource(R.drawable.btn_title_transparent_border_selector);
				view.setEnabled(true);
				break;
			case 1:
				view.setText(getResources().getString(R.string.has_gone_arena));
				view.setBackgroundResource(R.drawable.title_roundrect_transparent_border_pressed);
				view.setEnabled(false);
				break;
			case 2:
				view.setText(getResources().getString(R.string.is_checking));
				view.setBackgroundResource(R.drawable.title_roundrect_transparent_border_pressed);
				view.setEnabled(false);
				break;
			}
		}
	}

	private void setCurrentTimeDifference() {
		// A non-negative difference means the activity has not ended yet.
		long diff = Utils.calculateTimeDifference(currentTime, activityInfoModel.getAendtime());
		if (diff >= 0) {
			// The thread is started once, from the first tick that finds time left; after that it
			// keeps posting UPDATE_REMAIN_TIME itself.
			if (!isStartedCountDown) {
				MyTimeThread countDownThread = new MyTimeThread();
				countDownThread.start();
				isStartedCountDown = true;
			}
			String result = Utils.getTimeDifference(diff);
			String[] args = result.split(",");
			// Utils.getTimeDifference returns days, hours, minutes and seconds joined by commas;
			// for example "2,05,10,33" becomes the remaining-time text with 2 days and 05:10:33.
			strCountDown = "还剩" + args[0] + "天 " + args[1] + ":" + args[2] + ":" + args[3];
		} else {
			// Past the end the finished text is shown; the adapter compares strCountDown with
			// strFinished to switch entries to results mode.
			strCountDown = strFinished;
		}
		title_count_down.setText(strCountDown);
	}

	private void setListeners() {
		rlNetStatus.setOnClickListener(new OnClickListener()

		{
			@Override
			public void onClick(View v) {
				// The status view retries the full load only when the network is back; otherwise
				// the tap does nothing.
				if (Utils.getInstance().isNetworkConnected(ArenaDetailActivity.this)) {
					getActivityDetailData();
				}
			}
		});

		pullListView.setOnRefreshListener(new PullListView.OnRefreshListener()

		{
			@Override
			public void onRefresh(boolean isRefresh) {
				if (Utils.getInstance().isNetworkConnected(ArenaDetailActivity.this)) {
					String attendid = "";
					// Pull to refresh reloads page one (action 0, empty attendid); load more sends
					// the attendid of the last entry so the server continues after it.
					if (isRefresh) {
						action = 0;
						attendid = "";
					} else {
						action = 1;
						// With only the header placeholder present there is no entry to continue
						// from, so attendid stays empty.
						if (attendActivityInfoModels.size() > 1) {
							attendid = attendActivityInfoModels.get(attendActivityInfoModels.size() - 1).getAttendid();
						}
					}
					try {
						JSONArray array = new JSONArray();
						JSONObject jobj = new JSONObject();
						jobj.put("ino", 41);
						jobj.put("uid", Util.uid);
						jobj.put("aid", activityInfoModel.getAid());
						jobj.put("attendid", attendid);
						jobj.put("getcount", getcount);
						jobj.put("isexamine", 1);
						array.put(jobj);

						if (Utils.getInstance().isNetworkConnected(ArenaDetailActivity.this)) {
							String data = array.toString();
							// This activity is the listener here, so the result goes through
							// onFinish_Task, which also ends the pull state.
							TaskCore.getInstance(ArenaDetailActivity.this).golfTask(ArenaDetailActivity.this, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
						} else {
							pullListView.onRefreshComplete();
							Toast.makeText(ArenaDetailActivity.this, getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					pullListView.onRefreshComplete();
					Toast.makeText(ArenaDetailActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Shared by every load path. Each result is recognised by task number, so the activity and
	 * entries results can be handled in either order.
	 */
	private void setOnFinishTask(BasicAnalytic basicAnalytic) {
		if (basicAnalytic.getTaskNO() == 39 && basicAnalytic.getC() == 200) {
			Analytic_Query aq = (Analytic_Query) basicAnalytic;
			// The time goes to the countdown, and the model is read by the header row, dialogs and
			// vote requests; UPDATE_REMAIN_TIME is posted so the countdown and rule dialog are
			// built on the handler.
			currentTime = aq.getObj().toString();
			activityInfoModel = (ActivityInfoModel) aq.getList().get(0);
			mHandler.sendEmptyMessage(UPDATE_REMAIN_TIME);
			adapter.notifyDataSetChanged();
		}

		// Anything but status 500 is bound, so an empty page still reaches bindDatas and, for a
		// reload, resets the list to just the header placeholder.
		if (basicAnalytic.getTaskNO() == 41 && basicAnalytic.getC() != 500) {
			// Status 205 only raises the no-more-data toast when entries are already shown.
			if (basicAnalytic.getC() == 205 && attendActivityInfoModels.size() > 1) {
				Toast.makeText(ArenaDetailActivity.this, getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
			}
			Analytic_Query aq = (Analytic_Query) basicAnalytic;
			List<AttendActivityInfoModel> list = aq.getList();
			// An empty page hides the load-more footer; any non-empty page shows it again.
			if (list.size() <= 0) {
				pullListView.setFooterVisible(false);
			} else {
				pullListView.setFooterVisible(true);
			}
			bindDatas(list);
		}

		if (pullListView.getVisibility() == View.GONE) {
			pullListView.setVisibility(View.VISIBLE);
		}
		if (ivLoading.getVisibility() == View.VISIBLE) {
			anim_page_loading.stop();
			ivLoading.setVisibility(View.GONE);
		}
		// Status 500 with nothing loaded swaps the list for the error view; with data already
		// shown, only a toast appears.
		if (attendActivityInfoModels.size() <= 0) {
			if (basicAnalytic.getC() == 500) {
				pullListView.setVisibility(View.GONE);
				((ImageView) rlNetStatus.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
				rlNetStatus.setVisibility(View.VISIBLE);
			}
		} else {
			if (basicAnalytic.getC() == 500) {
				Toast.makeText(ArenaDetailActivity.this, getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A submitted join puts the header button into the under-review state (isattend 2); the
		// redraw applies it through setButtonStatus.
		if (requestCode == REQUEST_GO_ARENA && resultCode == RESULT_GO_ARENA) {
			activityInfoModel.setIsattend(2);
			stoppedScroll = true;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView for the title bar to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.arena_detail);
		MyApplication.getInstance().addActivity(this);

		// Order matters: initVars creates the list, downloader and animations that the views use,
		// the dialogs must exist before any click can show them, and the first request goes out
		// last.
		initVars();
		initTitleView();
		initViews();
		initSubmitDialog();
		initVoteDialog();

		setListeners();

		getActivityDetailData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops MyTimeThread at its next loop check; removing queued ticks keeps the handler from
		// updating views after destruction.
		isPageDestroyed = true;
		mHandler.removeMessages(UPDATE_REMAIN_TIME);
		if (loginReceiver != null) {
			unregisterReceiver(loginReceiver);
		}
		if (refreshReceiver != null) {
			unregisterReceiver(refreshReceiver);
		}
	}

	/**
	 * Callback for requests sent with this activity as listener (pull refresh and load more); it
	 * also ends the pull state.
	 */
	@Override
	public void onFinish_Task(BasicAnalytic basicAnalytic) {
		setOnFinishTask(basicAnalytic);
		pullListView.onRefreshComplete();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back runs goBack, so the activity bookkeeping and the exit animation apply.
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must come first, because receiverJPushMessage reads the aid from getIntent.
		setIntent(intent);
		receiverJPushMessage();
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible, and the receivers are only
		// unregistered in onDestroy, so they are registered once.
		if (loginReceiver != null) {
			return;
		}

		loginReceiver = new MyLoginReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// A login broadcast with the boolean extra "login" reloads the page.
		intentFilter.addAction("android.intent.action.weiboLoginWupin");
		registerReceiver(loginReceiver, intentFilter);

		refreshReceiver = new MyRefreshReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		// Refresh broadcasts either reload the whole list or one entry's comments, depending on
		// their extras.
		intentFilter2.addAction("android.intent.action.refreshData");
		registerReceiver(refreshReceiver, intentFilter2);
	}

	// adds the current user's newly posted comments (from refreshCommentStr) to the matching entries
	public void resetChangedDatas() {
		boolean canRefresh = false;
		try {
			// The usercomments field holds a JSON array encoded as a string, so it is read with
			// getString and parsed again below.
			JSONArray changedArray = new JSONArray(refreshCommentStr);
			UserInfoModel umm = SharePrefUtils.readUserInfo(this);
			for (int i = 0; i < changedArray.length(); i++) {
				JSONObject changObj = changedArray.getJSONObject(i);
				for (int j = 0; j < attendActivityInfoModels.size(); j++) {
					AttendActivityInfoModel aaim = attendActivityInfoModels.get(j);
					if (changObj.getString("attendid").equals(aaim.getAttendid())) {
						JSONArray usercomments = new JSONArray(changObj.getString("usercomments"));
						for (int k = 0; k < usercomments.length(); k++) {
							ActivityCommentModel acm = new ActivityCommentModel();
							// The new comments carry the signed-in user's id, nick and head
							// picture from shared preferences.
							acm.setUid(umm.getWpUid());
							acm.setUnickname(umm.getNick());
							acm.setUpic(umm.getHead());
							acm.setAavccontent(usercomments.getString(k));
							if (aaim.getCommentModelList() == null) {
								aaim.setCommentModelList(new ArrayList<ActivityCommentModel>());
							}
							aaim.setCommentcount(aaim.getCommentcount() + 1);
							// Each comment is inserted at index 0, so a usercomments array
							// ["a","b"] ends up with "b" first, and the count grows by one per
							// comment.
							aaim.getCommentModelList().add(0, acm);
						}
						attendActivityInfoModels.set(j, aaim);
						if (!canRefresh) {
							canRefresh = true;
						}
						// Only the first entry with a matching attendid is updated for each
						// changed object.
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (canRefresh) {
			commentPopupUtils.dismissAllPopup();
			adapter.bindData(attendActivityInfoModels);
			adapter.notifyDataSetChanged();
		}
		// Cleared even when nothing matched or parsing failed, so the same changes are never
		// applied twice.
		refreshCommentStr = "";
	}

	/**
	 * Position 0 is the header bound from activityInfoModel; positions 1 and up bind entries from
	 * list, whose index 0 is the placeholder added by bindDatas.
	 */
	private class MyAdapter extends BaseAdapter {

		private final int VIEW_TYPE = 2;
		private final int TYPE_1 = 0;
		private final int TYPE_2 = 1;

		/**
		 * Holds the activity's list reference after bindData, not a copy, so changes made to it
		 * show on the next redraw.
		 */
		private List<AttendActivityInfoModel> list = new ArrayList<>();
		private Context context;
		private Bitmap defaultHead = null;
		private Bitmap defaultPic = null;
		private Bitmap flagVotedTA = null;
		private Bitmap flagVoted = null;

		private int content_max_width = 0;
		private int content_margin = 0;
		private int body_margin = 0;
		private int screenWidth = 0;

		/**
		 * Pictures sit three per row with an 8px gap between cells.
		 */
		private final int IMAGE_LINE_MAX_COUNT = 3;
		private int image_item_size = 0;
		private final int IMAGE_ITEM_MARGIN = 8;

		public MyAdapter(Context context) {
			this.context = context;
			defaultHead = FileUtils.readBitmapByResource(context, R.drawable.ic_head_unknown);
			defaultPic = FileUtils.readBitmapByResource(context, R.drawable.bg_default_gray);
			flagVoted = FileUtils.readBitmapByResource(context, R.drawable.img_flag_voted);
			flagVotedTA = FileUtils.readBitmapByResource(context, R.drawable.img_flag_voted_ta);

			body_margin = (int) context.getResources().getDimension(R.dimen.body_margin);
			content_margin = (int) context.getResources().getDimension(R.dimen.content_margin);

			screenWidth = (int) Utils.getInstance().getPhoneWidth(context);
			// Text width inside an entry card. Example: a 1080px screen with body_margin 30,
			// content_margin 24 and 1dp = 3px gives 1080 - 60 - 3 - 48 = 969px.
			content_max_width = screenWidth - 2 * body_margin - ScreenUtils.dip2px(context, 1) - 2 * content_margin;

			// Two gaps are taken out before splitting into three cells: (969 - 16) / 3 = 317px
			// with integer division.
			image_item_size = (content_max_width - 2 * IMAGE_ITEM_MARGIN) / IMAGE_LINE_MAX_COUNT;
		}

		/**
		 * Sizes every picture slot of a newly inflated row once, and wires each picture to open
		 * the image viewer.
		 */
		private void initPicItemSize(final FlowLayout flowLayout) {
			for (int i = 0; i < flowLayout.getChildCount(); i++) {
				RelativeLayout rlImageItem = (RelativeLayout) flowLayout.getChildAt(i);

				rlImageItem.getChildAt(0).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both tags are set by loadUserPicList; before the row is bound the click
						// does nothing. The second field of "position,index,pic" is the index the
						// viewer opens at.
						if (v.getTag(R.id.tag_first) != null && v.getTag() != null) {
							String tag = v.getTag().toString();
							int index = Integer.parseInt(tag.split(",")[1]);
							@SuppressWarnings("unchecked")
							ArrayList<String> urls = (ArrayList<String>) v.getTag(R.id.tag_first);
							ImagesDetailActivity.open(ArenaDetailActivity.this, urls, index);
						}
					}
				});

				FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(image_item_size, image_item_size);
				// The first column gets no left margin and the first row no top margin, so the
				// grid lines up with the text.
				if (i % IMAGE_LINE_MAX_COUNT == 0) {
					lp.leftMargin = 0;
				} else {
					lp.leftMargin = IMAGE_ITEM_MARGIN;
				}
				if (i < IMAGE_LINE_MAX_COUNT) {
					lp.topMargin = 0;
				} else {
					lp.topMargin = IMAGE_ITEM_MARGIN;
				}
				rlImageItem.setLayoutParams(lp);
			}
		}

		/**
		 * The layout's fixed number of slots limits how many pictures show; slots beyond the
		 * entry's picture count are hidden, and with no pictures the whole grid is hidden.
		 */
		private void loadUserPicList(final FlowLayout flowLayout, final int position) {
			List<ActivityPicModel> apms = list.get(position).getPicList();
			if (apms != null && apms.size() > 0) {
				flowLayout.setVisibility(View.VISIBLE);
				ArrayList<String> urls = new ArrayList<>();
				for (ActivityPicModel apm : apms) {
					urls.add(apm.getPic());
				}
				for (int i = 0; i < flowLayout.getChildCount(); i++) {
					RelativeLayout rlImageItem = (RelativeLayout) flowLayout.getChildAt(i);
					if (i >= apms.size()) {
						rlImageItem.setVisibility(View.GONE);
						continue;
					} else {
						rlImageItem.setVisibility(View.VISIBLE);
					}
					ImageView ivPic = (ImageView) rlImageItem.getChildAt(0);
					ivPic.setImageBitmap(defaultPic);
					// The full URL list goes into tag_first so any picture can open the viewer on
					// the entire set.
					ivPic.setTag(position + "," + i + ",pic");
					ivPic.setTag(R.id.tag_first, urls);

					ImageView ivLoading = (ImageView) rlImageItem.getChildAt(1);
					// This "position,index,loading,attendid" tag is also passed to the downloader
					// and comes back in handler message 12, where the attendid confirms the entry
					// still sits at that position.
					ivLoading.setTag(position + "," + i + ",loading," + list.get(position).getAttendid());
					AnimationDrawable anim_loading = (AnimationDrawable) ivLoading.getBackground();
					// The indicator follows the state kept on the model instead of the recycled
					// view.
					if (list.get(position).getPicList().get(i).getLoadingVisibility() == View.VISIBLE) {
						ivLoading.setVisibility(View.VISIBLE);
						anim_loading.start();
					} else {
						anim_loading.stop();
						ivLoading.setVisibility(View.GONE);
					}

					mDownloader.imageDownload(urls.get(i), ivPic, ivLoading.getTag().toString(), "/WonderShare/activitypic/", ArenaDetailActivity.this,
							new OnImageDownload() {

								@Override
								public void onDownloadSucc(Bitmap bitmap, String url, String tag, byte[] icon) {
									ImageView iv = (ImageView) pullListView.findViewWithTag(tag);
									if (iv != null && bitmap != null) {
										iv.setImageBitmap(bitmap);
									}
								}
							});
				}
			} else {
				flowLayout.setVisibility(View.GONE);
			}
		}

		public void bindData(List<AttendActivityInfoModel> data) {
			list = data;
		}

		@Override
		public int getCount() {
			// Nothing is shown until activityInfoModel exists, because the header row reads it
			// directly.
			return activityInfoModel == null ? 0 : list.size();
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
		public int getItemViewType(int position) {
			if (position == 0) {
				// Only position 0 uses the header layout; getViewTypeCount returns 2 so recycled
				// views never mix the two layouts.
				return TYPE_1;
			}
			return TYPE_2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder1 = null;
			ViewHolder2 holder2 = null;

			int type = getItemViewType(position);

			if (convertView == null) {
				switch (type) {
				case TYPE_1:
					holder1 = new ViewHolder1();
					convertView = LayoutInflater.from(context).inflate(R.layout.arena_detail_header, null);
					holder1.rl_arena_detail = (RelativeLayout) convertView.findViewById(R.id.rl_arena_detail);
					holder1.iv_arena_image = (ImageView) convertView.findViewById(R.id.arena_detail_image);
					holder1.btn_go_arena = (Button) convertView.findViewById(R.id.arena_detail_go_arena);
					holder1.btn_go_arena.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							goArenaActivity();
						}
					});
					holder1.tv_arena_intro = (TextView) convertView.findViewById(R.id.arena_detail_intro);
					holder1.tv_no_more_data = (TextView) convertView.findViewById(R.id.arena_detail_no_data);
					holder1.ll_tip_integration = (LinearLayout) convertView.findViewById(R.id.arena_detail_tip_integration);
					holder1.ll_tip_integration.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ruleDialog.show();
						}
					});

					convertView.setTag(holder1);
					break;
				case TYPE_2:
					holder2 = new ViewHolder2();
					convertView = LayoutInflater.from(context).inflate(R.layout.arena_detail_user_item, null);
					holder2.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_arena_detail_user_item);
					holder2.ll_item.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The click handlers read the row position from view tags set in the
							// bind step below, since the listeners are created once per inflated
							// view and the view is reused for other positions.
							int i = (Integer) v.getTag();
							goArenaCenterActivity(list.get(i), false);
						}
					});
					holder2.riv_head = (RoundImageView) convertView.findViewById(R.id.arena_detail_user_head);
					holder2.tv_nick = (TextView) convertView.findViewById(R.id.arena_detail_user_nick);
					holder2.tv_details = (TextView) convertView.findViewById(R.id.arena_detail_user_details);
					holder2.flow_piclist = (FlowLayout) convertView.findViewById(R.id.flow_arena_detail_user_piclist);
					initPicItemSize(holder2.flow_piclist);

					holder2.ll_comment = (LinearLayout) convertView.findViewById(R.id.ll_arena_detail_user_comment);
					holder2.ll_comment.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							int i = (Integer) v.getTag();
							goArenaCenterActivity(list.get(i), true);
						}
					});
					holder2.btn_vote = (Button) convertView.findViewById(R.id.arena_detail_user_vote);
					holder2.btn_vote.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Voting needs a signed-in user; otherwise the login screen opens.
							if (Util.uid.equals("")) {
								LoginActivity.open(ArenaDetailActivity.this);
							} else {
								int i = (Integer) v.getTag();
								currentAttendid = list.get(i).getAttendid();
								inputTitle.setText("投票给@" + list.get(i).getUnickname());
								inputText.setText("");
								inputTips.setVisibility(View.VISIBLE);
								inputTips.setText("本次投票需投入" + activityInfoModel.getUsevotevantages() + "积分，积分进入该擂台的奖金池累计，若 @" + list.get(i).getUnickname()
										+ " 最终胜出，你与TA的所有支持者一起瓜分池中丰厚奖励。");
								// Setting the vote label is what makes the dialog's enter button
								// send a vote.
								inputEnter.setText(getResources().getString(R.string.vote));
								inputDialog.show();
							}
						}
					});
					holder2.iv_flag_vote = (ImageView) convertView.findViewById(R.id.arena_detail_flag_vote);
					holder2.ll_percent = (LinearLayout) convertView.findViewById(R.id.ll_arena_detail_user_percent);
					holder2.rv_progress = (RoundrectView) convertView.findViewById(R.id.arena_detail_user_progress);
					holder2.tv_percent = (TextView) convertView.findViewById(R.id.arena_detail_user_percent);
					holder2.fl_comment_popup = (FrameLayout) convertView.findViewById(R.id.fl_comment_popup);
					holder2.iv_won = (ImageView) convertView.findViewById(R.id.arena_detail_user_won);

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

				int width = activityInfoModel.getApiclist().get(0).getPicwidth();
				int height = activityInfoModel.getApiclist().get(0).getPicheight();
				// A missing picture size falls back to 510 by 318 so the image height can still be
				// computed from the screen width.
				width = width > 0 ? width : 510;
				height = height > 0 ? height : 318;

				Utils.setImgeViewHeight(holder1.iv_arena_image, screenWidth, width, height);
				Utils.setImgeViewHeight(holder1.rl_arena_detail, screenWidth, width, height);

				// Read once, in dp, for handler case 11 to judge how far the header has scrolled.
				if (secondViewHeight <= 0) {
					ViewGroup.LayoutParams lp = holder1.rl_arena_detail.getLayoutParams();
					secondViewHeight = ScreenUtils.px2dip(context, lp.height);
				}

				holder1.iv_arena_image.setImageBitmap(defaultPic);
				holder1.iv_arena_image.setTag(activityInfoModel.getAid());
				mDownloader.imageDownload(activityInfoModel.getApiclist().get(0).getPic(), holder1.iv_arena_image, null, "/WonderShare/postpic/", ArenaDetailActivity.this,
						new OnImageDownload() {

							@Override
							public void onDownloadSucc(Bitmap bitmap, String url, String tag, byte[] icon) {
								ImageView iv = (ImageView) pullListView.findViewWithTag(tag);
								if (iv != null && bitmap != null) {
									iv.setImageBitmap(bitmap);
								}
							}
						});

				holder1.tv_arena_intro.setText("　　" + activityInfoModel.getAdetails());
				TextView tv = (TextView) holder1.ll_tip_integration.getChildAt(1);
				int useVantage = activityInfoModel.getUseattendvantages();
				if (useVantage != 0) {
					tv.setText("需要" + useVantage + "点积分");
				} else {
					tv.setText("胜出赢" + activityInfoModel.getRewardvantages() + "积分");
				}

				long diff = Utils.calculateTimeDifference(currentTime, activityInfoModel.getAendtime());
				setButtonStatus(holder1.btn_go_arena, activityInfoModel.getIsattend());
				setButtonStatus(title_go_arena, activityInfoModel.getIsattend());
				// The header's join button is hidden, keeping its space, while the copy in the
				// title bar shows, so only one is visible.
				if (ll_title_button.getVisibility() == View.VISIBLE) {
					holder1.btn_go_arena.setVisibility(View.INVISIBLE);
				} else {
					holder1.btn_go_arena.setVisibility(View.VISIBLE);
				}
				title_go_arena.setVisibility(View.VISIBLE);
				// After the end time a user who never joined sees neither join button; one who
				// joined or is under review still sees the disabled state.
				if (diff <= 0) {
					if (activityInfoModel.getIsattend() == 0) {
						holder1.btn_go_arena.setVisibility(View.INVISIBLE);
						title_go_arena.setVisibility(View.GONE);
					}
				}

				// The list holds only the placeholder, so the no-entries text appears under the
				// header.
				if (list.size() <= 1) {
					holder1.tv_no_more_data.setVisibility(View.VISIBLE);
				} else {
					holder1.tv_no_more_data.setVisibility(View.GONE);
				}

				break;

			case TYPE_2:
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder2.ll_item.getLayoutParams();
				// Only the first entry gets a top margin separating it from the header.
				if (position == 1) {
					lp.topMargin = body_margin;
				} else {
					lp.topMargin = 0;
				}
				holder2.ll_item.setLayoutParams(lp);

				holder2.ll_item.setTag(position);
				// The winner badge depends only on the entry's iswon flag.
				if (list.get(position).getIswon() == 1) {
					holder2.iv_won.setVisibility(View.VISIBLE);
				} else {
					holder2.iv_won.setVisibility(View.GONE);
				}
				holder2.riv_head.setImageBitmap(defaultHead);
				holder2.riv_head.setTag(position + ",0,head");
				mDownloader.imageDownload(list.get(position).getUpic(), holder2.riv_head, null, "/WonderShare/userpic/", ArenaDetailActivity.this,
						new OnImageDownload() {

							@Override
							public void onDownloadSucc(Bitmap bitmap, String url, String tag, byte[] icon) {
								RoundImageView riv = (RoundImageView) pullListView.findViewWithTag(tag);
								if (riv != null && bitmap != null) {
									riv.setImageBitmap(bitmap);
								}
							}
						});

				holder2.tv_nick.setText(list.get(position).getUnickname());

				String details = list.get(position).getAttenddetails();
				holder2.tv_details.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
				if (details.equals("")) {
					holder2.tv_details.setVisibility(View.GONE);
				} else {
					holder2.tv_details.setMaxWidth(content_max_width);
					// A negative cached height means not yet measured; the measured height plus
					// content_margin is stored on the entry so later binds skip the measure pass.
					if (list.get(position).getAdetails_height() < 0) {
						holder2.tv_details.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						int measureHeight = holder2.tv_details.getMeasuredHeight();
						list.get(position).setAdetails_height(measureHeight + content_margin);
					}
					holder2.tv_details.setVisibility(View.VISIBLE);
					holder2.tv_details.setText(details + " ");
				}

				loadUserPicList(holder2.flow_piclist, position);

				holder2.ll_comment.setTag(position);
				LinearLayout ll_co = (LinearLayout) holder2.ll_comment.getChildAt(0);
				((TextView) ll_co.getChildAt(1)).setText(list.get(position).getCommentcount() + "");

				// A missing comment height is estimated once from the details height (clamped at
				// 0), the picture grid's measured height, content_margin and the head image
				// height, and stored on the entry together with the width; that entry is what
				// showPopup receives.
				if (list.get(position).getComment_height() <= 0) {
					int cd_h = list.get(position).getAdetails_height();
					if (cd_h < 0) cd_h = 0;
					int pic_h = holder2.flow_piclist.getMeasuredHeight();

					int h = cd_h + pic_h + content_margin;

					h += holder2.riv_head.getLayoutParams().height;
					list.get(position).setComment_height(h);
					list.get(position).setComment_width(content_max_width);
				}

				// show the comment popup only on the item near the top of the list once scrolling stopped
				holder2.fl_comment_popup.setVisibility(View.GONE);
				// Popups are only placed once scrolling has settled; during a drag the container
				// is emptied instead.
				if (stoppedScroll) {
					List<ActivityCommentModel> fakeComments;
					// With the header first on screen, entry 1's comments decide whether any popup
					// is shown.
					if (firstVisibleIndex == 0) {
						fakeComments = list.get(1).getCommentModelList();
					} else {
						fakeComments = list.get(position).getCommentModelList();
					}
					if (fakeComments != null && fakeComments.size() > 0) {
						int top = convertView.getTop();
						int bottom = convertView.getBottom();
						if (position == firstVisibleIndex) {
							// Example: if getAreaHeight() returns 1650, a first visible entry
							// whose top lies between 0 and 550px gets its popup, and the last
							// entry gets one whenever it is first visible.
							if ((top >= 0 && top <= commentPopupUtils.getAreaHeight() / 3) || position == list.size() - 1) {
								holder2.fl_comment_popup.setVisibility(View.VISIBLE);
								commentPopupUtils.showPopup(holder2.fl_comment_popup, list.get(position), top, bottom);
							}
						} else if (firstVisibleIndex == 0 && position == 1) {
							// While the header is still the first visible row, entry 1 always
							// shows its popup.
							holder2.fl_comment_popup.setVisibility(View.VISIBLE);
							commentPopupUtils.showPopup(holder2.fl_comment_popup, list.get(1), top, bottom);
						} else {
							if (position == firstVisibleIndex - 1) {
								// The row just above the first visible index keeps its popup while
								// its top is off screen but its bottom still reaches two thirds of
								// the area, e.g. at least 1100px of 1650.
								if (top < 0 && bottom >= 2 * commentPopupUtils.getAreaHeight() / 3) {
									holder2.fl_comment_popup.setVisibility(View.VISIBLE);
									commentPopupUtils.showPopup(holder2.fl_comment_popup, list.get(position), top, bottom);
								}
							}
						}
					}
				} else {
					holder2.fl_comment_popup.removeAllViews();
				}

				holder2.ll_percent.setVisibility(View.VISIBLE);
				TextView tv_tips = (TextView) holder2.ll_percent.getChildAt(0);
				if (strCountDown.contains(strFinished)) {
					tv_tips.setText("TA的支持率");
				} else {
					tv_tips.setText("TA的支持率");
				}

				holder2.iv_flag_vote.setVisibility(View.GONE);
				holder2.ll_item.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.white));
				holder2.tv_nick.setTextColor(getResources().getColor(R.color.nick_color));

				// Percentages replace the vote button once the user has voted in this activity or
				// the countdown has finished.
				if (activityInfoModel.getIsvoted() == 1 || strCountDown.equals(strFinished)) {
					LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder2.rv_progress.getLayoutParams();
					// The bar width in dp equals the percentage value, so "37.5" draws 37.5dp.
					lp2.width = ScreenUtils.dip2px(context, Float.parseFloat(list.get(position).getPercentage()));
					holder2.rv_progress.setLayoutParams(lp2);
					String percentage = list.get(position).getPercentage();
					// Trailing ".0" is dropped: ".0" becomes "0" and "50.0" becomes "50".
					if (percentage.equals(".0")) {
						percentage = "0";
					} else if (percentage.endsWith(".0")) {
						percentage = percentage.replace(".0", "");
					}
					holder2.tv_percent.setText(percentage + "%");
					holder2.tv_percent.setVisibility(View.VISIBLE);

					holder2.btn_vote.setVisibility(View.GONE);
					// An entry the user voted for is highlighted; it shows the other badge only
					// when the activity has finished and this entry won.
					if (list.get(position).getIsmyvoted() == 1) {
						if (strCountDown.equals(strFinished) && list.get(position).getIswon() == 1) {
							holder2.iv_flag_vote.setImageBitmap(flagVoted);
						} else {
							holder2.iv_flag_vote.setImageBitmap(flagVotedTA);
						}
						holder2.iv_flag_vote.setVisibility(View.VISIBLE);
						holder2.ll_item.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.lightorange));
						holder2.tv_nick.setTextColor(getResources().getColor(R.color.black));
					}
				} else {
					holder2.ll_percent.setVisibility(View.GONE);
					holder2.btn_vote.setVisibility(View.VISIBLE);

					int vantage = list.get(position).getGetvantages();
					int voteVantage = activityInfoModel.getUsevotevantages();

					// The possible return is the entry's points divided by the vote cost, one
					// decimal with a trailing ".0" removed: 300/100 shows "3", 250/100 shows
					// "2.5". An equal value shows the plain vote text.
					if (vantage != voteVantage) {
						float fBeilv = (float) vantage / voteVantage;
						DecimalFormat decimalFormat = new DecimalFormat("#.0");
						BigDecimal has = new BigDecimal(fBeilv);
						String stringBeiLv = decimalFormat.format(has);
						if (stringBeiLv.endsWith(".0")) {
							stringBeiLv = stringBeiLv.substring(0, stringBeiLv.lastIndexOf("."));
						}
						holder2.btn_vote.setText("投TA一票" + "（或可赢得" + stringBeiLv + "倍回报）");
					} else {
						holder2.btn_vote.setText("投TA一票");
					}
					// The position tag is what the vote click handler uses to find the entry.
					holder2.btn_vote.setTag(position);
				}

				break;
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}

		private class ViewHolder1 {
			RelativeLayout rl_arena_detail;
			ImageView iv_arena_image;
			Button btn_go_arena;
			TextView tv_arena_intro;
			LinearLayout ll_tip_integration;
			TextView tv_no_more_data;
		}

		private class ViewHolder2 {
			LinearLayout ll_item;
			RoundImageView riv_head;
			TextView tv_nick;
			TextView tv_details;
			FlowLayout flow_piclist;
			LinearLayout ll_comment;
			Button btn_vote;
			ImageView iv_flag_vote;
			RoundrectView rv_progress;
			LinearLayout ll_percent;
			TextView tv_percent;
			FrameLayout fl_comment_popup;
			ImageView iv_won;
		}
	}

	private class MyLoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a broadcast reporting a completed login reloads the page, so the voted and
			// joined state match the new user.
			if (intent.getBooleanExtra("login", false)) {
				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_ATTEND_LIST));
			}
		}
	}

	private class MyRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A full reload wins over a single-entry refresh; an empty or missing attendid is
			// ignored.
			if (intent.getBooleanExtra("refresh_attend_list", false)) {
				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_ATTEND_LIST));
			} else {
				String attendid = intent.getStringExtra("refresh_attend_item");
				if (attendid != null && !attendid.equals("")) {
					mHandler.sendMessage(mHandler.obtainMessage(UPDATE_ATTEND_ITEM, attendid));
				}
			}
		}
	}

	// ticks the countdown once per second until the activity end time is reached
	private class MyTimeThread extends Thread {

		@Override
		public void run() {
			// Ticks while time remains and the page lives; currentTime advances after each
			// one-second sleep, so the end is detected locally without new server time.
			while (!isPageDestroyed && Utils.calculateTimeDifference(currentTime, activityInfoModel.getAendtime()) > 0) {
				try {
					mHandler.sendEmptyMessage(UPDATE_REMAIN_TIME);
					Thread.sleep(1000);
					currentTime = Utils.getPlusOneTime(currentTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// One last tick after the loop lets setCurrentTimeDifference switch the title to the
			// finished text.
			if (!isPageDestroyed) {
				mHandler.sendEmptyMessage(UPDATE_REMAIN_TIME);
			}
		}
	}
}
