/*
 * Helpers for the app's Robolectric tests that find ListView rows by their text and act on them.
 * find checks every adapter item through row, which uses the child on screen or binds a fresh
 * view. waitRow keeps calling find through the AppDriver until a row matches. Indexes here are
 * item indexes that leave out header rows. forgetHeads and headShown go together: one deletes the
 * cached head files, the other checks that newly downloaded heads are shown.
 */
package com.example.wondershare.posts;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.example.wondershare.AppDriver;
import com.example.wondershare.R;

/** Taps the posts' tests share: list rows, the drawer's rows, pulling a list down. */
public class Posts {

	/** The row showing adapter item i (the list's header rows aside), laid out or bound afresh. */
	static View row(ListView l, int i) {
		// Example: item 5, one header, first visible position 3 gives child 3 (5 + 1 - 3); a
		// result below 0 or at or above the child count means the row is off screen.
		int at = i + l.getHeaderViewsCount() - l.getFirstVisiblePosition();
		View v = at >= 0 && at < l.getChildCount() ? l.getChildAt(at) : null;
		// An off-screen row is bound into a new view with nothing recycled, so changes made
		// through that view never show on screen.
		return v != null ? v : l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
	}

	/** The index of the first item whose row shows the text, or -1. */
	static int find(ListView l, String text) {
		// The adapter's count includes header and footer rows, so both are subtracted to count
		// items only.
		for (int i = 0; i < l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount(); i++) {
			java.util.ArrayList<View> found = new java.util.ArrayList<View>();
			// A row matches when any TextView in it contains the text.
			row(l, i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				return i;
			}
		}
		return -1;
	}

	/** Waits until a row of l shows the text and returns its index. */
	static int waitRow(AppDriver app, final ListView l, final String text) throws Exception {
		// until only says whether the condition came true, so find runs once more to get the
		// index.
		assertTrue("no row " + text, app.until(() -> find(l, text) >= 0, 6000));
		return find(l, text);
	}

	static void pullDown(ListView l) {
		// Each entry is an action and a y position, all at x 50 and time 0: a 590 px drag down
		// from near the top, the pull that refreshes the feed in the tests.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
			l.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		}
	}

	/** Long-presses the list's item i and answers the review dialog: pass or reject. */
	static void review(AppDriver app, ListView l, int i, boolean pass) throws Exception {
		// The listener is called directly, with no touch; position and id are i + 1, so this
		// assumes exactly one header row before the items.
		l.getOnItemLongClickListener().onItemLongClick(l, row(l, i), i + 1, i + 1);
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		org.robolectric.Shadows.shadowOf(d).clickOnItem(pass ? 1 : 0);
		// The toast count is read before confirming, so the wait below needs a new toast and not
		// one left from an earlier step.
		int shown = org.robolectric.shadows.ShadowToast.shownToastCount();
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		app.pass(1500);
		app.eventually(() -> {
			assertTrue(org.robolectric.shadows.ShadowToast.shownToastCount() > shown);
			org.junit.Assert.assertEquals("审核成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		});
	}

	/** Drops the downloaded heads, so the next screen downloads them again. */
	public static void forgetHeads() {
		// listFiles gives null when the folder does not exist yet, and the loop's guard covers
		// that case.
		java.io.File[] fs = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "WonderShare/userpic").listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			fs[i].delete();
		}
	}

	/** Whether a row on screen shows a downloaded head (the served heads are 48 px wide) in its view id. */
	public static boolean headShown(ListView l, int id) {
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i).findViewById(id);
			// Only the bitmap's width is checked, so a bitmap of any other width in that view does
			// not count.
			if (v != null && ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap().getWidth() == 48) {
				return true;
			}
		}
		return false;
	}
}
