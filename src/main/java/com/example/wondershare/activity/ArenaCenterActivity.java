/*
 * Shows one contestant's entry in an arena activity: a header picture sized from the activity's
 * first image, the contestant's avatar, nickname, declaration and pictures, a countdown in the
 * title bar, and comment and vote lists in two tab fragments. onCreate has to run initVars,
 * initTitleView, initViews, initTabViews, initDialogs and initCommentView in that order, because
 * each step reads views or values that the earlier steps set up. A comment typed in the bottom box
 * and a vote entered in the input dialog both go through requestCommentOrVote, which posts a task
 * numbered 43. Its callback sends messages to mHandler, and mHandler broadcasts refreshes and
 * updates the fragments. A background MyTimeThread posts a tick to the same handler once per
 * second until the end time is reached or onDestroy sets isCountDownStopped.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.fragment.ArenaUserCommentFragment;
import com.example.wondershare.fragment.ArenaUserVoteFragment;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.model.AttendActivityInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.CustomScrollView;
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.SubmitDialog;
import com.example.wondershare.view.layouts.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 擂台主详情界面
 * */
public class ArenaCenterActivity extends Activity implements OnClickListener {

	private CustomScrollView scrollView; // 自定义的具有滚动事件的ScrollView
	private RelativeLayout rl_arena_head; // 挑战主上半部分布局
	private LinearLayout ll_title_button; // 擂台主详情页内的按钮
	private TextView tv_user_nick; // 挑战主昵称
	private ImageView iv_arena_image, iv_user_won; // 比赛的图片,获奖标识
	private TextView tv_arena_intro; // 比赛简介
	private RoundImageView riv_user_head; // 挑战主头像
	private Button btn_vote, title_vote;
	private TextView tv_user_words; // 挑战主宣言
	private FlowLayout flow_user_image; // 挑战主图片列表
	private ImageView arena_fading_bar; // 渐变色框(覆盖顶部TitleView)
	private LinearLayout ll_arena_user_comment, ll_arena_user_vote; // 挑战主评论、投票Tab
	private EditText commentContent; // 挑战主评论输入框
	private Button commentSubmit; // 挑战主评论提交按钮
	private Button title_return; // TitleView的返回按钮
	private TextView title_count_down; // TitleView的倒计时信息

	private ArenaUserCommentFragment userCommentFragment; // 挑战主评论用户列表
	private ArenaUserVoteFragment userVoteFragment; // 挑战主投票用户列表
	/**
	 * Holds only the comments that were posted successfully from this screen. The
	 * UPDATE_COMMENT_LIST handler appends to it, and saveChangedData reads it.
	 */
	private List<String> userCommentList; // 用户评论内容列表，为了刷新挑战主主界面用
	/**
	 * Arguments shared by both tab fragments, built in initTabViews. A fragment that is created
	 * later still receives whatever was put into it in the meantime.
	 */
	private Bundle bundle;

	private Dialog inputDialog; // 通用输入Dialog
	private TextView inputTitle, inputTips; // 通用输入Dialog的标题,提示
	private EditText inputText; // 通用输入Dialog的输入框
	private Button inputEnter; // 通用输入Dialog的回车按钮
	/**
	 * Progress dialog: doPost opens it and doFinish closes it. It is made non-cancelable so the
	 * user cannot dismiss it while a request is still running.
	 */
	private SubmitDialog submitDialog;

	private ActivityInfoModel activityInfoModel; // 从上级界面传入的ActivityInfoModel实体类
	private AttendActivityInfoModel attendActivityInfoModel; // 从上级界面传入的AttendActivityInfoModel实体类

	private int screenWidth = 0; // 屏幕宽度
	/**
	 * Ten dp converted to pixels. It is used as dp_10 * 4 (40dp) for the header padding and for
	 * the scroll offset that reveals the title buttons.
	 */
	private int dp_10 = 0;

	private Bitmap defaultPic; // 默认图片，拿来给图片占位
	private ImageDownloader mDownloader; // 网络加载图片的工具类
	private SharedPreferences spOtherInfo;

	private AlphaAnimation alpha_in_anim, alpha_out_anim; // 渐变色框渐变动画
	private AlphaAnimation in_anim, out_anim; // 渐变入出动画

	/**
	 * MyTimeThread moves this forward by one second on each tick, so it always stands for the
	 * current time when compared against the activity's end time.
	 */
	private String currentTime = ""; // 从列表传进来的系统当前时间
	private String commentText = ""; // 评论内容
	private String voteText = ""; // 投票内容
	/**
	 * Guards setCurrentTimeDifference so that it starts only one MyTimeThread, even though each
	 * tick calls it again.
	 */
	private boolean isStartedCountDown = false; // 是否已经开始计时
	/**
	 * Volatile because onDestroy writes it on the UI thread while the MyTimeThread loop reads it
	 * on its own thread.
	 */
	private volatile boolean isCountDownStopped = false; // 界面销毁后停止计时
	/**
	 * Besides being displayed, setVotedStatus compares this text with strFinished to tell whether
	 * the activity has already ended.
	 */
	private String strCountDown = ""; // 倒计时Text
	private final String strVotedTA = "已投TA"; // 已投TA
	private final String strVoted = "投中啦"; // 投中啦
	private String strFinished = ""; // 活动结束

	/**
	 * Message codes for mHandler. The timer thread posts UPDATE_REMAIN_TIME; the task callback
	 * posts the other two after a successful comment or vote.
	 */
	private static final int UPDATE_REMAIN_TIME = 1300;// 倒计时
	private static final int UPDATE_VOTE_LIST = 1310;// 投票
	private static final int UPDATE_COMMENT_LIST = 1320;// 评论
	/**
	 * Built on the thread that constructs the activity, so every branch below runs there and can
	 * safely touch views. This includes work triggered by MyTimeThread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// The base dispatch runs first, and only then is msg.what handled.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case UPDATE_REMAIN_TIME:
				setCurrentTimeDifference();
				break;
			case UPDATE_VOTE_LIST:
				// After a successful vote: tells other screens to refresh, disables both vote
				// buttons and marks the activity as voted in the shared model.
				BroadcastUtils.sendRefreshBroadcast(ArenaCenterActivity.this,
						"refresh_attend_list");
				BroadcastUtils.sendRefreshBroadcast(ArenaCenterActivity.this,
						"refresh_mine", "3");
				setVotedStatus();
				activityInfoModel.setIsvoted(1);
				// If the vote tab already exists, its list is refreshed directly. Otherwise the
				// updated model is put back into the bundle, so the fragment created later from it
				// sees isvoted = 1.
				if (userVoteFragment != null) {
					userVoteFragment.refreshVoteList(voteText);
				} else {
					bundle.putSerializable("activityInfoModel", activityInfoModel);
				}
				break;
			case UPDATE_COMMENT_LIST:
				// Tells other screens to refresh this entry, identified by its attendid.
				BroadcastUtils.sendRefreshBroadcast(ArenaCenterActivity.this,
						"refresh_attend_item",
						attendActivityInfoModel.getAttendid());
				BroadcastUtils.sendRefreshBroadcast(ArenaCenterActivity.this,
						"refresh_mine", "4");
				// commentText is cleared after use, so a repeated message cannot add the same
				// comment twice. If the fragment does not exist, nothing is added.
				if (userCommentFragment != null && !commentText.equals("")) {
					userCommentFragment.refreshCommentList(commentText);
					userCommentList.add(commentText);
					commentText = "";
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Column count for the contestant's pictures; setUserImages uses it for both the width and the
	 * margins.
	 */
	private final int IMAGE_LINE_MAX_COUNT = 3; // 挑战主上传的图片集,一行最多显示三张

	// 开启详情页的方法
	public static void open(Context context, boolean willComment,
			String currentTime, ActivityInfoModel activityInfoModel,
			AttendActivityInfoModel attendActivityInfoModel) {
		// The context must be an Activity, because of the cast made for overridePendingTransition
		// below.
		Intent intent = new Intent(context, ArenaCenterActivity.class);
		intent.putExtra("willComment", willComment);
		intent.putExtra("currentTime", currentTime);
		intent.putExtra("activityInfoModel", activityInfoModel);
		intent.putExtra("attendActivityInfoModel", attendActivityInfoModel);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(
				R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.arena_center);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();

		// When opened in order to comment, the soft keyboard is shown at once. ADJUST_RESIZE is
		// used in both cases so the bottom comment box stays above the keyboard.
		if (intent.getBooleanExtra("willComment", false)) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		// 获取传递过来的实体类
		currentTime = intent.getStringExtra("currentTime");
		// Both models are required: initViews, initTabViews, initDialogs and the vote-state check
		// below all read them directly.
		activityInfoModel = (ActivityInfoModel) intent
				.getSerializableExtra("activityInfoModel");
		attendActivityInfoModel = (AttendActivityInfoModel) intent
				.getSerializableExtra("attendActivityInfoModel");

		initVars();
		initTitleView();
		initViews();
		initTabViews();
		// 已在本活动投过票：投给该挑战主则显示已投状态，否则隐藏投票按钮
		if (activityInfoModel.getIsvoted() == 1) {
			if (attendActivityInfoModel.getIsmyvoted() == 1) {
				setVotedStatus();
			} else {
				title_vote.setVisibility(View.GONE);
				btn_vote.setVisibility(View.GONE);
			}
		}
		initDialogs();
		initCommentView();
	}

	// 初始化
	private void initVars() {
		strFinished = getResources().getString(R.string.has_finished);
		mDownloader = new ImageDownloader();
		// Screen width in pixels. setViewHeight scales the header by it, and setUserImages splits
		// it into columns.
		screenWidth = (int) Utils.getInstance().getPhoneWidth(this);

		defaultPic = FileUtils.readBitmapByResource(this, R.drawable.bg_default_gray);
		dp_10 = ScreenUtils.dip2px(this, 10);

		// Fades the bar up to 0.8, the same alpha that initTitleView sets. FillAfter keeps the
		// view at its end state once the animation finishes.
		alpha_in_anim = new AlphaAnimation(0, 0.8f);
		alpha_in_anim.setDuration(250); // 动画时间
		alpha_in_anim.setFillAfter(true); // 动画结束的状态
		alpha_in_anim.setInterpolator(new LinearInterpolator()); // 匀速变化动画

		alpha_out_anim = new AlphaAnimation(0.8f, 0);
		alpha_out_anim.setDuration(250); // 动画时间
		alpha_out_anim.setFillAfter(true); // 动画结束的状态
		alpha_out_anim.setInterpolator(new LinearInterpolator()); // 匀速变化动画

		// Full fade in and out over 500 ms, used for the title-bar button row.
		in_anim = new AlphaAnimation(0, 1);
		in_anim.setDuration(500); // 动画时间
		in_anim.setFillAfter(true); // 动画结束的状态
		in_anim.setInterpolator(new LinearInterpolator()); // 匀速变化动画

		out_anim = new AlphaAnimation(1, 0);
		out_anim.setDuration(500); // 动画时间
		out_anim.setFillAfter(true); // 动画结束的状态
		out_anim.setInterpolator(new LinearInterpolator()); // 匀速变化动画

		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		userCommentList = new ArrayList<String>();
	}

	// 初始化TitleView
	private void initTitleView() {
		title_return = (Button) findViewById(R.id.title_return); // 返回按钮
		title_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		title_count_down = (TextView) findViewById(R.id.title_count_down); // 倒计时信息
		// First countdown update. It needs title_count_down assigned just above and strFinished
		// from initVars, and it starts MyTimeThread if the activity has not ended.
		setCurrentTimeDifference();

		arena_fading_bar = (ImageView) findViewById(R.id.arena_center_fading_bar); // 渐变色框
		arena_fading_bar.setAlpha(0.8f); // 设置透明度
		arena_fading_bar.setVisibility(View.GONE); // 刚开始未显示在界面中
		arena_fading_bar.setOnClickListener(null);

		ll_title_button = (LinearLayout) findViewById(R.id.ll_title_button);
		// Stays hidden until the user scrolls past the in-page vote button;
		// NotifyingScrollListener then reveals it.
		ll_title_button.setVisibility(View.GONE);

		title_vote = (Button) findViewById(R.id.title_vote); // 标题栏的投票按钮
		title_vote.setOnClickListener(this);
	}

	// 初始化内容界面各个View
	private void initViews() {
		scrollView = (CustomScrollView) findViewById(R.id.fsv_arena_center); // 滚动事件
		scrollView.setOnScrollChangedListener(new NotifyingScrollListener());
		rl_arena_head = (RelativeLayout) findViewById(R.id.rl_arena_center_head); // 挑战主头部detail信息区

		// 挑战主昵称
		tv_user_nick = (TextView) findViewById(R.id.arena_center_user_nick);
		tv_user_nick.setText(attendActivityInfoModel.getUnickname());

		// 比赛图片
		iv_arena_image = (ImageView) findViewById(R.id.arena_center_image);

		// 比赛简介
		tv_arena_intro = (TextView) findViewById(R.id.arena_center_intro);
		// Two full-width spaces indent the first line of the introduction.
		tv_arena_intro.setText("　　" + activityInfoModel.getAdetails());

		// 根据比赛出现的第一个图片的宽高，设置头部区域大小
		int picwidth = activityInfoModel.getApiclist().get(0).getPicwidth();
		int picheight = activityInfoModel.getApiclist().get(0).getPicheight();
		if (picwidth <= 0) picwidth = 510;
		if (picheight <= 0) picheight = 318;
		setViewHeight(picwidth, picheight);

		// 下载比赛图片
		mDownloader.imageDownload(activityInfoModel.getApiclist().get(0)
				.getPic(), iv_arena_image, null,
				"/WonderShare/postpic/", this,
				new OnImageDownload() {
					@Override
					public void onDownloadSucc(Bitmap bitmap, String errMsg,
							String url, byte[] imgBytes) {
						if (bitmap != null) {
							iv_arena_image.setImageBitmap(bitmap);
						}
					}
				});

		// 挑战主头像
		riv_user_head = (RoundImageView) findViewById(R.id.arena_center_user_head);
		mDownloader.imageDownload(attendActivityInfoModel.getUpic(), riv_user_head,
				null, "/WonderShare/userpic/", this, new OnImageDownload() {
					@Override
					public void onDownloadSucc(Bitmap bitmap, String errMsg, String url,
							byte[] imgBytes) {
						if (bitmap != null) {
							riv_user_head.setImageBitmap(bitmap);
						}
					}
				});

		// 投票按钮
		btn_vote = (Button) findViewById(R.id.arena_center_vote);
		btn_vote.setOnClickListener(this);

		// 挑战主宣言
		tv_user_words = (TextView) findViewById(R.id.arena_center_user_words);
		tv_user_words.setText(attendActivityInfoModel.getAttenddetails() + " ");
		tv_user_words.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);

		// 挑战主的活动图片
		flow_user_image = (FlowLayout) findViewById(R.id.flow_arena_center_user_piclist);
		setUserImages();

		// 获奖标识
		iv_user_won = (ImageView) findViewById(R.id.arena_center_user_won);
		// The won marker is made visible only when iswon is 1. Any other value leaves it as the
		// layout defines it.
		if (attendActivityInfoModel.getIswon() == 1) {
			iv_user_won.setVisibility(View.VISIBLE);
		}
	}

	// 初始化评论编辑框
	private void initCommentView() {
		commentContent = (EditText) findViewById(R.id.et_comment_content); // 评论输入框

		commentSubmit = (Button) findViewById(R.id.btn_comment_submit); // 评论提交按钮
		commentSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.getInstance().hideSoftInputMethod(ArenaCenterActivity.this, commentContent);
				// An empty Util.uid is treated as not logged in.
				if (Util.uid.equals("")) { // 未登录则跳转到登录界面
					LoginActivity.open(ArenaCenterActivity.this);
				} else {
					// Kept in a field because the UPDATE_COMMENT_LIST handler reads it after the
					// request succeeds.
					commentText = commentContent.getText().toString().trim();
					if (commentText.length() <= 0) {
						Toast.makeText(ArenaCenterActivity.this, "请填写吐槽内容！", Toast.LENGTH_SHORT).show();
					} else if (Utils.isContainedOtherChar(commentText)) {
						Toast.makeText(ArenaCenterActivity.this, "您输入的内容包含非法字符，请修改！", Toast.LENGTH_SHORT).show();
					} else if (Utils.getInstance().isNetworkConnected(ArenaCenterActivity.this)) {
						requestCommentOrVote(0, commentText);
					} else {
						Toast.makeText(ArenaCenterActivity.this,
								getResources().getString(R.string.net_disabled),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	// 初始化通用输入Dialog
	private void initDialogs() {
		View dialog_vote_view = LayoutInflater.from(this).inflate(
				R.layout.dialog_vote, null);
		inputTitle = (TextView) dialog_vote_view.findViewById(R.id.tv_dialog_vote_title);
		inputText = (EditText) dialog_vote_view.findViewById(R.id.et_dialog_vote_text);
		inputTips = (TextView) dialog_vote_view.findViewById(R.id.tv_dialog_vote_tips);
		inputEnter = (Button) dialog_vote_view.findViewById(R.id.btn_dialog_vote_enter);

		// The tips text names the contestant and the points cost taken from getUsevotevantages().
		inputTitle.setText("投票给@" + attendActivityInfoModel.getUnickname());
		inputTips.setText("本次投票需投入" + activityInfoModel.getUsevotevantages() + "积分，"
				+ "积分进入该擂台的奖金池累计，若@ "
				+ attendActivityInfoModel.getUnickname()
				+ " 最终胜出，你与TA的所有支持者一起瓜分池中丰厚奖励。");
		inputEnter.setText(getResources().getString(R.string.vote));
		inputEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty vote text is allowed. Only the illegal-character check can stop a vote
				// here.
				voteText = inputText.getText().toString().trim();
				if (Utils.isContainedOtherChar(voteText)) {
					Toast.makeText(ArenaCenterActivity.this, "您输入的内容包含非法字符，请修改！", Toast.LENGTH_SHORT).show();
				} else {
					requestCommentOrVote(1, voteText);
				}
			}
		});

		inputDialog = new Dialog(this, R.style.FullscreenDialog);
		inputDialog.setContentView(dialog_vote_view); // 设置Dialog的布局文件

		submitDialog = new SubmitDialog(this, R.style.FullscreenDialog);
		submitDialog.setCancelable(false);
	}

	// 初始化评论和投票界面
	private void initTabViews() {
		// Both fragments receive the activity model and this contestant's attendid.
		bundle = new Bundle();
		bundle.putSerializable("activityInfoModel", activityInfoModel); // 传递ActivityInfoModel到下级Fragment
		bundle.putString("attendid", attendActivityInfoModel.getAttendid()); // 为了判断哪个用户投过票

		ll_arena_user_comment = (LinearLayout) findViewById(R.id.ll_arena_user_comment);
		ll_arena_user_vote = (LinearLayout) findViewById(R.id.ll_arena_user_vote);
		ll_arena_user_comment.setOnClickListener(this);
		ll_arena_user_vote.setOnClickListener(this);

		// The comment tab is selected when the screen opens.
		setTabSelection(0);
	}

	// 评论或者投票的请求方法
	// voteState :0 评论, 1 投票
	private void requestCommentOrVote(int voteState, String voteMsg) {
		if (!Utils.getInstance().isNetworkConnected(this)) {
			Toast.makeText(this, getResources().getString(R.string.net_disabled),
					Toast.LENGTH_SHORT).show();
		} else {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			try {
				// Task number 43; the callback accepts only results whose getTaskNO() is 43.
				jsonObject.put("ino", 43);
				jsonObject.put("uid", Util.uid);
				jsonObject.put("aid", activityInfoModel.getAid());
				jsonObject.put("attendid", attendActivityInfoModel.getAttendid());
				jsonObject.put("aavccontent", voteMsg);
				jsonObject.put("votestate", voteState);
				jsonArray.put(jsonObject);
				String json = jsonArray.toString();
				// voteState 0 means a comment and 1 means a vote, as the method's comment says.
				if (voteState == 0) {
					submitDialog.doPost("正在评论...");
				} else if (voteState == 1) {
					submitDialog.doPost("正在投票...");
				}
				// The request body is sent as json={"data":[{...}]}, with the array built above.
				TaskCore.getInstance(this).golfTask(new TaskListener() {
					@Override
					public void onFinish_Task(BasicAnalytic analytic) {
						// The vote input dialog is closed whatever the result, including for
						// comment requests, where it is normally not showing.
						if (inputDialog.isShowing()) {
							inputDialog.dismiss();
						}
						// Code 500 ends the request as a failure before the result is cast to
						// Analytic_Query.
						if (analytic.getC() == 500) {
							submitDialog.doFinish("提交失败", false);
						} else if (analytic.getTaskNO() == 43) {
							boolean success = false;
							Analytic_Query aq = (Analytic_Query) analytic;
							// The server result carries the vote state back, and it decides below
							// which message is shown.
							int vstate = (Integer) aq.getObj();
							// On 200 the first returned UserInfoModel gives the new points
							// balance, which is stored, and the comment box is cleared.
							if (analytic.getC() == 200) {
								if (analytic.getTaskNO() == 43) {
									UserInfoModel uim = (UserInfoModel) aq.getList().get(0);
									SharePrefUtils.writeMoney(ArenaCenterActivity.this,
											uim.getUmoney());
									commentContent.setText("");
									success = true;
								}
							} else {
								// A vote that fails shows the server's own message and returns
								// early. A comment that fails falls through and shows "评论失败".
								if (vstate == 1) {
									// 208：已投过票
									if (analytic.getC() == 208) {
										setVotedStatus();
									}
									submitDialog.doFinish(analytic.getMsg(), false);
									return;
								}
							}

							// Example: vstate 0 with success shows "评论成功" and posts
							// UPDATE_COMMENT_LIST; vstate 1 with success shows "投票成功" and posts
							// UPDATE_VOTE_LIST.
							String hint = "";
							if (vstate == 0) {
								if (success) {
									hint = "评论成功";
									mHandler.sendEmptyMessage(UPDATE_COMMENT_LIST);
								} else {
									hint = "评论失败";
								}
							} else if (vstate == 1) {
								if (success) {
									hint = "投票成功";
									mHandler.sendEmptyMessage(UPDATE_VOTE_LIST);
								} else {
									hint = "投票失败";
								}
							}
							submitDialog.doFinish(hint, success);
						}
					}
				}, "json={\"data\":" + json + "}",
						spOtherInfo, "1", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class NotifyingScrollListener implements CustomScrollView.OnScrollChangedListener {
		@Override
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
			// The fading bar appears only when both the new and the previous scroll offsets are
			// above zero, and it hides again when either one is at the top.
			if (t > 0 && oldt > 0) {
				if (arena_fading_bar.getVisibility() == View.GONE) {
					arena_fading_bar.startAnimation(alpha_in_anim);
					arena_fading_bar.setVisibility(View.VISIBLE);
				}
			} else {
				if (arena_fading_bar.getVisibility() == View.VISIBLE) {
					arena_fading_bar.startAnimation(alpha_out_anim);
					arena_fading_bar.setVisibility(View.GONE);
				}
			}
			// Example: btn_vote top 600, height 100 and dp_10 30 give 600 + 100 − 120 = 580. From
			// t = 580 onward the title-bar button row is shown, and below that it is hidden.
			int fadein_offset = btn_vote.getTop() + btn_vote.getLayoutParams().height - dp_10 * 4;
			if (t >= fadein_offset && ll_title_button.getVisibility() == View.GONE) {
				ll_title_button.setVisibility(View.VISIBLE);
				ll_title_button.startAnimation(in_anim);
			}
			if (t < fadein_offset && ll_title_button.getVisibility() == View.VISIBLE) {
				ll_title_button.startAnimation(out_anim);
				ll_title_button.setVisibility(View.GONE);
			}
		}
	}

	// 设置距离结束比赛的倒计时，显示在titleView上
	private void setCurrentTimeDifference() {
		// A result of zero or more means the activity is still running. A negative result switches
		// the title to the finished text.
		long tmp = Utils.calculateTimeDifference(currentTime, activityInfoModel.getAendtime());
		if (tmp >= 0) {
			// 正在有效时间内
			if (!isStartedCountDown) {
				new MyTimeThread().start();
				isStartedCountDown = true;
			}
			// getTimeDifference returns at least four comma-separated parts (days, hours, minutes,
			// seconds), formatted here as "还剩{d}天 {h}:{m}:{s}".
			String timeTip = Utils.getTimeDifference(tmp);
			String[] splits = timeTip.split(",");
			strCountDown = "还剩" + splits[0] + "天 " + splits[1] + ":"
					+ splits[2] + ":" + splits[3];
		} else {
			strCountDown = strFinished;
		}
		title_count_down.setText(strCountDown);
	}

	// 设置固定高度(宽度恒定:为屏幕宽度)
	private void setViewHeight(int pic_width, int pic_height) {
		// 按屏幕宽度等比例计算图片高度
		float tmp_height = pic_height * ((float) screenWidth / pic_width);

		// Example with screenWidth 1080 and dp_10 30: a 510×318 picture gives 318 × 1080/510 ≈
		// 673.4. That makes the header 673 + 120 = 793, the image 673 and the introduction 673 −
		// 120 = 553.
		LinearLayout.LayoutParams arena_head_params = (LinearLayout.LayoutParams) rl_arena_head.getLayoutParams();
		arena_head_params.height = (int) tmp_height + dp_10 * 4;
		rl_arena_head.setLayoutParams(arena_head_params);

		RelativeLayout.LayoutParams arena_image_params = (RelativeLayout.LayoutParams) iv_arena_image.getLayoutParams();
		arena_image_params.height = (int) tmp_height;
		iv_arena_image.setLayoutParams(arena_image_params);

		RelativeLayout.LayoutParams arena_intro_params = (RelativeLayout.LayoutParams) tv_arena_intro.getLayoutParams();
		arena_intro_params.height = (int) tmp_height - dp_10 * 4;
		tv_arena_intro.setLayoutParams(arena_intro_params);
	}

	private void setVotedStatus() {
		String vText = strVotedTA;
		// "投中啦" is shown only when the countdown already reads finished and this contestant won;
		// otherwise the text is "已投TA".
		if (strCountDown.equals(strFinished) && attendActivityInfoModel.getIswon() == 1) {
			vText = strVoted;
		}
		title_vote.setText(vText);
		btn_vote.setText(vText);
		// 设置按钮无法再点击
		title_vote.setEnabled(false);
		// The pressed-style background gives the disabled button its look.
		title_vote.setBackgroundResource(R.drawable.title_roundrect_transparent_border_pressed);
		btn_vote.setEnabled(false);
		btn_vote.setBackgroundResource(R.drawable.title_roundrect_transparent_border_pressed);
	}

	// 设置挑战主详情布局
	private void setUserImages() {
		// Example: screen 1080, content_margin 30 and 5dp = 15 px give 1080 − 60 = 1020, so each
		// picture is (1020 − 2 × 15)/3 = 330 px square.
		int content_margin = (int) getResources().getDimension(R.dimen.content_margin);
		int tmpScreenWidth = screenWidth - content_margin * 2;
		int marginWidth = ScreenUtils.dip2px(this, 5);
		int width = (tmpScreenWidth - marginWidth * (IMAGE_LINE_MAX_COUNT - 1)) / IMAGE_LINE_MAX_COUNT;

		List<ActivityPicModel> tmpList = attendActivityInfoModel.getPicList();
		if (tmpList != null && tmpList.size() > 0) {
			flow_user_image.setVisibility(View.VISIBLE);
			final ArrayList<String> imagePics = new ArrayList<String>();
			for (ActivityPicModel apm : tmpList) {
				imagePics.add(apm.getPic());
			}
			// Only the child slots that already exist in the layout are filled, so at most
			// getChildCount() pictures are shown. Slots beyond the list size are hidden.
			for (int i = 0; i < flow_user_image.getChildCount(); i++) {
				final RelativeLayout rl = (RelativeLayout) flow_user_image.getChildAt(i);
				FlowLayout.LayoutParams rlp = new FlowLayout.LayoutParams(width, width);
				// The first column gets no left margin and the first row no top margin, so the
				// grid lines up with the content edges.
				if (i % IMAGE_LINE_MAX_COUNT == 0) {
					rlp.leftMargin = 0;
				} else {
					rlp.leftMargin = marginWidth;
				}
				if (i < IMAGE_LINE_MAX_COUNT) {
					rlp.topMargin = 0;
				} else {
					rlp.topMargin = marginWidth;
				}
				rl.setLayoutParams(rlp);
				if (i < tmpList.size()) {
					rl.setVisibility(View.VISIBLE);
					final ImageView iv = (ImageView) rl.getChildAt(0);
					iv.setImageBitmap(defaultPic);
					// The tags "i,pic" and "i,loading" let the asynchronous callback find this
					// slot's views again by tag.
					iv.setTag(i + ",pic");
					final ImageView loadingView = (ImageView) rl.getChildAt(1);
					loadingView.setTag(i + ",loading");
					loadingView.setVisibility(View.GONE);
					mDownloader.imageDownload(imagePics.get(i), iv,
							loadingView.getTag().toString(),
							"/WonderShare/activitypic/", this,
							new OnImageDownload() {
								@Override
								public void onDownloadSucc(Bitmap bitmap, String errMsg,
										String url, byte[] imgBytes) {
									// The callback looks up the loading view by the text before
									// the first comma of url, followed by ",loading". It looks up
									// the image view by url itself as a tag.
									String loadingStr = url.toString().split(",")[0] + ",loading";
									ImageView loadingView = (ImageView) flow_user_image.findViewWithTag(loadingStr);
									if (loadingView != null && bitmap == null && errMsg.equals("")) {
										// 从缓存中根据url找不到bitmap，并且errMsg为空的话表明是正在下载缩略图，需要显示gifdrawable
										loadingView.setVisibility(View.VISIBLE);
										AnimationDrawable ad = (AnimationDrawable) loadingView.getBackground();
										ad.start();
									} else {
										ImageView tmp = (ImageView) flow_user_image.findViewWithTag(url);
										if (tmp != null && bitmap != null) {
											tmp.setImageBitmap(bitmap);
										}
										if (loadingView != null && bitmap != null) {
											AnimationDrawable ad = (AnimationDrawable) loadingView.getBackground();
											ad.stop();
											loadingView.setVisibility(View.GONE);
										}
									}
								}
							});
					// Copied to a final local so the click listener opens the viewer at this
					// picture's index.
					final int position = i;
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ImagesDetailActivity.open(ArenaCenterActivity.this,
									imagePics, position);
						}
					});
				} else {
					rl.setVisibility(View.GONE);
				}
			}
		} else {
			// With no pictures the whole picture area is removed from the layout.
			flow_user_image.setVisibility(View.GONE);
		}
	}

	// 将评论和投票的View重置为选择前状态（Tab界面）
	private void clearSelection() {
		((TextView) ll_arena_user_comment.getChildAt(0)).setTextColor(getResources().getColor(R.color.darkgray));
		((TextView) ll_arena_user_comment.getChildAt(1)).setVisibility(View.GONE);
		((TextView) ll_arena_user_vote.getChildAt(0)).setTextColor(getResources().getColor(R.color.darkgray));
		((TextView) ll_arena_user_vote.getChildAt(1)).setVisibility(View.GONE);
	}

	// 为了隐藏界面，因为使用show()和hide()方法来控制显示和隐藏Fragment
	private void hideFragments() {
		// Commits its own transaction, separate from the one that setTabSelection then builds to
		// show the chosen tab.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (userCommentFragment != null && userCommentFragment.isVisible()) {
			transaction.hide(userCommentFragment);
		}
		if (userVoteFragment != null && userVoteFragment.isVisible()) {
			transaction.hide(userVoteFragment);
		}
		transaction.commit();
	}

	// 设置Tab界面的选中项
	private void setTabSelection(int index) {
		clearSelection();
		hideFragments();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		switch (index) {
		case 0:
			((TextView) ll_arena_user_comment.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_red));
			((TextView) ll_arena_user_comment.getChildAt(1)).setVisibility(View.VISIBLE);
			// Each fragment is added once, on first selection, and after that it is only shown or
			// hidden, so it keeps its state across tab switches.
			if (userCommentFragment == null) {
				// 如果为空则重新创建
				userCommentFragment = new ArenaUserCommentFragment();
				userCommentFragment.setArguments(bundle);
				transaction.add(R.id.ll_arena_user_content, userCommentFragment);
			} else {
				// 如果不为空则显示出来
				transaction.show(userCommentFragment);
			}
			break;
		case 1:
			((TextView) ll_arena_user_vote.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_red));
			((TextView) ll_arena_user_vote.getChildAt(1)).setVisibility(View.VISIBLE);
			if (userVoteFragment == null) {
				// 如果为空则重新创建
				userVoteFragment = new ArenaUserVoteFragment();
				userVoteFragment.setArguments(bundle);
				transaction.add(R.id.ll_arena_user_content, userVoteFragment);
			} else {
				// 如果不为空则显示出来
				transaction.show(userVoteFragment);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	// 返回上级
	private void goBack() {
		// Removes this screen from the application's activity list before finishing, then plays
		// the slide-out animation.
		MyApplication.getInstance().removeActivity(this);
		finish();
		overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
	}

	@Override
	public void onClick(View v) {
		// The title-bar and in-page vote buttons both open the same input dialog.
		switch (v.getId()) {
		case R.id.title_vote:
		case R.id.arena_center_vote:
			showVoteDialog();
			break;
		case R.id.ll_arena_user_comment:
			setTabSelection(0);
			break;
		case R.id.ll_arena_user_vote:
			setTabSelection(1);
			break;
		default:
			break;
		}
	}

	// 显示投票输入Dialog
	private void showVoteDialog() {
		// The dialog opens only for a logged-in user; otherwise the login screen opens.
		if (Util.uid.equals("")) { // 未登录则跳转到登录界面
			LoginActivity.open(this);
		} else {
			inputDialog.show();
		}
	}

	// 当有评论和投票时，改动了数据等，应对上级界面进行刷新，保持数据的一致性
	private void saveChangedData() {
		// Builds [{"attendid":…, "usercomments":"[…]"}], where usercomments is the array written
		// as a string and voteText, if any, is appended to it. It is written to
		// ArenaDetailActivity.refreshCommentStr only when at least one comment was posted.
		JSONArray jsonArray = new JSONArray();
		try {
			if (userCommentList.size() > 0) {
				JSONObject jo = new JSONObject();
				jo.put("attendid", attendActivityInfoModel.getAttendid());
				JSONArray ja = new JSONArray();
				for (String str : userCommentList) {
					ja.put(str);
				}
				if (!voteText.equals("")) {
					ja.put(voteText);
				}
				jo.put("usercomments", ja.toString());
				jsonArray.put(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonArray.length() > 0) {
			ArenaDetailActivity.refreshCommentStr = jsonArray.toString();
		}
	}

	// 使用Handler-Thread进行倒计时计算
	private class MyTimeThread extends Thread {
		@Override
		public void run() {
			// Each pass posts a tick, sleeps one second, then advances currentTime by one second.
			// The loop ends once the difference reaches zero or the screen is destroyed.
			while (!isCountDownStopped
					&& Utils.calculateTimeDifference(currentTime, activityInfoModel.getAendtime()) > 0) {
				try {
					mHandler.sendEmptyMessage(UPDATE_REMAIN_TIME);
					Thread.sleep(1000);
					currentTime = Utils.getPlusOneTime(currentTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// One last tick lets setCurrentTimeDifference display the final state once the time
			// has run out.
			if (!isCountDownStopped) {
				mHandler.sendEmptyMessage(UPDATE_REMAIN_TIME);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the timer loop at its next check and drops pending ticks, so no countdown update
		// reaches views after destruction.
		isCountDownStopped = true;
		mHandler.removeMessages(UPDATE_REMAIN_TIME);
		super.onDestroy();
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through goBack, so the activity list is updated and the slide-out
		// animation plays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
