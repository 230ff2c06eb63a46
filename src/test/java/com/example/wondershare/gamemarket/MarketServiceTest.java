/*
 * Tests the market's HTTP endpoints against the local MarketService, which setUp starts before
 * every test so each request has a server to reach. Each test fetches a reply with GetStringData,
 * parses it with PullJSONData into App or Sort lists, and then checks paging, category filtering,
 * keyword search, ranking order and download counting.
 */
package com.example.wondershare.gamemarket;

import static org.junit.Assert.*;


import com.example.wondershare.gamemarket.downStatistics.DownStatisticsTask;
import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.entity.Sort;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.getAndPullData.PullJSONData;
import com.example.wondershare.stubs.MarketService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MarketServiceTest {

	/**
	 * Base URL that each test completes by appending a method name and its query parameters.
	 */
	private static final String API = "http://market.example/game/orderXun.php?method=";

	@Before
	public void setUp() {
		MarketService.start();
	}

	/**
	 * Builds a one-entry form map. Requests that carry no form fields pass null instead.
	 */
	private static Map<String, String> form(String name, String value) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(name, value);
		return map;
	}

	/**
	 * Fetches the raw reply and parses it in one step. PullJSONDataTest shows that a malformed
	 * reply parses to an empty list, so a failing request shows up here as an empty list.
	 */
	private static List<App> apps(String url, Map<String, String> form) {
		return PullJSONData.pullApkData(GetStringData.getStringData(url, form));
	}

	@Test
	public void listsArePagedUntilEmpty() {
		String url = "http://api.gamemarket.example/game/orderXun.php?method=recommend&page=";
		List<App> first = apps(url + "&page=1", form("location", "2"));
		// The first page holds 10 apps, page 2 starts with a different app and page 4 is empty, so
		// this list spans at most three pages.
		assertEquals(10, first.size());
		assertTrue(first.get(0).getSize().endsWith("MB"));
		assertEquals(3, first.get(0).getImage().size());
		assertNotEquals(first.get(0).getId(), apps(url + "&page=2", form("location", "2")).get(0).getId());
		assertTrue(apps(url + "&page=4", form("location", "2")).isEmpty());

		// Takes the second category (index 1) and lists it. Every app returned must carry that
		// category id, and page 2 must be empty, so the whole category fits on one page.
		Sort sort = PullJSONData.pullSortData(GetStringData.getStringData(API + "category", null)).get(1);
		List<App> inSort = apps(API + "sort&id=" + sort.getCategoryid() + "&page=1", null);
		assertFalse(inSort.isEmpty());
		for (App app : inSort) {
			assertEquals(sort.getCategoryid(), app.getCategoryid());
		}
		assertTrue(apps(API + "sort&id=" + sort.getCategoryid() + "&page=2", null).isEmpty());
	}

	@Test
	public void keywordSearchMatchesNames() throws Exception {
		// SearchActivity encodes the key once itself before GetStringData sends the form
		List<App> found = apps(API + "keyword", form("key", URLEncoder.encode("赛车", "UTF-8")));
		assertFalse(found.isEmpty());
		for (App app : found) {
			assertTrue(app.getName().contains("赛车"));
		}
		// A search with no match is checked on the raw reply's length, under 20 characters, rather
		// than on a parsed list.
		assertTrue(GetStringData.getStringData(API + "keyword", form("key", "zzz")).length() < 20);
	}

	@Test
	public void rankingsFollowTheirOwnMeasure() {
		List<App> star = apps("http://gamemarket.example/game/orderXun.php?method=star", form("location", "15"));
		List<App> newest = apps("http://gamemarket.example/game/orderXun.php?method=newlyup", form("location", "14"));
		// The loop is bounded by star.size() but also indexes newest, so it relies on newest being
		// at least as long. Ratings must not rise down the list, and update dates, compared as
		// strings, must not increase.
		for (int i = 1; i < star.size(); i++) {
			assertTrue(Double.parseDouble(star.get(i - 1).getRating()) >= Double.parseDouble(star.get(i).getRating()));
			assertTrue(newest.get(i - 1).getUp_dates().compareTo(newest.get(i).getUp_dates()) >= 0);
		}
		assertNotEquals(star.get(0).getId(), newest.get(0).getId());
	}

	@Test
	public void downloadStartIsCounted() throws Exception {
		App before = apps(API + "keyword", form("key", "狙击")).get(0);
		// Blocking on get with a 10-second limit makes the second search run only after the count
		// has been sent. For example, a download count of "41" must then read "42".
		new DownStatisticsTask(before.getId(), "2", "-1").execute(API + "download").get(10, TimeUnit.SECONDS);
		App after = apps(API + "keyword", form("key", "狙击")).get(0);
		assertEquals(Integer.parseInt(before.getDownload()) + 1, Integer.parseInt(after.getDownload()));
	}
}
