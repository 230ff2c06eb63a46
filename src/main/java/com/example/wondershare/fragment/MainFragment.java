/*
 * Hosts four tab fragments in a pager that does not swipe, with a bottom bar of four tab views
 * that switch pages. onCreateView finds the tab views, attaches the click listener, and then
 * builds the pager, so that onClick can rely on viewPager. A tab click jumps to its index without
 * animation. The page-change listener then sets every tab to gray, marks the chosen one red,
 * broadcasts a title change with the index and app name, and reports a resume to analytics.
 */
package com.example.wondershare.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.view.LoadOnePagerAdapter;
import com.example.wondershare.view.NoScrollViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MainFragment extends Fragment implements View.OnClickListener{

	private LinearLayout tabHeal, tabPK, tabFind, tabMe;
	private TabHealFragment healFragment;
	private TabPKFragment pkFragment;
	private TabFindFragment findFragment;
	private TabMeFragment meFragment;
	private NoScrollViewPager viewPager;
	private LoadOnePagerAdapter pagerAdapter;
	/**
	 * The order here fixes the tab indexes 0 to 3 used by onClick and onPageSelected.
	 */
	private ArrayList<Fragment> pagerItemList = new ArrayList<Fragment>();
	/**
	 * Read once per created view and sent with every title-change broadcast.
	 */
	private String appName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_fragment, container, false);
		appName = getActivity().getResources().getString(R.string.app_name);
		initView(view);
		setListener();
		initViewPager(view);
		return view;
	}
	
	/**
	 * Each tab layout must have an ImageView as child 0 and a TextView as child 1, since the
	 * selection code casts them.
	 */
	public void initView(View view){
		tabHeal = (LinearLayout) view.findViewById(R.id.tab_heal);
		tabPK = (LinearLayout) view.findViewById(R.id.tab_pk);
		tabFind = (LinearLayout) view.findViewById(R.id.tab_find);
		tabMe = (LinearLayout) view.findViewById(R.id.tab_me);
	}

	public void setListener(){
		tabHeal.setOnClickListener(this);
		tabPK.setOnClickListener(this);
		tabFind.setOnClickListener(this);
		tabMe.setOnClickListener(this);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_heal:
			// Passing false switches pages at once instead of scrolling through the pages in
			// between.
			viewPager.setCurrentItem(0, false);
			break;
		case R.id.tab_pk:
			viewPager.setCurrentItem(1, false);
			break;
		case R.id.tab_find:
			viewPager.setCurrentItem(2, false);
			break;
		case R.id.tab_me:
			viewPager.setCurrentItem(3, false);
			break;
		default:
			break;
		}
		
	}
	
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// All four tabs are reset to gray first, so only the selected one ends up red.
			clearSelection();
			switch (arg0) {
			case 0:
				((ImageView) tabHeal.getChildAt(0))
						.setImageResource(R.drawable.ic_heal_red);
				((TextView) tabHeal.getChildAt(1)).setTextColor(Color.rgb(217,
						79, 78));
				break;
			case 1:
				((ImageView) tabPK.getChildAt(0))
						.setImageResource(R.drawable.ic_fist_red);
				((TextView) tabPK.getChildAt(1)).setTextColor(Color.rgb(217,
						79, 78));
				break;
			case 2:
				((ImageView) tabFind.getChildAt(0))
						.setImageResource(R.drawable.ic_find_red);
				((TextView) tabFind.getChildAt(1)).setTextColor(Color.rgb(217,
						79, 78));
				break;
			case 3:
				((ImageView) tabMe.getChildAt(0))
						.setImageResource(R.drawable.ic_me_red);
				((TextView) tabMe.getChildAt(1)).setTextColor(Color.rgb(217,
						79, 78));
				break;
			default:
				break;
			}
			BroadcastUtils.sendChangeTitleBroadcast(arg0, appName,
					getActivity());
            // Runs on each page change, so analytics sees a resume for every tab switch.
            MobclickAgent.onResume(getActivity());
		}
		
	}
	
	private void clearSelection(){
		((ImageView) tabHeal.getChildAt(0)).setImageResource(R.drawable.ic_heal_gray);
		((TextView) tabHeal.getChildAt(1)).setTextColor(Color.rgb(136, 136, 136));
		((ImageView) tabPK.getChildAt(0)).setImageResource(R.drawable.ic_fist_gray);
		((TextView) tabPK.getChildAt(1)).setTextColor(Color.rgb(136, 136, 136));
		((ImageView) tabFind.getChildAt(0)).setImageResource(R.drawable.ic_find_gray);
		((TextView) tabFind.getChildAt(1)).setTextColor(Color.rgb(136, 136, 136));
		((ImageView) tabMe.getChildAt(0)).setImageResource(R.drawable.ic_me_gray);
		((TextView) tabMe.getChildAt(1)).setTextColor(Color.rgb(136, 136, 136));
	}
	
	private void initViewPager(View view){
		healFragment = new TabHealFragment();
		pkFragment = new TabPKFragment();
		findFragment = new TabFindFragment();
		meFragment = new TabMeFragment();
		// The list is a field that outlives the view, so clearing it stops a recreated view from
		// adding four more pages.
		pagerItemList.clear();
		pagerItemList.add(healFragment);
		pagerItemList.add(pkFragment);
		pagerItemList.add(findFragment);
		pagerItemList.add(meFragment);
		viewPager = (NoScrollViewPager) view.findViewById(R.id.main_noScrollViewPager);
		pagerAdapter = new LoadOnePagerAdapter(getFragmentManager(), viewPager, pagerItemList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0,false);
		// The listener is attached after the first page is set, so no selection callback runs for
		// the starting page.
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/**
	 * viewPager is set only in onCreateView, so this and setCurrentTab must not be called before
	 * the view exists.
	 */
	public int getCurrentTab() {
		return viewPager.getCurrentItem();
	}

	public void setCurrentTab(int index) {
		viewPager.setCurrentItem(index,false);
	}
}
