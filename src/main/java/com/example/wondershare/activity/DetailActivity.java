/*
 * Shows one post in full, with its author, text, picture or GIF, praise and step counts, share
 * button and a paged comment list with a box for writing new comments. The post arrives as a
 * serialized PostInfoModel in the Intent extra "model", which open() puts there. onCreate reads
 * that model before the init methods, because they all dereference it. setPostValues runs before
 * setListeners because it creates anim_plus_one and shareWindow, which the click handlers use.
 * Comment pages and new comments go through TaskCore as a "json={"data":[...]}" body; a successful
 * post triggers mHandler, which clears the adapter and reloads from the first page.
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
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.db.PostCollectFlagManager;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.model.CollectFlagModel;
import com.example.wondershare.model.PostCommentModel;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.NoScrollListView;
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
 * Holds the current post in model and keeps the adapter, loading area and load-more button in step
 * as comment pages arrive.
 */
public class DetailActivity extends Activity {
	/**
	 * Page size sent as "getcount" in every comment request; each load-more asks for the next page
	 * after the last loaded comid.
	 */
	private int getcount = 5;
	/**
	 * The what value that doPostComment sends to mHandler after a comment is accepted.
	 */
	private final int REFRESH_COMMENTLIST = 0x1;
	private PostInfoModel model;	//当前post的model
	private SharedPreferences spOtherInfo;
	
	/**
	 * Loaded once in onCreate and shared by the post header and every comment row as the
	 * placeholder until a head download succeeds.
	 */
	private Bitmap defaultHead = null;
	/**
	 * Background of the loading image; requestCommentList starts it when it sends a request and
	 * hasMoreData stops it.
	 */
	private AnimationDrawable anim_loading;
	private NoScrollListView comment_list;
	private MyCommentAdapter adapter;
	private LinearLayout ll_comment_loading;
	/**
	 * Spacer above the load-more button, shown when more comments exist or when an error leaves a
	 * visible list.
	 */
	private TextView tv_btn_top_line;
	private Button btn_load_more;
	
	private EditText commentContent;
	private Button commentSubmit;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;

	private ImageDownloader mDownloader;
	private LinearLayout ll_detail_user;
	private TextView tv_details;
	private FrameLayout fl_pic;
	private GifImageView giv_pic;
	private ImageView iv_gif_icon;
	private ImageView iv_loading_circle;
	private LinearLayout ll_praise;
	private ImageView iv_praise_icon;
	private TextView tv_praise_plus_one;
	private TextView tv_praise_count;
	private LinearLayout ll_step;
	private ImageView iv_step_icon;
	private TextView tv_step_plus_one;
	private TextView tv_step_count;
	private TextView tv_comment_count;
	private ImageButton ibtn_share;
	private RoundImageView riv_head;
	/**
	 * Created in setPostValues and replayed on the "+1" label by both the praise and step
	 * handlers.
	 */
	private Animation anim_plus_one;
	/**
	 * Created in setPostValues; the share handler gives it the current model before each showing.
	 */
	private SharePopupView shareWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_detail);
		// Registers with the application's activity list; goBack removes it again.
		MyApplication.getInstance().addActivity(this);
		// Must be set before the init calls below, since initViews and setPostValues read it
		// directly.
		model = (PostInfoModel) getIntent().getSerializableExtra("model");	//获取传递过来的post的model
		spOtherInfo = Utils.getInstance().getSharedPreferences(DetailActivity.this);
		mDownloader=new ImageDownloader();
		if(defaultHead==null)
			defaultHead = FileUtils.readBitmapByResource(this, R.drawable.ic_head_unknown);//读取默认头像图标，用于头像下载失败/未下载时的头像显示
		initTitleView();
		initViews();	//初始化界面中各View
		initCommentListView();//初始化评论界面
		initCommentView();//初始化输入评论界面
		// Must precede setListeners, because it creates the animation and share popup that those
		// listeners use.
		setPostValues();//设置post详情中的值
		setListeners();
	}
	
	private void initTitleView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title_text);
		tv_title.setText("详情");
		Button btn_back = (Button) findViewById(R.id.btn_title_goback);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	
	/** 静态函数：打开DetailActivity */
	public static void open(Context context, PostInfoModel model) {
		Intent intent = new Intent(context, DetailActivity.class);
		intent.putExtra("model", model);//将post的model传递给DetailActivity
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}

	/** 返回上层窗口 */
	private void goBack() {
		DetailActivity.this.finish();
		overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(this);
	}
	
	private void initViews() {
		ll_detail_user = (LinearLayout) findViewById(R.id.ll_detail_user);
		riv_head = (RoundImageView) findViewById(R.id.riv_head);
		TextView tv_nick = (TextView) findViewById(R.id.tv_nick);
		tv_nick.setText(model.getUnickname());
		giv_pic = (GifImageView) findViewById(R.id.giv_pic);
		tv_details = (TextView) findViewById(R.id.tv_details);
		fl_pic = (FrameLayout) findViewById(R.id.fl_pic);
		giv_pic = (GifImageView) findViewById(R.id.giv_pic);
		iv_loading_circle = (ImageView) findViewById(R.id.iv_loading_circle);
		iv_gif_icon = (ImageView) findViewById(R.id.iv_gif_icon);
		ll_praise = (LinearLayout) findViewById(R.id.ll_praise);
		iv_praise_icon = (ImageView) findViewById(R.id.iv_praise_icon);
		tv_praise_plus_one = (TextView) findViewById(R.id.tv_praise_plus_one);
		tv_praise_count = (TextView) findViewById(R.id.tv_praise_count);
		ll_step = (LinearLayout) findViewById(R.id.ll_step);
		iv_step_icon = (ImageView) findViewById(R.id.iv_step_icon);
		tv_step_plus_one = (TextView) findViewById(R.id.tv_step_plus_one);
		tv_step_count = (TextView) findViewById(R.id.tv_step_count);
		tv_comment_count = (TextView) findViewById(R.id.tv_comment_count);
		ibtn_share = (ImageButton) findViewById(R.id.ibtn_share);
	}
	
	/**
	 * Sets up the adapter, the loading area and the load-more button, then sends the first page
	 * request at once.
	 */
	private void initCommentListView() {
		comment_list = (NoScrollListView) findViewById(R.id.comment_list);
		adapter = new MyCommentAdapter(DetailActivity.this);
		comment_list.setAdapter(adapter);
		ll_comment_loading = (LinearLayout) findViewById(R.id.ll_loading_data);
		// Relies on the layout: the loading area's first child must be an ImageView whose
		// background is an AnimationDrawable, or these casts throw.
		ImageView iv_comment_loading = (ImageView) ll_comment_loading.getChildAt(0);
		anim_loading = (AnimationDrawable) iv_comment_loading.getBackground();
		tv_btn_top_line = (TextView) findViewById(R.id.tv_btn_top_line);
		btn_load_more = (Button) findViewById(R.id.btn_load_more);
		btn_load_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty startcomid means "first page". For example, with 5 comments loaded, the
				// comid of item 4 (the last) is sent, so the server continues after it.
				String startcomid = "";//加载更多时的参数
				if(adapter.getCount()>0)
					startcomid = ((PostCommentModel) adapter.getItem(adapter.getCount()-1)).getComid();//下次请求时需要根据上次评论的comid作为参数，以提示加载更多的起始位置
				requestCommentList(startcomid);
			}
		});
		requestCommentList("");//请求更多评论
	}
	
	private void initCommentView() {
		commentContent = (EditText) findViewById(R.id.et_comment_content);
		commentSubmit = (Button) findViewById(R.id.btn_comment_submit);
		commentSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.getInstance().hideSoftInputMethod(DetailActivity.this, commentContent);//隐藏软键盘
				// An empty Util.uid is the guest state; the login screen opens instead of posting.
				if(Util.uid.equals("")){//游客状态下，提示用户登陆	
					LoginActivity.open(DetailActivity.this);
				}else{
					// Checks run in order: empty after trimming, then characters rejected by
					// Utils.isContainedOtherChar, then network availability; doPostComment runs
					// only when all three pass.
					String strComment = commentContent.getText().toString().trim();//获取用户填写的comment内容
					if(strComment.length()<=0){//comment为空，提示用户填写评论
						Toast.makeText(DetailActivity.this, "请填写吐槽内容！", Toast.LENGTH_SHORT).show();
					}else if(Utils.isContainedOtherChar(strComment)){//comment中含有非法字符，提示用户删除
						Toast.makeText(DetailActivity.this, "您输入的内容包含非法字符，请修改！", Toast.LENGTH_SHORT).show();
					}else{
						if(!Utils.getInstance().isNetworkConnected(DetailActivity.this))//检测网络是否可用，若不可用给出提示
							Toast.makeText(DetailActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
						else
							doPostComment();//评论发送到服务器
					}
				}
			}
		});
		// Not cancelable, so the user waits until doPostComment's callback dismisses it.
		progressDialog = new ProgressDialog(DetailActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在吐槽...");
		// Confirmation dialog: "yes" clears the input box and "no" only dismisses it.
		alertDialog = new AlertDialog.Builder(DetailActivity.this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle("提示").setMessage("退出吐槽？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						commentContent.setText("");
						alertDialog.dismiss();
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				}).create();
	}
	
	/** 发送评论到服务器 */
	private void doPostComment() {
		progressDialog.show();	//显示“吐槽中”的弹窗
		JSONArray jArray = new JSONArray();
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("ino", 0x7);
			if(Util.isRandomUser)
				jObject.put("uid", "");
			else
				jObject.put("uid", Util.uid);
			jObject.put("pid", model.getPid());//当前吐槽所属的pid
			jObject.put("content", commentContent.getText().toString());//吐槽的内容
			jObject.put("pcomid", "");//无父comid，则传空
			jArray.put(jObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = jArray.toString();
		TaskCore.getInstance(DetailActivity.this).golfTask(new TaskListener() {
			@Override
			public void onFinish_Task(BasicAnalytic analytic) {
				// The dialog is dismissed first, whatever the result.
				if(progressDialog!=null&&progressDialog.isShowing())//隐藏“吐槽中”的弹窗
					progressDialog.dismiss();
				// Success requires code 200 and task number 0x7. With code 200 and any other task
				// number, nothing happens. Every non-200 code shows the failure toast.
				if(analytic.getC()==200){	//200代表回复吐槽成功
					if(analytic.getTaskNO()==0x7){
						Toast.makeText(DetailActivity.this, "吐槽成功", Toast.LENGTH_SHORT).show();
						Analytic_Query newAQ = (Analytic_Query) analytic;
						// The response obj carries the new comment total, which replaces the count
						// label.
						tv_comment_count.setText(newAQ.getObj().toString());
						// Sent through mHandler so the reload and broadcasts run from the message
						// queue instead of inside this callback.
						mHandler.sendEmptyMessage(REFRESH_COMMENTLIST);	//重新刷新吐槽列表
						commentContent.setText("");//清空吐槽内容
					}
				}else{
					Toast.makeText(DetailActivity.this, "吐槽失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, "json={\"data\":" + jsonStr + "}", spOtherInfo, "1", true);
	}
	
	/** 发送刷新帖子列表广播，并重新加载吐槽列表 */ 
	private Handler mHandler = new Handler()
	{
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COMMENTLIST:
				// Tells other screens to refresh this post's item and both "refresh_mine" lists
				// ("0" and "1").
				BroadcastUtils.sendRefreshBroadcast(DetailActivity.this, "refresh_heal_item", model.getPid());
				BroadcastUtils.sendRefreshBroadcast(DetailActivity.this, "refresh_mine", "0");
				BroadcastUtils.sendRefreshBroadcast(DetailActivity.this, "refresh_mine", "1");
				// Clearing before the first-page request keeps the fresh page from being appended
				// after the old rows.
				adapter.clearData();
				requestCommentList("");//重新请求加载更多评论
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * View holder cached in each row's tag, so recycled rows skip findViewById.
	 */
	private class CommentHolder{
		private RoundImageView comment_head;	//头像
		private TextView comment_nick;	//昵称
		private TextView comment_time;	//时间
		private TextView comment_content;	//内容
	}
	
	/**
	 * Comment rows are kept in arrival order; the list only grows by appending and only empties
	 * through clearData.
	 */
	private class MyCommentAdapter extends BaseAdapter {
		private Context context;
		private List<PostCommentModel> list;
		
		public MyCommentAdapter(Context context) {
			super();
			this.context=context;
			this.list = new ArrayList<PostCommentModel>();
		}
		
		/**
		 * Appends at the end without removing duplicates; the caller must call
		 * notifyDataSetChanged, as setCommentContent does.
		 */
		public void appendDataList(List<PostCommentModel> frontAdd) {
			list.addAll(frontAdd);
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
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CommentHolder holder;
			if(convertView==null)
			{
				holder=new CommentHolder();
				convertView=LayoutInflater.from(context).inflate(R.layout.user_simple_list_item, null);
				holder.comment_head=(RoundImageView) convertView.findViewById(R.id.user_head);
				holder.comment_nick=(TextView) convertView.findViewById(R.id.user_nick);
				holder.comment_time=(TextView) convertView.findViewById(R.id.user_time);
				holder.comment_content=(TextView) convertView.findViewById(R.id.user_content);
				convertView.setTag(holder);
			}else{
				holder=(CommentHolder) convertView.getTag();
			}
			// Resetting to the default head first stops a recycled row from showing the previous
			// commenter's picture while the new one downloads.
			holder.comment_head.setImageBitmap(defaultHead);//改成默认头像
			// The comid tag lets the callback find the row. It looks up the head by the tag it
			// receives, so a bitmap lands only on a row still tagged with that comid. If no row is
			// found or the bitmap is null, the default stays.
			holder.comment_head.setTag(list.get(position).getComid());
			mDownloader.imageDownload(list.get(position).getUpic(), holder.comment_head, null,"/WonderShare/userpic/", DetailActivity.this, new OnImageDownload() {
				@Override
				public void onDownloadSucc(Bitmap bm, String Url, String tag, byte[] gifData) {
					RoundImageView head = (RoundImageView) comment_list.findViewWithTag(tag);
					if(head!=null&&bm!=null)
						head.setImageBitmap(bm);
				}
			});
			// position is final and captured, so both head and nickname open the user center of
			// the comment this row was last bound to.
			holder.comment_head.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					enterUserCenter(list.get(position));
				}
			});
			holder.comment_nick.setText(list.get(position).getUnickname());
			holder.comment_nick.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					enterUserCenter(list.get(position));
				}
			});
			// ctime is turned into display text by Utils.mills2SimpleTime.
			holder.comment_time.setText(Utils.mills2SimpleTime(list.get(position).getCtime()));
			holder.comment_content.setText(list.get(position).getCcontent());
			return convertView;
		}
	}
	
	/** 打开评论者的用户中心 */
	private void enterUserCenter(PostCommentModel model) {
		UserCenterActivity.open(this, model.getUid(), model.getUpic(), model.getUnickname());
	}
	
	/** 处理按下返回键时的消失动画 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shared by the first load, load-more, retry and post-comment reload; an empty startcomid
	 * marks a first-page request.
	 */
	private void requestCommentList(String startcomid) {
		// Only a first-page request hides the list, so load-more keeps the rows already shown
		// visible while the next page loads.
		if(comment_list.getVisibility()!=View.GONE&&startcomid.equals(""))
			comment_list.setVisibility(View.GONE);//若是第一次请求评论，则在结果返回前先隐藏评论列表
		ll_comment_loading.setVisibility(View.VISIBLE);//显示正在加载状态的界面
		tv_btn_top_line.setVisibility(View.GONE);//隐藏评论列表底部的空白栏
		btn_load_more.setVisibility(View.GONE);//隐藏评论列表最底部的加载更多按钮
        // When offline, no request is sent and the animation is not started; setNetError turns the
        // button into a retry button.
        if(Utils.getInstance().isNetworkConnected(DetailActivity.this)){
        	anim_loading.start();	//开始加载动画
        	JSONArray jArray = new JSONArray();
        	JSONObject jObject = new JSONObject();
    		try {
    			jObject.put("ino", 0x8);
    			jObject.put("uid", Util.uid);
    			jObject.put("pid", model.getPid());//请求当前post所对应的comment列表
    			jObject.put("comid", startcomid);//加载更多时的参数
    			jObject.put("getcount", getcount);//每次加载5条新的comment
    			jObject.put("isexamine", 1);
    			jArray.put(jObject);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		final String jsonStr = jArray.toString();
			TaskCore.getInstance(DetailActivity.this).golfTask(new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic analytic) {
					// Codes 200 and 205 count as success, but only when the task number is 0x8.
					// Code 200 carries a page of comments and a total. Code 205 only updates the
					// button state from msg. Any other code shows the network error.
					if(analytic.getC()==200||analytic.getC()==205){
						if(analytic.getTaskNO()==0x8){
							if(analytic.getC()==200){//200代表当前加载的评论成功
								Analytic_Query newAQ = (Analytic_Query) analytic;
								// Unchecked cast of the parsed list. Rows are appended to what is
								// already loaded, and the label takes the total from obj.
								List<PostCommentModel> list = (List<PostCommentModel>)newAQ.getList();
								setCommentContent(list);
								tv_comment_count.setText(newAQ.getObj().toString());
								// msg carries the more-data flag that hasMoreData reads.
								hasMoreData(analytic.getMsg());
							}else if(analytic.getC()==205){
								hasMoreData(analytic.getMsg());
							}else{
								setNetError();
							}
						}
			        }else{
	        			setNetError();
	        		}
				}
			}, "json={\"data\":" + jsonStr + "}", spOtherInfo, "1",true);
        }else{
			setNetError();
        }
	}
	
	/** 根据网络请求的结果（是否有更多评论），进行相应的UI变化 */
	private void hasMoreData(String hasMore) {
		anim_loading.stop();//评论加载成功，应停止加载动画
		ll_comment_loading.setVisibility(View.GONE);//隐藏正在加载状态的界面
		// Made visible first; the "0" branch below may hide it again.
		btn_load_more.setVisibility(View.VISIBLE);//显示评论列表最底部的加载更多按钮
		if(hasMore.equals("0")){//无更多的评论
			tv_btn_top_line.setVisibility(View.GONE);//隐藏评论列表底部的空白栏
			if(adapter.getCount()>0){//若之前已加载过评论
				btn_load_more.setVisibility(View.GONE);//隐藏评论列表最底部的加载更多按钮
			}else{//若目前为第一次加载评论，且无任何结果返回
				btn_load_more.setText("目前没有任何吐槽");//评论列表最底部的加载更多按钮变为“目前没有任何吐槽”
				btn_load_more.setEnabled(false);
			}
		}else{//有更多的评论
			tv_btn_top_line.setVisibility(View.VISIBLE);//显示评论列表底部的空白栏
			btn_load_more.setText("点击加载更多");
			btn_load_more.setEnabled(true);
		}
	}
	
	/**
	 * Turns the load-more button into an enabled retry button. Clicking it reruns the load-more
	 * listener, which sends the last comid, or "" when nothing is loaded yet.
	 */
	private void setNetError() {
		ll_comment_loading.setVisibility(View.GONE);//隐藏正在加载状态的界面
		// The spacer follows the list: hidden when a first-page request has hidden the list, shown
		// otherwise.
		if(comment_list.getVisibility()==View.GONE)
			tv_btn_top_line.setVisibility(View.GONE);//隐藏评论列表底部的空白栏
		else
			tv_btn_top_line.setVisibility(View.VISIBLE);//显示评论列表底部的空白栏
		btn_load_more.setVisibility(View.VISIBLE);//显示评论列表最底部的加载更多按钮
		btn_load_more.setText("网络连接出错，请稍后点击重试");//评论列表最底部的加载更多按钮变为网络出错提示
		btn_load_more.setEnabled(true);
	}
	
	/** 设置获取的comment列表中的值 */
	private void setCommentContent(List<PostCommentModel> list) {
		if(comment_list.getVisibility()==View.GONE)
			comment_list.setVisibility(View.VISIBLE);
    	adapter.appendDataList(list);
    	adapter.notifyDataSetChanged();
	}
	
	/** 根据评论列表中各item高度的总和，设置评论列表的总高度 */
	@SuppressWarnings("unused")
	private void setCommentListHeight() {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, comment_list);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = comment_list.getLayoutParams();
		params.height = totalHeight+ (comment_list.getDividerHeight() * (adapter.getCount() - 1));
		comment_list.setLayoutParams(params);
	}
	
	/**
	 * Wires the author header, picture, praise, step and share actions; it must run after
	 * setPostValues has created anim_plus_one and shareWindow.
	 */
	private void setListeners() {
		ll_detail_user.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserCenterActivity.open(DetailActivity.this, DetailActivity.this.model.getUid(),
						DetailActivity.this.model.getUpic(),
						DetailActivity.this.model.getUnickname());
			}
		});
		
		giv_pic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a GIF, taps toggle playback. Stopping resets to frame position 1 and shows
				// the GIF badge; starting hides the badge.
				if(model.getPictype().equals("gif"))
				{
					// Before the download finishes the drawable is still the gray placeholder, so
					// the instanceof check makes those taps do nothing.
					if(giv_pic.getDrawable() instanceof GifDrawable){
						if(((GifDrawable)giv_pic.getDrawable()).isRunning())
				    	{
							((GifDrawable)giv_pic.getDrawable()).reset(); 
							((GifDrawable)giv_pic.getDrawable()).stop(); 
							((GifDrawable)giv_pic.getDrawable()).seekTo(1);  
					    	iv_gif_icon.setVisibility(View.VISIBLE);
				    	}
				    	else
				    	{
				    		((GifDrawable)giv_pic.getDrawable()).start();
				    		iv_gif_icon.setVisibility(View.INVISIBLE);
				    	}
					}
				}
				else{
					// Below 2 opens the full picture in ImageActivity. Types 2 and 3 log different
					// analytics events and both open getUpicmd5 in the browser. Any other type of
					// 2 or more does nothing.
					int pType = model.getPtype();//重新获取当前的post类型
					if (pType >= 2) {// 若不是普通帖，则根据postinfo中的链接地址进行跳转
						if (pType == 2) {
							MobclickAgent.onEvent(getApplicationContext(), "app_in_flow_click");
							Utils.getInstance().loadWebFromBrowser(model.getUpicmd5(), DetailActivity.this);
						}
						if (pType == 3) {
							MobclickAgent.onEvent(getApplicationContext(), "promotion_in_flow_click");
							Utils.getInstance().loadWebFromBrowser(model.getUpicmd5(), DetailActivity.this);
						}
					} else
						ImageActivity.open(DetailActivity.this, model.getPic());
				}
			}
		});
		
		ll_praise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				    if(Util.uid.equals("")){//游客状态下，提示用户登陆
				    	LoginActivity.open(DetailActivity.this);
				    }else{
				    	// Looked up by uid and pid: -1 means no vote recorded. 2 gives the
				    	// "already praised" tip, and any other value the "already stepped" tip, so
				    	// one vote per user and post is allowed.
				    	int flag = PostCollectFlagManager.getInstance(DetailActivity.this).getPostCollectFlag(Util.uid, model.getPid());
				    	String tips = "您已经踩过！";
				    	if(flag==2)
							 tips = "您已经顶过！";
				    	if(flag!=-1)//向PostCollectFlag数据库发送查询请求，若发现已经进行过赞/踩操作，则提示用户
				    		Toast.makeText(DetailActivity.this, tips, Toast.LENGTH_SHORT).show();
						else{//若没进行过赞/踩操作，则允许联系服务器
							if(!Utils.getInstance().isNetworkConnected(DetailActivity.this))//检测网络是否可用，若不可用给出提示
								Toast.makeText(DetailActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
							else{
								// Records flag 2 locally, writes praise count+1 into the post
								// table, then updates the icon, label and model.
								CollectFlagModel cModel = new CollectFlagModel();
								cModel.setFlag(2);
								cModel.setPcid(model.getPid());
								cModel.setUid(Util.uid);
								PostCollectFlagManager.getInstance(DetailActivity.this).savePostCollectFlag(cModel);
								PostInfoManager.getInstance(DetailActivity.this).updatePostInfo_PraiseStep(model.getPid(),2, model.getPraisecount()+1);//将点赞标记保存进PostInfo数据库
								iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);	//改为点击过后的状态
								int praiseNum = model.getPraisecount()+1;
								tv_praise_count.setText(""+praiseNum);
								// The model is updated too, so the share popup and later lookups
								// see the new count and flag.
								model.setPraisecount(praiseNum);
								model.setFlag(2);
								tv_praise_count.setTextColor(Color.rgb(208, 107, 17));
								tv_praise_plus_one.setText("+1");
								tv_praise_plus_one.startAnimation(anim_plus_one);	//开始做+1动画
								// After one second the "+1" label is replaced by a tab so it no
								// longer shows.
								new Handler().postDelayed(new Runnable() {
				                    public void run () {
				                    	tv_praise_plus_one.setText("\t");
				                    }
				                }, 1000);
								try {
									// Sends the praise with type 2; a JSONException is only
									// printed.
									Utils.getInstance().postCollectTask(model.getPid(), DetailActivity.this, 2);//向服务器发送赞记录
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								MobclickAgent.onEvent(getApplicationContext(), "ding");
								// Tells the list screens to refresh this post and "refresh_mine"
								// list "0".
								BroadcastUtils.sendRefreshBroadcast(DetailActivity.this, "refresh_heal_item",model.getPid());
								BroadcastUtils.sendRefreshBroadcast(DetailActivity.this, "refresh_mine", "0");
							}
						}
				    }
			}
		});
		
		// Mirrors the praise handler with flag 3, the step count, the bury icons and the "cai"
		// event.
		ll_step.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				    if(Util.uid.equals("")){//游客状态下，提示用户登陆
				    	LoginActivity.open(DetailActivity.this);
				    }else{
				    	int flag = PostCollectFlagManager.getInstance(DetailActivity.this).getPostCollectFlag(Util.uid, model.getPid());
				    	String tips = "您已经踩过！";
				    	if(flag==2)
							 tips = "您已经顶过！";
				    	if(flag!=-1)//向PostCollectFlag数据库发送查询请求，若发现已经进行过赞/踩操作，则提示用户
				    		Toast.makeText(DetailActivity.this, tips, Toast.LENGTH_SHORT).show();
						else{//若没进行过赞/踩操作，则允许联系服务器
							if(!Utils.getInstance().isNetworkConnected(DetailActivity.this))//检测网络是否可用，若不可用给出提示
								Toast.makeText(DetailActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
							else{
								CollectFlagModel cModel = new CollectFlagModel();
								cModel.setFlag(3);
								cModel.setPcid(model.getPid());
								cModel.setUid(Util.uid);
								PostCollectFlagManager.getInstance(DetailActivity.this).savePostCollectFlag(cModel);
								PostInfoManager.getInstance(DetailActivity.this).updatePostInfo_PraiseStep(model.getPid(),3, model.getStepcount()+1);//将踩标记保存进PostInfo数据库
								iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
								int stepNum = model.getStepcount()+1;
								tv_step_count.setText(""+stepNum);
								model.setStepcount(stepNum);
								model.setFlag(3);
								tv_step_count.setTextColor(Color.rgb(208, 107, 17));
								tv_step_plus_one.setText("+1");
								tv_step_plus_one.startAnimation(anim_plus_one);	//开始做+1动画
								new Handler().postDelayed(new Runnable() {
				                    public void run () {
				                    	tv_step_plus_one.setText("\t");
				                    }
				                }, 1000);
								try {
									Utils.getInstance().postCollectTask(model.getPid(), DetailActivity.this, 3);//向服务器发送踩记录
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								MobclickAgent.onEvent(getApplicationContext(), "cai");
								BroadcastUtils.sendRefreshBroadcast(DetailActivity.this, "refresh_heal_item",model.getPid());
								BroadcastUtils.sendRefreshBroadcast(DetailActivity.this, "refresh_mine", "0");
							}
						}
				    }
			}
		});
		
		// Guests go to login and offline users get a toast. Otherwise the share popup is anchored
		// to the root layout ll_content_detail with the current model.
		ibtn_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Util.uid.equals("")) {// 游客状态下，提示用户登陆
					LoginActivity.open(DetailActivity.this);
				} else {
					if (!Utils.getInstance().isNetworkConnected(
							DetailActivity.this))// 检测网络是否可用，若不可用给出提示
						Toast.makeText(DetailActivity.this,
								getResources().getString(R.string.net_disabled),
								Toast.LENGTH_SHORT).show();
					else {
						shareWindow.setInfoModel(model);
						Utils.getInstance().showPopupWindow(DetailActivity.this, shareWindow,
								DetailActivity.this.findViewById(R.id.ll_content_detail));
					}
				}
			}
		});
	}
	
	/** 设置post详情中的各内容 */
	private void setPostValues() {
		riv_head.setImageBitmap(defaultHead);
		mDownloader.imageDownload(model.getUpic(), riv_head, null,"/WonderShare/userpic/", DetailActivity.this, new OnImageDownload() {
			@Override
			public void onDownloadSucc(Bitmap bt, String url, String tag, byte[] gifData) {
				if(bt!=null){
					riv_head.setImageBitmap(bt);
				}
			}
		});
		
		String details = model.getPdetails();
		tv_details.setText(details);
		tv_details.setVisibility(View.VISIBLE);
		// Empty details hide the text view entirely.
		if(details.equals(""))
		{
			tv_details.setVisibility(View.GONE);
		}
		
		// The picture frame stays hidden unless the URL is non-null, not the literal string "null"
		// and not empty.
		fl_pic.setVisibility(View.GONE);
		String picUrl = model.getPic();
		if(picUrl!=null&&!picUrl.equals("null")&&!picUrl.equals("")){
			fl_pic.setVisibility(View.VISIBLE);
			giv_pic.setImageResource(R.drawable.bg_default_gray);	//改为灰色的背景图片再下载
			iv_loading_circle.setVisibility(View.GONE);
			if(model.getPictype().equals("gif")) iv_gif_icon.setVisibility(View.VISIBLE);
			else iv_gif_icon.setVisibility(View.GONE);
			mDownloader.imageDownload(model.getPic(), giv_pic, null,"/WonderShare/postpic/", DetailActivity.this, new OnImageDownload() {
				@Override
				public void onDownloadSucc(Bitmap bm, String filename, String tag, byte[] gifData) {
					// A null bitmap together with an empty filename shows the loading circle
					// instead of an image.
					if(bm==null&&filename.equals(""))
						iv_loading_circle.setVisibility(View.VISIBLE);
					else{
						// A GIF is built from the downloaded bytes when present, otherwise from
						// the cached file path. It is then stopped at position 1, so it shows a
						// still frame until tapped.
						if(model.getPictype().equals("gif")&&model.getPic()!=null){
							try {
								if (gifData != null) {
									giv_pic.setImageDrawable(new GifDrawable(gifData));
								} else {
									giv_pic.setImageDrawable(new GifDrawable(filename));
								}
								((GifDrawable)giv_pic.getDrawable()).stop();  ((GifDrawable)giv_pic.getDrawable()).seekTo(1);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else if(bm!=null)giv_pic.setImageBitmap(bm);
	                    iv_loading_circle.setVisibility(View.GONE);
	               }
				}
			});
			// Sizes the image view from the post's picture width and height.
			Utils.getInstance().setWidgetHeight(model.getPicwidth(), model.getPicheight(), giv_pic, DetailActivity.this);//动态设置imageview高度
		}
		
		// Counts and icons are set to the default gray state first, and then the flag below may
		// switch one side to pressed.
		tv_praise_count.setText(""+model.getPraisecount());
		tv_praise_count.setTextColor(Color.rgb(186, 186, 186));
		iv_praise_icon.setImageResource(R.drawable.ic_digg_normal);
		
		tv_step_count.setText(""+model.getStepcount());
		tv_step_count.setTextColor(Color.rgb(186, 186, 186));
		iv_step_icon.setImageResource(R.drawable.ic_bury_normal);
		
		int flag = model.getFlag();
		// A flag of 0 for a logged-in user is checked against the local vote table. The result,
		// possibly -1, is written back into the model.
		if(flag==0&&!Util.uid.equals("")){//若model中无赞踩标记，则到PostCollectFlag数据库中再查一次
			flag = PostCollectFlagManager.getInstance(DetailActivity.this).getPostCollectFlag(Util.uid, model.getPid());
			model.setFlag(flag);//将查到的赞踩标记保存进model
		}
		if(flag==2){
			iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
			tv_praise_count.setTextColor(Color.rgb(208, 107, 17));
		}else if(flag==3){
			iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
			tv_step_count.setTextColor(Color.rgb(208, 107, 17));
		}
		
		// Created here rather than in initViews, and setListeners' handlers depend on both objects
		// existing.
		anim_plus_one = AnimationUtils.loadAnimation(DetailActivity.this, R.anim.plus_one_anim);
		shareWindow = new SharePopupView(DetailActivity.this);
		
		// Shows 0 until a successful comment response or post replaces it with the server total.
		tv_comment_count.setText("0");//最初加载评论列表时上方的评论总数计数栏先显示0
	}
}
