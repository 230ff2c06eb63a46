/*
 * Drives a full publish flow on Robolectric with native graphics, so Bitmap.compress writes real
 * PNG bytes. The test signs in and tries a blank post and an overlong post. It leaves a draft and
 * finds it restored, then attaches gallery pictures served by a fake content-resolver cursor and
 * publishes. It also publishes a text-only post from the other popup entry. In CheckActivity it
 * passes the first post and rejects the second. Finally it pulls the feed and checks that only the
 * passed post appears, with its picture served as a single PNG.
 */
package com.example.wondershare.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.AppDriver;
import com.example.wondershare.R;
import com.example.wondershare.activity.CheckActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.activity.PublishActivity;
import com.example.wondershare.model.PostInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing from the title bar (checks, a draft, gallery pictures), review, then the post in the feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest {
	private final AppDriver app = new AppDriver();

	/**
	 * Returns the latest toast after app.pass(2000), so a post that is refused answers with its
	 * check message.
	 */
	private String post(PublishActivity p, String text) throws Exception {
		((TextView) p.findViewById(R.id.et_publish_content)).setText(text);
		p.findViewById(R.id.tv_publish_post).performClick();
		app.pass(2000);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks a gallery picture: a PNG of w x h pixels (noisy or plain), padded to at least pad bytes, in a file named with ext. */
	private void pick(PublishActivity p, int item, int w, int h, boolean noise, int pad, String ext) throws Exception {
		p.findViewById(R.id.iv_takepic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		int[] px = new int[w * h];
		// Seeded with w, so each size gives the same pixels on every run.
		Random r = new Random(w);
		for (int i = 0; i < px.length; i++) {
			// Random opaque colours barely compress, while one flat colour compresses to almost
			// nothing; pad then makes the file size independent of the picture size.
			px[i] = noise ? r.nextInt() | 0xff000000 : 0xff3366cc;
		}
		// w keeps the files for different sizes apart; ext changes only the name, and the bytes
		// are always PNG.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + w + ext);
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
			// Zero bytes after the PNG's end make the file bigger while the decoded picture stays
			// the same.
			o.write(new byte[pad]);
		}
		// Each picture gets its own content URI, which is mapped to a one-row cursor whose _data
		// column holds the file path, the way a gallery query answers.
		Uri u = Uri.parse("content://gallery/" + w);
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList("_data"));
		c.setResults(new Object[][] {{f.getPath()}});
		shadowOf(p.getContentResolver()).setCursor(u, c);
		// Answers the activity the app started for the gallery with RESULT_OK and the URI, as if
		// the user had picked the picture.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(u));
	}

	@Test
	public void pictureAndTextPostsReviewedThenInFeed() throws Exception {
		MainActivity main = app.toMain();
		app.login(true);
		main.findViewById(R.id.ll_title_publish).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_funny).performClick();
		PublishActivity p = app.waitFor(PublishActivity.class, 2000);
		assertEquals("请填写发表内容", post(p, " "));
		// 501 characters, one more than the 500 the message names.
		char[] many = new char[501];
		Arrays.fill(many, '哈');
		assertEquals("发表的字数已经超过上限500字", post(p, new String(many)));
		// nanoTime makes both texts unique, so posts left on the server by earlier runs never
		// match.
		String text = "图文" + System.nanoTime(), other = "纯文" + System.nanoTime();
		((TextView) p.findViewById(R.id.et_publish_content)).setText(text);
		// Leaving with text asks whether to keep it; the positive answer keeps it, which the check
		// after reopening proves.
		p.findViewById(R.id.tv_publish_return).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.pass(500);

		main.findViewById(R.id.ll_title_publish).performClick();
		p = app.waitFor(PublishActivity.class, 2000);
		assertEquals(text, ((TextView) p.findViewById(R.id.et_publish_content)).getText().toString());
		pick(p, 1, 800, 800, true, 0, ".png"); // its half-size PNG stays above 300 KB whatever the quality
		pick(p, 2, 100, 100, false, 310 * 1024, ".png"); // a small picture in a large file
		pick(p, 2, 90, 90, false, 0, ".bmp"); // refused: the picture before stays
		assertEquals("图片仅支持jpg，jpeg，png，gif的格式，请重新选择", ShadowToast.getTextOfLatestToast());
		post(p, text);
		app.waitFor(MainActivity.class, 3000);
		main.findViewById(R.id.ll_title_publish).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_connotation).performClick();
		post(app.waitFor(PublishActivity.class, 2000), other);
		app.waitFor(MainActivity.class, 3000);

		app.menuRow("审核");
		CheckActivity check = app.waitFor(CheckActivity.class, 3000);
		ListView q = (ListView) check.findViewById(R.id.check_listView);
		// A review removes its row from the queue, so the second post's index is looked up again
		// instead of reused.
		Posts.review(app, q, Posts.waitRow(app, q, text), true);
		Posts.review(app, q, Posts.waitRow(app, q, other), false);
		// Both rows leave the queue, whether the post was passed or rejected.
		assertTrue(app.until(() -> Posts.find(q, text) < 0 && Posts.find(q, other) < 0, 3000));
		check.findViewById(R.id.btn_title_goback).performClick();
		app.pass(500);

		ListView l = (ListView) main.findViewById(R.id.hotpicture_listView);
		Posts.pullDown(l);
		// The passed post is item 0, the newest in the feed once the pull refreshes it.
		assertEquals(0, Posts.waitRow(app, l, text));
		assertEquals(-1, Posts.find(l, other));
		// Adapter position 1 is that same item 0, because the adapter's positions count the one
		// header row.
		assertTrue(((PostInfoModel) l.getAdapter().getItem(1)).getPic().endsWith(".png"));
		// ISO-8859-1 maps each byte to one char, so the image bytes can be searched as a string.
		String png = new String(new URL(((PostInfoModel) l.getAdapter().getItem(1)).getPic()).openStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		// The first and last places of the PNG end chunk's name must be the same, so the served
		// file may not contain it twice.
		assertEquals(png.indexOf("IEND"), png.lastIndexOf("IEND"));
	}
}
