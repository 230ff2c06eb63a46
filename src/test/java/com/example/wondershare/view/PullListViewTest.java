/*
 * Drives PullListView with made-up touches and footer taps, recording each onRefresh call's
 * isHeader flag. It checks that a pull refreshes from the header. It also checks that footer taps
 * and pulls are refused while any refresh or load is running. onRefreshComplete must end that busy
 * state, and hiding the header must turn pulling down off.
 */
package com.example.wondershare.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.example.wondershare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullListViewTest {
	private PullListView list;

	private void touch(int action, float y) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
	}

	/**
	 * Drags 390 px down, from y 10 to 400, the gesture the list takes as a pull.
	 */
	private void pull() {
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 400);
		touch(MotionEvent.ACTION_UP, 400);
	}

	@Test
	public void pullAndLoadMoreCallBackUntilComplete() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PullListView(a, true, true);
		list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		a.setContentView(list);
		// Idling lays the list out before any touch reaches it.
		shadowOf(Looper.getMainLooper()).idle();
		final List<Boolean> calls = new ArrayList<Boolean>();
		list.setOnRefreshListener(new PullListView.OnRefreshListener() {
			public void onRefresh(boolean isHeader) {
				calls.add(isHeader);
			}
		});
		pull();
		list.findViewById(R.id.footer_layout).performClick(); // refused while refreshing
		assertEquals("[true]", calls.toString());
		list.onRefreshComplete();
		list.findViewById(R.id.footer_layout).performClick();
		list.findViewById(R.id.footer_layout).performClick(); // still loading
		// Refused while more rows load, so the record holds only the false from the first footer
		// tap.
		pull();
		assertEquals("[true, false]", calls.toString());
		list.onRefreshComplete();
		pull();
		assertEquals("[true, false, true]", calls.toString());
		list.onRefreshComplete();
		list.setHeaderVisible(false);
		pull();
		assertEquals(2, Collections.frequency(calls, true)); // pull-down off
	}
}
