/*
 * Hosts the main screen: a title bar, a content area filled by MainFragment, and a start-side
 * drawer filled by MenuFragment whose width is set to four fifths of the screen. Other components
 * steer the screen through broadcasts registered in onStart. One broadcast sets the title and the
 * publish-button visibility for the current tab, one switches tabs, one closes the drawer, and a
 * connectivity receiver toasts when the network is lost. On create the activity also requests a
 * JPush alias and tag through mHandler; the callbacks save the result or post a retry. The publish
 * button picks the post or arena publishing flow by reading the title text.
 */
package com.example.wondershare.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.fragment.MainFragment;
import com.example.wondershare.fragment.MenuFragment;
import com.example.wondershare.gamemarket.activity.main.MarketMainActivity;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.ClassifyPopupView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends FragmentActivity implements View.OnClickListener{

	/**
	 * Public and static, so it can be read without an instance; it is 0 until initMenuWidth runs.
	 */
	public static int menuWidth = 0;       //侧边栏宽度
	
	private DrawerLayout                  mDrawerLayout;
	private LinearLayout                  llMenuSwitcher;
	private TextView                      tvTitle;
	private LinearLayout                  llPublish;  //title 右侧发帖按钮

	private FrameLayout   fl_content;//正文部分
	/**
	 * Time of the last Back press that showed the exit toast; onKeyDown compares against it to
	 * detect a second press within 2000 ms.
	 */
	private long time = 0;
	private FragmentManager manager;

	private MainFragment mainFragment;
	private MenuFragment menuFragment;
	private MyNetworkReceiver         networkReceiver;
	private MyTitleChangReceiver      titleChangReceiver;
	private MyCloseDrawerReceiver     closeDrawerReceiver;
	private MyChangeTabReceiver      changeTabReceiver;

	/**
	 * What-codes for mHandler: MSG_SET_ALIAS carries a String alias as msg.obj, and MSG_SET_TAGS
	 * carries a Set<String> of tags.
	 */
	public static final int MSG_SET_ALIAS = 1001;
	public static final int MSG_SET_TAGS = 1002;
	public static final int MSG_FIRST_ACTIVE = 1003;

	/**
	 * Category picker shown when a logged-in user publishes with no category saved in drafts; taps
	 * on it go to OnClassifySelectedListener.
	 */
	private ClassifyPopupView classifyWindow;
	//----------------------------------------------------------------------------------------------------
    private void initMenuWidth(){
    	FrameLayout menu = (FrameLayout)findViewById(R.id.fl_menu);
    	DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)menu.getLayoutParams();
    	Utils util = Utils.getInstance();
    	int screenWidth = 0;
    	screenWidth = (int)(util.getPhoneWidth(MainActivity.this));
    	// The drawer takes 4/5 of the screen width, and integer division truncates screenWidth/5;
    	// for example, a 1080 px screen gives 1080 - 216 = 864 px.
    	menuWidth = screenWidth - screenWidth/5;
    	params.width = menuWidth;
    	menu.setLayoutParams(params);
    }

	/**
	 *设置头部标题view
	 */
	private void initTitleView(){
		//左侧菜单图标
		llMenuSwitcher = (LinearLayout)findViewById(R.id.ll_menu_switcher);
		llMenuSwitcher.setOnClickListener(this);
		//中间标题TextView
		tvTitle = (TextView)findViewById(R.id.tv_title_text);
		//右侧发布帖子按钮
		llPublish = (LinearLayout)findViewById(R.id.ll_title_publish);
		llPublish.setOnClickListener(this);
	}
	/**
	 * 未登录则跳转登录；草稿中保存了分类则直接进入发布页，否则弹出分类选择框
	 */
	private void openPublishHealView(){
		// An empty Util.uid is treated as not logged in, so the login screen opens instead of
		// publishing.
		if(Util.uid.equals("")){
			LoginActivity.open(MainActivity.this);
		}else {
			// Reads the category id and name stored in the private "drafts" preferences; both must
			// be non-empty to skip the picker.
			SharedPreferences pref = this.getSharedPreferences("drafts", MODE_PRIVATE);
			String ptid = pref.getString("ptid", "");
			String TagName = pref.getString("ptname", "");
			if(ptid.equals("")
					|| TagName.equals("")){
				//选择分类
				Utils.getInstance().showPopupWindow(this,classifyWindow,fl_content);
			}else{
				PublishActivity.open(MainActivity.this, TagName, ptid);
			}
		}
	}
	/**
	 * 未登录则跳转登录，否则打开擂台发布页
	 */
	private void openPublishPKView(){
		if(Util.uid.equals("")){
			LoginActivity.open(MainActivity.this);
		}else{
			PublishArenaActivity.open(this);
		}
	}

	/**
	 * Acts only when the current intent has intent_from equal to "from_notification"; it then
	 * opens MarketMainActivity with tag 1 and a slide animation, and any other or missing extra
	 * does nothing.
	 */
	private void receiveNotification(){
		String intentFlag = getIntent().getStringExtra("intent_from");
		if(intentFlag != null){
			if("from_notification".equals(intentFlag)){
				Intent intent = new Intent(this, MarketMainActivity.class);
				intent.putExtra("tag",1);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_right);
			}
		}

	}

	/**
	 * 设置默认的Fragment
     */
	private void setMainFragmentAndMenuFragment(){
		// Fragments are placed with replace, so each container holds only the newly created
		// instance.
		manager = getSupportFragmentManager();
		//容器
		mainFragment = new MainFragment();
		manager.beginTransaction().replace(R.id.fl_content,mainFragment).commit();
		
		//侧边栏
		menuFragment = new MenuFragment();
		// MenuFragment is given mHandler, the same handler that runs the JPush alias and tag
		// requests.
		menuFragment.setHandler(mHandler);
		Bundle args = new Bundle();
		args.putString("name", getResources().getString(R.string.app_name));
		menuFragment.setArguments(args);
		manager.beginTransaction().replace(R.id.fl_menu,menuFragment).commit();
	}
	private void setDrawerLayout(){
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// While the drawer is open the publish button is disabled, and opening also sends the
		// open-drawer broadcast; closing re-enables the button.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View arg0, float arg1) {

			}

			@Override
			public void onDrawerStateChanged(int arg0) {

			}

			@Override
			public void onDrawerOpened(View arg0) {
				//发送打开侧边栏广播
				BroadcastUtils.sendOpenDrawerBroadcast(MainActivity.this);
				llPublish.setEnabled(false);
			}

			@Override
			public void onDrawerClosed(View arg0) {
				llPublish.setEnabled(true);
			}
		});
	}

	/**
	 * Returns early when an alias is already saved. Otherwise it uses the device IMEI for a
	 * logged-out user, or the uid with hyphens removed (for example "ab-12-cd" becomes "ab12cd").
	 * The alias is written to preferences only when mAliasCallback reports code 0, so a failure
	 * leaves it empty and the next onCreate tries again.
	 */
	private void setAlias() {
		//首先判断sharePref中是否有值
		String alias = SharePrefUtils.readJPushAlias(getApplicationContext());
		if(alias != null && !alias.equals("")){
			return;
		}
		//没有值则设置新的值，判断uid
		String newAlias;
		if(Util.uid.equals("")){
			//设置IMEI
			newAlias = Utils.getInstance().getPhoneIMEI(getApplicationContext());
		}else{
			//设置uid  去掉-
			newAlias = Util.uid.replaceAll("-", "");
		}

		// Goes through mHandler, the same path mAliasCallback uses for its delayed retry.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,newAlias));
	}

	//获取用于发送自定义消息的tag
	private void setTags(){
		//首先判断sharePref中是否有值
		Set<String> pref_tags = SharePrefUtils.readJPushTag(getApplicationContext());
		// An empty or missing saved tag set means the tags were never confirmed, so a request is
		// made.
		if(pref_tags != null && pref_tags.size() > 0){
			return;
		}
		// The only tag is the app name string.
		Set<String> tags = new HashSet<String>();
		tags.add(getResources().getString(R.string.app_name));
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS,tags));
	}

	/**
	 * Clears Util.isShowGeneralize and calls MyApplication.exitActivity; it runs on a second Back
	 * press within 2 s and again from onDestroy.
	 */
	private void stopAndFinish(){
		Util.isShowGeneralize = false;              //退出应用之后将变量变成false
		MyApplication.getInstance().exitActivity();
	}
	//=======================================内部类=====================================================
	private class MyNetworkReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on every connectivity change, but only toasts when no network is connected.
			if(!Utils.getInstance().isNetworkConnected(context)){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
			}	
		}
	}

	//接收到修改title的广播后的接受器
	private class MyTitleChangReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 marks a missing extra and is rejected by the index >= 0 check below.
			int index = intent.getIntExtra("change_main_title", -1);

			//避免发送广播时存在时间差从而使两个广播到达接受器的顺序错位，只有在index和CurrentTab保持一致时才会修改title
			if(index >= 0 && mainFragment.getCurrentTab() == index){
				// Tabs 0 and 1 show the publish button and tabs 2 and 3 hide it. onClick later
				// compares these same title strings to choose a publish flow.
				switch (index) {
				case 0:
					//显示发帖按钮
					if(llPublish.getVisibility() == View.GONE){
						llPublish.setVisibility(View.VISIBLE);
					}
					tvTitle.setText(getResources().getString(R.string.heal));
					break;
				case 1:
					//PK
					//设置Title
					//发帖按钮
					if(llPublish.getVisibility() == View.GONE){
						llPublish.setVisibility(View.VISIBLE);
					}
					tvTitle.setText(getResources().getString(R.string.pk));
					break;
				case 2:
					if(llPublish.getVisibility() == View.VISIBLE){
						llPublish.setVisibility(View.GONE);
					}
					tvTitle.setText(getResources().getString(R.string.find));
					break;
				case 3:
					if(llPublish.getVisibility() == View.VISIBLE){
						llPublish.setVisibility(View.GONE);
					}
					if(Util.uid.equals("")){
						tvTitle.setText(getResources().getString(R.string.me));
					}else{
						// On tab 3 a logged-in user sees their saved nickname instead of the
						// generic title.
						tvTitle.setText(SharePrefUtils.readUserInfo(MainActivity.this).getNick());
					}
					break;

				default:
					break;
				}
			}
		}
	}

	//接收到popupmenu点击后的广播后收起侧边栏
	private class MyCloseDrawerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Does nothing when the drawer is already closed.
			if(mDrawerLayout.isDrawerOpen(Gravity.START)){
				mDrawerLayout.closeDrawers();
			}
		}
	};
	private class MyChangeTabReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			int indexTab = intent.getIntExtra("change_main_tab",-1);
			// A negative or missing index leaves the current tab unchanged.
			if(indexTab>=0){
				mainFragment.setCurrentTab(indexTab);
			}
		}
	}
	//=======================================生命周期函数=====================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, so it comes first here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// Registers this activity with MyApplication, whose exitActivity is called from
		// stopAndFinish.
		MyApplication.getInstance().addActivity(this);
		fl_content = (FrameLayout)findViewById(R.id.fl_content);
		// Built once and reused for every publish without a saved category; openPublishHealView
		// shows it anchored to fl_content.
		classifyWindow = new ClassifyPopupView(this,OnClassifySelectedListener);

		//设置别名
		setAlias();
		//设置tag
		setTags();
		//------------------------标题----------------------------------------------------------------------------
		initTitleView();
		//------------------------侧边栏大小---------------------------------------------------------------------
		initMenuWidth();
		//------------------------设置主要Fragment和侧边栏Fragment-----------------------------------------------
		setMainFragmentAndMenuFragment();
		//--------------------------DrawerLayout的初始化和监听-------------------------------------------------
		setDrawerLayout();
		// Runs last, after the title, drawer and fragments are set up, so a notification launch
		// opens the market screen on top of a complete main screen.
		receiveNotification();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// registerBroadcast returns early once networkReceiver exists, so repeated onStart calls
		// register each receiver only once; onDestroy unregisters them.
		registerBroadcast();
	}
	
	@Override
	protected void onDestroy() {
		// The null checks cover a destroy that happens before onStart has registered the
		// receivers.
		if(networkReceiver != null){
			unregisterReceiver(networkReceiver);
		}
		if(titleChangReceiver != null){
			unregisterReceiver(titleChangReceiver);
		}
		if(closeDrawerReceiver != null){
			unregisterReceiver(closeDrawerReceiver);
		}
		if(changeTabReceiver != null){
			unregisterReceiver(changeTabReceiver);
		}
		//----------------------------------
		stopAndFinish();
		super.onDestroy();
		
	}
	
	@Override
	protected void onResume() {
		// Every resume broadcasts this app's name. When the saved user info has an empty WpUid, it
		// also broadcasts a logoff.
		BroadcastUtils.sendChangeAppBroadcast(getResources().getString(R.string.app_name), getApplicationContext());
		//检测是否登陆了账号
		if(SharePrefUtils.readUserInfo(this).getWpUid().equals("")){
			BroadcastUtils.sendLogoffBroadcast(getResources().getString(R.string.app_name), getApplicationContext());
		}

		//Umeng数据统计
		MobclickAgent.onResume(this);
		// The Umeng and JPush resume calls are paired with the matching pause calls in onPause.
		JPushInterface.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return the new intent, so receiveNotification reads the new
		// extras rather than the original launch intent.
		setIntent(intent);
		receiveNotification();
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// A first press, or one more than 2000 ms after the last, only toasts and records the
			// time; a press within 2000 ms exits. For example, presses at t=10000 and t=11500
			// exit, while presses at t=10000 and t=12500 only show the toast again.
			if(System.currentTimeMillis() - time > 2000L){
				Toast.makeText(getApplicationContext(), "再按一次退出"+getResources().getString(R.string.app_name), Toast.LENGTH_SHORT).show();
				time = System.currentTimeMillis();
			} else{
				//结束应用
				stopAndFinish();
			}
			// Back is consumed here in both branches, so the default Back handling never runs for
			// this key.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	//=======================================注册广播=====================================================
	private void registerBroadcast(){
		//已注册则不重复注册
		if(networkReceiver != null){
			return;
		}
		//第一步：获取广播
		networkReceiver = new MyNetworkReceiver();
		IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver,networkFilter);

		//修改title的广播
		titleChangReceiver = new MyTitleChangReceiver();
		IntentFilter filter = new IntentFilter();
		// These custom action strings must match the ones used by the senders of the title, drawer
		// and tab broadcasts.
		filter.addAction("android.intent.action.wupinTitleChange");
		registerReceiver(titleChangReceiver, filter);

		//收到侧边选项后打开Popupmenu然后关闭侧边栏
		closeDrawerReceiver = new MyCloseDrawerReceiver();
		IntentFilter menuFilter = new IntentFilter("android.intent.action.closeDrawer");
		registerReceiver(closeDrawerReceiver,menuFilter);

		changeTabReceiver = new MyChangeTabReceiver();
		IntentFilter tabFilter = new IntentFilter("android.intent.action.changeMainTab");
		registerReceiver(changeTabReceiver, tabFilter);
	}
	//设置别名的回调
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		// Code 0 saves the alias, so setAlias skips next launch. Code 6002 posts the same alias to
		// mHandler again after 10 seconds. Any other code drops it, leaving the preference empty
		// so the next onCreate retries.
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				//设置成功请求成功
				SharePrefUtils.writeJPushAlias(getApplicationContext(), alias);
				break;
			case 6002:
				//10秒后重新设置别名
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS,alias), 10 * 1000);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Same handling as mAliasCallback, applied to the tag set, which is saved or resent after 10
	 * seconds.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				//设置成功请求成功
				SharePrefUtils.writeJPushTag(getApplicationContext(), tags);
				break;
			case 6002:
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS,tags), 10 * 1000);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the activity.
	 * Each message sets only alias or only tags, passing null for the other.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
				break;
			case MSG_SET_TAGS:
				JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>)msg.obj, mTagsCallback);
				break;
			default:
				break;

			}
		}
	};

	//=======================================点击监听=====================================================
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_menu_switcher:   //菜单按钮
			//打开,关闭		
			if(mDrawerLayout.isDrawerOpen(Gravity.START)){
				mDrawerLayout.closeDrawer(Gravity.START);
			}else{
				mDrawerLayout.openDrawer(Gravity.START);
			}
			break;

		case R.id.ll_title_publish:  //发帖按钮
			// The publish target depends on the title text set by MyTitleChangReceiver; a title
			// other than the heal or pk string does nothing.
			String titleText = tvTitle.getText().toString();
			if(titleText.equals(getString(R.string.heal))){
				openPublishHealView();
			}
			if(titleText.equals(getString(R.string.pk))){
				//约PK
				openPublishPKView();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Dismisses the picker and opens PublishActivity with the fixed id and name of the tapped
	 * category; an unlisted view id passes empty strings.
	 */
	private View.OnClickListener OnClassifySelectedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			classifyWindow.dismiss();
			String tid = "";
			String tname = "";
			switch (v.getId()) {
				case R.id.ll_funny:
					tid = "d363be7a-1865-4c0a-b516-e6aec8f068f4";
					tname = "搞笑";
					break;
				case R.id.ll_crosstalk:
					tid = "7f209735-56de-4a46-a2df-c4d73b5486f9";
					tname = "段子";
					break;
				case R.id.ll_connotation:
					tid = "ff1217b7-98a0-4fac-80cd-c40e500e8f38";
					tname = "内涵";
					break;
				case R.id.ll_meitu:
					tid = "2f0ea64b-0882-40eb-828e-83761867f2b4";
					tname = "美图";
					break;
			}
			PublishActivity.open(MainActivity.this,tname,tid);
		}
	};

}
