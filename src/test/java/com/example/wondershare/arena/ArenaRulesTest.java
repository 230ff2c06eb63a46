/*
 * Checks the reading service's arena rules end to end by sending real requests through
 * TaskCore.golfTask and reading the parsed replies. send builds a JSON object from key/value pairs
 * and wraps it as a json={"data":[...]} body. It then pumps the main looper until the listener has
 * collected one BasicAnalytic. newUser, entries and ids build on send to register a fresh user and
 * to flatten an arena's entries or comments into "id;" strings that the tests search. setUp must
 * start ReadingService before any test sends, and ids made from System.nanoTime keep each run's
 * users, entries and comments apart from data left by earlier runs.
 */
package com.example.wondershare.arena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.example.wondershare.model.ActivityCommentModel;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.AttendActivityInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.stubs.ReadingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The arena rules of the reading service, through TaskCore and the app's task parsers. */
@RunWith(RobolectricTestRunner.class)
public class ArenaRulesTest {
	/**
	 * Built in setUp; its context is what TaskCore.getInstance uses, and its "t" preferences go
	 * with every request.
	 */
	private Activity act;

	@Before
	public void setUp() {
		// The stub service is started before the activity exists, so it is up before the first
		// request is sent.
		ReadingService.start();
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Sends one request (key, value, ...) and returns its parsed reply. */
	private Analytic_Query send(Object... kv) throws Exception {
		// Arguments alternate key, value: send("ino", 39, "uid", "u1") builds
		// {"ino":39,"uid":"u1"}. An odd count throws ArrayIndexOutOfBoundsException, and a
		// non-String key throws ClassCastException.
		JSONObject q = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			q.put((String) kv[i], kv[i + 1]);
		}
		final List<BasicAnalytic> got = new ArrayList<BasicAnalytic>();
		// The reply comes back through the listener, which may run later on the main looper, so it
		// is collected into got rather than returned.
		TaskCore.getInstance(act).golfTask(new TaskListener() {
			@Override
			public void onFinish_Task(BasicAnalytic b) {
				got.add(b);
			}
		}, "json={\"data\":[" + q + "]}", act.getSharedPreferences("t", 0), "1", true);
		// Polls for up to 10 seconds, idling the main looper every 10 ms so that posted callbacks
		// run; if nothing arrives in time, got.get(0) below throws and the test fails.
		for (long end = System.currentTimeMillis() + 10000; got.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (Analytic_Query) got.get(0);
	}

	private String newUser() throws Exception {
		// A wbuid made from nanoTime makes every call a different sign-up, and the UserInfoModel
		// in the reply's obj gives the new user's WpUid.
		return ((UserInfoModel) send("ino", 14, "uid", "", "wbtype", "1", "wbuid", "r" + System.nanoTime(), "wbupic", "", "wbuname", "r",
				"wbugender", "1", "token", "").getObj()).getWpUid();
	}

	/**
	 * Lists up to 50 entries of the arena with the given isexamine value and joins their
	 * attendids, for example "t3;t5;".
	 */
	private String entries(String aid, int st) throws Exception {
		String s = "";
		for (Object o : send("ino", 41, "uid", "", "aid", aid, "attendid", "", "getcount", 50, "isexamine", st).getList()) {
			s += ((AttendActivityInfoModel) o).getAttendid() + ";";
		}
		return s;
	}

	/**
	 * Callers search for id + ";", so a short id cannot match inside a longer one.
	 */
	private static String ids(Analytic_Query r) {
		String s = "";
		for (Object o : r.getList()) {
			s += ((ActivityCommentModel) o).getAavcid() + ";";
		}
		return s;
	}

	@Test
	public void joiningCostsPointsOnceAndShowsAfterReview() throws Exception {
		String uid = newUser(), tid = "j" + System.nanoTime();
		// Sending details before any picture has been uploaded is refused with a message rather
		// than accepted.
		assertEquals("请添加图片", send("ino", 40, "uid", uid, "aid", "a2", "attendid", tid, "fileindex", -1, "attenddetails", "x", "filename", "").getMsg());
		java.io.File f = new java.io.File("stubs/data/reading/e3.png");
		// Uploads the picture under the same attendid; the details request that follows completes
		// the entry and replies with the user's remaining points, "80".
		assertEquals(200, send("ino", 40, "uid", uid, "aid", "a2", "attendid", tid, "fileindex", -1, "file", f.getPath(), "filename", "j.png").getC());
		Analytic_Query r = send("ino", 40, "uid", uid, "aid", "a2", "attendid", tid, "fileindex", -1, "attenddetails", "x", "filename", "");
		assertEquals("80", ((UserInfoModel) r.getList().get(0)).getUmoney());
		// A second entry under a new attendid in the same arena gets its picture, but its details
		// are refused, so one user joins an arena once and pays once.
		send("ino", 40, "uid", uid, "aid", "a2", "attendid", tid + "b", "fileindex", -1, "file", f.getPath(), "filename", "j.png");
		assertEquals("您已经参加过此擂台", send("ino", 40, "uid", uid, "aid", "a2", "attendid", tid + "b", "fileindex", -1, "attenddetails", "y", "filename", "").getMsg());
		// Before review isattend is 2 and the entry is missing from the reviewed list (isexamine
		// 1).
		assertEquals(2, ((ActivityInfoModel) send("ino", 39, "uid", uid, "aid", "a2").getList().get(0)).getIsattend());
		assertEquals(-1, entries("a2", 1).indexOf(tid));
		// A review sent by the entrant gets 202, while the same review from u1 is accepted with
		// 200; after that the entry is listed and isattend becomes 1.
		assertEquals(202, send("ino", 44, "uid", uid, "attendid", tid, "state", "1", "remark", "").getC());
		assertEquals(200, send("ino", 44, "uid", "u1", "attendid", tid, "state", "1", "remark", "").getC());
		assertNotEquals(-1, entries("a2", 1).indexOf(tid));
		assertEquals(1, ((ActivityInfoModel) send("ino", 39, "uid", uid, "aid", "a2").getList().get(0)).getIsattend());
	}

	@Test
	public void arenaCommentsWaitForReviewAndPageByCursor() throws Exception {
		// Unique text lets the test recognise its own comment at the head of the pending list.
		String text = "c" + System.nanoTime();
		assertEquals(200, send("ino", 43, "uid", "u4", "aid", "a2", "attendid", "t5", "aavccontent", text, "votestate", 0).getC());
		List<ActivityCommentModel> pending = send("ino", 46, "uid", "u1", "pid", "", "comid", "", "getcount", 50, "isexamine", 0).getList();
		String id = pending.get(0).getAavcid();
		assertEquals(text, pending.get(0).getAavccontent());
		// After state "2" the comment shows up neither in the pending list nor in t5's reviewed
		// list.
		assertEquals(200, send("ino", 45, "uid", "u1", "aavcid", id, "state", "2").getC());
		assertEquals(-1, ids(send("ino", 46, "uid", "u1", "getcount", 50, "isexamine", 0)).indexOf(id + ";"));
		assertEquals(-1, ids(send("ino", 46, "uid", "u1", "aid", "a2", "attendid", "t5", "aavcid", "", "getcount", 50, "isexamine", 1, "isvote", 0)).indexOf(id + ";"));
		// votes on t3, one a page: the cursor moves on, and ismore ("1"/"0") ends
		Analytic_Query p1 = send("ino", 46, "uid", "u1", "aid", "a2", "attendid", "t3", "aavcid", "", "getcount", 1, "isexamine", 1, "isvote", 1);
		String first = ((ActivityCommentModel) p1.getList().get(0)).getAavcid();
		// The second page passes the first page's aavcid as its cursor, so it must start with a
		// different comment.
		Analytic_Query p2 = send("ino", 46, "uid", "u1", "aid", "a2", "attendid", "t3", "aavcid", first, "getcount", 1, "isexamine", 1, "isvote", 1);
		assertEquals("1", p1.getMsg());
		assertNotEquals(first, ((ActivityCommentModel) p2.getList().get(0)).getAavcid());
	}
}
