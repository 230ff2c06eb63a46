/*
 * Shows a pull-to-refresh list of comments awaiting review and lets a long press approve or reject
 * one. Each request is a one-object JSON array written into the shared jsonStr field and sent
 * through TaskCore with this activity as listener, so list replies and review replies both arrive
 * in onFinish_Task and are told apart by task number (listIno or checkIno). A successful review
 * posts MSG_REFRESH to mHandler, which reloads the list. isRequestingData is set when a list
 * request goes out and cleared on any reply, so pull refreshes don't stack. Subclasses can reuse
 * the screen by changing listIno, checkIno, idKey and toComments and launching through the
 * three-argument open.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.PostCommentModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckCommentActivity extends Activity implements TaskListener {
	private AnimationDrawable animation;
	private Button btnReturn;
	private ProgressDialog progressDialog;// 进度条
	private PullListView pullListView;
	private ImageView remind;// 进度条背景
	private RelativeLayout rlNetStatus;
	private TextView tvNoData;
	private SharedPreferences spOtherInfo;
	private myAdapter adapter;
	/**
	 * Body of the latest request: setJsonParams writes it for list requests and the review dialog
	 * overwrites it, so it must be rebuilt just before each send.
	 */
	private String jsonStr;
	/**
	 * Page size, sent as getcount in every list request.
	 */
	private int countpage = 15;
	private boolean isRequestingData = false;
	/**
	 * Review state sent to the server, "2" or "1"; it is reset to "2" each time the dialog opens,
	 * to match the dialog's default selection.
	 */
	private String state = "2";
	private ImageView ivLoading;
	/**
	 * 该常量决定发送消息的类型为刷新，内容为当前待审核评论列表
	 */
	private final int MSG_REFRESH = 1;
	/** The list request's ino, the review request's ino and the key naming the reviewed comment. */
	protected int listIno = 8, checkIno = 31;
	protected String idKey = "comid";

	/**
	 * The message is queued rather than handled inline, so a reload asked for from onFinish_Task
	 * runs only after that callback has returned.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			if (msg.what == MSG_REFRESH) {

				refreshData();

			}
		}

	};

	/**
	 * 绑定数据到view
	 * 
	 * @param list
	 */
	private void bindDatas(List<PostCommentModel> list) {
		// The adapter keeps the given list itself, not a copy, so notifyDataSetChanged must follow
		// for the rows to redraw.
		adapter.bindData(list);
		adapter.notifyDataSetChanged();
		remind.setVisibility(View.GONE);
		pullListView.setVisibility(View.VISIBLE);
		// Ends any pull-refresh spinner this reply was answering.
		pullListView.onRefreshComplete();
	}

	/**
	 * 获取未审核的留言数据
	 */
	private void getUncheckedData() {
		// When offline, the tappable network panel is shown instead; tapping it once the network
		// is back calls this method again.
		if (Utils.getInstance().isNetworkConnected(this)) {
			// Must run before the send, because the request body is read from jsonStr.
			setJsonParams();

			TaskCore.getInstance(this).golfTask(this,
					"json={\"data\":" + jsonStr + "}", spOtherInfo, "1", true);
			// The frame animation on remind set up in initView; onFinish_Task stops it.
			animation.start();
			pullListView.setVisibility(View.GONE);
			isRequestingData = true;
		} else {
			rlNetStatus.setVisibility(View.VISIBLE);
			pullListView.setVisibility(View.GONE);
			remind.setVisibility(View.GONE);
		}
	}

	/**
	 * 返回上一界面方法
	 */
	private void goBack() {
		this.finish();
		overridePendingTransition(R.anim.default_anim_stay,
				R.anim.slide_out_to_right);
		// Balances the addActivity call in onCreate.
		MyApplication.getInstance().removeActivity(this);
	}

	private void initTitleView() {
		btnReturn = (Button) findViewById(R.id.btn_title_goback);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_text);
		// The title comes from the "title" extra that open puts on the intent.
		tvTitle.setText(getIntent().getStringExtra("title"));
	}

	private void initView() {
		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
		tvNoData = (TextView) findViewById(R.id.tv_no_data);

		pullListView = (PullListView) findViewById(R.id.check_comments_listView);
		adapter = new myAdapter(this);
		pullListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		remind = ((ImageView) findViewById(R.id.f_re));
		// The background is an animation list, cast to AnimationDrawable on the next line; the
		// request methods start it and onFinish_Task stops it.
		remind.setBackgroundResource(R.anim.loading_page);
		animation = (AnimationDrawable) remind.getBackground();
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交审核结果，请稍后...");
		// Not cancelable, so the user waits for the review reply; onFinish_Task dismisses it when
		// a checkIno reply arrives.
		progressDialog.setCancelable(false);
	}

	public static void open(Context context, String title) {
		open(context, title, CheckCommentActivity.class);
	}

	/**
	 * Package-private overload that takes the screen class, so a subclass opens with the same
	 * title extra and slide-in transition. The cast requires context to be an Activity.
	 */
	static void open(Context context, String title, Class<? extends CheckCommentActivity> screen) {
		Intent intent = new Intent(context, screen);
		intent.putExtra("title", title);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(
				R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}

	/**
	 * 刷新待审核数据列表
	 */
	private void refreshData() {
		// Unlike getUncheckedData, this first clears the empty-data and offline views, shows the
		// loading image and also shows ivLoading.
		tvNoData.setVisibility(View.GONE);
		rlNetStatus.setVisibility(View.GONE);
		pullListView.setVisibility(View.GONE);
		remind.setVisibility(View.VISIBLE);
		if (Utils.getInstance().isNetworkConnected(this)) {
			setJsonParams();
			isRequestingData = true;
			ivLoading.setVisibility(View.VISIBLE);
			TaskCore.getInstance(CheckCommentActivity.this).golfTask(
					CheckCommentActivity.this,
					"json={\"data\":" + jsonStr + "}", spOtherInfo, "1", true);

		} else {

			// Offline here shows a toast and puts the old list back instead of showing the network
			// panel.
			Toast.makeText(CheckCommentActivity.this,
					getResources().getString(R.string.net_disabled),
					Toast.LENGTH_SHORT).show();
			remind.setVisibility(View.GONE);
			pullListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 访问网络参数
	 */
	private void setJsonParams() {
		JSONArray json = new JSONArray();
		JSONObject objJSON = new JSONObject();
		try {
			// Only ino comes from a field; the other keys are fixed, so a subclass that changes
			// listIno sends the same body shape.
			objJSON.put("ino", listIno);
			objJSON.put("uid", Util.uid);
			objJSON.put("pid", "");
			objJSON.put("comid", "");
			objJSON.put("getcount", countpage);
			objJSON.put("isexamine", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json.put(objJSON);
		jsonStr = json.toString();
	}

	private void setListeners() {
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				goBack();
			}
		});

		rlNetStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.getInstance().isNetworkConnected(
						CheckCommentActivity.this)
						&& rlNetStatus.getVisibility() == View.VISIBLE) {
					rlNetStatus.setVisibility(View.GONE);
					pullListView.setVisibility(View.VISIBLE);
					remind.setVisibility(View.VISIBLE);
					getUncheckedData();
				}
			}
		});

		pullListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The list position is shifted down by one before indexing the adapter: a
						// long press at position 3 reviews adapter item 2.
						showCheckDialog(adapter.getItem(position - 1)
								.getComid());

						// Returning true consumes the long press, so no ordinary item click
						// follows it.
						return true;
					}
				});

		pullListView
				.setOnRefreshListener(new PullListView.OnRefreshListener() {
					@Override
					public void onRefresh(boolean isRefreshFromHead) {
						// While a list request is pending, the pull is ignored.
						if (!isRequestingData) {
							// A pull from the foot loads nothing and completes at once; only a
							// pull from the head reloads the list.
							if (!isRefreshFromHead) {
								pullListView.onRefreshComplete();
							} else {
								if (Utils.getInstance().isNetworkConnected(
										CheckCommentActivity.this)) {
									setJsonParams();
									isRequestingData = true;
									TaskCore.getInstance(
											CheckCommentActivity.this)
											.golfTask(CheckCommentActivity.this,
													"json={\"data\":"
															+ jsonStr + "}",
													spOtherInfo, "1", true);

								} else {
									pullListView.onRefreshComplete();
									Toast.makeText(
											CheckCommentActivity.this,
											getResources().getString(
													R.string.net_disabled),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
	}

	/**
	 * 弹窗
	 */
	private void showCheckDialog(final String comid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请审核");
		final String[] cs = new String[] { "不能通过", "通过" };
		// Reset here because state is a field shared by every dialog; otherwise an earlier choice
		// of "1" would carry over while the dialog shows the first option checked.
		state = "2";
		builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// which is the index into cs: the first option sends "2", the second sends
						// "1".
						if (which == 0) {
							state = "2";
						} else if (which == 1) {
							state = "1";
						}
					}
				});

		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						JSONArray json = new JSONArray();
						JSONObject objJSON = new JSONObject();
						try {
							objJSON.put("ino", checkIno);
							objJSON.put("uid", Util.uid);
							// idKey names the id field, so a subclass can review another kind of
							// item with this same dialog.
							objJSON.put(idKey, comid);
							objJSON.put("state", state);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						json.put(objJSON);
						// Overwrites the list body; the next list request rebuilds it through
						// setJsonParams.
						jsonStr = json.toString();
						TaskCore.getInstance(CheckCommentActivity.this)
								.golfTask(CheckCommentActivity.this,
										"json={\"data\":" + jsonStr +
										"}",
												spOtherInfo, "1", true);

						// isRequestingData is not set for a review; the modal progress dialog
						// holds the screen until the reply arrives.
						progressDialog.show();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_comments);
		MyApplication.getInstance().addActivity(this);
		initTitleView();
		initView();
		setListeners();
		// Loading starts only after the views, preferences and listeners exist, because the
		// request and its reply use all of them.
		getUncheckedData();
	}

	@Override
	public void onFinish_Task(BasicAnalytic ba) {
		// Runs for every reply, so the loading indicators are reset before the code decides what
		// to show.
		animation.stop();
		remind.setVisibility(View.GONE);
		ivLoading.setVisibility(View.GONE);
		isRequestingData = false;

		// Only 200 and 205 count as answered; any other code, for either task, swaps the list for
		// the error image in the network panel.
		if (ba.getC() != 200 && ba.getC() != 205) {
			((ImageView) rlNetStatus.getChildAt(0))
					.setImageResource(R.drawable.net_connect_error);
			pullListView.setVisibility(View.GONE);
			rlNetStatus.setVisibility(View.VISIBLE);
		}

		if (ba.getTaskNO() == listIno) {
			if (ba.getC() == 200) {
				bindDatas(toComments(((Analytic_Query) ba).getList()));
			} else if (ba.getC() == 205) {
				pullListView.setVisibility(View.GONE);
				tvNoData.setVisibility(View.VISIBLE);
			}
		}

		if (ba.getTaskNO() == checkIno) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (ba.getC() == 200) {
				Toast.makeText(CheckCommentActivity.this, "审核成功",
						Toast.LENGTH_SHORT).show();
				// A successful review triggers a full reload through the handler; a failure leaves
				// the list as it is.
				mHandler.sendEmptyMessage(MSG_REFRESH);
			} else {
				Toast.makeText(CheckCommentActivity.this, "审核失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** The list reply's rows as the comments this screen shows. */
	protected List<PostCommentModel> toComments(List<?> list) {
		// Unchecked cast: the rows are used as they are, so they must already be PostCommentModel
		// objects, or a subclass must override this method.
		return (List<PostCommentModel>) list;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through goBack, for the slide-out transition and removal from the
		// application's activity list, before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class CommentHolder {

		private RoundImageView comment_head;
		private TextView comment_nick;
		private TextView comment_time;
		private TextView comment_content;
	}

	private class myAdapter extends BaseAdapter {

		/**
		 * 获取到的数据列表
		 */
		private List<PostCommentModel> list = new ArrayList<PostCommentModel>();

		private Context context;

		/**
		 * One image loader shared by all rows.
		 */
		private ImageDownloader mDownloader = null;

		/**
		 * 默认头像
		 */
		private Bitmap defaultHead = null;

		/**
		 * 绑定数据到当前列表
		 * 
		 * @param data
		 */
		public void bindData(List<PostCommentModel> data) {
			list = data;
		}

		public myAdapter(Context c) {
			this.context = c;
			mDownloader = new ImageDownloader();

		}

		@Override
		public int getCount() {
			// The list is empty until the first bindData, which gives zero rows.
			return list.size();
		}

		@Override
		public PostCommentModel getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder holder = null;
			// New rows are inflated and their four views cached in a CommentHolder; recycled rows
			// take the holder back from the view's tag.
			if (convertView == null) {
				holder = new CommentHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_simple_list_item, null);

				holder.comment_head = (RoundImageView) convertView
						.findViewById(R.id.user_head);
				holder.comment_nick = (TextView) convertView
						.findViewById(R.id.user_nick);
				holder.comment_time = (TextView) convertView
						.findViewById(R.id.user_time);
				holder.comment_content = (TextView) convertView
						.findViewById(R.id.user_content);
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}

			// Decoded on first use, then reused for every row.
			if (defaultHead == null) {
				defaultHead = FileUtils.readBitmapByResource(context,
						R.drawable.ic_head_unknown);
			}

			// The default head is set first, so a recycled row doesn't show the previous comment's
			// picture while the new one downloads.
			holder.comment_head.setImageBitmap(defaultHead);

			// Tags the head view with the comment id as a string; the download callback finds
			// views by tag.
			holder.comment_head.setTag(String.valueOf(list.get(position).getId()));
			mDownloader.imageDownload(list.get(position).getUpic(),
					holder.comment_head, null, "/WonderShare/userpic/",
					CheckCommentActivity.this, new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap loadimage,
								String url, String imgNo, byte[] tag) {
							// The view is looked up by tag instead of captured, so the bitmap
							// lands only on a view whose tag still equals imgNo; a row recycled in
							// the meantime is skipped.
							RoundImageView tempiv = (RoundImageView) pullListView
									.findViewWithTag(imgNo);
							if (tempiv != null && loadimage != null) {
								tempiv.setImageBitmap(loadimage);
							}
						}
					});
			holder.comment_nick.setText(list.get(position).getUnickname());
			// ctime is turned into display text by Utils.mills2SimpleTime.
			holder.comment_time.setText(Utils.mills2SimpleTime(list.get(
					position).getCtime()));
			holder.comment_content.setText(list.get(position).getCcontent());
			return convertView;
		}

	}
}
