/*
 * Serves a fixed list of fragments to a ViewPager and keeps a RadioGroup and a sliding cursor
 * image in step with it. The constructor registers the adapter as both the group's check listener
 * and a page listener, so tapping a tab moves the pager and changing the page checks the matching
 * tab. currentTab remembers where the cursor was last animated to.
 */
package com.example.wondershare.gamemarket.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 选项卡与ViewPager联动:点击第i个单选按钮切换到第i页,翻页时选中对应按钮并滑动下方游标(宽为屏宽/页数)
 */
public class MyFragmentPagerAdapterWithAnim2 extends FragmentPagerAdapter implements
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

	private List<Fragment> fragments;
	private RadioGroup tabs;
	private ViewPager viewPager;
	private ImageView cursor;
	private int cursorWidth;
	private int currentTab;

	public MyFragmentPagerAdapterWithAnim2(FragmentManager fm, RadioGroup tabs, ViewPager viewPager,
			List<Fragment> fragments, FragmentActivity activity, ImageView cursor) {
		super(fm);
		this.fragments = fragments;
		this.tabs = tabs;
		this.viewPager = viewPager;
		this.cursor = cursor;
		// The cursor spans one page's share of the screen width, so 1080 pixels over 2 fragments
		// gives 540. Math.max avoids dividing by zero when the list is empty.
		cursorWidth = activity.getResources().getDisplayMetrics().widthPixels / Math.max(1, fragments.size());
		cursor.getLayoutParams().width = cursorWidth;
		cursor.requestLayout();
		tabs.setOnCheckedChangeListener(this);
		viewPager.addOnPageChangeListener(this);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index = group.indexOfChild(group.findViewById(checkedId));
		// Skipping the page already shown stops the loop in which onPageSelected checks a tab and
		// that check fires this listener again.
		if (index >= 0 && index != viewPager.getCurrentItem()) {
			viewPager.setCurrentItem(index);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only pages that have a matching tab child get a tab checked; extra pages still move the
		// cursor.
		if (position < tabs.getChildCount()) {
			tabs.check(tabs.getChildAt(position).getId());
		}
		// Animates from the old slot to the new one. fillAfter keeps the cursor drawn at the end
		// position, because the animation does not move the view itself. Going from page 0 to page
		// 1 with cursorWidth 540 slides it from 0 to 540 pixels.
		TranslateAnimation animation = new TranslateAnimation(currentTab * cursorWidth, position * cursorWidth, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
		currentTab = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
