/*
 * Drives the market's custom widgets inside a Robolectric FragmentActivity. Each test records
 * listener callbacks as strings in seen, triggers the widget directly or by advancing the main
 * looper, then compares the recorded strings or the view state.
 */
package com.example.wondershare.gamemarket;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.wondershare.gamemarket.activity.search.KeywordsFlow;
import com.example.wondershare.gamemarket.adapter.MyFragmentPagerAdapterWithAnim2;
import com.example.wondershare.gamemarket.cache.BitmapCacheUtil;
import com.example.wondershare.gamemarket.dragImages.PagerAdapter;
import com.example.wondershare.gamemarket.dragImages.ViewPager;
import com.example.wondershare.gamemarket.getBitmapTask.SetImage;
import com.example.wondershare.gamemarket.slideBanner.ViewFlow;
import com.example.wondershare.stubs.MarketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MarketWidgetsTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own activity and an
	 * empty seen list.
	 */
	private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	private final List<String> seen = new ArrayList<String>();

	@Test
	public void bannerAdvancesOnItsTimer() {
		ViewFlow flow = new ViewFlow(activity, null);
		flow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			public void onSwitched(View view, int position) {
				seen.add("" + position);
			}
		});
		flow.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
		// With a 3000 ms span, 7 seconds of looper time holds two timer ticks, at 3 s and 6 s. The
		// expected "0", "1", "2" therefore has the "0" entry before both ticks.
		flow.setTimeSpan(3000);
		flow.startAutoFlowTimer();
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		// After the timer stops, another 7 seconds must add no entries. This proves that stopping
		// also drops the ticks still pending.
		flow.stopAutoFlowTimer();
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("0", "1", "2"), seen);
	}

	@Test
	public void screenshotPagerReportsThePageLeft() {
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return 3;
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// This listener's onPageSelected also receives the previous position, recorded as
			// "position<previous".
			public void onPageSelected(int position, int previousPosition) {
				seen.add(position + "<" + previousPosition);
			}

			public void onPageScrolled(int position, float offset, int pixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		// Jumping without animation from 0 to 2 and then to 1 must give exactly "2<0" and then
		// "1<2".
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(1, false);
		assertEquals(Arrays.asList("2<0", "1<2"), seen);
	}

	@Test
	public void tabsAndPagesFollowEachOther() {
		RadioGroup tabs = new RadioGroup(activity);
		for (int i = 0; i < 2; i++) {
			RadioButton button = new RadioButton(activity);
			// Ids 100 and 101 pair the buttons with pages 0 and 1 in the order they were added.
			button.setId(100 + i);
			tabs.addView(button);
		}
		android.support.v4.view.ViewPager pager = new android.support.v4.view.ViewPager(activity);
		ImageView cursor = new ImageView(activity);
		cursor.setLayoutParams(new ViewGroup.LayoutParams(10, 3));
		// The adapter gets the tab group, the pager and a 10x3 cursor view. Checking a tab moves
		// the pager, and moving the pager checks the matching tab.
		pager.setAdapter(new MyFragmentPagerAdapterWithAnim2(activity.getSupportFragmentManager(), tabs, pager,
				Arrays.asList(new Fragment(), new Fragment()), activity, cursor));
		tabs.check(101);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(100, tabs.getCheckedRadioButtonId());
	}

	@Test
	public void keywordCloudShowsTenAndClicksGiveTheWord() {
		KeywordsFlow cloud = new KeywordsFlow(activity, null);
		cloud.setOnItemClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				seen.add(((TextView) v).getText().toString());
			}
		});
		// Twelve keywords are fed, but after a 480x600 layout and go2Show only 10 child views
		// exist.
		for (int i = 0; i < 12; i++) {
			cloud.feedKeyword("k" + i);
		}
		cloud.layout(0, 0, 480, 600);
		cloud.go2Show(1);
		assertEquals(10, cloud.getChildCount());
		// Clicking child 3 reports "k3", so children follow the feed order and the listener
		// receives the TextView itself.
		cloud.getChildAt(3).performClick();
		assertEquals(Arrays.asList("k3"), seen);
	}

	@Test
	public void recycledRowKeepsItsOwnImage() throws Exception {
		MarketService.start();
		// The row is bound first to an uncached image (late) and then to a cached one (own).
		String late = MarketService.FILES + "icon1.png", own = MarketService.FILES + "icon2.png";
		Bitmap ownIcon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		BitmapCacheUtil.getInstance().addBitmapToMemoryCache(own, ownIcon);
		ImageView row = new ImageView(activity);
		SetImage.setImage(activity, row, late, 150, 150);
		SetImage.setImage(activity, row, own, 150, 150);
		// Polls for up to 100 × 50 ms = 5 s until late reaches the memory cache, idling the main
		// looper so finished loads are delivered.
		for (int i = 0; i < 100 && BitmapCacheUtil.getInstance().getBitmapFromMemoryCache(late) == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(BitmapCacheUtil.getInstance().getBitmapFromMemoryCache(late));
		// Even though late finished last, the row must still show ownIcon. A load that completes
		// after its row was rebound must not replace the newer image.
		assertSame(ownIcon, ((BitmapDrawable) row.getDrawable()).getBitmap());
	}
}
