/*
 * Builds a recommend list with a looping banner as its header and a load-more view as its footer.
 * Its arguments give two URLs and two location values, one pair for the list and one for the
 * banner. setData loads list page pageNo and the banner, each from the memory cache or from a
 * MyJsonTask tagged "apk" or "ad". Scrolling to the bottom while can_upload is true loads the next
 * page, tagged "apk_more". Every pulled page is appended to apkInfoList and the whole list is
 * bound to the adapter again, and pageNo and can_upload advance only after a page is pulled.
 */
package com.example.wondershare.gamemarket.activity.recommend;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.adapter.ListViewAdapter;
import com.example.wondershare.gamemarket.cache.JsonCacheUtil;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.getAndPullData.PullJSONData;
import com.example.wondershare.gamemarket.getBitmapTask.SetImage;
import com.example.wondershare.gamemarket.getpackages.GetPakageNames;
import com.example.wondershare.gamemarket.loadDataRemind.LoadDataRemind;
import com.example.wondershare.gamemarket.reciver.AdapterRefreshReceiver;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;
import com.example.wondershare.gamemarket.slideBanner.CircleFlowIndicator;
import com.example.wondershare.gamemarket.slideBanner.ViewFlow;
import com.example.wondershare.gamemarket.startActivity.StartDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * recommend界面
 */
public class Fragment_recommend extends Fragment implements
		AdapterView.OnItemClickListener,View.OnClickListener {
	private ListView listView;// 声明一个listView
	private ListViewAdapter listViewAdapter;// 声明一个adapter
	private DbService dbService;// 声明一个dbservice对象
	
	private String url_banner;//广告条目url
	private String url_list;//下面分类列表的url
	
	private String location_banner;//广告内容运营统计
	private String location_list;//分类列表运营统计
	
	private AdapterRefreshReceiver refreshReceiver;//刷新广播

	/**
	 * This list holds every page pulled so far; the adapter is cleared and rebound with it each
	 * time, so this list, not the adapter, keeps the rows.
	 */
	private List<App> apkInfoList;//下面列表使用的
	/**
	 * onSwitched reads this list to pick the banner title, using modulo on the switch position.
	 */
	private List<App> adInfoList;//广告列表显示
	
	private LoadDataRemind loadDataRemind;//数据提醒文本显示

	private LayoutInflater mInflater;//加载布置
	private View loadingView; //更多资源布置
	private TextView tvLoading;
	private ProgressBar mProgressBar;
	/**
	 * Works as a latch: a load-more sets it false, and a pulled page or a failed load-more sets it
	 * true again, so only one load-more request runs at a time.
	 */
	private boolean can_upload = false; //初始状态不可以加载更多数据，当页面加载数据完成时，就可以加载更多
	/**
	 * Held per instance, so each fragment counts its own pages. It is the next page to request:
	 * onCreateView resets it to 1 and each successful pull adds 1. After page 1 is shown it is 2,
	 * and the next request uses "&page=2".
	 */
	private int pageNo = 1;//记录加载更多的页面，不用传入，方便实现
	
	private ViewFlow viewFlow;//广告条
	private CircleFlowIndicator indic;//圆点指示器
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All four argument keys are read without checks, so whoever creates this fragment must
		// supply them through setArguments.
		url_banner=getArguments().getString("url_banner");//获取广告条目url
		url_list=getArguments().getString("url_list");//获取列表url
		
		location_banner=getArguments().getString("location_banner");//获取广告条运营统计
		location_list=getArguments().getString("location_list");//获取位置
		
		// This inflater is used for the footer and for banner items; BannerImageAdapter inflates
		// only when it is non-null.
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);//初始化
		dbService = new DbServiceImp(getActivity());// 初始化dbservice
		apkInfoList = new ArrayList<App>();
		adInfoList = new ArrayList<App>();
		List<String> installPakages = new GetPakageNames(getActivity())
				.getInstallPakages();//获取应用包名列表
		List<String> apkFiles = SDcardTools.getInstance().getApkFiles();//获取sdcard上存的安装包的列表
		listViewAdapter = new ListViewAdapter(getActivity(), dbService,
				installPakages, apkFiles,location_list);
		refreshReceiver = new AdapterRefreshReceiver(dbService, listViewAdapter);//刷新的广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.refresh");
		// The receiver stays registered until onDestroy, across rebuilds of the view.
		getActivity().registerReceiver(refreshReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		RelativeLayout layout=(RelativeLayout)view.findViewById(R.id.ll_recomend_remind);
		ImageView iv_remind=(ImageView)view.findViewById(R.id.iv_remind);
		TextView tv_retry=(TextView)view.findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(this);
		loadDataRemind=new LoadDataRemind(getActivity(),layout,iv_remind,tv_retry);
		listView = (ListView) view.findViewById(R.id.listView1);// 找到listView
		listView.setOnItemClickListener(this);// 添加点击事件
		
		// The footer here and the banner header below are both added before pullJsonData first
		// calls setAdapter.
		loadingView = mInflater.inflate(R.layout.loading, null);
		mProgressBar = (ProgressBar) loadingView
				.findViewById(R.id.progressbar_moredata);
		tvLoading = (TextView) loadingView.findViewById(R.id.textview_loading);
		loadingView.setOnClickListener(this);
		listView.addFooterView(loadingView);
		
		//添加广告条
		addBannerView();
		// Fields outlive the view, so a rebuilt view starts again at page 1 with empty lists; page
		// 1 then comes from the cache if it is present.
		pageNo = 1;//页面初始化
		apkInfoList.clear();
		adInfoList.clear();
		setData();

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// getCount includes the header and the footer, so this runs when the
						// footer is visible at rest; the spinner shows even while a load is
						// already running.
						mProgressBar.setVisibility(View.VISIBLE);
						tvLoading.setVisibility(View.GONE);
						if (can_upload) {
							can_upload = false;// 变成加载中状态
							// 发送线程 获取更多内容
							String url=url_list + "&page=" + pageNo;
							// For example, after page 1 pageNo is 2, so the key is url_list +
							// "&page=2"; the task gets the same string, so its result is cached
							// under it.
							String result_memory_cache = JsonCacheUtil
									.getInstance().getJsonFromMemoryCache(url);
							if (result_memory_cache != null) {
								pullMoreJsonData(result_memory_cache);
							} else {
								new MyJsonTask("apk_more", location_list).execute(
										url_list + "&page=" + pageNo);
							}
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		return view;
	}

	// 添加广告条
	private void addBannerView() {
		
		//添加广告条
		View bannerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.slide_banner, null);
		//添加高度
        float m_density = this.getResources().getDisplayMetrics().density;
        // The height is 150 dp in pixels: at density 2.0 this gives 300 px.
        bannerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                     (int)(150 * m_density)));
		bannerView.setId(305432421);
		final TextView tv_ad_title = (TextView) bannerView
				.findViewById(R.id.tv_ad_app_title);
		viewFlow = (ViewFlow) bannerView.findViewById(R.id.viewflow);
		indic = (CircleFlowIndicator) bannerView
				.findViewById(R.id.viewflowindic);
		// While a finger is down or moving, the ListView is told not to intercept, so horizontal
		// drags reach the banner; ACTION_UP releases the parent again.
		viewFlow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (MotionEventCompat.getActionMasked(event)) {
				case MotionEvent.ACTION_DOWN:
					// Disallow the parent to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					// Allow the parent to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				case MotionEvent.ACTION_MOVE:
					// Disallow the parent to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				}
				// Handle ViewFlow touch events.
				return v.onTouchEvent(event);
			}
		});

		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				// Positions can run past the number of ads, because the banner adapter reports
				// 1000 items; for example, position 7 with 3 ads shows title 1.
				int adDataSize = adInfoList.size();
				if (adDataSize != 0) {
					int adPosition = position % adDataSize;
					tv_ad_title.setText((adInfoList.get(adPosition).getName()));
				}
			}
		});

		// The banner becomes list position 0, ahead of the first App row.
		listView.addHeaderView(bannerView);
		
	}

	// 向listview中装入json数据
	private void pullJsonData(String result) {
		// This handles the first page: it appends the rows, rebinds the full list, opens the
		// load-more latch and moves pageNo to the next page.
		listView.setVisibility(View.VISIBLE);// listview显示出现
		List<App> apkInfoList_item = PullJSONData.pullApkData(result);// 获取apk实体对象集合
		apkInfoList.addAll(apkInfoList_item);
		listViewAdapter.clearData();
		listViewAdapter.bindData(apkInfoList);// 将数据绑定到adapter中
		listView.setAdapter(listViewAdapter);// 向listView中导航数据
		listViewAdapter.notifyDataSetChanged();// 手动通知数据刷新
		can_upload = true;
		pageNo++;
	}

	// 向listview中装入更多的json数据
	private void pullMoreJsonData(String result) {
		// Clearing and then binding apkInfoList avoids duplicates, because apkInfoList already
		// holds the earlier pages plus the new ones.
		listViewAdapter.clearData();// 将adapter数据清空,以便写入新的数据,防止数据累计
		List<App> apkInfoList_item = PullJSONData.pullApkData(result);// 获取apk实体对象集合
		apkInfoList.addAll(apkInfoList_item);
		int datasize = apkInfoList_item.size();
		// An empty page ends paging: the footer is removed, and the latch and pageNo still advance
		// below.
		if (datasize == 0) {
			Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
			listView.removeFooterView(loadingView);
		}
		tvLoading.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		listViewAdapter.bindData(apkInfoList);
		listViewAdapter.notifyDataSetChanged();
		can_upload = true;
		pageNo++;
	}
	
	//向广告条中装入json数据
	private void pullAdJsonData(String result) {
		List<App> apkInfoListAD = PullJSONData.pullApkData(result);
		adInfoList.addAll(apkInfoListAD);
		// The count passed here is this response's count, not the size of the accumulated
		// adInfoList.
		viewFlow.setmSideBuffer(apkInfoListAD.size()); // 实际的图片张数,
		viewFlow.setFlowIndicator(indic);
		viewFlow.setTimeSpan(3000);
		viewFlow.startAutoFlowTimer(); // 启动自动播放
		// 广告适配数据
		BannerImageAdapter adAdapter = new BannerImageAdapter(apkInfoListAD);
		viewFlow.setAdapter(adAdapter);
		adAdapter.notifyDataSetChanged();
	}
	
	//装入数据
	private void setData(){
		// The list and the banner load separately, each checking the cache under the same string
		// it would request.
		String result_memory_cache = JsonCacheUtil.getInstance()
				.getJsonFromMemoryCache(url_list + "&page=" + pageNo);// 取出内存中的json缓存数据
		if (result_memory_cache != null) {
			pullJsonData(result_memory_cache);
		} else {
			// The location sent is location_list; the banner request below sends location_banner.
			new MyJsonTask("apk", location_list).execute(url_list + "&page="
					+ pageNo);
		}
		
		String result_memory_cache_banner = JsonCacheUtil.getInstance()
				.getJsonFromMemoryCache(url_banner);
		if (result_memory_cache_banner != null) {
			pullAdJsonData(result_memory_cache_banner);
		} else {
			new MyJsonTask("ad", location_banner).execute(url_banner);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The banner timer, the adapter's service and tasks and the database connection are
		// released before super.onDestroy.
		if (refreshReceiver != null) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
		if (viewFlow != null) {
			viewFlow.stopAutoFlowTimer();
		}
		if (listViewAdapter != null) {
			listViewAdapter.unbindService();
			listViewAdapter.cancelTasks();// 取消线程
		}
		if (dbService != null) {
			dbService.releaseConn();// 关闭数据库连接
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts the banner header, and getItemAtPosition goes through the list's
		// wrapped adapter.
		App app = (App) parent.getItemAtPosition(position);// 获取当前点击的item
		// 跳转Detail界面
		StartDetailsActivity.startDetailsActivity(app, getActivity(),location_list);

	}

	// 异步任务获取json数据
	private class MyJsonTask extends AsyncTask<String, Void, String> {
		private String url = null;
		private String pullJsonTag = null;
		/**
		 * This is the location value posted with this task's request, fixed when the task is
		 * built.
		 */
		private String location;
		
		/**
		 * The tag picks the pull method in onPostExecute: "apk", "ad" or "apk_more".
		 */
		public MyJsonTask(String string, String location) {
			this.pullJsonTag = string;
			this.location=location;
		}

		@Override
		protected String doInBackground(String... params) {
			// The URL is kept so onPostExecute caches under the exact string that the callers look
			// up.
			url = params[0];
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("location", location);
			return GetStringData.getStringData(url, postData);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// When the result is null, nothing is cached; a failed load-more resets the footer and
			// sets can_upload back so a later scroll tries again. Tags other than the three below are
			// ignored.
			if (result != null) {
				loadDataRemind.changeRemindStateAfter();
				// 执行添加缓添加缓存到内存当中
				JsonCacheUtil.getInstance().addJsonToMemoryCache(url, result);
				if(pullJsonTag.equals("apk")){
					pullJsonData(result);
				}else if(pullJsonTag.equals("ad")){
					pullAdJsonData(result);
				}else if(pullJsonTag.equals("apk_more")){
					pullMoreJsonData(result);
				}
			} else if (pullJsonTag.equals("apk_more")) {
				tvLoading.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				can_upload = true;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Every task, including load-more, changes the reminder before its request starts.
			loadDataRemind.changeRemindStateBefore();
		}
	}

	
	// 广告条的Adapter
	private class BannerImageAdapter extends BaseAdapter {

		private List<App> list;

		public BannerImageAdapter(List<App> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// This fixed count lets the banner keep moving forward; getView maps each position
			// back with modulo, so position 5 with 2 ads shows ad 1.
			return 1000; // 为了实现循环轮播，使用了一个很大的数
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 加载布局
			if (convertView == null && mInflater != null) {
				// A recycled view is reused as it is; a new one is inflated only when mInflater
				// exists.
				convertView = mInflater.inflate(R.layout.slide_banner_item,
						parent, false);
			}
			ImageView niv = (ImageView) convertView.findViewById(R.id.niv);
			// The placeholder is set first, and SetImage is then asked for the ad image at 600 by
			// 200.
			niv.setImageResource(R.drawable.img_before_big);
			if (list.size() != 0) {
				SetImage.setImage(getActivity(), niv, list.get(position
						% list.size()).getAdimage(), 600, 200);
			}
			// The image is made non-focusable before its click listener is set.
			niv.setFocusable(false);
			niv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转Detail页
					if (list.size() != 0) {
						// The click uses the same modulo mapping as the image, so the details
						// screen opens for the ad that is shown, with location_banner.
						StartDetailsActivity.startDetailsActivity(list.get(position
								% list.size()), getActivity(),location_banner);
					}
				}
			});
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		// A retry runs setData again, reloading both the list at the current pageNo and the
		// banner, and each is checked in the cache first.
		switch(v.getId()){
		case R.id.tv_retry:
			setData();
			break;
		}
	}
}
