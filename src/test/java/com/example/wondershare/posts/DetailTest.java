package com.example.wondershare.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.AppDriver;
import com.example.wondershare.R;
import com.example.wondershare.activity.CheckCommentActivity;
import com.example.wondershare.activity.DetailActivity;
import com.example.wondershare.activity.ImagesDetailActivity;
import com.example.wondershare.activity.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A post's detail from the feed: comments page by page, a comment written, reviewed, then shown. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	private static final String POST = "程序员最讨厌的四件事：写注释、写文档、别人不写注释、别人不写文档。";
	private final AppDriver app = new AppDriver();

	private DetailActivity open(String text) throws Exception {
		ListView l = (ListView) app.current.findViewById(R.id.hotpicture_listView);
		Posts.row(l, Posts.waitRow(app, l, text)).findViewById(R.id.tv_details).performClick();
		DetailActivity d = app.waitFor(DetailActivity.class, 3000);
		final ListView c = (ListView) d.findViewById(R.id.comment_list);
		assertTrue(app.until(() -> c.getAdapter().getCount() > 0, 4000));
		return d;
	}

	private String say(DetailActivity d, String text) throws Exception {
		((TextView) d.findViewById(R.id.et_comment_content)).setText(text);
		int shown = ShadowToast.shownToastCount();
		d.findViewById(R.id.btn_comment_submit).performClick();
		app.pass(1500);
		app.eventually(() -> assertTrue(ShadowToast.shownToastCount() > shown));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void commentsPageAndANewOneShowsOnceApproved() throws Exception {
		app.toMain();
		app.login(true);
		DetailActivity d = open(POST);
		ListView c = (ListView) d.findViewById(R.id.comment_list);
		TextView more = (TextView) d.findViewById(R.id.btn_load_more);
		assertEquals(5, c.getAdapter().getCount());
		assertEquals("点击加载更多", more.getText().toString());
		int count = Integer.parseInt(((TextView) d.findViewById(R.id.tv_comment_count)).getText().toString());
		more.performClick();
		app.pass(1500);
		app.eventually(() -> {
			assertEquals(count, c.getAdapter().getCount());
			assertEquals(View.GONE, more.getVisibility());
		});
		assertEquals("哈哈哈，太真实了", ((TextView) Posts.row(c, count - 1).findViewById(R.id.user_content)).getText().toString());

		assertEquals("请填写吐槽内容！", say(d, "  "));
		assertEquals("您输入的内容包含非法字符，请修改！", say(d, "好\u0001好"));
		String mine = "评论" + System.nanoTime();
		assertEquals("吐槽成功", say(d, mine));
		assertEquals(-1, Posts.find(c, mine));

		d.findViewById(R.id.btn_title_goback).performClick();
		app.pass(500);
		Posts.forgetHeads();
		app.menuRow("审核评论");
		CheckCommentActivity check = app.waitFor(CheckCommentActivity.class, 3000);
		ListView q = (ListView) check.findViewById(R.id.check_comments_listView);
		int i = Posts.waitRow(app, q, mine);
		assertTrue(app.until(() -> Posts.headShown(q, R.id.user_head), 3000));
		Posts.review(app, q, i, true);
		assertTrue(app.until(() -> Posts.find(q, mine) < 0, 3000));
		check.findViewById(R.id.btn_title_goback).performClick();
		app.pass(500);

		d = open(POST);
		assertEquals(0, Posts.find((ListView) d.findViewById(R.id.comment_list), mine));
		assertEquals(String.valueOf(count + 1), ((TextView) d.findViewById(R.id.tv_comment_count)).getText().toString());
		d.findViewById(R.id.ll_detail_user).performClick();
		assertEquals("小明", ((TextView) app.waitFor(UserCenterActivity.class, 3000).findViewById(R.id.tv_title_text)).getText().toString());
		app.current.findViewById(R.id.btn_title_goback).performClick();
		app.pass(500);
		d.findViewById(R.id.btn_title_goback).performClick();
		app.pass(500);
		open("今天的天空特别蓝").findViewById(R.id.giv_pic).performClick();
		app.waitFor(ImagesDetailActivity.class, 3000);
	}
}
