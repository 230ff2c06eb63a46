/*
 * Lists the apps of one category a page at a time and appends the next page when the user stops
 * scrolling at the bottom. Each page's JSON is looked up in the shared memory cache by its full
 * request URL. MyJsonTask fetches it only on a miss and caches the response under that same URL.
 * pullApkJsonData handles the first page and pullMoreJsonData every later one; both append to
 * apkInfoList, hand the whole list to the adapter and advance pageNo. pageNo and can_upload are
 * the shared paging state, and onDestroy releases the receiver, adapter work and database
 * connection set up in onCreate.
 */
package com.example.wondershare.gamemarket.activity.sort;

import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.example.wondershare.gamemarket.getpackages.GetPakageNames;
import com.example.wondershare.gamemarket.loadDataRemind.LoadDataRemind;
import com.example.wondershare.gamemarket.reciver.AdapterRefreshReceiver;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;
import com.example.wondershare.gamemarket.startActivity.StartDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class Fragment_eachSort extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private ListView listView;
	private List<App> apkInfoList;
	private DbService dbService;
	private AdapterRefreshReceiver refreshReceiver;
	private ListViewAdapter listViewAdapter;
	private View loadingView;// 加载布局界面
	/**
	 * Held per instance, so each category counts its own pages. onCreateView resets it to 1 before
	 * the first fetch.
	 */
	private int pageNo = 1;
	/**
	 * Set true only after a page has been parsed and cleared before the next request, so one stop
	 * at the bottom cannot ask for the same page twice. A failed load-more sets it back.
	 */
	private boolean can_upload = false;// 是否可以加载更多
	private LoadDataRemind loadDataRemind;
	
	private ProgressBar mProgressBar;// 正在加载
	private TextView tvLoading;// 正在加载

	private ArrayList<String> ids;
	private int pos;
	private String location_sort;

	/**
	 * First page: it attaches the adapter to the list, then opens paging. After page 1 parses,
	 * pageNo is 2, so the next stop at the bottom asks for page=2.
	 */
	private void pullApkJsonData(String apkJsonData) {
		listView.setVisibility(View.VISIBLE);
		List<App> apks = PullJSONData.pullApkData(apkJsonData);
		apkInfoList.addAll(apks);
		listViewAdapter.bindData(apkInfoList);
		listView.setAdapter(listViewAdapter);// 绑定数据
		listViewAdapter.notifyDataSetChanged();// 更新相关的ListView
		can_upload = true;
		pageNo += 1;
	}

	/**
	 * The adapter is cleared before apkInfoList is bound again, because that list already holds
	 * every earlier page plus this one.
	 */
	private void pullMoreJsonData(String jsonData) {
		listViewAdapter.clearData();
		List<App> more = PullJSONData.pullApkData(jsonData);
		apkInfoList.addAll(more);
		// An empty page means the category has no more apps, so the footer row is removed and the
		// loading row stops showing.
		if (more.size() == 0) {
			Toast.makeText(getActivity(), "没有更多内容", Toast.LENGTH_SHORT).show();
			listView.removeFooterView(loadingView);
		}
		// Swaps the footer back from progress bar to text, undoing what the scroll listener
		// showed.
		tvLoading.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		listViewAdapter.bindData(apkInfoList);
		listViewAdapter.notifyDataSetChanged();// 更新相关的ListView
		can_upload = true;
		pageNo++;
	}

	/**
	 * 获取Json数据进行解析
	 */
	private void setData() {
		// 先内存，后网络
		String memoryJsonData = JsonCacheUtil
				.getInstance()
				.getJsonFromMemoryCache(
						"http://market.example/game/orderXun.php?method=sort&id="
								+ ids.get(pos) + "&page=" + pageNo);
		// The cache key and the request URL are the same string, built from ids.get(pos) and
		// pageNo, so a page fetched once is reused. With pageNo 1 the URL ends in page=1.
		if (memoryJsonData != null) {
			pullApkJsonData(memoryJsonData);
		} else {
			MyJsonTask apkJsonTask = new MyJsonTask("apk");
			apkJsonTask
					.execute("http://market.example/game/orderXun.php?method=sort&id="
							+ ids.get(pos) + "&page=" + pageNo);
		}
	}

	/**
	 * Runs one GET off the UI thread. The tag decides whether the result is parsed as the first
	 * page ("apk") or as an extra page ("apk_more").
	 */
	private class MyJsonTask extends AsyncTask<String, Void, String> {

		private String url = null;
		private String pullJsonTag = null;

		public MyJsonTask(String _pullJsonTag) {
			pullJsonTag = _pullJsonTag;
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept so onPostExecute caches the response under the exact URL that was requested.
			url = params[0];
			return GetStringData.getStringData(url, null);
		}

		@Override
		protected void onPostExecute(String retData) {
			super.onPostExecute(retData);
			// A null result is treated as a failed request.
			if (retData != null) {
				loadDataRemind.changeRemindStateAfter();
				JsonCacheUtil.getInstance().addJsonToMemoryCache(url, retData);
				if (pullJsonTag.equals("apk")) {
					pullApkJsonData(retData);
				} else if (pullJsonTag.equals("apk_more")) {
					pullMoreJsonData(retData);
				}
			} else if (pullJsonTag.equals("apk_more")) {
				// A failed load-more restores the footer text and reopens paging. pageNo was not
				// advanced, so the next stop at the bottom asks for the same page. A failed first
				// page does nothing here, and the retry text calls setData again.
				tvLoading.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				can_upload = true;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadDataRemind.changeRemindStateBefore();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbService = new DbServiceImp(getActivity());
		Bundle bundle = getArguments();
		pos = bundle.getInt("pos");
		ids = bundle.getStringArrayList("ids");
		location_sort = bundle.getString("location_sort");
		apkInfoList = new ArrayList<App>();
		// Installed package names and SD-card APK files are read once here and passed to the
		// adapter.
		List<String> installPagNames = new GetPakageNames(getActivity())
				.getInstallPakages();
		List<String> installApkNames = SDcardTools.getInstance().getApkFiles();
		listViewAdapter = new ListViewAdapter(getActivity(), dbService,
				installPagNames, installApkNames, location_sort);
		// The receiver holds the adapter and is registered for the refresh action; onDestroy
		// unregisters it.
		refreshReceiver = new AdapterRefreshReceiver(dbService, listViewAdapter);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.refresh");
		getActivity().registerReceiver(refreshReceiver, intentFilter);
		// 动态注册广播进行适配器的刷新
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, null, false);
		listView = (ListView) view.findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);// 设置listview中的项点击事件
		RelativeLayout rl_remind = (RelativeLayout) view
				.findViewById(R.id.ll_recomend_remind);
		ImageView iv_remind = (ImageView) view.findViewById(R.id.iv_remind);
		TextView tv_retry = (TextView) view.findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(this);
		loadDataRemind = new LoadDataRemind(getActivity(), rl_remind,
				iv_remind, tv_retry);

		// The footer is added before setData runs. A cache hit reaches setAdapter synchronously,
		// and older platform versions accept footers only before an adapter is set.
		loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading,null);
		mProgressBar = (ProgressBar) loadingView.findViewById(R.id.progressbar_moredata);
		tvLoading = (TextView) loadingView.findViewById(R.id.textview_loading);
		loadingView.setOnClickListener(this);
		listView.addFooterView(loadingView);
		// onCreateView can run again for the same instance, so paging restarts at page 1 with an
		// empty list.
		pageNo = 1;
		apkInfoList.clear();
		setData();// 调用异步下载json并进行解析

		// 滚动到底部时加载下一页
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				switch (scrollState) {
				// The count includes the footer: with 20 apps it is 21, and the bottom check
				// passes once position 20, the footer, is visible.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到底部
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						mProgressBar.setVisibility(View.VISIBLE);
						tvLoading.setVisibility(View.GONE);
						// Only one load-more runs at a time. can_upload is cleared before the
						// request and set again after parsing or after a failed fetch.
						if (can_upload) {
							can_upload = false;
							String memoryJsonData = JsonCacheUtil
									.getInstance()
									.getJsonFromMemoryCache(
											"http://market.example/game/orderXun.php?method=sort&id="
													+ ids.get(pos)
													+ "&page=" + pageNo);
							if (memoryJsonData != null) {
								pullMoreJsonData(memoryJsonData);
							} else {
								MyJsonTask myJsonTask = new MyJsonTask(
										"apk_more");
								myJsonTask
										.execute("http://market.example/game/orderXun.php?method=sort&id="
												+ ids.get(pos)
												+ "&page="
												+ pageNo);
							}
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// 在Fragment中动态注册的广播接收器，在Activity结束前动态取消
		// 以免造成内存泄漏
		if (refreshReceiver != null) {
			// Balances the registerReceiver call in onCreate.
			getActivity().unregisterReceiver(refreshReceiver);
		}
		listViewAdapter.unbindService();
		listViewAdapter.cancelTasks();
		if (dbService != null) {
			dbService.releaseConn();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped app goes to the details screen together with location_sort.
		App apkInfo = (App) parent.getItemAtPosition(position);
		StartDetailsActivity.startDetailsActivity(apkInfo, getActivity(),
				location_sort);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Requests the current pageNo again.
		case R.id.tv_retry:
			setData();
			break;
		}
	}
}
