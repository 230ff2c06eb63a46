/*
 * End-to-end checks of the app shell through AppDriver, each test starting the app afresh from the
 * splash. They assert on visible texts, adapter counts and view state. They poll with until and a
 * time limit wherever feed data or pictures arrive from the stub reading server in the background.
 */
package com.example.wondershare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.wondershare.activity.HelpActivity;
import com.example.wondershare.activity.ImageActivity;
import com.example.wondershare.activity.ImagesDetailActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.gamemarket.activity.main.MarketMainActivity;
import com.example.wondershare.stubs.ReadingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start, its drawer, the help screen and the picture viewers. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Test
	public void splashShowsVersionThenMainScreenWithTabsAndDrawer() throws Exception {
		AppDriver app = new AppDriver().start();
		// The splash shows its version text before enterMain moves on.
		assertTrue(app.texts().contains("V 1.0"));
		app.enterMain();
		List<String> texts = app.texts();
		// The four tab labels of the main screen.
		assertTrue(texts.containsAll(Arrays.asList("治愈", "PK", "发现", "我的")));
		// More than three rows means the feed was filled from the stub server.
		assertTrue("the feed shows posts", ((ListView) app.current.findViewById(R.id.hotpicture_listView)).getAdapter().getCount() > 3);
		((DrawerLayout) app.current.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		app.pass(1000);
		// The list of texts is the failure message, so a failure shows what was on screen.
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("未登录", "帮助", "版本更新", "关于", "游戏中心")));
	}

	@Test
	public void drawerOpensHelpAndTheMarket() throws Exception {
		AppDriver app = new AppDriver();
		app.toMain();
		app.menuRow("帮助");
		HelpActivity help = app.waitFor(HelpActivity.class, 1000);
		// The help page is a bundled asset loaded into a WebView, and the shadow records the last
		// URL loaded.
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.wv_help)).getLastLoadedUrl());
		// After finish, the driver's next step destroys the help screen and brings MainActivity
		// back.
		help.finish();
		app.waitFor(MainActivity.class, 1000);
		app.menuRow("游戏中心");
		app.waitFor(MarketMainActivity.class, 1000);
		assertFalse(app.shown(R.id.ll_title_publish)); // the market shows its own action bar alone
	}

	@Test
	public void pictureViewersShowPicturesFromTheGivenIndex() throws Exception {
		AppDriver app = new AppDriver();
		app.toMain();
		// A single picture path leads to ImagesDetailActivity with one page.
		ImageActivity.open(app.current, ReadingService.BASE + "files/p2.png");
		final ViewPager one = (ViewPager) app.waitFor(ImagesDetailActivity.class, 1000).findViewById(R.id.pager);
		assertEquals(1, one.getAdapter().getCount());
		assertTrue("the picture is shown", app.until(() -> shows(one), 5000));
		app.current.finish();
		app.waitFor(MainActivity.class, 1000);
		// Start index 1 must become the pager's current item.
		ImagesDetailActivity.open(app.current, new ArrayList<String>(Arrays.asList(
				ReadingService.BASE + "files/p2.png", ReadingService.BASE + "files/p7.png")), 1);
		final ViewPager pager = (ViewPager) app.waitFor(ImagesDetailActivity.class, 1000).findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(app.until(() -> shows(pager), 5000));
	}

	/**
	 * True once any page the pager has created holds a drawable; pages it has not created are not
	 * checked.
	 */
	private static boolean shows(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.detailed_image_grid_view);
			if (image != null && image.getDrawable() != null) {
				return true;
			}
		}
		return false;
	}
}
