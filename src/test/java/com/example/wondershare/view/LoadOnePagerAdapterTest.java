/*
 * Checks that LoadOnePagerAdapter adds a page's fragment only once that page is shown, and keeps
 * it added afterwards. After setup only page 0 is added. After a direct jump to page 2, page 2
 * joins and page 0 stays, while page 1, which was never shown, is still not added. A plain
 * Application runs, so the app's own startup code stays out of the test.
 */
package com.example.wondershare.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadOnePagerAdapterTest {
	@Test
	public void addsAPageOnlyWhenShownAndKeepsIt() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(a);
		// The fragment manager places fragments into a container by its view id, so the pager
		// needs an id before the adapter adds pages.
		pager.setId(0x7f0a0001);
		a.setContentView(pager);
		List<Fragment> pages = Arrays.asList(new Fragment(), new Fragment(), new Fragment());
		pager.setAdapter(new LoadOnePagerAdapter(a.getSupportFragmentManager(), pager, pages));
		// Idling runs the pending layout and fragment transactions before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pages.get(0).isAdded());
		assertFalse(pages.get(1).isAdded());
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pages.get(2).isAdded());
		assertFalse(pages.get(1).isAdded());
		assertTrue(pages.get(0).isAdded());
	}
}
