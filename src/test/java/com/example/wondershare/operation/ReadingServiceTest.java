/*
 * Tests query batches against the local ReadingService. Items are built with q, and send posts
 * them through TaskCore.golfTask and pumps the main looper until one Analytic_Query per item has
 * arrived. The value of "ino" selects each item's operation, and results are checked by list
 * position in the order the items were sent. The tests cover parsing of the start batch, picture
 * upload with approval, cursor paging, and per-user limits on praise and votes.
 */
package com.example.wondershare.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.stubs.ReadingService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Requests through TaskCore.golfTask to the reading service and back into the task parsers. */
@RunWith(RobolectricTestRunner.class)
public class ReadingServiceTest {

	private Activity act;

	@Before
	public void setUp() {
		// The service starts before the activity is built, so the first golfTask call already has
		// a server.
		ReadingService.start();
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Arguments alternate key, value. Keys must be Strings, and an odd count makes kv[i + 1] go
	 * out of bounds.
	 */
	private static JSONObject q(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/** Sends one batch and waits for a result per item, each delivered on the main thread. */
	private List<Analytic_Query> send(JSONObject... items) throws Exception {
		final List<Analytic_Query> got = new ArrayList<Analytic_Query>();
		final Thread main = Thread.currentThread();
		// Every callback must arrive on the test's own thread, which is the main thread. A result
		// that is not an Analytic_Query is replaced by an empty one, so the count check below
		// still counts it.
		TaskCore.getInstance(act).golfTask(new TaskListener() {
			@Override
			public void onFinish_Task(BasicAnalytic b) {
				assertSame(main, Thread.currentThread());
				got.add(b instanceof Analytic_Query ? (Analytic_Query) b : new Analytic_Query());
			}
		}, "json={\"data\":" + new JSONArray(java.util.Arrays.asList(items)) + "}", act.getSharedPreferences("t", 0), "1", true);
		// Polls every 10 ms for up to 10 s, idling the main looper so posted callbacks run.
		for (long end = System.currentTimeMillis() + 10000; got.size() < items.length && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(items.length, got.size());
		return got;
	}

	private List<PostInfoModel> feed(String pid, int action, int n) throws Exception {
		// Feed request: pid is the cursor and action picks the direction, 0 for the newest side
		// and 1 for older. The result is the first item's list.
		return send(q("ino", 5, "ptype", 2, "ptid", "", "action", action, "pid", pid, "getcount", n)).get(0).getList();
	}

	private String newUser() throws Exception {
		// A wbuid built from nanoTime makes each call register a fresh user, so per-user limits
		// start from zero.
		return ((UserInfoModel) send(q("ino", 14, "uid", "", "wbtype", "1", "wbuid", "w" + System.nanoTime(), "wbupic", "",
				"wbuname", "测试", "wbugender", "1", "token", "")).get(0).getObj()).getWpUid();
	}

	@Test
	public void startBatchComesBackParsed() throws Exception {
		// Parsed results come back in item order: index 0 is ino 24, index 3 is ino 23 with code
		// 200.
		List<Analytic_Query> r = send(q("ino", 24), q("ino", 35, "imei", "000000000000000"), q("ino", 30), q("ino", 23, "imei", "1"), q("ino", 2));
		assertEquals(24, r.get(0).getTaskNO());
		assertEquals("1", r.get(0).getObj());
		assertEquals("1", r.get(1).getObj());
		assertEquals("1", r.get(2).getObj());
		assertEquals(23, r.get(3).getTaskNO());
		assertEquals(200, r.get(3).getC());
		// an item with no parser fails on its own instead of repeating the previous result
		assertEquals(500, r.get(4).getC());
	}

	@Test
	public void uploadedPictureIsServedAndPostShowsOnceApproved() throws Exception {
		File f = File.createTempFile("pic", ".png");
		// Copies the fixture picture to a temp file and uploads it under a unique name. The served
		// URL must return identical bytes.
		byte[] png = Files.readAllBytes(new File("stubs/data/reading/p2.png").toPath());
		Files.write(f.toPath(), png);
		String name = "t" + System.nanoTime() + ".png";
		PostInfoModel p = (PostInfoModel) send(q("ino", 15, "uid", "u4", "pdetails", "a&b=c", "ptid", "", "filename", name, "file", f.getPath())).get(0).getList().get(0);
		assertArrayEquals(png, new URL(p.getPic()).openStream().readAllBytes());
		// Text containing & and = must come back unchanged.
		assertEquals("a&b=c", p.getPdetails());
		assertFalse(ids(feed("", 0, 15)).contains(p.getPid()));
		// Approval (ino 29) requested by u4, the poster, returns 202, and the post stays hidden.
		// Requested by u1 it returns 200, and the post then shows in the feed.
		assertEquals(202, send(q("ino", 29, "uid", "u4", "pid", p.getPid(), "state", "1")).get(0).getC());
		assertEquals(200, send(q("ino", 29, "uid", "u1", "pid", p.getPid(), "state", "1")).get(0).getC());
		assertTrue(ids(feed("", 0, 15)).contains(p.getPid()));
	}

	/**
	 * Joins pids into one string, each followed by ";".
	 */
	private static String ids(List<PostInfoModel> l) {
		String s = "";
		for (PostInfoModel p : l) {
			s += p.getPid() + ";";
		}
		return s;
	}

	@Test
	public void feedPagesByCursor() throws Exception {
		// Two newest posts, then the two older than the second one. Paging newer from the first
		// older post must give back the first page.
		List<PostInfoModel> first = feed("", 0, 2), older = feed(first.get(1).getPid(), 1, 2);
		assertEquals(2, older.size());
		assertTrue(older.get(0).getPtime() < first.get(1).getPtime());
		assertEquals(ids(first), ids(feed(older.get(0).getPid(), 0, 2)));
	}

	@Test
	public void praiseAndVoteCountOncePerUser() throws Exception {
		String uid = newUser();
		List<Analytic_Query> r = send(q("ino", 9, "uid", uid, "pid", "p563", "flag", 2), q("ino", 9, "uid", uid, "pid", "p563", "flag", 3),
				q("ino", 19, "pid", "p563"), q("ino", 43, "uid", uid, "aid", "a2", "attendid", "t4", "aavccontent", "", "votestate", 1),
				q("ino", 43, "uid", uid, "aid", "a2", "attendid", "t5", "aavccontent", "", "votestate", 1), q("ino", 10, "uid", uid));
		// The second praise by the same user returns 202. The first praise's list, index 1, must
		// equal the post's praise count reported by ino 19.
		assertEquals(202, r.get(1).getC());
		assertEquals(r.get(0).getList().get(1), ((PostInfoModel) r.get(2).getList().get(0)).getPraisecount());
		// After the first vote umoney reads "90". The second vote returns 208, and the user query
		// still reads "90", so it cost nothing.
		assertEquals("90", ((UserInfoModel) r.get(3).getList().get(0)).getUmoney());
		assertEquals(208, r.get(4).getC());
		assertEquals("90", ((UserInfoModel) r.get(5).getObj()).getUmoney());
	}
}
