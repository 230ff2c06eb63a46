/*
 * Shows a pull-to-refresh feed of posts (query type ptype 2) with avatars, pictures or GIFs,
 * upvote ("顶") and step ("踩") counters, comment counts and a comment popup over the item near the
 * top of the list. Data first comes from the local PostInfoManager database. When the network is
 * up, cached items get their comments from the server, or an empty cache is filled by a server
 * query whose results are saved locally. Network results return through TaskCore to onFinish_Task,
 * or to anonymous TaskListeners, which merge them into listInfoModels and hand that list to
 * MyAdapter. mHandler receives scroll state from PullListView and loading-state messages from
 * ImageDownloader, and decides when comment popups may be drawn.
 */
package com.example.wondershare.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.activity.DetailActivity;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.UserCenterActivity;
import com.example.wondershare.db.PostCollectFlagManager;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.model.CollectFlagModel;
import com.example.wondershare.model.ContentItemHolder;
import com.example.wondershare.model.PostCommentModel;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.VersionModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.CommentPopupUtils;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.SharePopupView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 症愈 anim_plus_one --- icon 1+
 * 
 */
public class TabHealFragment extends Fragment implements TaskListener {
	private SharedPreferences spOtherInfo;

	/**
	 * Set to this fragment in onCreate, so feed queries started by getDataFromNet and onRefresh
	 * report back to onFinish_Task.
	 */
	private TaskListener taskListener = null;
	private Utils util;
	private SharePopupView shareWindow;

	private PullListView pullListView;
	private MyAdapter adapter;
	/**
	 * List the adapter currently shows. It is null until the first bindDatas call, which builds it
	 * with util.appendListData; resetPostInfoList and the mHandler code index into it directly.
	 */
	private List<PostInfoModel> listInfoModels;

	private JSONObject postjson;
	/**
	 * Batch of JSON request objects sent as one "json={"data":[...]}" body. getDataFromNet and
	 * getOtherDataFromNet both append to it, and onRefresh replaces it with a fresh array.
	 */
	private JSONArray jsonArray;
	private RelativeLayout rlNetStatus;
	// 请求条数
	private int countpage = 15;
	private ImageView remind;
	/**
	 * Paging direction put into each feed query and passed to appendListData: 0 for pull-down
	 * (anchored on the first pid), 1 for pull-up (anchored on the last pid).
	 */
	private int action = 0;
	private int ptype = 2;
	/**
	 * Last page read from the database. getCacheCommentFromNet fills in its comment lists and
	 * binds it.
	 */
	private List<PostInfoModel> localModelList;

	/**
	 * Created lazily on the first getView call and given mHandler, so download progress reaches
	 * the what==12 branch below.
	 */
	private ImageDownloader mDownloader;

	/**
	 * Position reported by PullListView in the last what==10 message. getView uses it to pick
	 * which item may show its comment popup.
	 */
	private int firstVisibleIndex = 0;
	/**
	 * True while the list is not moving. getView draws comment popups only when it is true, and
	 * bindDatas resets it to true.
	 */
	private boolean stoppedScroll = true;

	private MyRefreshReceiver refreshReceiver;
	/**
	 * Built in onCreate with a usable area height. Its getAreaHeight() sets the top and bottom
	 * thresholds for showing popups.
	 */
	private CommentPopupUtils commentPopupUtils;

	private AnimationDrawable anim_page_loading;
	private Animation anim_plus_one;
	private AlphaAnimation alpha_in_anim;
	/**
	 * Runs on the main thread. Message 10 carries the first visible index in arg1 and a scroll
	 * state in arg2: 0 or 2 mark the list as stopped and redraw so popups can appear, and 1 marks
	 * it moving. Message 12 carries a position string in obj and a loading visibility in arg1,
	 * which is stored on that model before the list is redrawn.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 10) {
				firstVisibleIndex = msg.arg1;
				switch (msg.arg2) {
				case 0:
				case 2:
					stoppedScroll = true;
					adapter.notifyDataSetChanged();
					break;
				case 1:
					stoppedScroll = false;
					break;
				}
			} else if (msg.what == 12) {
				// obj holds the position as text; toString and parseInt turn it back into an index
				// into listInfoModels.
				int position = Integer.parseInt(msg.obj.toString());
				listInfoModels.get(position).setLoadingVisibility(msg.arg1);
				adapter.bindData(listInfoModels);
				adapter.notifyDataSetChanged();
			}
		};
	};

	/**
	 * Adapter over a list of PostInfoModel. Click handlers read the row position from view tags
	 * set in getView, so a recycled row always acts on the item it currently shows.
	 */
	class MyAdapter extends BaseAdapter {
		private List<PostInfoModel> list = new ArrayList<PostInfoModel>();
		private Context context;
		private int content_max_width = 0;

		private int content_margin = 0;
		private int body_margin = 0;

		private Bitmap defaultHead = null;
		private Bitmap defaultPic = null;

		/**
		 * Works out the widest the text may be once, from the screen width minus both body
		 * margins, 1dp and both content margins.
		 */
		public MyAdapter(Context paramcontext) {
			this.context = paramcontext;
			body_margin = (int) context.getResources().getDimension(
					R.dimen.body_margin);
			content_margin = (int) context.getResources().getDimension(
					R.dimen.content_margin);
			// Example: width 1080px, body_margin 20, content_margin 30 and 1dp = 3px give 1080 -
			// 40 - 3 - 60 = 977px.
			content_max_width = (int) util.getPhoneWidth(context)
					- body_margin
					* 2
					- ScreenUtils.dip2px(paramcontext,
							1.0f) - content_margin * 2;
		}

		/**
		 * Keeps the caller's list reference, so later edits to listInfoModels show up after
		 * notifyDataSetChanged.
		 */
		private void bindData(List<PostInfoModel> items) {
			this.list = items;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PostInfoModel getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row and wires its listeners only when convertView is null. Every call then
		 * rebinds all per-item state (margins, tags, images, text, colours, popup), because
		 * recycled rows still hold the previous item's values.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Final so the listeners created below can reach this row's child views; the position
			// comes from tags, not from this call.
			final ContentItemHolder viewHolder;
			if (null == convertView) {
				viewHolder = new ContentItemHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.content_list_item, parent, false);

				viewHolder.ll_content_item = (LinearLayout) convertView
						.findViewById(R.id.ll_content_item);
				viewHolder.ll_user_info = (LinearLayout) convertView
						.findViewById(R.id.ll_user_info);
				// Reads the position stored under tag_first at bind time and opens that item's
				// author page.
				viewHolder.ll_user_info.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v
								.getTag(R.id.tag_first);
						PostInfoModel postInfoModel = list.get(position);
						UserCenterActivity.open(getActivity(),
								postInfoModel.getUid(),
								postInfoModel.getUpic(),
								postInfoModel.getUnickname());
					}
				});
				viewHolder.riv_head = (RoundImageView) convertView
						.findViewById(R.id.riv_head);
				viewHolder.tv_nick = (TextView) convertView
						.findViewById(R.id.tv_nick);
				viewHolder.tv_details = (TextView) convertView
						.findViewById(R.id.tv_details);
				viewHolder.tv_details.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v
								.getTag(R.id.tag_first);
						DetailActivity.open(getActivity(), list.get(position));
					}
				});

				viewHolder.fl_pic = (FrameLayout) convertView
						.findViewById(R.id.fl_pic);
				viewHolder.giv_pic = (GifImageView) convertView
						.findViewById(R.id.giv_pic);
				// The tag here is the "position_pid" string set in getView, not a tag_first
				// integer, so the position is parsed from the part before "_".
				viewHolder.giv_pic.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String strTag = v.getTag().toString();
						String[] strArr = strTag.split("_");
						int position = Integer.parseInt(strArr[0]);

						// For GIFs a tap toggles play: a running GIF is reset, stopped and parked
						// on frame 1 with the GIF badge shown again; a stopped one starts and the
						// badge is hidden. Any other picture opens the detail page instead.
						if (list.get(position).getPictype().equals("gif")) {
							// gif
							if (viewHolder.giv_pic.getDrawable() instanceof GifDrawable) {
								if (((GifDrawable) viewHolder.giv_pic
										.getDrawable()).isRunning()) {
									((GifDrawable) viewHolder.giv_pic
											.getDrawable()).reset();
									((GifDrawable) viewHolder.giv_pic
											.getDrawable()).stop();
									((GifDrawable) viewHolder.giv_pic
											.getDrawable()).seekTo(1);
									viewHolder.iv_gif_icon
											.setVisibility(View.VISIBLE);
								} else {
									((GifDrawable) viewHolder.giv_pic
											.getDrawable()).start();
									viewHolder.iv_gif_icon
											.setVisibility(View.INVISIBLE);
								}
							}
						} else {
							DetailActivity.open(getActivity(),
									list.get(position));
						}
					}
				});
				viewHolder.iv_loading_circle = (ImageView) convertView
						.findViewById(R.id.iv_loading_circle);
				viewHolder.iv_gif_icon = (ImageView) convertView
						.findViewById(R.id.iv_gif_icon);
				viewHolder.fl_comment_popup = (FrameLayout) convertView
						.findViewById(R.id.fl_comment_popup);

				viewHolder.ll_praise = (LinearLayout) convertView
						.findViewById(R.id.ll_praise);
				viewHolder.iv_praise_icon = (ImageView) convertView
						.findViewById(R.id.iv_praise_icon);
				viewHolder.tv_praise_plus_one = (TextView) convertView
						.findViewById(R.id.tv_praise_plus_one);
				viewHolder.tv_praise_count = (TextView) convertView
						.findViewById(R.id.tv_praise_count);
				// Upvote handler. A logged-out user (empty Util.uid) is sent to login. Otherwise
				// the vote table is read for this user and post; -1 means no vote yet, and any
				// other value blocks a second vote.
				viewHolder.ll_praise.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Util.uid.equals("")) {
							LoginActivity.open(getActivity());
						} else {

							final int position = (Integer) v
									.getTag(R.id.tag_first);
							final int flag = PostCollectFlagManager
									.getInstance(getActivity()).getPostCollectFlag(
											Util.uid,
											list.get(position).getPid());
							// Defaults to the "already stepped" message; only flag 2 switches it
							// to "already upvoted".
							String collectText = "您已经踩过！";
							if (flag == 2) {
								collectText = "您已经顶过！";
							}

							if (flag != -1) {
								Toast.makeText(getActivity(),
										collectText, Toast.LENGTH_SHORT)
										.show();
							} else {// 总收藏表中没有此条记录
								// The vote is written locally and shown before the server call, so
								// offline taps are refused outright rather than queued.
								if (util.isNetworkConnected(getActivity())) {

									CollectFlagModel cfm = new CollectFlagModel();
									cfm.setFlag(2);
									cfm.setPcid(list.get(position).getPid());
									cfm.setUid(Util.uid);

									// Records flag 2 for this uid and pid and stores the count
									// plus one in the post table. A later rebind then shows the
									// pressed state from the model, or from the database if the
									// model's flag is 0.
									PostCollectFlagManager.getInstance(
											getActivity()).savePostCollectFlag(
													cfm);
									PostInfoManager.getInstance(getActivity())
											.updatePostInfo_PraiseStep(
													list.get(position).getPid(),
													2,
													list.get(position).getPraisecount() + 1);

									// Updates the visible row and the in-memory model together;
									// without setFlag(2) the rebind in getView would grey the
									// counter again.
									viewHolder.iv_praise_icon
											.setImageResource(R.drawable.ic_digg_pressed);
									int count = list.get(position).getPraisecount() + 1;
									viewHolder.tv_praise_count.setText(count
											+ "");
									list.get(position).setPraisecount(count);
									list.get(position).setFlag(2);
									// 顶时字颜色
									viewHolder.tv_praise_count
											.setTextColor(Color.rgb(208, 107,
													17));

									viewHolder.tv_praise_plus_one.setText("+1");
									viewHolder.tv_praise_plus_one
											.startAnimation(anim_plus_one);

									// The "+1" label animates, then is blanked after 1000 ms with
									// a tab character rather than an empty string.
									new Handler().postDelayed(
											new Runnable() {

												@Override
												public void run() {
													viewHolder.tv_praise_plus_one
															.setText("\t");
												}
											}, 1000);

									// Sends the vote with type 2. A JSONException here is only
									// printed, and the local record stays in place.
									try {
										util.postCollectTask(list.get(position)
												.getPid(), getActivity(), 2);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									MobclickAgent.onEvent(
											getActivity()
													.getApplicationContext(),
											"ding");
								} else {
									Toast.makeText(
											getActivity(),
											getResources().getString(
													R.string.net_disabled),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});

				viewHolder.ll_step = (LinearLayout) convertView
						.findViewById(R.id.ll_step);
				viewHolder.iv_step_icon = (ImageView) convertView
						.findViewById(R.id.iv_step_icon);
				viewHolder.tv_step_plus_one = (TextView) convertView
						.findViewById(R.id.tv_step_plus_one);
				viewHolder.tv_step_count = (TextView) convertView
						.findViewById(R.id.tv_step_count);
				viewHolder.ll_step.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Util.uid.equals("")) {
							LoginActivity.open(getActivity());
						} else {
							final int position = (Integer) v
									.getTag(R.id.tag_first);
							final int flag = PostCollectFlagManager
									.getInstance(getActivity()).getPostCollectFlag(
											Util.uid,
											list.get(position).getPid());

							String collectText = "您已经踩过！";
							if (flag == 2) {
								collectText = "您已经顶过！";
							}

							if (flag != -1) {
								Toast.makeText(getActivity(),
										collectText, Toast.LENGTH_SHORT)
										.show();
							} else {// 总收藏表中没有此条记录
								if (util.isNetworkConnected(getActivity())) {

									CollectFlagModel cfm = new CollectFlagModel();
									// Same sequence as the upvote handler, with type 3 for a step:
									// pressed bury icon, step count plus one, and event "cai".
									cfm.setFlag(3);
									cfm.setPcid(list.get(position).getPid());
									cfm.setUid(Util.uid);

									PostCollectFlagManager.getInstance(
											getActivity()).savePostCollectFlag(
													cfm);

									PostInfoManager.getInstance(getActivity())
											.updatePostInfo_PraiseStep(
													list.get(position).getPid(),
													3,
													list.get(position).getStepcount() + 1);

									viewHolder.iv_step_icon
											.setImageResource(R.drawable.ic_bury_pressed);
									int count = list.get(position).getStepcount() + 1;
									viewHolder.tv_step_count.setText(count + "");
									list.get(position).setStepcount(count);
									list.get(position).setFlag(3);
									// 踩时字颜色
									viewHolder.tv_step_count
											.setTextColor(Color.rgb(208, 107,
													17));

									viewHolder.tv_step_plus_one.setText("+1");
									viewHolder.tv_step_plus_one
											.startAnimation(anim_plus_one);

									new Handler().postDelayed(
											new Runnable() {

												@Override
												public void run() {
													viewHolder.tv_step_plus_one
															.setText("\t");

												}
											}, 1000);

									try {
										util.postCollectTask(list.get(position)
												.getPid(), getActivity(), 3);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									MobclickAgent.onEvent(
											getActivity()
													.getApplicationContext(),
											"cai");
								} else {
									Toast.makeText(
											getActivity(),
											getResources().getString(
													R.string.net_disabled),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});

				viewHolder.ll_comment = (LinearLayout) convertView
						.findViewById(R.id.ll_comment);
				viewHolder.tv_comment_count = (TextView) convertView
						.findViewById(R.id.tv_comment_count);
				viewHolder.ll_comment.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v
								.getTag(R.id.tag_first);
						DetailActivity.open(getActivity(), list.get(position));
					}
				});

				viewHolder.ibtn_share = (ImageButton) convertView
						.findViewById(R.id.ibtn_share);
				viewHolder.ibtn_share.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Util.uid.equals("")) {
							LoginActivity.open(getActivity());
						} else {
							// Puts the tapped row's model into the shared SharePopupView and shows
							// it over the activity's fl_content view.
							if (util.isNetworkConnected(getActivity())) {
								// 获取点击的row的相关信息，分享
								int tag_index = (Integer) v
										.getTag(R.id.tag_first);
								shareWindow.setInfoModel(list.get(tag_index));
								util.showPopupWindow(getActivity(),
										shareWindow, getActivity().findViewById(
												R.id.fl_content));
							} else {
								Toast.makeText(
										getActivity(),
										getResources().getString(
												R.string.net_disabled),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				// The holder is stored as the untyped tag, while the clickable children use
				// tag_first, so the two tag kinds do not collide.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ContentItemHolder) convertView.getTag();
			}

			// 第一个item添加顶部边距
			LinearLayout.LayoutParams body_ll_param = (LinearLayout.LayoutParams) viewHolder.ll_content_item
					.getLayoutParams();
			// Only the first row gets a top margin; every other row is reset to 0 because a
			// recycled first-row view may return at another position.
			if (0 == position) {
				body_ll_param.topMargin = body_margin;
			} else {
				body_ll_param.topMargin = 0;
			}
			viewHolder.ll_content_item.setLayoutParams(body_ll_param);

			/* 头像 */
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
				mDownloader.setHandler(mHandler);
			}

			if (defaultHead == null) {
				defaultHead = FileUtils.readBitmapByResource(context,
						R.drawable.ic_head_unknown);
			}

			viewHolder.ll_user_info.setTag(R.id.tag_first, position);
			// Shows the default head at once, then tags the view with the avatar URL so the
			// download callback can find it with findViewWithTag.
			viewHolder.riv_head.setImageBitmap(defaultHead);
			viewHolder.riv_head.setTag(list.get(position).getUpic());

			// The callback looks the view up by tag instead of using this holder, because the row
			// may have been reused for another item by the time the download finishes.
			mDownloader.imageDownload(list.get(position).getUpic(),
					viewHolder.riv_head, null, "/WonderShare/userpic/",
					getActivity(), new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bm, String url,
								String tag, byte[] gifbytes) {
							RoundImageView imageView = (RoundImageView) pullListView
									.findViewWithTag(tag);
							if (imageView != null && bm != null) {
								imageView.setImageBitmap(bm);
								// Clears the tag after the image is set, so a later lookup with
								// the same URL does not match this view.
								imageView.setTag("");
							}
						}
					});
			/* nick */
			viewHolder.tv_nick.setText(list.get(position).getUnickname());

			/* content */
			String pdetails = list.get(position).getPdetails();
			// Empty text hides the text view. Otherwise the text is shown, capped at
			// content_max_width.
			if (!pdetails.equals("")) {
				viewHolder.tv_details.setMaxWidth(content_max_width);
				viewHolder.tv_details.setText(pdetails);
				viewHolder.tv_details.setVisibility(View.VISIBLE);

				// A negative stored height means it has not been measured yet. One UNSPECIFIED
				// measure gives the text height, which is stored plus content_margin and reused by
				// the comment-height sum below.
				if (list.get(position).getPdetails_height() < 0) {
					viewHolder.tv_details.measure(
							View.MeasureSpec.makeMeasureSpec(0,
									View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0,
									View.MeasureSpec.UNSPECIFIED));
					int details_height = viewHolder.tv_details
							.getMeasuredHeight() + content_margin;
					list.get(position).setPdetails_height(details_height);
				}
			} else {
				viewHolder.tv_details.setVisibility(View.GONE);
			}
			viewHolder.tv_details.setTag(R.id.tag_first, position);

			/* img */
			viewHolder.fl_pic.setVisibility(View.GONE);
			// Resets both tags before the picture check, so a row with no picture never keeps a
			// tag that a pending download could match.
			viewHolder.giv_pic.setTag("");
			viewHolder.iv_loading_circle.setTag("");
			// Both the literal text "null" and the empty string count as "no picture".
			if (!list.get(position).getPic().equals("null")
					&& !list.get(position).getPic().equals("")) {
				viewHolder.fl_pic.setVisibility(View.VISIBLE);

				if (defaultPic == null) {
					defaultPic = FileUtils.readBitmapByResource(context,
							R.drawable.bg_default_gray);
				}
				viewHolder.giv_pic.setImageBitmap(defaultPic);
				// Tag format is position + "_" + pid, for example "3_abc". The download callback
				// and the GIF click handler both parse the leading number.
				viewHolder.giv_pic.setTag(position + "_"
						+ list.get(position).getPid());

				// loadingVisibility 0 shows the loading circle. The what==12 message updates this
				// value per position, and the list is redrawn.
				if (list.get(position).getLoadingVisibility() == 0) {
					viewHolder.iv_loading_circle.setVisibility(View.VISIBLE);
				} else {
					viewHolder.iv_loading_circle.setVisibility(View.GONE);
				}
				// The position set as the circle's tag is passed to imageDownload below as a
				// string.
				viewHolder.iv_loading_circle.setTag(position);

				if (list.get(position).getPictype().equals("gif")) {
					viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.iv_gif_icon.setVisibility(View.GONE);
				}
				viewHolder.giv_pic.clearAnimation();
				// Pictures are cached under "/WonderShare/postpic/" and avatars under
				// "/WonderShare/userpic/".
				mDownloader.imageDownload(list.get(position).getPic(),
						viewHolder.giv_pic, viewHolder.iv_loading_circle
								.getTag().toString(), "/WonderShare/postpic/",
								getActivity(), new OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap bm, String url,
									String tag, byte[] gifbytes) {

								GifImageView imageView = (GifImageView) pullListView
										.findViewWithTag(tag);
								// The position is taken from the callback tag before "_", so the
								// model is read from the adapter's current list at that index.
								String[] tagArr = tag.split("_");
								int tagPosition = Integer.parseInt(tagArr[0]);

								// For GIF posts the drawable is built from gifbytes when they are
								// present, otherwise from url. Either way it is stopped on frame 1
								// so it only plays on tap. An IOException is printed and the
								// default image stays.
								if (getItem(tagPosition).getPictype()
										.equals("gif")
										&& getItem(tagPosition).getPic() != null) {
									if (imageView != null) {
										if (gifbytes != null) {
											try {
												imageView.setImageDrawable(new GifDrawable(
														gifbytes));
												((GifDrawable) imageView
														.getDrawable()).stop();
												((GifDrawable) imageView
														.getDrawable())
														.seekTo(1);
												imageView
														.startAnimation(alpha_in_anim);
											} catch (IOException e) {
												e.printStackTrace();
											}
										} else {
											try {
												imageView.setImageDrawable(new GifDrawable(
														url));
												((GifDrawable) imageView
														.getDrawable()).stop();
												((GifDrawable) imageView
														.getDrawable())
														.seekTo(1);
												imageView
														.startAnimation(alpha_in_anim);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								} else {
									// Still pictures need a non-null bitmap and a matching view;
									// both then fade in with alpha_in_anim.
									if (imageView != null && bm != null) {
										imageView.setImageBitmap(bm);
										imageView.startAnimation(alpha_in_anim);
									}
								}

							}
						});
				// Sizes giv_pic from the post's picwidth and picheight. The comment-height step
				// reads those layout params right after.
				util.setWidgetHeight(list.get(position).getPicwidth(),
						list.get(position).getPicheight(), viewHolder.giv_pic,
						getActivity());
			}

			/* 评论弹窗 */
			// 首次计算各item的评论区域高度，之后复用该值
			if (list.get(position).getComment_height() <= 0) {
				// The popup area height is the sum of text height (negative treated as 0), picture
				// height plus its top margin if a picture is shown, and the avatar height. It is
				// computed once per item, while the stored value is 0 or less. Example: 120 + (400
				// + 10) + 80 = 610.
				int comment_height = list.get(position).getPdetails_height();
				if (comment_height < 0) {
					comment_height = 0;
				}
				if (viewHolder.fl_pic.getVisibility() == View.VISIBLE) {
					FrameLayout.LayoutParams pic_fl_param = (FrameLayout.LayoutParams) viewHolder.giv_pic
							.getLayoutParams();
					comment_height += pic_fl_param.height
							+ pic_fl_param.topMargin;
				}
				int head_info_height = viewHolder.riv_head.getLayoutParams().height;
				comment_height += head_info_height;

				list.get(position).setComment_height(comment_height);
				list.get(position).setComment_width(content_max_width);
			}

			// The popup is hidden by default on every bind and reopened only for the row that
			// passes the position checks.
			viewHolder.fl_comment_popup.setVisibility(View.GONE);
			List<PostCommentModel> pcm = list.get(position)
					.getCommentModelList();
			if (pcm != null && pcm.size() > 0) {
				viewHolder.tv_comment_count.setText("" + pcm.size());

				// Popups are drawn only while the list is still. Of the rows, only the first
				// visible one and the one just above it are considered.
				if (stoppedScroll) {
					int top = convertView.getTop();
					int bottom = convertView.getBottom();
					if (position == firstVisibleIndex) {
						// The first visible row gets the popup if it is the last row, or if its
						// top lies between 0 and a third of the area height. With an area of
						// 1500px that is 0 to 500.
						if ((position == list.size() - 1)
								|| (top >= 0 && top <= commentPopupUtils
										.getAreaHeight() / 3)) {
							viewHolder.fl_comment_popup
									.setVisibility(View.VISIBLE);
							commentPopupUtils.showPopup(
									viewHolder.fl_comment_popup,
									list.get(position), top, bottom);
						}
					} else if (position == firstVisibleIndex - 1) {
						// The row just above the first visible one qualifies only when it is
						// partly scrolled off (top < 0) but its bottom reaches two thirds of the
						// area, for example bottom ≥ 1000 for a 1500px area.
						if (top < 0
								&& bottom >= commentPopupUtils.getAreaHeight()
										* 2 / 3) {
							viewHolder.fl_comment_popup
									.setVisibility(View.VISIBLE);
							commentPopupUtils.showPopup(
									viewHolder.fl_comment_popup,
									list.get(position), top, bottom);
						}
					}
				}
			} else {
				// No comments: the count reads "0" and any child views a recycled row kept in the
				// popup frame are removed.
				viewHolder.tv_comment_count.setText("0");
				viewHolder.fl_comment_popup.removeAllViews();
			}

			/* praise and step */
			viewHolder.ll_praise.setTag(R.id.tag_first, position);
			viewHolder.tv_praise_count.setText(list.get(position)
					.getPraisecount()
					+ "");
			// Both counters are first reset to grey with normal icons; the flag below then
			// re-applies the pressed look.
			viewHolder.tv_praise_count.setTextColor(Color.rgb(186, 186, 186));
			viewHolder.iv_praise_icon
					.setImageResource(R.drawable.ic_digg_normal);

			viewHolder.ll_step.setTag(R.id.tag_first, position);
			viewHolder.tv_step_count.setText(list.get(position).getStepcount()
					+ "");
			viewHolder.tv_step_count.setTextColor(Color.rgb(186, 186, 186));
			viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_normal);
			int flag = list.get(position).getFlag();
			// Flag 0 means not yet looked up, so the database is read once for a logged-in user
			// and the result is cached on the model. -1 (no vote) also counts as looked up and is
			// never read again.
			if (flag == 0 && !Util.uid.equals("")) {// flag为0时才读数据库
				flag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(
						Util.uid, list.get(position).getPid());
				list.get(position).setFlag(flag);
			}
			if (flag == 2) {
				viewHolder.iv_praise_icon
						.setImageResource(R.drawable.ic_digg_pressed);
				viewHolder.tv_praise_count
						.setTextColor(Color.rgb(208, 107, 17));
			} else if (flag == 3) {
				viewHolder.iv_step_icon
						.setImageResource(R.drawable.ic_bury_pressed);
				viewHolder.tv_step_count.setTextColor(Color.rgb(208, 107, 17));
			}

			/* comment and share */
			viewHolder.ll_comment.setTag(R.id.tag_first, position);
			viewHolder.ibtn_share.setTag(R.id.tag_first, position);
			return convertView;
		}
	}

	/**
	 * Refreshes one post when a broadcast with action "android.intent.action.refreshData" carries
	 * its pid in the "refresh_heal_item" extra; null or empty pids are ignored.
	 */
	private class MyRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String pid = intent.getStringExtra("refresh_heal_item");
			if (pid != null && !pid.equals("")) {
				refreshItem(pid);
			}
		}
	}

	/**
	 * Sets up objects that do not depend on the view: the listener reference, preferences, the
	 * share popup, both animations, and the popup helper sized to the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.taskListener = this;
		Util.flag = 0;
		util = Utils.getInstance();
		spOtherInfo = util.getSharedPreferences(getActivity());

		shareWindow = new SharePopupView(getActivity());

		anim_plus_one = AnimationUtils.loadAnimation(getActivity(),
				R.anim.plus_one_anim);
		// Pictures fade in from half opacity over 2000 ms, linearly, and keep the end state.
		alpha_in_anim = new AlphaAnimation(0.5f, 1.0f);
		alpha_in_anim.setDuration(2000);
		alpha_in_anim.setFillAfter(true);
		alpha_in_anim.setInterpolator(new LinearInterpolator());

		int small_body_margin = ScreenUtils.dip2px(getActivity(), 10.0f);
		// The usable area is the screen height minus 14 × 10dp. Example: 1920px at 3× density
		// gives 1920 - 420 = 1500px.
		int area_height = (int) util.getPhoneHeight(getActivity())
				- small_body_margin * 10 - small_body_margin * 4;
		commentPopupUtils = new CommentPopupUtils(getActivity(), area_height);
	}

	/**
	 * Builds the list and adapter, registers the refresh receiver, then picks a start path. With
	 * an empty cache it shows the offline panel, or queries the server. With a cache it fetches
	 * comments when online, or shows the cache when offline.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_heal, container, false);

		rlNetStatus = (RelativeLayout) view.findViewById(R.id.rl_net_status);
		pullListView = (PullListView) view.findViewById(R.id.hotpicture_listView);
		remind = (ImageView) view.findViewById(R.id.f_re);

		// The loading animation is the remind view's background; it is started while data is
		// fetched and stopped once results arrive.
		remind.setBackgroundResource(R.anim.loading_page);
		anim_page_loading = (AnimationDrawable) remind.getBackground();

		postjson = new JSONObject();
		jsonArray = new JSONArray();
		adapter = new MyAdapter(getActivity());
		pullListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Gives PullListView the handler that receives what==10 scroll messages.
		pullListView.setHandler(mHandler);

		// The receiver is registered with each view and unregistered in onDestroyView.
		refreshReceiver = new MyRefreshReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.refreshData");
		getActivity().registerReceiver(refreshReceiver, intentFilter);

		// Must run before setListener and the checks below: it fills the field postjson (reused by
		// getDataFromNet) and localModelList.
		getDataFromDB();

		setListener();

		// 首先判断数据库数据
		if (localModelList.size() == 0) {
			if (!util.isNetworkConnected(getActivity())) {
				rlNetStatus.setVisibility(View.VISIBLE);
				pullListView.setVisibility(View.GONE);
				remind.setVisibility(View.GONE);
				// Returns early when offline with no cache, so version and vote-sync requests are
				// not sent.
				return view;
			} else {
				// 数据库无数据，从网络取数据
				getDataFromNet();
			}
		} else {
			// 有数据库数据
			if (util.isNetworkConnected(getActivity())) {
				// 请求评论
				getCacheCommentFromNet(true);
			} else {
				// 无网络，显示数据库数据
				bindDatas(localModelList);
				pullListView.setVisibility(View.VISIBLE);
				remind.setVisibility(View.GONE);
			}
		}
		// Runs on every other path, including right after getDataFromNet has queued its feed query
		// in jsonArray.
		getOtherDataFromNet();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (refreshReceiver != null) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
	}

	/**
	 * 合并数据并刷新adapter
	 * 
	 * @param listPostInfo
	 */
	private void bindDatas(List<PostInfoModel> listPostInfo) {
		// Merges the new page into the shown list according to action, rebinds, resets
		// stoppedScroll so popups may show, and ends any pull in progress.
		listInfoModels = util.appendListData(listInfoModels, listPostInfo,
				action);
		adapter.bindData(listInfoModels);
		stoppedScroll = true;
		adapter.notifyDataSetChanged();
		pullListView.onRefreshComplete();
	}

	/**
	 * 获得评论
	 * 
	 * @param isVisible
	 *            是否显示加载动画
	 */
	private void getCacheCommentFromNet(boolean isVisible) {
		// Builds a ";"-joined pid list, for example "a;b;c". Callers only reach here with a
		// non-empty localModelList, so dropping the last character removes just the trailing ";".
		String pids = "";
		for (int i = 0; i < localModelList.size(); i++) {
			pids += localModelList.get(i).getPid() + ";";
		}
		pids = pids.substring(0, pids.length() - 1);

		JSONArray jsArray = new JSONArray();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ino", 32);
			jsonObject.put("pids", pids);
			jsArray.put(jsonObject);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (jsArray.length() > 0) {
			String array = jsArray.toString();

			// On the first load the list is hidden behind the loading animation; during a pull
			// refresh the pull indicator is shown instead.
			if (isVisible) {
				pullListView.setVisibility(View.GONE);
				anim_page_loading.start();
			}

			TaskCore.getInstance(getActivity()).golfTask(new TaskListener() {

						@Override
						public void onFinish_Task(BasicAnalytic task) {
							if (task.getC() == 200) {
								if (task.getTaskNO() == 32) {
									ArrayList<PostInfoModel> list = ((Analytic_Query) task)
											.getList();
									// Copies comment lists by index, so the result must match
									// localModelList in order and length. The cached page is bound
									// even when the status is not 200, just without fresh
									// comments.
									for (int i = 0; i < localModelList.size(); i++) {
										localModelList.get(i)
												.setCommentModelList(
														list.get(i)
																.getCommentModelList());
									}
								}
							}

							if (isVisible) {
								pullListView.setVisibility(View.VISIBLE);
								anim_page_loading.stop();
								remind.setVisibility(View.GONE);
							}
							bindDatas(localModelList);
						}
					}, "json={\"data\":" + array + "}",
					spOtherInfo, "1", true);
		}
	}

	/**
	 * 从数据库获取数据
	 */
	private void getDataFromDB() {
		try {
			// Builds a first-page query (action 0, empty pid anchor, countpage items) and answers
			// it from the local database. The same object is later sent to the server by
			// getDataFromNet.
			postjson.put("ino", 5);
			postjson.put("ptype", ptype);
			postjson.put("ptid", "");
			postjson.put("action", action);
			postjson.put("pid", "");
			postjson.put("getcount", countpage);
			localModelList = PostInfoManager.getInstance(getActivity()).getPostInfo(
					postjson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 网络请求数据
	 */
	private void getDataFromNet() {
		jsonArray.put(postjson);
		// Sends the queued batch, whose answer goes to onFinish_Task, and shows the page loading
		// animation until it returns.
		if (util.isNetworkConnected(getActivity()) && jsonArray.length() > 0) {
			String jsonParam = jsonArray.toString();
			TaskCore.getInstance(getActivity()).golfTask(taskListener,
					"json={\"data\":" + jsonParam + "}",
					spOtherInfo, "1", true);
			pullListView.setVisibility(View.GONE);
			anim_page_loading.start();
		}
	}

	/**
	 * 从网络得到版本更新等其它信息
	 */
	private void getOtherDataFromNet() {
		// Appends a version-check request, plus a vote-list request for this device and uid when
		// the local vote table is empty. A JSONException skips the rest of the appends.
		try {
			// 检查版本更新
			JSONObject versionObject = new JSONObject();
			versionObject.put("ino", 1);
			versionObject.put("ctype", 1);
			jsonArray.put(versionObject);

			if (PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlagCount() == 0) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ino", 13);
				jsonObject.put("imei", util.getPhoneIMEI(getActivity()));
				jsonObject.put("uid", Util.uid);
				jsonArray.put(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String jsonParam = jsonArray.toString();
		if (util.isNetworkConnected(getActivity()) && jsonArray.length() > 0) {
			TaskCore.getInstance(getActivity()).golfTask(new TaskListener() {

						@Override
						public void onFinish_Task(BasicAnalytic task) {
							if (task.getC() == 200) {
								// Version data is handed to AppUtils.updateApk. A task 13 result
								// replaces nothing; it saves the returned votes in the local
								// table.
								if (task.getTaskNO() == 1) {// 版本更新信息
									VersionModel vm = (VersionModel) ((Analytic_Query) task)
											.getObj();
									String ver = vm.getVer();
									String minVer = vm.getMinVer();
									String vcontent = vm.getVcontent();
									String url = vm.getUrl();

									AppUtils.updateApk(ver, minVer, vcontent,
											getActivity(), url);
								}

								if (task.getTaskNO()==13) {// 收藏集合
									ArrayList<CollectFlagModel> collectFlagModelList =
											((Analytic_Query) task).getList();
									PostCollectFlagManager.getInstance(getActivity())
											.savePostCollectFlag(
													collectFlagModelList);
								}
							}
						}
					}, "json={\"data\":" + jsonParam + "}",
					spOtherInfo, "1", true);
		}
	}
	
	/**
	 * Sends two requests in one batch: task 19 for the post itself and task 8 for up to 50 of its
	 * comments. Results from a finished fragment (no activity) are ignored.
	 */
	private void refreshItem(String pid) {
		// Cleared first, so resetPostInfoList only acts once this refresh's task 19 has produced a
		// model.
		refreshModel = null;
		if (Utils.getInstance().isNetworkConnected(getActivity())) {
			JSONArray jsArray = new JSONArray();
			try {
				JSONObject js = new JSONObject();
				js.put("ino", 19);
				js.put("pid", pid);
				jsArray.put(js);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ino", 8);
				jsonObject.put("uid", Util.uid);
				jsonObject.put("pid", pid);
				jsonObject.put("comid", "");
				jsonObject.put("getcount", 50);
				jsonObject.put("isexamine", 1);
				jsArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsArray.length() > 0) {
				String array = jsArray.toString();
				TaskCore.getInstance(getActivity()).golfTask(
						new TaskListener() {

							@Override
							public void onFinish_Task(BasicAnalytic task) {
								if (getActivity() != null) {
									if (task.getC() == 200) {
										if (task.getTaskNO() == 19) {
											List<PostInfoModel> list = ((Analytic_Query) task)
													.getList();
											if (list.size() > 0) {
												refreshModel = list.get(0);
											}
										}
									}
									// A failed comment request still calls
									// resetPostInfoList(null), so the refreshed post is shown with
									// no comments. A successful but empty result leaves the list
									// unchanged.
									if (task.getTaskNO() == 8) {
										if (task.getC() == 200) {
											List<PostCommentModel> list = ((Analytic_Query) task)
													.getList();
											if (list.size() > 0) {
												resetPostInfoList(list);
											}
										} else {
											resetPostInfoList(null);
										}
									}
								}
							}
						}, "json={\"data\":" + array + "}",
						spOtherInfo, "1", true);
			}
		}
	}

	/**
	 * Set by task 19 and read by task 8 in refreshItem; this relies on task 19's result arriving
	 * first.
	 */
	private PostInfoModel refreshModel;

	/**
	 * Replaces the first item whose pid matches with the refreshed model, then closes every open
	 * popup before the redraw so none keeps showing stale comments.
	 */
	private void resetPostInfoList(List<PostCommentModel> pcList) {
		if (refreshModel != null) {
			refreshModel.setCommentModelList(pcList);
			for (int i = 0; i < listInfoModels.size(); i++) {
				if (refreshModel.getPid().equals(listInfoModels.get(i).getPid())) {
					listInfoModels.set(i, refreshModel);
					commentPopupUtils.dismissAllPopup();
					adapter.bindData(listInfoModels);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * 设置点击事件
	 */
	private void setListener() {
		// A tap on the offline panel does nothing until the network is back. It then reuses the
		// first-page query from getDataFromDB.
		rlNetStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (util.isNetworkConnected(getActivity())) {
					rlNetStatus.setVisibility(View.GONE);
					pullListView.setVisibility(View.VISIBLE);
					remind.setVisibility(View.VISIBLE);
					getDataFromNet();
				}
			}
		});

		// A refresh with no data and no network ends at once. Otherwise a query anchored on the
		// first pid (pull-down) or last pid (pull-up) is answered from the database when it can
		// be, and from the server otherwise.
		pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean fromPullDown) {
				if (listInfoModels == null || listInfoModels.size() == 0) {
					if (!util.isNetworkConnected(getActivity())) {
						pullListView.onRefreshComplete();
						return;
					}
				}

				String pid = "";
				if (fromPullDown) { // 下拉
					action = 0;
					if (listInfoModels != null && listInfoModels.size() != 0) {
						pid = listInfoModels.get(0).getPid();
					}
				} else { // 上拉
					action = 1;
					if (listInfoModels != null && listInfoModels.size() != 0) {
						pid = listInfoModels.get(listInfoModels.size() - 1).getPid();
					}
				}

				try {
					jsonArray = new JSONArray();
					// This local postjson shadows the field, so the first-page query built in
					// getDataFromDB is left as it was.
					JSONObject postjson = new JSONObject();
					postjson.put("ino", 5);
					postjson.put("ptype", ptype);
					postjson.put("ptid", "");
					postjson.put("action", action);
					postjson.put("pid", pid);
					postjson.put("getcount", countpage);

					// 先查本地数据库
					localModelList = PostInfoManager.getInstance(getActivity())
							.getPostInfo(postjson);

					// An empty database page goes to the server, with the answer in onFinish_Task.
					// A non-empty one gets fresh comments when online, and is bound as it is when
					// offline.
					if (localModelList.size() == 0) {
						if (util.isNetworkConnected(getActivity())) {
							jsonArray.put(postjson);
							String jj = jsonArray.toString();
							TaskCore.getInstance(getActivity()).golfTask(
									taskListener, "json={\"data\":" + jj
											+ "}", spOtherInfo, "1",
									true);
						} else {
							pullListView.onRefreshComplete();
							Toast.makeText(getActivity(),
									getResources()
											.getString(R.string.net_disabled),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						if (util.isNetworkConnected(getActivity())) {
							getCacheCommentFromNet(false);
						} else {
							bindDatas(localModelList);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * 网络请求返回数据
	 */
	@Override
	public void onFinish_Task(BasicAnalytic task) {
		// Only task 5 results are merged. An empty page shows "no more data"; a non-empty one is
		// saved to the database before binding.
		if (task.getTaskNO() == 5) {
			if (task.getC() == 200) {
				List<PostInfoModel> list = ((Analytic_Query) task).getList();
				if (list.size() <= 0) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.no_more_data),
							Toast.LENGTH_SHORT).show();
				} else {
					PostInfoManager.getInstance(getActivity()).savePostInfo(list);
					bindDatas(list);
				}
			}
		}

		// Whatever the result, the list is shown and the loading view hidden.
		if (pullListView.getVisibility() == View.GONE) {
			pullListView.setVisibility(View.VISIBLE);
		}

		if (remind.getVisibility() == View.VISIBLE) {
			remind.setVisibility(View.GONE);
		}

		// If items are already shown, status 205 gives "no more data" and any status other than
		// 200 or 205 gives a connection error. With nothing shown, the offline panel's first child
		// switches to the error image and the panel replaces the list.
		if (listInfoModels != null && listInfoModels.size() != 0) {
			if (task.getC() == 205) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.no_more_data),
						Toast.LENGTH_SHORT).show();
			} else if (task.getC() != 200 && task.getC() != 205) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.net_connect_error),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			((ImageView) rlNetStatus.getChildAt(0))
					.setImageResource(R.drawable.net_connect_error);
			pullListView.setVisibility(View.GONE);
			rlNetStatus.setVisibility(View.VISIBLE);
		}
		// Called on every result, so a pull gesture never stays stuck in its refreshing state.
		pullListView.onRefreshComplete();
	}
}
