/*
 * Shows one game category's app list, with a spinner for switching to a sibling category. onCreate
 * reads the category names, icon URLs, ids and the starting index from the launching Intent. It
 * puts a Fragment_eachSort for that index into content_sort and fills the spinner from the same
 * lists. Picking another spinner entry replaces the fragment with a new one for the chosen index,
 * passing the same id list. The back icon and the back key both finish with the same slide-out
 * animation, and analytics page tracking starts in onResume and ends in onPause under one page
 * name.
 */
package com.example.wondershare.gamemarket.activity.sort;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.gamemarket.activity.search.SearchActivity;
import com.example.wondershare.gamemarket.getBitmapTask.SetImage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class Activity_eachSort extends FragmentActivity implements View.OnClickListener {

	private ImageView iv_back;
	private Spinner spinner_sort;

	private ImageView iv_search;
	private ArrayList<String> titles;
	private ArrayList<String> images;
	private ArrayList<String> ids;
	private String location_sort;
	private String url_end;
	private int pos;
	private FragmentManager fm;
	private RelativeLayout rel_coverage;
	/**
	 * Keeps a second fragment for the starting index from being committed. onCreate has already
	 * placed that fragment, so only selections after the first callback replace it.
	 */
	private boolean rel_flag=false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_search:
			startActivity(new Intent(this, SearchActivity.class));
			overridePendingTransition(R.anim.slide_in_from_right,
					R.anim.default_anim_stay);
			break;
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.default_anim_stay,
					R.anim.slide_out_to_right);
			break;
		// Tapping the overlay hides it, and this class never makes it visible again.
		case R.id.content_coverage:
			rel_coverage.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_each_sort);
		// Paired with removeActivity in onDestroy.
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		titles = intent.getStringArrayListExtra("titles");
		images = intent.getStringArrayListExtra("images");
		ids = intent.getStringArrayListExtra("ids");
		url_end = intent.getStringExtra("url_end");
		pos = intent.getIntExtra("pos", 0);
		location_sort = intent.getStringExtra("location_sort");

		rel_coverage = (RelativeLayout) findViewById(R.id.content_coverage);
		spinner_sort = (Spinner) findViewById(R.id.spinner);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);

		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		rel_coverage.setOnClickListener(this);
		
		// The first fragment gets the starting index and the full id list, and builds its request
		// from ids.get(pos); for pos 2 that is the third id.
		fm = getSupportFragmentManager();
		Fragment_eachSort f = new Fragment_eachSort();
		Bundle bundle = new Bundle();
		bundle.putInt("pos", pos);
		bundle.putString("url_end", url_end);
		bundle.putString("location_sort", location_sort);
		bundle.putStringArrayList("ids", ids);
		f.setArguments(bundle);
		fm.beginTransaction().replace(R.id.content_sort, f).commit();

		// titles, images and ids are parallel lists indexed like the spinner: entry 2 shows
		// titles.get(2) with its icon from images.get(2), and selecting it loads ids.get(2).
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner, titles) {
			@Override
			public View getDropDownView(final int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.spinner_item1, parent, false);
				}
				TextView label = (TextView) convertView.findViewById(R.id.label);
				ImageView iv = (ImageView) convertView.findViewById(R.id.icon_eachsort);
				
				label.setText(getItem(position));
				// The placeholder is set first because a reused drop-down row may still hold
				// another entry's icon until the new one loads.
				String url_string = images.get(position);
				iv.setImageResource(R.drawable.img_before_small);
				SetImage.setImage(Activity_eachSort.this, iv, url_string, 150, 150);
				
				ImageView iv_icon=(ImageView) convertView.findViewById(R.id.icon);
				// Only the row matching the spinner's current selection gets the visible marker.
				if(spinner_sort.getSelectedItemPosition()==position){
					iv_icon.setVisibility(View.VISIBLE);
				}else{
					iv_icon.setVisibility(View.INVISIBLE);
				}
				return convertView;
			}
		};

		spinner_sort
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter_,
							View view, int position, long id) {
						// the first call comes from the initial setSelection and is skipped
						if (rel_flag) {
							// Each selection gets a fresh fragment. Choosing position 2 sends pos
							// 2 and url_end "3", and replace drops the previous category's
							// fragment.
							Fragment_eachSort f1 = new Fragment_eachSort();
							Bundle bundle1 = new Bundle();
							bundle1.putString("url_end", position + 1+ "");
							bundle1.putInt("pos", position);
							bundle1.putStringArrayList("ids", ids);
							bundle1.putString("location_sort", location_sort);
							f1.setArguments(bundle1);
							fm.beginTransaction().replace(R.id.content_sort, f1).commit();
						}
						rel_flag=true;
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapter_) {

					}

				});

		// The adapter is set before the selection so the spinner opens on the starting category;
		// the callback this produces is the one rel_flag skips.
		spinner_sort.setAdapter(adapter);
		spinner_sort.setSelection(pos, true);
	}

	@Override
	protected void onDestroy() {
		MyApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and reported as handled; other keys get the default
		// handling.
		boolean isCscho = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isCscho = true;
			finish();
			overridePendingTransition(R.anim.default_anim_stay,
					R.anim.slide_out_to_right);
		} else {
			isCscho = super.onKeyDown(keyCode, event);
		}
		return isCscho;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The page name matches the one passed to onPageStart in onResume, so the two calls pair
		// up.
		MobclickAgent.onPageEnd("分类详细界面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("分类详细界面"); // 统计页面
		MobclickAgent.onResume(this);
	}

}
