/*
 * Starts the app over a database left at the previous version with the post tables already in it,
 * then checks the feed: newest posts first, the footer's no-more-data toast with no rows added, a
 * GIF that starts and stops on tap, and rows that open a user's centre and a post's details.
 */
package com.example.wondershare.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.AppDriver;
import com.example.wondershare.R;
import com.example.wondershare.activity.DetailActivity;
import com.example.wondershare.activity.UserCenterActivity;
import com.example.wondershare.db.DBString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

/** The feed tab from the app's start: newest first, no older page, a GIF toggling, rows opening. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	private final AppDriver app = new AppDriver();

	@Test
	public void feedShowsNewestFirstAndOpensPosts() throws Exception {
		// installed over an older build, whose database already holds the post tables
		SQLiteDatabase installed = RuntimeEnvironment.getApplication().openOrCreateDatabase(DBString.DB_NAME, 0, null);
		for (String sql : DBString.CREATE_TABLES) {
			installed.execSQL(sql);
		}
		// One below the current version, so on opening the app finds an older database holding
		// tables that already exist.
		installed.setVersion(DBString.DB_VERSION - 1);
		installed.close();
		app.toMain();
		ListView l = (ListView) app.current.findViewById(R.id.hotpicture_listView);
		int older = Posts.waitRow(app, l, "程序员最讨厌的四件事：写注释、写文档、别人不写注释、别人不写文档。");
		int newer = Posts.find(l, "闹钟响了三次，我关了三次，它终于不响了。");
		// newer must be found and sit above the older post.
		assertTrue(newer >= 0 && newer < older);
		System.out.println("FEED " + app.texts());
		int n = l.getAdapter().getCount();
		// Tapping the footer asks for an older page; the toast appears and the row count must stay
		// n.
		l.findViewById(R.id.footer_layout).performClick();
		app.pass(1500);
		app.eventually(() -> assertEquals(app.current.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast()));
		assertEquals(n, l.getAdapter().getCount());

		View gif = Posts.row(l, Posts.find(l, "我家猫的日常"));
		View pic = gif.findViewById(R.id.giv_pic);
		// Waits up to 3 s for the GIF to load; the first tap starts it and hides its icon, the
		// second stops it.
		assertTrue(app.until(() -> ((pl.droidsonroids.gif.GifImageView) pic).getDrawable() instanceof GifDrawable, 3000));
		pic.performClick();
		assertTrue(((GifDrawable) ((pl.droidsonroids.gif.GifImageView) pic).getDrawable()).isRunning());
		assertEquals(View.INVISIBLE, gif.findViewById(R.id.iv_gif_icon).getVisibility());
		pic.performClick();
		assertFalse(((GifDrawable) ((pl.droidsonroids.gif.GifImageView) pic).getDrawable()).isRunning());

		// The author area opens that user's centre, titled with the user's name.
		gif.findViewById(R.id.ll_user_info).performClick();
		assertEquals("阿强", ((TextView) app.waitFor(UserCenterActivity.class, 3000).findViewById(R.id.tv_title_text)).getText().toString());
		app.current.findViewById(R.id.btn_title_goback).performClick();
		app.pass(500);
		Posts.row(l, Posts.find(l, "程序员最讨厌的四件事：写注释、写文档、别人不写注释、别人不写文档。")).findViewById(R.id.tv_details).performClick();
		app.waitFor(DetailActivity.class, 3000);
	}
}
