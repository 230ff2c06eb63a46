/*
 * Shows the details page for one app passed in through the launching intent: its basic info, a row
 * of screenshots, related recommendations and a single download button whose label stands for the
 * download state. onCreate binds the download service and reads the installed packages. It also
 * reads the database record keyed by app name and the service's shared progress map to pick the
 * button's first label. onClick then chooses an action from whatever the button currently reads,
 * while two broadcast receivers move the progress bar and relabel the button as the download
 * advances or finishes. Setup order matters: app must be read before setBasicInfos. proReceiver is
 * created in initDownloadButton before onStart registers it.
 */
package com.example.wondershare.gamemarket.activity.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.gamemarket.activity.search.SearchActivity;
import com.example.wondershare.gamemarket.cache.JsonCacheUtil;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.downStatistics.DownStatisticsTask;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.getAndPullData.GetStringData;
import com.example.wondershare.gamemarket.getAndPullData.PullJSONData;
import com.example.wondershare.gamemarket.getBitmapTask.SetImage;
import com.example.wondershare.gamemarket.getpackages.GetPakageNames;
import com.example.wondershare.gamemarket.net.WifiTools;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;
import com.example.wondershare.gamemarket.startActivity.StartDetailsActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用详情界面
 */
@SuppressLint("NewApi")
public class DetailedActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

       /**
        * Deserialized from the launch bundle in onCreate; nearly every method reads it, so nothing
        * may run before it is set.
        */
       private App app;  // 应用对象
       /**
        * Snapshot of installed package names taken once in onCreate; it only decides the initial
        * open or install label.
        */
       private List<String> pakages;
       private GetPakageNames getPakageNames;
       /**
        * Storage path where this app's download lands, derived from the app's address; the install
        * branch and the initial state check both depend on it.
        */
       private String localfile;
       /**
        * Built in initDownloadButton, registered in onStart and unregistered in onStop, so
        * progress updates arrive only while the page is visible.
        */
       private MyProReceiver proReceiver;
       /**
        * Set only by the connection callbacks; onDestroy unbinds only when this is true.
        */
       private boolean serviceBound = false; // 绑定服务标志
       /**
        * Null until onServiceConnected runs, because binding is asynchronous; the download branch
        * checks for null and does nothing if the service is not yet connected.
        */
       private BreakDownloadService downloadService; // 定义服务变量
       private ProgressBar progressBar;
       private DbService dbService;
       /**
        * Progress map owned by the download service, keyed by the app id parsed as an integer,
        * with percentages as values.
        */
       private Map<Integer, Integer> download;
       private Button btn_download;
       private DetailedRecommendAdapter adapter;
       private LinearLayout ll_scroll; // 应用截图的容器
       private TextView tv_more;
       private ImageView iv_mask;
       private TextView tv_introduce;
       private GridView gv_recommend;
       
       /**
        * Page-source value from the launch bundle; it is sent with the recommendation request and
        * with the download statistics task.
        */
       private String LOCATION;
       private MyButtonRefreshReceiver buttonRefreshReceiver;

       /**
        * Casts the binder to the service's local binder to reach the service object directly.
        */
       private ServiceConnection conn = new ServiceConnection() {

              @Override
              public void onServiceConnected(ComponentName name, IBinder service) {
                     downloadService = (((BreakDownloadService.LocalBinder) service).getService());
                     serviceBound = true;
              }

              @Override
              public void onServiceDisconnected(ComponentName name) {
                     serviceBound = false;
              }
       };

       /**
        * 添加应用截图
        */
       private void addDetailsImages() {
              // Clears earlier thumbnails so each call rebuilds the row from the app's image list
              // instead of appending to it.
              ll_scroll.removeAllViews();
              for (int i = 0; i < app.getImage().size(); i++) {
                     View view = LayoutInflater.from(DetailedActivity.this).inflate(R.layout.detailed_image_item, null, false);
                     String imageUrl = app.getImage().get(i);
                     final ImageView imageView = (ImageView) view.findViewById(R.id.detailed_image_grid_view);
                     // The tag keeps the screenshot's index for the click handler; for example,
                     // the third screenshot carries tag 2 and opens the viewer at position 2.
                     imageView.setTag(i);
                     // Placeholder shown until SetImage finishes loading the URL with a 280 by 400
                     // size.
                     imageView.setImageResource(R.drawable.img_before_big);
                     SetImage.setImage(getApplicationContext(), imageView, imageUrl, 280, 400);
                     imageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                   Intent intent = new Intent(DetailedActivity.this, Details_images_activity.class);
                                   intent.putStringArrayListExtra("APP_IMAGES", app.getImage());
                                   // Converts the Integer tag back to an int through its string
                                   // form.
                                   intent.putExtra("POS", Integer.parseInt("" + imageView.getTag()));
                                   startActivity(intent);
                                   overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
                            }
                     });
                     ll_scroll.addView(view);
              }

       }

       /** 初始化下载按钮 */
       private void initDownloadButton() {
              progressBar = (ProgressBar) this.findViewById(R.id.progress);
              btn_download = (Button) this.findViewById(R.id.net_app_download_button);

              btn_download.setText("下载");
              btn_download.setAlpha(1);
              btn_download.setOnClickListener(this);

              if (pakages != null && pakages.contains(app.getPackagename())) {
                     btn_download.setText("打开");
                     btn_download.setAlpha(1);
              }
              // The lookup is keyed by app name; an empty map means no download record, so the
              // label chosen above stays.
              Map<String, String> result = dbService.querySimpleAppInfos(new String[] { app.getName() });
              if (result.size() != 0) {

                     if (result.get("state") != null) {
                            // 处于下载状态
                            if (result.get("state").equals("loading")) {
                                   // The service map is keyed by the numeric id, so an id of "123"
                                   // reads key 123; a missing entry means no progress has been
                                   // reported yet and is shown as 0.
                                   Integer pro = download.get(Integer.parseInt(app.getId()));
                                   pro = pro == null ? 0 : pro;
                                   // For example, a progress of 42 gives the cancel label followed
                                   // by spaces and "42%"; onClick matches with contains, so the
                                   // percentage suffix does not affect the branch taken.
                                   btn_download.setText("取消     " + pro + "%");
                                   progressBar.setProgress(pro);
                                   progressBar.setVisibility(View.VISIBLE);
                                   // Lowered alpha marks a download in progress; every other label
                                   // resets it to 1.
                                   btn_download.setAlpha(0.6f);

                            } else if (result.get("state").equals("compelete") && new File(localfile).exists()) {

                                   // Install is offered only when the finished file still exists
                                   // and the package is not installed; otherwise the open label
                                   // set above stays.
                                   if (!pakages.contains(app.getPackagename())) {
                                          btn_download.setText("安装");
                                          btn_download.setAlpha(1);
                                   }

                            } else if (result.get("state").equals("pause") || result.get("state").equals("retry")) {
                                   // Paused and retry states both show the retry label.
                                   btn_download.setText("重试");
                            }
                     }
              }
              // The receiver holds the views found just above; it is registered later, in onStart.
              proReceiver = new MyProReceiver(progressBar, btn_download);
       }

       /**
        * 解析推荐内容的json数据，并刷新应用截图和推荐列表
        */
       private void pullJsonData(String jsonString) {
              // Screenshots are rebuilt here as well, so they appear only once the recommendation
              // data arrives from the cache or the network.
              addDetailsImages();
              List<App> lists = PullJSONData.pullApkData(jsonString);
              // bindData appends to the adapter's list rather than replacing it.
              adapter.bindData(lists);
              gv_recommend.setAdapter(adapter);
              adapter.notifyDataSetChanged();
       }

       /** 设置应用信息 */
       private void setBasicInfos() {
              // Loads the icon at 150 by 150.
              SetImage.setImage(this, (ImageView) findViewById(R.id.net_app_icon), app.getIcon(), 150, 150);

              ImageView detailed_title_back_button = (ImageView) findViewById(R.id.net_detailed_title_back_button);
              ImageView search_title_button = (ImageView) findViewById(R.id.net_detailed_search_title_button);

              detailed_title_back_button.setOnClickListener(this);
              search_title_button.setOnClickListener(this);

              TextView tv = (TextView) findViewById(R.id.net_app_name);

              // Bolds the name through the paint object, which needs no bold font resource.
              tv.getPaint().setFakeBoldText(true);
              tv.setText(app.getName());

              ((TextView) findViewById(R.id.net_app_version)).setText(app.getVersion());
              ((TextView) findViewById(R.id.net_app_code_size)).setText(app.getSize());
              ((TextView) findViewById(R.id.net_app_down_number)).setText(app.getDownload());
              ((TextView) findViewById(R.id.net_detailed_app_introduc_author)).setText(app.getDeveloper());
              // Must be assigned before setRecommendAboutData, because a cache hit calls
              // addDetailsImages synchronously.
              ll_scroll = (LinearLayout) findViewById(R.id.ll_scroll);

              
              RelativeLayout rel_introduce = (RelativeLayout) findViewById(R.id.rel_introduce);
              rel_introduce.setOnClickListener(this);
              tv_more = (TextView) findViewById(R.id.tv_more);
              iv_mask = (ImageView) findViewById(R.id.mask);

              tv_introduce = (TextView) findViewById(R.id.net_detailed_introduc_view);
              // Runs after tv_introduce is assigned on the line above, since it writes into that
              // view.
              setDescriptionText();
              gv_recommend = (GridView) findViewById(R.id.net_detailed_recommend_grid);
              gv_recommend.setOnItemClickListener(this);
              // The adapter must exist before setRecommendAboutData, since the cache-hit path
              // binds data to it straight away.
              adapter = new DetailedRecommendAdapter(this);

              setRecommendAboutData();
       }

       /**
        * 设置详情页面的描述
        */
       private void setDescriptionText() {
              // A 45-character description shows its first 30 characters plus "..."; one of 30 or
              // fewer shows in full.
              if (app.getDescription().length() > 30) {
                     tv_introduce.setText(app.getDescription().substring(0, 30) + "...");
              } else if (app.getDescription().length() <= 30) {
                     tv_introduce.setText(app.getDescription());
              }
       }

       /**
        * 设置应用的相关推荐
        */
       private void setRecommendAboutData() {
              // The cache key is the full request URL including the app id. MyJsonTask stores its
              // result under the same string, so returning to the same app reuses the cached data.
              String jsonString = JsonCacheUtil.getInstance()
                          .getJsonFromMemoryCache("http://gamemarket-api.example/game/orderXun.php?method=related&id=" + app.getId());
              //如果有缓存，直接加载
              if (jsonString != null) {
                     
                     pullJsonData(jsonString);
                     //没有缓存，网络访问
              } else {
                     // On a cache miss the request runs in the background, and pullJsonData runs
                     // only if it returns data.
                     MyJsonTask jsonTask = new MyJsonTask(LOCATION);
                     jsonTask.execute("http://gamemarket-api.example/game/orderXun.php?method=related&id=" + app.getId());
              }
       }

       @Override
       public void onClick(View v) {
              switch (v.getId()) {
              // 返回
              case R.id.net_detailed_title_back_button:
                     finish();
                     overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
                     break;
              // 搜索按钮
              case R.id.net_detailed_search_title_button:
                     Intent intent = new Intent(DetailedActivity.this, SearchActivity.class);
                     startActivity(intent);
                     overridePendingTransition(R.anim.slide_in_from_right, R.anim.default_anim_stay);
                     break;
              // 展开和收起介绍
              case R.id.rel_introduce:
                     // The toggle follows tv_more's current text: expand shows the full
                     // description with an up arrow, and collapse restores the truncated text with
                     // a down arrow. Any other text leaves everything unchanged.
                     if (tv_more.getText().equals("展开")) {
                            tv_more.setText("收起");
                            iv_mask.setImageResource(R.drawable.img_arrows_up);
                            tv_introduce.setText(app.getDescription());
                     } else if (tv_more.getText().equals("收起")) {
                            tv_more.setText("展开");
                            iv_mask.setImageResource(R.drawable.img_arrows_down);
                            setDescriptionText();
                     }

                     break;
              case R.id.net_app_download_button:
                     // The button's text is the state machine: each branch below matches one label
                     // and performs that state's action.
                     final Button button = (Button) v;
                     if (button.getText().equals("下载")) {

                            // Needs a network connection and a bound service; otherwise the click
                            // is ignored without feedback.
                            if (WifiTools.isConnected(this) && downloadService != null) {
                                   int downloading = dbService.queryDownloading().size();
                                   // With three active downloads a new one still starts; with four
                                   // or more the toast is shown instead.
                                   if (downloading <= 3) {
                                          // Computed the same way as the field of the same name,
                                          // from the app's address.
                                          String localfile = SDcardTools.getInstance().getLocalFile(app.getAddress());
                                          // The loading row is written before the service starts,
                                          // so a later visit to this page finds the loading state
                                          // and shows the cancel label. Fields go in this order:
                                          // package, id, name, icon, download count, size,
                                          // address, state, local path.
                                          dbService.insertAppInfos(new Object[] { app.getPackagename(), app.getId(), app.getName(), app.getIcon(),
                                                      app.getDownload(), app.getSize(), app.getAddress(), "loading", localfile });
                                          // 服务下载
                                          downloadService.downNewFile(app.getAddress(), app.getId(), app.getName());
                                          //统计下载次数
                                         DownStatisticsTask task=new DownStatisticsTask(app.getId(),LOCATION,"-2");
                                         // Reports the download with the app id, page source and
                                         // the "-2" argument.
                                         task.execute("http://gamemarket-api.example/game/orderXun.php?method=download");

                                          // 显示进度条
                                          progressBar.setVisibility(View.VISIBLE);
                                          // 修改按钮显示
                                          button.setAlpha(0.6f);
                                          // The label starts at 0%; MyProReceiver updates it as
                                          // the service broadcasts progress.
                                          button.setText("取消     " + "0%");
                                   } else if (downloading > 3) {
                                          Toast.makeText(this, "当前下载任务过多，请稍后再试", 1).show();
                                   }
                            }
                            // 如果下载失败,按钮显示重试
                     } else if (button.getText().toString().contains("重试")) {

                            if (WifiTools.isConnected(this)) {
                                   button.setAlpha(0.6f);
                                   button.setText("取消     " + "0%");
                                   // Retry sets the database state back to loading, pauses any
                                   // task still tied to this address, then starts the same address
                                   // again.
                                   dbService.updateAppInfos(new Object[] { "loading", app.getName() });
                                   downloadService.pauseDownload(app.getAddress());
                                   downloadService.downNewFile(app.getAddress(), app.getId(), app.getName());
                            }
                            // 按钮显示取消并且正在下载时候
                     } else if (button.getText().toString().contains("取消")) {
                            // Cancel stops the service's task for this address and returns the
                            // label to download.
                            downloadService.cancelDownload(app.getAddress());
                            button.setAlpha(1);
                            button.setText("下载");
                            // 按钮显示打开
                     } else if (button.getText().toString().contains("打开")) {
                            PackageManager packageManager = getPackageManager();
                            Intent intent1 = new Intent();
                            // A launch intent is requested only for a non-empty package name.
                            // getLaunchIntentForPackage returns null when the package has no
                            // launchable activity, and then nothing happens.
                            if (app.getPackagename() != null && !app.getPackagename().equals("")) {
                                   intent1 = packageManager.getLaunchIntentForPackage(app.getPackagename());
                                   if (intent1 != null) {
                                          startActivity(intent1);
                                          overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
                                   }
                            }
                            // 按钮显示安装
                     } else if (button.getText().toString().contains("安装")) {

                            File file = new File(localfile);
                            if (file != null) {
                                   // Opens the downloaded file with the package-archive MIME type
                                   // so the system installer handles it; the new-task flag starts
                                   // it in its own task.
                                   Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                   intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                   intent2.setAction(android.content.Intent.ACTION_VIEW);
                                   intent2.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                   startActivity(intent2);
                            }
                     }

                     break;

              default:
                     break;
              }
       }

       @Override
       protected void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
              // The window feature must be requested before setContentView, or Android throws.
              this.requestWindowFeature(Window.FEATURE_NO_TITLE);
              setContentView(R.layout.net_detailed_descrip);
              MyApplication.getInstance().addActivity(this);
              // 绑定下载服务
              Intent serviceIntent = new Intent(this, BreakDownloadService.class);
              // Binding completes later through conn, which is why downloadService can still be
              // null right after onCreate.
              bindService(serviceIntent, conn, BIND_AUTO_CREATE);
              // 获取传递过来的数据
              Intent intent = getIntent();
              // The launch intent must carry a bundle under "bundle" holding a serializable App;
              // without it the next line fails.
              Bundle bundle = intent.getBundleExtra("bundle");

              //获取封装了app信息和界面来源
              app = (App) bundle.getSerializable("app");
              LOCATION=bundle.getString("LOCATION");
              
              // Runs before dbService and localfile are set; it reads only app and views.
              setBasicInfos();
              download = BreakDownloadService.download; // 各应用的下载进度
              download.keySet();
              getPakageNames = new GetPakageNames(this);
              // Later installs are not reflected here; the refresh receiver queries the package
              // list again when it needs to.
              pakages = getPakageNames.getInstallPakages();
              dbService = new DbServiceImp(getApplicationContext());
              // Set before initDownloadButton, which checks whether this file exists.
              localfile = SDcardTools.getInstance().getLocalFile(app.getAddress());
              initDownloadButton();

              buttonRefreshReceiver = new MyButtonRefreshReceiver();
              IntentFilter filter = new IntentFilter();
              // The refresh receiver stays registered from onCreate to onDestroy, unlike the
              // progress receiver, which only runs between onStart and onStop.
              filter.addAction("android.intent.action.refresh");
              this.registerReceiver(buttonRefreshReceiver, filter);
       }

       @Override
       protected void onDestroy() {
              if (buttonRefreshReceiver != null) {
                     unregisterReceiver(buttonRefreshReceiver);
              }
              if (dbService != null) {
                     // Releases the database connection opened in onCreate.
                     dbService.releaseConn();
              }
              // Unbinds only after the connection callback has reported a bound service.
              if (serviceBound)
                     unbindService(conn);
              MyApplication.getInstance().removeActivity(this);
              super.onDestroy();
       }

       @Override
       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              Object obj = parent.getItemAtPosition(position);
              App item = (App) obj;
              // Opens another details page for the tapped recommendation, passing "6" as the
              // source argument.
              StartDetailsActivity.startDetailsActivity(item, this,"6");
       }

       /**
        * Grid adapter for recommended apps; its list only grows through bindData.
        */
       private class DetailedRecommendAdapter extends BaseAdapter {

              private List<App> list = new ArrayList<App>();
              private Context context;

              public DetailedRecommendAdapter(Context context) {
                     this.context = context;
              }

              public void bindData(List<App> lists) {
                     list.addAll(lists);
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
                     // Row ids are just positions.
                     return position;
              }

              @Override
              public View getView(int position, View convertView, ViewGroup parent) {
                     // Recycled rows are reused; the icon is reset to the placeholder below so a
                     // recycled row does not show the previous app's icon while the new one loads.
                     if (convertView == null) {
                            convertView = LayoutInflater.from(context).inflate(R.layout.detaile_grid_item, parent, false);
                     }

                     ImageView iv_icon = (ImageView) convertView.findViewById(R.id.imageView1);
                     TextView tv_apkname = (TextView) convertView.findViewById(R.id.textView1);
                     String iconurl = list.get(position).getIcon();

                     iv_icon.setImageResource(R.drawable.img_before_small);
                     SetImage.setImage(DetailedActivity.this, iv_icon, iconurl, 150, 150);

                     tv_apkname.setText(list.get(position).getName());
                     return convertView;
              }

       }

       private class MyJsonTask extends AsyncTask<String, Void, String> {

              private String url = null;
              private String location=null;
              public MyJsonTask(String location) {
                  this.location=location;
              }

              @Override
              protected String doInBackground(String... params) {
                     // The URL is kept in a field so onPostExecute caches the result under the
                     // same key setRecommendAboutData looks up.
                     url = params[0];
                     Map<String, String> paramMap = new HashMap<String, String>();
                     //添加当前界面来源参数
                     paramMap.put("location", location);
                     String jsonString = GetStringData.getStringData(url, paramMap);
                     return jsonString;
              }

              @Override
              protected void onPostExecute(String result) {
                     super.onPostExecute(result);
                     // A null result caches nothing and leaves the page without screenshots or
                     // recommendations.
                     if (result != null) {
                            JsonCacheUtil.getInstance().addJsonToMemoryCache(url, result);
                            pullJsonData(result);
                     }
              }
       }

       /**
        * Holds its views through weak references, so a registered receiver does not keep them
        * alive on its own.
        */
       private class MyProReceiver extends BroadcastReceiver {
              private WeakReference<ProgressBar> ref1;
              private WeakReference<Button> ref2;

              public MyProReceiver(ProgressBar progressBar, Button button) {
                     ref1 = new WeakReference<ProgressBar>(progressBar);
                     ref2 = new WeakReference<Button>(button);
              }

              @Override
              public void onReceive(Context context, Intent intent) {
                     // For example, a "pro" extra of 75 sets the bar to 75 and the label to the
                     // cancel text with "75%".
                     int progress = intent.getExtras().getInt("pro");
                     ProgressBar bar = ref1.get();
                     Button btn = ref2.get();
                     if (bar != null) {

                            bar.setProgress(progress);
                     }
                     if (btn != null) {

                            // Only the text changes here; alpha and visibility stay as they were.
                            btn.setText("取消     " + String.valueOf(progress) + "%");
                     }
              }

       }

       private class MyButtonRefreshReceiver extends BroadcastReceiver {

              @Override
              public void onReceive(Context context, Intent intent) {
                     // Code 1 with a completed record shows install, code 2 with the package now
                     // installed shows open, and code 3 with a retry record shows retry; any other
                     // code or state leaves the button as it is.
                     int refresh = intent.getIntExtra("refresh", 0);
                     // The broadcast names no app, so the button follows this page's own app.
                     String state = dbService.querySimpleAppInfos(new String[] { app.getName() }).get("state");
                     if (refresh == 1 && "compelete".equals(state)) {
                            btn_download.setText("安装");
                            btn_download.setAlpha(1);
                     } else if (refresh == 2 && getPakageNames.getInstallPakages().contains(app.getPackagename())) {
                            btn_download.setText("打开");
                            btn_download.setAlpha(1);
                     } else if (refresh == 3 && "retry".equals(state)) {
                            btn_download.setText("重试");
                            btn_download.setAlpha(1);
                     }
              }

       }

       @Override
       public boolean onKeyDown(int keyCode, KeyEvent event) {
              boolean onKeyDown = false;
              // The back key follows the same exit path and animation as the title bar's back
              // button.
              if (keyCode == KeyEvent.KEYCODE_BACK) {
                     finish();
                     overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
                     onKeyDown = true;
              } else {
                     onKeyDown = super.onKeyDown(keyCode, event);
              }
              return onKeyDown;
       }

       @Override
       protected void onPause() {
              super.onPause();
              // Closes the page timing started in onResume, using the same page name.
              MobclickAgent.onPageEnd("详情界面"); 
              MobclickAgent.onPause(this);
       }

       @Override
       protected void onResume() {
              super.onResume();
              MobclickAgent.onPageStart("详情界面"); 
              MobclickAgent.onResume(this);
       }

       @Override
       protected void onStart() {
              super.onStart();
              IntentFilter intentFilter = new IntentFilter();
              // The action name carries the app id, so for id "57" only broadcasts named
              // "android.intent.action.progress57" reach this page.
              intentFilter.addAction("android.intent.action.progress" + app.getId());
              this.registerReceiver(proReceiver, intentFilter);
       }

       @Override
       protected void onStop() {
              super.onStop();
              // Unregisters the receiver that onStart registered.
              if (proReceiver != null) {
                     unregisterReceiver(proReceiver);
              }
       }
}
