/*
 * Shows a scrolling list of the posts published by one user, loaded page by page from the server
 * through TaskCore, and lets the viewer like, dislike, share, open or play each post. onCreateView
 * reads the fragment arguments, builds views and listeners, then calls getUserPublishData, which
 * clears the list and sends a JSON query. The reply comes back through onFinish_Task, which merges
 * it via bindDatas into MyAdapter and switches between the list, a loading spinner, a
 * network-error view and a no-content text. Pull gestures resend the query with action 0 to reload
 * or action 1 to append after the last pid. The action field is shared between the request and
 * bindDatas, so it must still hold the request's value when the reply arrives.
 */
package com.example.wondershare.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.activity.DetailActivity;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.db.PostCollectFlagManager;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.model.CollectFlagModel;
import com.example.wondershare.model.ContentItemHolder;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.CommentPopupUtils;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.SharePopupView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 用户发布的段子
 */

public class UserCenterPublishFragment extends UserCenterBaseFragment implements TaskListener{
    private boolean isFromMain = false;//当前fragment是否从主页面跳转而来

    private SharePopupView shareWindow;//分享弹出视窗

    private PullListView pullListView;//段子显示控件
    private List<PostInfoModel> listInfoModels;//段子数据集合

    private RelativeLayout rlNetStatus;//网络错误视图
    /**
     * Preferences handed to TaskCore with every query, obtained from Utils in onCreateView.
     */
    private SharedPreferences spOtherInfo;
    private Utils util;
    /**
     * User whose posts are listed, sent as "uid" in every query; set from the "uid" argument and
     * replaced by refreshData.
     */
    private String uid = "";
    /**
     * Page size, sent as "getcount" in every query.
     */
    private int countpage = 15;
    /**
     * 0 makes the reply replace the list (first load, reload, refreshData), 1 makes it append
     * after the current items (load more). Set before each request and read again by bindDatas
     * when the reply returns.
     */
    private int action = 1;
    /**
     * Post type sent as "ptype"; held at 2 in this fragment.
     */
    private int ptype = 2;
    /**
     * Spinner shown only while getUserPublishData waits for a reply; animLoading is its background
     * frame animation.
     */
    private ImageView ivLoading;
    private AnimationDrawable animLoading;
    private AlphaAnimation alpha_in_anim;//透明动画
    /**
     * One adapter for the fragment; bindData swaps its list reference, so the adapter and
     * listInfoModels share the same list.
     */
    private MyAdapter adapter;
    /**
     * Created lazily on the first getView and given mHandler, so download progress can reach the
     * handler's case 12.
     */
    private ImageDownloader mDownloader;
    /**
     * Shown with a "no content" message when a reply leaves the list empty.
     */
    private TextView tvNoData;

    private CommentPopupUtils commentPopupUtils;//显示评论和插页广告的帮助类

    private int firstVisibleIndex = 0;//第一个可见项索引

    private Animation anim_plus_one;//点顶时数字加1动画

    private boolean stoppedScroll = true;//滑动是否已停止，用于决定评论框是否显示，于adapter中需通过该值决定评论框是否显示

    /* Handler */

    private Handler mHandler = new Handler() {
        // Both the list (setHandler in initViews) and the image downloader (setHandler in getView)
        // receive this handler, and it overrides dispatchMessage, so every message they send is
        // handled here.
        @Override
        public void dispatchMessage(Message msg) {

            // arg1 carries the first visible row index and arg2 the scroll state; the index is
            // stored before the redraw so getView compares positions against the new value.
            if (msg.what == 10) {   //滚动
                firstVisibleIndex = msg.arg1;
                switch (msg.arg2) {
                    // Redrawing only when scrolling settles lets getView decide afresh which row
                    // shows a comment popup; while scrolling (state 1) nothing is redrawn and rows
                    // bound then keep their popups hidden.
                    case 0://停止
                        stoppedScroll = true;
                        adapter.notifyDataSetChanged();
                        break;
                    case 1://滚动
                        stoppedScroll = false;
                        break;
                    // A fling is handled like a stop here: popups are allowed again and rows are
                    // redrawn.
                    case 2://惯性滚动
                        stoppedScroll = true;
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            } else if (msg.what == 12) {
                //更新图片加载圈的显示状态
                listInfoModels.get(Integer.parseInt(msg.obj.toString())).setLoadingVisibility(msg.arg1);
                // msg.obj holds a row index as text and must lie within listInfoModels, or get
                // throws; arg1 is stored on that post, and getView shows its loading circle only
                // when the stored value is 0. Rebinding and redrawing makes the row pick up the
                // change.
                adapter.bindData(listInfoModels);
                adapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Acts only when a uid is already set; with an empty uid the call does nothing. args must have
     * at least one element, which becomes the new uid. action 0 makes the reply replace the list,
     * and the popup helper gets the new user only when the fragment was not opened from the main
     * page.
     */
    @Override
    public void refreshData(String... args) {
        if (!uid.equals("")) {
            uid = args[0];
            action = 0;
            if (commentPopupUtils != null && !isFromMain) {
                commentPopupUtils.setCurrentUid(uid);
            }
            getUserPublishData();
        }
    }

    /**
     * 监听查询网络请求返回
     */
    @Override
    public void onFinish_Task(BasicAnalytic task) {

        // The reply can arrive after the fragment has left its activity; returning here avoids
        // calling into a null activity for resources and toasts.
        if (getActivity() == null) {
            return;
        }
        // The spinner is shown only by getUserPublishData, so this hides it after a first load or
        // retry; pull refreshes never show it.
        if (ivLoading.getVisibility() == View.VISIBLE) {
            animLoading.stop();
            ivLoading.setVisibility(View.GONE);
        }

        // Only task number 5 with code 200 carries posts, and the cast assumes such tasks are
        // Analytic_Query. An empty page while posts are already shown is reported as no more data.
        if (task.getTaskNO() == 5 && task.getC() == 200) {
            Analytic_Query aq = (Analytic_Query) task;
            List<PostInfoModel> results = aq.getList();
            if (results.size() > 0) {
                bindDatas(results);
            } else {
                if (listInfoModels.size() > 0) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources()
                                    .getString(R.string.no_more_data),
                            Toast.LENGTH_SHORT).show();

                }
            }
        }


        // Shows the list hidden during loading; the branches below may hide it again.
        if (pullListView.getVisibility() == View.GONE) {
            pullListView.setVisibility(View.VISIBLE);
        }
        // Code 500 counts as a network failure: with nothing to show, the error view replaces the
        // list and its first child image gets the error picture; with posts already shown, only a
        // toast appears.
        if (task.getC() == 500) {
            if (listInfoModels == null
                    || listInfoModels.size() == 0) {
                ImageView iv_net_error = (ImageView) rlNetStatus
                        .getChildAt(0);
                iv_net_error.setImageResource(R.drawable.net_connect_error);
                if (pullListView.getVisibility() == View.VISIBLE) {
                    pullListView.setVisibility(View.GONE);

                }
                if (rlNetStatus.getVisibility() == View.GONE) {
                    rlNetStatus.setVisibility(View.VISIBLE);
                }
            } else {

                Toast.makeText(
                        getActivity(),
                        getActivity().getResources().getString(
                                R.string.net_connect_error),
                        Toast.LENGTH_SHORT).show();
            }

        } else {
            // For any other code an empty list shows the no-content text in place of the list;
            // code 205 with posts shown is reported as no more data.
            if (listInfoModels == null
                    || listInfoModels.size() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
                tvNoData.setText("目前没有任何内容");
                if (pullListView.getVisibility() == View.VISIBLE) {
                    pullListView.setVisibility(View.GONE);
                }
            } else if (task.getC() == 205) {
                Toast.makeText(
                        getActivity(),
                        getActivity().getResources().getString(
                                R.string.no_more_data),
                        Toast.LENGTH_SHORT).show();
            }

        }
        // Ends the pull animation for every reply, errors included, so the list is not left in a
        // refreshing state.
        pullListView.onRefreshComplete();
    }

    /**
     * 获取用户段子数据
     */
    private void getUserPublishData() {
        // Clearing before sending means an error reply finds an empty list and shows the error
        // view rather than old posts; the list view itself is hidden below until the reply
        // arrives.
        listInfoModels.clear();

        if (Utils.getInstance().isNetworkConnected(getActivity())) {
            // The body is a one-element JSON array wrapped as json={"data":[...]}, carrying ino 5,
            // ptype, action, getcount and uid. pid is empty here, while the load-more request
            // sends the last shown pid.
            JSONArray js = new JSONArray();
            try {
                JSONObject o = new JSONObject();
                o.put("ino", 5);
                o.put("ptype", ptype);
                o.put("ptid", "");
                o.put("action", action);
                o.put("pid", "");
                o.put("getcount", countpage);
                o.put("uid", uid);
                js.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The array is empty only if building the object threw; then nothing is sent and no
            // view changes.
            if (js.length() > 0) {
                String j = js.toString();
                tvNoData.setVisibility(View.GONE);
                rlNetStatus.setVisibility(View.GONE);
                pullListView.setVisibility(View.GONE);
                ivLoading.setVisibility(View.VISIBLE);
                animLoading.start();
                TaskCore.getInstance(getActivity()).golfTask(this, "json={\"data\":" + j
                                + "}", spOtherInfo, "1",
                        true);
            }
        } else {
            // Offline: the error view is shown at once, and tapping it retries (see setListeners).
            ivLoading.setVisibility(View.GONE);
            pullListView.setVisibility(View.GONE);
            rlNetStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 绑定数据
     */
    private void bindDatas(List<PostInfoModel> results) {
        // action 0 takes the reply list itself as listInfoModels; otherwise Utils.appendListData
        // merges the reply with the current list, with action passed along.
        if (action == 0) {
            listInfoModels = results;
        } else {
            listInfoModels = Utils.getInstance().appendListData(listInfoModels, results, action);
        }

        adapter.bindData(listInfoModels);
        stoppedScroll = true;//屏蔽滚动，显示评论框
        adapter.notifyDataSetChanged();
        pullListView.onRefreshComplete();
    }

    /**
     * 设置监听
     */
    private void setListeners() {
        // Tapping the error view retries only when the device is online; otherwise the tap does
        // nothing.
        rlNetStatus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (util.isNetworkConnected(getActivity())) {
                    getUserPublishData();
                }
            }
        });

        // up true reloads from the start with action 0; up false requests the next page with
        // action 1, passing the pid of the last shown post.
        pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean up) {
                // With nothing shown and no network the refresh ends at once; with posts shown,
                // the offline case is caught by the second check further down.
                if ((listInfoModels == null || listInfoModels.size() == 0)
                        && !util.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.net_disabled),
                            Toast.LENGTH_SHORT).show();
                    pullListView.onRefreshComplete();
                    return;
                }
                String minPid = "";
                if (up) {
                    action = 0;
                } else {
                    action = 1;
                    // An empty list on load more sends an empty pid, as a first load does, but
                    // with action 1 the reply is appended.
                    if (listInfoModels != null && listInfoModels.size() != 0) {
                        PostInfoModel m = listInfoModels.get(listInfoModels.size() - 1);
                        minPid = m.getPid();
                    }
                }

                try {
                    JSONArray js = new JSONArray();
                    JSONObject o = new JSONObject();
                    o.put("ino", 5);
                    o.put("ptype", ptype);
                    o.put("ptid", "");
                    o.put("action", action);
                    o.put("pid", minPid);
                    o.put("uid", uid);
                    o.put("getcount", countpage);
                    // Unlike getUserPublishData, this path keeps the list, shows no spinner and
                    // does not clear the data; the reply still arrives in onFinish_Task.
                    if (util.isNetworkConnected(getActivity())) {
                        js.put(o);
                        String j = js.toString();

                        TaskCore.getInstance(getActivity()).golfTask(
                                UserCenterPublishFragment.this,
                                "json={\"data\":" + j + "}", spOtherInfo,
                                "1", true);
                    } else {
                        pullListView.onRefreshComplete();
                        Toast.makeText(
                                getActivity(),
                                getActivity().getResources().getString(R.string.net_disabled),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews(View v) {
        //加载相关动画
        anim_plus_one = AnimationUtils.loadAnimation(getActivity(), R.anim.plus_one_anim);
        // Fade used on downloaded post pictures: half to full opacity over 1000 ms, kept at full
        // opacity afterwards by fillAfter; the one instance is started on many image views.
        alpha_in_anim = new AlphaAnimation(0.5f, 1f);
        alpha_in_anim.setDuration(1000);
        alpha_in_anim.setFillAfter(true);
        alpha_in_anim.setInterpolator(new LinearInterpolator());

        shareWindow = new SharePopupView(getActivity());

        rlNetStatus = (RelativeLayout) v.findViewById(R.id.rl_net_status);
        pullListView = (PullListView) v.findViewById(R.id.user_listView);
        pullListView.setHeaderVisible(false);
        adapter = new MyAdapter(getActivity());
        pullListView.setAdapter(adapter);
        // Gives the list mHandler, whose case 10 updates firstVisibleIndex and stoppedScroll.
        pullListView.setHandler(mHandler);


        this.ivLoading = (ImageView) v.findViewById(R.id.iv_loading);
        // The spinner's background in the layout must be an AnimationDrawable, or this cast
        // throws.
        this.animLoading = (AnimationDrawable) this.ivLoading.getBackground();
        this.tvNoData = (TextView) v.findViewById(R.id.tv_no_data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View v = inflater.inflate(R.layout.user_center_content, null);
        // Arguments must contain "uid", "listContentHeight" and "isFromMain"; a fragment created
        // without arguments throws here.
        this.uid = getArguments().getString("uid");
        // These fields are set before initViews and getUserPublishData, which read listInfoModels,
        // spOtherInfo and util.
        this.listInfoModels = new ArrayList<PostInfoModel>();
        this.spOtherInfo = Utils.getInstance().getSharedPreferences(getActivity());
        this.util = Utils.getInstance();

        commentPopupUtils = new CommentPopupUtils(getActivity(), getArguments().getInt("listContentHeight"));
        isFromMain = getArguments().getBoolean("isFromMain");
        // The popup helper gets the user only when the fragment was not opened from the main page;
        // refreshData keeps the same rule.
        if (!isFromMain) {
            commentPopupUtils.setCurrentUid(uid);
        }

        initViews(v);
        setListeners();
        // The first load starts during view creation, so the spinner is running when the view
        // first appears.
        getUserPublishData();

        return v;
    }

    /**
     * Binds PostInfoModel rows to content_list_item views. It reads and changes the list it was
     * given, the fragment's listInfoModels, so counts, vote flags and cached heights written here
     * persist across redraws.
     */
    class MyAdapter extends BaseAdapter {
        private List<PostInfoModel> list = new ArrayList<PostInfoModel>();
        private Context context;
        /**
         * Widest the post text may be, in pixels, computed once in the constructor.
         */
        private int content_max_width = 0;
        private int content_margin = 0;
        private int body_margin = 0;
        /**
         * Placeholder bitmaps read from resources on first use and reused for every row.
         */
        private Bitmap defaultHead = null;
        private Bitmap defaultPic = null;

        public MyAdapter(Context context) {
            this.context = context;
            this.body_margin = (int) context.getResources().getDimension(
                    R.dimen.body_margin);
            this.content_margin = (int) context.getResources().getDimension(
                    R.dimen.content_margin);

            // Screen width minus both body margins, 1 dp in pixels and both content margins.
            // Example: a 1080 px screen, body_margin 24, 1 dp = 3 px, content_margin 30 gives 1080
            // - 48 - 3 - 60 = 969 px.
            this.content_max_width = (int) Utils.getInstance().getPhoneWidth(context)
                    - body_margin * 2
                    - ScreenUtils.dip2px(context, 1)
                    - content_margin * 2;
        }

        /**
         * Clears the praise and step flags on every post of the current list.
         */
        public void setDefaulFlag() {//重置点顶状态
            for (int a = 0; a < list.size(); a++) {
                list.get(a).setIspraise(false);
                list.get(a).setIsstep(false);
            }
        }

        /**
         * Keeps the reference, not a copy; callers call notifyDataSetChanged afterwards for the
         * change to show.
         */
        public void bindData(List<PostInfoModel> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * The row id is simply the position.
         */
        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Final so the click listeners created with a new row can update that same row's
            // views.
            final ContentItemHolder viewHolder;
            // Listeners are attached only when a row view is first created and stay with it when
            // it is reused, so each one reads the current position from a tag set on every bind
            // below, not from the captured position.
            if (view == null) {
                viewHolder = new ContentItemHolder();
                view = LayoutInflater.from(context).inflate(
                        R.layout.content_list_item, parent, false);

                viewHolder.ll_content_item = (LinearLayout) view.findViewById(R.id.ll_content_item);
                viewHolder.ll_user_info = (LinearLayout) view.findViewById(R.id.ll_user_info);
                viewHolder.riv_head = (RoundImageView) view.findViewById(R.id.riv_head);
                viewHolder.tv_nick = (TextView) view.findViewById(R.id.tv_nick);
                viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                viewHolder.tv_details = (TextView) view.findViewById(R.id.tv_details);
                viewHolder.tv_details.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int sitem = (Integer) v.getTag(R.id.tag_first);
                        DetailActivity.open(getActivity(), list.get(sitem));
                    }
                });
                viewHolder.fl_pic = (FrameLayout) view.findViewById(R.id.fl_pic);
                viewHolder.giv_pic = (GifImageView) view.findViewById(R.id.giv_pic);
                viewHolder.giv_pic.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picture tag has the form "position_pid", and the part before the
                        // underscore is the row index. Rows without a picture get an empty tag,
                        // but their picture frame is hidden.
                        int position = Integer.parseInt(v.getTag().toString().split("_")[0]);
                        // GIFs toggle in place: a running one is reset, stopped and moved to frame
                        // 1 with the GIF icon shown; a stopped one starts and the icon hides.
                        // Other pictures open the detail page.
                        if (list.get(position).getPictype().equals("gif")) {
                            ImageView iv = (ImageView) v;
                            // Until the GIF has been decoded the drawable is still the placeholder
                            // bitmap, so the tap does nothing.
                            if (iv.getDrawable() instanceof GifDrawable) {
                                if (((GifDrawable) iv.getDrawable()).isRunning()) {
                                    ((GifDrawable) iv.getDrawable()).reset();
                                    ((GifDrawable) iv.getDrawable()).stop();
                                    ((GifDrawable) iv.getDrawable()).seekTo(1);
                                    viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
                                } else {
                                    ((GifDrawable) iv.getDrawable()).start();
                                    viewHolder.iv_gif_icon.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            DetailActivity.open(getActivity(), list.get(position));
                        }
                    }
                });
                viewHolder.iv_loading_circle = (ImageView) view.findViewById(R.id.iv_loading_circle);
                viewHolder.iv_gif_icon = (ImageView) view.findViewById(R.id.iv_gif_icon);
                viewHolder.fl_comment_popup = (FrameLayout) view.findViewById(R.id.fl_comment_popup);

                //操作部分
                viewHolder.ll_praise = (LinearLayout) view.findViewById(R.id.ll_praise);
                viewHolder.iv_praise_icon = (ImageView) view.findViewById(R.id.iv_praise_icon);
                viewHolder.tv_praise_plus_one = (TextView) view.findViewById(R.id.tv_praise_plus_one);
                viewHolder.tv_praise_count = (TextView) view.findViewById(R.id.tv_praise_count);
                // Vote flags stored per user and pid by PostCollectFlagManager: 2 means liked, 3
                // disliked, -1 no vote yet.
                viewHolder.ll_praise.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Util.uid is the logged-in user, separate from the uid whose posts are
                        // listed; empty means not logged in.
                        if (Util.uid.equals("")) {//没登录
                            LoginActivity.open(getActivity());
                        } else {
                            int sitem = (Integer) v.getTag(R.id.tag_first);
                            int flag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(Util.uid, list.get(sitem).getPid());
                            String info = "您已经踩过！";
                            if (flag == 2) {
                                info = "您已经顶过！";
                            }
                            // Any stored vote, like or dislike, blocks a second one; the toast
                            // names which was cast.
                            if (flag != -1) {//至少点过了
                                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                            } else {//尚未点过
                                // Offline votes are refused before anything is saved, so nothing
                                // is stored locally without the server call.
                                if (!util.isNetworkConnected(getActivity())) {
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources()
                                                    .getString(R.string.net_disabled),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Steps: save the vote flag, save the new count in the local post
                                // table, update icon, label and model, play the +1 animation, then
                                // send the vote to the server. Example: praisecount 41 becomes 42
                                // in the table, the label and the model. Setting the model flag
                                // lets later binds skip the database lookup.
                                CollectFlagModel model = new CollectFlagModel();
                                model.setFlag(2);
                                model.setPcid(list.get(sitem).getPid());
                                model.setUid(Util.uid);
                                PostCollectFlagManager.getInstance(
                                        getActivity())
                                        .savePostCollectFlag(
                                                model);//本地保存
                                PostInfoManager.getInstance(
                                        getActivity())
                                        .updatePostInfo_PraiseStep(
                                                list.get(
                                                        sitem)
                                                        .getPid(), 2,
                                                (list.get(sitem)
                                                        .getPraisecount() + 1));//本地保存
                                viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
                                int a = list.get(sitem).getPraisecount() + 1;
                                viewHolder.tv_praise_count.setText(a + "");
                                list.get(sitem).setPraisecount(a);
                                list.get(sitem).setFlag(2);

                                viewHolder.tv_praise_count.setTextColor(Color.rgb(208, 107, 17));
                                viewHolder.tv_praise_plus_one.setText("+1");
                                viewHolder.tv_praise_plus_one.startAnimation(anim_plus_one);

                                // After 1000 ms the +1 label is replaced with a tab character.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.tv_praise_plus_one.setText("\t");
                                    }
                                }, 1000);

                                // A JSONException from the server call is only printed; the local
                                // vote stays saved.
                                try {
                                    util.postCollectTask(list.get(sitem).getPid(), getActivity(), 2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Records a "ding" analytics event with the application context.
                                MobclickAgent.onEvent(getActivity().getApplicationContext(), "ding");
                            }
                        }
                    }
                });
                viewHolder.ll_step = (LinearLayout) view.findViewById(R.id.ll_step);
                viewHolder.iv_step_icon = (ImageView) view.findViewById(R.id.iv_step_icon);
                viewHolder.tv_step_plus_one = (TextView) view.findViewById(R.id.tv_step_plus_one);
                viewHolder.tv_step_count = (TextView) view.findViewById(R.id.tv_step_count);
                // Same as the like listener, using flag 3, stepcount, the bury icons and the "cai"
                // event.
                viewHolder.ll_step.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Util.uid.equals("")) {//没登录
                            LoginActivity.open(getActivity());
                        } else {
                            int sitem = (Integer) v.getTag(R.id.tag_first);
                            int flag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(Util.uid, list.get(sitem).getPid());
                            String info = "您已经踩过！";
                            if (flag == 2) {
                                info = "您已经顶过！";
                            }
                            if (flag != -1) {//至少点过了
                                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                            } else {//尚未点过
                                if (!util.isNetworkConnected(getActivity())) {
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources()
                                                    .getString(R.string.net_disabled),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                CollectFlagModel model = new CollectFlagModel();
                                model.setFlag(3);
                                model.setPcid(list.get(sitem).getPid());
                                model.setUid(Util.uid);
                                PostCollectFlagManager.getInstance(
                                        getActivity())
                                        .savePostCollectFlag(
                                                model);//本地保存
                                PostInfoManager.getInstance(
                                        getActivity())
                                        .updatePostInfo_PraiseStep(
                                                list.get(
                                                        sitem)
                                                        .getPid(), 3,
                                                (list.get(sitem)
                                                        .getStepcount() + 1));//本地保存
                                viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
                                int a = list.get(sitem).getStepcount() + 1;
                                viewHolder.tv_step_count.setText(a + "");
                                list.get(sitem).setStepcount(a);
                                list.get(sitem).setFlag(3);

                                viewHolder.tv_step_count.setTextColor(Color.rgb(208, 107, 17));
                                viewHolder.tv_step_plus_one.setText("+1");
                                viewHolder.tv_step_plus_one.startAnimation(anim_plus_one);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.tv_step_plus_one.setText("\t");
                                    }
                                }, 1000);

                                try {
                                    util.postCollectTask(list.get(sitem).getPid(), getActivity(), 3);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                MobclickAgent.onEvent(getActivity().getApplicationContext(), "cai");
                            }
                        }
                    }
                });
                viewHolder.ll_comment = (LinearLayout) view.findViewById(R.id.ll_comment);
                viewHolder.tv_comment_count = (TextView) view.findViewById(R.id.tv_comment_count);
                viewHolder.ll_comment.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the detail page for the tapped post.
                        int sitem = (Integer) v.getTag(R.id.tag_first);
                        DetailActivity.open(getActivity(), list.get(sitem));
                    }
                });
                viewHolder.ibtn_share = (ImageButton) view.findViewById(R.id.ibtn_share);
                // Sharing needs a login and a network; the popup gets the tapped post and is
                // anchored on the activity's ll_user_center view.
                viewHolder.ibtn_share.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Util.uid.equals("")) {
                            LoginActivity.open(getActivity());
                        } else {
                            if (!util.isNetworkConnected(getActivity())) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            int sitem = (Integer) v.getTag(R.id.tag_first);
                            shareWindow.setInfoModel(list.get(sitem));
                            util.showPopupWindow(getActivity(), shareWindow, getActivity().findViewById(R.id.ll_user_center));
                        }
                    }
                });
                // Stores the holder on the row so reused views skip the lookups and listener setup
                // above.
                view.setTag(viewHolder);
            } else {
                viewHolder = (ContentItemHolder) view.getTag();
            }

            // Only the first row gets a top margin of body_margin; other rows are set back to 0
            // because views are reused.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.ll_content_item.getLayoutParams();
            if (position == 0) {
                params.topMargin = body_margin;
            } else {
                params.topMargin = 0;
            }
            viewHolder.ll_content_item.setLayoutParams(params);

            // One downloader per fragment, created on the first bind and given mHandler.
            if (mDownloader == null) {
                mDownloader = new ImageDownloader();
                mDownloader.setHandler(mHandler);
            }

            if (defaultHead == null) {
                defaultHead = FileUtils.readBitmapByResource(context, R.drawable.ic_head_unknown);//先放默认图片
            }
            // The head shows the placeholder first; the view is then tagged with the head picture
            // address, and the download callback looks views up by tag.
            viewHolder.riv_head.setImageBitmap(defaultHead);
            viewHolder.riv_head.setTag(list.get(position).getUpic());
            mDownloader.imageDownload(list.get(position).getUpic(), viewHolder.riv_head, null,
                    "/WonderShare/userpic/", getActivity(), new OnImageDownload() {
                        @Override
                        public void onDownloadSucc(Bitmap bitmap, String storePath, String contentTag, byte[] data) {
                            // Looks the view up by the tag it is given instead of using the
                            // captured holder; if no view in the list carries that tag any more,
                            // nothing is set.
                            RoundImageView iv = (RoundImageView) pullListView.findViewWithTag(contentTag);
                            if (iv != null && bitmap != null) {
                                iv.setImageBitmap(bitmap);
                            }
                        }
                    });
            viewHolder.tv_nick.setText(list.get(position).getUnickname());

            // Time is always shown, so a hidden time view is made visible again.
            if (viewHolder.tv_time.getVisibility() == View.GONE) {
                viewHolder.tv_time.setVisibility(View.VISIBLE);
            }
            viewHolder.tv_time.setText(Utils.mills2SimpleTime(list.get(position).getPtime()));

            viewHolder.tv_details.setTag(R.id.tag_first, position);
            String details = list.get(position).getPdetails();
            // ptitle must be numeric text, or parseInt throws. Text shows only when it is
            // non-empty and this number is at least Util.STARTID.
            int flagWithext = Integer.parseInt(list.get(position).getPtitle());
            if (details.equals("") || flagWithext < Util.STARTID) {
                viewHolder.tv_details.setVisibility(View.GONE);
            } else {
                viewHolder.tv_details.setMaxWidth(content_max_width);
                viewHolder.tv_details.setText(details);
                viewHolder.tv_details.setVisibility(View.VISIBLE);
                // A height below 0 means not measured yet: the text is measured once with
                // unspecified specs, and its height plus content_margin is cached on the model.
                if (list.get(position).getPdetails_height() < 0) {
                    viewHolder.tv_details.measure(View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                            .makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED));
                    int h = viewHolder.tv_details.getMeasuredHeight();
                    list.get(position).setPdetails_height(h + content_margin);
                }
            }

            // Picture state is reset on every bind because views are reused; the frame stays
            // hidden and the tags empty unless this post has a picture.
            viewHolder.fl_pic.setVisibility(View.GONE);
            viewHolder.giv_pic.setTag("");
            viewHolder.iv_loading_circle.setTag("");
            // The literal text "null" counts as no picture, like an empty address.
            if (!list.get(position).getPic().equals("null") && !list.get(position).getPic().equals("")) {
                viewHolder.fl_pic.setVisibility(View.VISIBLE);

                if (defaultPic == null) {
                    defaultPic = FileUtils.readBitmapByResource(context, R.drawable.bg_default_gray);//先放默认图片
                }
                viewHolder.giv_pic.setImageBitmap(defaultPic);
                // Tag "position_pid" lets the click and download callbacks recover the row index;
                // row 3 with pid 120 gets "3_120".
                viewHolder.giv_pic.setTag(position + "_" + list.get(position).getPid());
                // loadingVisibility 0 shows the circle; the value is changed through mHandler case
                // 12.
                if (list.get(position).getLoadingVisibility() == 0) {
                    viewHolder.iv_loading_circle.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_loading_circle.setVisibility(View.GONE);
                }
                // The position stored here is passed as text to imageDownload below, the same form
                // that mHandler case 12 parses back into a list index.
                viewHolder.iv_loading_circle.setTag(position);

                if (list.get(position).getPictype().equals("gif")) {
                    viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_gif_icon.setVisibility(View.GONE);
                }
                // Stops any fade left running from the post previously shown in this reused view.
                viewHolder.giv_pic.clearAnimation();
                mDownloader.imageDownload(list.get(position).getPic(), viewHolder.giv_pic,
                        viewHolder.iv_loading_circle.getTag().toString(), "/WonderShare/postpic/",
                        getActivity(), new OnImageDownload() {
                            @Override
                            public void onDownloadSucc(Bitmap bitmap, String storePath, String contentTag, byte[] bytes) {
                                GifImageView iv = (GifImageView) pullListView.findViewWithTag(contentTag);
                                // contentTag is expected in "position_pid" form; its index selects
                                // the post checked for GIF type.
                                int sitem = Integer.parseInt(contentTag.split("_")[0]);
                                //gif图片用GifDrawable显示，停在第一帧
                                if (list.get(sitem).getPictype().equals("gif") && list.get(sitem).getPic() != null) {
                                    if (iv != null) {
                                        try {
                                            if (bytes != null)
                                                iv.setImageDrawable(new GifDrawable(bytes));
                                            else
                                                iv.setImageDrawable(new GifDrawable(storePath));
                                            ((GifDrawable) iv.getDrawable()).stop();
                                            ((GifDrawable) iv.getDrawable()).seekTo(1);
                                            iv.startAnimation(alpha_in_anim);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // Other pictures show the decoded bitmap and fade in.
                                    if (iv != null && bitmap != null) {
                                        iv.setImageBitmap(bitmap);
                                        iv.startAnimation(alpha_in_anim);
                                    }
                                }
                            }
                        });
                // Sizes the picture view from the post's picwidth and picheight.
                util.setWidgetHeight(list.get(position).getPicwidth(),
                        list.get(position).getPicheight(), viewHolder.giv_pic, getActivity());
            }

            //设置commentPopupUtils中InfoModel要显示的区域
            if (list.get(position).getComment_height() <= 0) {
                // Computed once per post: cached text height (0 if unmeasured), plus picture
                // height and top margin when a picture is shown, plus head height. Example: 120 +
                // 400 + 10 + 80 = 610. The width stored with it is content_max_width.
                int h = list.get(position).getPdetails_height();
                if (h < 0) {
                    h = 0;
                }
                if (viewHolder.fl_pic.getVisibility() == View.VISIBLE) {
                    FrameLayout.LayoutParams lp_giv_pic = (FrameLayout.LayoutParams) viewHolder.giv_pic.getLayoutParams();
                    h = h + lp_giv_pic.height + lp_giv_pic.topMargin;
                }
                int lp_riv_head_height = viewHolder.riv_head.getLayoutParams().height;
                h = h + lp_riv_head_height;
                list.get(position).setComment_height(h);
                list.get(position).setComment_width(content_max_width);
            }
            // Hidden on every bind; shown below only for the row at the top of the area.
            viewHolder.fl_comment_popup.setVisibility(View.GONE);
            List<?> comments = list.get(position).getCommentModelList();
            // A null comment list shows 0 and empties the popup frame.
            if (comments != null) {
                viewHolder.tv_comment_count.setText("" + comments.size());
                // Only once scrolling has settled. The first visible row shows its popup if its
                // top lies between 0 and a third of the area height, or if it is the last row; the
                // row just before it shows one if its top is above 0 but its bottom reaches two
                // thirds of the area. With area height 900, a top of 250 qualifies (at most 300),
                // as does top -100 with bottom 650 (at least 600).
                if (stoppedScroll) {
                    int top = view.getTop();
                    int bottom = view.getBottom();
                    if (position == firstVisibleIndex) {
                        if ((top >= 0 && top <= commentPopupUtils.getAreaHeight() / 3) || (position == list.size() - 1)) {
                            //item被顶到上面位置
                            viewHolder.fl_comment_popup.setVisibility(View.VISIBLE);
                            commentPopupUtils.showPopup(viewHolder.fl_comment_popup, list.get(position), top, bottom);
                        }
                    } else if (position == firstVisibleIndex - 1) {
                        if (top < 0 && bottom >= commentPopupUtils.getAreaHeight() * 2 / 3) {
                            //item被推到底部位置
                            viewHolder.fl_comment_popup.setVisibility(View.VISIBLE);
                            commentPopupUtils.showPopup(viewHolder.fl_comment_popup, list.get(position), top, bottom);
                        }
                    }
                }
            } else {
                viewHolder.tv_comment_count.setText("0");
                viewHolder.fl_comment_popup.removeAllViews();
            }

            // Position tags and grey normal icons and counts are set on every bind because views
            // are reused; a stored vote then recolors one pair below.
            viewHolder.ll_praise.setTag(R.id.tag_first, position);
            viewHolder.tv_praise_count.setText("" + list.get(position).getPraisecount());
            viewHolder.tv_praise_count.setTextColor(Color.rgb(186, 186, 186));
            viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_normal);
            viewHolder.ll_step.setTag(R.id.tag_first, position);
            viewHolder.tv_step_count.setText("" + list.get(position).getStepcount());
            viewHolder.tv_step_count.setTextColor(Color.rgb(186, 186, 186));
            viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_normal);

            // Flag 0 means not looked up yet; for a logged-in user it is read from the database
            // once and cached on the model, so later binds skip the query. Logged-out users keep 0
            // and see no vote.
            int flag = list.get(position).getFlag();
            if (flag == 0 && !Util.uid.equals("")) {
                flag = PostCollectFlagManager.getInstance(getActivity()).getPostCollectFlag(Util.uid, list.get(position).getPid());
                list.get(position).setFlag(flag);
            }
            if (flag == 2) {
                viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
                viewHolder.tv_praise_count.setTextColor(Color.rgb(208, 107, 17));
            } else if (flag == 3) {
                viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
                viewHolder.tv_step_count.setTextColor(Color.rgb(208, 107, 17));
            }

            // Position tags read by the comment and share listeners.
            viewHolder.ll_comment.setTag(R.id.tag_first, position);
            viewHolder.ibtn_share.setTag(R.id.tag_first, position);
            return view;
        }
    }

    /**
     * Updates the area height used by getView's popup checks, only when it changes.
     */
    public void setCommentHeight(int height){
        if(commentPopupUtils.getAreaHeight() != height){
            commentPopupUtils.setAreaHeight(height);
        }
    }

    /**
     * Index from the latest scroll message, 0 before any arrives.
     */
    @Override
    public int getFirstVisibleIndex(){
        return firstVisibleIndex;
    }
}
