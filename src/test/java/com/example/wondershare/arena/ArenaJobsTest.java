package com.example.wondershare.arena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.AppDriver;
import com.example.wondershare.R;
import com.example.wondershare.activity.ArenaCenterActivity;
import com.example.wondershare.activity.ArenaDetailActivity;
import com.example.wondershare.activity.ArenaGoDetailActivity;
import com.example.wondershare.activity.PublishArenaActivity;
import com.example.wondershare.activity.CheckArenaAttendActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.fragment.UserCenterArenaFragment;
import com.example.wondershare.fragment.UserCenterCommentFragment;
import com.example.wondershare.fragment.UserCenterVoteFragment;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.posts.Posts;
import com.example.wondershare.utils.SharePrefUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The arena jobs, each from the app's start against the reading-service replacement. */
@RunWith(RobolectricTestRunner.class)
public class ArenaJobsTest {
	private final AppDriver app = new AppDriver();

	/** The row at adapter position i of a list, as laid out on screen (or bound afresh). */
	static View row(ListView l, int i) {
		int at = i + l.getHeaderViewsCount() - l.getFirstVisiblePosition();
		View v = at < l.getChildCount() ? l.getChildAt(at) : null;
		return v != null ? v : l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
	}

	ListView pkList() throws Exception {
		app.toMain();
		app.current.findViewById(R.id.tab_pk).performClick();
		assertTrue(app.until(() -> app.current.findViewById(R.id.arena_listView) != null
				&& ((ListView) app.current.findViewById(R.id.arena_listView)).getAdapter().getCount() - 2 >= 2, 5000));
		return (ListView) app.current.findViewById(R.id.arena_listView);
	}

	/** Opens arena aid from the PK tab. */
	ArenaDetailActivity detail(String aid) throws Exception {
		ListView l = pkList();
		for (int i = 0; i < l.getAdapter().getCount() - 2; i++) {
			View r = row(l, i);
			if (((com.example.wondershare.model.ActivityInfoModel) l.getAdapter().getItem(i + 1)).getAid().equals(aid)) {
				((android.view.ViewGroup) r.findViewById(R.id.fl_arena_item)).getChildAt(1).performClick();
				break;
			}
		}
		ArenaDetailActivity d = app.waitFor(ArenaDetailActivity.class, 3000);
		final ListView e = (ListView) d.findViewById(R.id.arena_detail_user_listView);
		assertTrue(app.until(() -> e.getAdapter().getCount() > 3, 5000));
		return d;
	}

	/** A picture's loading callback that comes late: the row at i holds fewer pictures than it names now. */
	static void latePicture(Activity a, int i) {
		String entry = ((java.util.List<com.example.wondershare.model.AttendActivityInfoModel>) org.robolectric.util.ReflectionHelpers.getField(a, "attendActivityInfoModels")).get(i).getAttendid();
		((android.os.Handler) org.robolectric.util.ReflectionHelpers.getField(a, "mHandler")).obtainMessage(12, View.GONE, 0, i + ",1,loading," + entry).sendToTarget();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void pkTabListsPagesAndOpensArenas() throws Exception {
		ListView l = pkList();
		int n = l.getAdapter().getCount();
		l.findViewById(R.id.footer_layout).performClick(); // load more past the last arena: nothing more
		app.pass(1500);
		app.eventually(() -> assertEquals(app.current.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast()));
		assertEquals(n, l.getAdapter().getCount());
		ArenaDetailActivity d = detail("a1");
		assertTrue(app.texts().contains(d.getString(R.string.has_finished)));
	}

	@Test
	public void votingOnAnEntryCostsPoints() throws Exception {
		app.toMain();
		app.login(false);
		ArenaDetailActivity d = detail("a2");
		ListView e = (ListView) d.findViewById(R.id.arena_detail_user_listView);
		int money = Integer.parseInt(SharePrefUtils.readMoney(d));
		latePicture(d, 1);
		String offer = ((TextView) row(e, 1).findViewById(R.id.arena_detail_user_vote)).getText().toString();
		assertTrue(offer, offer.matches("投TA一票（或可赢得[0-9.]+倍回报）"));
		row(e, 1).findViewById(R.id.arena_detail_user_vote).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((TextView) dlg.findViewById(R.id.et_dialog_vote_text)).setText("好\u0001吃");
		dlg.findViewById(R.id.btn_dialog_vote_enter).performClick();
		assertEquals("您输入的内容包含非法字符，请修改！", ShadowToast.getTextOfLatestToast());
		((TextView) dlg.findViewById(R.id.et_dialog_vote_text)).setText("好吃");
		dlg.findViewById(R.id.btn_dialog_vote_enter).performClick();
		app.pass(3000);
		app.eventually(() -> assertEquals(money - 10, Integer.parseInt(SharePrefUtils.readMoney(d))));
	}

	/** The shown list with that id on the front screen. */
	ListView shownList(int id) {
		java.util.ArrayDeque<View> q = new java.util.ArrayDeque<View>();
		q.add(app.current.getWindow().getDecorView());
		while (!q.isEmpty()) {
			View v = q.poll();
			if (v.getId() == id && v.isShown()) {
				return (ListView) v;
			}
			for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				q.add(((android.view.ViewGroup) v).getChildAt(i));
			}
		}
		return null;
	}

	ListView waitList(final int id, final int rows) throws Exception {
		assertTrue(app.until(() -> shownList(id) != null && shownList(id).getAdapter().getCount() - 2 >= rows, 6000));
		return shownList(id);
	}

	@Test
	public void entrantPageCommentsAndTabs() throws Exception {
		app.toMain();
		app.login(true);
		ArenaDetailActivity d = detail("a2");
		ListView e = (ListView) d.findViewById(R.id.arena_detail_user_listView);
		row(e, 1).findViewById(R.id.ll_arena_detail_user_item).performClick();
		ArenaCenterActivity c = app.waitFor(ArenaCenterActivity.class, 3000);
		app.pass(1500);
		c.findViewById(R.id.btn_comment_submit).performClick();
		assertEquals("请填写吐槽内容！", ShadowToast.getTextOfLatestToast());
		((TextView) c.findViewById(R.id.et_comment_content)).setText("支持一下");
		c.findViewById(R.id.btn_comment_submit).performClick();
		app.pass(2000);
		app.eventually(() -> assertTrue(app.texts().contains("支持一下")));
		c.findViewById(R.id.ll_arena_user_vote).performClick();
		app.pass(2000);
		assertFalse(app.texts().contains("只有上擂或投票过后才能查看哦!"));
		c.onBackPressed();
		app.waitFor(ArenaDetailActivity.class, 3000);
		Posts.forgetHeads();
		row(e, 3).findViewById(R.id.ll_arena_detail_user_item).performClick(); // an entry with votes
		ArenaCenterActivity voted = app.waitFor(ArenaCenterActivity.class, 3000);
		app.pass(1500);
		voted.findViewById(R.id.ll_arena_user_vote).performClick();
		app.pass(2000);
		assertTrue(app.until(() -> Posts.headShown((ListView) voted.findViewById(R.id.arena_center_vote_list), R.id.user_head), 3000));
	}

	@Test
	public void moderatorReviewsEntriesAndComments() throws Exception {
		MainActivity m = app.toMain();
		app.login(true);
		app.menuRow("审核活动");
		ListView l = waitList(R.id.check_arena_listView, 2);
		for (int i = 0; i < l.getAdapter().getCount() - 2; i++) {
			if (((ActivityInfoModel) l.getAdapter().getItem(i + 1)).getAid().equals("a2")) {
				((android.view.ViewGroup) row(l, i).findViewById(R.id.fl_arena_item)).getChildAt(1).performClick();
			}
		}
		CheckArenaAttendActivity review = app.waitFor(CheckArenaAttendActivity.class, 3000);
		ListView e = waitList(R.id.check_arena_attend_listView, 1);
		latePicture(review, 1);
		row(e, 1).findViewById(R.id.ll_arena_detail_user_item).performLongClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.dialog_check_enter).performClick();
		assertEquals("请选择不能通过的理由", ShadowToast.getTextOfLatestToast());
		((android.widget.RadioButton) dlg.findViewById(R.id.dialog_check_yes)).setChecked(true);
		dlg.findViewById(R.id.dialog_check_enter).performClick();
		app.pass(2000);
		app.eventually(() -> assertEquals("审核成功", ShadowToast.getTextOfLatestToast()));
		app.current.onBackPressed();
		app.pass(1000);
		app.current.onBackPressed();
		app.pass(1000);
		app.waitFor(MainActivity.class, 3000);
		app.menuRow("审核活动评论");
		ListView cl = waitList(R.id.check_comments_listView, 2);
		cl.getOnItemLongClickListener().onItemLongClick(cl, row(cl, 0), 1, 1);
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(a).clickOnItem(1);
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.pass(1500);
		app.eventually(() -> assertEquals("审核成功", ShadowToast.getTextOfLatestToast()));
	}

	/** Answers the camera, gallery or crop screen the activity started with a placeholder picture. */
	static int shots;

	static void answer(Activity a) throws Exception {
		answer(a, new File("stubs/data/reading/e" + (++shots % 6 + 1) + ".png"));
	}

	static void answer(Activity a, File picture) throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File f = out != null ? new File(out.getPath()) : new File(a.getCacheDir(), "pick" + System.nanoTime() + ".png");
		f.getParentFile().mkdirs();
		Files.copy(picture.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		final String path = f.getPath();
		Uri picked = Uri.parse("content://picker.test/" + f.getName());
		shadowOf(a.getContentResolver()).setCursor(picked, new BaseCursor() {
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return path;
			}
		});
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, out != null ? new Intent() : new Intent().setData(picked));
	}

	/** A PNG of w x w random pixels: even at half size it stays above 300 KB whatever the quality. */
	static File noisyPng(Activity a, int w) throws Exception {
		int[] px = new int[w * w];
		java.util.Random r = new java.util.Random(w);
		for (int i = 0; i < px.length; i++) {
			px[i] = r.nextInt() | 0xff000000;
		}
		File f = new File(a.getCacheDir(), "noisy" + w + ".png");
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) {
			android.graphics.Bitmap.createBitmap(px, w, w, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void joiningWithPicturesGoesToReview() throws Exception {
		app.toMain();
		app.login(false);
		ArenaDetailActivity d = detail("a2");
		int money = Integer.parseInt(SharePrefUtils.readMoney(d));
		d.findViewById(R.id.title_go_arena).performClick();
		ArenaGoDetailActivity g = app.waitFor(ArenaGoDetailActivity.class, 3000);
		g.findViewById(R.id.arena_post).performClick();
		assertEquals("请输入上擂的内容", ShadowToast.getTextOfLatestToast());
		((TextView) g.findViewById(R.id.arena_say_text)).setText("家乡的酸辣粉");
		GridView pics = (GridView) g.findViewById(R.id.arena_pic_list);
		for (int i = 0; i < 2; i++) {
			pics.getAdapter().getView(i, null, pics).findViewById(R.id.fl_choose_pic).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			answer(g, i == 0 ? noisyPng(g, 800) : new File("stubs/data/reading/e1.png"));
			app.pass(1500);
		}
		assertEquals(3, pics.getAdapter().getCount());
		g.findViewById(R.id.arena_post).performClick();
		app.waitFor(ArenaDetailActivity.class, 5000);
		assertEquals(money - 20, Integer.parseInt(SharePrefUtils.readMoney(d)));
		// the platform hands the closed screen's result back to the arena
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, ArenaDetailActivity.RESULT_GO_ARENA, null);
		app.pass(500);
		assertEquals(d.getString(R.string.is_checking), ((TextView) d.findViewById(R.id.title_go_arena)).getText().toString());
	}

	@Test
	public void publishingAnArenaKeepsTheDraft() throws Exception {
		app.toMain();
		app.login(false);
		app.current.findViewById(R.id.tab_pk).performClick();
		app.pass(500);
		app.current.findViewById(R.id.ll_title_publish).performClick();
		PublishArenaActivity p = app.waitFor(PublishArenaActivity.class, 3000);
		((TextView) p.findViewById(R.id.et_publish_arena_words)).setText("谁的字写得好");
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(p.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitFor(MainActivity.class, 3000).findViewById(R.id.ll_title_publish).performClick();
		p = app.waitFor(PublishArenaActivity.class, 3000);
		assertEquals("谁的字写得好", ((TextView) p.findViewById(R.id.et_publish_arena_words)).getText().toString());
		p.findViewById(R.id.tv_publish_arena_post).performClick();
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.iv_publish_arena_choose_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answer(p);
		answer(p);
		p.findViewById(R.id.tv_publish_arena_post).performClick();
		app.waitFor(MainActivity.class, 5000);
	}

	@Test
	public void userCentreArenaPages() throws Exception {
		MainActivity m = app.toMain();
		app.login(true);
		app.current.findViewById(R.id.tab_me).performClick();
		app.pass(1500);
		LinearLayout tabs = (LinearLayout) app.current.findViewById(R.id.ll_user_center_tab);
		Class<?>[] pages = {UserCenterArenaFragment.class, UserCenterVoteFragment.class, UserCenterCommentFragment.class};
		for (int p = 0; p < 3; p++) {
			tabs.getChildAt(4 + 2 * p).performClick();
			ListView l = waitList(m, pages[p]);
			if (p == 0) {
				((android.view.ViewGroup) row(l, 0).findViewById(R.id.fl_arena_item)).getChildAt(1).performClick();
				app.waitFor(ArenaDetailActivity.class, 3000);
			} else {
				row(l, 0).findViewById(R.id.user_attend_layout).performClick();
				app.waitFor(ArenaCenterActivity.class, 3000);
			}
			app.current.onBackPressed();
			app.waitFor(MainActivity.class, 3000);
		}
	}

	/** The list of the user centre's page of that class, once it shows two rows. */
	ListView waitList(final MainActivity m, final Class<?> page) throws Exception {
		final ListView[] l = new ListView[1];
		assertTrue(app.until(() -> {
			for (android.support.v4.app.Fragment f : m.getSupportFragmentManager().getFragments()) {
				for (android.support.v4.app.Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : new java.util.ArrayList<android.support.v4.app.Fragment>()) {
					l[0] = page.isInstance(c) && c.getView() != null ? (ListView) c.getView().findViewById(R.id.user_listView) : l[0];
				}
			}
			return l[0] != null && l[0].getAdapter().getCount() - 2 >= 2;
		}, 6000));
		return l[0];
	}
}
