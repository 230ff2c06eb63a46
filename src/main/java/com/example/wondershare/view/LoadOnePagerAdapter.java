/*
 * A PagerAdapter whose items are the given fragments themselves: instantiateItem just hands a
 * fragment back, and setPrimaryItem queues it for adding to the pager's container once it becomes
 * the current page. finishUpdate then commits all queued additions in one transaction.
 */
package com.example.wondershare.view;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adds a page's fragment to the pager only when that page is first shown, never for the
 * neighbours the pager prepares, and keeps every added fragment.
 */
public class LoadOnePagerAdapter extends PagerAdapter {
	private FragmentManager fragmentManager;
	private ViewPager viewPager;
	private List<Fragment> fragments;
	private FragmentTransaction transaction;
	/** Fragments already given to a transaction, which adds them on a later pass. */
	private Set<Fragment> added = new HashSet<Fragment>();

	public LoadOnePagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
		this.fragmentManager = fragmentManager;
		this.viewPager = viewPager;
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return fragments.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// kept: the fragment and its view stay in the pager
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// isAdded stays false until the transaction executes, so the set stops the same fragment
		// from being queued twice in the meantime.
		if (!fragment.isAdded() && !added.contains(fragment)) {
			added.add(fragment);
			if (transaction == null) {
				transaction = fragmentManager.beginTransaction();
			}
			// Uses the pager's id as the container, so the pager needs an id.
			transaction.add(viewPager.getId(), fragment);
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// commitAllowingStateLoss lets the commit go through after the activity has saved its
			// state, instead of throwing.
			transaction.commitAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Until a fragment's view exists, getView is null, so no pager child matches it.
		return ((Fragment) object).getView() == view;
	}
}
