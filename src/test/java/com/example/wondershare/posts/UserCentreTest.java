/*
 * Covers the user centres reached from the main activity. findTab opens the discover tab and waits
 * until the top-user row tagged u2 exists; centre taps the row holding a tag and waits for that
 * user's posts. The first test signs in and checks one's own posts, count and comments, opens a
 * commented post, praises someone's post and finds the count both at once and after reopening,
 * then opens the last discover row. The second fakes a first-time Weibo sign-in from a channel
 * build, picks a user from the random list and checks whom that user recommended.
 */
package com.example.wondershare.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.AppDriver;
import com.example.wondershare.R;
import com.example.wondershare.activity.ArenaDetailActivity;
import com.example.wondershare.activity.DetailActivity;
import com.example.wondershare.activity.GeneralizeActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.activity.RecommendListActivity;
import com.example.wondershare.activity.UserCenterActivity;
import com.example.wondershare.activity.UserRandomLoginActivity;
import com.example.wondershare.model.PostInfoModel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import cn.sharesdk.framework.ShareSDK;

/** One's own centre, discover's top users and hot arenas, someone's centre, the users one recommended. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
	private final AppDriver app = new AppDriver();

	private View findTab(MainActivity main) throws Exception {
		main.findViewById(R.id.tab_find).performClick();
		// until yields false after 5 s, which fails the assertion.
		assertTrue(app.until(() -> main.findViewById(R.id.find_expandablelist) != null
				&& main.findViewById(R.id.find_expandablelist).findViewWithTag("u2") != null, 5000));
		return main.findViewById(R.id.find_expandablelist);
	}

	/** Someone's centre from discover's top users, with the posts page shown. */
	private ListView centre(MainActivity main, String uid) throws Exception {
		((View) findTab(main).findViewWithTag(uid).getParent()).performClick();
		// The click on the parent of the tagged view, the row holding it, must open that user's
		// centre.
		UserCenterActivity c = app.waitFor(UserCenterActivity.class, 3000);
		ListView l = (ListView) c.findViewById(R.id.user_listView);
		Posts.waitRow(app, l, "程序员最讨厌的四件事：写注释、写文档、别人不写注释、别人不写文档。");
		return l;
	}

	@Test
	public void centresShowCountsPostsCommentsAndTakeAPraise() throws Exception {
		MainActivity main = app.toMain();
		app.login(true);
		main.findViewById(R.id.tab_me).performClick();
		assertTrue(app.until(() -> main.findViewById(R.id.user_listView) != null, 3000));
		Posts.waitRow(app, (ListView) main.findViewById(R.id.user_listView), "管理员的第二个段子：今天也没有违规内容。");
		// One's own posts are newest first, so the second post sits above the first.
		assertTrue(Posts.find((ListView) main.findViewById(R.id.user_listView), "管理员的第二个段子：今天也没有违规内容。")
				< Posts.find((ListView) main.findViewById(R.id.user_listView), "管理员的第一个段子：审核使我快乐。"));
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.ll_user_center_tab);
		// The first tab's nested first text view holds the post count, which must be at least 2.
		assertTrue(Integer.parseInt(((TextView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString()) >= 2);
		// The third tab lists one's comments; the comment's text view is found by id and its
		// parent row clicked to open the post.
		tabs.getChildAt(2).performClick();
		assertTrue(app.until(() -> app.texts().contains("这张图通过了") && app.texts().contains("今天的天空特别蓝"), 4000));
		ArrayList<View> commented = new ArrayList<View>();
		main.getWindow().getDecorView().findViewsWithText(commented, "今天的天空特别蓝", View.FIND_VIEWS_WITH_TEXT);
		for (View v : commented) {
			if (v.getId() == R.id.user_comment_post) {
				((View) v.getParent()).performClick();
				break;
			}
		}
		DetailActivity detail = app.waitFor(DetailActivity.class, 3000);
		// the post's id, which the detail page's share link sends as its pid
		assertEquals("562", ((PostInfoModel) detail.getIntent().getSerializableExtra("model")).getPtitle());
		detail.onBackPressed();
		app.waitFor(MainActivity.class, 2000);

		((View) findTab(main).findViewWithTag("u1").getParent()).performClick(); // one's own head: back to one's centre
		app.pass(500);
		// Tapping one's own head in discover must switch the main pager to page 3 instead of
		// opening a centre.
		assertEquals(3, ((android.support.v4.view.ViewPager) main.findViewById(R.id.main_noScrollViewPager)).getCurrentItem());
		ListView l = centre(main, "u2");
		assertEquals("小明", ((TextView) app.current.findViewById(R.id.tv_title_text)).getText().toString());
		assertTrue(app.until(() -> app.current.findViewById(R.id.iv_user_gender).getVisibility() == View.VISIBLE, 3000)); // ino 10 answers apart from the posts
		int i = Posts.find(l, "减肥第一天，晚饭只吃了一碗……米饭加两个菜。");
		assertTrue(i >= 0 && i < Posts.find(l, "程序员最讨厌的四件事：写注释、写文档、别人不写注释、别人不写文档。"));
		TextView count = (TextView) Posts.row(l, i).findViewById(R.id.tv_praise_count);
		// The praise must raise the shown count by one at once; a later step on the same post is
		// refused with the already-voted toast.
		int before = Integer.parseInt(count.getText().toString());
		Posts.row(l, i).findViewById(R.id.ll_praise).performClick();
		assertEquals(String.valueOf(before + 1), count.getText().toString());
		Posts.row(l, i).findViewById(R.id.ll_step).performClick();
		assertEquals("您已经顶过！", ShadowToast.getTextOfLatestToast());
		app.pass(1000);
		app.current.findViewById(R.id.btn_title_goback).performClick();
		app.pass(500);
		l = centre(main, "u2"); // the server's count
		assertEquals(String.valueOf(before + 1), ((TextView) Posts.row(l, i).findViewById(R.id.tv_praise_count)).getText().toString());
		app.current.findViewById(R.id.btn_title_goback).performClick();
		app.pass(500);

		ListView find = (ListView) findTab(main);
		// The discover list's last row is a hot arena and must open its detail.
		int topic = find.getAdapter().getCount() - 1;
		find.performItemClick(find.getAdapter().getView(topic, null, find), topic, topic);
		app.waitFor(ArenaDetailActivity.class, 3000);
	}

	@Test
	public void usersOneRecommendedListWithHeads() throws Exception {
		android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) ctx
				.getSystemService("phone")).setDeviceId("000000000000000"); // a device the service lets pick users
		// installed from 小明's channel package, by someone whose Weibo account signs in for the first time
		android.os.Bundle meta = org.robolectric.Shadows.shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData;
		// The original channel and user id are saved so that finally restores them even if signing
		// in throws, keeping them from leaking into later tests.
		String chn = meta.getString("UMENG_CHANNEL"), weibo = ShareSDK.getSettings().getProperty("SinaWeibo.userId");
		meta.putString("UMENG_CHANNEL", "WPDANDROID000002");
		// nanoTime gives a user id never seen before, so this sign-in is a first one.
		ShareSDK.getSettings().setProperty("SinaWeibo.userId", String.valueOf(System.nanoTime()));
		try {
			app.toMain();
			app.login(false);
		} finally {
			meta.putString("UMENG_CHANNEL", chn);
			ShareSDK.getSettings().setProperty("SinaWeibo.userId", weibo);
		}
		app.menuRow("选择用户登录");
		ListView users = (ListView) app.waitFor(UserRandomLoginActivity.class, 3000).findViewById(R.id.lv_random_user_list);
		// Picking that user's row signs in as the user whose channel the app was installed from.
		int u2 = Posts.waitRow(app, users, "小明");
		users.performItemClick(Posts.row(users, u2), u2, u2);
		app.waitFor(MainActivity.class, 3000);
		Posts.forgetHeads();
		app.menuRow("推广赚积分");
		GeneralizeActivity g = app.waitFor(GeneralizeActivity.class, 3000);
		// Waits up to 3 s for the count text to report three people recommended.
		assertTrue(app.until(() -> ((TextView) g.findViewById(R.id.tv_recommend_count)).getText().toString().startsWith("您成功分享给了 3 个人"), 3000));
		ShadowView.clickOn(g.findViewById(R.id.ll_recommend_status)); // a tap, which a disabled row ignores
		RecommendListActivity r = app.waitFor(RecommendListActivity.class, 3000);
		// The recommend list is the first child of its container layout.
		final ListView l = (ListView) ((ViewGroup) r.findViewById(R.id.ll_recommend_list)).getChildAt(0);
		Posts.waitRow(app, l, "小红");
		Posts.waitRow(app, l, "阿强");
		Posts.waitRow(app, l, "微博用户阿青");
		// Waits up to 3 s for the rows' head icons to be shown.
		assertTrue(app.until(() -> Posts.headShown(l, R.id.recommend_headicon), 3000));
	}
}
