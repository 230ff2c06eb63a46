/*
 * Builds the side drawer menu for one of two systems, chosen by the "name" argument: a header with
 * the user's photo, nick, points and a login or logoff button, and a list of menu items.
 * onCreateView reads preferences, binds the views, fills the adapter with the fixed items and then
 * the optional ones, shows any stored login, builds the dialogs and registers the broadcast
 * receivers for that system. Login and logoff arrive as broadcasts or from the logoff dialog, and
 * they update the header, the static Util fields and the check items. The host must call
 * setHandler before any login broadcast or logoff confirmation, because mHandler is posted to
 * without a null check.
 */
package com.example.wondershare.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.example.wondershare.R;
import com.example.wondershare.activity.CheckActivity;
import com.example.wondershare.activity.CheckArenaActivity;
import com.example.wondershare.activity.CheckArenaCommentActivity;
import com.example.wondershare.activity.CheckCommentActivity;
import com.example.wondershare.activity.GeneralizeActivity;
import com.example.wondershare.activity.HelpActivity;
import com.example.wondershare.activity.IntegrationChangeActivity;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.UserRandomLoginActivity;
import com.example.wondershare.gamemarket.activity.main.MarketMainActivity;
import com.example.wondershare.gamemarket.marketUpdate.MarketUpdate;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.model.VersionModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽屉菜单Fragment
 * 
 */
public class MenuFragment extends Fragment {
	private LinearLayout ll_menu_top, ll_menu_user, ll_menu_bottom;
	private Button btn_userLogin;
	private RoundImageView riv_userPhoto;
	private TextView tv_userNick, tv_userIntegration;
	private ListView menu_item_listview;
	private ImageView iv_userIntegrationInfo;
	private MyAdapter adapter;
	private ProgressDialog updateDialog;
	private ImageDownloader imageDownloader;

	/**
	 * Holds the points shown in the header as a string. It is compared with the stored money so
	 * that the header is redrawn only when the value changes.
	 */
	private String currentIntegration = "0";// 用户当前积分
	// 当前体系的名称
	private String currentName = "";
	// 当前体系名称标识，用以判断是哪个体系
	private String name = "";
	// 融合接口需要sharePref
	private SharedPreferences spOtherInfo;

	/* 在菜单中显示的项的名称 */
	private String generalizeStr = "";
	private String integrationChangeStr = "";
	private String checkStr = "审核";
	private String checkCommentStr = "审核评论";
	private String randomUserStr = "随机抽取用户";
	private String randomUserLoginStr = "选择用户登录";
	private String checkActivityStr = "审核活动";
	private String checkActivityCommentStr = "审核活动评论";

	private AlertDialog logoffDialog;

	private Handler mHandler;

	/**
	 * The order of calls matters. initVars sets name and the item strings that setData reads.
	 * initView binds the views that setLoginInfo writes to. initMenuList creates the adapter that
	 * addCheckItem needs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_fragment, container, false);
		spOtherInfo = Utils.getInstance().getSharedPreferences(getActivity());
		initVars();
		initView(view);
		initMenuList(view);
		setLoginInfo();
		initDialog();
		registerBroadcast();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Uses the same name test as registerBroadcast, so each receiver that was registered is
		// unregistered once. If name matches neither system, nothing was registered and nothing is
		// released here.
		if (name.equals(getResources().getString(R.string.app_name))) {
			if (wpLoginReceiver != null) {
				getActivity().unregisterReceiver(wpLoginReceiver);
			}
			if (wpOpenDrawerReceiver != null) {
				getActivity().unregisterReceiver(wpOpenDrawerReceiver);
			}
			if (wpMarketReceiver != null) {
				getActivity().unregisterReceiver(wpMarketReceiver);
			}
		}
		if (name.equals(getResources().getString(R.string.market_name))) {
			if (gameLoginReceiver != null) {
				getActivity().unregisterReceiver(gameLoginReceiver);
			}
			if (gameMarketReceiver != null) {
				getActivity().unregisterReceiver(gameMarketReceiver);
			}
		}
	}

	/**
	 * 接收菜单头部控件点击事件的类
	 */
	private class OnButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_menu_user: // 打开用户页
				// An empty uid means no one is logged in; setLogoffInfo clears it to "". A
				// logged-in user instead causes a tab change broadcast with index 3.
				if (Util.uid.equals("")) {
					LoginActivity.open(getActivity());
				} else {
					BroadcastUtils.sendChangeMainTabBroadcast(getActivity(), 3);
				}
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				break;
			case R.id.iv_userIntegrationInfo: // 打开推广页
				// Opens only when the generalize item is in the list. isItemExist returns 0 when
				// the item is absent, and the generalize item is always added after the fixed
				// items, so it never sits at index 0.
				if (adapter.isItemExist(generalizeStr) != 0) {
					GeneralizeActivity.open(getActivity());
					BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				}
				break;
			case R.id.btn_userLogin:
				// The button text serves as the login state: setLoginInfo sets it to the logoff
				// string and setLogoffInfo sets it to the login string.
				if (btn_userLogin.getText().toString().trim()
						.equals(getResources().getString(R.string.logoff))) {
					// 弹出确认框，注销当前用户
					logoffDialog.show();
				} else {
					// 登录
					LoginActivity.open(getActivity());
					BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				}
				break;
			}
		}

	}

	/**
	 * 菜单列表item点击事件的类
	 */
	private class onMenuItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Dispatches by item text, not by position, because the optional items are appended in
			// an order that depends on flags and login. Only the fixed items fall through to the
			// position switch below.
			Map<String, Object> item = (Map<String, Object>) adapter
					.getItem(position);
			String itemName = (String) item.get("text");
			if (itemName.equals(generalizeStr)) { // 推广
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				MobclickAgent.onEvent(getActivity().getApplicationContext(),
						"enter_generalize");
				GeneralizeActivity.open(getActivity());
			} else if (itemName.equals(integrationChangeStr)) {// 积分兑现
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				MobclickAgent.onEvent(getActivity().getApplicationContext(),
						"enter_generalize");
				IntegrationChangeActivity.open(getActivity(), null);
			} else if (itemName.equals(checkStr)) {// 审核
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				CheckActivity.open(getActivity(), itemName);
			} else if (itemName.equals(checkCommentStr)) {// 审核评论
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				CheckCommentActivity.open(getActivity(), itemName);
			} else if (itemName.equals(randomUserStr)) { // 随机抽取用户
				// The icon resource id doubles as the checkbox state. The toggle flips
				// Util.isRandomUser, saves it and redraws the list, and it leaves the drawer open.
				int icon = (Integer) (item.get("icon"));
				if (icon == R.drawable.ic_checkbox_unchecked) {
					item.put("icon", R.drawable.ic_checkbox_checked);
					Util.isRandomUser = true;
				} else {
					item.put("icon", R.drawable.ic_checkbox_unchecked);
					Util.isRandomUser = false;
				}
				SharePrefUtils.writeIsRandomUser(getActivity(),
						Util.isRandomUser);

				adapter.updateItem(item);
				adapter.notifyDataSetChanged();
			} else if (itemName.equals(randomUserLoginStr)) { // 选择用户登陆
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				UserRandomLoginActivity.open(getActivity(), itemName);
			} else if (itemName.equals(checkActivityStr)) {// 审核活动
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				CheckArenaActivity.open(getActivity(), itemName);
			} else if (itemName.equals(checkActivityCommentStr)) {// 审核活动评论
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				CheckArenaCommentActivity.open(getActivity(), itemName);
			} else if (itemName.equals(getString(R.string.open_gamemarket))) {// 游戏市场
				BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
				startActivity(new Intent(getActivity(), MarketMainActivity.class));
			} else {
				// Positions 0 to 2 always hold help, update and about, because setData adds them
				// first. The game market item at position 3 is already handled above by its text.
				switch (position) {
				case 0: // 帮助
					BroadcastUtils.sendCloseDrawerBroadcast(getActivity());
					HelpActivity.open(getActivity());
					break;
				case 1: // 检查版本
					// The market system hands the check to MarketUpdate. Otherwise the network is
					// checked first, and the spinner shown here is cancelled in the update()
					// callback.
					if (name.equals(getString(R.string.market_name))) {
						new MarketUpdate(getActivity(), "from_menu").update();
					} else if (!Utils.getInstance().isNetworkConnected(getActivity())) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.net_disabled),
								Toast.LENGTH_SHORT).show();
					} else {
						updateDialog.show();
						update();
					}
					break;
				case 2: // 关于
					showAboutDialog();
					break;
				}
			}
		}
	}

	/**
	 * 适配器
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Each entry holds "icon", an Integer drawable id, and "text", a String. getView casts
		 * both values, so every item must carry both keys.
		 */
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.menu_item, parent, false);
				holder.menu_layout = (RelativeLayout) convertView
						.findViewById(R.id.menu_item_layout);
				holder.menu_icon = (ImageView) convertView
						.findViewById(R.id.menu_item_icon);
				holder.menu_text = (TextView) convertView
						.findViewById(R.id.menu_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Backgrounds alternate by position. Adding or removing an item therefore shifts the
			// stripes of every item after it.
			if (position % 2 == 0) {
				holder.menu_layout
						.setBackgroundResource(R.drawable.bg_menu_item_1_selector);
			} else {
				holder.menu_layout
						.setBackgroundResource(R.drawable.bg_menu_item_2_selector);
			}
			holder.menu_icon.setImageResource((Integer) (list.get(position)
					.get("icon")));
			holder.menu_text
					.setText((String) (list.get(position).get("text")));
			return convertView;
		}

		/**
		 * 添加item（不存在时才添加）
		 */
		private void addItem(Map<String, Object> m) {
			// Skips the add when an item with the same text exists. This keeps repeated
			// setLoginInfo calls from adding the check items twice.
			int index = isItemExist((String) m.get("text"));
			if (index == 0) {
				list.add(m);
			}
		}

		/**
		 * 绑定数据
		 */
		private void bindData(List<Map<String, Object>> data) {
			// Replaces the list reference and makes no copy. When this is called after setAdapter,
			// the caller must call notifyDataSetChanged.
			list = data;
		}

		/**
		 * 判断item是否存在，返回其位置，不存在时返回0
		 */
		private int isItemExist(String itemName) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> m = list.get(i);
				// containsValue checks every value, but the icon values are Integers, so only the
				// String text can match itemName.
				if (m.containsValue(itemName)) {
					return i;
				}
			}
			return 0;
		}

		/**
		 * 移除item
		 */
		private void removeItem(String itemName) {
			// Removes the first entry with that text. When the text is absent, the list does not
			// change.
			int index = isItemExist(itemName);
			if (index != 0) {
				list.remove(index);
			}
		}

		/**
		 * 更新item
		 */
		private void updateItem(Map<String, Object> item) {
			// Replaces the entry that has the same text. In the random user toggle, the passed map
			// is the same object already held in the list, so it has already been changed in
			// place.
			int position = isItemExist((String) item.get("text"));
			if (position != 0) {
				list.set(position, item);
			}
		}

	}

	/**
	 * 容器
	 */
	private class ViewHolder {
		private RelativeLayout menu_layout;
		private ImageView menu_icon;
		private TextView menu_text;
	}

	/**
	 * 初始化Map集合，设置列表数据
	 */
	private List<Map<String, Object>> setData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Example: in the app_name system the list becomes help(0), update(1), about(2) and game
		// market(3). In any other system only the first three are added.
		String[] titles = new String[] { "帮助", "版本更新", "关于" };
		int[] imgId = new int[] { R.drawable.ic_menu_help,
				R.drawable.ic_update, R.drawable.ic_menu_about};
		for (int i = 0; i < titles.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", imgId[i]);
			map.put("text", titles[i]);
			list.add(map);
		}
		if (name.equals(getString(R.string.app_name))) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", R.drawable.ic_feikan);
			map.put("text", getString(R.string.open_gamemarket));
			list.add(map);
		}
		return list;
	}

	/**
	 * 添加推广item
	 */
	private void addGeneralizeItem() {
		// Adds the generalize and integration change items, each only if it is not already
		// present, and only when Util.isShowGeneralize is set.
		if (Util.isShowGeneralize) {
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("icon", R.drawable.ic_menu_integration);
			map1.put("text", generalizeStr);
			adapter.addItem(map1);
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("icon", R.drawable.ic_menu_money);
			map2.put("text", integrationChangeStr);
			adapter.addItem(map2);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 添加随机抽取用户item
	 */
	private void addRandomUserItem() {
		if (Util.isShowRandomUser) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Reads the saved flag, copies it into Util.isRandomUser and writes it back. The icon
			// then matches the global state when the list is first shown.
			boolean isRandomUser = SharePrefUtils.readIsRandomUser(getActivity());
			if (isRandomUser) {
				map.put("icon", R.drawable.ic_checkbox_checked);
				Util.isRandomUser = true;
			} else {
				map.put("icon", R.drawable.ic_checkbox_unchecked);
				Util.isRandomUser = false;
			}
			SharePrefUtils.writeIsRandomUser(getActivity(), Util.isRandomUser);
			map.put("text", randomUserStr);
			adapter.addItem(map);
			// 添加选择用户登录
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("icon", R.drawable.ic_menu_check);
			map2.put("text", randomUserLoginStr);
			adapter.addItem(map2);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 添加审核item
	 */
	private void addCheckItem() {
		// Reads the stored check flag each time it is called, and setLoginInfo calls it on every
		// login. When the flag is false, any check items left from an earlier login are removed.
		if (SharePrefUtils.readFlagCheckable(getActivity())) {
			// 添加审核
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("icon", R.drawable.ic_menu_check);
			map1.put("text", checkStr);
			adapter.addItem(map1);
			// 添加审核评论
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("icon", R.drawable.ic_menu_check);
			map2.put("text", checkCommentStr);
			adapter.addItem(map2);
			// 添加审核活动
			Map<String, Object> map3 = new HashMap<String, Object>();
			map3.put("icon", R.drawable.ic_menu_check);
			map3.put("text", checkActivityStr);
			adapter.addItem(map3);
			// 添加审核活动评论
			Map<String, Object> map4 = new HashMap<String, Object>();
			map4.put("icon", R.drawable.ic_menu_check);
			map4.put("text", checkActivityCommentStr);
			adapter.addItem(map4);

			adapter.notifyDataSetChanged();
		} else {
			removeCheckItem();
		}
	}

	/**
	 * 移除审核item
	 */
	private void removeCheckItem() {
		adapter.removeItem(checkStr);
		adapter.removeItem(checkCommentStr);
		adapter.removeItem(checkActivityStr);
		adapter.removeItem(checkActivityCommentStr);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 设置用户登录信息
	 */
	private void setLoginInfo() {
		// Copies the stored uid into Util.uid. The Sina and Tencent bind ids are written only when
		// their bind flag equals 1; otherwise the earlier static value is kept.
		UserInfoModel userInfo = SharePrefUtils.readUserInfo(getActivity());
		// 设置用户id
		Util.uid = userInfo.getWpUid();
		if (userInfo.getIssinabind() == 1) {
			Util.sinaBind = userInfo.getSinaid();
		}
		if (userInfo.getIstencentbind() == 1) {
			Util.tencentBind = userInfo.getTencentid();
		}

		// The header is filled only when both the head URL and the nick are non-empty. Otherwise
		// the views keep whatever they showed before.
		if (userInfo != null && !userInfo.getHead().equals("") && !userInfo.getNick().equals("")) {
			// The tag holds the URL and a placeholder image is shown first. The callback sets the
			// bitmap only when it is non-null.
			riv_userPhoto.setTag(userInfo.getHead());
			riv_userPhoto.setImageResource(R.drawable.ic_head_unknown);
			imageDownloader.imageDownload(riv_userPhoto.getTag().toString(),
					riv_userPhoto, null, "/WonderShare/userpic/", getActivity(),
					new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap,
								String imageUrl, String folderPath, byte[] bb) {
							if (riv_userPhoto != null && bitmap != null) {
								riv_userPhoto.setImageBitmap(bitmap);
							}
						}
					});
			tv_userNick.setText(userInfo.getNick());
			tv_userNick.setTextColor(Color.WHITE);
			btn_userLogin.setText(getResources().getString(R.string.logoff));
			String money = SharePrefUtils.readMoney(getActivity());
			// compareTo returns 0 only for equal strings, and an empty stored value is ignored.
			// Example: current "0" and stored "120" make the header show 120.
			if (!(currentIntegration.compareTo(money) == 0) && !money.equals("")) {
				this.currentIntegration = money;
				tv_userIntegration.setText(Html.fromHtml("积分 <font color='" + "white"
						+ "'>" + currentIntegration + "</font>"));
			}
			addCheckItem();
		}
	}

	/**
	 * 设置用户注销信息
	 */
	private void setLogoffInfo() {
		// Resets the header, removes the check items and clears the static uid and bind ids. The
		// generalize and random user items are left in the list.
		riv_userPhoto
				.setImageResource(R.drawable.ic_head_default);
		tv_userNick.setText("未登录");
		tv_userNick.setTextColor(getResources().getColor(R.color.gray));
		if (!currentIntegration.equals("0")) {
			currentIntegration = "0";
			tv_userIntegration.setText(Html.fromHtml("积分 <font color='" + "white"
					+ "'>" + currentIntegration + "</font>"));
		}
		btn_userLogin.setText(getResources().getString(R.string.login));
		// 移除审核item
		removeCheckItem();
		// 设置uid为""
		Util.uid = "";
		Util.sinaBind = "";
		Util.tencentBind = "";
	}

	/**
	 * 关于对话框
	 */
	private void showAboutDialog() {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_about, null, false);
		((TextView) view.findViewById(R.id.tv_guanfang_weibo))
				.setText("@ 示例官方微博");
		((TextView) view.findViewById(R.id.tv_copyright))
				.setText("Copyright © menuapp.example");

		// The version text is set only when the package info is found. On NameNotFoundException
		// the layout's default text stays.
		PackageInfo info = null;
		try {
			info = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			((TextView) view.findViewById(R.id.tv_version)).setText("V "
					+ info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("关于");
		builder.setView(view);
		builder.setPositiveButton("确定", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 初始化注销提示框，初始化进度对话框
	 */
	private void initDialog() {
		updateDialog = new ProgressDialog(getActivity());
		updateDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		updateDialog.setMessage("正在检查版本...");
		// Not cancelable, so the spinner stays until onFinish_Task in update() cancels it.
		updateDialog.setCancelable(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("警告");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("注销当前用户？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resets the local UI first, then clears the push alias and sends message 1001
				// with the IMEI to the host's handler. It then removes ShareSDK cookies and
				// accounts, clears the stored flags and user info, and finally broadcasts the
				// logoff with currentName.
				logoffDialog.cancel();
				// 设置用户注销后的信息
				setLogoffInfo();
				// 设置极光推送别名为空
				SharePrefUtils.writeJPushAlias(getActivity(), "");
				// 取消接收推送消息
				String phoneIMEI = Utils.getInstance().getPhoneIMEI(getActivity());
				mHandler.sendMessage(mHandler.obtainMessage(1001, phoneIMEI));

				ShareSDK.removeCookieOnAuthorize(true);
				// 移除第三方授权
				Platform sinaPlat = ShareSDK.getPlatform(SinaWeibo.NAME);
				// An account is removed only when its platform holds a non-empty stored user id.
				String sinaUserId = sinaPlat.getDb().getUserId();
				if (sinaUserId != null && !sinaUserId.equals("")) {
					sinaPlat.removeAccount();
				}
				Platform tencentPlat = ShareSDK.getPlatform(TencentWeibo.NAME);
				String tencentUserId = tencentPlat.getDb().getUserId();
				if (tencentUserId != null && !tencentUserId.equals("")) {
					tencentPlat.removeAccount();
				}
				// 置用户已申请推广包标志为false
				SharePrefUtils.writeFlagApplyGeneralizePackage(getActivity(), false);
				// 清除存储的个人信息
				SharePrefUtils.writeUserInfo(getActivity(), null);
				// 发送退出之后的广播
				BroadcastUtils.sendLogoffBroadcast(currentName, getActivity());
			}
		});
		builder.setNegativeButton("否", null);
		logoffDialog = builder.create();
	}

	/**
	 * 初始化变量
	 */
	private void initVars() {
		imageDownloader = new ImageDownloader();
		currentName = getResources().getString(R.string.app_name);
		// The arguments must contain "name". If they do not, name is null and the later
		// name.equals calls throw.
		name = getArguments().getString("name");
		generalizeStr = getResources().getString(R.string.generalization);
		integrationChangeStr = getResources().getString(
				R.string.integrationChange);
	}

	/**
	 * 初始化控件
	 */
	private void initView(View view) {
		ll_menu_top = (LinearLayout) view.findViewById(R.id.ll_menu_top);
		ll_menu_user = (LinearLayout) view.findViewById(R.id.ll_menu_user);
		ll_menu_bottom = (LinearLayout) view
				.findViewById(R.id.ll_menu_bottom);
		btn_userLogin = (Button) view.findViewById(R.id.btn_userLogin);
		riv_userPhoto = (RoundImageView) view
				.findViewById(R.id.riv_userPhoto);
		tv_userNick = (TextView) view.findViewById(R.id.tv_userNick);
		tv_userIntegration = (TextView) view
				.findViewById(R.id.tv_userIntegration);
		tv_userIntegration.setText(Html.fromHtml("积分 <font color='" + "white"
				+ "'>" + currentIntegration + "</font>"));
		iv_userIntegrationInfo = (ImageView) view
				.findViewById(R.id.iv_userIntegrationInfo);
		menu_item_listview = (ListView) view
				.findViewById(R.id.menu_item_listview);

		// Setting a listener, even a null one, makes the view clickable, so taps on these areas
		// are consumed and do not reach views beneath.
		ll_menu_top.setOnClickListener(null);
		ll_menu_bottom.setOnClickListener(null);
		// Each view gets its own listener instance, but they all share the same dispatch by view
		// id.
		ll_menu_user.setOnClickListener(new OnButtonClickListener());
		iv_userIntegrationInfo.setOnClickListener(new OnButtonClickListener());
		btn_userLogin.setOnClickListener(new OnButtonClickListener());
	}

	/**
	 * 初始化列表
	 */
	private void initMenuList(View view) {
		// Looks up the same ListView that initView already found.
		menu_item_listview = (ListView) view
				.findViewById(R.id.menu_item_listview);
		menu_item_listview.setDivider(null);
		adapter = new MyAdapter(getActivity());
		adapter.bindData(setData());
		menu_item_listview.setAdapter(adapter);
		menu_item_listview.setOnItemClickListener(new onMenuItemClickListener());
		// The optional items are appended after the fixed items, so their positions always start
		// after about, or after the game market item.
		addGeneralizeItem();
		addRandomUserItem();
	}

	// 广播接收器
	private MyWpLoginReceiver wpLoginReceiver;
	private MyGameLoginReceiver gameLoginReceiver;
	private MyWpOpenDrawerReceiver wpOpenDrawerReceiver;
	private MyWpMarketReceiver wpMarketReceiver;
	private MyGameMarketReceiver gameMarketReceiver;

	private void registerBroadcast() {
		// Registers receivers only for the system that name matches. onDestroyView repeats this
		// test when it unregisters them.
		if (name.equals(getResources().getString(R.string.app_name))) { // 当前为物品体系
			registerWpBroadcast();
		} else if (name.equals(getResources().getString(R.string.market_name))) { // 当前是游戏体系
			registerGameBroadcast();
		}
	}

	private void registerWpBroadcast() {
		// 登录后，退出登录后接收的广播
		wpLoginReceiver = new MyWpLoginReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// The action strings must match those of the senders exactly, or these receivers are never
		// called.
		intentFilter.addAction("android.intent.action.weiboLoginWupin");
		getActivity().registerReceiver(wpLoginReceiver, intentFilter);

		// 打开抽屉后，接收的广播
		wpOpenDrawerReceiver = new MyWpOpenDrawerReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("android.intent.action.openDrawer");
		getActivity().registerReceiver(wpOpenDrawerReceiver, intentFilter2);

		// 从其他体系切换到当前体系接收的广播
		wpMarketReceiver = new MyWpMarketReceiver();
		IntentFilter intentFilter3 = new IntentFilter();
		intentFilter3.addAction("android.intent.action.changeToWupin");
		getActivity().registerReceiver(wpMarketReceiver, intentFilter3);
	}

	private void registerGameBroadcast() {
		// 登录后，退出登录后接收的广播
		gameLoginReceiver = new MyGameLoginReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("android.intent.action.weiboLoginGameMarket");
		getActivity().registerReceiver(gameLoginReceiver, intentFilter2);

		// 从其他体系切换到当前体系接收的广播
		gameMarketReceiver = new MyGameMarketReceiver();
		IntentFilter intentFilter4 = new IntentFilter();
		intentFilter4.addAction("android.intent.action.changeToGameMarket");
		getActivity().registerReceiver(gameMarketReceiver, intentFilter4);
	}

	// 登录后，退出登录后接收的广播类
	private class MyWpLoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 判断是登录还是退出登录
			boolean logoff = intent.getBooleanExtra("logoff", false);
			boolean login = intent.getBooleanExtra("login", false);
			if (logoff) { // 退出登录
				setLogoffInfo();
			} else if (login) { // 登录
				setLoginInfo();
				// Hyphens are stripped from the uid before it is posted to the host handler as
				// message 1001.
				String wpid = Util.uid.replaceAll("-", "");
				mHandler.sendMessage(mHandler.obtainMessage(1001, wpid));
			}
		}
	}
	// 登录后，退出登录后接收的广播类
	private class MyGameLoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 判断是登录还是退出登录
			boolean logoff = intent.getBooleanExtra("logoff", false);
			boolean login = intent.getBooleanExtra("login", false);
			if (logoff) { // 退出登录
				setLogoffInfo();
			} else if (login) { // 登录
				setLoginInfo();
				String gameid = Util.uid.replaceAll("-", "");
				mHandler.sendMessage(mHandler.obtainMessage(1001, gameid));
			}
		}
	}

	// 打开抽屉后，接收的广播
	private class MyWpOpenDrawerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rereads the stored money each time the drawer opens. The header changes only when
			// the value differs and is non-empty.
			String money = SharePrefUtils.readMoney(getActivity());
			if (!(currentIntegration.compareTo(money) == 0)
					&& !money.equals("")) {
				currentIntegration = money;
				tv_userIntegration.setText(Html.fromHtml("积分 <font color='"
						+ "white" + "'>" + currentIntegration + "</font>"));
			}
		}

	}

	// 从其他体系切换到当前体系接收的广播类
	private class MyWpMarketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stores the system name sent with the switch; it is later passed with the logoff
			// broadcast.
			MenuFragment.this.currentName = intent.getStringExtra("currentName");
		}

	}

	// 从其他体系切换到当前体系接收的广播类
	private class MyGameMarketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MenuFragment.this.currentName = intent.getStringExtra("currentName");
		}

	}

	/**
	 * Must be called before any login broadcast or logoff confirmation, because mHandler is used
	 * without a null check.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	// 检测更新
	private void update() {
		// json格式
		JSONArray json = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ino", 1);
			jsonObject.put("ctype", 1);
			json.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = json.toString();
		TaskCore.getInstance(getActivity()).golfTask(new TaskListener() {

			@Override
			public void onFinish_Task(BasicAnalytic ba) {
				// The spinner is cancelled first, whatever the result. Code 200 with task 1 is
				// read as version data, code 500 shows a toast, and any other code gives no
				// feedback.
				updateDialog.cancel();
				if (ba.getC() == 200) {
					if (ba.getTaskNO() == 1) {
						Analytic_Query analytic_Query = (Analytic_Query) ba;
						VersionModel version = (VersionModel) analytic_Query
								.getObj();
						String toVer = version.getVer();
						String minVer = version.getMinVer();
						String apkname = version.getUrl();
						String content = version.getVcontent();
						// 判断版本更新
						boolean flag = AppUtils.isNeededUpdate(toVer,
								getActivity());
						if (flag == false) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle("提示");
							builder.setMessage("已是最新版本！");
							builder.setPositiveButton("确定", null);
							AlertDialog dialog = builder.create();
							dialog.show();
						} else {
							AppUtils.updateApk(toVer, minVer, content,
									getActivity(), apkname);
						}
					}
				} else if (ba.getC() == 500) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.net_connect_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		}, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
	}

}
