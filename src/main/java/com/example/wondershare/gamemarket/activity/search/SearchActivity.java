/*
 * Implements the game market's search screen. On start it downloads a keyword list and scatters
 * random labels in a KeywordsFlow, and as the user types it fetches matching app names as
 * suggestions. Every request goes through MyJsonTask, whose tag ("keyword", "apk" or
 * "result_name1") decides in onPostExecute which parser runs and which of the keyword panel,
 * result list or no-result text is shown. The parsers fill shared lists (lables with ids in step,
 * apkInfoList with apk_names) that the click handlers later read to map a label to its id or a row
 * to an App.
 */
package com.example.wondershare.gamemarket.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.gamemarket.commonInfos.TestImeis;
import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.entity.SearchKeyWord;
import com.example.wondershare.gamemarket.entity.TelephoneInfo;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.getBitmapTask.SetImage;
import com.example.wondershare.gamemarket.loadDataRemind.LoadDataRemind;
import com.example.wondershare.gamemarket.startActivity.StartDetailsActivity;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索界面
 */
public class SearchActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,TextWatcher{
	private ImageView iv_back;
	private AutoCompleteTextView autoTv_search;//输入框
	private TextView tv_search;//搜索按钮
	private TextView btn_change;//换一批按钮
	private KeywordsFlow keywordsFlow;//关键字
	private RelativeLayout rel_keywords;//搜索关键字列表
	/**
	 * Static, so it is shared by every instance of this screen and outlives one instance; its
	 * parity picks the go2Show argument on each "change batch" press.
	 */
	private static int animation_control=1;//控制切换动画
	private InputMethodManager imm;//输入管理器
	private ListView lv_result;//搜索到列表
	private TextView tv_no_result;
	
	private ListViewAdapter listViewAdapter;
	//从网站加载数据相关变量
	private RelativeLayout ll_remind;
	private ImageView iv_remind;
	private TextView tv_retry;
	private LoadDataRemind loadDataRemind;
	/**
	 * The keyword parser only ever appends to searchKeyWords, ids and lables; they are never
	 * cleared here.
	 */
	private List<SearchKeyWord> searchKeyWords;//搜索关键字信息列表
	/**
	 * ids and lables grow in step, so index i of lables names the label whose id is at index i of
	 * ids.
	 */
	private List<String> ids;//关键字ID列表
	private List<String> lables;//关键字标签列表
	private List<App> apkInfoList;//安装包信息列表
	/**
	 * pullApkJsonData appends to apk_names without clearing it; only the "result_name1" branch
	 * clears it before parsing.
	 */
	private List<String> apk_names;//名字列表
	
	/**
	 * 从远程服务器获取数据
	 */
	private class MyJsonTask extends AsyncTask<String, Void, String>{
		/**
		 * Chooses the parser and the views to show in onPostExecute; it must be one of "keyword",
		 * "apk" or "result_name1" to update the list.
		 */
		private String tag=null;
		private String key;
		private String url;

		public MyJsonTask(String tag,String key) {
			this.tag = tag;
			this.key=key;
		}

		//根据URL取出远程服务器数据
		@Override
		protected String doInBackground(String... params) {
			// With a null key the map stays empty, as for the keyword list and label requests;
			// otherwise the text is URL-encoded under "key".
			url = params[0];
			Map<String, String> map=new HashMap<String, String>();
			if(key!=null){
				map.put("key", URLEncoder.encode(key));
			}	
			String result = GetStringData.getStringData(url, map);
			return result;
		}

		//根据请求类型解析返回数据并更新界面
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A result of exactly 20 characters takes this branch, not the no-result one. A null
			// result matches neither branch, so nothing here changes the views.
			if(result!=null && result.length()>=20){
				//隐藏远程请求加载框
				loadDataRemind.changeRemindStateAfter();
				
				if (tag.equals("keyword")) {
					pullKeyWordJsonData(result);	
				}else if(tag.equals("apk")){
					pullApkJsonData(result);
					// bindData copies the entries into the adapter's own list, so later clearing
					// apkInfoList does not empty the rows on screen.
					listViewAdapter.clearData();
					listViewAdapter.bindData(apkInfoList);
					lv_result.setAdapter(listViewAdapter);
					listViewAdapter.notifyDataSetChanged();
					lv_result.setVisibility(View.VISIBLE);
					rel_keywords.setVisibility(View.INVISIBLE);
					tv_no_result.setVisibility(View.INVISIBLE);		
				}else if(tag.equals("result_name1")){
					// Cleared first because pullApkJsonData only appends names; without this,
					// suggestions from earlier keystrokes would pile up.
					apk_names.clear();		
					pullApkJsonData(result);
					// Plain string rows, so onItemClick gets a CharSequence from this list rather
					// than an App.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.search_simple_list_item, apk_names);
				    lv_result.setAdapter(adapter);
				    adapter.notifyDataSetChanged();
					lv_result.setVisibility(View.VISIBLE);
					rel_keywords.setVisibility(View.INVISIBLE);
					tv_no_result.setVisibility(View.INVISIBLE);
					
				}
			}else if(result!=null&&result.length()<=20){
				//隐藏远程请求加载框
				loadDataRemind.changeRemindStateAfter();
				
				// A short non-null reply is treated as "no matches": only the no-result text stays
				// visible.
				lv_result.setVisibility(View.INVISIBLE);
				rel_keywords.setVisibility(View.INVISIBLE);
				tv_no_result.setVisibility(View.VISIBLE);
				
			}
		}

		//显示远程请求加载框
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadDataRemind.changeRemindStateBefore();
		}

	}
	
	//界面开始时从关键字JSON字符串中取出数据
	private void pullKeyWordJsonData(String jsonStr){
		// The panel is shown before parsing, so it stays visible even when the JSON fails to
		// parse.
		rel_keywords.setVisibility(View.VISIBLE);
		 try {
		      JSONObject jsonObject = new JSONObject(jsonStr);
		      //获取dataList对应的JsonArray
		      JSONArray jsonDataList = jsonObject.getJSONArray("dataList");
		      //Gson转换
		      Gson gson = new Gson();
		      for (int i = 0; i < jsonDataList.length(); i++) {
		    	  //将jsonData转换为实体类对应的对象
		    	  SearchKeyWord searchKeyWord = gson.fromJson(jsonDataList.get(i).toString(), SearchKeyWord.class);
		    	  searchKeyWords.add(searchKeyWord);
		    	  ids.add(searchKeyWord.getId());
		    	  lables.add(searchKeyWord.getLable());
		      }
		      
		      // feedKeywordsFlow adds nothing when lables is empty.
		      feedKeywordsFlow(keywordsFlow, lables);
		      // Shows the first batch with animation 1, the same one the first "change batch"
		      // press uses.
		      keywordsFlow.go2Show(1); 
		      
		    } catch (JSONException e) {
		      e.printStackTrace();
		    }
	}
	
	//从JSON中获取app信息
	private void pullApkJsonData(String jsonStr){
		// apkInfoList is rebuilt from scratch on each call, while apk_names is appended to.
		apkInfoList.clear();
		 try {
		      JSONObject jsonObject = new JSONObject(jsonStr);
		      JSONArray jsonDataList = jsonObject.getJSONArray("dataList");
		      Gson gson = new Gson();
		      for (int i = 0; i < jsonDataList.length(); i++) {
		    	  App app = gson.fromJson(jsonDataList.get(i).toString(), App.class);
		    	  apkInfoList.add(app);
		    	  apk_names.add(app.getName());
		      }
		    } catch (JSONException e) {
		      e.printStackTrace();
		    }
	}
	
	//添加关键字
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow, List<String> keywords) {
        // With no labels nothing is fed, so the following go2Show has no new words to show.
        if (keywords.isEmpty()) {
            return;
        }
        Random random = new Random();
        // Ten picks with replacement, so a label can appear several times; for example with 3
        // labels each pick is an index from 0 to 2.
        for (int i = 0; i < 10; i++) {
            keywordsFlow.feedKeyword(keywords.get(random.nextInt(keywords.size())));
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		MyApplication.getInstance().addActivity(this);
		
		tv_search = (TextView) this.findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);
		
		//初始化KeywordsFlow
		btn_change = (TextView) this.findViewById(R.id.btn_change);
		btn_change.setOnClickListener(this);
		rel_keywords = (RelativeLayout) this.findViewById(R.id.rel_keywords);
		keywordsFlow = (KeywordsFlow) findViewById(R.id.frameLayout1);
		keywordsFlow.setDuration(800);
		keywordsFlow.setOnItemClickListener(this);
				
		iv_back = (ImageView) this.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		
		//初始化autoTv_search
		autoTv_search = (AutoCompleteTextView)this.findViewById(R.id.search_auto);
		imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
		autoTv_search.addTextChangedListener(this);
		autoTv_search.setFocusable(true);
		autoTv_search.setFocusableInTouchMode(true);
		
		lv_result = (ListView) this.findViewById(R.id.lv_search_result);
		lv_result.setOnItemClickListener(this);
		listViewAdapter = new ListViewAdapter();
		tv_no_result = (TextView) this.findViewById(R.id.tv_no_results);

		//请求数据加载提醒
		ll_remind = (RelativeLayout) this.findViewById(R.id.ll_remind);
		iv_remind = (ImageView) this.findViewById(R.id.iv_remind);
		tv_retry = (TextView) this.findViewById(R.id.tv_retry);
		tv_retry.setOnClickListener(this);
		loadDataRemind = new LoadDataRemind(SearchActivity.this, ll_remind, iv_remind, tv_retry);
		 
		//初始化列表并请求关键字
		searchKeyWords = new ArrayList<SearchKeyWord>();
		ids = new ArrayList<String>();
		lables = new ArrayList<String>();
		apkInfoList = new ArrayList<App>();
		apk_names = new ArrayList<String>();
		new MyJsonTask("keyword", null).execute("http://market.example/game/orderXun.php?method=keywordlist");
		
		//输入框回车键监听
		autoTv_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag=false;
				// Any Enter key event sends the box text as a full "apk" search; returning true
				// consumes the key so the box does not handle it.
				if(keyCode==KeyEvent.KEYCODE_ENTER){
					if(imm.isActive())
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
					String searchStr=autoTv_search.getText().toString();
					if(searchStr.length()!=0){
						new MyJsonTask("apk", searchStr).execute("http://market.example/game/orderXun.php?method=keyword");
					}
					imm.hideSoftInputFromWindow(autoTv_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					flag=true;
				}
				return flag;
			}
		});
		
	}


	@Override
	public void onClick(View v) {
		if(v==iv_back){
			this.finish();
			overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);	
		}else if(v==tv_search){
			String searchStr=autoTv_search.getText().toString();
			if(searchStr.length()!=0){
				new MyJsonTask("apk", searchStr).execute("http://market.example/game/orderXun.php?method=keyword");
			}
			imm.hideSoftInputFromWindow(autoTv_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}else if(v==btn_change){
			// Starting at 1, the first press takes case 1 and shows animation 1, then the counter
			// is 2 and the next press shows animation 2, alternating after that.
			switch (animation_control % 2) {
		      case 0:
		        keywordsFlow.rubKeywords();
		        feedKeywordsFlow(keywordsFlow, lables);
		        keywordsFlow.go2Show(2);
		        animation_control++;
		        break;
		      case 1:
		        keywordsFlow.rubKeywords();
		        feedKeywordsFlow(keywordsFlow, lables);
		        keywordsFlow.go2Show(1);
		        animation_control++;
		        break;
		      }
		}else if(v instanceof TextView && v!=tv_search && v!=tv_retry){
			imm.hideSoftInputFromWindow(autoTv_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			String lableName=((TextView)v).getText().toString();
			String lableId=ids.get(lables.indexOf(lableName));
			new MyJsonTask("apk", null).execute("http://market.example/game/orderXun.php?method=lable&id="+lableId);
		}else if(v==tv_retry){
			// With an empty box the keyword list is retried; otherwise the suggestion request for
			// the current text is sent again.
			String searchStr=autoTv_search.getText().toString().trim();
			if("".equals(searchStr)||searchStr==null)
				new MyJsonTask("keyword", null).execute("http://market.example/game/orderXun.php?method=keywordlist");
			else
				new MyJsonTask("result_name1",""+searchStr).execute("http://market.example/game/orderXun.php?method=keyword");
		}
		
	}

	
	@Override
	protected void onDestroy() {
		// Undoes the addActivity call made in onCreate so the application stops tracking this
		// screen.
		MyApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}


	//listView的点击事件监听
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		imm.hideSoftInputFromWindow(autoTv_search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// The row type tells which adapter is on the list: App rows come from ListViewAdapter,
		// strings from the suggestion ArrayAdapter.
		Object obj=parent.getItemAtPosition(position);
		if(obj instanceof App){
			StartDetailsActivity.startDetailsActivity((App)obj,this,"17");
		}else if(obj instanceof CharSequence){
			String searchStr=(String)obj;
			// Clearing and then appending fires onTextChanged twice, first with empty text
			// (keyword list reload) and then with the name (suggestion request), before the full
			// "apk" search below also starts.
			autoTv_search.setText("");
			autoTv_search.append(searchStr);	
			apkInfoList.clear();
			if(searchStr.length()!=0){
				rel_keywords.setVisibility(View.INVISIBLE);
				tv_no_result.setVisibility(View.INVISIBLE);
				new MyJsonTask("apk", searchStr).execute("http://market.example/game/orderXun.php?method=keyword");
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with the same slide-out animation as the back arrow instead of the default
		// transition.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);	
			return true;
		}
		return super.onKeyDown(keyCode, event);	
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent resets the screen to the keyword panel: results hidden, keywords reloaded
		// and the box emptied.
		lv_result.setVisibility(View.INVISIBLE);
		tv_no_result.setVisibility(View.INVISIBLE);
		new MyJsonTask("keyword", null).execute("http://market.example/game/orderXun.php?method=keywordlist");
		autoTv_search.setText("");
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);		
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so the analytics agent records the time spent on this page.
		MobclickAgent.onPageEnd("搜索界面");
		MobclickAgent.onPause(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("搜索界面");
		MobclickAgent.onResume(this);
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each edit starts its own request: non-empty text asks for matching names, and empty text
		// hides the results and reloads the keyword list.
		if(s.length()!=0){
			new MyJsonTask("result_name1", ""+s).execute("http://market.example/game/orderXun.php?method=keyword");
		}else if(s.length()==0){
			lv_result.setVisibility(View.INVISIBLE);
			tv_no_result.setVisibility(View.INVISIBLE);
			new MyJsonTask("keyword", null).execute("http://market.example/game/orderXun.php?method=keywordlist");
		}
	}


	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * Holds a row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder { 
		public TextView tv_name; 
		public TextView tv_count;
		public TextView tv_size; 
		public ImageView iv_icon; 
		public LinearLayout ll_test;
		public TextView tv_source_from;
		public TextView tv_deadline;
		public TextView tv_moshi;
		public TextView tv_rate;
	}
	
	
	private class ListViewAdapter extends BaseAdapter{
		/**
		 * Owned by the adapter and filled only by copying, so it is separate from the activity's
		 * lists.
		 */
		private List<App> list=new ArrayList<App>();
		public void bindData(List<App> list){
			this.list.addAll(list);	
		}
		
		public void clearData(){
			this.list.clear();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and caches the holder only for a new row; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.search_list_item, parent, false);
				
				ViewHolder viewHolder = new ViewHolder();
				
				viewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.imageView1);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.text40);
				viewHolder.tv_count = (TextView) convertView.findViewById(R.id.text41);
				viewHolder.tv_size = (TextView) convertView.findViewById(R.id.text42);
				viewHolder.ll_test= (LinearLayout)convertView.findViewById(R.id.ll_test);
				viewHolder.tv_source_from=(TextView)convertView.findViewById(R.id.tv_source_from);
				viewHolder.tv_deadline=(TextView)convertView.findViewById(R.id.tv_deadline);
				viewHolder.tv_moshi=(TextView)convertView.findViewById(R.id.tv_moshi);
				viewHolder.tv_rate=(TextView)convertView.findViewById(R.id.tv_rate);
				
				convertView.setTag(viewHolder);
			}
			
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			//判断是否内部测试
			String imei=TelephoneInfo.getImei();
			// The extra row with source, deadline, moshi and rate is shown only when the device
			// IMEI is non-empty and listed in TestImeis.testImeis; empty fields leave their text
			// unchanged.
			if(!TextUtils.isEmpty(imei)&&Arrays.asList(TestImeis.testImeis).contains(imei)){
				viewHolder.ll_test.setVisibility(View.VISIBLE);	
				App app=list.get(position);
				if(!TextUtils.isEmpty(app.getSource_from())){
					viewHolder.tv_source_from.setText(app.getSource_from());
				}
				if(!TextUtils.isEmpty(app.getDeadline())){
					viewHolder.tv_deadline.setText(app.getDeadline());
				}
				if(!TextUtils.isEmpty(app.getMoshi())){
					viewHolder.tv_moshi.setText(app.getMoshi());
				}
				if(!TextUtils.isEmpty(app.getRate())){
					viewHolder.tv_rate.setText(app.getRate());
				}	
			}
			
			// The empty-string concatenation turns a null name into the text "null" instead of
			// passing null.
			viewHolder.tv_name.setText(""+list.get(position).getName());
			viewHolder.tv_count.setText(list.get(position).getDownload());
			viewHolder.tv_size.setText(list.get(position).getSize());
			
			String imageUrl = list.get(position).getIcon();
			// The placeholder is set first so a recycled row does not keep the previous app's icon
			// while SetImage loads this one.
			viewHolder.iv_icon.setImageResource(R.drawable.img_before_small);
			SetImage.setImage(SearchActivity.this, viewHolder.iv_icon, imageUrl, 150, 150);
			
			return convertView;
		}
		
	}

}
