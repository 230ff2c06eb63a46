/*
 * Checks that Downloader resumes a paused download to a byte-identical file. The app entry comes
 * from the stub market through GetStringData and PullJSONData, and its local path comes from
 * SDcardTools. A Handler subclass intercepts every message the downloader sends: it pauses on the
 * first message 3, releases "paused" on 5 and "done" on 2. Between the two download() calls, the
 * test checks the partial file and waits for the worker thread to end. It then compares the result
 * with the stub's apk.
 */
package com.example.wondershare.gamemarket;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.download.Downloader;
import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.getAndPullData.PullJSONData;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;
import com.example.wondershare.stubs.MarketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MarketDownloadTest {

	@Test
	public void pausedDownloadResumesToTheWholeFile() throws Exception {
		// External storage is marked mounted before any local path is resolved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MarketService.start();
		App app = PullJSONData.pullApkData(GetStringData.getStringData(
				"http://market.example/game/orderXun.php?method=lable&id=7", null)).get(0);
		String local = SDcardTools.getInstance().getLocalFile(app.getAddress());
		// The local name is the URL's last path segment with the query dropped:
		// ".../dl/game.apk?from=/top" becomes ".../WonderShare/gamemarket/game.apk".
		assertTrue(SDcardTools.getInstance().getLocalFile("http://market.example/dl/game.apk?from=/top").endsWith("/WonderShare/gamemarket/game.apk"));
		// Makes the folder and removes any file left over from an earlier run, so the first
		// download starts from byte zero.
		new File(local).getParentFile().mkdirs();
		new File(local).delete();
		int id = Integer.parseInt(app.getId());
		BreakDownloadService.download.put(id, 0);
		// A one-element array lets the handler, which is created first, reach the downloader
		// assigned afterwards.
		final Downloader[] downloader = new Downloader[1];
		final CountDownLatch paused = new CountDownLatch(1), done = new CountDownLatch(1);
		// pauses once, at the first progress message, as the row's pause button would
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				if (msg.what == 3 && paused.getCount() > 0) {
					downloader[0].pause();
				}
				(msg.what == 5 ? paused : msg.what == 2 ? done : new CountDownLatch(1)).countDown();
				return true;
			}
		};
		Context context = RuntimeEnvironment.getApplication();
		downloader[0] = new Downloader(app.getAddress(), local, context, handler, id,
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		downloader[0].download();
		await(paused);
		byte[] whole = Files.readAllBytes(new File("stubs/data/market/app.apk").toPath());
		long part = new File(local).length();
		// The pause must leave a strictly partial file: more than zero bytes and fewer than the
		// whole apk.
		assertTrue(part > 0 && part < whole.length);
		for (Thread t : Thread.getAllStackTraces().keySet()) { // resumed once the paused one has stopped, as a person does
			// The worker thread is found by class name and joined for at most 5 seconds each.
			if (t.getClass().getName().endsWith("Downloader$MyThread")) {
				t.join(5000);
			}
		}
		downloader[0].download();
		await(done);
		assertArrayEquals(whole, Files.readAllBytes(new File(local).toPath()));
	}

	private static void await(CountDownLatch latch) throws InterruptedException {
		// Waits about 10 seconds at most (200 tries of 50 ms), idling the main looper between
		// tries so that posted work can count the latch down. The final assertion fails the test
		// on timeout.
		for (int i = 0; i < 200 && !latch.await(50, TimeUnit.MILLISECONDS); i++) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(0, latch.getCount());
	}
}
