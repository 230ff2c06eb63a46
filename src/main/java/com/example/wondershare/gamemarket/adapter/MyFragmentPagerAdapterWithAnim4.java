/*
 * Adds nothing to MyFragmentPagerAdapterWithAnim2. The cursor width still comes from the fragment
 * count, so it is a quarter of the screen only when four fragments are passed.
 */
package com.example.wondershare.gamemarket.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 排行榜四个选项卡的联动适配器,与两页的管理界面相同,游标宽为屏宽/4
 */
public class MyFragmentPagerAdapterWithAnim4 extends MyFragmentPagerAdapterWithAnim2 {

	public MyFragmentPagerAdapterWithAnim4(FragmentManager fm, RadioGroup tabs, ViewPager viewPager,
			List<Fragment> fragments, FragmentActivity activity, ImageView cursor) {
		super(fm, tabs, viewPager, fragments, activity, cursor);
	}
}
