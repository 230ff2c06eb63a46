/*
 * Drives the game market end to end under Robolectric, starting each test through toMarket, which
 * clears the static JSON loader and the download registries and deletes files in the download
 * folder, so nothing from an earlier test carries over. net fakes the network in two places: it
 * sets the mobile NetworkInfo on the shadow ConnectivityManager, and it installs a default
 * ProxySelector that sends chosen requests to a local server answering 503. tearDown puts back the
 * ProxySelector captured at class load and clears the APK rate property, so one test's network and
 * speed settings do not leak into the next. The remaining helpers tap rows and tabs, scroll lists
 * to their end, draw frames and send touches for tests covering lists, details, search, downloads
 * and the update dialog.
 */
package com.example.wondershare.gamemarket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.wondershare.AppDriver;
import com.example.wondershare.R;
import com.example.wondershare.gamemarket.activity.details.DetailedActivity;
import com.example.wondershare.gamemarket.activity.details.Details_images_activity;
import com.example.wondershare.gamemarket.activity.main.MarketMainActivity;
import com.example.wondershare.gamemarket.activity.search.SearchActivity;
import com.example.wondershare.gamemarket.activity.sort.Activity_eachSort;
import com.example.wondershare.gamemarket.cache.JsonCacheUtil;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.dragImages.ImageViewTouch;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;
import com.example.wondershare.stubs.MarketService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {

	/**
	 * Captured once when the class loads, before any net call replaces the default, so tearDown
	 * can always restore the real selector.
	 */
	private static final ProxySelector DIRECT = ProxySelector.getDefault();
	/**
	 * Static, so it is created on the first net call and reused by every later test in the same
	 * JVM; port 0 lets the OS choose a free port.
	 */
	private static HttpServer gateway;
	private final AppDriver app = new AppDriver();
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ProxySelector.setDefault(DIRECT);
		// Clears the rate set by the download test even when that test fails before it clears the
		// property itself.
		System.clearProperty(MarketService.APK_RATE);
	}

	/** The market, from the main drawer's row, in a fresh process (nothing cached in memory). */
	private MarketMainActivity toMarket() throws Exception {
		// Nulls the static mJsonLoader by reflection, so JSON replies cached by an earlier test
		// are not reused and each test loads as if in a new process.
		Field cache = JsonCacheUtil.class.getDeclaredField("mJsonLoader");
		cache.setAccessible(true);
		cache.set(null, null);
		// These registries are static and outlive a test, so without clearing them old tasks and
		// notifications would still count against the download limit.
		BreakDownloadService.download.clear();
		BreakDownloadService.notifications.clear();
		BreakDownloadService.downloaders.clear();
		// The app is driven to its main screen only when no activity is current; a later call in
		// the same test starts from the activity already shown.
		if (app.current == null) {
			app.toMain();
		}
		// Any APK URL's local path is used only to locate its parent folder. listFiles returns
		// null when that folder does not exist, and the loop condition allows for it.
		File[] downloaded = new File(SDcardTools.getInstance().getLocalFile("http://market.example/a.apk")).getParentFile().listFiles();
		for (int i = 0; downloaded != null && i < downloaded.length; i++) {
			downloaded[i].delete(); // a fresh device: nothing downloaded by earlier tests
		}
		app.menuRow("游戏中心");
		MarketMainActivity market = app.waitFor(MarketMainActivity.class, 3000);
		// Gives the first page loads time to finish before the caller starts inspecting views.
		app.pass(2000);
		return market;
	}

	/** Taps the list row whose data holds the text. */
	private void row(ListView list, String text) {
		// Each item is matched through String.valueOf, so a match depends on the item's toString.
		// The first match wins, and its position is passed as both position and id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * The device's network: with up false there is no connection and every request dies on the way
	 * (a gateway answering 503); with up true only requests naming the failing text die.
	 */
	private void net(final boolean up, final String failing) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// With up false the mobile NetworkInfo is set to null, so the app sees no connection; with
		// up true it becomes a CONNECTED mobile network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, up ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The server is built only once; later calls just swap the selector, so the gateway's
		// address stays the same across tests.
		if (gateway == null) {
			gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			gateway.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					// A length of -1 sends no body, so every path gets a bare 503.
					ex.sendResponseHeaders(503, -1);
					ex.close();
				}
			});
			gateway.start();
		}
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// For example, net(true, "method=adverti") sends only URIs containing that text to
				// the gateway and lets all others connect directly, while net(false, null) sends
				// every URI to the gateway.
				boolean dies = !up || (failing != null && uri.toString().contains(failing));
				return Collections.singletonList(dies ? new Proxy(Proxy.Type.HTTP, gateway.getAddress()) : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	private void tab(int id) throws Exception {
		// Clicks the view in the current activity and then waits 1.5 s for the tab's content to
		// load.
		app.current.findViewById(id).performClick();
		app.pass(1500);
	}

	/** Scrolls the list to its last row and lets it settle, as a person's fling would. */
	private void toEnd(ListView list) throws Exception {
		// getCount includes header and footer views, so this selects the very last row, the footer
		// included.
		list.setSelection(list.getCount() - 1);
		app.pass(200);
		// setSelection alone never reports the end of a scroll, so the list's private scroll
		// listener is read by reflection and told the list is idle. The paging checks in the tests
		// depend on that call.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		app.pass(1500);
	}

	/** Lets time pass while the screen draws its frames, as a device's would (scrolls run on them). */
	private void frames(long millis) throws Exception {
		// One 480x800 bitmap serves as the canvas target for every frame.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
		// For example, 3500 ms gives 35 steps, each letting 100 ms pass and then drawing the decor
		// view once.
		for (long t = 0; t < millis; t += 100) {
			app.pass(100);
			app.current.getWindow().getDecorView().draw(new android.graphics.Canvas(b));
		}
	}

	private static List<String> names(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		// Skips header and footer rows, and builds each row with getView rather than reading
		// visible children, so rows scrolled off screen are counted too.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return out;
	}

	/**
	 * Checks that the recommend tab loads without its ad request, shows a retry view when offline,
	 * reloads two pages without duplicates after retry, rotates its banner, and stops paging at
	 * the end.
	 */
	@Test
	public void recommendTabRetriesOfflineAndPagesToTheEnd() throws Exception {
		// Only URIs naming the ad method fail, so the first page of ten rows loads without its
		// banners.
		net(true, "method=adverti");
		toMarket();
		app.eventually(() -> assertEquals(10, names((ListView) app.current.findViewById(R.id.listView1), R.id.text40).size()));
		// Going offline and switching to another tab and back makes the recommend tab reload, and
		// that reload fails into the retry view.
		net(false, null);
		tab(R.id.tab_rb_b);
		tab(R.id.tab_rb_a);
		app.eventually(() -> assertTrue(app.shown(R.id.tv_retry)));
		net(true, null);
		app.current.findViewById(R.id.tv_retry).performClick();
		app.pass(2000);
		ListView list = (ListView) app.current.findViewById(R.id.listView1);
		app.eventually(() -> {
			List<String> rows = names(list, R.id.text40);
			// The set is as large as the list, so no row repeats after the retry; both checks
			// expect 20, two pages of ten.
			assertEquals(20, new HashSet<String>(rows).size());
			assertEquals(20, rows.size());
		});

		TextView title = (TextView) app.current.findViewById(R.id.tv_ad_app_title);
		String first = title.getText().toString();
		// 3.5 s of drawn frames lets the banner move on, so its title must have changed.
		frames(3500);
		String shown = title.getText().toString();
		assertNotEquals(first, shown);
		// Clicking the selected banner's image must open the details of exactly the app whose
		// title is shown.
		ViewGroup flow = (ViewGroup) app.current.findViewById(R.id.viewflow);
		((com.example.wondershare.gamemarket.slideBanner.ViewFlow) flow).getSelectedView().findViewById(R.id.niv).performClick();
		app.waitFor(DetailedActivity.class, 2000);
		assertEquals(shown, ((TextView) app.current.findViewById(R.id.net_app_name)).getText().toString());
		app.current.onBackPressed();
		app.waitFor(MarketMainActivity.class, 2000);

		// The first scroll to the end loads one more page of five rows, 20 to 25. The second finds
		// nothing more, so the no-more-content toast appears and the footer is removed.
		toEnd(list);
		app.eventually(() -> assertEquals(25, names(list, R.id.text40).size()));
		toEnd(list);
		app.eventually(() -> {
			assertEquals("没有更多内容", ShadowToast.getTextOfLatestToast());
			assertEquals(0, list.getFooterViewsCount());
		});
	}

	/**
	 * Checks the categories tab's retry after going offline, its ad image, its grid of five
	 * categories, and one category's list with its end and its spinner.
	 */
	@Test
	public void categoriesTabShowsAdsGridAndEachCategoryPaged() throws Exception {
		// Only the three-ads request fails at first, so the tab is reached with its ads missing.
		net(true, "three_adverti");
		toMarket();
		tab(R.id.tab_rb_b);
		net(false, null);
		tab(R.id.tab_rb_a);
		tab(R.id.tab_rb_b);
		app.eventually(() -> assertTrue(app.shown(R.id.tv_retry)));
		net(true, null);
		app.current.findViewById(R.id.tv_retry).performClick();
		app.pass(2000);
		GridView grid = (GridView) app.current.findViewById(R.id.grid);
		// Five categories must be in the grid once the retry succeeds.
		app.eventually(() -> assertEquals(5, grid.getCount()));

		app.current.findViewById(R.id.niv2).performClick();
		app.waitFor(DetailedActivity.class, 2000);
		assertEquals("地铁跑酷王", ((TextView) app.current.findViewById(R.id.net_app_name)).getText().toString());
		app.current.onBackPressed();
		app.waitFor(MarketMainActivity.class, 2000);

		// The grid item's textView2 lists example apps, and the category's first row must begin
		// that text.
		String examples = ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.textView2)).getText().toString();
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		app.waitFor(Activity_eachSort.class, 2000);
		app.pass(1500);
		ListView list = (ListView) app.current.findViewById(R.id.listView1);
		app.eventually(() -> assertEquals(5, names(list, R.id.text40).size()));
		List<String> rows = names(list, R.id.text40);
		assertTrue(examples.startsWith(rows.get(0)));
		// The category has only five rows, so scrolling to the end yields the no-more-content
		// toast instead of a page.
		toEnd(list);
		app.eventually(() -> assertEquals("没有更多内容", ShadowToast.getTextOfLatestToast()));

		Spinner spinner = (Spinner) app.current.findViewById(R.id.spinner);
		// The spinner offers five choices; choosing index 3 must reload five rows, none of which
		// appear in the first list.
		assertEquals(5, spinner.getCount());
		spinner.setSelection(3);
		app.pass(1500);
		app.eventually(() -> {
			List<String> other = names((ListView) app.current.findViewById(R.id.listView1), R.id.text40);
			assertEquals(5, other.size());
			assertTrue(Collections.disjoint(rows, other));
		});
	}

	/**
	 * Checks that the four ranking pages stay in step with their radio tabs whether chosen by tap
	 * or by swipe, and that each page ranks a different first app.
	 */
	@Test
	public void rankingTabSwitchesByTabsAndSwiping() throws Exception {
		toMarket();
		tab(R.id.tab_rb_c);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) app.current.findViewById(R.id.pager);
		// The radio group is taken as the first child of the pager's parent.
		RadioGroup tabs = (RadioGroup) ((ViewGroup) pager.getParent()).getChildAt(0);
		List<String> firsts = new ArrayList<String>();
		// Even indexes are chosen by tapping the radio button and odd ones by moving the pager, so
		// both directions of syncing are checked.
		for (int i = 0; i < 4; i++) {
			if (i % 2 == 0) {
				tabs.getChildAt(i).performClick();
			} else {
				pager.setCurrentItem(i);
			}
			app.pass(1500);
			assertEquals(i, pager.getCurrentItem());
			assertEquals(tabs.getChildAt(i).getId(), tabs.getCheckedRadioButtonId());
			View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
			ListView rows = (ListView) page.findViewById(R.id.listView1);
			app.eventually(() -> assertEquals(20, rows.getCount()));
			// The first row's rank mask must read 1.
			assertEquals("1", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_mask)).getText().toString());
			firsts.add(names(rows, R.id.text40).get(0));
		}
		// Four distinct first names show that each page loaded its own ranking.
		assertEquals(4, new HashSet<String>(firsts).size());
	}

	/**
	 * Checks the keyword cloud, its change button, a keyword search, typed suggestions, Enter,
	 * opening a result, and the no-results view.
	 */
	@Test
	public void searchByKeywordCloudTypingAndEnter() throws Exception {
		toMarket();
		// The search icon sits in the action bar's custom view, not in the activity layout.
		app.current.getActionBar().getCustomView().findViewById(R.id.iv_search).performClick();
		SearchActivity search = app.waitFor(SearchActivity.class, 2000);
		app.pass(1500);
		ViewGroup cloud = (ViewGroup) search.findViewById(R.id.frameLayout1);
		app.eventually(() -> assertEquals(10, cloud.getChildCount()));
		List<String> words = texts(cloud);
		List<String> more = words;
		// A change may return the same ten words, so the button is pressed up to five times until
		// the set differs.
		for (int i = 0; i < 5 && more.equals(words); i++) {
			search.findViewById(R.id.btn_change).performClick();
			app.pass(1000);
			more = texts(cloud);
		}
		assertNotEquals(words, more);
		cloud.getChildAt(0).performClick();
		app.pass(1500);
		ListView result = (ListView) search.findViewById(R.id.lv_search_result);
		app.eventually(() -> assertTrue(result.isShown() && result.getCount() > 0));

		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_auto);
		// Typing narrows the list: every item must contain the typed character, with at least two
		// matches.
		box.setText("车");
		app.pass(1500);
		app.eventually(() -> {
			for (int i = 0; i < result.getCount(); i++) {
				assertTrue(((String) result.getAdapter().getItem(i)).contains("车"));
			}
			assertTrue(result.getCount() >= 2);
		});
		int suggestions = result.getCount();
		// Enter must keep exactly the suggested count, since the search reply matches the
		// suggestions.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		app.pass(1500);
		app.eventually(() -> assertEquals(suggestions, result.getCount()));
		result.performItemClick(result.getAdapter().getView(0, null, result), 0, 0);
		app.waitFor(DetailedActivity.class, 2000);
		assertTrue(((TextView) app.current.findViewById(R.id.net_app_name)).getText().toString().contains("车"));
		app.current.onBackPressed();
		app.waitFor(SearchActivity.class, 2000);

		// A keyword with no match must show the no-results view and hide the result list.
		box.setText("zzz");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		app.pass(1500);
		app.eventually(() -> assertTrue(app.shown(R.id.tv_no_results)));
		assertFalse(result.isShown());
	}

	/**
	 * Every child is cast to TextView, so the group must hold only text views.
	 */
	private static List<String> texts(ViewGroup group) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			out.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return out;
	}

	/**
	 * Checks an app's details page (name, size, author, related apps, screenshots, collapsible
	 * introduction) and the screenshot viewer's swipe and zoom.
	 */
	@Test
	public void detailsShowTheAppRelatedAppsAndScreenshots() throws Exception {
		toMarket();
		ListView list = (ListView) app.current.findViewById(R.id.listView1);
		// Opens the third row, position 2, whose app the assertions below name.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		DetailedActivity details = app.waitFor(DetailedActivity.class, 2000);
		app.pass(1500);
		TextView about = (TextView) details.findViewById(R.id.net_detailed_introduc_view);
		app.eventually(() -> {
			assertEquals("水果连连看", ((TextView) details.findViewById(R.id.net_app_name)).getText().toString());
			assertEquals(4, ((GridView) details.findViewById(R.id.net_detailed_recommend_grid)).getCount());
			assertEquals(3, ((ViewGroup) details.findViewById(R.id.ll_scroll)).getChildCount());
		});
		assertEquals("6.2MB", ((TextView) details.findViewById(R.id.net_app_code_size)).getText().toString());
		assertEquals("Fruit Games", ((TextView) details.findViewById(R.id.net_detailed_app_introduc_author)).getText().toString());
		// The collapsed introduction ends with an ellipsis; one tap shows the full text and a
		// second tap collapses it again.
		assertTrue(about.getText().toString().endsWith("..."));
		details.findViewById(R.id.rel_introduce).performClick();
		assertTrue(about.getText().toString().endsWith("眼力。"));
		details.findViewById(R.id.rel_introduce).performClick();
		assertTrue(about.getText().toString().endsWith("..."));

		ViewGroup shots = (ViewGroup) details.findViewById(R.id.ll_scroll);
		// Tapping the second screenshot must open the viewer at index 1.
		shots.getChildAt(1).findViewById(R.id.detailed_image_grid_view).performClick();
		Details_images_activity viewer = app.waitFor(Details_images_activity.class, 2000);
		app.pass(2000);
		com.example.wondershare.gamemarket.dragImages.ViewPager pager = (com.example.wondershare.gamemarket.dragImages.ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// A drag from x 300 to x 20 moves leftward, which must advance the pager from 1 to 2 once
		// frames have run the scroll.
		touch(viewer, 300, 240, 20, 240);
		frames(1000);
		assertEquals(2, pager.getCurrentItem());
		app.eventually(() -> assertTrue(current(viewer).mBitmapDisplayed.getBitmap() != null)); // its picture downloaded
		float before = current(viewer).getScale();
		// Two taps at one point, 100 ms apart, must raise the current image's scale above its
		// value before the taps.
		touch(viewer, 160, 240, 160, 240);
		touch(viewer, 160, 240, 160, 240);
		app.pass(1000);
		assertTrue(current(viewer).getScale() > before);
	}

	private static ImageViewTouch current(Details_images_activity viewer) throws Exception {
		// getCurrentImageView is private, so it is called by reflection.
		java.lang.reflect.Method m = Details_images_activity.class.getDeclaredMethod("getCurrentImageView");
		m.setAccessible(true);
		return (ImageViewTouch) m.invoke(viewer);
	}

	/** A finger down at one point and up at another, moving in between. */
	private void touch(android.app.Activity a, float x0, float y0, float x1, float y1) throws Exception {
		// Down at the start point, four moves at quarter steps 10 ms apart, then up at 50 ms. For
		// example, 300 to 20 moves x through 230, 160, 90 and 20.
		long t = android.os.SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
		app.pass(100);
	}

	/** A count the market keeps for the app (download, complete), as its search replies give it. */
	private static int count(String name, String field) throws Exception {
		java.util.Map<String, String> key = new java.util.HashMap<String, String>();
		key.put("key", name);
		// Calls the keyword search directly and reads the first dataList entry; optInt yields 0
		// when the field is absent.
		String reply = GetStringData.getStringData("http://market.example/game/orderXun.php?method=keyword", key);
		return new JSONObject(reply).getJSONArray("dataList").getJSONObject(0).optInt(field);
	}

	private static TextView button(ListView list, int position) {
		// Builds a fresh row view, so the label reflects the adapter's current state rather than
		// the drawn child.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_state);
	}

	/**
	 * Follows one download through the task limit, cancelling, pausing, a market restart, retry,
	 * completion, install, opening and uninstall, and checks the server counters.
	 */
	@Test
	public void downloadsPauseResumeAfterARestartAndInstall() throws Exception {
		String name = "开心消消乐园", pkg = "com.market.xiaoxiao";
		// A slow rate keeps the APK transfer partial long enough to pause it midway.
		System.setProperty(MarketService.APK_RATE, "4096");
		toMarket();
		// Read before starting, because a started download and a completed one must each add
		// exactly one.
		int started = count(name, "download"), completed = count(name, "complete");
		ListView list = (ListView) app.current.findViewById(R.id.listView1);
		// Five downloads are started at once; the fifth is refused with the too-many-tasks toast
		// and keeps its download label.
		for (int i = 1; i <= 5; i++) {
			((View) button(list, i).getParent()).performClick();
		}
		app.pass(1000);
		assertEquals("当前下载任务过多，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals("下载", button(list, 5).getText().toString());
		// Rows 2 to 4 each show cancel and are cancelled, leaving only row 1 running, which the
		// badge then counts as one task.
		for (int i = 2; i <= 4; i++) {
			assertEquals("取消", button(list, i).getText().toString());
			((View) button(list, i).getParent()).performClick();
		}
		app.pass(3000);
		assertEquals("下载", button(list, 2).getText().toString());
		TextView badge = (TextView) app.current.findViewById(R.id.flag);
		// until yields false once 30 s pass, which fails the assertion.
		assertTrue(app.until(() -> badge.getText().toString().equals("1"), 30000));
		app.eventually(() -> assertEquals(started + 1, count(name, "download")));

		tab(R.id.tab_rb_d);
		ListView loading = (ListView) app.current.findViewById(R.id.listView1);
		assertEquals(1, loading.getCount());
		View row = loading.getChildAt(0);
		// The regex accepts 1% to 99%, so the transfer has started but not finished when it is
		// paused.
		assertTrue(app.until(() -> ((TextView) row.findViewById(R.id.tv_percent)).getText().toString().matches("[1-9]\\d?%"), 4000));
		row.findViewById(R.id.ll_state).performClick();
		app.pass(1000);
		assertEquals("继续", ((TextView) row.findViewById(R.id.tv_state)).getText().toString());
		File file = new File(SDcardTools.getInstance().getLocalFile(MarketService.FILES + "apk/" + pkg + ".apk"));
		byte[] whole = Files.readAllBytes(new File("stubs/data/market/app.apk").toPath());
		// The paused file must be non-empty and shorter than the full stub APK.
		assertTrue(file.length() > 0 && file.length() < whole.length);

		app.current.onBackPressed();
		app.waitFor(com.example.wondershare.activity.MainActivity.class, 2000);
		// Cleared before reopening, so the resumed download runs at full speed.
		System.clearProperty(MarketService.APK_RATE);
		toMarket();
		ListView again = (ListView) app.current.findViewById(R.id.listView1);
		// Row 5's app was never downloaded, so it must stay at download when the connection drops.
		again.performItemClick(again.getAdapter().getView(5, null, again), 5, 5);
		TextView other = (TextView) app.waitFor(DetailedActivity.class, 2000).findViewById(R.id.net_app_download_button);
		net(false, null); // the paused download waits for a retry; the app on this page was never downloaded
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.pass(500);
		assertEquals("下载", other.getText().toString());
		net(true, null);
		app.current.onBackPressed();
		app.waitFor(MarketMainActivity.class, 2000);
		again.performItemClick(again.getAdapter().getView(1, null, again), 1, 1);
		DetailedActivity details = app.waitFor(DetailedActivity.class, 2000);
		TextView download = (TextView) details.findViewById(R.id.net_app_download_button);
		// Row 1's paused download shows retry after the restart; tapping it resumes, and within 5
		// s the button must read install with the full file on disk.
		assertEquals("重试", download.getText().toString());
		download.performClick();
		assertTrue(app.until(() -> download.getText().toString().equals("安装"), 5000));
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
		// The newest outside intent must be the installer's, typed as an APK and pointing at the
		// downloaded file.
		Intent install = app.outside.get(app.outside.size() - 1);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(file), install.getData());
		app.pass(1000);
		app.eventually(() -> assertEquals(completed + 1, count(name, "complete")));

		// The package and a launcher entry are registered with the shadow package manager and
		// PACKAGE_ADDED is broadcast; the button must then read open, and the APK file must be
		// gone.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = name;
		shadowOf(context.getPackageManager()).installPackage(info);
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = pkg;
		main.activityInfo.name = pkg + ".Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		assertTrue(app.until(() -> download.getText().toString().equals("打开"), 3000));
		assertFalse(file.exists());
		download.performClick();
		app.pass(500);
		// Opening must launch the installed package's own component.
		assertEquals(pkg, app.outside.get(app.outside.size() - 1).getComponent().getPackageName());

		details.onBackPressed();
		app.waitFor(MarketMainActivity.class, 2000);
		tab(R.id.tab_rb_d);
		// No task is left on the download tab; the pager's second page lists installed apps.
		assertEquals(0, ((ListView) app.current.findViewById(R.id.listView1)).getCount());
		((android.support.v4.view.ViewPager) app.current.findViewById(R.id.pager)).setCurrentItem(1);
		app.pass(1000);
		ListView installed = (ListView) app.current.findViewById(R.id.already_existing_lists);
		// Keeps the last row whose name matches the app.
		int at = -1;
		for (int i = 0; i < installed.getCount(); i++) {
			if (((TextView) installed.getAdapter().getView(i, null, installed).findViewById(R.id.installation_name_text)).getText().toString().equals(name)) {
				at = i;
			}
		}
		installed.getAdapter().getView(at, null, installed).findViewById(R.id.ll_uninstall).performClick();
		app.pass(500);
		Intent uninstall = app.outside.get(app.outside.size() - 1);
		// Uninstall is requested through ACTION_DELETE with the package URI.
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + pkg, uninstall.getDataString());
	}

	/**
	 * Checks the drawer's update row against the app's own version code, then downloads the
	 * offered APK.
	 */
	@Test
	public void marketUpdateFromTheMarketDrawer() throws Exception {
		toMarket();
		// The shadow package info of the app itself is edited in place: version 2 counts as up to
		// date and version 1 as older.
		PackageInfo own = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		own.versionCode = 2;
		ListView menu = (ListView) app.current.findViewById(R.id.menu_item_listview);
		row(menu, "版本更新");
		app.pass(1500);
		app.eventually(() -> assertTrue(app.texts().contains("已是最新版本！")));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		own.versionCode = 1;
		row(menu, "版本更新");
		app.pass(1500);
		app.eventually(() -> assertTrue(app.texts().contains("发现新版本")));
		// Accepting the dialog downloads the update; the first outside intent's data path is the
		// saved APK, which must equal the stub APK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(app.until(() -> !app.outside.isEmpty(), 5000));
		File file = new File(app.outside.get(0).getData().getPath());
		assertEquals("com.example.wondershare.apk", file.getName());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/market/app.apk").toPath()), Files.readAllBytes(file.toPath()));
	}
}
