/*
 * Shows a paged list of the users the current user has recommended, fetched from the server as
 * task 26 with Util.uid. onCreate builds a PullListView in code, attaches MyAdapter, shows the
 * loading image and asks for page 1. Later pages are requested when the refresh listener fires
 * with headOrFooter false and the last reply flagged more data. The pageNo and hasMore fields
 * carry paging state between that listener and the task callback. The callback appends rows, hides
 * the loading image, shows the error overlay or a toast, and rolls paging back on failure.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.UserInfoModel;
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

public class RecommendListActivity extends Activity {

	/**
	 * Tappable overlay whose first child is the error image; it is shown when a request fails with
	 * no rows loaded, and a click retries.
	 */
	private RelativeLayout rlNetStatus;
	/**
	 * Loading image shown before the first request and on retry; the first reply of any kind hides
	 * it.
	 */
	private ImageView ivLoading;

	/**
	 * Page sent as pageno; it starts at 1, is raised before each extra-page request and lowered if
	 * that request fails, so 1 then 2 then a failure gives 1 again.
	 */
	private int pageNo = 1;
	private PullListView pullListView;
	private MyAdapter adapter;
	/**
	 * Set by each successful task-26 reply: true only when the reply's obj is the string "1";
	 * while false, further pulls just close the refresh.
	 */
	private boolean hasMore = false;

	/**
	 * Preferences passed to every TaskCore request made here.
	 */
	private SharedPreferences spOtherInfo;

	// 返回事件
	private void goBack() {
		// Finishes with a slide-out animation and drops this activity from the MyApplication
		// registry; both the title button and the back key use it.
		finish();
		overridePendingTransition(R.anim.default_anim_stay,
				R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(this);
	}

	// 初始化Title
	private void initTitleView() {

		TextView tv_title_text = (TextView) findViewById(R.id.tv_title_text);
		tv_title_text.setText("您推荐的段友");
		Button btn_title_goback = (Button) findViewById(R.id.btn_title_goback);

		btn_title_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

	}

	/**
	 * Starts this screen with a slide-in animation; context must be an Activity, since it is cast
	 * to one to set the transition.
	 */
	public static void open(Context context) {
		Intent intent = new Intent(context, RecommendListActivity.class);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(
				R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}

	/**
	 * Sends one task-26 query for the current uid and pageNo, wrapped as json={"data":[...]}. A
	 * JSONException while building the body only prints a stack trace, and nothing is sent.
	 */
	private void requestRecommendList() {
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jobj = new JSONObject();
			jobj.put("ino", 26);
			jobj.put("uid", Util.uid);
			jobj.put("pageno", pageNo);
			jArray.put(jobj);
			String jsonResult = jArray.toString();
			TaskCore.getInstance(this).golfTask(new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic basicAnalytic) {
					if (ivLoading.getVisibility() == View.VISIBLE) {
						ivLoading.setVisibility(View.GONE);
					}
					// The refresh indicator is closed on every reply, success or failure, so a
					// pending pull never stays open.
					pullListView.onRefreshComplete();
					if (basicAnalytic.getC() == 200) {
						// Only task-26 replies are consumed; a 200 reply with another task number
						// changes nothing but the indicators above.
						if (basicAnalytic.getTaskNO() == 26) {
							ArrayList recommendList = ((Analytic_Query) basicAnalytic)
									.getList();
							// Rows are appended, not replaced, so each page lands below the
							// earlier ones; receiving the same page twice adds its rows twice.
							adapter.appendData(recommendList);
							adapter.notifyDataSetChanged();
							if (((Analytic_Query) basicAnalytic).getObj()
									.toString().equals("1")) {
								hasMore = true;
							} else {
								hasMore = false;
							}

						}
					} else {
						// With nothing on screen, the tappable error overlay is shown and the next
						// retry asks for page 1. With rows already shown, only a toast appears and
						// pageNo steps back so the next pull asks for the same page again.
						if (adapter.getCount() <= 0) {
							ImageView iv = (ImageView) rlNetStatus
									.getChildAt(0);
							iv.setImageResource(R.drawable.net_connect_error);
							rlNetStatus.setVisibility(View.VISIBLE);
							pageNo = 1;
						} else {
							Toast.makeText(
									RecommendListActivity.this,
									getResources().getString(
											R.string.net_connect_error),
									Toast.LENGTH_SHORT).show();
							pageNo--;
						}
					}
				}
			}, "json={\"data\":" + jsonResult + "}", spOtherInfo, "1", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void setListeners() {
		rlNetStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry sends the current pageNo, which the failure branch reset to 1, and
				// then shows the spinner and hides the overlay; offline, only a toast appears.
				if (Utils.getInstance().isNetworkConnected(
						RecommendListActivity.this)) {
					requestRecommendList();
					ivLoading.setVisibility(View.VISIBLE);
					rlNetStatus.setVisibility(View.GONE);
				} else {
					Toast.makeText(
							RecommendListActivity.this,
							getResources().getString(R.string.net_disabled),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		pullListView
				.setOnRefreshListener(new PullListView.OnRefreshListener() {

					@Override
					public void onRefresh(boolean headOrFooter) {
						// Only the headOrFooter false case loads data: it asks for the next page
						// when the last reply had more, and otherwise it just closes the refresh.
						if (!headOrFooter) {
							if (hasMore) {
								if (!Utils.getInstance().isNetworkConnected(
										RecommendListActivity.this)) {
									Toast.makeText(RecommendListActivity.this,
											"网络连接异常", Toast.LENGTH_SHORT)
											.show();
									// Offline, the refresh is closed here and pageNo stays
									// unchanged, so a later pull asks for the same next page.
									pullListView.onRefreshComplete();
									return;
								}
								// Raised before the request so that the request sends the next
								// page.
								pageNo++;
								requestRecommendList();
							} else {
								pullListView.onRefreshComplete();
							}
						}
					}
				});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_recommend);
		spOtherInfo = Utils.getInstance().getSharedPreferences(this);
		initTitleView();
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);

		// The list is built in code and added to ll_recommend_list rather than taken from the
		// layout.
		pullListView = new PullListView(this, true, false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		pullListView.setLayoutParams(params);
		pullListView.setSelector(R.drawable.bg_list_selector);
		pullListView.setDivider(null);
		pullListView.setVerticalScrollBarEnabled(false);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_recommend_list);
		ll.addView(pullListView);

		adapter = new MyAdapter(RecommendListActivity.this);
		pullListView.setAdapter(adapter);
		// The adapter is attached before the first request, so the callback always has something
		// to append into.
		ivLoading.setVisibility(View.VISIBLE);
		requestRecommendList();

		setListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs goBack for the animation and the registry removal; every key, back included,
		// still goes on to the default handler afterwards.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the loaded UserInfoModel rows in arrival order and binds each one to a row with a
	 * round head image and a nick.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<UserInfoModel> list = null;
		private Context context;
		private ImageDownloader mDownloader = null;
		/**
		 * Placeholder head bitmap, read from resources on the first getView and reused for every
		 * row after that.
		 */
		private Bitmap defaultHead = null;

		public MyAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<UserInfoModel>();
			this.mDownloader = new ImageDownloader();
		}

		private void appendData(List<UserInfoModel> list) {
			// Adds every given item to the end of the stored rows; callers must then call
			// notifyDataSetChanged for the list to redraw.
			this.list.addAll(list);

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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView brings its ViewHolder in its tag; otherwise a row is inflated
			// and a new holder is cached on it.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_recommend_item, parent, false);
				holder.headIcon = (RoundImageView) convertView
						.findViewById(R.id.recommend_headicon);
				holder.nick = (TextView) convertView
						.findViewById(R.id.recommend_nick);
				holder.line = (TextView) convertView
						.findViewById(R.id.recommend_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (defaultHead == null) {
				defaultHead = FileUtils.readBitmapByResource(context,
						R.drawable.ic_head_unknown);
			}
			// The placeholder goes in first so a recycled row does not keep the previous user's
			// image while the new one loads. The head value becomes the view's tag for the
			// callback below.
			holder.headIcon.setImageBitmap(defaultHead);
			holder.headIcon.setTag(list.get(position).getHead());
			mDownloader.imageDownload(list.get(position).getHead(),
					holder.headIcon, null, "/WonderShare/userpic/",
					RecommendListActivity.this, new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap, String url,
								String path, byte[] buffers) {
							// The view is looked up by tag inside the list rather than kept from
							// holder, so the bitmap is only painted on a view whose tag still
							// equals the returned path.
							RoundImageView iv = (RoundImageView) pullListView
									.findViewWithTag(path);
							if (iv != null && bitmap != null) {
								iv.setImageBitmap(bitmap);
							}
						}
					});
			holder.nick.setText(list.get(position).getNick());

			return convertView;
		}

	}

	/**
	 * Caches a row's child views so findViewById runs only when that row is first inflated.
	 */
	private class ViewHolder {
		private TextView nick;
		private RoundImageView headIcon;
		private TextView line;
	}

}
