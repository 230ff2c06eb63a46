/*
 * Shows a full-screen popup with one grid button per ShareSDK platform. Clicking a button shares
 * the current PostInfoModel to Sina Weibo, Tencent Weibo, WeChat or WeChat Moments, then closes
 * the panel. The logo names from getData also decide which buttons are disabled. Share results
 * arrive through the PlatformActionListener callbacks and are posted via UIHandler to
 * handleMessage. There they become a single status notification, analytics events and, for
 * Moments, a points sync with the server. Without setInfoModel, shares go out with empty text.
 */
package com.example.wondershare.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.example.wondershare.R;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePopupView extends PopupWindow implements
		PlatformActionListener, Handler.Callback {
	/**
	 * The three listener callbacks all send MSG_ACTION_CCALLBACK and tell their outcome apart by
	 * arg1: 1 complete, 2 error, 3 cancel.
	 */
	private static final int MSG_TOAST = 1;
	private static final int MSG_ACTION_CCALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;

	private AlphaAnimation alphaIn;
	private AlphaAnimation alphaOut;
	private PlatformAdapter adapter;
	private Animation animationIn;
	private LinearLayout llBody;
	private LinearLayout llShareTips;
	private Context context;
	/**
	 * getImagePath sets this, as a side effect, to the picture's suffix from its last dot, for
	 * example ".gif". Callers read it right after that call.
	 */
	private String extension = "";
	private PostInfoModel infoModel;
	/**
	 * A single fixed id, so each status notification replaces the earlier one instead of stacking.
	 */
	private final int notificationId = 165191050;
	private Platform[] platforms;
	private SharedPreferences spOtherInfo;
	private View shareView;
	
	public SharePopupView(Activity context) {
		super(context);
		this.context = context;
		shareView = LayoutInflater.from(context).inflate(R.layout.window_share,
				null);
		spOtherInfo = Utils.getInstance().getSharedPreferences(context);

		initPlatforms();

		// 设置取消按钮的点击事件
		Button cancel = (Button) shareView.findViewById(R.id.btn_share_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// 设置弹出窗体的View
		setContentView(shareView);
		// 设置弹出窗体的宽
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体可点击
		setFocusable(true);
		// 设置弹出窗体动画效果
		setAnimationStyle(R.style.HalfAlphaAnimation);

		llBody = (LinearLayout) shareView.findViewById(R.id.ll_share_body);
		alphaIn = new AlphaAnimation(0.0f, 1.0f);
		alphaIn.setStartOffset(500);
		alphaIn.setDuration(300);
		alphaIn.setFillAfter(true);
		alphaIn.setInterpolator(new LinearInterpolator());
		alphaOut = new AlphaAnimation(1.0f, 0.0f);
		alphaOut.setDuration(200);
		alphaOut.setFillAfter(true);
		alphaOut.setInterpolator(new LinearInterpolator());
		llShareTips = (LinearLayout) shareView
				.findViewById(R.id.ll_share_tips);
		// Touching the visible tips fades them out over 200 ms, hides them and consumes the touch.
		// Once they are hidden, touches pass through.
		llShareTips.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (llShareTips.getVisibility() == View.VISIBLE) {
					llShareTips.startAnimation(alphaOut);
					llShareTips.setVisibility(View.GONE);
					return true;
				}
				return false;
			}
		});

		animationIn = AnimationUtils.loadAnimation(context,
				R.anim.slide_in_from_bottom);

		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0x000000);
		// 设置弹出窗体的背景
		setBackgroundDrawable(dw);

		// 点击分享面板上方的区域时关闭窗体
		shareView.setOnTouchListener(new View.OnTouchListener() {
			// Dismisses when the finger lifts anywhere above the top edge of the panel body.
			// Returning true consumes every touch that reaches the root view.
			public boolean onTouch(View v, MotionEvent event) {
				int height = shareView.findViewById(R.id.ll_share_body)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	public SharePopupView(Context context) {
		super(context);
	}

	/**
	 * Builds one map per platform, in the order getPlatformList returns them, holding only the
	 * "logoRes" drawable name. The adapter positions and the click listener's fixed platform order
	 * both index into this list.
	 */
	private List<Map<String, String>> getData() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < platforms.length; i++) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("logoRes", getLogoRes(platforms[i]));
			list.add(data);
		}
		return list;
	}

	/**
	 * fileName is getImageName(pic) without its first character. The method looks in
	 * WonderShare/postpic under the external path, first for that name without its extension and
	 * then with it. It returns the first path getBitmapFromSdcard accepts, or "" if neither
	 * passes. For "b.jpg" it tries postpic/b, then postpic/b.jpg. pic must contain a dot, or
	 * substring(-1) throws.
	 */
	private String getImagePath(String pic) {
		String fileName = Util.getInstance().getImageName(pic).substring(1);
		extension = pic.substring(pic.lastIndexOf("."));
		String storePath = Util.getInstance().getExtPath()
				+ "/WonderShare/postpic/";
		String imgPath = storePath + fileName.substring(0, fileName.lastIndexOf("."));
		if (!Util.getInstance().getBitmapFromSdcard(imgPath)) {
			if (Util.getInstance().getBitmapFromSdcard(storePath + fileName)) {
				imgPath = storePath + fileName;
			} else {
				imgPath = "";
			}
		}
		return imgPath;
	}

	/**
	 * Builds "share_", then the lowercased platform name, then a suffix. The suffix is "_dark" for
	 * a Weibo platform whose stored user id is empty, or for a WeChat platform when package
	 * com.tencent.mm is not installed. Otherwise it is "_selector". A name ending in dark disables
	 * its grid button.
	 */
	private String getLogoRes(Platform plat) {
		String name = plat.getName();
		String logoRes = "share_" + name.toLowerCase();
		String userId = plat.getDb().getUserId();
		// 判断指定平台是否已经完成授权
		String suffix = (name.equals(SinaWeibo.NAME) && userId.equals(""))
				|| (name.equals(TencentWeibo.NAME) && userId.equals("")) ? "_dark"
				: "_selector";
		return logoRes + ((name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME))
				&& !AppUtils.isApkInstalled(context, "com.tencent.mm") ? "_dark"
				: suffix);
	}

	/**
	 * Any other platform name leaves nameRes at 0, which getString rejects with
	 * Resources.NotFoundException.
	 */
	private String getPlatName_CN(String pName) {
		int nameRes = 0;
		if (pName.equals(SinaWeibo.NAME)) {
			nameRes = R.string.sina_weibo;
		} else if (pName.equals(TencentWeibo.NAME)) {
			nameRes = R.string.tencent_weibo;
		} else if (pName.equals(Wechat.NAME)) {
			nameRes = R.string.wechat;
		} else if (pName.equals(WechatMoments.NAME)) {
			nameRes = R.string.wechat_moments;
		}
		return context.getResources().getString(nameRes);
	}

	/**
	 * Any other platform gets "", which handleMessage treats as no analytics event.
	 */
	private String getShareFinishEvent(String pName) {
		String sFinEve = "";
		if (pName.equals(SinaWeibo.NAME)) {
			sFinEve = "share_weibo_finish";
		} else if (pName.equals(TencentWeibo.NAME)) {
			sFinEve = "share_tencent_finish";
		} else if (pName.equals(Wechat.NAME)) {
			sFinEve = "share_weixin_finish";
		} else if (pName.equals(WechatMoments.NAME)) {
			sFinEve = "share_weixinpengyouquan_finish";
		}
		return sFinEve;
	}

	// 获取项目分享链接
	private String getShareUrl(String pid) {
		// A null or empty id yields no link at all rather than a URL with an empty pid.
		if (pid == null || pid.equals(""))
			return "";
		String userid = ""+SharePrefUtils.readUserId(context);
		return "http://share.example/Fenxiang/index.html?" + "pid=" + pid
				+ "&uid=" + userid;
	}

	private void initPlatforms() {
		GridView gvShare = (GridView) shareView
				.findViewById(R.id.gridView_share);
		platforms = ShareSDK.getPlatformList(context);
		adapter = new PlatformAdapter();
		adapter.bindData(getData());
		gvShare.setAdapter(adapter);
	}

	/**
	 * Sends a one-item JSON array through TaskCore. For example, ino 38 with sharetype 1 sends
	 * json={"data":[{"ino":38,"uid":...,"sharetype":1}]}. sharetype is added only for ino 38 when
	 * it is nonzero. The listener records the outcome in shared preferences, which decide whether
	 * later calls are made.
	 */
	private void sendDataToServer(int ino, final int sharetype) {
		try {
			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			jo.put("ino", ino);
			jo.put("uid", Util.uid);
			if (ino == 38) {
				if (sharetype != 0) {
					jo.put("sharetype", sharetype);
				}
			}
			ja.put(jo);
			String json = ja.toString();
			TaskCore.getInstance(context).golfTask(new TaskListener() {
				@Override
				public void onFinish_Task(BasicAnalytic ban) {
					// Task 21 stores whether the request returned 200. A false flag makes the next
					// share click send it again.
					if (ban.getTaskNO() == 21) {
						if (ban.getC() == 200) { // 申请成功
							SharePrefUtils.writeFlagApplyGeneralizePackage(
									context, true);
							MobclickAgent.onEvent(context, "qudaopkg_create_shenqing");
						} else {
							SharePrefUtils.writeFlagApplyGeneralizePackage(
									context, false);
						}
					}
					// For task 38, codes 200 and 202 both mark this share type as done, but only
					// 200 stores the returned money and shows the reward toast. Any other code
					// leaves the flag false, so the next Moments share retries.
					if (ban.getTaskNO() == 38) { // 同步积分
						if (ban.getC() == 200) { // 同步成功
							SharePrefUtils.writeFlagFirstShare(context,
									sharetype, true);
							SharePrefUtils.writeMoney(context, ((Analytic_Query) ban)
									.getObj().toString());
							Toast.makeText(context, "恭喜您，获得了100积分奖励", Toast.LENGTH_SHORT)
									.show();
						} else if (ban.getC() == 202) {
							SharePrefUtils.writeFlagFirstShare(context,
									sharetype, true);
						} else { // 同步失败
							SharePrefUtils.writeFlagFirstShare(context,
									sharetype, false);
						}
					}
				}
			}, "json={\"data\":" + json + "}", spOtherInfo, "1", true);
		} catch (JSONException e) {
			// On a JSON error nothing is sent and no flag changes.
			e.printStackTrace();
		}
	}

	/**
	 * Takes title, details and pic from infoModel. A null model becomes empty strings, and a pic
	 * that is null or the text "null" counts as no picture. The progress notification uses
	 * cancelTime 0, so it stays until a result replaces it. A name outside the four platforms
	 * shares nothing and shows only "...".
	 */
	private void shareToPlatform(String pName) {
		String ptitle = "";
		String pdetails = "";
		String pic = "";
		if (infoModel != null) {
			ptitle = infoModel.getPtitle();
			pdetails = infoModel.getPdetails();
			pic = infoModel.getPic();
			if (pic == null || pic.equals("null")) {
				pic = "";
			}
		}
		String sText = "";
		if (pName.equals(SinaWeibo.NAME) || pName.equals(TencentWeibo.NAME)) {
			shareToWeibo(ptitle, pdetails, pic, pName);
			sText = "正在分享到" + getPlatName_CN(pName);
		}
		if (pName.equals(Wechat.NAME) || pName.equals(WechatMoments.NAME)) {
			shareToWechat(ptitle, pdetails, pic, pName);
			sText = "正在准备分享到" + getPlatName_CN(pName);
		}
		showNotification(0, sText + "...");
	}

	/**
	 * Shares as a web page. Any picture except a .gif is attached, preferring the cached local
	 * file to the remote URL. An empty text falls back to the app name as the title and to the
	 * share link as the body.
	 */
	private void shareToWechat(String pid, String text, String pstrUrl,
			String platformName) {
		Platform.ShareParams sp = new Platform.ShareParams();
		if (!pstrUrl.equals("")) {
			String imagePath = getImagePath(pstrUrl);
			// extension was just set by the getImagePath call above, so the two must stay in this
			// order.
			if (!extension.equals(".gif")) {
				if (!imagePath.equals("")) { // 本地优先
					sp.setImagePath(imagePath);
				} else {
					sp.setImageUrl(pstrUrl);
				}
			}
		}
		if (text.equals("")) {
			sp.setTitle(context.getResources().getString(R.string.app_name));
		} else {
			sp.setTitle(text);
		}
		sp.setUrl(getShareUrl(pid));
		if (text.equals("")) {
			sp.setText(getShareUrl(pid));
		} else {
			sp.setText(text);
		}
		sp.setShareType(Platform.SHARE_WEBPAGE);
		Platform plat = ShareSDK.getPlatform(platformName);
		plat.setPlatformActionListener(this);
		plat.share(sp);
	}

	/**
	 * Details longer than 117 characters are cut to 116 plus "...", so 200 characters become 119.
	 * The link is then appended with no separator. Without a picture this stays a text share; with
	 * one, a .gif uses type 9 and anything else uses SHARE_IMAGE.
	 */
	private void shareToWeibo(String pid, String pdetails, String pstrUrl,
			String platformName) {
		Platform.ShareParams sp = new Platform.ShareParams();
		int shareType = Platform.SHARE_TEXT;
		if (pdetails.length() > 117) {
			pdetails = pdetails.substring(0, 116) + "...";
		}
		sp.setText(pdetails + getShareUrl(pid));
		if (!pstrUrl.equals("")) {
			String imagePath = getImagePath(pstrUrl);
			if (!imagePath.equals("")) { // 本地优先
				sp.setImagePath(imagePath);
			} else {
				sp.setImageUrl(pstrUrl);
			}
			shareType = extension.equals(".gif") ? 9
					: Platform.SHARE_IMAGE;
		}
		sp.setShareType(shareType);
		Platform plat = ShareSDK.getPlatform(platformName);
		plat.setPlatformActionListener(this);
		plat.share(sp);
	}

	/**
	 * Always clears the current status notification first. For cancelTime >= 0 it then posts a new
	 * ongoing one with the text. A positive cancelTime also schedules MSG_CANCEL_NOTIFY to remove
	 * it after that many milliseconds, while a negative value only clears. Any failure is caught
	 * and logged.
	 */
	private void showNotification(long cancelTime, String text) {
		try {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notificationId);
			if (cancelTime >= 0) {
				Notification notification = new NotificationCompat.Builder(
						context)
						.setSmallIcon(R.drawable.icon_36)
						.setLargeIcon(
								BitmapFactory.decodeResource(
										context.getResources(),
										R.drawable.icon_72)).setTicker(text)
						.setContentTitle(
								context.getResources().getString(
										R.string.app_name))
						.setContentText(text).build();
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				nm.notify(notificationId, notification);

				if (cancelTime > 0) {
					Message msg = new Message();
					msg.what = MSG_CANCEL_NOTIFY;
					msg.obj = nm;
					UIHandler.sendMessageDelayed(msg, cancelTime, this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the messages posted through UIHandler. For share results, arg1 picks the branch, and
	 * every path returns false.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_TOAST: {
			String text = String.valueOf(msg.obj);
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_ACTION_CCALLBACK: {
			Platform plat = (Platform) msg.obj;
			String platName = plat.getName();
			switch (msg.arg1) {
			case 1: {
				// 成功
				String sElement = getShareFinishEvent(platName);
				if (!sElement.equals("")) {
					MobclickAgent.onEvent(context.getApplicationContext(), sElement);
				}
				// Weibo success shows for 2000 ms. WeChat and Moments keep -1, so showNotification
				// only clears the "preparing" notification.
				int cnlTime = -1;
				if (platName.equals(SinaWeibo.NAME)
						|| platName.equals(TencentWeibo.NAME)) {
					cnlTime = 2000;
				}
				if (platName.equals(WechatMoments.NAME)) {
					// 朋友圈分享，同步积分
					if (!SharePrefUtils.readFlagFirstShare(context, 1)) {
						sendDataToServer(38, 1);
					}
				}
				String sText = getPlatName_CN(platName)
						+ context.getResources()
								.getString(R.string.share_completed);
				showNotification(cnlTime, sText);
			}
				break;
			case 2: {
				// 失败
				String sText = getPlatName_CN(platName)
						+ context.getResources().getString(
								R.string.share_failed);
				showNotification(2000, sText);
			}
				break;
			case 3: {
				// 取消
				String sText = "取消" + getPlatName_CN(platName) + "分享";
				showNotification(2000, sText);
			}
				break;
			}
		}
			break;
		case MSG_CANCEL_NOTIFY: {
			NotificationManager nm = (NotificationManager) msg.obj;
			if (nm != null) {
				nm.cancel(notificationId);
			}
		}
			break;
		}
		return false;
	}

	/**
	 * All three listener callbacks only pack the platform and action into a message for
	 * handleMessage. Notifications, toasts and network calls therefore run there, not inside the
	 * ShareSDK callback.
	 */
	public void onCancel(Platform plat, int action) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	public void onError(Platform plat, int action, Throwable t) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * Rebuilds the logo names so changes in authorization or installed apps show up in the
	 * buttons' enabled state.
	 */
	public void refreshData() {
		adapter.bindData(getData());
		adapter.notifyDataSetChanged();
	}

	public void setInfoModel(PostInfoModel infoModel) {
		this.infoModel = infoModel;
	}

	/**
	 * Slides the body in. While first share type 1 is unrecorded, the tips also fade in after a
	 * 500 ms delay over 300 ms.
	 */
	public void startAnimation() {
		llBody.startAnimation(animationIn);
		if (!SharePrefUtils.readFlagFirstShare(context, 1)) {
			llShareTips.setVisibility(View.VISIBLE);
			llShareTips.startAnimation(alphaIn);
		} else {
			llShareTips.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps grid positions to fixed platforms: 0 Moments, 1 WeChat, 2 Sina Weibo, 3 Tencent Weibo.
	 * This matches the logos only if ShareSDK lists the platforms in that order. Positions past 3
	 * leave the name empty.
	 */
	private class OnShareItemClickListener implements View.OnClickListener {
		private int position;

		public OnShareItemClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			String platName = "";
			switch (position) {
			case 0:
				platName = WechatMoments.NAME;
				break;
			case 1:
				platName = Wechat.NAME;
				break;
			case 2:
				platName = SinaWeibo.NAME;
				break;
			case 3:
				platName = TencentWeibo.NAME;
				break;
			}

			// The channel request (task 21) repeats on every click until it has succeeded once.
			if (!SharePrefUtils.readFlagApplyGeneralizePackage(context)) { // 第一次分享时申请渠道码
				sendDataToServer(21, 0);
			}

			shareToPlatform(platName);
			dismiss();
		}
	}

	/**
	 * bindData must run before the grid asks for getCount, as initPlatforms does before
	 * setAdapter.
	 */
	private class PlatformAdapter extends BaseAdapter {
		private List<Map<String, String>> ls;

		public void bindData(List<Map<String, String>> list) {
			ls = list;
		}

		public int getCount() {
			return ls.size();
		}

		public Object getItem(int position) {
			return ls.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Button btn;
			if (convertView == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.window_share_item, parent, false);
				btn = (Button) view.findViewById(R.id.btn_share_item);
				view.setTag(btn);
			} else {
				view = convertView;
				btn = (Button) convertView.getTag();
			}

			// 显示logo
			int logoRes = cn.sharesdk.framework.utils.R.getBitmapRes(context,
					ls.get(position).get("logoRes"));
			btn.setBackgroundResource(logoRes);

			// 平台未授权或未安装时禁用
			btn.setEnabled(!ls.get(position).get("logoRes").endsWith("dark"));
			btn.setOnClickListener(new OnShareItemClickListener(position));
			return view;
		}
	}
}
