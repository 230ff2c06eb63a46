/*
 * Checks server rules through the app's own request path. send starts ReadingService, hands one
 * JSON item to TaskCore.golfTask, and idles the main looper until the listener receives the parsed
 * Analytic_Query. Tests then compare reply codes and objects, check AppUtils version comparison
 * against a faked installed versionName, and show that CommentPopupUtils removes a bubble it added
 * to a layout.
 */
package com.example.wondershare.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.example.wondershare.model.PostCommentModel;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.stubs.ReadingService;
import com.example.wondershare.utils.AppUtils;
import com.example.wondershare.utils.CommentPopupUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server's account rules, asked through the app's TaskCore and task parsers. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	/**
	 * A bare activity, built for each test, is the context for TaskCore, preferences, the package
	 * manager and the popups.
	 */
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	/** Sends one item ("k:v,..." as JSON) and waits for its parsed reply. */
	private Analytic_Query send(String item) throws Exception {
		ReadingService.start();
		final List<BasicAnalytic> got = new ArrayList<BasicAnalytic>();
		// The item is wrapped as json={"data":[{item}]}; for example "ino:10,uid:'u1'" becomes
		// json={"data":[{ino:10,uid:'u1'}]}.
		TaskCore.getInstance(act).golfTask(new TaskListener() {
			@Override
			public void onFinish_Task(BasicAnalytic b) {
				got.add(b);
			}
		}, "json={\"data\":[{" + item + "}]}", act.getSharedPreferences("t", 0), "1", true);
		idleUntil(() -> !got.isEmpty());
		// Only the first reply is returned, and the cast fails if the parser produced another
		// BasicAnalytic type.
		return (Analytic_Query) got.get(0);
	}

	private static void idleUntil(BooleanSupplier done) throws Exception {
		// Idles the main looper every 10 ms for up to 10 s, so results posted to it from
		// background work are delivered. The assertion after the loop fails the test on timeout.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private UserInfoModel weibo(String uid, String type, String wbuid) throws Exception {
		Analytic_Query r = send("ino:14,uid:'" + uid + "',wbtype:'" + type + "',wbuid:'" + wbuid + "',wbupic:'',wbuname:'新人',wbugender:'1',token:''");
		// Returns the user only for code 200; any other code gives the caller null.
		return r.getC() == 200 ? (UserInfoModel) r.getObj() : null;
	}

	@Test
	public void weiboAccountFindsOrMakesOneUser() throws Exception {
		assertEquals("u1", weibo("", "0", "3141592653").getWpUid());
		assertEquals("u3", weibo("", "1", "1003003").getWpUid());
		// nanoTime gives a wbuid that earlier runs have not used, so the account is new each time.
		String w = "w" + System.nanoTime(), fresh = weibo("", "0", "1003003").getWpUid();
		// The same wbuid under wbtype 0 gets a different uid from the one it has under type 1.
		assertNotEquals("u3", fresh); // a Tencent id is not a Sina id
		UserInfoModel a = weibo("", "1", w);
		// A new account starts with "100" points, and asking again with the same ids returns the
		// same uid.
		assertEquals("100", a.getUmoney());
		assertEquals(a.getWpUid(), weibo("", "1", w).getWpUid());
		// Asking for uid u2 with a type 1 wbuid that already belongs to u3 is answered with 201.
		assertEquals(201, send("ino:14,uid:'u2',wbtype:'1',wbuid:'1003003',wbupic:'',wbuname:'',wbugender:'0',token:''").getC());
	}

	@Test
	public void cashOutDeductsOrRefusesAndShareRewardsOnce() throws Exception {
		String u = weibo("", "1", "w" + System.nanoTime()).getWpUid();
		// A cash-out is refused with 202 until an account is saved, and an all-space account is
		// refused as well.
		assertEquals(202, send("ino:28,uid:'" + u + "',omoney:1").getC()); // no Alipay account yet
		assertEquals(202, send("ino:27,uid:'" + u + "',alipaynum:'  '").getC());
		assertEquals(200, send("ino:27,uid:'" + u + "',alipaynum:'a@example.com'").getC());
		Analytic_Query r = send("ino:28,uid:'" + u + "',omoney:1");
		assertEquals(200, r.getC());
		assertEquals("0", r.getObj());
		// After one accepted cash-out the balance reads "0"; a second try is refused and still
		// returns "0".
		r = send("ino:28,uid:'" + u + "',omoney:1");
		assertEquals(202, r.getC());
		assertEquals("0", r.getObj());
		// The first share reward returns "100", a repeat gives 202, and the profile then reads
		// 100: 0 after the cash-out plus the single reward.
		assertEquals("100", send("ino:38,uid:'" + u + "',sharetype:1").getObj());
		assertEquals(202, send("ino:38,uid:'" + u + "',sharetype:1").getC());
		assertEquals("100", ((UserInfoModel) send("ino:10,uid:'" + u + "'").getObj()).getUmoney());
	}

	@Test
	public void versionsCompareFieldByField() throws Exception {
		// Fields separated by dots compare as numbers, not text: with 1.9 installed, 1.10 needs an
		// update; with 1.10 installed, 1.9 does not.
		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionName = "1.9";
		assertTrue(AppUtils.isNeededUpdate("1.10", act));
		assertFalse(AppUtils.isNeededUpdate("1.9", act));
		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionName = "1.10";
		assertTrue(AppUtils.isNeededUpdate("2.0", act));
		assertFalse(AppUtils.isNeededUpdate("1.9", act));
	}

	@Test
	public void dismissedCommentBubbleIsCleared() throws Exception {
		final FrameLayout f = new FrameLayout(act);
		PostInfoModel p = new PostInfoModel();
		p.setPid("p1");
		p.setComment_width(600);
		p.setComment_height(400);
		PostCommentModel c = new PostCommentModel();
		c.setComid("c1");
		c.setCcontent("说得好");
		c.setUpic("http://service.example:8081/files/u2.png");
		p.setCommentModelList(Arrays.asList(c));
		CommentPopupUtils bubbles = new CommentPopupUtils(act, 800);
		// The bubble is added to the frame after the looper runs, hence the wait for one child.
		// dismissAllPopup must then remove it.
		bubbles.showPopup(f, p, 0, 0);
		idleUntil(() -> f.getChildCount() == 1);
		bubbles.dismissAllPopup();
		idleUntil(() -> f.getChildCount() == 0);
	}
}
