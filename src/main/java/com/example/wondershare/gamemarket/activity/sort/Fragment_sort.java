/*
 * Shows the game-category screen: three ad images above a grid of categories. setData requests the
 * ad JSON and the category JSON independently, each from the shared memory cache first and
 * otherwise over the network through MyJsonTask, so the two can finish in either order. Category
 * parsing fills the grid adapter and three parallel lists of names, icon URLs and ids. A grid tap
 * passes those lists and the tapped index to Activity_eachSort, and an ad tap opens that ad's
 * details.
 */
package com.example.wondershare.gamemarket.activity.sort;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.cache.JsonCacheUtil;
import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.entity.Sort;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.getAndPullData.PullJSONData;
import com.example.wondershare.gamemarket.getBitmapTask.SetImage;
import com.example.wondershare.gamemarket.loadDataRemind.LoadDataRemind;
import com.example.wondershare.gamemarket.startActivity.StartDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class Fragment_sort extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener {
	private GridView gridView;
	private MyGridAdapter adapter;
	// 与下一界面相关的数据
	private ArrayList<String> titles;
	private ArrayList<String> images;
	private ArrayList<String> ids;
	/**
	 * Stays null until the ad JSON has been parsed; onClick ignores ad taps until then.
	 */
	private List<App> adlist;// 广告数据

	private ScrollView scroll_root;
	
	private LoadDataRemind loadDataRemind;

	// 广告
	private ImageView niv1;
	private ImageView niv2;
	private ImageView niv3;

	/**
	 * niv1 is the wide image at 600 by 200, and niv2 and niv3 are 300 by 200. They show entries 0,
	 * 1 and 2 of the parsed list, the same entries onClick opens.
	 */
	private void pullAdJsonData(String adJsonData){
		adlist = PullJSONData.pullApkData(adJsonData);
		SetImage.setImage(getActivity(), niv1, adlist.get(0).getAdimage(), 600, 200);
		SetImage.setImage(getActivity(), niv2, adlist.get(1).getAdimage(), 300, 200);
		SetImage.setImage(getActivity(), niv3, adlist.get(2).getAdimage(), 300, 200);
	}
	
	private void pullSortJsonData (String sortJsonData){
		scroll_root.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.VISIBLE);
		List<Sort> sorts = PullJSONData.pullSortData(sortJsonData);
		// A retry parses the categories again, so they replace what the grid and lists hold.
		adapter.sorts.clear();
		titles.clear();
		images.clear();
		ids.clear();
		adapter.bindData(sorts);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// The lists are filled in grid order, so index i in titles, images and ids describes the
		// same category as grid cell i. Activity_eachSort relies on this when it indexes them by
		// pos.
		for(int i=0;i<sorts.size();i++){
			titles.add(sorts.get(i).getCategoryname());
			images.add(sorts.get(i).getCategoryicon());
			ids.add(sorts.get(i).getCategoryid());
		}
	}
	
	/**
	 * Both lookups use the request URL as the cache key, matching what MyJsonTask stores on
	 * success.
	 */
	private void setData(){
		String adMemoryJsonData = JsonCacheUtil.getInstance().getJsonFromMemoryCache("http://market.example/game/orderXun.php?method=three_adverti");
		if(adMemoryJsonData!=null){//优先从内存中读取缓存数据
			pullAdJsonData(adMemoryJsonData);
		}else{//如果内存中无缓存数据，从网络中访问
			MyJsonTask adJsonTask = new MyJsonTask("ad");
			adJsonTask.execute("http://market.example/game/orderXun.php?method=three_adverti");
		}
		
		String sortMemoryJsonData = JsonCacheUtil.getInstance().getJsonFromMemoryCache("http://market.example/game/orderXun.php?method=category");
		if(sortMemoryJsonData!=null){//优先从内存中读取缓存数据
			pullSortJsonData(sortMemoryJsonData);
		}else{//如果内存中无缓存数据，从网络中访问
			MyJsonTask sortJsonTask = new MyJsonTask("sort");
			sortJsonTask.execute("http://market.example/game/orderXun.php?method=category");
		}
	}
	
	/**
	 * Fetches one URL in the background. The tag picks the parser: "ad" for the ad images, "sort"
	 * for the categories.
	 */
	private class MyJsonTask extends AsyncTask<String, Void,String>{
		private String url = null;
		private String pullJsonTag = null;
		
		public MyJsonTask(String _pullJsonTag){
			pullJsonTag=_pullJsonTag;
		}
		@Override
		protected String doInBackground(String... params) {
			url = params[0];
			return GetStringData.getStringData(url,null);
		}
		@Override
		protected void onPostExecute(String retData) {
			super.onPostExecute(retData);
			// On a null result nothing is parsed or cached. The retry text calls setData, which
			// requests again whatever is not in the cache.
			if(retData!=null){
				loadDataRemind.changeRemindStateAfter();
				JsonCacheUtil.getInstance().addJsonToMemoryCache(url, retData);
				if(pullJsonTag.equals("ad")){
					pullAdJsonData(retData);
				}else if(pullJsonTag.equals("sort")){
					pullSortJsonData(retData);
				}
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadDataRemind.changeRemindStateBefore();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance and reused by each category parse, which clears them
		// first.
		titles = new ArrayList<String>();
		images = new ArrayList<String>();
		ids = new ArrayList<String>();
		adapter = new MyGridAdapter();
		new ArrayList<App>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_2, container, false);
		RelativeLayout rl_remind = (RelativeLayout) view.findViewById(R.id.ll_recomend_remind);
		ImageView iv_remind = (ImageView) view.findViewById(R.id.iv_remind);
		TextView tv_retry = (TextView) view.findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(this);
		loadDataRemind = new LoadDataRemind(getActivity(), rl_remind, iv_remind, tv_retry);
		
		scroll_root = (ScrollView) view.findViewById(R.id.scroll_root);
		niv1 = (ImageView) view.findViewById(R.id.niv1);
		niv2 = (ImageView) view.findViewById(R.id.niv2);
		niv3 = (ImageView) view.findViewById(R.id.niv3);
		niv1.setOnClickListener(this);
		niv2.setOnClickListener(this);
		niv3.setOnClickListener(this);
		gridView = (GridView) view.findViewById(R.id.grid);
		gridView.setOnItemClickListener(this);
		
		setData();// 调用异步下载json并进行解析
		
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * GridView的适配器
	 */
	private class MyGridAdapter extends BaseAdapter {
		/**
		 * bindData appends, so callers clear sorts first when the content is to be replaced.
		 */
		private List<Sort> sorts = new ArrayList<Sort>();
		public void bindData(List<Sort> _sorts){
			sorts.addAll(_sorts);
		}

		@Override
		public int getCount() {
			return sorts.size();// 返回GridView中有多少项
		}

		@Override
		public Object getItem(int postiton) {
			return sorts.get(postiton);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are the positions themselves.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_2_grid_item, parent, false);
				// The holder is built only when a cell is inflated; reused cells get it back from
				// the tag without further view lookups.
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
				viewHolder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
				viewHolder.textView2 = (TextView) convertView.findViewById(R.id.textView2);
				convertView.setTag(viewHolder);// 给每个convertView设置
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();// 得到ViewHolder
			// Every call binds its position's data, since a recycled cell may still show another
			// category. The placeholder is set before the image load, so a recycled cell shows it
			// rather than another category's icon.
			holder.imageView.setImageResource(R.drawable.img_before_small);
			String url_string = sorts.get(position).getCategoryicon();
			SetImage.setImage(getActivity(), holder.imageView, url_string, 150, 150);
			holder.textView1.setText(sorts.get(position).getCategoryname());
			holder.textView2.setText(sorts.get(position).getExamples());
			return convertView;

		}
	}

	private static class ViewHolder {
		public ImageView imageView;
		public TextView textView1;
		public TextView textView2;
	}

	// 进入该分类对应的二级界面
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Sort sort = (Sort) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), Activity_eachSort.class);
		intent.putExtra("title", sort.getCategoryname());
		// pos is the grid index, which Activity_eachSort uses for its spinner selection and for
		// the fragment's ids.get(pos). Tapping the third cell sends pos 2, and the lists are
		// passed as they stand at tap time.
		intent.putExtra("url_end",sort.getCategoryid());
		intent.putExtra("pos", position);
		// location_sort "4" is forwarded to the list fragment and on to its details launches; ad
		// taps below pass "3" instead.
		intent.putExtra("location_sort", "4");
		intent.putStringArrayListExtra("titles", titles);
		intent.putStringArrayListExtra("images", images);
		intent.putStringArrayListExtra("ids", ids);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_from_right,
				R.anim.slide_out_to_right);
	}

	@Override
	public void onClick(View v) {
		// Ad taps are ignored until the ad data has arrived, while the retry text always gets
		// through.
		if(v.getId()!=R.id.tv_retry&&adlist==null){
			return;
		}
		switch(v.getId()){
		case R.id.tv_retry:
			setData();
			break;
		case R.id.niv1:
			StartDetailsActivity.startDetailsActivity(adlist.get(0), getActivity(), "3");
			break;
		case R.id.niv2:
			StartDetailsActivity.startDetailsActivity(adlist.get(1), getActivity(), "3");
			break;
		case  R.id.niv3:
			StartDetailsActivity.startDetailsActivity(adlist.get(2), getActivity(), "3");
			break;
		}
	}
	
}
