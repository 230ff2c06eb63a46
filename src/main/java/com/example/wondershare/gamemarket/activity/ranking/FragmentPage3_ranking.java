/*
 * Builds the ranking screen as a pager with one child list fragment per entry in ranking_urls,
 * each given its own request URL and location value through its arguments. onCreate creates the
 * fragments list once, and every onCreateView clears and refills it, so onCreate must run first.
 * The pager adapter receives the tab group, the pager, the cursor image and these fragments
 * together. The page start and end are reported to analytics in onResume and onPause.
 */
package com.example.wondershare.gamemarket.activity.ranking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.adapter.MyFragmentPagerAdapterWithAnim4;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FragmentPage3_ranking extends Fragment {
	
	private ViewPager viewPager;
	private ImageView iv_cursor;
	private RadioGroup radioGroup;
	private MyFragmentPagerAdapterWithAnim4 adapter;
	public  List<Fragment> fragments;
	/**
	 * Each index decides both the method appended to the URL and, through the switch below, the
	 * location value, and it becomes pager page i.
	 */
	private String[] ranking_urls = { "newlyup", 
			"rankweek", "rankmonth", "star" };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragments = new ArrayList<Fragment>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_3, null);
		
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		radioGroup = (RadioGroup)view.findViewById(R.id.tabs_rg);
		iv_cursor = (ImageView) view.findViewById(R.id.cursor);
		
		//为每个排行榜创建一个fragment
		fragments.clear();
		// The list is cleared just above because it outlives the view, so rebuilding the view does
		// not add a second set of pages.
		for (int i=0;i<ranking_urls.length;i++){
			FragmentPage3_ranking_item page3_ranking_item=new FragmentPage3_ranking_item();//创建一个fragment
			Bundle bundle=new Bundle();//创建一个束
			bundle.putString("url", "http://gamemarket.example/game/orderXun.php?method="+ranking_urls[i]);//装入url
			// Each of the four indices has a case; an entry added to ranking_urls without a
			// matching case would leave "location" unset in that page's arguments.
			switch(i){
			case 0:
				bundle.putString("location", "14");//装入location
				break;
			case 1:
				bundle.putString("location", "12");
				break;
			case 2:
				bundle.putString("location", "13");
				break;
			case 3:
				bundle.putString("location", "15");
				break;
			}
			page3_ranking_item.setArguments(bundle);//将数据装入fragment中
			fragments.add(page3_ranking_item);//将fragment添加到集合中
		}
		// getChildFragmentManager nests the pages under this fragment, and the views looked up
		// above must already be found when the adapter is built.
		adapter = new MyFragmentPagerAdapterWithAnim4(getChildFragmentManager(),radioGroup, viewPager, fragments,getActivity(),iv_cursor);
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();//通知数据发生改变
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPageEnd("排行界面");
	}
	@Override
	public void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onPageStart("排行界面");
	}
}
