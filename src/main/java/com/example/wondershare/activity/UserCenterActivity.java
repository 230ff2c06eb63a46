/*
 * Shows one user's profile page: a sticky header with avatar, nickname and gender icon sits above
 * a row of five tabs, and each tab's page is a fragment in a pager that does not swipe. onCreate
 * reads uid, upic and unickname from the intent and builds the views in a fixed order: title,
 * header, tabs, then the pager, because the list height and the fragment arguments need the header
 * and tab sizes. It then requests the counts shown on the tabs and, for anyone other than the
 * signed-in user, their profile. Tab taps and page changes both pass through setTabSelection,
 * which keeps currentSelection and the highlighted tab in step. A receiver registered in onStart
 * refreshes the counts and one page when a refresh broadcast arrives.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.fragment.UserCenterArenaFragment;
import com.example.wondershare.fragment.UserCenterBaseFragment;
import com.example.wondershare.fragment.UserCenterCommentFragment;
import com.example.wondershare.fragment.UserCenterPublishFragment;
import com.example.wondershare.fragment.UserCenterVomitFragment;
import com.example.wondershare.fragment.UserCenterVoteFragment;
import com.example.wondershare.model.UserAttendCountModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.LoadOnePagerAdapter;
import com.example.wondershare.view.NoScrollViewPager;
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.StickyLayout;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends FragmentActivity implements StickyLayout.OnGiveUpTouchEventListener{
	private StickyLayout stickyLayout;
	private ImageDownloader mDownloader;
	private RoundImageView riv_user_head;
	private ImageView iv_user_gender;
	private LinearLayout sticky_header,ll_user_tab;
	private TextView tv_user_nick;
	private NoScrollViewPager viewPager;
	private LoadOnePagerAdapter pagerAdapter;
	/**
	 * Starts at -1 so that the first setTabSelection(0) differs from it and paints tab 0.
	 * giveUpTouchEvent also uses it as an index into pagerItemList.
	 */
	private int  currentSelection=-1;
	/**
	 * Pages are kept in tab order (publish, vomit, arena, vote, comment), so index n is both tab n
	 * and the number carried by the refresh broadcast.
	 */
	private List<Fragment> pagerItemList=new ArrayList<Fragment>();
	private SharedPreferences spOtherInfo;
	private MyRefreshReceiver refreshReceiver;
	private String uid="",upic="",unickname="";
	private int list_content_height=0;
	private Bundle bundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_center);
		mDownloader=new ImageDownloader();
		spOtherInfo=Utils.getInstance().getSharedPreferences(this);
		Intent intent=this.getIntent();
		// These extras replace the empty-string defaults. open() only starts this screen when all
		// three are non-empty.
		uid=intent.getStringExtra("uid");
		upic=intent.getStringExtra("upic");
		unickname=intent.getStringExtra("unickname");
		
		initTitleView();
		initHeadView();
		initTabView();
		int scrollHeight=ScreenUtils.dip2px(this, 50);	//滑动距离
		int phoneHeight=(int)Utils.getInstance().getPhoneHeight(this);
		int space=ScreenUtils.dip2px(this, 10);
		// Space left for a page's list: the screen height minus the 50dp scroll distance, the
		// header and tab heights, and four 10dp gaps. For example, if dip2px gives 100 and 20
		// pixels, a 1280px screen with a 200px header and a 100px tab row leaves
		// 1280-100-200-100-80 = 800px. It needs initHeadView and initTabView to have run first.
		list_content_height=phoneHeight-scrollHeight-sticky_header.getLayoutParams().height-
				ll_user_tab.getLayoutParams().height-space*4;
		// One Bundle serves as the arguments of all five fragments, so it has to be filled before
		// initViewPager.
		bundle = new Bundle();
		bundle.putString("uid", uid);
		bundle.putString("upic", upic);
		bundle.putString("unickname", unickname);
		bundle.putInt("listContentHeight", list_content_height);
		bundle.putBoolean("isFromMain", false);
		initViewPager();
		
		// The signed-in user's gender comes from stored preferences. Anyone else's needs request
		// 10, whose callback sets the icon.
		if(uid.equals(Util.uid)){
			UserInfoModel info=SharePrefUtils.readUserInfo(this);
			setUserGender(info.getGender());
		}else{
			//查询操作
			requestDataByINO(10);
		}
		//问答，投票等各种数量
		getUserCount();
	}
	
	/**
	 * Sends request 33 for this uid only when the network is connected; otherwise the tab counts
	 * keep their layout values. On a 200 reply the result object is read as a UserAttendCountModel
	 * and written into the tabs.
	 */
	private void getUserCount(){
		if(Utils.getInstance().isNetworkConnected(UserCenterActivity.this)){
		JSONArray requestArray = new JSONArray();	
		try {
			JSONObject requestObject = new JSONObject();
			requestObject.put("ino", 33);
			requestObject.put("uid", uid);
			requestArray.put(requestObject);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// The array is only empty when the JSONException above was thrown before the put.
		if (requestArray.length() > 0) {
			/* 如果有直接请求返回 */
			String requestJson = requestArray.toString();
			// The body wraps the array under a data key, giving text such as
			// json={"data":[{"ino":33,"uid":"..."}]}.
			TaskCore.getInstance(UserCenterActivity.this).golfTask(new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic task) {
					if(task.getTaskNO()==33&&task.getC()==200){
						Analytic_Query qe = (Analytic_Query) task;
						UserAttendCountModel model=(UserAttendCountModel)qe.getObj();
						setCountTextViews(model);
					}
				}
			}, "json={\"data\":" + requestJson + "}", spOtherInfo, "1", true);
		}
	}
	}
	

	/**初始化标题布局*/
	private void initTitleView(){
		TextView title=(TextView) findViewById(R.id.tv_title_text);
		title.setText(unickname);
		Button btn_goback=(Button) findViewById(R.id.btn_title_goback);
		btn_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	/**初始化头布局*/
	private void initHeadView(){
		stickyLayout=(StickyLayout) findViewById(R.id.sticky_layout);
		stickyLayout.setOnGiveUpTouchEventListener(this);
		sticky_header=(LinearLayout) findViewById(R.id.sticky_header);
		riv_user_head=(RoundImageView) findViewById(R.id.riv_user_head);
		// Loads the avatar asynchronously. The view keeps its layout image unless a non-null
		// bitmap arrives.
		mDownloader.imageDownload(upic, riv_user_head, null, "/WonderShare/userpic/",this, new OnImageDownload() {
			
			@Override
			public void onDownloadSucc(Bitmap bitmap, String url, String imgName, byte[] imgByte) {
				if(bitmap!=null){
					riv_user_head.setImageBitmap(bitmap);
				}
			}
		});
		iv_user_gender=(ImageView) findViewById(R.id.iv_user_gender);
	}
	
	private void initTabView(){
		ll_user_tab=(LinearLayout) findViewById(R.id.ll_user_center_tab);
		// Tab items sit at even child indexes and odd children are skipped. Child i gets tag i/2,
		// so children 0, 2, 4, 6 and 8 map to pages 0 to 4.
		for(int i=0;i<ll_user_tab.getChildCount();i+=2){
			ll_user_tab.getChildAt(i).setTag(i/2);
			ll_user_tab.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Switches pages without animation. The pager's onPageSelected then moves the
					// highlight.
					viewPager.setCurrentItem(Integer.parseInt(v.getTag().toString()),false);
				}
			});
		}
	}
	
	private void initViewPager(){
		UserCenterBaseFragment fragmentPublish=new UserCenterPublishFragment();
			fragmentPublish.setArguments(bundle);
		UserCenterBaseFragment fragmentVomit=new UserCenterVomitFragment();
			fragmentVomit.setArguments(bundle);
		UserCenterBaseFragment fragmentArena=new UserCenterArenaFragment();
			fragmentArena.setArguments(bundle);
		UserCenterBaseFragment fragmentVote=new UserCenterVoteFragment();
			fragmentVote.setArguments(bundle);
		UserCenterBaseFragment fragmentComment=new UserCenterCommentFragment();
			fragmentComment.setArguments(bundle);
		pagerItemList.add(fragmentPublish);
		pagerItemList.add(fragmentVomit);
		pagerItemList.add(fragmentArena);
		pagerItemList.add(fragmentVote);
		pagerItemList.add(fragmentComment);
		viewPager=(NoScrollViewPager) findViewById(R.id.user_center_noScrollViewPager);
		pagerAdapter=new LoadOnePagerAdapter(super.getSupportFragmentManager(), viewPager, pagerItemList);
		viewPager.setAdapter(pagerAdapter);
		// The page listener is attached only after this call, so this first highlight comes from
		// this call alone. currentSelection is 0 afterwards, and the next line opens page 0.
		setTabSelection(0);
		viewPager.setCurrentItem(currentSelection,false);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}	
	
	/** ViewPager滑动 **/
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			setTabSelection(arg0);
		}
	};
	
	/**滑动ViewPager或点击button设置标识*/
	private void setTabSelection(int index){
		// Selecting the same index again does nothing, which avoids repainting every tab.
		if(currentSelection!=index){
			currentSelection=index;
			clearSelection();
			setSelection(index);
		}
	}
	
	private void setSelection(int index){
		// Tab n is child n*2 of the tab row. Its first child holds the count and name TextViews,
		// and its second child is the underline.
		LinearLayout tabItem=(LinearLayout) ll_user_tab.getChildAt(index*2);
		LinearLayout tabItemText=(LinearLayout) tabItem.getChildAt(0);
		TextView tv_count=(TextView) tabItemText.getChildAt(0);
		TextView tv_name=(TextView) tabItemText.getChildAt(1);
		tv_count.setTextColor(getResources().getColor(R.color.main_red));
		tv_name.setTextColor(getResources().getColor(R.color.main_red));
		//一条线
		tabItem.getChildAt(1).setVisibility(View.VISIBLE);
	}
	private void clearSelection(){
		LinearLayout tabItem;
		LinearLayout tabItemText;
		// Resets every tab to gray with a hidden underline before setSelection colors one of them.
		for(int i=0;i<ll_user_tab.getChildCount();i+=2){
			tabItem=(LinearLayout) ll_user_tab.getChildAt(i);
			tabItemText=(LinearLayout) tabItem.getChildAt(0);
			((TextView)tabItemText.getChildAt(0)).setTextColor(getResources().getColor(R.color.darkgray));
			((TextView)tabItemText.getChildAt(1)).setTextColor(getResources().getColor(R.color.darkgray));
			//不显示线
			tabItem.getChildAt(1).setVisibility(View.INVISIBLE);
		}
	}
	
	//填充统计数
	public void setCountTextViews(UserAttendCountModel model){
		//问答、吐槽、竞技、投票、动态顺序
		List<Integer> countList=new ArrayList<Integer>();
		countList.add(model.getPostcount());
		countList.add(model.getCommentcount());
		countList.add(model.getActivitycount());
		countList.add(model.getVotecount());
		countList.add(model.getActivitycommentcount());
		// Counts go to tabs in list order, so postcount lands on tab 0 and activitycommentcount on
		// tab 4. The loop stops at whichever runs out first: the tab children or the five counts.
		for(int i=0;i<ll_user_tab.getChildCount()&&i/2<countList.size();i+=2){
			LinearLayout tabItem=(LinearLayout) ll_user_tab.getChildAt(i);
			LinearLayout tabItemText=(LinearLayout) tabItem.getChildAt(0);
			((TextView)tabItemText.getChildAt(0)).setText(countList.get(i/2)+"");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Routes the back key through goBack, so it gets the same slide-out animation and
			// application bookkeeping as the title button.
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void goBack(){
		this.finish();
		overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
		MyApplication.getInstance().removeActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//只注册一次，在onDestroy中注销
		if(refreshReceiver==null){
			refreshReceiver=new MyRefreshReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.refreshData");
			registerReceiver(refreshReceiver, intentFilter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver created in onStart. The field is still null if onStart never
		// ran.
		if(refreshReceiver!=null){
			unregisterReceiver(refreshReceiver);
		}
	}
	
	private class MyRefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String str = intent.getStringExtra("refresh_mine");
			if (str!=null&&!str.equals("")) {
				// The extra is parsed as a tab index into pagerItemList; for example, "2"
				// refreshes the arena page after the counts are re-requested.
				int number=Integer.parseInt(str);
				//更新用户信息
				getUserCount();
				// Only a fragment that is already attached is refreshed; the others are left
				// alone.
				if(pagerItemList.get(number).isAdded()){
					((UserCenterBaseFragment)pagerItemList.get(number)).refreshData(uid, upic, unickname);
				}
			}
		}
	}

	//正常请求数据
	private void requestDataByINO(final int INO) {
		try {
			JSONArray requestArray = new JSONArray();

			JSONObject requestObject = new JSONObject();
			requestObject.put("ino", INO);
			requestObject.put("uid", uid);
			requestArray.put(requestObject);

			String requestJson = requestArray.toString();

			SharedPreferences sf = Utils.getInstance().getSharedPreferences(this);

			TaskCore.getInstance(this).golfTask(new TaskListener() {

				@Override
				public void onFinish_Task(BasicAnalytic task) {
					// Only request 10 with status 200 is handled. Any other reply leaves the
					// gender icon as it was.
					if (task.getTaskNO() == 10 && task.getC() == 200) {
						Analytic_Query qe = (Analytic_Query) task;
						UserInfoModel userModel = (UserInfoModel) qe.getObj();
						
						//保存最新的金币和支付宝账号
						if(uid.equals(Util.uid)){
							// Parses the money as a BigDecimal and formats it with no decimals.
							// DecimalFormat's default half-even rounding turns "12.5" into "12".
							// The result is saved only when this page belongs to the signed-in
							// user.
							String moneyStr = new DecimalFormat("#####0").format(new BigDecimal(userModel.getUmoney()));
							SharePrefUtils.writeMoney(UserCenterActivity.this, moneyStr);
							SharePrefUtils.writeApliayAccount(UserCenterActivity.this, userModel.getAlipaynum());
						}
						
						setUserGender(userModel.getGender());
					}
				}
			}, "json={\"data\":" + requestJson + "}", sf, "1", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//设置性别图标
	private void setUserGender(String gender){
		// "0" hides the icon but keeps its space, and "1" and "2" pick an image. Any other value
		// shows whatever image the view already has.
		if(gender.equals("0")){	//未知
			iv_user_gender.setVisibility(View.INVISIBLE);
		}else{
			iv_user_gender.setVisibility(View.VISIBLE);
			if(gender.equals("1")){	//男
				iv_user_gender.setImageResource(R.drawable.ic_male);
			}else if(gender.equals("2")){	//女
				iv_user_gender.setImageResource(R.drawable.ic_female);
			}
		}
	}
	
	@Override
	public boolean giveUpTouchEvent(MotionEvent event) {
		// Returns true, which lets the sticky layout take the touch, only when the current page is
		// a base fragment whose first visible item is index 0.
		Fragment myFragment = pagerItemList.get(currentSelection);
		if(myFragment instanceof UserCenterPublishFragment){
			UserCenterPublishFragment fragment=(UserCenterPublishFragment)myFragment;
			// The publish page is given the list height minus the header height on every touch;
			// with the numbers above, that is 800-200 = 600px.
			fragment.setCommentHeight(list_content_height-sticky_header.getLayoutParams().height);
		}
		if (myFragment instanceof UserCenterBaseFragment && ((UserCenterBaseFragment) myFragment).getFirstVisibleIndex() == 0) {
			return true;
		}
		return false;
	}

	public static void open(Context context, String uid, String upic, String unickname) {
		// An empty argument stops the launch without any message.
		if(uid.equals("")||upic.equals("")||unickname.equals("")){
			return;
		}
		Intent intent=new Intent(context, UserCenterActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("upic", upic);
		intent.putExtra("unickname", unickname);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.default_anim_stay);
	}

}
