/*
 * Shows a pull-to-refresh list of competitions loaded page by page from the server and opens a
 * detail screen when an entry is tapped. onCreate finds the views, then getActivitiesData sends
 * the first request through TaskCore and starts a loading animation. The result comes back in
 * onFinish_Task, which merges entries into activityInfoList through bindDatas according to the
 * shared action flag and switches between the list, loading, no-network and no-data views. Pulling
 * down reloads from the start, while pulling up asks for entries after the last loaded aid.
 * MyAdapter draws each entry with its title, a downloaded picture scaled to the row width, and an
 * expired flag or a remaining-time label measured against the server time in currentTime.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.TouchInterceptGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: CheckArenaActivity.java
 * @Package com.example.wondershare.activity
 * @Description: 竞赛列表
 */
public class CheckArenaActivity extends Activity implements TaskListener {

    // 是否有网络
    private RelativeLayout rlNetStatus;
    // 加载数据
    private ImageView iv_loading;
    /**
     * Taken from iv_loading's background in initViews; started when a request is sent and stopped
     * in onFinish_Task.
     */
    private AnimationDrawable anim_page_loading;
    // 无数据展示的提示文本
    private TextView tv_no_data;
    // 设置项存储信息
    private SharedPreferences spOtherInfo;
    // 竞赛列表控件
    private PullListView pullListView;
    // 竞赛列表
    private List<ActivityInfoModel> activityInfoList;
    // 网络加载图片管理
    private ImageDownloader mDownloader;
    // 适配器
    private MyAdapter adapter;
    // 当前时间
    private String currentTime = "";
    // 每页的数据条数
    private int countpage = 15;
    // 上拉还是下拉（0 下拉刷新，1 上拉加载）
    private int action = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_arena);
        // 添加到框架管理
        MyApplication.getInstance().addActivity(this);
        // The order below matters: initViews must assign the view fields before setListeners and
        // getActivitiesData use them. Because action starts at 1, the first load goes through the
        // append path onto the empty list.
        mDownloader = new ImageDownloader();
        // 初始化数据
        spOtherInfo = Utils.getInstance().getSharedPreferences(CheckArenaActivity.this);
        activityInfoList = new ArrayList<ActivityInfoModel>();
        // 初始化视图
        initTitleView();
        initViews();
        // 设置监听事件
        setListeners();
        // 数据加载
        getActivitiesData();
    }

    /**
     * @param context
     * @param title   标题
     */
    public static void open(Context context, String title) {
        // initTitleView reads the "title" extra and shows it as the screen title.
        Intent intent = new Intent(context, CheckArenaActivity.class);
        intent.putExtra("title", title);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.default_anim_stay);
    }

    /**
     * @return void
     * @Title: getActivitiesData
     * @Description: 网络获取数据
     */
    private void getActivitiesData() {
        // 页面设置
        iv_loading.setVisibility(View.GONE);
        // All three areas are hidden first, so only one of them becomes visible again depending on
        // the network check and the later result.
        rlNetStatus.setVisibility(View.GONE);
        pullListView.setVisibility(View.GONE);
        if (Utils.getInstance().isNetworkConnected(this)) {
            JSONArray jsonArray = new JSONArray();
            try {
                JSONObject jsonObj = new JSONObject();
                // The same "ino" value 36 is the task number that onFinish_Task switches on; an
                // empty "aid" asks for the first page, and "getcount" asks for countpage (15)
                // entries.
                jsonObj.put("ino", 36);
                jsonObj.put("atype", 1);
                jsonObj.put("aid", "");
                jsonObj.put("astate", 0);
                jsonObj.put("getcount", countpage);
                jsonObj.put("isexamine", 1);
                jsonArray.put(jsonObj);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The array is empty only if building the object threw, in which case no request is
            // sent and the loading view stays hidden.
            if (jsonArray.length() > 0) {
                String data = jsonArray.toString();
                TaskCore.getInstance(CheckArenaActivity.this)
                        .golfTask(CheckArenaActivity.this, "json={\"data\":" + data + "}", spOtherInfo, "1", true);
                iv_loading.setVisibility(View.VISIBLE);
                anim_page_loading.start();
            }
        } else {
            // With no network only the status panel is shown; tapping it retries through
            // setListeners.
            rlNetStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return void
     * @Title: initTitleView
     * @Description: 头部视图初始化
     */
    private void initTitleView() {
        ((Button) findViewById(R.id.btn_title_goback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        TextView tv_title = ((TextView) findViewById(R.id.tv_title_text));
        // Shows the title passed in by open; a missing extra gives a null text.
        tv_title.setText(getIntent().getStringExtra("title"));
    }

    /**
     * @return void
     * @Title: initViews
     * @Description: 视图初始化
     */
    private void initViews() {
        // 是否有网络
        rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
        // 无数据时提示
        tv_no_data = (TextView) findViewById(R.id.tv_no_data);
        // 加载数据
        iv_loading = (ImageView) findViewById(R.id.iv_loading);
        // The cast needs the iv_loading background in the layout to be an AnimationDrawable.
        anim_page_loading = (AnimationDrawable) iv_loading.getBackground();
        pullListView = (PullListView) findViewById(R.id.check_arena_listView);
        adapter = new MyAdapter(this);
        pullListView.setAdapter(adapter);
    }

    /**
     * @return void
     * @Title: setListeners
     * @Description: 设置监听事件
     */
    private void setListeners() {
        // 点击网络状态提示按钮
        rlNetStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap retries only when the network is now up; otherwise it does nothing and the
                // panel stays.
                if (Utils.getInstance().isNetworkConnected(CheckArenaActivity.this)) {
                    getActivitiesData();
                }
            }
        });
        // 滑动刷新监听
        pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean down) {
                //无网络并且没有历史数据时下拉控件刷新
                if (activityInfoList.size() != 0 || Utils.getInstance().isNetworkConnected(CheckArenaActivity.this)) {
                    String aid = "";
                    // Pull-down sets action 0 and an empty aid, so bindDatas replaces the list.
                    // Pull-up sets action 1 and sends the last entry's aid, so the result is
                    // appended; on an empty list aid stays empty.
                    if (down) {
                        action = 0;
                        aid = "";
                    } else {
                        action = 1;
                        if (activityInfoList.size() != 0) {
                            aid = activityInfoList.get(activityInfoList.size() - 1).getAid();
                        }
                    }
                    try {
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("ino", 36);
                        jsonObj.put("atype", 1);
                        jsonObj.put("aid", aid);
                        jsonObj.put("astate", 0);
                        jsonObj.put("getcount", countpage);
                        jsonObj.put("isexamine", 1);
                        jsonArray.put(jsonObj);
                        // Checked again because the outer test also passes with data loaded but no
                        // network; then the spinner is stopped and an error toast shown.
                        if (Utils.getInstance().isNetworkConnected(CheckArenaActivity.this)) {
                            String data = jsonArray.toString();
                            TaskCore.getInstance(CheckArenaActivity.this)
                                    .golfTask(CheckArenaActivity.this, "json={\"data\":" + data + "}", spOtherInfo, "1",
                                            true);
                        } else {
                            pullListView.onRefreshComplete();
                            Toast.makeText(CheckArenaActivity.this,
                                    CheckArenaActivity.this.getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    pullListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * @return void
     * @Title: goBack
     * @Description: 返回上一级任务
     */
    private void goBack() {
        // Finishes with a slide-out transition and removes the activity from MyApplication's
        // tracking added in onCreate.
        this.finish();
        overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onFinish_Task(BasicAnalytic lz) {
        // Only task 36 updates data; any other task number falls through to the view updates
        // below.
        switch (lz.getTaskNO()) {
            case 36:
                // Code 200 carries a result: the object becomes currentTime, which getView
                // compares with each end time. An empty list leaves activityInfoList unchanged and
                // shows the no-more-data toast, as code 205 does.
                if (lz.getC() == 200) {
                    Analytic_Query query = (Analytic_Query) lz;
                    currentTime = query.getObj().toString();
                    List<ActivityInfoModel> temp = query.getList();
                    if (temp.size() <= 0) {
                        Toast.makeText(CheckArenaActivity.this,
                                CheckArenaActivity.this.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                    } else {
                        bindDatas(temp);
                    }
                } else if (lz.getC() == 205) {
                    Toast.makeText(CheckArenaActivity.this,
                            CheckArenaActivity.this.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // 下拉控件显示与隐藏
        if (pullListView.getVisibility() == View.GONE) {
            pullListView.setVisibility(View.VISIBLE);
        }
        if (iv_loading.getVisibility() == View.VISIBLE) {
            anim_page_loading.stop();
            iv_loading.setVisibility(View.GONE);
        }
        // With nothing loaded the list is hidden: code 500 turns the status panel's first child
        // into the network-error image and shows the panel, and any other code shows the no-data
        // text.
        if (activityInfoList.size() <= 0) {
            pullListView.setVisibility(View.GONE);
            if (lz.getC() == 500) {
                ((ImageView) rlNetStatus.getChildAt(0)).setImageResource(R.drawable.net_connect_error);
                rlNetStatus.setVisibility(View.VISIBLE);
            } else {
                tv_no_data.setVisibility(View.VISIBLE);
            }
        } else {
            // When entries are already shown, a 500 only raises a toast so the old entries stay
            // visible.
            if (lz.getC() == 500) {
                Toast.makeText(CheckArenaActivity.this,
                        CheckArenaActivity.this.getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
            }
        }
        // Called on every path so a pending pull-to-refresh always ends.
        pullListView.onRefreshComplete();
    }

    /**
     * @param activityInfoList
     * @return void
     * @Title: bindDatas
     * @Description: 给适配器绑定数据
     */
    private void bindDatas(List<ActivityInfoModel> activityInfoList) {
        // 上拉下拉合并数据
        if (action == 0) {
            // A pull-down result replaces the whole list, dropping older pages.
            this.activityInfoList = activityInfoList;
        } else if (action == 1) {
            this.activityInfoList = Utils.getInstance().appendListData(this.activityInfoList, activityInfoList, action);
        }
        // The adapter holds the same list object as the activity, so getCount and getView read
        // what this method just stored.
        adapter.bindData(this.activityInfoList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // goBack finishes the activity, and the key event is still passed on to the
                // superclass afterwards.
                goBack();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @ClassName: MyAdapter
     * @Description: 适配器
     */
    private class MyAdapter extends BaseAdapter {

        // 竞赛信息列表
        private List<ActivityInfoModel> list = new ArrayList<ActivityInfoModel>();
        // 标志图片
        private Bitmap defaultPic = null;
        /**
         * The three flag and placeholder bitmaps are decoded once here and shared by every row.
         */
        private Bitmap expiredPic = null;
        private Bitmap ongoingPic = null;
        // 布局间隔&图片宽度
        private int body_margin = 0;
        private int width = 0;
        private Context context;

        public MyAdapter(Context context) {
            this.context = context;
            // 初始化工作
            defaultPic = FileUtils.readBitmapByResource(context, R.drawable.bg_default_gray);
            expiredPic = FileUtils.readBitmapByResource(context, R.drawable.img_flag_finished);
            ongoingPic = FileUtils.readBitmapByResource(context, R.drawable.img_flag_pk);
            body_margin = (int) context.getResources().getDimension(R.dimen.body_margin);
            // Row image width is the screen width minus a body margin on each side and 1 dp; e.g.
            // a 1080 px screen with a 30 px margin and 1 dp = 3 px gives 1080 - 60 - 3 = 1017 px.
            width = (int) Utils.getInstance().getPhoneWidth(context) - body_margin * 2 - ScreenUtils.dip2px(context, 1);
        }

        /**
         * @param position 条目位置
         * @return void
         * @Title: goActivityDetail
         * @Description: 竞赛详细信息
         */
        private void goActivityDetail(int position) {
            CheckArenaAttendActivity.open(context, list.get(position));
        }

        /**
         * @param view   待设定的View
         * @param width  图片宽度
         * @param height 图片高度
         * @return void
         * @Title: setViewHeight
         * @Description: 设定View的高度
         */
        private void setViewHeight(View view, int width, int height) {
            // Scales the height by the ratio of the row width (field) to the picture width
            // (parameter). With a row width of 1017 and a 510x318 picture: 1017 / 510 ≈ 1.994,
            // times 318 ≈ 634 px. The view's parent must be a FrameLayout for the cast below.
            float scale = (float) this.width / width;
            float scaleHeight = scale * height;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.height = (int) scaleHeight;
            view.setLayoutParams(params);
        }

        /**
         * @param activityInfoModels
         * @return void
         * @Title: bindData
         * @Description: 给适配器绑定数据
         */
        public void bindData(List<ActivityInfoModel> activityInfoModels) {
            // Stores the given list itself, not a copy; the caller must call notifyDataSetChanged
            // afterwards.
            this.list = activityInfoModels;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int arg0) {
            return list.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the id.
            return arg0;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // A recycled row is reused only if it was built for this same position (its holder's
            // flag); otherwise a fresh row is inflated, so rows are not shared across positions.
            if (convertView == null || ((ViewHolder) convertView.getTag()).flag != pos) {
                vh = new ViewHolder();
                vh.flag = pos;
                convertView = LayoutInflater.from(context).inflate(R.layout.arena_item, null);
                vh.fl_arena_item = (FrameLayout) convertView.findViewById(R.id.fl_arena_item);
                vh.iv_arena_flag = (ImageView) convertView.findViewById(R.id.arena_flag);
                vh.tv_arena_title = (TextView) convertView.findViewById(R.id.arena_title);
                vh.iv_arena_image = (ImageView) convertView.findViewById(R.id.arena_image);
                vh.tv_arena_remain_time = (TextView) convertView.findViewById(R.id.arena_remain_time);
                vh.gv_arena_users = (TouchInterceptGridView) convertView.findViewById(R.id.arena_users);
                // The users grid is hidden on every new row and not filled in this adapter.
                vh.gv_arena_users.setVisibility(View.GONE);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // 上边距调整
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.fl_arena_item.getLayoutParams();
            // Only the first row gets a top margin, so the gap from the list top matches the side
            // margins while rows below sit flush.
            if (pos == 0) {
                params.topMargin = body_margin;
            } else {
                params.topMargin = 0;
            }
            vh.fl_arena_item.setLayoutParams(params);
            // 参加竞赛
            vh.fl_arena_item.getChildAt(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goActivityDetail(pos);
                }
            });
            // 标题
            vh.tv_arena_title.setText(list.get(pos).getAtitle());
            // 竞赛图片
            vh.iv_arena_image.setImageBitmap(defaultPic);
            // The default picture is shown until the download ends; the tag is the entry's aid,
            // and the callback uses tags to find its target.
            vh.iv_arena_image.setTag(list.get(pos).getAid());
            // Uses the entry's first picture, so every entry needs at least one picture; get(0) on
            // an empty list throws.
            mDownloader.imageDownload(list.get(pos).getApiclist().get(0).getPic(), vh.iv_arena_image, null,
                    "/WonderShare/postpic/", CheckArenaActivity.this, new OnImageDownload() {
                        @Override
                        public void onDownloadSucc(Bitmap bitmap, String url, String viewId, byte[] data) {
                            // The target is looked up by tag within the list instead of using vh;
                            // if no view there has that tag, or the bitmap is null, the row keeps
                            // what it shows.
                            ImageView imgView = (ImageView) pullListView.findViewWithTag(viewId);
                            if (imgView != null) {
                                if (bitmap != null) {
                                    imgView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
            int picwidth = list.get(pos).getApiclist().get(0).getPicwidth();
            int picheight = list.get(pos).getApiclist().get(0).getPicheight();
            // Missing or non-positive sizes fall back to 510x318, keeping a fixed aspect ratio for
            // the scaled height.
            picwidth = picwidth <= 0 ? 510 : picwidth;
            picheight = picheight <= 0 ? 318 : picheight;
            setViewHeight(vh.iv_arena_image, picwidth, picheight);
            // A negative difference between the server time and the end time marks the entry as
            // finished: the expired flag is shown and the remaining-time label hidden.
            long time = Utils.calculateTimeDifference(currentTime, list.get(pos).getAendtime());
            if (time < 0) {
                vh.tv_arena_remain_time.setVisibility(View.GONE);
                vh.iv_arena_flag.setImageBitmap(expiredPic);
            } else {
                vh.iv_arena_flag.setImageBitmap(ongoingPic);
                vh.tv_arena_remain_time.setVisibility(View.VISIBLE);
                String remainTime = Utils.getTimeDifference(time);
                // 剩余时间（只显示最大的非零单位）
                String[] timeArray = remainTime.split(",");
                String remainTimeDesc = "";
                String day;
                if (timeArray[0].equals("0")) {
                    for (int i = 1; i < timeArray.length; i++) {
                        if (!timeArray[i].equals("00")) {
                            String timeUnit = "";
                            if (i == 1) {
                                timeUnit = "小时";
                            } else if (i == 2) {
                                timeUnit = "分钟";
                            }
                            remainTimeDesc = "还剩" + timeArray[i] + timeUnit;
                            break;
                        }
                    }
                } else {
                    day = timeArray[0];
                    remainTimeDesc = "还剩" + day + "天";
                }
                vh.tv_arena_remain_time.setText(remainTimeDesc);
            }
            return convertView;
        }

        private class ViewHolder {
            private FrameLayout fl_arena_item;
            private ImageView iv_arena_flag;
            private TextView tv_arena_title;
            private ImageView iv_arena_image;
            private TextView tv_arena_remain_time;
            private TouchInterceptGridView gv_arena_users;
            /**
             * The position this row was inflated for; getView compares it with pos to decide
             * whether convertView can be reused.
             */
            private int flag = 0;
        }
    }
}
