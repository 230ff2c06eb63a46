/*
 * Shows a pull-to-refresh list of arena (PK) activities fetched from the server, and can refresh
 * one activity's participants on request. The first load, pull-down refresh and load-more all send
 * the same task-36 request through TaskCore. Each is answered in onFinish_Task, where the shared
 * `action` field decides whether the page replaces the list or is appended to it. A broadcast
 * carrying "refresh_pk_item" goes through mHandler to refreshItem, which fetches that activity's
 * participants with task 41 and patches the matching list entry. MyAdapter draws each row, using
 * MyChildAdapter for the participant grid, and compares end times against the server time kept in
 * currentTime.
 */
package com.example.wondershare.fragment;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.activity.ArenaDetailActivity;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ArenaItemHolder;
import com.example.wondershare.model.ArenaPrivatePKHolder;
import com.example.wondershare.model.AttendActivityInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.RoundrectView;
import com.example.wondershare.view.TouchInterceptGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TaskListener for list requests, so every task-36 response lands in onFinish_Task;
 * per-item refreshes use their own listener instead.
 */
public class TabPKFragment extends Fragment implements TaskListener {

	/**
	 * Message code that mHandler uses to turn a received refresh broadcast into a refreshItem
	 * call.
	 */
	private static final int UPDATE_PK_ITEM = 1000;
	private SharedPreferences spOtherInfo;
	private AnimationDrawable anim_page_loading;
	/**
	 * Server time string taken from the last successful list response and compared with each
	 * item's end time in getView; it stays empty until the first successful load.
	 */
	private String currentTime = "";

	private RelativeLayout rlNetStatus;
	private TextView tvNoData;
	private ImageView ivLoading;

	private PullListView pullListView;
	private MyAdapter adapter;

	/**
	 * Page size sent as "getcount" in every list request.
	 */
	private int countpage = 15;
	/**
	 * Set just before a list request and read later in bindDatas when the response arrives: 0
	 * replaces the list, 1 appends to it. A second request sent before the first returns
	 * overwrites it, so both responses are bound with the latest value.
	 */
	private int action = 1;
	private List<ActivityInfoModel> activityInfoList;

	/**
	 * Ten progress-bar colours, picked by participant position modulo 10 in MyChildAdapter.
	 */
	private int[] colors;
	private MyRefreshReceiver refreshReceiver;
	private ImageDownloader mDownloader;

	/**
	 * Handler created with the fragment, so its messages run on the looper of the thread that
	 * built the fragment and not on the broadcast path.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_PK_ITEM:
				// Sends a "refresh_mine" broadcast with value "2" before re-fetching the item, so
				// listeners elsewhere are told even when refreshItem sends nothing because the
				// network is down.
				BroadcastUtils.sendRefreshBroadcast(getActivity(), "refresh_mine", "2");
				// obj is the non-empty activity id that MyRefreshReceiver put into the message.
				String aid = msg.obj.toString();
				refreshItem(aid);

				break;

			default:
				break;
			}

		};
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Registered on attach and unregistered in onDetach, so item refreshes are received even
		// while the fragment has no view.
		refreshReceiver = new MyRefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.refreshData");
		activity.registerReceiver(refreshReceiver, filter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDownloader = new ImageDownloader();
		mDownloader.setCompressPic(true);
		// The same preferences object is passed along with every TaskCore request in this
		// fragment.
		spOtherInfo = Utils.getInstance().getSharedPreferences(getActivity());
		activityInfoList = new ArrayList<ActivityInfoModel>();
		// The colours must be set before any MyChildAdapter.getView runs, because it indexes this
		// array.
		initColors();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_pk, container, false);
		initViews(rootView);
		setListeners();
		// A first-page load starts every time the view is created, which includes a return from
		// the back stack.
		getActivitiesData();

		return rootView;
	}

	@Override
	public void onDetach() {
		if (refreshReceiver != null) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
		super.onDetach();
	}

	private void initColors() {
		colors = new int[10];
		colors[9] = Color.rgb(255, 0, 0);
		colors[8] = Color.rgb(255, 165, 0);
		colors[7] = Color.rgb(153, 204, 0);
		colors[6] = Color.rgb(0, 204, 153);
		colors[5] = Color.rgb(0, 127, 255);

		colors[4] = Color.rgb(92, 167, 168);
		colors[3] = Color.rgb(175, 215, 237);
		colors[2] = Color.rgb(255, 66, 93);
		colors[1] = Color.rgb(0, 0, 255);
		colors[0] = Color.rgb(139, 0, 255);
	}

	private void initViews(View parentView) {
		rlNetStatus = (RelativeLayout) parentView.findViewById(R.id.rl_net_status);
		tvNoData = (TextView) parentView.findViewById(R.id.tv_no_data);
		ivLoading = (ImageView) parentView.findViewById(R.id.iv_loading);
		// The background of iv_loading must be an AnimationDrawable; any other drawable makes this
		// cast throw.
		anim_page_loading = (AnimationDrawable) ivLoading.getBackground();
		pullListView = (PullListView) parentView.findViewById(R.id.arena_listView);
		adapter = new MyAdapter(getActivity());
		pullListView.setAdapter(adapter);
	}

	private void setListeners() {
		rlNetStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the network-error panel retries only when a connection is now
				// available; otherwise nothing happens.
				if (Utils.getInstance().isNetworkConnected(getActivity())) {
					getActivitiesData();
				}
			}
		});
		pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {

			@Override
			public void onRefresh(boolean isRefresh) {
				// With nothing loaded and no connection there is nothing to show or append, so the
				// pull gesture is simply ended.
				if (activityInfoList.size() == 0 && !Utils.getInstance().isNetworkConnected(getActivity())) {
					pullListView.onRefreshComplete();
					return;
				}

				String refreshId = "";
				// Pull-down sends an empty aid with action 0 to get the newest page. Load-more
				// sends the aid of the last loaded item as the cursor with action 1. When the list
				// is empty, load-more sends an empty aid but still appends.
				if (isRefresh) {
					action = 0;
					refreshId = "";
				} else {
					action = 1;
					if (activityInfoList.size() != 0) {
						refreshId = activityInfoList.get(activityInfoList.size() - 1).getAid();
					}
				}
				try {
					JSONArray jsonArray = new JSONArray();

					JSONObject json = new JSONObject();
					json.put("ino", 36);
					json.put("uid", Util.uid);
					json.put("atype", 1);
					json.put("aid", refreshId);
					json.put("astate", 0);
					json.put("getcount", countpage);
					json.put("isexamine", 1);
					jsonArray.put(json);
					if (Utils.getInstance().isNetworkConnected(getActivity())) {
						String data = jsonArray.toString();
						// The response comes back to this fragment's onFinish_Task, which also
						// ends the refresh gesture.
						TaskCore.getInstance(getActivity()).golfTask(TabPKFragment.this, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
					} else {
						pullListView.onRefreshComplete();
						Toast.makeText(getActivity(), getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void getActivitiesData() {
		// Everything is hidden first, and the loading animation is shown only once a request has
		// really been sent. Offline, only the network-error panel becomes visible.
		ivLoading.setVisibility(View.GONE);
		tvNoData.setVisibility(View.GONE);
		rlNetStatus.setVisibility(View.GONE);
		pullListView.setVisibility(View.GONE);
		if (Utils.getInstance().isNetworkConnected(getActivity())) {
			JSONArray jsonArray = new JSONArray();
			try {

				JSONObject json = new JSONObject();
				json.put("ino", 36);
				json.put("uid", Util.uid);
				json.put("atype", 1);
				json.put("aid", "");
				json.put("astate", 0);
				json.put("getcount", countpage);
				json.put("isexamine", 1);
				jsonArray.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The array is empty only if building the JSON threw, in which case no request is sent
			// and the screen stays blank.
			if (jsonArray.length() > 0) {
				action = 0;
				String data = jsonArray.toString();
				TaskCore.getInstance(getActivity()).golfTask(this, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
				ivLoading.setVisibility(View.VISIBLE);
				anim_page_loading.start();
			}
		} else {
			rlNetStatus.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onFinish_Task(BasicAnalytic anytic) {
		// A response can arrive after the fragment has been detached; without this check
		// getActivity() and getResources() would fail.
		if (getActivity() != null) {
			if (anytic.getTaskNO() == 36) {
				if (anytic.getC() == 200) {
					Analytic_Query iquery = (Analytic_Query) anytic;
					// The response object is stored as the server's current time, so remaining
					// times are measured against the server clock and not the device clock.
					currentTime = iquery.getObj().toString();
					List<ActivityInfoModel> tempList = (List<ActivityInfoModel>) iquery.getList();
					// An empty page keeps the current list and only shows the no-more-data toast.
					if (tempList.size() <= 0) {
						Toast.makeText(getActivity(), getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
					} else {
						bindDatas(tempList);
					}

				} else if (anytic.getC() == 205) {
					Toast.makeText(getActivity(), getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
				}
			}

			// The list is made visible first and hidden again below if nothing has been loaded, so
			// the empty-state choice always has the last word.
			if (pullListView.getVisibility() == View.GONE) {
				pullListView.setVisibility(View.VISIBLE);
			}
			if (ivLoading.getVisibility() == View.VISIBLE) {
				anim_page_loading.stop();
				ivLoading.setVisibility(View.GONE);
			}
			// With no items, code 500 shows the error image in the first child of rl_net_status,
			// which must be an ImageView. Any other code, including 200 with an empty page, shows
			// the no-data text. With items present, a 500 only shows a toast.
			if (activityInfoList.size() <= 0) {
				pullListView.setVisibility(View.GONE);
				if (anytic.getC() == 500) {
					((ImageView) rlNetStatus.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
					rlNetStatus.setVisibility(View.VISIBLE);
				} else {
					tvNoData.setVisibility(View.VISIBLE);
				}
			} else {
				if (anytic.getC() == 500) {
					Toast.makeText(getActivity(), getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
				}
			}
			// Called on every response that reaches this method, ending a pull-to-refresh or
			// load-more gesture whatever the outcome.
			pullListView.onRefreshComplete();

		}

	}

	/**
	 * Binds the list selected by `action`. A replace keeps the response's own list object. The
	 * adapter holds that same reference, so later in-place edits from resetActivityInfoList show
	 * after notifyDataSetChanged.
	 */
	private void bindDatas(List<ActivityInfoModel> list) {
		if (action == 0) {
			activityInfoList = list;
		} else if (action == 1) {
			activityInfoList = Utils.getInstance().appendListData(activityInfoList, list, action);
		}
		adapter.bindData(activityInfoList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Row adapter for the arena list. Each row shows either a two-player panel or a participant
	 * grid, plus a cover image, a title and a status flag.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<ActivityInfoModel> list = new ArrayList<ActivityInfoModel>();
		private Context context;
		private Bitmap defaultPic = null;
		private Bitmap pkUnknownHead = null;
		private Bitmap expiredPic = null;
		private Bitmap ongoingPic = null;

		private int body_margin = 0;
		private int width = 0;

		public MyAdapter(Context context) {
			this.context = context;
			defaultPic = FileUtils.readBitmapByResource(context, R.drawable.bg_default_gray); // default background
			pkUnknownHead = FileUtils.readBitmapByResource(context, R.drawable.ic_head_pk_unknown); // default head
			expiredPic = FileUtils.readBitmapByResource(context, R.drawable.img_flag_finished);
			ongoingPic = FileUtils.readBitmapByResource(context, R.drawable.img_flag_pk);

			body_margin = (int) context.getResources().getDimension(R.dimen.body_margin);
			// Usable image width, which is the screen width minus body_margin on both sides and
			// 1dp. For example, 1080px minus 2×30px minus 3px gives 1017px.
			width = (int) Utils.getInstance().getPhoneWidth(context) - body_margin * 2 - ScreenUtils.dip2px(context, 1);
		}

		/**
		 * Scales the view's height so the picture keeps its aspect ratio at the computed width.
		 * Example: 510×318 at width 1017 gives a ratio of about 1.994 and a height of 634. The
		 * view's layout params must be FrameLayout.LayoutParams.
		 */
		private void setViewHeight(View view, int orignalWidth, int orignalHeight) {
			float ratio = (float) width / orignalWidth;
			float adapterHeight = orignalHeight * ratio;
			FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) view.getLayoutParams();
			l.height = (int) adapterHeight;
			view.setLayoutParams(l);
		}

		public void bindData(List<ActivityInfoModel> list) {
			this.list = list;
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
			ArenaItemHolder holder;
			if (convertView == null) {
				holder = new ArenaItemHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.arena_item, null);
				holder.fl_arena_item = (FrameLayout) convertView.findViewById(R.id.fl_arena_item);
				// The listener is attached once per inflated row and reads the position from the
				// tag at click time, so a recycled row opens the item it currently shows.
				holder.fl_arena_item.getChildAt(1).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ArenaDetailActivity.open(getActivity(), list.get((Integer) v.getTag(R.id.tag_first)).getAid());
					}
				});

				// PrivatePkHolder
				holder.privatePkHolder.rl_private_pk = (RelativeLayout) convertView.findViewById(R.id.arena_private_pk);
				holder.privatePkHolder.rv_private_user1_progress = (RoundrectView) convertView.findViewById(R.id.rv_arena_private_user1_progress);
				holder.privatePkHolder.iv_private_crown1 = (ImageView) convertView.findViewById(R.id.iv_arena_private_crown1);
				holder.privatePkHolder.riv_private_user1 = (RoundImageView) convertView.findViewById(R.id.riv_arena_private_user1);
				holder.privatePkHolder.tv_private_nick1 = (TextView) convertView.findViewById(R.id.tv_arena_private_nick1);
				holder.privatePkHolder.rv_private_user2_progress = (RoundrectView) convertView.findViewById(R.id.rv_arena_private_user2_progress);
				holder.privatePkHolder.iv_private_crown2 = (ImageView) convertView.findViewById(R.id.iv_arena_private_crown2);
				holder.privatePkHolder.riv_private_user2 = (RoundImageView) convertView.findViewById(R.id.riv_arena_private_user2);
				holder.privatePkHolder.tv_private_nick2 = (TextView) convertView.findViewById(R.id.tv_arena_private_nick2);

				holder.iv_arena_flag = (ImageView) convertView.findViewById(R.id.arena_flag);
				holder.tv_arena_title = (TextView) convertView.findViewById(R.id.arena_title);
				holder.iv_arena_image = (ImageView) convertView.findViewById(R.id.arena_image);
				holder.tv_arena_remain_time = (TextView) convertView.findViewById(R.id.arena_remain_time);
				holder.gv_arena_users = (TouchInterceptGridView) convertView.findViewById(R.id.arena_users);
				convertView.setTag(holder);
			} else {
				holder = (ArenaItemHolder) convertView.getTag();
			}

			LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) holder.fl_arena_item.getLayoutParams();
			// Only the first row gets a top margin. The reset to 0 is needed because a recycled
			// first row would otherwise keep its margin at another position.
			if (position == 0) {
				l.topMargin = body_margin;
			} else {
				l.topMargin = 0;
			}
			holder.fl_arena_item.setLayoutParams(l);

			// The tag is rewritten on every bind because the click listener above depends on it.
			holder.fl_arena_item.getChildAt(1).setTag(R.id.tag_first, position);

			// Hidden on every bind and shown only for two-player activities that have
			// participants. This visibility then decides whether the grid is shown further down.
			holder.privatePkHolder.rl_private_pk.setVisibility(View.GONE);
			if (list.get(position).getAmaxnum() == 2) {
				final List<AttendActivityInfoModel> userlist = list.get(position).getUserlist();
				if (userlist != null && userlist.size() > 0) {
					holder.privatePkHolder.rl_private_pk.setVisibility(View.VISIBLE);
					setPrivatePk(holder.privatePkHolder, userlist);
				}
			}

			String title = list.get(position).getAdetails();
			holder.tv_arena_title.setText(title);

			// set image
			holder.iv_arena_image.setImageBitmap(defaultPic);
			// The aid tag lets the download callback find the view with findViewWithTag. If the
			// row was recycled for another item, the lookup fails and no wrong image is set. The
			// first picture is read unchecked, so every activity needs at least one picture in its
			// apiclist.
			holder.iv_arena_image.setTag(list.get(position).getAid());
			mDownloader.imageDownload(list.get(position).getApiclist().get(0).getPic(), holder.iv_arena_image, null, "/WonderShare/postpic/",
					TabPKFragment.this.getActivity(), new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap icon, String filePath, String tag, byte[] imgBytes) {
							ImageView ivImage = (ImageView) pullListView.findViewWithTag(tag);
							if (ivImage != null && icon != null) {
								ivImage.setImageBitmap(icon);
							}
						}
					});
			int originalWidth = list.get(position).getApiclist().get(0).getPicwidth();
			int originalHeight = list.get(position).getApiclist().get(0).getPicheight();
			// Missing or zero sizes fall back to 510×318 so the height calculation never divides
			// by zero.
			originalWidth = (originalWidth > 0) ? originalWidth : 510;
			originalHeight = (originalHeight > 0) ? originalHeight : 318;
			setViewHeight(holder.iv_arena_image, originalWidth, originalHeight);

			// A negative difference means the end time has passed, so the finished flag is shown
			// and the remaining time is hidden.
			long timeDifference = Utils.calculateTimeDifference(currentTime, list.get(position).getAendtime());
			if (timeDifference < 0) {
				holder.tv_arena_remain_time.setVisibility(View.GONE);
				holder.iv_arena_flag.setImageBitmap(expiredPic);
			} else {
				holder.tv_arena_remain_time.setVisibility(View.VISIBLE);
				holder.iv_arena_flag.setImageBitmap(ongoingPic);
				String timeString = Utils.getTimeDifference(timeDifference);
				String timeDiff = "";
				// The comma-separated string is read as days, hours, minutes. With zero days, the
				// first field that is not "00" is shown with its unit: "0,00,25" skips hours and
				// gives 25 with the minute unit. "2,03,10" gives 2 days. If every field is "00"
				// the label stays empty.
				String[] tempa = timeString.split(",");
				if (tempa[0].equals("0")) {
					for (int i = 1; i < tempa.length; i++) {
						if (!tempa[i].equals("00")) {
							String str = "";
							if (i == 1) {
								str = "小时";
							} else if (i == 2) {
								str = "分钟";
							}

							timeDiff = "还剩" + tempa[i] + str;
							break;
						}
					}

				} else {
					timeDiff = "还剩" + tempa[0] + "天";
				}
				holder.tv_arena_remain_time.setText(timeDiff);
			}

			final List<AttendActivityInfoModel> userlist = list.get(position).getUserlist();
			// The grid is used only when the two-player panel is hidden. Setting a null adapter
			// clears a recycled grid for rows without participants.
			if (userlist != null && userlist.size() > 0 && holder.privatePkHolder.rl_private_pk.getVisibility() == View.GONE) {
				holder.gv_arena_users.setAdapter(new MyChildAdapter(context, userlist));
				holder.gv_arena_users.setVisibility(View.VISIBLE);

			} else {
				holder.gv_arena_users.setAdapter(null);
				holder.gv_arena_users.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * The caller guarantees at least one participant. Percentages are parsed as floats and
		 * used as dp widths, so "45.5" makes a 45.5dp bar, and a non-numeric value throws
		 * NumberFormatException.
		 */
		private void setPrivatePk(ArenaPrivatePKHolder holder, final List<AttendActivityInfoModel> list) {
			// user1
			if (list.get(0).getIswon() == 1) {
				holder.iv_private_crown1.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE, not GONE, so the layout keeps the crown's space whether or not this
				// player won.
				holder.iv_private_crown1.setVisibility(View.INVISIBLE);
			}
			holder.riv_private_user1.setImageBitmap(pkUnknownHead);
			holder.riv_private_user1.setTag(list.get(0).getUid());
			mDownloader.imageDownload(list.get(0).getUpic(), holder.riv_private_user1, null, "/WonderShare/postpic/", TabPKFragment.this.getActivity(),
					new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap icon, String filePath, String tag, byte[] imgBytes) {
							ImageView ivUser1 = (ImageView) pullListView.findViewWithTag(tag);
							if (ivUser1 != null && icon != null) {
								ivUser1.setImageBitmap(icon);
							}
						}
					});
			holder.tv_private_nick1.setText(list.get(0).getUnickname());
			holder.rv_private_user1_progress.getLayoutParams().width = ScreenUtils.dip2px(context, Float.parseFloat(list.get(0).getPercentage()));

			// user2
			holder.iv_private_crown2.setVisibility(View.INVISIBLE);
			holder.riv_private_user2.setImageBitmap(pkUnknownHead);
			holder.tv_private_nick2.setText("");
			holder.rv_private_user2_progress.getLayoutParams().width = 0;
			if (list.size() >= 2) {
				if (list.get(1).getIswon() == 1) {
					holder.iv_private_crown2.setVisibility(View.VISIBLE);
				}
				holder.riv_private_user2.setTag(list.get(1).getUid());
				mDownloader.imageDownload(list.get(1).getUpic(), holder.riv_private_user2, null, "/WonderShare/postpic/",
						TabPKFragment.this.getActivity(), new OnImageDownload() {

							@Override
							public void onDownloadSucc(Bitmap icon, String filePath, String tag, byte[] imgBytes) {
								ImageView ivUser2 = (ImageView) pullListView.findViewWithTag(tag);
								if (ivUser2 != null && icon != null) {
									ivUser2.setImageBitmap(icon);
								}
							}
						});
				holder.tv_private_nick2.setText(list.get(1).getUnickname());
				holder.rv_private_user2_progress.getLayoutParams().width = ScreenUtils.dip2px(context, Float.parseFloat(list.get(1).getPercentage()));
			}
		}
	}

	/**
	 * View references for one participant cell, stored as the cell's tag so recycled cells skip
	 * the findViewById calls.
	 */
	private class ChildHolder {
		private RoundrectView rv_arena_progress;
		private TextView tv_arena_percent;
		private RoundImageView riv_arena_head;
		private ImageView iv_arena_crown;
	}

	/**
	 * Grid adapter for one activity's participants. getView in MyAdapter creates a new one on
	 * every bind.
	 */
	private class MyChildAdapter extends BaseAdapter {
		private Context context;
		private List<AttendActivityInfoModel> list;
		private Bitmap defaultHead = null; // default head

		public MyChildAdapter(Context context, List<AttendActivityInfoModel> list) {
			this.context = context;
			this.list = list;
			defaultHead = FileUtils.readBitmapByResource(context, R.drawable.ic_head_unknown); // default head
		}

		/**
		 * Returns the index of the first participant marked as winner, or -1 if there is none. It
		 * scans the whole list on every cell bind.
		 */
		private int getWonPosition() {
			int position = -1;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getIswon() == 1) {
					position = i;
					break;
				}
			}
			return position;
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
			ChildHolder holder = null;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.arena_user_item, null);
				holder.iv_arena_crown = (ImageView) convertView.findViewById(R.id.arena_user_crown);
				holder.tv_arena_percent = (TextView) convertView.findViewById(R.id.arena_user_percent);
				holder.rv_arena_progress = (RoundrectView) convertView.findViewById(R.id.arena_user_progress);
				holder.riv_arena_head = (RoundImageView) convertView.findViewById(R.id.arena_user_head);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			// Trims a trailing ".0" for display: ".0" becomes "0" and "50.0" becomes "50", while
			// "45.5" is left as it is.
			String percentage = list.get(position).getPercentage();
			if (percentage.equals(".0")) {
				percentage = "0";
			} else {
				if (percentage.endsWith(".0")) {
					percentage = percentage.replace(".0", "");
				}
			}
			holder.tv_arena_percent.setText(percentage + "%");

			// init progress color
			holder.rv_arena_progress
					.getLayoutParams().height = ScreenUtils.dip2px(context, Float.parseFloat(list.get(position).getPercentage()) * 3.0f / 4);
			// The bar height above is the raw percentage times 0.75 in dp, so 80 gives 60dp. The
			// colour cycles through the ten colours by position.
			holder.rv_arena_progress.setSolidColor(colors[position % colors.length]);

			// set head pic
			holder.riv_arena_head.setImageBitmap(defaultHead);
			// The uid tag links the download callback to this head view. The user-picture
			// directory is used here, unlike the post-picture directory used for rows.
			holder.riv_arena_head.setTag(list.get(position).getUid());
			mDownloader.imageDownload(list.get(position).getUpic(), holder.riv_arena_head, null, "/WonderShare/userpic/",
					TabPKFragment.this.getActivity(), new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap icon, String filePath, String tag, byte[] imgBytes) {
							RoundImageView ivHead = (RoundImageView) pullListView.findViewWithTag(tag);
							if (ivHead != null && icon != null) {
								ivHead.setImageBitmap(icon);
							}
						}
					});

			// is won or not
			int won = getWonPosition();
			// When the activity has a winner, non-winners get INVISIBLE so their cells stay
			// aligned with the winner's crown. When there is no winner, every crown is GONE.
			if (won != -1) {
				if (list.get(position).getIswon() == 1) {
					holder.iv_arena_crown.setVisibility(View.VISIBLE);
				} else {
					holder.iv_arena_crown.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.iv_arena_crown.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	/**
	 * Finds the activity by the aid of the first returned participant and replaces its user list
	 * in place, then redraws. The caller guarantees a non-empty list. Only the first matching
	 * entry changes, and nothing happens if the activity is no longer loaded.
	 */
	private void resetActivityInfoList(List<AttendActivityInfoModel> list) {
		for (int i = 0; i < activityInfoList.size(); i++) {
			if (list.get(0).getAid().equals(activityInfoList.get(i).getAid())) {
				activityInfoList.get(i).setUserlist(list);
				adapter.bindData(activityInfoList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Receives "android.intent.action.refreshData" broadcasts and forwards the activity id to
	 * mHandler.
	 */
	private class MyRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String aid = intent.getStringExtra("refresh_pk_item");
			// A missing or empty id is ignored, so only targeted refreshes reach refreshItem.
			if (aid != null && !aid.equals("")) {
				Message message = mHandler.obtainMessage(UPDATE_PK_ITEM, aid);
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Re-fetches up to 50 participants for one activity with task 41. Offline it does nothing and
	 * shows no message.
	 */
	public void refreshItem(String aid) {
		if (Utils.getInstance().isNetworkConnected(getActivity())) {
			JSONArray jsonArray = new JSONArray();
			try {

				JSONObject json = new JSONObject();
				json.put("ino", 41);
				json.put("uid", Util.uid);
				json.put("aid", aid);
				json.put("attendid", "");
				json.put("getcount", 50);
				json.put("isexamine", 1);
				json.put("isshowcomment", 1);
				jsonArray.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonArray.length() > 0) {
				String data = jsonArray.toString();
				// A separate listener keeps this response out of onFinish_Task, so it never
				// changes `action`, the loading views or the refresh gesture.
				TaskCore.getInstance(getActivity()).golfTask(new TaskListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onFinish_Task(BasicAnalytic anytic) {
						if (getActivity() != null) {
							// Only a 200 for task 41 with at least one participant updates the
							// list; any other result is dropped.
							if (anytic.getC() == 200 && anytic.getTaskNO() == 41) {
								Analytic_Query query = (Analytic_Query) anytic;
								List<AttendActivityInfoModel> list = (List<AttendActivityInfoModel>) query.getList();
								if (list.size() > 0) {
									resetActivityInfoList(list);
								}
							}
						}
					}
				}, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
			}
		}
	}
}
