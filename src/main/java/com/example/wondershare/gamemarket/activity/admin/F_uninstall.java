/*
 * Shows the apps the user has installed and offers to uninstall each one. queryAppInfo filters the
 * package manager's list down to non-system packages whose label differs from
 * TelephoneInfo.getAppName(). onCreateView and onResume both feed that result into
 * InstallaAdapter, so apps removed while the uninstall screen was open are gone on return. Each
 * row's uninstall button sends an ACTION_DELETE intent for that package.
 */
package com.example.wondershare.gamemarket.activity.admin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.entity.TelephoneInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装界面
 * 
 */
public class F_uninstall extends Fragment {

	private ListView listView;
	/**
	 * Set in onCreate, which runs before onCreateView, where queryAppInfo first needs it.
	 */
	private PackageManager packageManager;
	private InstallaAdapter installaAdapter;

	/** 读取包管理器中的信息 */
	private List<PackageInfo> queryAppInfo() {
		List<PackageInfo> mAppList = new ArrayList<PackageInfo>();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			String labelName = packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();
			// A clear FLAG_SYSTEM bit marks a user-installed app; the label comparison with
			// TelephoneInfo.getAppName() leaves out the app whose name matches.
			if ((packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0&&!labelName.equals(TelephoneInfo.getAppName()))
				mAppList.add(packageInfo);
		}
		return mAppList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packageManager = getActivity().getPackageManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_4_uninstall, container,
				false);
		listView = (ListView) view.findViewById(R.id.already_existing_lists);
		List<PackageInfo> query = queryAppInfo();
		installaAdapter = new InstallaAdapter();
		installaAdapter.bindData(query);
		listView.setAdapter(installaAdapter);
		installaAdapter.notifyDataSetChanged();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		List<PackageInfo> query = queryAppInfo();
		// Cleared before binding because bindData appends; without it each resume would repeat
		// every row.
		installaAdapter.clearData();
		installaAdapter.bindData(query);
		installaAdapter.notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		public ImageView appIcon;// 显示已安装应用图标
		public TextView appName;// 应用名称
		public TextView versionName;// 版本名称
		public LinearLayout ll_uninstall;
	}

	private class InstallaAdapter extends BaseAdapter {
		private List<PackageInfo> list;

		public InstallaAdapter() {
			list = new ArrayList<PackageInfo>();
		}

		public void bindData(List<PackageInfo> packageList) {
			list.addAll(packageList);
		}

		public void clearData() {
			list.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertview, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates and tags a holder only for new rows; recycled rows reuse theirs, and every
			// field is reset below for the new position.
			if (convertview == null) {
				convertview = LayoutInflater.from(getActivity()).inflate(
						R.layout.aleady_existion_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.appIcon = (ImageView) convertview
						.findViewById(R.id.installation_icon);
				viewHolder.appName = (TextView) convertview
						.findViewById(R.id.installation_name_text);
				viewHolder.versionName = (TextView) convertview
						.findViewById(R.id.version_name_text);
				viewHolder.ll_uninstall = (LinearLayout) convertview
						.findViewById(R.id.ll_uninstall);
				convertview.setTag(viewHolder);
			}
			viewHolder = (ViewHolder) convertview.getTag();
			PackageInfo packageInfo = list.get(pos);
			String appName = packageInfo.applicationInfo.loadLabel(
					getActivity().getPackageManager()).toString();
			final String packageName = packageInfo.packageName;
			String versionName = packageInfo.versionName;
			Drawable appIcon = packageInfo.applicationInfo.loadIcon(getActivity()
					.getPackageManager());
			viewHolder.appIcon.setImageDrawable(appIcon);
			viewHolder.appName.setText(appName);
			viewHolder.versionName.setText("版本: " + versionName);
			// The new listener replaces any previous one on a recycled row, so a click always uses
			// this position's package name.
			viewHolder.ll_uninstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A "package:" URI with ACTION_DELETE asks the system to uninstall that
					// package; the list is refreshed in onResume afterwards.
					Uri packageUri = Uri.parse("package:" + packageName);
					Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
					F_uninstall.this.getActivity().startActivity(intent);
				}
			});
			return convertview;
		}
	}
}
