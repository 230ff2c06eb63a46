/*
 * Lists app downloads recorded in the database and lets the user pause, resume, retry, delete or
 * install each one. onCreate binds to BreakDownloadService and loads rows into appList through
 * queryDataFromDb, and InstallaAdapter keeps its own copy of them. onResume reloads the rows, so
 * the list follows database changes. Row buttons call the bound service and update the database.
 * Per-download MyProReceiver instances, kept in proReceivers by download id, push progress
 * broadcasts into the views of that row. Progress for downloads already running is read from the
 * service's static download map when a row is built.
 */
package com.example.wondershare.gamemarket.activity.admin;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.entity.App_downLoading;
import com.example.wondershare.gamemarket.getBitmapTask.SetImage;
import com.example.wondershare.gamemarket.getpackages.GetPakageNames;
import com.example.wondershare.gamemarket.net.WifiTools;
import com.example.wondershare.gamemarket.reciver.AdapterRefreshReceiver;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 已下载未安装界面
 * 
 */
@SuppressLint("NewApi")
public class F_loading extends Fragment {

	/**
	 * Opened in onCreate and released in onDestroy; every row and button handler reads and writes
	 * download state through it.
	 */
	private DbService dbService;
	private ListView listView;
	private List<App_downLoading> appList;
	/**
	 * Package names installed on the device; a completed download whose package is in this list is
	 * not offered for install.
	 */
	private List<String> pakageNames;
	private InstallaAdapter listViewAdapter;
	private GetPakageNames getPakageNames;

	/** 保存下载id和进度的Map */
	private Map<Integer, Integer> download;
	/**
	 * Null until onServiceConnected runs, so the row handlers that call it depend on the bind
	 * having completed first.
	 */
	private BreakDownloadService downloadService;
	private NotificationManager nm;
	/**
	 * Set true and false by the connection callbacks and checked in onDestroy, so unbindService is
	 * only called while a connection is recorded.
	 */
	private boolean serviceBound = false;
	private AdapterRefreshReceiver refreshReceiver;
	/**
	 * Maps a download id to the progress receiver currently registered for it. Putting a new
	 * receiver returns the previous one, which is then unregistered, so each id keeps one live
	 * receiver from these paths. onDestroy unregisters whatever remains.
	 */
	public Map<Integer, MyProReceiver> proReceivers = new HashMap<Integer, MyProReceiver>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取下载进度Map
		download = BreakDownloadService.download;
		nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// 建立数据库处理对象
		dbService = new DbServiceImp(getActivity());
		Intent intent = new Intent(getActivity(), BreakDownloadService.class);
		// Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if needed; the binding
		// completes asynchronously through conn.
		getActivity().bindService(intent, conn, 1);
		listViewAdapter = new InstallaAdapter();
		appList = new ArrayList<App_downLoading>();
		// 数据库查询到的数据集合
		queryDataFromDb();
		getPakageNames = new GetPakageNames(getActivity());
		pakageNames = getPakageNames.getInstallPakages();
		// The receiver is given the same adapter instance that backs the list, so refresh
		// broadcasts act on the displayed rows.
		refreshReceiver = new AdapterRefreshReceiver(dbService, listViewAdapter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		listView = (ListView) view.findViewById(R.id.listView1);
		listView.setVisibility(View.VISIBLE);
		// bindData appends, so the adapter starts with exactly the rows queryDataFromDb loaded in
		// onCreate.
		listViewAdapter.bindData(appList);
		listView.setAdapter(listViewAdapter);
		listViewAdapter.notifyDataSetChanged();
		return view;
	}

	@Override
	public void onDestroy() {
		if (dbService != null) {
			dbService.releaseConn();
		}
		if (serviceBound) {
			getActivity().unbindService(conn);
		}
		for (Map.Entry<Integer, MyProReceiver> entry : proReceivers.entrySet()) {
			getActivity().unregisterReceiver(entry.getValue());
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both the fragment's list and the adapter's copy are cleared before reloading, because
		// bindData appends and would otherwise duplicate every row.
		appList.clear();
		queryDataFromDb();
		pakageNames = getPakageNames.getInstallPakages();
		listViewAdapter.clearData();
		listViewAdapter.bindData(appList);
		listViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.refresh");
		// Registered here and unregistered in onStop, so refresh broadcasts are only handled while
		// the fragment is started.
		getActivity().registerReceiver(refreshReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (refreshReceiver != null) {
			getActivity().unregisterReceiver(refreshReceiver);
		}
	}

	// 查询数据库
	private void queryDataFromDb() {
		// Each map holds string columns and every value is copied as a string, so later code
		// parses id and size itself.
		List<Map<String, String>> muitlAppInfos = dbService.queryMuitlAppInfos();
		for (Map<String, String> map : muitlAppInfos) {
			App_downLoading downloadApp = new App_downLoading();
			downloadApp.setPos(map.get("pos"));
			downloadApp.setId(map.get("id"));
			downloadApp.setName(map.get("name"));
			downloadApp.setIcon_url(map.get("icon_url"));
			downloadApp.setCount(map.get("count"));
			downloadApp.setSize(map.get("size"));
			downloadApp.setApk_url(map.get("apk_url"));
			downloadApp.setState(map.get("state"));
			downloadApp.setLocalfile(map.get("localfile"));
			downloadApp.setPackagename(map.get("packagename"));
			appList.add(downloadApp);
		}
	}

	// 服务连接对象
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = ((BreakDownloadService.LocalBinder) service).getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Holds its own copy of the rows, filled by bindData and emptied by clearData. The delete
	 * handler removes from this copy only, and getView inflates a fresh row view on every call
	 * without reusing the passed view.
	 */
	public class InstallaAdapter extends BaseAdapter {
		private List<App_downLoading> list;

		public InstallaAdapter() {
			list = new ArrayList<App_downLoading>();
		}

		public void bindData(List<App_downLoading> lit) {
			list.addAll(lit);
		}

		public void clearData() {
			list.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View convertView = inflater.inflate(R.layout.recommend_list_item, arg2, false);
			RelativeLayout root = (RelativeLayout) convertView.findViewById(R.id.root);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_size = (TextView) convertView.findViewById(R.id.tv_downloadSize);
			TextView tv_downloadSpeed = (TextView) convertView.findViewById(R.id.tv_downloadSpeed);
			final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			final TextView tv_percent = (TextView) convertView.findViewById(R.id.tv_percent);
			final LinearLayout ll_pro = (LinearLayout) convertView.findViewById(R.id.ll_pro);
			final ImageView iv_state = (ImageView) convertView.findViewById(R.id.iv_state);
			final TextView tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			final LinearLayout ll_state = (LinearLayout) convertView.findViewById(R.id.ll_state);
			final LinearLayout ll_option = (LinearLayout) convertView.findViewById(R.id.lin_option);
			ll_option.setTag("invisible");
			RelativeLayout rel_delete = (RelativeLayout) convertView.findViewById(R.id.rel_delete);
			root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag records whether the option panel is shown; each click on the row
					// toggles it between the two states.
					if (ll_option.getTag().equals("invisible")) {
						ll_option.setVisibility(View.VISIBLE);
						ll_option.setTag("visible");
					} else if (ll_option.getTag().equals("visible")) {
						ll_option.setVisibility(View.GONE);
						ll_option.setTag("invisible");
					}
				}
			});
			rel_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancels the service download, removes its notification (the notification id
					// is the download id), deletes the database rows for the package and the local
					// apk, then drops the row from the adapter's list.
					App_downLoading app_downLoading = list.get(position);
					downloadService.cancelDownload(app_downLoading.getApk_url());
					nm.cancel(Integer.parseInt(app_downLoading.getId()));
					dbService.deleteAppInfosByPackage(new Object[]{app_downLoading.getPackagename()});
					File file = new File(SDcardTools.getInstance().getLocalFile(app_downLoading.getApk_url()));
					if (file != null && file.exists()) {
						file.delete();
					}
					// Removing by index shifts later rows down; notifyDataSetChanged rebuilds them
					// so their handlers capture the new positions.
					list.remove(position);
					listViewAdapter.notifyDataSetChanged();
				}
			});
			// The default look is an active download showing the pause button; the branches below
			// override it.
			iv_state.setImageResource(R.drawable.btn_pause);
			tv_state.setText("暂停");
			ll_pro.setVisibility(View.VISIBLE);
			progressBar.setMax(100);
			String pack = list.get(position).getPackagename();
			String apkUrl = list.get(position).getApk_url();
			File file = new File(SDcardTools.getInstance().getLocalFile(apkUrl));
			Map<String, String> map = dbService.querySimpleAppInfos(new String[]{list.get(position).getName()});
			// With no stored record or no state, the default pause look is left unchanged.
			if (map == null || map.get("state") == null) {
			} else if (map.get("state").equals("compelete") && file.exists() && !pakageNames.contains(pack)) {
				tv_state.setText("安装");
				iv_state.setImageResource(R.drawable.btn_install);
				ll_pro.setVisibility(View.GONE);
				tv_downloadSpeed.setText(list.get(position).getSize());
				tv_size.setText(list.get(position).getCount() + "次下载");
			} else {
				// Otherwise the row's own state chooses continue (progress kept visible) or retry
				// (progress hidden); any other state keeps the pause default.
				if (list.get(position).getState().equals("pause")) {
					iv_state.setImageResource(R.drawable.btn_continue);
					tv_state.setText("继续");
					ll_pro.setVisibility(View.VISIBLE);
					tv_downloadSpeed.setVisibility(View.VISIBLE);
				} else if (list.get(position).getState().equals("retry")) {
					iv_state.setImageResource(R.drawable.btn_download);
					tv_state.setText("重试");
					ll_pro.setVisibility(View.GONE);
					tv_downloadSpeed.setVisibility(View.GONE);
				}
			}

			// Download id parsed as an int; it keys the service's progress map, the receiver map
			// and the progress broadcast action.
			final int key = Integer.parseInt(list.get(position).getId());
			ll_state.setOnClickListener(new MyButtonListener(position, iv_state, tv_state, ll_pro,
					tv_percent, tv_downloadSpeed, tv_size, progressBar));
			tv_name.setText(list.get(position).getName());
			String url = list.get(position).getIcon_url();
			SetImage.setImage(getActivity(), imageView, url, 150, 150);// 设置图片
			// 取出Service中的数据
			Set<Integer> keySet = download.keySet();
			// No entry means the service reports no progress for this id, so the bar keeps its
			// initial value.
			if (download.size() == 0 || !keySet.contains(key)) {

			} else {
				Integer value = download.get(key);
				progressBar.setProgress(value);
				tv_percent.setText(value + "%");
				// A size such as "12.5MB" becomes "12.5 ", which Float.parseFloat accepts because
				// it trims whitespace; at 40 percent btm is 5.0, shown as "5.00 M/12.5  M".
				String tms = list.get(position).getSize().replace("MB", " ");
				float tm = Float.parseFloat(tms);
				float btm = value * tm / 100;
				DecimalFormat decimalFormat = new DecimalFormat("0.00");
				String tv_btm = decimalFormat.format(btm);
				tv_size.setText(tv_btm + " M/" + tms + " M");
				// The speed isn't known until the next progress broadcast arrives.
				tv_downloadSpeed.setText("0 K/S");
			}
			MyProReceiver myProReceiver = new MyProReceiver(list.get(position).getSize(), progressBar, tv_percent,
					tv_downloadSpeed, tv_size);
			IntentFilter intentFilter = new IntentFilter();
			// The action name ends with the download id, so each receiver only sees progress for
			// its own download.
			intentFilter.addAction("android.intent.action.progress" + key);
			getActivity().registerReceiver(myProReceiver, intentFilter);
			// 注销同一下载之前注册的广播接收者
			MyProReceiver oldReceiver = proReceivers.put(key, myProReceiver);
			if (oldReceiver != null) {
				getActivity().unregisterReceiver(oldReceiver);
			}
			return convertView;
		}
	}

	/**
	 * Updates one row's progress views from progress broadcasts. It holds the views through weak
	 * references and skips any view that has already been collected.
	 */
	private class MyProReceiver extends BroadcastReceiver {
		private WeakReference<ProgressBar> bar;
		private WeakReference<TextView> tv_percent;
		private WeakReference<TextView> tv_speed;
		private WeakReference<TextView> tv_size;
		private String size;

		public MyProReceiver(String size, ProgressBar progressBar2, TextView tv_percent2, TextView tv_downloadSpeed,
				TextView tv_size2) {
			this.bar = new WeakReference<ProgressBar>(progressBar2);
			this.tv_percent = new WeakReference<TextView>(tv_percent2);
			this.tv_speed = new WeakReference<TextView>(tv_downloadSpeed);
			this.tv_size = new WeakReference<TextView>(tv_size2);
			this.size = size;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// The extras carry the percentage as "pro" and the speed in K/S as "downloadSpeed".
			int pro = bundle.getInt("pro");
			int downloadSpeed = bundle.getInt("downloadSpeed");
			ProgressBar progressBar = bar.get();
			TextView tv = tv_percent.get();
			TextView speed = tv_speed.get();
			TextView tvSize = tv_size.get();
			String tms = size.replace("MB", "");
			float tm = Float.parseFloat(tms);
			// Downloaded megabytes are the percentage of the total size; for example 25 percent of
			// "8MB" gives 2.0, shown as "2.00 M/8 M".
			float btm = pro * tm / 100;
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			String tv_btm = decimalFormat.format(btm);
			if (progressBar != null) {
				progressBar.setProgress(pro);
			}
			if (tv != null) {
				tv.setText(pro + "%");
			}
			if (speed != null) {
				speed.setText(downloadSpeed + " K/S");
			}
			// At 100 percent the size text is left as last set.
			if (tvSize != null && pro != 100) {
				tvSize.setText(tv_btm + " M/" + tms + " M");
			}
		}
	}

	/**
	 * 正在下载按钮监听,继续、暂停下载
	 */
	private class MyButtonListener implements View.OnClickListener {

		/**
		 * Position captured when the row was built; onClick checks it against the adapter's
		 * current count before using it.
		 */
		private int mPosition;
		private ImageView iv_state;
		private TextView tv_state;
		private LinearLayout ll_pro;
		private TextView tv_downloadSpeed;
		private ProgressBar progressBar;
		private TextView tv_percent;
		private TextView tv_downloadSize;

		public MyButtonListener(int position, ImageView iv_state, TextView tv_state,
				LinearLayout ll_pro, TextView tv_percent, TextView tv_downloadSpeed, TextView tv_size,
				ProgressBar progressBar) {
			this.mPosition = position;
			this.iv_state = iv_state;
			this.tv_state = tv_state;
			this.ll_pro = ll_pro;
			this.tv_percent = tv_percent;
			this.tv_downloadSpeed = tv_downloadSpeed;
			this.tv_downloadSize = tv_size;
			this.progressBar = progressBar;
		}

		@Override
		public void onClick(View v) {
			// The adapter's rows may have shrunk through a delete or a refresh since this listener
			// was made, so a stale position is ignored.
			if (listViewAdapter.getCount() - 1 < mPosition) {
				return;
			}
			App_downLoading app_downLoading = (App_downLoading) listViewAdapter.getItem(mPosition);
			// The visible label stands for the state: continue or retry restarts the download,
			// pause pauses it, install launches the installer.
			if (tv_state.getText().equals("继续") || tv_state.getText().equals("重试")) {
				// A restart only happens while WifiTools reports a connection; otherwise the click
				// does nothing.
				if (WifiTools.isConnected(getActivity())) {
					ll_pro.setVisibility(View.VISIBLE);
					tv_downloadSpeed.setVisibility(View.VISIBLE);
					tv_state.setText("暂停");
					iv_state.setImageResource(R.drawable.btn_pause);
					// The database is marked loading, any running transfer for the url is paused,
					// then downNewFile starts it again under the same id and name.
					dbService.updateAppInfos(new Object[]{"loading", app_downLoading.getName()});
					downloadService.pauseDownload(app_downLoading.getApk_url());
					downloadService.downNewFile(app_downLoading.getApk_url(), app_downLoading.getId(), app_downLoading.getName());
					int key = Integer.parseInt(app_downLoading.getId());
					// A fresh receiver bound to this row's views replaces the one registered for
					// the id, so progress reaches this row after the restart.
					MyProReceiver myProReceiver = new MyProReceiver(app_downLoading.getSize(), progressBar, tv_percent,
							tv_downloadSpeed, tv_downloadSize);
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("android.intent.action.progress" + key);
					getActivity().registerReceiver(myProReceiver, intentFilter);
					// 注销同一下载之前注册的广播接收者
					MyProReceiver oldReceiver = proReceivers.put(key, myProReceiver);
					if (oldReceiver != null) {
						getActivity().unregisterReceiver(oldReceiver);
					}
				}
			} else if (tv_state.getText().equals("暂停")) {
				// Pausing updates the database first, then the service, and flips the label so the
				// next click resumes.
				dbService.updateAppInfos(new Object[]{"pause", app_downLoading.getName()});
				downloadService.pauseDownload(app_downLoading.getApk_url());
				tv_state.setText("继续");
				iv_state.setImageResource(R.drawable.btn_continue);
			} else if (tv_state.getText().equals("安装")) {
				File file = new File(SDcardTools.getInstance().getLocalFile(app_downLoading.getApk_url()));
				if (file != null) {
					// ACTION_VIEW with the apk MIME type on a file URI opens the system package
					// installer; the NEW_TASK flag is set for the launch.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					getActivity().startActivity(intent);
				}
			}
		}
	}
}
