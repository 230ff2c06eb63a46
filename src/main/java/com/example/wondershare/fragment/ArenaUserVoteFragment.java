/*
 * Shows a paged list of vote comments for one activity entry and lets the user load more, retry,
 * or add their own comment locally. onCreateView reads the activity model and attend id from the
 * arguments, then initVoteListView either requests the first page or, if the user has neither
 * voted nor attended, shows a disabled hint. requestCommentList sends task 46 with the last loaded
 * aavcid as a paging cursor. Its callback appends rows through setCommentContent and sets the
 * button through hasMoreData, or calls setNetError on a failure code. The one load-more button
 * serves as hint, retry, end-of-list marker and paging trigger, depending on which of these
 * methods ran last.
 */
package com.example.wondershare.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.activity.UserCenterActivity;
import com.example.wondershare.model.ActivityCommentModel;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.NoScrollListView;
import com.example.wondershare.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 球场用户投票
 */
public class ArenaUserVoteFragment extends Fragment {

	/**
	 * Passed to every task request made by requestCommentList.
	 */
	private SharedPreferences spOtherInfo;

	private LinearLayout ll_vote_loading;
	private AnimationDrawable anim_loading;
	private NoScrollListView vote_list;
	private MyVoteAdapter adapter;
	private TextView tv_btn_top_line;
	private Button btn_load_more;
	private ActivityInfoModel activityInfoModel;

	private ImageDownloader mDownloader;
	private Bitmap defaultHead;
	/**
	 * Read from the arguments once and sent unchanged with every page request.
	 */
	private String attendid = "";

	/**
	 * Page size sent to the server, so each request asks for 5 rows.
	 */
	private int getcount = 5;
	/**
	 * Message code handled by mHandler to clear the list and reload the first page.
	 */
	private final int REFRESH_COMMENTLIST = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.arena_user_vote_fragment, null);

		activityInfoModel = (ActivityInfoModel) getArguments().getSerializable(
				"activityInfoModel");

		attendid = getArguments().getString("attendid");

		spOtherInfo = Utils.getInstance().getSharedPreferences(getActivity());

		mDownloader = new ImageDownloader();
		defaultHead = FileUtils.readBitmapByResource(getActivity(),
				R.drawable.ic_head_unknown);

		initVoteListView(view);

		return view;
	}

	private void initVoteListView(View view) {
		LinearLayout frame = (LinearLayout) view
				.findViewById(R.id.ll_arena_center_vote_fragment);
		// The frame is the phone width less 16 dp converted to pixels; on a 1080 px screen where
		// 16 dp is 48 px the frame is 1032 px wide.
		int winw = (int) Utils.getInstance().getPhoneWidth(getActivity());
		winw = winw - ScreenUtils.dip2px(getActivity(), 16.0F);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(winw,
				LinearLayout.LayoutParams.MATCH_PARENT);
		frame.setLayoutParams(param);

		vote_list = (NoScrollListView) view
				.findViewById(R.id.arena_center_vote_list);
		adapter = new MyVoteAdapter(getActivity());
		vote_list.setAdapter(adapter);

		ll_vote_loading = (LinearLayout) view.findViewById(R.id.ll_loading_data);
		// The loading layout must have an ImageView with an AnimationDrawable background as child
		// 0 and a TextView as child 1, or these casts fail.
		ImageView loading_img = (ImageView) ll_vote_loading.getChildAt(0);
		anim_loading = (AnimationDrawable) loading_img.getBackground();
		TextView tv = (TextView) ll_vote_loading.getChildAt(1);
		tv.setText("正在加载");

		tv_btn_top_line = (TextView) view.findViewById(R.id.tv_btn_top_line);
		btn_load_more = (Button) view.findViewById(R.id.btn_load_more);
		btn_load_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The cursor is the aavcid of the last loaded row; with no rows it stays empty,
				// which requests the first page, as after a failed first load.
				String aavcid = "";
				if (adapter.getCount() > 0) {
					aavcid = ((ActivityCommentModel) adapter.getItem(adapter
							.getCount() - 1)).getAavcid();
				}
				requestCommentList(aavcid);
			}
		});

		// Comments are only fetched for users who have voted or attended; everyone else gets a
		// disabled button carrying the hint text.
		if (activityInfoModel.getIsvoted() == 1
				|| activityInfoModel.getIsattend() == 1) {
			requestCommentList("");
		} else {
			vote_list.setVisibility(View.GONE);
			ll_vote_loading.setVisibility(View.GONE);

			tv_btn_top_line.setVisibility(View.GONE);
			btn_load_more.setVisibility(View.VISIBLE);
			// refreshVoteList looks for part of this text to tell that the list is still locked,
			// so changing the wording breaks that check.
			btn_load_more.setText("只有上擂或投票过后才能查看哦!");
			btn_load_more.setTextColor(getResources().getColor(R.color.lightgray));
			btn_load_more.setEnabled(false);
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case REFRESH_COMMENTLIST:
				// Clearing first matters because setCommentContent appends, and a fresh first page
				// would otherwise follow the old rows.
				adapter.clearData();
				requestCommentList("");
				break;
			default:
				break;
			}
		}

	};

	private void requestCommentList(final String aavcid) {
		// Only a first-page load hides the list; when paging, the loaded rows stay visible above
		// the spinner.
		if (aavcid.equals("")) {
			vote_list.setVisibility(View.GONE);
		}
		ll_vote_loading.setVisibility(View.VISIBLE);

		tv_btn_top_line.setVisibility(View.GONE);
		btn_load_more.setVisibility(View.GONE);

		// Offline, no request is sent and the animation is never started, so setNetError shows the
		// retry state at once.
		if (!Utils.getInstance().isNetworkConnected(getActivity())) {
			setNetError();
		} else {
			anim_loading.start();
			JSONArray jsArr = new JSONArray();
			try {
				JSONObject jsObj = new JSONObject();
				// The callback only handles a result whose task number is also 46.
				jsObj.put("ino", 46);
				jsObj.put("uid", Util.uid);
				jsObj.put("aid", activityInfoModel.getAid());
				jsObj.put("attendid", attendid);
				jsObj.put("aavcid", aavcid);
				jsObj.put("getcount", getcount);
				jsObj.put("isexamine", 1);
				jsObj.put("isvote", 1);

				jsArr.put(jsObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String param_content = jsArr.toString();

			TaskCore.getInstance(getActivity()).golfTask(new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic analytic) {
					// The fragment may have been detached while the request ran; getResources in
					// the handlers below would then throw.
					if (getActivity() == null)
						return;
					// Only 200 and 205 count as success: 200 carries rows, while 205 carries none
					// but still updates the button.
					if (analytic.getC() != 200 && analytic.getC() != 205) {
						setNetError();
					} else {
						if (analytic.getTaskNO() == 46) {

							if (analytic.getC() == 200) {
								// For task 46 the result is cast to Analytic_Query to reach the
								// row list.
								ArrayList<ActivityCommentModel> ll = (ArrayList<ActivityCommentModel>) ((Analytic_Query) analytic)
										.getList();
								setCommentContent(ll);
								hasMoreData(analytic.getMsg());
							} else if (analytic.getC() == 205) {
								hasMoreData(analytic.getMsg());
							} else {
								setNetError();
							}
						}
					}
				}
			}, "json=" + "{" + "\"data\":" + param_content + "}", spOtherInfo,
					1 + "", true);
		}
	}

	private void setCommentContent(List<ActivityCommentModel> comments) {

		// A first-page request hid the list, so it is shown again once rows arrive.
		if (vote_list.getVisibility() == View.GONE) {
			// 此用户有投票或留言，展示列表
			vote_list.setVisibility(View.VISIBLE);
		}
		adapter.appendDataList(comments);
		adapter.notifyDataSetChanged();
	}

	private void setNetError() {
		anim_loading.stop();
		ll_vote_loading.setVisibility(View.GONE);

		// The divider above the button appears only when rows are shown above it.
		if (vote_list.getVisibility() == View.GONE) {
			tv_btn_top_line.setVisibility(View.GONE);
		} else {
			tv_btn_top_line.setVisibility(View.VISIBLE);
		}
		btn_load_more.setVisibility(View.VISIBLE);
		btn_load_more.setTextColor(getResources().getColor(R.color.darkgray));
		btn_load_more.setText("网络连接异常，请稍后点击重试");
		// Enabled so that a click retries, using the last row's aavcid as the cursor, or an empty
		// one if nothing loaded.
		btn_load_more.setEnabled(true);
	}

	// 此用户有投票或留言，展示列表
	private void showCommentListView() {
		ll_vote_loading.setVisibility(View.GONE);
		tv_btn_top_line.setVisibility(View.GONE);
		btn_load_more.setVisibility(View.GONE);
		vote_list.setVisibility(View.VISIBLE);
	}

	/**
	 * A message of "0" means no more pages. With rows loaded the button is hidden; with none it
	 * becomes a disabled "暂无投票" label. Any other value offers "点击加载更多".
	 */
	private void hasMoreData(String success) {
		anim_loading.stop();
		ll_vote_loading.setVisibility(View.GONE);
		// Shown first and then hidden again in the one case where rows exist and no more pages
		// remain.
		btn_load_more.setVisibility(View.VISIBLE);

		if (success.equals("0")) {
			tv_btn_top_line.setVisibility(View.GONE);

			if (adapter.getCount() > 0) {
				btn_load_more.setVisibility(View.GONE);
			} else {
				btn_load_more.setTextColor(getResources().getColor(
						R.color.lightgray));
				btn_load_more.setText("暂无投票");
				btn_load_more.setEnabled(false);
			}
		} else {
			tv_btn_top_line.setVisibility(View.VISIBLE);
			btn_load_more
					.setTextColor(getResources().getColor(R.color.darkgray));
			btn_load_more.setText("点击加载更多");
			btn_load_more.setEnabled(true);
		}
	}

	private void enterUserCenter(ActivityCommentModel comment) {
		UserCenterActivity.open(getActivity(), comment.getUid(),
				comment.getUpic(), comment.getUnickname());
	}

	/**
	 * The list it holds is also read by the head and nick click listeners, which look rows up by
	 * position.
	 */
	private class MyVoteAdapter extends BaseAdapter {

		private Context context;
		private List<ActivityCommentModel> list;

		public MyVoteAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<ActivityCommentModel>();
		}

		public void addCommentData(ActivityCommentModel comment) {
			list.add(comment);
		}

		public void appendDataList(List<ActivityCommentModel> comments) {
			list.addAll(comments);
		}

		public void clearData() {
			list.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VoteHolder holder = null;
			// Row views are reused: a new holder is built only when no convertView is passed, and
			// the click listeners are attached only then.
			if (convertView == null) {
				holder = new VoteHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_simple_list_item, null);

				holder.vote_head = (RoundImageView) convertView
						.findViewById(R.id.user_head);
				holder.vote_head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The position is read from the tag at click time because a reused row
						// shows a different item; getView updates the tag on every bind.
						int position = (Integer) v
								.getTag(R.id.tag_first);
						enterUserCenter(list.get(position));
					}
				});

				holder.vote_nick = (TextView) convertView
						.findViewById(R.id.user_nick);
				holder.vote_nick.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v
								.getTag(R.id.tag_first);
						enterUserCenter(list.get(position));
					}
				});

				holder.vote_time = (TextView) convertView
						.findViewById(R.id.user_time);
				holder.vote_content = (TextView) convertView
						.findViewById(R.id.user_content);
				holder.vote_mark = (TextView) convertView
						.findViewById(R.id.user_mark);
				holder.vote_mark.setVisibility(View.VISIBLE);

				convertView.setTag(holder);
			} else {
				holder = (VoteHolder) convertView.getTag();
			}

			// Reset to the default head so a reused row does not show the previous user's picture
			// while the download runs.
			holder.vote_head.setImageBitmap(defaultHead);
			// The head view is tagged with the comment id, and the download callback finds the
			// view by that tag, so a row reused for another comment is not overwritten.
			final Integer headTag = Integer.valueOf(list.get(position).getId());
			holder.vote_head.setTag(headTag);
			holder.vote_head.setTag(R.id.tag_first, position);
			mDownloader.imageDownload(list.get(position).getUpic(),
					holder.vote_head, null, "/WonderShare/userpic/",
					getActivity(), new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap, String url,
								String saveDir, byte[] data) {
							RoundImageView downloadHead = (RoundImageView) vote_list
									.findViewWithTag(headTag);
							if (downloadHead != null && bitmap != null) {
								downloadHead.setImageBitmap(bitmap);
							}
						}
					});

			holder.vote_nick.setText(list.get(position).getUnickname());
			holder.vote_nick.setTag(R.id.tag_first, position);

			// A time of 0 or less shows "刚刚"; refreshVoteList stores 0 for a comment added
			// locally.
			long time = list.get(position).getAavctime(); // 毫秒
			if (time > 0) {
				holder.vote_time.setText(Utils.mills2SimpleTime(time));
			} else {
				holder.vote_time.setText("刚刚");
			}

			holder.vote_content.setText(list.get(position).getAavccontent());

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so that getView does not look them up again on reuse.
	 */
	private class VoteHolder {
		private RoundImageView vote_head;
		private TextView vote_nick;
		private TextView vote_time;
		private TextView vote_content;
		private TextView vote_mark;
	}

	/**
	 * If the locked hint is still shown, the user has just become eligible, so the first page is
	 * fetched. Otherwise the new comment is added locally at the end without a server round trip.
	 */
	public void refreshVoteList(String content) {
		if (btn_load_more.getVisibility() == View.VISIBLE
				&& btn_load_more.getText().toString().contains("上擂或投票")) {
			requestCommentList("");
		} else {
			showCommentListView();
			ActivityCommentModel newComment = new ActivityCommentModel();
			UserInfoModel userInfo = SharePrefUtils.readUserInfo(getActivity());
			newComment.setUpic(userInfo.getHead());
			newComment.setUnickname(userInfo.getNick());
			// Zero makes the row show "刚刚" instead of a formatted time.
			newComment.setAavctime(0L);
			newComment.setAavccontent(content);
			adapter.addCommentData(newComment);
			adapter.notifyDataSetChanged();
		}
	}
}
