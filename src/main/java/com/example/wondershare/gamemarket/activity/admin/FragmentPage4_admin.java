/*
 * Hosts a two-page ViewPager for managing apps: the first page lists downloads (F_loading) and the
 * second lists installed apps (F_uninstall). Both pages, the tab radio group and the cursor image
 * go to MyFragmentPagerAdapterWithAnim2, built on the child fragment manager. Page visibility is
 * reported to MobclickAgent under one page name, started in onResume and ended in onPause.
 */
package com.example.wondershare.gamemarket.activity.admin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.adapter.MyFragmentPagerAdapterWithAnim2;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FragmentPage4_admin extends Fragment {

	private ViewPager viewPager;
	private RadioGroup radioGroup;
	private MyFragmentPagerAdapterWithAnim2 adapter;
	private ImageView iv_cursor;
	private List<Fragment> fragments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragments = new ArrayList<Fragment>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_4, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		radioGroup = (RadioGroup) view.findViewById(R.id.tabs_rg);
		iv_cursor= (ImageView) view.findViewById(R.id.cursor);
		// The list is created in onCreate and outlives the view, so it is emptied before the pages
		// are added again when the view is rebuilt; otherwise the pages would pile up.
		fragments.clear();
		fragments.add(new F_loading());
		fragments.add(new F_uninstall());
		adapter = new MyFragmentPagerAdapterWithAnim2(getChildFragmentManager(),
				radioGroup, viewPager, fragments, getActivity(), iv_cursor);
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return view;
	}
	
	

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page opened in onResume, so each start is paired with an end.
		MobclickAgent.onPageEnd("管理界面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("管理界面");
	}

}
