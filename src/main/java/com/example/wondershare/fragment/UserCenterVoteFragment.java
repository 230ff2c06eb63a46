/*
 * Shows, in a pull-to-refresh list, the entries returned for a user's vote request, each row
 * tagged as voted. onCreateView reads uid, upic and unickname from the arguments, builds views and
 * listeners, then calls getUserVoteData, which sends a task 50 JSON request through TaskCore.
 * onFinish_Task gets the reply, hands the entries to bindDatas and switches between the loading
 * spinner, the list, the no-data text and the network-error panel. MyAdapter draws each row and
 * starts image downloads; the downloader reports picture loading state back through mHandler,
 * which updates the model and redraws. The action field, set by the refresh listener or
 * refreshData and read in bindDatas, decides whether a reply replaces or extends the list.
 */
package com.example.wondershare.fragment;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.activity.ArenaCenterActivity;
import com.example.wondershare.activity.ImagesDetailActivity;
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
 * Implements TaskListener so that every TaskCore request started here reports back to
 * onFinish_Task; the fields below are shared by request building, reply handling and the adapter.
 */
public class UserCenterVoteFragment extends UserCenterBaseFragment implements TaskListener{

	/** 获取参赛信息条数 */
	private int countpage = 15;
	
	/** 数据加载方式：0为替换，其他为追加 */	
	private int action = 1;
	
	/** 显示出错View */
	private RelativeLayout rlNetStatus;
	
	/** 加载中的view */
	private ImageView ivLoading;
	
	/** ImageView上的Animation */
	private AnimationDrawable animLoading;
	
	/** 投票Item的列表 */
	private PullListView pullListView;
		
	/** 投票Item的Adapter */
	private MyAdapter adapter;
	
	/** SharedPreferences */
	private SharedPreferences spOtherInfo;
	
	/** 本地时间 */
	private String localTime = "";
	/** 系统时间 */
	private String systemTime = "";
	
	/** 用户id  用来获取列表 */
	private String uid = "";
	
	/** 用户头像URL  用来显示昵称栏的头像*/
	private String upic = "";
	
	/** 用户昵称  用来显示昵称栏的昵称*/
	private String unickname = "";
	
	/** 工具类 */
	private Utils util;
	
	/** 图片下载器 */
	private ImageDownloader mDownloader;
	
	/** 提示无数据时的文本 */
	private TextView tvNoData;
	
	/** 投票列表 */
	private List<AttendActivityInfoModel> userVoteModelList;
	/**
	 * The handler is given to mDownloader in onCreateView; dispatchMessage is overridden so the
	 * switch runs after the default dispatch, and only what 12 is acted on.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// Set loading visibility of pic
			case 12:

				// msg.obj carries the tag string "row,picture,loading,attendid" set in
				// loadUserPicList. For example, "3,1,loading,9" marks picture 1 of row 3, if row 3
				// still holds entry 9. msg.arg1 is the View visibility constant to store.
				String str = msg.obj.toString();
				String splits[] = str.split(",");
				int index = Integer.parseInt(splits[0]);
				int piIndex = Integer.parseInt(splits[1]);
				// The row may no longer exist after a replacing load, or may now hold another
				// entry; checking the attendid from the tag keeps the state from landing on the
				// wrong entry.
				if (index >= userVoteModelList.size() || !splits[3].equals(userVoteModelList.get(index).getAttendid())) {
					break;
				}
				userVoteModelList.get(index).getPicList()
						.get(piIndex).setLoadingVisibility(msg.arg1);

				// Rebinding and notifying makes getView read the new getLoadingVisibility and
				// start or stop that picture's spinner.
				adapter.bindData(userVoteModelList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/** 获取用户投票数据 */
	private void getUserVoteData(){
		// Clearing first means a failed or empty reply leaves an empty list, which makes
		// onFinish_Task show the no-data text or the error panel instead of stale rows.
		userVoteModelList.clear();
		if(util.isNetworkConnected(getActivity())){
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject();
				// ino 50 matches the task number checked in onFinish_Task; an empty aavcid asks
				// for entries from the start, and getcount asks for countpage (15) entries.
				jsonObj.put("ino", 50);
				jsonObj.put("uid", uid);
				jsonObj.put("aavcid", "");
				jsonObj.put("getcount", countpage);
				jsonObj.put("isvote", 1);
				jsonArray.put(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The array is empty only if building the object threw, in which case nothing is sent
			// and the views stay as they were.
			if (jsonArray.length() > 0) {
				String jsonData = jsonArray.toString();
				tvNoData.setVisibility(View.GONE);
				rlNetStatus.setVisibility(View.GONE);
				pullListView.setVisibility(View.GONE);
				ivLoading.setVisibility(View.VISIBLE);
				animLoading.start();
				// The reply arrives later in onFinish_Task, which stops the spinner started just
				// above.
				TaskCore.getInstance(getActivity()).golfTask(this,
						"json={\"data\":" + jsonData + "}", spOtherInfo,
						"1", true);
			}
		}else{
			// Offline, the error panel is shown; tapping it retries through the listener set in
			// setListener.
			ivLoading.setVisibility(View.GONE);
			pullListView.setVisibility(View.GONE);
			rlNetStatus.setVisibility(View.VISIBLE);
		}	
	}
	
	private void initViews(View v) {
		rlNetStatus = (RelativeLayout) v.findViewById(R.id.rl_net_status);
		pullListView = (PullListView) v.findViewById(R.id.user_listView);
		pullListView.setHeaderVisible(false);
		adapter = new MyAdapter(getActivity());
		pullListView.setAdapter(adapter);
		ivLoading = (ImageView) v.findViewById(R.id.iv_loading);
		// The background of iv_loading must be an AnimationDrawable, otherwise this cast throws.
		animLoading = (AnimationDrawable) ivLoading.getBackground();
		
		tvNoData = (TextView) v.findViewById(R.id.tv_no_data);
	}

	/** 设置监听器 */
	private void setListener(){
		rlNetStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While still offline a tap on the error panel does nothing.
				if(!util.isNetworkConnected(getActivity())){
					return;
				}
				getUserVoteData();
			}
		});
		
		pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {

			@Override
			public void onRefresh(boolean isNextPage) {
				// With nothing loaded and no network, the refresh ends silently; with rows
				// present, the later network check ends it and shows a toast instead.
				if(userVoteModelList == null || userVoteModelList.size()==0){
					if(!util.isNetworkConnected(getActivity())){
						pullListView.onRefreshComplete();
						return;
					}
				}
				String aavcid = "";
				// A true flag sets action 0 with an empty aavcid, so the reply replaces the list
				// from the start; false sets action 1 and sends the last entry's aavcid as a
				// cursor, so with 15 rows loaded the request asks for entries after row 14's
				// aavcid and the reply is appended.
				if(isNextPage){
					action = 0;
				}else{
					action = 1;
					if(userVoteModelList!=null && userVoteModelList.size()!=0){
						aavcid = userVoteModelList.get(userVoteModelList.size()-1).getAavcid();
					}
				}
				
				try {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObj = new JSONObject();
	                jsonObj.put("ino", 50);
					jsonObj.put("uid", uid);
					jsonObj.put("aavcid", aavcid);
					jsonObj.put("getcount", countpage);
					jsonObj.put("isvote", 1);
					if (util.isNetworkConnected(getActivity())) {
						jsonArray.put(jsonObj);
						String jsonData = jsonArray.toString();
						TaskCore.getInstance(getActivity()).golfTask(
								UserCenterVoteFragment.this,
								"json={\"data\":" + jsonData + "}", spOtherInfo,
								"1", true);
					} else {
						pullListView.onRefreshComplete();
						Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.net_disabled),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/** 刷新数据 */
	private void bindDatas(List<AttendActivityInfoModel> modelList) {
		// Action starts at 1, so the first load after getUserVoteData cleared the list goes
		// through appendListData with an empty list; refreshData sets 0 to replace.
		if (action == 0) {
			userVoteModelList = modelList;
		} else {
			userVoteModelList = Utils.getInstance().appendListData(
					userVoteModelList, modelList, action);
		}
		adapter.bindData(userVoteModelList);
		adapter.notifyDataSetChanged();
		// Ends the pull-to-refresh state after rows are in place; onFinish_Task calls it again at
		// its end.
		pullListView.onRefreshComplete();
	}
	
	@Override
	public int getFirstVisibleIndex() {
		// Reports the list's first visible row to the base fragment.
		return pullListView.getFirstVisiblePosition();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_center_content, null);
		Bundle bundle = getArguments();
		// Arguments must carry these three strings; a fragment created without arguments throws
		// here.
		uid = bundle.getString("uid");
		upic = bundle.getString("upic");
		unickname = bundle.getString("unickname");
		userVoteModelList = new ArrayList<AttendActivityInfoModel>();
		util = Utils.getInstance();
		spOtherInfo = util.getSharedPreferences(getActivity());
    mDownloader = new ImageDownloader();
		// The handler must be set before initViews creates the adapter, whose downloads report
		// loading state through it.
		mDownloader.setHandler(mHandler);
		initViews(v);
		setListener();
		// Runs last because it needs util, spOtherInfo and every view above.
		getUserVoteData();
		return v;
	}
	
	@Override
	public void onFinish_Task(BasicAnalytic Task) {
		// When the fragment is detached getActivity() is null, so the reply is dropped rather than
		// used for toasts and resources.
		if(getActivity()==null)
			return;
		
		if(ivLoading.getVisibility()==View.VISIBLE){
			animLoading.stop();
			ivLoading.setVisibility(View.GONE);
		}
		
		// Only a task 50 reply with code 200 changes the list; an empty entry list there gives a
		// no-more-data toast and keeps the current rows.
		if (Task.getTaskNO() == 50) {
			if (Task.getC() == 200) {
				Analytic_Query op = (Analytic_Query) Task;
				// The local and server times are stored as a pair for getCurrentNetTime when a row
				// is tapped.
				localTime = Utils.getCurrentTime();
				systemTime = op.getObj().toString();
				List<AttendActivityInfoModel> modelList = op.getList();
				if (modelList.size() <= 0) {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();	
				} else {
					bindDatas(modelList);
				}
			}
		}
			
		// The list is shown here and hidden again below when it turns out to be empty.
		if(pullListView.getVisibility()==View.GONE){
			pullListView.setVisibility(View.VISIBLE);
		}
		
		// Code 500 is treated as a network failure: error panel if nothing is loaded, toast
		// otherwise; any other code shows the no-data text for an empty list, or a no-more-data
		// toast for 205.
		if(Task.getC() != 500){
			if(userVoteModelList == null || userVoteModelList.size()==0){
				tvNoData.setVisibility(View.VISIBLE);
				tvNoData.setText("目前没有任何投票");
				if(pullListView.getVisibility()==View.VISIBLE){
					pullListView.setVisibility(View.GONE);
				}
			}else if(Task.getC() == 205){
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
			}
		}else{
			if(userVoteModelList == null || userVoteModelList.size()==0){
				((ImageView)rlNetStatus.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
				if(pullListView.getVisibility()==View.VISIBLE){
					pullListView.setVisibility(View.GONE);
				}
	
				if(rlNetStatus.getVisibility()==View.GONE){
					rlNetStatus.setVisibility(View.VISIBLE);
				}
			}else{
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.net_connect_error),	Toast.LENGTH_SHORT).show();
			}	
		}
		
		// Called on every path so a pull started by the user always ends.
		pullListView.onRefreshComplete();
	}

	@Override
	public void refreshData(String... params) {
		// Nothing happens until onCreateView has set a non-empty uid; params must then hold uid,
		// picture URL and nickname in that order.
		if(uid.equals("")){
			return;
		}
		uid=params[0];
		upic=params[1];
		unickname=params[2];
		action = 0;
		getUserVoteData();										//加载新的投票数据
	}
	
	private class MyAdapter extends BaseAdapter {
		/** Context */
		private Context context;
		/** 用来绑定数据的List */
		private List<AttendActivityInfoModel> list;
		/**
		 * Placeholders drawn on every bind until a download replaces them.
		 */
		private Bitmap defaultHead, defaultPic;
		private int body_margin = 0;
		private final int IMAGE_LINE_MAX_COUNT = 3;
		private int image_item_size = 0;
		private final int IMAGE_ITEM_MARGIN = 8;

		public MyAdapter(Context ctx) {
			context = ctx;
			this.list = new ArrayList<AttendActivityInfoModel>();
			defaultHead = FileUtils.readBitmapByResource(getActivity(),
					R.drawable.ic_head_unknown);
			defaultPic = FileUtils.readBitmapByResource(getActivity(),
					R.drawable.bg_default_gray);
			body_margin = (int) context.getResources().getDimension(
					R.dimen.body_margin);
			int content_margin = (int) context.getResources().getDimension(
					R.dimen.content_margin);

			// 此处计算的图片大小，是让3张图片填满整个屏幕 图片-分割线-媒体内容左右间距-3张图片间距 <除以3> 得到图片尺寸大小
			image_item_size = ((int) util.getPhoneWidth(getActivity())
					- body_margin * 2 - ScreenUtils.dip2px(context, 1.0F)
					- content_margin * 4 - IMAGE_ITEM_MARGIN * 2)
					/ IMAGE_LINE_MAX_COUNT;
		}

		/**
		 * Runs once per inflated row, since the click handlers and sizes do not depend on which
		 * entry the row later shows.
		 */
		private void initPicItemSize(FlowLayout gallery) {
			for (int i = 0; i < gallery.getChildCount(); i++) {
				RelativeLayout rl = (RelativeLayout) gallery.getChildAt(i);

				rl.getChildAt(0).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// tag_first holds the URL list set by loadUserPicList, and the second
						// field of the plain tag is the picture index; a tap before any bind is
						// ignored.
						if (v.getTag(R.id.tag_first) != null) {
							@SuppressWarnings("unchecked")
							ArrayList<String> picList = (ArrayList<String>) v
									.getTag(R.id.tag_first);
							String index = v.getTag().toString().split(",")[1];
							ImagesDetailActivity.open(getActivity(), picList,
									Integer.parseInt(index));
						}
					}
				});

				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
						image_item_size, image_item_size);
				// Children 0, 3, 6 start a line with no left gap and only children 0 to 2 have no
				// top gap; child 4, for example, gets 8 on both.
				if (i % IMAGE_LINE_MAX_COUNT == 0)
					params.leftMargin = 0;
				else
					params.leftMargin = IMAGE_ITEM_MARGIN;
				if (i < IMAGE_LINE_MAX_COUNT)
					params.topMargin = 0;
				else
					params.topMargin = IMAGE_ITEM_MARGIN;
				rl.setLayoutParams(params);
			}
		}

		private void loadUserPicList(FlowLayout gallery, int i) {
			final int position = i;
			List<ActivityPicModel> picList = list.get(position).getPicList();
			// A row with no pictures hides the whole gallery.
			if (picList == null || picList.size() <= 0) {
				gallery.setVisibility(View.GONE);
				return;
			}
			gallery.setVisibility(View.VISIBLE);
			List<String> urls = new ArrayList<String>();
			for (ActivityPicModel model : picList) {
				urls.add(model.getPic());
			}

			for (int j = 0; j < gallery.getChildCount(); j++) {
				RelativeLayout rl = (RelativeLayout) gallery.getChildAt(j);
				// Children beyond the picture count are hidden; pictures beyond the child count
				// are not drawn, though the viewer still gets every URL.
				if (j < picList.size()) {
					rl.setVisibility(View.VISIBLE);
				} else {
					rl.setVisibility(View.GONE);
					continue;
				}

				ImageView iv = (ImageView) rl.getChildAt(0);
				// Recycled rows may still show another entry's picture, so the placeholder is set
				// first.
				iv.setImageBitmap(defaultPic);
				iv.setTag(position + "," + j + "," + "pic");
				iv.setTag(R.id.tag_first, urls);
				ImageView ivLoading = (ImageView) rl.getChildAt(1);
				// The loading tag carries the row, picture index and attendid, which mHandler
				// splits and checks; it is also passed as the download identifier.
				ivLoading.setTag(position + "," + j + "," + "loading" + "," + list.get(position).getAttendid());
				AnimationDrawable anim = (AnimationDrawable) ivLoading.getBackground();
				// The stored per-picture state, updated by mHandler, decides the spinner, so it
				// survives row recycling.
				int isVisibale = list.get(position).getPicList().get(j)
						.getLoadingVisibility();
				if (isVisibale == View.VISIBLE) {
					ivLoading.setVisibility(View.VISIBLE);
					anim.start();
				} else {
					anim.stop();
					ivLoading.setVisibility(View.GONE);
				}
				mDownloader.imageDownload(urls.get(j), iv,
						ivLoading.getTag().toString(), "/WonderShare/activitypic/", getActivity(), new OnImageDownload() {
							
							@Override
							public void onDownloadSucc(Bitmap bitmap, String url, String identify,
									byte[] fileDate) {
								ImageView imageView = (ImageView) pullListView.findViewWithTag(identify);
								if (imageView != null) {
									if (bitmap != null) {
										imageView.setImageBitmap(bitmap);
									}
								}
							}
						});
			}
		}

		/** 给Adapter的List绑定数据 */
		public void bindData(List<AttendActivityInfoModel> modelu) {
			// Keeps the caller's list object itself, so clearing userVoteModelList in
			// getUserVoteData also empties this list.
			this.list = modelu;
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
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Views, click handlers and gallery sizes are set up once per inflated row; entry data
			// is filled in below on every bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_center_comment_item, null);
				holder.ll_user_item = (LinearLayout) convertView
						.findViewById(R.id.ll_user_item);
				holder.riv_head = (RoundImageView) convertView
						.findViewById(R.id.user_head);
				holder.tv_nick = (TextView) convertView
						.findViewById(R.id.user_nick);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.user_time);
				holder.tv_flag = (TextView) convertView
						.findViewById(R.id.user_flag);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.user_content);

				holder.ll_attend_layout = (LinearLayout) convertView
						.findViewById(R.id.user_attend_layout);
				holder.ll_attend_layout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener is created once per view, so the row's current
								// position is read from the tag set on every bind.
								int position = (Integer) v.getTag();
								String currentTime = Utils.getCurrentNetTime(
										localTime, systemTime);
								AttendActivityInfoModel model = list
										.get(position);

								ActivityInfoModel actModel = model
										.getActivityInfoModel();
								Boolean isVote = false;
								ArenaCenterActivity.open(getActivity(), isVote,
										currentTime, actModel, model);
							}
						});

				holder.user_attend_head = (RoundImageView) convertView
						.findViewById(R.id.user_attend_head);
				holder.user_attend_nick = (TextView) convertView
						.findViewById(R.id.user_attend_nick);
				holder.user_attend_details = (LinearLayout) convertView
						.findViewById(R.id.user_attend_details);
				holder.flow_user_attend_piclist = (FlowLayout) convertView
						.findViewById(R.id.user_attend_flow_piclist);
				initPicItemSize(holder.flow_user_attend_piclist);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ll_user_item
					.getLayoutParams();
			// Only the first row gets the body margin on top.
			if (position == 0) {
				params.topMargin = body_margin;
			} else {
				params.topMargin = 0;
			}
			holder.ll_user_item.setLayoutParams(params);

			// The top part of every row shows the fragment's own user picture and nickname, not
			// the entry's author.
			holder.riv_head.setImageBitmap(defaultHead);
			holder.riv_head.setTag(upic);
			mDownloader.imageDownload(upic, holder.riv_head,
					null, "/WonderShare/userpic/", getActivity(),
					new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap, String url,String identify, byte[] fileData) {
							RoundImageView ci = (RoundImageView) pullListView
									.findViewWithTag(identify);
							if (ci != null) {
								if (bitmap != null) {
									ci.setImageBitmap(bitmap);
								} 
							}
						}
					});

			holder.tv_nick.setText(unickname);
			// The entry time in milliseconds is turned into display text by mills2SimpleTime.
			long timeStatus = list.get(position).getAavctime();
			holder.tv_time.setText(Utils.mills2SimpleTime(timeStatus));
			holder.tv_flag.setText("已投票");
			holder.tv_content.setText(list.get(position).getAavccontent());
			holder.ll_attend_layout.setTag(position);

			holder.user_attend_head.setImageBitmap(defaultHead);
			holder.user_attend_head.setTag(list.get(position).getAavcid());
			mDownloader.imageDownload(list.get(position).getUpic(), holder.user_attend_head,
					null, "/WonderShare/userpic/", getActivity(),
					new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap, String url,
								String identify, byte[] fileDate) {
							RoundImageView riv = (RoundImageView) pullListView
									.findViewWithTag(identify);
							if (riv != null) {
								if (bitmap != null) {
									riv.setImageBitmap(bitmap);
								}
							}
						}
					});

			holder.user_attend_nick.setText(list.get(position).getUnickname());
			String attendDetails = list.get(position).getAttenddetails();
			// An empty detail string hides the details block; a null value would throw here.
			if (attendDetails.equals("")) {
				holder.user_attend_details.setVisibility(View.GONE);
			} else {
				holder.user_attend_details.setVisibility(View.VISIBLE);
				((TextView) holder.user_attend_details.getChildAt(1))
						.setText(attendDetails);
			}

			// The picture grid is filled last, after the row's text and heads.
			loadUserPicList(holder.flow_user_attend_piclist, position);

			return convertView;
		}

	}
	
	/**
	 * Caches a row's child views in the convertView tag so getView skips findViewById on recycled
	 * rows.
	 */
	private class ViewHolder {
		private LinearLayout ll_user_item;
		private RoundImageView riv_head;
		private TextView tv_nick;
		private TextView tv_time;
		private TextView tv_flag;
		private TextView tv_content;

		private LinearLayout ll_attend_layout;
		private RoundImageView user_attend_head;
		private TextView user_attend_nick;
		private LinearLayout user_attend_details;
		private FlowLayout flow_user_attend_piclist;
	}


}
