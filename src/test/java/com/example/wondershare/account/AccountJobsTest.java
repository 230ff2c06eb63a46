/*
 * Drives the app's account features end to end under Robolectric: signing in through ShareSDK's
 * SinaWeibo platform and signing out from the drawer, moderator-only drawer rows and choosing a
 * user, referral points and cash-out, sharing a post, push messages, version checks and the about
 * dialog. Each test starts with app.toMain(), acts through views, dialogs and Robolectric shadows,
 * and waits with pass, until or eventually while replies arrive in the background. The helpers
 * read drawer rows and dialog texts, switch the network, set the device id, send push broadcasts
 * and count stored posts. Any device or network state a screen reads must be set before the step
 * that shows that screen.
 */
package com.example.wondershare.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.wondershare.AppDriver;
import com.example.wondershare.R;
import com.example.wondershare.activity.ArenaDetailActivity;
import com.example.wondershare.activity.GeneralizeActivity;
import com.example.wondershare.activity.IntegrationChangeActivity;
import com.example.wondershare.activity.JPushDetailActivity;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.activity.UserRandomLoginActivity;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeActivity;
import cn.sharesdk.sina.weibo.SinaWeibo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each from the app's start against the reading-service replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own AppDriver.
	 */
	private final AppDriver app = new AppDriver();
	/**
	 * System services are taken from this application object, and they are the ones the shadows
	 * below change.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	private String text(int id) {
		// Reads a TextView of the front activity; the cast fails if the id belongs to another view
		// type.
		return ((TextView) app.current.findViewById(id)).getText().toString();
	}

	/** The drawer rows' texts. */
	private List<String> rows() {
		ListView l = (ListView) app.current.findViewById(R.id.menu_item_listview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++) {
			// Each drawer item is a map whose "text" key holds the row label; the cast fails if
			// the adapter yields anything else.
			out.add((String) ((Map<?, ?>) l.getItemAtPosition(i)).get("text"));
		}
		return out;
	}

	/** Opens the drawer, as a person does before tapping its rows and buttons. */
	private void drawer() throws Exception {
		((DrawerLayout) app.current.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
		// The pause gives the drawer half a second to finish opening before anything in it is
		// tapped.
		app.pass(500);
	}

	/** Taps the drawer row with that text. */
	private void row(String text) throws Exception {
		app.menuRow(text);
		app.pass(500);
	}

	private static void button(int which) {
		// Works on the latest AlertDialog Robolectric recorded, so it must come after the click
		// that opens the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}

	private static String alert() {
		// Acts on the same latest dialog as button, so the same ordering rule applies.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are set together; null removes the info for that type, so the app
		// sees no connection of either kind.
		for (int t : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(cm).setNetworkInfo(t, on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					t, 0, true, NetworkInfo.State.CONNECTED) : null);
		}
	}

	/** A device whose IMEI the server lists for the moderator's tools. */
	private void moderatorDevice() {
		// Must run before app.toMain(), because the tests read the drawer rows right after start.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
	}

	/** The moderator picks the user named nick from the random-user list. */
	private void loginAs(String nick) throws Exception {
		row("选择用户登录");
		UserRandomLoginActivity u = app.waitFor(UserRandomLoginActivity.class, 2000);
		ListView l = (ListView) u.findViewById(R.id.lv_random_user_list);
		// The list must hold more than five entries before matching starts. The first item whose
		// trimmed toString equals nick is clicked. If none matches, nothing is clicked and the
		// later wait or the nick assertion fails.
		assertTrue(app.until(() -> l.getCount() > 5, 3000));
		for (int i = 0; i < l.getCount(); i++) {
			if (l.getItemAtPosition(i).toString().trim().equals(nick)) {
				l.performItemClick(null, i, i);
				break;
			}
		}
		app.waitFor(MainActivity.class, 3000);
		app.pass(500);
		assertEquals(nick, text(R.id.tv_userNick));
	}

	private void push(String json) {
		// Using the package name as category limits delivery to receivers registered for this app,
		// and the extra carries the JSON payload.
		ctx.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(ctx.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, json));
		// Receivers run on the main looper, so idling it delivers the broadcast before the caller
		// looks at notifications.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private Notification notification(int id) {
		// Gives null while no notification with that id has been posted.
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private int cached() throws Exception {
		// Asks the local post store with a fixed JSON query of up to 50 items and returns how many
		// come back.
		return PostInfoManager.getInstance(ctx).getPostInfo(new org.json.JSONObject("{ptype:2,ptid:'',action:0,pid:'',getcount:50}")).size();
	}

	/** The colour of the Sina account's avatar (stubs/data/reading/avatar1.png). */
	private static boolean orange(int p) {
		// A pixel counts as a match when red is above 200 and blue below 80, whatever green is;
		// for example 0xFFF0A030 matches, with red 240 and blue 48.
		return android.graphics.Color.red(p) > 200 && android.graphics.Color.blue(p) < 80;
	}

	@Test
	public void loginWithWeibo() throws Exception {
		app.toMain();
		assertFalse(rows().contains("选择用户登录")); // a plain device
		drawer();
		app.current.findViewById(R.id.btn_userLogin).performClick();
		LoginActivity login = app.waitFor(LoginActivity.class, 2000);
		// While offline, the tap only raises the toast checked next and does not open the
		// authorize screen.
		online(false);
		login.findViewById(R.id.btnSinaLogin).performClick();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		online(true);
		login.findViewById(R.id.btnSinaLogin).performClick();
		// The first attempt is cancelled on the authorize screen. The login screen is then found
		// again and the second attempt is accepted.
		AppDriver.click(app.waitFor(AuthorizeActivity.class, 2000), "取消");
		assertTrue(app.until(() -> "授权已取消".equals(ShadowToast.getTextOfLatestToast()), 3000));
		app.waitFor(LoginActivity.class, 2000).findViewById(R.id.btnSinaLogin).performClick();
		AppDriver.click(app.waitFor(AuthorizeActivity.class, 2000), "授权");
		app.waitFor(MainActivity.class, 8000);
		// Waits up to 10 s until the avatar is a BitmapDrawable and its pixel at (24,24) passes
		// orange().
		assertTrue(app.until(() -> ((ImageView) app.current.findViewById(R.id.riv_userPhoto)).getDrawable() instanceof BitmapDrawable
				&& orange(((BitmapDrawable) ((ImageView) app.current.findViewById(R.id.riv_userPhoto)).getDrawable()).getBitmap().getPixel(24, 24)), 10000));
		assertEquals("微博用户阿青", text(R.id.tv_userNick));
		assertEquals("注销", text(R.id.btn_userLogin));
		// The shown text is used as the failure message. The pattern needs a positive number
		// without a leading zero, such as 积分 120.
		assertTrue(text(R.id.tv_userIntegration), text(R.id.tv_userIntegration).matches("积分 [1-9]\\d*"));
	}

	@Test
	public void logoffFromDrawer() throws Exception {
		app.toMain();
		app.login(false);
		drawer();
		app.current.findViewById(R.id.btn_userLogin).performClick();
		button(AlertDialog.BUTTON_NEGATIVE); // "否": still logged in
		assertEquals("注销", text(R.id.btn_userLogin));
		// The first dialog was declined; this second tap opens the confirmation again, and its
		// message is checked before it is accepted.
		app.current.findViewById(R.id.btn_userLogin).performClick();
		assertEquals("注销当前用户？", alert());
		button(AlertDialog.BUTTON_POSITIVE);
		app.pass(500);
		assertEquals("未登录", text(R.id.tv_userNick));
		assertEquals("登录", text(R.id.btn_userLogin));
		assertEquals("积分 0", text(R.id.tv_userIntegration));
		// Signing out must clear both the app's static uid and the user id kept in ShareSDK's
		// platform database.
		assertEquals("", Util.uid);
		assertEquals("", ShareSDK.getPlatform(SinaWeibo.NAME).getDb().getUserId());
	}

	@Test
	public void moderatorToolsAndChosenUser() throws Exception {
		moderatorDevice();
		app.toMain();
		// Before anyone signs in, the device alone adds the user-choice row but none of the review
		// rows.
		assertTrue(rows().contains("选择用户登录"));
		assertFalse(rows().contains("审核"));
		app.login(true);
		// Passing rows() as the message prints the actual rows if the check fails.
		assertTrue(rows().toString(), rows().containsAll(java.util.Arrays.asList("审核", "审核评论", "审核活动", "审核活动评论")));
		// Each tap on this row toggles it. The first tap sets the checked icon and both the static
		// flag and the stored preference; the second tap clears both.
		row("随机抽取用户");
		ListView l = (ListView) app.current.findViewById(R.id.menu_item_listview);
		// Reads rows() again so the index matches the adapter as it is now.
		assertEquals(R.drawable.ic_checkbox_checked, ((Map<?, ?>) l.getItemAtPosition(rows().indexOf("随机抽取用户"))).get("icon"));
		assertTrue(Util.isRandomUser && SharePrefUtils.readIsRandomUser(ctx));
		row("随机抽取用户");
		assertFalse(Util.isRandomUser || SharePrefUtils.readIsRandomUser(ctx));
		loginAs("小明");
		// Picking a user replaces the moderator's uid with the chosen user's.
		assertEquals("u2", Util.uid);
		assertFalse(rows().contains("审核")); // 小明 reviews nothing
	}

	@Test
	public void referralAndCashOut() throws Exception {
		moderatorDevice();
		app.toMain();
		app.login(true);
		loginAs("阿花");
		row("推广赚积分");
		GeneralizeActivity g = app.waitFor(GeneralizeActivity.class, 2000);
		assertTrue(app.until(() -> text(R.id.tv_recommend_count).equals("您成功分享给了 1 个人，拥有 1800 积分。"), 3000));
		g.findViewById(R.id.tv_change_entry).performClick();
		IntegrationChangeActivity c = app.waitFor(IntegrationChangeActivity.class, 2000);
		app.pass(300);
		ListView l = (ListView) c.findViewById(R.id.lv_change_list);
		// The check counts laid-out children, so the three options must fit on screen without
		// scrolling; getChildAt indexes below depend on that.
		assertEquals(3, l.getChildCount());
		l.getChildAt(1).findViewById(R.id.radio_item_layout).performClick(); // 20 yuan: too few points here
		app.pass(300);
		assertEquals("积分不足，无法兑换", text(R.id.btn_integration));
		// The first option can be afforded, and after choosing it the button becomes usable.
		l.getChildAt(0).findViewById(R.id.radio_item_layout).performClick();
		app.pass(300);
		c.findViewById(R.id.btn_integration).performClick();
		// The bind dialog is kept so its field can be filled after the first failure. The result
		// text is looked up once here and then polled by both later checks.
		Dialog bind = ShadowDialog.getLatestDialog();
		bind.findViewById(R.id.btn_dialog_alipay_continue).performClick(); // no account entered
		TextView said = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_submit_text);
		assertTrue(app.until(() -> said.getText().toString().equals("申请失败"), 3000));
		((EditText) bind.findViewById(R.id.et_dialog_alipay_account)).setText(" ahua@example.com ");
		// The account was entered with spaces around it, yet the result message and the stored
		// account checked below have none.
		bind.findViewById(R.id.btn_dialog_alipay_continue).performClick();
		assertTrue(app.until(() -> said.getText().toString().equals("提现申请已提交\n10元将在3个工作日内转入ahua@example.com"), 3000));
		assertEquals("ahua@example.com", SharePrefUtils.readAlipayAccount(ctx));
		// The pause lets the first result settle before the second tap.
		app.pass(2000);
		c.findViewById(R.id.btn_integration).performClick(); // again: the server has 800 points left
		assertTrue(app.until(() -> said.getText().toString().equals("积分不足\n提现10元需要1000积分"), 3000));
		app.pass(2000);
		c.findViewById(R.id.btn_title_goback).performClick();
		app.waitFor(GeneralizeActivity.class, 2000);
		// Back on the referral screen the total shows the 1000 points spent: 1800 - 1000 = 800.
		assertEquals("您成功分享给了 1 个人，拥有 800 积分。", text(R.id.tv_recommend_count));
	}

	@Test
	public void sharingAPostFromTheFeed() throws Exception {
		app.toMain();
		app.login(false);
		// Points before sharing, stored as a string; parseInt throws if that string is not a
		// number.
		int money = Integer.parseInt(SharePrefUtils.readMoney(ctx));
		ListView feed = (ListView) app.current.findViewById(R.id.hotpicture_listView);
		// At least two rows must be laid out, because the row at index 1 is used.
		assertTrue(app.until(() -> feed.getChildCount() > 1, 5000));
		View share = feed.getChildAt(1).findViewById(R.id.ibtn_share);
		share.performClick();
		// grid is never looked up again after later taps, so the test relies on the popup keeping
		// this content view.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.gridView_share);
		app.pass(300);
		assertFalse(grid.getChildAt(0).findViewById(R.id.btn_share_item).isEnabled()); // WeChat is not installed
		assertTrue(grid.getChildAt(2).findViewById(R.id.btn_share_item).isEnabled()); // signed in with Sina
		popup.dismiss();
		// Registering a package of this name in the shadow package manager is what lets the first
		// grid slot be enabled on the next tap.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(ctx.getPackageManager()).installPackage(wechat);
		share.performClick();
		app.pass(300);
		View moments = grid.getChildAt(0).findViewById(R.id.btn_share_item);
		assertTrue(moments.isEnabled());
		moments.performClick();
		assertTrue(app.until(() -> "恭喜您，获得了100积分奖励".equals(ShadowToast.getTextOfLatestToast()), 3000));
		// Local points rise by exactly the 100 named in the toast.
		assertEquals(String.valueOf(money + 100), SharePrefUtils.readMoney(ctx));
		app.eventually(() -> assertTrue(SharePrefUtils.readFlagApplyGeneralizePackage(ctx))); // ino 21 answers on its own
		share.performClick();
		app.pass(300);
		grid.getChildAt(2).findViewById(R.id.btn_share_item).performClick();
		assertTrue(app.until(() -> notification(165191050) != null
				&& "新浪微博分享成功".equals(notification(165191050).extras.getString(Notification.EXTRA_TEXT)), 3000));
	}

	@Test
	public void pushMessages() throws Exception {
		app.toMain();
		assertTrue(cached() > 0); // the feed keeps its posts
		push("{\"type\":0,\"pid\":\"p561\",\"content\":\"\"}"); // no text: nothing to show
		// Empty content posts nothing under id 2015.
		assertNull(notification(2015));
		push("{\"type\":0,\"pid\":\"p561\",\"content\":\"一条好笑的段子\"}");
		assertEquals("一条好笑的段子", notification(2015).extras.getString(Notification.EXTRA_TEXT));
		// The ticker is built from the app_name resource, so the check reads that resource instead
		// of a fixed text.
		assertEquals(ctx.getString(R.string.app_name) + "向您推荐了一条段子。", notification(2015).tickerText.toString());
		// Sending the content intent opens the screen the notification points at, as a tap on it
		// would.
		notification(2015).contentIntent.send();
		JPushDetailActivity d = app.waitFor(JPushDetailActivity.class, 2000);
		assertTrue(app.until(() -> text(R.id.textView_content).startsWith("程序员最讨厌的四件事"), 3000));
		assertEquals("段子详情", text(R.id.tv_title_text));
		d.findViewById(R.id.btn_title_goback).performClick();
		app.waitFor(MainActivity.class, 2000);
		// A type 100 message replaces the notification under id 2015. Its intent carries the aid
		// through to ArenaDetailActivity.
		push("{\"type\":100,\"aid\":\"a2\",\"content\":\"擂台开始了\"}");
		notification(2015).contentIntent.send();
		assertEquals("a2", app.waitFor(ArenaDetailActivity.class, 2000).getIntent().getStringExtra("aid"));
		// A type 99 message empties the local post store that was shown to be non-empty at start.
		push("{\"type\":99}");
		assertEquals(0, cached());
	}

	@Test
	public void versionCheckAndUpdate() throws Exception {
		app.toMain();
		row("版本更新");
		app.eventually(() -> assertEquals("已是最新版本！", alert()));
		// Keeping this dialog lets the next check prove that a new dialog opened, instead of
		// rereading the old one.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		push("{\"type\":7,\"pid\":\"p561\",\"content\":\"新版本才能看的消息\"}");
		notification(2015).contentIntent.send();
		app.waitFor(JPushDetailActivity.class, 2000).findViewById(R.id.btn_checkUpdate).performClick();
		app.pass(1000);
		app.eventually(() -> {
			assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("已是最新版本！", alert());
		});
		app.current.findViewById(R.id.btn_title_goback).performClick();
		app.waitFor(MainActivity.class, 2000);
		// an older build is installed
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "0.10";
		// The bytes the downloaded file must match.
		byte[] apk = Files.readAllBytes(new File("stubs/data/reading/reading.apk").toPath());
		for (int n = 1; n <= 2; n++) { // a second update in the same run works too
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			row("版本更新");
			app.eventually(() -> {
				assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
				assertEquals("发现新版本 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			});
			button(AlertDialog.BUTTON_POSITIVE);
			final int k = n;
			// app.outside must grow by one for each round, so after round k it holds k intents. k
			// is copied because the lambda needs an effectively final value.
			assertTrue(app.until(() -> app.outside.size() == k, 5000));
			Intent install = app.outside.get(n - 1);
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The file at the install intent's data path must match the APK byte for byte.
			assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		}
	}

	@Test
	public void aboutDialog() throws Exception {
		app.toMain();
		row("关于");
		// The about dialog's texts are read through AppDriver, together with the other texts on
		// screen.
		assertTrue(app.texts().containsAll(java.util.Arrays.asList("关于", "V 1.0", "@ 示例官方微博")));
	}
}
