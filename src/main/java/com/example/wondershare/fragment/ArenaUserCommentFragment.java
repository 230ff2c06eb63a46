/*
 * Shows a paged list of comments for one activity entry, loading pages from the server and letting
 * the user add a local comment or open a commenter's user center. onCreateView reads the arguments
 * and builds the list, then requests the first page with an empty cursor. Each request hides the
 * footer and shows the loading row. The task callback then goes to setCommentContent plus
 * hasMoreData on success, or to setNetError on failure. The adapter's list is the shared state:
 * the load-more button takes its last item's aavcid as the cursor for the next page.
 */
package com.example.wondershare.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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

public class ArenaUserCommentFragment extends Fragment {

	private SharedPreferences spOtherInfo;
	private ActivityInfoModel activityInfoModel;
	private String attendid = "";
	private NoScrollListView comment_list;
	private LinearLayout ll_comment_loading;
	private AnimationDrawable anim_loading;
	/**
	 * Page size sent as "getcount" with every request, so each load asks the server for up to 5
	 * more comments.
	 */
	private int getcount = 5;
	private TextView tv_btn_top_line;
	private Button btn_load_more;
	private ImageDownloader mDownloader;
	private Bitmap defaultHead;
	private MyCommentAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.arena_user_comment_fragment, null);
		
		// The arguments must hold both "activityInfoModel" and "attendid", since the request reads
		// the model's aid and sends attendid unchanged.
		activityInfoModel = (ActivityInfoModel) getArguments().getSerializable("activityInfoModel");
		attendid = getArguments().getString("attendid");
		
		spOtherInfo = Utils.getInstance().getSharedPreferences(getActivity());
		mDownloader = new ImageDownloader();
		
		defaultHead = FileUtils.readBitmapByResource(getActivity(), R.drawable.ic_head_unknown);
		
		initCommentListView(view);
		
		return view;
	}
	
	private void initCommentListView(View view) {
		LinearLayout ll_content = (LinearLayout) view.findViewById(R.id.ll_arena_center_comment_fragment);
		// The content width is the phone width minus the value ScreenUtils.dip2px returns for 16.
		// That value is applied as a fixed width on the container.
		int contentWidth = (int)Utils.getInstance().getPhoneWidth(getActivity()) - ScreenUtils.dip2px(getActivity(), 8 + 8);
		ll_content.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		
		comment_list = (NoScrollListView) view.findViewById(R.id.arena_center_comment_list);
		
		adapter = new MyCommentAdapter(getActivity());
		comment_list.setAdapter(adapter);
		
		ll_comment_loading = (LinearLayout) view.findViewById(R.id.ll_loading_data);
		ImageView loading = (ImageView) ll_comment_loading.getChildAt(0);
		anim_loading = (AnimationDrawable) loading.getBackground();
		TextView textview = (TextView) ll_comment_loading.getChildAt(1);
		textview.setText("正在加载");
		
		tv_btn_top_line = (TextView) view.findViewById(R.id.tv_btn_top_line);
		
		btn_load_more = (Button) view.findViewById(R.id.btn_load_more);
		btn_load_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// the id of the last loaded comment is the paging cursor for the next page
				String aavcid = "";
				if(adapter.getCount() > 0) {
					aavcid = ((ActivityCommentModel) adapter.getItem(adapter.getCount() - 1)).getAavcid();
				}
				requestCommentList(aavcid);
			}
		});
		
		requestCommentList("");
	}
	
	private void requestCommentList(final String aavcid) {
		// An empty cursor marks the first page, so the list is hidden until rows arrive. On later
		// pages the loaded rows stay visible while the loading row shows below them.
		if(aavcid.equals("")) {
			comment_list.setVisibility(View.GONE);
		}
		ll_comment_loading.setVisibility(View.VISIBLE);
		tv_btn_top_line.setVisibility(View.GONE);
		btn_load_more.setVisibility(View.GONE);
		
		if(Utils.getInstance().isNetworkConnected(getActivity())) {
			anim_loading.start();
			
			JSONArray jsArr = new JSONArray();
			try {
				JSONObject jsObj = new JSONObject();
				// The request is a one-element JSON array. It is sent as the form string
				// json={"data":[{...}]}, and ino 46 is the task number the callback checks for.
				jsObj.put("ino", 46);
				jsObj.put("uid", com.example.wondershare.utils.Util.uid);
				jsObj.put("aid", activityInfoModel.getAid());
				jsObj.put("attendid", attendid);
				jsObj.put("aavcid", aavcid);
				jsObj.put("getcount", getcount);
				jsObj.put("isexamine", 1);
				jsObj.put("isvote", 0);
				jsArr.put(jsObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String json = jsArr.toString();
			
			TaskCore.getInstance(getActivity()).golfTask(new TaskListener() {
				
				@Override
				public void onFinish_Task(BasicAnalytic task) {
					// A null activity means the fragment is no longer attached, and the result is
					// dropped. Without this check, the getResources calls in the handlers below
					// would run on a detached fragment.
					if(getActivity() != null) {
						if(task.getC() == 200 || task.getC() == 205) {
							if(task.getTaskNO() == 46) {
								// Code 200 carries a page of comments, which is appended before
								// the footer is updated. Code 205 only updates the footer from
								// msg. Any other code leads to the network-error footer.
								if(task.getC() == 200) {
									ArrayList<ActivityCommentModel> comment_list = ((Analytic_Query)task).getList();
									setCommentContent(comment_list);
									hasMoreData(task.getMsg());
								} else if(task.getC() == 205) {
									hasMoreData(task.getMsg());
								} else {
									setNetError();
								}
							}
						} else {
							setNetError();
						}
					}
				}
			}, "json={\"data\":" + json + "}", spOtherInfo, "1", true);
			
		} else {
			setNetError();
		}
	}
	
	/**
	 * The server's msg decides the footer. "0" means no further pages; any other value leaves the
	 * load-more button enabled.
	 */
	private void hasMoreData(String msg) {
		anim_loading.stop();
		ll_comment_loading.setVisibility(View.GONE);
		btn_load_more.setVisibility(View.VISIBLE);
		if(msg.equals("0")) {
			tv_btn_top_line.setVisibility(View.GONE);
			// With no more pages, the button is hidden if comments exist. If the list is empty, it
			// stays as a disabled light-gray "暂无评论" label instead.
			if(adapter.getCount() > 0) {
				btn_load_more.setVisibility(View.GONE);
			} else {
				btn_load_more.setTextColor(getResources().getColor(R.color.lightgray));
				btn_load_more.setText("暂无评论");
				btn_load_more.setEnabled(false);
			}
		} else {
			tv_btn_top_line.setVisibility(View.VISIBLE);
			btn_load_more.setTextColor(getResources().getColor(R.color.darkgray));
			btn_load_more.setText("点击加载更多");
			btn_load_more.setEnabled(true);
		}
	}
	
	/**
	 * Rows are appended in server order, and nothing is removed or deduplicated. Loading the same
	 * cursor twice would therefore list those comments twice.
	 */
	private void setCommentContent(List<ActivityCommentModel> list) {
		if(comment_list.getVisibility() == View.GONE) {
			comment_list.setVisibility(View.VISIBLE);
		}
		
		adapter.appendDataList(list);
		adapter.notifyDataSetChanged();
	}
	
	private void setNetError() {
		ll_comment_loading.setVisibility(View.GONE);
		// The divider above the button shows only when the list is visible, meaning rows were
		// shown before this failure. The button text asks the user to retry. A click resends from
		// the current last item's aavcid, so a failed first page is simply requested again with an
		// empty cursor.
		if(comment_list.getVisibility() == View.GONE) {
			tv_btn_top_line.setVisibility(View.GONE);
		} else {
			tv_btn_top_line.setVisibility(View.VISIBLE);
		}
		btn_load_more.setVisibility(View.VISIBLE);
		btn_load_more.setTextColor(getResources().getColor(R.color.darkgray));
		btn_load_more.setText("网络连接异常，请稍后点击重试");
		btn_load_more.setEnabled(true);
	}
	
	private void showCommentListView() {
		ll_comment_loading.setVisibility(View.GONE);
		tv_btn_top_line.setVisibility(View.GONE);
		btn_load_more.setVisibility(View.GONE);
		comment_list.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Public entry for showing a comment the user just posted, built from the stored user info and
	 * appended to the end of the list. Its time of 0 makes the row read "刚刚". Because it becomes
	 * the last item, the load-more button reads its aavcid as the next cursor.
	 */
	public void refreshCommentList(String content) {
		// This hides the loading row, divider and load-more button, so the footer stays hidden
		// until the next request.
		showCommentListView();
		
		ActivityCommentModel commentModel = new ActivityCommentModel();
		UserInfoModel userInfo = SharePrefUtils.readUserInfo(getActivity());
		commentModel.setUpic(userInfo.getHead());
		commentModel.setUnickname(userInfo.getNick());
		commentModel.setAavctime(0);
		commentModel.setAavccontent(content);
		
		adapter.addCommentData(commentModel);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * This adapter owns the only list of comments. Positions in it are also used as tags on the
	 * row views to find the clicked comment.
	 */
	private class MyCommentAdapter extends BaseAdapter {
		
		private List<ActivityCommentModel> list;
		private Context context;
		
		public MyCommentAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<ActivityCommentModel>();
		}
		
		public void addCommentData(ActivityCommentModel commentModel) {
			list.add(commentModel);
		}
		
		public void appendDataList(List<ActivityCommentModel> inputList) {
			list.addAll(inputList);
		}
		
		public void clearData() {
			list.clear();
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
			// The row position is used as the id, since comments have no stable numeric key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder commentholder = null;
			if(convertView == null) {
				commentholder = new CommentHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.user_simple_list_item, null);
				commentholder.comment_head = (RoundImageView) convertView.findViewById(R.id.user_head);
				// The listeners are attached once, when a row is inflated. They read the position
				// from the tag_first tag at click time, so a recycled row opens the comment it
				// currently shows rather than the one it was created for.
				commentholder.comment_head.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int tag_first = (Integer) v.getTag(R.id.tag_first);
						enterUserCenter(list.get(tag_first));
					}
				});
				
				commentholder.comment_nick = (TextView) convertView.findViewById(R.id.user_nick);
				commentholder.comment_nick.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int tag_first = (Integer) v.getTag(R.id.tag_first);
						enterUserCenter(list.get(tag_first));
					}
				});
				
				commentholder.comment_time = (TextView) convertView.findViewById(R.id.user_time);
				commentholder.comment_content = (TextView) convertView.findViewById(R.id.user_content);
				
				convertView.setTag(commentholder);
			} else {
				commentholder = (CommentHolder) convertView.getTag();
			}
			
			// A recycled row is reset to the default head first, so it never keeps the previous
			// comment's avatar while the download runs.
			commentholder.comment_head.setImageBitmap(defaultHead);
			// The plain tag holds the comment id as a string and is separate from the tag_first
			// position tag. The download callback below looks up the head view by this string tag.
			commentholder.comment_head.setTag(String.valueOf(list.get(position).getId()));
			commentholder.comment_head.setTag(R.id.tag_first, position);
			mDownloader.imageDownload(list.get(position).getUpic(), commentholder.comment_head, null, "/WonderShare/userpic/", getActivity(), new OnImageDownload() {
				@Override
				public void onDownloadSucc(Bitmap bitmap, String img_url, String id, byte[] picByte) {
					// The view is found in the list by the id the downloader reports. If no row
					// carries that tag any more, the bitmap is dropped instead of being drawn on
					// an unrelated row. A null bitmap also leaves the default head in place.
					RoundImageView tag_head = (RoundImageView)comment_list.findViewWithTag(id);
					if(tag_head != null) {
						if(bitmap != null) {
							tag_head.setImageBitmap(bitmap);
						}
					}
				}
			});
			
			commentholder.comment_nick.setText(list.get(position).getUnickname());
			commentholder.comment_nick.setTag(R.id.tag_first, position);
			
			long aavctime = list.get(position).getAavctime();
			// A positive time is formatted by Utils.mills2SimpleTime. Zero, as set on comments
			// added through refreshCommentList, shows "刚刚".
			if(aavctime > 0l) {
				commentholder.comment_time.setText(Utils.mills2SimpleTime(aavctime));
			} else {
				commentholder.comment_time.setText("刚刚");
			}
			
			commentholder.comment_content.setText(list.get(position).getAavccontent());
			
			return convertView;
		}
		
	}
	
	private class CommentHolder {
		private RoundImageView comment_head;
		private TextView comment_nick;
		private TextView comment_time;
		private TextView comment_content;
	}
	
	private void enterUserCenter(ActivityCommentModel model) {
		// The commenter's uid, picture and nickname from the row's model are passed to
		// UserCenterActivity.open.
		UserCenterActivity.open(getActivity(), model.getUid(), model.getUpic(), model.getUnickname());
	}
}
