/*
 * Shows one ranking list, whose request URL and location value come from its arguments. onCreate
 * builds a single adapter, giving it the installed package names and the APK files on the SD card,
 * and registers a receiver for the refresh action. onCreateView wires the retry text and starts a
 * load. On a memory-cache hit the list binds at once; on a miss, MyJsonTask posts the location,
 * caches the response under the URL and then binds it. onDestroy unregisters the receiver,
 * releases the database connection and stops the adapter's tasks.
 */
package com.example.wondershare.gamemarket.activity.ranking;

import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.adapter.ListViewAdapterForRanking;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentPage3_ranking_item extends Fragment implements
		AdapterView.OnItemClickListener,View.OnClickListener {
	private ListView listView;// 声明一个listView

	private ListViewAdapterForRanking listViewAdapter;// 声明一个ranking adapter

	private DbService dbService;// 声明一个dbservice对象
	
	private String location;//运营统计位置
	private String url_each_ranking;//排行榜url

	private AdapterRefreshReceiver refreshReceiver;// 刷新广播
	
	private LoadDataRemind loadDataRemind;//加载数据提醒
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 装载url
		url_each_ranking = getArguments().getString("url");//获取数据
		location = getArguments().getString("location");//获取数据location
		dbService = new DbServiceImp(getActivity());
		// The installed packages and SD-card APK lists are read once here, when the fragment is
		// created, and handed to the adapter.
		List<String> installPakages = new GetPakageNames(getActivity()).getInstallPakages();
		List<String> apkFiles = SDcardTools.getInstance().getApkFiles();
		listViewAdapter = new ListViewAdapterForRanking(getActivity(), dbService,
				installPakages, apkFiles, location);
		//排行榜的列表的刷新广播
		refreshReceiver = new AdapterRefreshReceiver(dbService, listViewAdapter);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.refresh");
		// Registered in onCreate and unregistered in onDestroy, so the receiver stays active while
		// the view is destroyed and rebuilt; keep the two calls paired.
		getActivity().registerReceiver(refreshReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		//加载数据提醒视图初始化
		RelativeLayout layout=(RelativeLayout)view.findViewById(R.id.ll_recomend_remind);
		ImageView iv_remind=(ImageView)view.findViewById(R.id.iv_remind);
		TextView tv_retry=(TextView)view.findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(this);
		loadDataRemind=new LoadDataRemind(getActivity(),layout,iv_remind,tv_retry);
		//列表初始化
		listView = (ListView) view.findViewById(R.id.listView1);// 找到listView
		listView.setOnItemClickListener(this);// 添加点击事件
		//数据加载
		setData();
		return view;
	}

	// 向listview中装入json数据
	private void pullApkJsonData(String result) {
		// Cache hits and network results both come through here, each a full ranking response, so
		// the old rows are replaced, not appended, and setAdapter is called again each time.
		listView.setVisibility(View.VISIBLE);// listview显示出现
		listViewAdapter.clearData();// 将adapter数据清空,以便写入新的数据,防止数据累计
		
		List<App> apkInfoList = PullJSONData.pullApkData(result);// 获取apk实体对象集合
		listViewAdapter.bindData(apkInfoList);// 将数据绑定到adapter中
		listView.setAdapter(listViewAdapter);// 向listView中导航数据
		listViewAdapter.notifyDataSetChanged();// 手动通知数据刷新
	}
	
	//装入数据
	private void setData() {
		String result_memory_cache = JsonCacheUtil.getInstance()
				.getJsonFromMemoryCache(url_each_ranking);// 取出内存中的json缓存数据
		// The cache key is the exact URL string, the same one onPostExecute stores under; a hit
		// skips the task and the reminder state calls.
		if (result_memory_cache != null) {
			pullApkJsonData(result_memory_cache);
		} else {
			new MyJsonTask().execute(url_each_ranking);
		}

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
		// This undoes the registration from onCreate; the adapter cleanup that follows assumes
		// onCreate completed, because listViewAdapter is not null-checked.
		if (refreshReceiver != null) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
		if (dbService != null) {
			dbService.releaseConn();// 关闭数据库连接
		}
		//释放对应服务
		listViewAdapter.unbindService();
		listViewAdapter.cancelTasks();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast relies on the adapter returning App objects as its items; the location value is
		// passed on to the details screen.
		App app = (App) parent.getItemAtPosition(position);// 获取当前点击的item
		// 跳转Detail界面
		StartDetailsActivity.startDetailsActivity(app, getActivity(),location);
	}

	// 异步任务获取json数据
	private class MyJsonTask extends AsyncTask<String, Void, String> {
		private String url = null;

		@Override
		protected String doInBackground(String... params) {
			// The URL is kept in a field so onPostExecute caches under the same key that setData
			// looks up.
			url = params[0];
			Map<String, String> postData = new HashMap<String, String>();
			// The location from the arguments is sent as the "location" post field with every
			// request.
			postData.put("location", location);
			return GetStringData.getStringData(url, postData);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On a null result nothing is cached or bound and changeRemindStateAfter is not
			// called; tapping tv_retry runs setData again.
			if (result != null) {
				loadDataRemind.changeRemindStateAfter();//提醒文字改变
				// 执行添加缓添加缓存到内存当中
				JsonCacheUtil.getInstance().addJsonToMemoryCache(url, result);
				pullApkJsonData(result);
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This runs on the UI thread before doInBackground, so the reminder changes before the
			// request starts.
			loadDataRemind.changeRemindStateBefore();//提醒文字改变
		}
	}

	@Override
	public void onClick(View v) {
		// Only tv_retry is handled; a retry checks the memory cache again before starting a new
		// task.
		switch(v.getId()){
		case R.id.tv_retry:
			setData();
			break;
		}
	}
}
