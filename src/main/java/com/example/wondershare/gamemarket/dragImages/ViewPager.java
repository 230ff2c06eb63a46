/*
 * Adds a page listener variant whose onPageSelected also reports the page that was shown before.
 * setOnPageChangeListener wraps the caller's listener in a platform one that passes scroll
 * callbacks through unchanged and keeps track of the previous page itself.
 */
package com.example.wondershare.gamemarket.dragImages;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 图片浏览的ViewPager:页面切换回调同时给出新页和离开的页
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position, int previousPosition);

		void onPageScrollStateChanged(int state);
	}

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageChangeListener(final OnPageChangeListener listener) {
		super.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
			// Starts at the page that is current when the listener is set. Each selection reports
			// the stored page and then stores the new one, so moving from 0 to 2 and then to 1
			// reports previous pages 0 and then 2.
			private int previous = getCurrentItem();

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				int left = previous;
				previous = position;
				listener.onPageSelected(position, left);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				listener.onPageScrollStateChanged(state);
			}
		});
	}
}
