/*
 * Builds a discover tab: a pinned-header expandable list with two groups, recommended users and
 * popular arenas, filled from one batched network request. onCreateView sets the group titles and
 * empty child lists, wires the views in initViews, then getActivitiesData sends both tasks through
 * TaskCore with this fragment as the listener. Each reply arrives in onFinish_Task, which stores
 * the users as one child row of group 0 and the arenas as the children of group 1. When the
 * finished count reaches the requested count, it stops the loading animation and refreshes the
 * inner adapter, which reads the fragment's lists directly and loads pictures through the shared
 * ImageDownloader.
 */
package com.example.wondershare.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.activity.ArenaDetailActivity;
import com.example.wondershare.activity.UserCenterActivity;
import com.example.wondershare.model.ActivityInfoModel;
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
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PinnedHeaderExpandableListView;
import com.example.wondershare.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFindFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, PinnedHeaderExpandableListView.OnHeaderUpdateListener, TaskListener{
	/**
	 * Holds the two group titles; their indexes 0 and 1 are the cases that every adapter switch
	 * and onChildClick branch on.
	 */
	private ArrayList<String> groupList;
	/**
	 * Each successful user reply adds its whole list as one entry, so group 0 gets one child row
	 * per reply rather than one child per user.
	 */
	private ArrayList<List<UserInfoModel>> userChildList;
	private ArrayList<ActivityInfoModel> topicChildList;
	private PinnedHeaderExpandableListView expandableListView;
	private MyExpandableListAdapter adapter;
	/**
	 * Sent as getcount for the user task and also used as the first divisor tried when sizing user
	 * cells in the adapter constructor.
	 */
	private int userCount = 10;
	private int topicCount = 15;
	
	/**
	 * onFinish_Task compares the two counters to know when the batch is complete;
	 * getActivitiesData resets them before each request.
	 */
	private int requestTaskCount = 0;	//请求的任务数
	private int finishTaskCount = 0;//完成的任务数
	private RelativeLayout rlNetStatus;
	private ImageView ivLoading;
	private AnimationDrawable anim_page_loading;
	
	private ImageDownloader mDownloader;
	private SharedPreferences spOtherInfo;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.tab_find, null);
    	spOtherInfo=Utils.getInstance().getSharedPreferences(getActivity()); 
    	
    	mDownloader = new ImageDownloader();
		mDownloader.setCompressPic(true);
		
		// Titles are added before initViews so the list already reports two groups when initViews
		// expands them.
		groupList = new ArrayList<String>();
		groupList.add("推荐达人");
		groupList.add("热门擂台");
		userChildList = new ArrayList<List<UserInfoModel>>();
		topicChildList = new ArrayList<ActivityInfoModel>();
		
		// initViews must run first because getActivitiesData uses ivLoading, rlNetStatus and the
		// list it finds.
		initViews(view);
		getActivitiesData();
		
		return view;
    }
    
    //获取话题、达人数据
 	private void getActivitiesData()
 	{
 		// Everything is hidden first; the loading image appears only if a request goes out, and
 		// the status panel only when there is no connection.
 		ivLoading.setVisibility(View.GONE);
 		rlNetStatus.setVisibility(View.GONE);
 		expandableListView.setVisibility(View.GONE);
 		
 		if(Utils.getInstance().isNetworkConnected(getActivity()))
 		{
 			JSONArray tasksArray=new JSONArray(); 
 			try {
 				//推荐达人
 				JSONObject jo346=new JSONObject();
				// The ino values 52 and 36 are the task numbers onFinish_Task matches with
				// getTaskNO to tell the two replies apart.
				jo346.put("ino", 52);
				jo346.put("getcount", userCount);  
	 			tasksArray.put(jo346);
	 			//热门擂台
	 			JSONObject jo104=new JSONObject();
				jo104.put("ino", 36);
				jo104.put("uid", Util.uid);  
				jo104.put("atype", 1);  
				jo104.put("aid", "");  
				jo104.put("astate", 2);  
				jo104.put("getcount", topicCount);  
				jo104.put("isexamine", 1); 
	 			tasksArray.put(jo104);
 			} catch (JSONException e) {
 				e.printStackTrace();
 			}
 
 			// An object is added only after all its puts succeed, so requestTaskCount equals the
 			// number of replies to wait for, for example 1 if the second object threw.
 			if(tasksArray.length()>0)
 			{
 				requestTaskCount = tasksArray.length();
 				finishTaskCount = 0;
 				String json = tasksArray.toString();
 				
 				// Clearing before sending keeps a retry from appending to earlier results.
 				userChildList.clear();
 				topicChildList.clear();
 		 			
 				// The batch is sent as json={"data":[...]}, and each reply comes back through
 				// onFinish_Task on this fragment.
 				TaskCore.getInstance(getActivity()).golfTask(this, "json={\"data\":"+json+"}", spOtherInfo,"1",true);
 				
 				ivLoading.setVisibility(View.VISIBLE);
 	 			anim_page_loading.start();
 			}
 		}else {
 			rlNetStatus.setVisibility(View.VISIBLE);
 		}
 	}

    private void initViews(View view) {
    	rlNetStatus = (RelativeLayout) view.findViewById(R.id.rl_net_status);
    	// Tapping the status panel retries the request, but only once a connection is reported
    	// again.
    	rlNetStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Utils.getInstance().isNetworkConnected(getActivity()))
				{
					getActivitiesData();
				}
			}
		});
    	//读取加载动画
		ivLoading =  (ImageView) view.findViewById(R.id.iv_loading);
		// The loading animation is the ImageView's background drawable, started when a request is
		// sent and stopped when the batch finishes.
		anim_page_loading = (AnimationDrawable)ivLoading.getBackground();
		
		expandableListView = (PinnedHeaderExpandableListView) view.findViewById(R.id.find_expandablelist);
		adapter = new MyExpandableListAdapter(getActivity());
		expandableListView.setAdapter(adapter);
		//展开所有的组
		int groupCount = expandableListView.getCount();  
		for (int i = 0; i < groupCount; i++) {  
			expandableListView.expandGroup(i);  
		}
		expandableListView.setOnHeaderUpdateListener(this);
		expandableListView.setOnChildClickListener(this);
		expandableListView.setOnGroupClickListener(this);
    }
    
    /**
     * 头部
     */
	private class GroupHolder {
        TextView groupTitle;
        ImageView groupArrow;
    }

    //话题
    private class ChildHolder2 {
        ImageView topicImage;
        TextView  topicText;
    }
    
	/**
	 * Uses two child layouts: group 0 has one horizontal row holding a cell per user, and group 1
	 * has one row per arena.
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter{
		final private int CHILD_TYPE_COUNT = 2;
		final private int TYPE_1 = 0;
		final private int TYPE_2 = 1;
		
		private LayoutInflater inflater;
		private Context context;
		/**
		 * Width and height of each square user cell, fixed once in the constructor.
		 */
		private int userItemSize = 0;//达人子item大小
		
		private Bitmap defaultHead;
		private Bitmap defaultImage;

		public MyExpandableListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			defaultHead = FileUtils.readBitmapByResource(context, R.drawable.ic_head_unknown);
			defaultImage = FileUtils.readBitmapByResource(context, R.drawable.bg_default_gray);
			    
			float phoneWidth = Utils.getInstance().getPhoneWidth(getActivity());
			int itemHeight = ScreenUtils.dip2px(context, 80);
			//满足大小最小为80dp
			for(int i=userCount; userItemSize<itemHeight; i--)
				userItemSize = (int)(phoneWidth/i);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object object = null;
			switch (groupPosition) {
			case 0:
				object = userChildList.get(childPosition);
				break;
			case 1:
				object = topicChildList.get(childPosition);
				break;
			default:
				break;
			}
			return object;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Two view types keep a recycled user row from being reused as an arena row and the
			// other way round.
			return groupPosition == 0?TYPE_1:TYPE_2;
		}

		@Override
		public int getChildTypeCount() {
			return CHILD_TYPE_COUNT;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
		         View convertView, ViewGroup parent) {
			ChildHolder2 holder2 = null;
			LinearLayout layout = null;
			final int type = getChildType(groupPosition, childPosition);
			
			// A user row gets its cells in initUserItem only when first inflated, so a recycled
			// row keeps the cell count from its inflation; childPosition indexes userChildList
			// there.
			if(convertView==null){
				switch (type) {
				case TYPE_1:
					convertView = inflater.inflate(R.layout.tab_find_child_user, null);
					layout = (LinearLayout)convertView.findViewById(R.id.ll_find_child_user);
					initUserItem(layout, childPosition);
					convertView.setTag(layout);
					break;
				case TYPE_2:
					holder2 = new ChildHolder2();
					convertView = inflater.inflate(R.layout.tab_find_child_topic_item, null);
					holder2.topicImage = (ImageView)convertView.findViewById(R.id.find_child_topic_image);
					holder2.topicText = (TextView)convertView.findViewById(R.id.find_child_topic_text);
					
					convertView.setTag(holder2);
					break;

				default:
					break;
				}
			}else{
				switch (type) {
				case TYPE_1:
					layout = (LinearLayout)convertView.getTag();
					break;
				case TYPE_2:
					holder2 = (ChildHolder2)convertView.getTag();
					break;

				default:
					break;
				}
			}
			
			// Binding runs on both new and recycled views, after the views are found through the
			// tag.
			switch (type) {
			case TYPE_1:
				//设置达人头像、昵称
				setUserItem(layout, childPosition);
				break;
			case TYPE_2:
				holder2.topicImage.setImageBitmap(defaultImage);
				// The arena id tag lets the download callback find this ImageView later; only the
				// first picture of the arena's picture list is shown.
				holder2.topicImage.setTag(topicChildList.get(childPosition).getAid());
				mDownloader.imageDownload(topicChildList.get(childPosition).getApiclist().get(0).getPic(), holder2.topicImage, null, "/WonderShare/activitypic/", (Activity)context, new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String url, String view_tag, byte[] res) {
						// Looking the view up by tag, instead of capturing holder2, means a row
						// recycled for another arena, now with a different tag, does not get this
						// bitmap.
						ImageView pic = (ImageView)expandableListView.findViewWithTag(view_tag);
						if(pic!=null && bitmap!=null)
							pic.setImageBitmap(bitmap);
					}
				});
				holder2.topicText.setText(topicChildList.get(childPosition).getAdetails());
				break;

			default:
				break;
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int size = 0;
			switch (groupPosition) {
			case 0:
				size = userChildList.size();
				break;
			case 1:
				size = topicChildList.size();
				break;
			default:
				break;
			}
			return size;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			if (convertView == null) {
				holder = new GroupHolder();
			    convertView = inflater.inflate(R.layout.tab_find_group_item, null);
			    holder.groupTitle=(TextView)convertView.findViewById(R.id.find_group_text);
			    holder.groupArrow = (ImageView)convertView.findViewById(R.id.find_group_arrow);
			    holder.groupArrow.setVisibility(View.GONE);
			    
			    convertView.setTag(holder);
			}else {
				holder = (GroupHolder)convertView.getTag();
			}
			holder.groupTitle.setText(groupList.get(groupPosition));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions for both groups and children.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * 初始达人view
		 * @param layout
		 */
		private void initUserItem(LinearLayout layout, int groupPosition) {
			// Inflates one cell per user in entry groupPosition of userChildList and sizes it to
			// userItemSize.
			int count = userChildList.get(groupPosition).size();
			for(int i=0; i<count; i++) {
				View v = inflater.inflate(R.layout.tab_find_child_user_item, null);
				LinearLayout llItem = (LinearLayout)v.findViewById(R.id.find_child_user_layout);
				// Views inflated with a null parent may carry no layout params, so centred params
				// of the same size are created.
				if(llItem.getLayoutParams()!=null) {
					llItem.getLayoutParams().width = userItemSize;
					llItem.getLayoutParams().height = userItemSize;
				}else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(userItemSize, userItemSize);
					params.gravity = Gravity.CENTER;
					llItem.setLayoutParams(params);
				}
				// The tag read here is the UserInfoModel that setUserItem stores; the current user
				// switches the main tab to index 3, and anyone else opens their user center.
				llItem.getChildAt(0).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(v.getTag()!=null) {
							UserInfoModel model = (UserInfoModel)v.getTag();
							if(model.getWpUid().equals(Util.uid)){	//当前用户
								BroadcastUtils.sendChangeMainTabBroadcast(context, 3);//切到“我的”
							}else{
								UserCenterActivity.open(context, model.getWpUid(), model.getHead(), model.getNick());
							}
							
						}
					}
				});
				layout.addView(v);
			}
		}
		
		/**
		 * 设置达人头像、昵称
		 * @param layout
		 * @param groupPosition
		 */
		private void setUserItem(final LinearLayout layout, final int groupPosition) {
			// Binds cell i to user i of the list, resets the head to the default picture and tags
			// it with the user's uid so the download callback can find it.
			int count = layout.getChildCount();
			LinearLayout llItem;
			UserInfoModel model;
			for(int i=0; i<count; i++) {
				LinearLayout llChild = (LinearLayout)layout.getChildAt(i);
				llItem = (LinearLayout)llChild.getChildAt(0);
				model = userChildList.get(groupPosition).get(i);
				llItem.setTag(model);
				RoundImageView pic = (RoundImageView)llItem.getChildAt(0);
				pic.setImageBitmap(defaultHead);
				pic.setTag(model.getWpUid());
				mDownloader.imageDownload(model.getHead(), pic, null, "/WonderShare/userpic/", (Activity)context, new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String url, String view_tag, byte[] res) {
						RoundImageView iv = (RoundImageView)expandableListView.findViewWithTag(view_tag);
						if(iv!=null && bitmap!=null)
							iv.setImageBitmap(bitmap);
					}

				});
				TextView tvNick = (TextView)llItem.getChildAt(1);
				tvNick.setText(model.getNick());
			}
			
		}
	}
	
	//expandableListView
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {
		switch (groupPosition) {
		case 1:
			// Only arena rows open a detail screen by aid; user rows handle clicks on their own
			// cells.
			ArenaDetailActivity.open(getActivity(), topicChildList.get(childPosition).getAid());
			break;
		default:
			break;
		}
		// Returning false leaves the click unconsumed.
		return false;
	}
	
	//expandableListView
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Consuming every group click stops groups from collapsing.
		return true;
	}

	//expandableListView
	@Override
	public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
		// The header is inflated from the same layout as group rows, so find_group_text exists in
		// it.
		String groupData = (String)adapter.getGroup(firstVisibleGroupPos);
		TextView textView = (TextView) headerView.findViewById(R.id.find_group_text);
		textView.setText(groupData);
	}
	
	//expandableListView
	@Override
	public View getPinnedHeader() {
		View headerView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.tab_find_group_item, null);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return headerView;
	}

	@Override
	public void onFinish_Task(final BasicAnalytic obj) {
		// Replies arriving after the fragment is detached are ignored and are not counted.
		if(getActivity()==null)
			return;
		
		finishTaskCount++;
		
		// Code 200 marks success; failed replies still count toward completion but add no data.
		if (obj.getTaskNO()==52 && obj.getC()==200) {
			Analytic_Query query = (Analytic_Query) obj;
			userChildList.add(query.getList());
		}
		
		if (obj.getTaskNO()==36 && obj.getC()==200) {
			Analytic_Query query = (Analytic_Query) obj;
			// The whole reference is replaced, which the adapter sees because it reads the field
			// on each call.
			topicChildList = query.getList();
		}

		// Runs once every requested task has replied, whatever its outcome.
		if(finishTaskCount>=requestTaskCount){
			if(ivLoading.getVisibility() == View.VISIBLE)
			{
				anim_page_loading.stop();
				ivLoading.setVisibility(View.GONE);
			}
			
			adapter.notifyDataSetChanged();
			if(expandableListView.getVisibility() == View.GONE)
				expandableListView.setVisibility(View.VISIBLE);
			
			//请求失败
			if(userChildList.size()<=0 && topicChildList.size()<=0)
			{
				// The error image is shown only when both groups are empty and the reply that
				// completed the batch carried code 500; other empty outcomes show an empty list.
				if(obj.getC()==500)
				{
					// The panel's first child is the status image, switched to the
					// connection-error drawable.
					ImageView ivFail = (ImageView)rlNetStatus.getChildAt(0);
					ivFail.setImageResource(R.drawable.net_connect_error);
					rlNetStatus.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
}
