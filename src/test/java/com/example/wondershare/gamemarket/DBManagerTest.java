/*
 * Tests DbServiceImp on the app's database under Robolectric. App rows go in as positional Object
 * arrays, change state through update calls, and are read back by name, package name or URL;
 * download-info rows are checked the same way. The tests show that isHasInfors returns true when
 * no download-info row exists for a URL and false once one does.
 */
package com.example.wondershare.gamemarket;

import static org.junit.Assert.*;

import com.example.wondershare.gamemarket.db.DbServiceImp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	/**
	 * One DbServiceImp per test instance, built on the Robolectric application context.
	 */
	private final DbServiceImp db = new DbServiceImp(RuntimeEnvironment.getApplication());

	private void insert(String pkg, String name, String url) {
		// Array positions: package first, name third, URL seventh, state eighth; "loading" is the
		// state that queryDownloading counts.
		assertTrue(db.insertAppInfos(new Object[] { pkg, "7", name, "icon", "12", "3.5MB", url, "loading", "/f" }));
	}

	@Test
	public void rowsFollowTheirDownloadState() {
		insert("a.pkg", "A", "http://h/a.apk");
		insert("b.pkg", "B", "http://h/b.apk");
		assertEquals(2, db.queryDownloading().size());

		// Arguments are {new state, name}, so only A becomes "pause". The next call moves every
		// row still in "loading" to "retry", which leaves A alone, and no row is left downloading.
		db.updateAppInfos(new Object[] { "pause", "A" });
		db.updateAppInfosLoadingToRetry(new Object[] { "retry", "loading" });
		assertEquals("pause", db.querySimpleAppInfos(new String[] { "A" }).get("state"));
		Map<String, String> b = db.querySimpleByPackagename(new String[] { "b.pkg" });
		assertEquals("retry", b.get("state"));
		assertEquals("http://h/b.apk", b.get("apk_url"));
		assertTrue(db.queryDownloading().isEmpty());

		// One row is removed by URL and the other by package name, which empties the table.
		db.deleteAppInfosByUrl(new Object[] { "http://h/a.apk" });
		db.deleteAppInfosByPackage(new Object[] { "b.pkg" });
		assertTrue(db.queryMuitlAppInfos().isEmpty());
	}

	@Test
	public void missingRowsGiveEmptyResults() {
		assertTrue(db.querySimpleAppInfos(new String[] { "none" }).isEmpty());
		assertTrue(db.querySimpleByPackagename(new String[] { "none" }).isEmpty());
		assertTrue(db.queryMuitlAppInfos().isEmpty());
		// With no download-info row for the URL, isHasInfors gives true.
		assertTrue(db.isHasInfors("http://h/a.apk"));
	}

	@Test
	public void downloadInfoBindsNonStringValues() throws Exception {
		// Downloader stores the URL object and boxed sizes
		assertTrue(db.insertDownloadInfo(new Object[] { 7, 0, new URL("http://h/a.apk"), 2048 }));
		// Once a row for the URL exists, the answer turns to false; after deleteDownloadInfo it is
		// true again.
		assertFalse(db.isHasInfors("http://h/a.apk"));
		// The boxed 2048 in the fourth position is read back as the string "2048" under fileSize.
		assertEquals("2048", db.querySimpleDownloadInfo(new String[] { "http://h/a.apk" }).get("fileSize"));
		db.deleteDownloadInfo("http://h/a.apk");
		assertTrue(db.isHasInfors("http://h/a.apk"));
	}
}
