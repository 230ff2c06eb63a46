/*
 * Shows a user's arenas in a pull-to-refresh list. Pages of countpage items are requested through
 * TaskCore with request number 48, and onFinish_Task handles each reply. onCreateView wires the
 * views and issues the first load. A header pull reloads from the start, and a footer pull asks
 * for the next page using the last loaded aid as the cursor; the shared action field then tells
 * bindDatas whether to replace or append. The loading, no-data and network-error views are
 * switched in getActivitiesData and onFinish_Task. MyAdapter draws each arena with its picture,
 * remaining time and either a two-player PK panel or a participant grid run by MyChildAdapter,
 * which colours bars from the colors array.
 */
package com.example.wondershare.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.activity.ArenaDetailActivity;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
import com.example.wondershare.model.ArenaItemHolder;
import com.example.wondershare.model.ArenaPrivatePKHolder;
import com.example.wondershare.model.AttendActivityInfoModel;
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
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.RoundrectView;
import com.example.wondershare.view.TouchInterceptGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function : 用户中心-擂台
 */
public class UserCenterArenaFragment extends UserCenterBaseFragment implements TaskListener {
    /**
     * Tappable network-error panel; its first child is the ImageView that onFinish_Task sets to
     * the error picture, and a tap retries the full load once the network is back.
     */
    private RelativeLayout rlNetStatus;
    /**
     * Shown with the empty-list message only when a reply that is not code 500 leaves
     * activityInfoList empty.
     */
    private TextView tvNoData;
    private ImageView ivLoading;                    // 等待服务器返回时的等待动画
    private AnimationDrawable anim_page_loading;    // 加载动画
    private PullListView pullListView;
    private MyAdapter adapter;
    /**
     * Server time taken from the last successful reply (aq.getObj()); MyAdapter measures each
     * arena's remaining time against it, and it stays empty until the first such reply.
     */
    private String currentTime = "";
    /**
     * Whose arenas are requested; read from the "uid" argument in onCreateView and replaced by
     * refreshData.
     */
    private String uid = "";
    /**
     * Sent as getcount in every request, both the initial load and pulls.
     */
    private int countpage = 15;                        //最大获取条数
    /**
     * Set by the pull listener and refreshData before a request and read by bindDatas when the
     * reply arrives, so it must describe the request that is in flight.
     */
    private int action = 1;                            //请求数据的操作 0：刷新 1：加载更多
    /**
     * Ten bar colours filled by initColors; MyChildAdapter picks one per participant by position.
     */
    private int[] colors;                            // 颜色
    /**
     * Passed to every TaskCore request made here.
     */
    private SharedPreferences spOtherInfo;
    /**
     * The list the adapter shows after bindDatas. It is created in onCreateView before any load
     * and emptied at the start of getActivitiesData. The pull and result handlers check its size
     * to choose between empty-state views and toasts.
     */
    private List<ActivityInfoModel> activityInfoList;   // 擂台信息
    /**
     * Shared image loader; arena pictures, PK heads and participant heads all load through it.
     */
    private ImageDownloader mDownloader;

    /**
     * Function : 绑定数据
     *
     * @param activityInfoList 擂台信息
     */
    private void bindDatas(List<ActivityInfoModel> activityInfoList) {
        // A header pull or refreshData sets action to 0, so the new page replaces the old list
        // outright.
        if (action == 0){                 // 如果是刷新
            this.activityInfoList = activityInfoList;

        } else if (action == 1){       // 如果是上拉加载
            // A footer pull asks for items after the last aid, so the new page is combined with
            // the existing list by Utils.appendListData.
            this.activityInfoList = Utils.getInstance().appendListData(this.activityInfoList, activityInfoList, action);
        }
        // The adapter is handed this same list reference, not its own copy, so it reads whatever
        // activityInfoList holds at the next notify.
        adapter.bindData(this.activityInfoList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Function : 获取擂台列表数据
     */
    private void getActivitiesData() {
        // Clears the data and hides every state view first, so that only the loading animation or
        // the network panel is visible while the first page is fetched.
        activityInfoList.clear();
        tvNoData.setVisibility(View.GONE);
        ivLoading.setVisibility(View.GONE);
        rlNetStatus.setVisibility(View.GONE);
        pullListView.setVisibility(View.GONE);

        if (Utils.getInstance().isNetworkConnected(getActivity())) {
            // Request item: task number 48, the user, an empty aid (no cursor, unlike a footer
            // pull) and the page size.
            JSONArray data = new JSONArray();
            try {
                JSONObject obj = new JSONObject();
                obj.put("ino", 48);
                obj.put("uid", uid);
                obj.put("aid", "");
                obj.put("getcount", countpage);
                data.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The array is empty only if building the object threw; in that case no request is
            // sent and every state view stays hidden.
            if (data.length() > 0) {
                String json = data.toString();
                // The body is wrapped as json={"data":[...]}, and this fragment is passed as the
                // TaskListener whose onFinish_Task handles the outcome.
                TaskCore.getInstance(getActivity()).golfTask(UserCenterArenaFragment.this, "json={\"data\":"
                        + json + "}", spOtherInfo, "1", true);
                // The animation is started only on this path and not for pulls; onFinish_Task
                // stops it if it is still visible.
                ivLoading.setVisibility(View.VISIBLE);
                anim_page_loading.start();
            }
        } else {
            // Offline: only the network panel is shown, and tapping it retries through the
            // listener set in setListeners.
            rlNetStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Function : 初始化颜色
     */
    private void initColors() {
        // Index 0 to 9; MyChildAdapter uses position % 10, so the first participant gets colors[0]
        // and the eleventh wraps back to it.
        colors = new int[10];
        colors[9] = Color.rgb(255, 0, 0);
        colors[8] = Color.rgb(255, 165, 0);
        colors[7] = Color.rgb(153, 204, 0);
        colors[6] = Color.rgb(0, 204, 153);
        colors[5] = Color.rgb(0, 127, 255);
        colors[4] = Color.rgb(92, 167, 168);
        colors[3] = Color.rgb(175, 215, 237);
        colors[2] = Color.rgb(255, 66, 93);
        colors[1] = Color.rgb(0, 0, 255);
        colors[0] = Color.rgb(139, 0, 255);
    }

    /**
     * Function : 初始化控件
     *
     * @param view view
     */
    private void initViews(View view) {
        rlNetStatus = (RelativeLayout) view.findViewById(R.id.rl_net_status);
        tvNoData = (TextView) view.findViewById(R.id.tv_no_data);
        ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
        // The cast requires the iv_loading background in the layout to be an AnimationDrawable;
        // otherwise it throws ClassCastException.
        anim_page_loading = (AnimationDrawable) ivLoading.getBackground();
        pullListView = (PullListView) view.findViewById(R.id.user_listView);
        pullListView.setHeaderVisible(false);
        // The adapter starts with its own empty list, so it can be attached before any data
        // arrives.
        adapter = new MyAdapter(getActivity());
        pullListView.setAdapter(adapter);
    }

    /**
     * Function : 设置事件
     */
    private void setListeners() {
        rlNetStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries only when the network is back; otherwise the tap does nothing and the
                // panel stays.
                if (Utils.getInstance().isNetworkConnected(getActivity()))
                    getActivitiesData();
            }
        });

        pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean isHeaderRefresh) {
                // With nothing loaded and no network, the pull ends at once without a toast. With
                // data loaded, the offline case falls through to the toast further down.
                if (activityInfoList.size() == 0) {
                    if (!Utils.getInstance().isNetworkConnected(getActivity())){
                        pullListView.onRefreshComplete();
                        return;
                    }
                }
                String aid = "";
                // A header pull restarts from the first page with no cursor.
                if (isHeaderRefresh) {
                    action = 0;
                    aid = "";
                } else {
                    // A footer pull sends the last loaded arena's aid as the cursor; for example,
                    // with 15 items loaded it sends item 14's aid. With an empty list it falls
                    // back to no cursor.
                    action = 1;
                    if (activityInfoList.size() == 0){
                        aid = "";
                    }else {
                        aid = activityInfoList.get(activityInfoList.size() - 1)
                                .getAid();
                    }
                }
                JSONArray data = null;
                try {
                    data = new JSONArray();
                    JSONObject obj = new JSONObject();
                    obj.put("ino", 48);
                    obj.put("uid", uid);
                    obj.put("aid", aid);
                    obj.put("getcount", countpage);
                    data.put(obj);
                    // The network is checked again here because the early exit above covers only
                    // the empty-list case.
                    if (Utils.getInstance().isNetworkConnected(getActivity())) {
                        String json = data.toString();
                        TaskCore.getInstance(getActivity()).golfTask(UserCenterArenaFragment.this, "json={\"data\":"
                                + json + "}", spOtherInfo, "1", true);
                    } else {
                        // The pull must be ended here, since no reply will reach onFinish_Task.
                        pullListView.onRefreshComplete();
                        Toast.makeText(getActivity(), getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gives the list's first visible row for the UserCenterBaseFragment contract; usable only
     * after onCreateView has created pullListView.
     */
    @Override
    public int getFirstVisibleIndex() {
        return pullListView.getFirstVisiblePosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_center_content, container, false);
        // Requires a "uid" argument; getArguments() must not return null here.
        uid = getArguments().getString("uid");
        mDownloader = new ImageDownloader();
        mDownloader.setCompressPic(true);
        spOtherInfo = Utils.getInstance().getSharedPreferences(getActivity());
        // Created before initViews, setListeners and getActivitiesData, because getActivitiesData
        // clears it and the pull listener reads its size.
        activityInfoList = new ArrayList<ActivityInfoModel>();
        initColors();
        initViews(view);
        setListeners();
        // The first load runs with action still at its initial 1, so its reply goes through the
        // append branch of bindDatas.
        getActivitiesData();
        return view;
    }

    @Override
    public void onFinish_Task(BasicAnalytic ba) {
        // A reply can arrive after the fragment has left its activity. getActivity() is then null
        // and all UI work is skipped, including onRefreshComplete.
        if (getActivity() != null) {
            // Only a successful task-48 reply is parsed; other tasks or codes just update the
            // state views below.
            if (ba.getTaskNO() == 48 && ba.getC() == 200) {
                Analytic_Query aq = (Analytic_Query) ba;
                // Stored before binding, so the rows redrawn by notifyDataSetChanged measure
                // remaining time against this reply's server time.
                currentTime = aq.getObj().toString();
                List<ActivityInfoModel> list = aq.getList();

                // An empty page keeps the current list and only shows a toast, for example on a
                // footer pull past the last arena.
                if (list.size() <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                } else {
                    bindDatas(list);
                }
            }
            // The list is made visible for any reply, and the empty-state branches below may hide
            // it again.
            if (pullListView.getVisibility() == View.GONE) {
                pullListView.setVisibility(View.VISIBLE);
            }
            if (ivLoading.getVisibility() == View.VISIBLE) {
                anim_page_loading.stop();
                ivLoading.setVisibility(View.GONE);
            }
            // Code 500 is treated as a network failure; every other code, including 200 and 205,
            // goes to the empty-or-data branch.
            if (ba.getC() != 500) {
                // Nothing loaded: the no-data text replaces the list.
                if (activityInfoList == null || activityInfoList.size() == 0) {
                    tvNoData.setVisibility(View.VISIBLE);
                    tvNoData.setText("目前没有任何擂台");
                    if (pullListView.getVisibility() == View.VISIBLE) {
                        pullListView.setVisibility(View.GONE);
                    }
                } else if (ba.getC() == 205) {
                    // With data already shown, code 205 only produces a no-more-data toast.
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                }
            } else {
                // On failure with nothing loaded, the network panel replaces the list and shows
                // the error image in its first child. With data loaded, only a toast appears and
                // the list stays.
                if (activityInfoList == null || activityInfoList.size() == 0) {
                    ImageView ivNetStatus = (ImageView) rlNetStatus.getChildAt(0);
                    ivNetStatus.setImageResource(R.drawable.net_connect_error);
                    if (pullListView.getVisibility() == View.VISIBLE) {
                        pullListView.setVisibility(View.GONE);
                    }
                    if (rlNetStatus.getVisibility() == View.GONE) {
                        rlNetStatus.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
                }
            }
            // Ends the pull indicator for header and footer pulls alike, whatever the outcome.
            pullListView.onRefreshComplete();
        }
    }

    @Override
    public void refreshData(String... params) {
        // Reloads only when a uid is already set. params[0] then becomes the new uid, and action 0
        // makes bindDatas replace the list. params must hold at least one element.
        if (!uid.equals("")) {
            uid = params[0];
            action = 0;
            getActivitiesData();
        }
    }

    /**
     * Class : 参赛用户视图缓存
     */
    private class ChildHolder {
        /**
         * Views of one arena_user_item, stored as the cell tag so recycled cells skip
         * findViewById.
         */
        private ImageView iv_arena_crown;
        private RoundImageView riv_arena_head;
        private RoundrectView rv_arena_progress;
        private TextView tv_arena_percent;
    }

    /**
     * Class : 参赛用户适配器
     */
    private class MyChildAdapter extends BaseAdapter {
        private Context context;
        /**
         * The arena's participant list as passed in by MyAdapter, not a copy.
         */
        private List<AttendActivityInfoModel> list;
        private Bitmap defaultHead = null;          // 默认参赛用户头像

        /**
         * Function : 获取胜利用户的位置
         *
         * @return 胜利用户的位置，没有则为 -1
         */
        private int getWonPosition() {
            // Returns the index of the first participant with iswon == 1, e.g. 2 for flags
            // [0,0,1,1], or -1 when nobody has won; getView calls it for every cell.
            int wonPosition = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getIswon() == 1) {
                    wonPosition = i;
                    break;
                }
            }
            return wonPosition;
        }

        /**
         * MyAdapter creates a new instance each time it binds a row with a participant grid, so
         * the default head bitmap is read each time as well.
         */
        public MyChildAdapter(Context context, List<AttendActivityInfoModel> list) {
            this.context = context;
            this.list = list;

            defaultHead = FileUtils.readBitmapByResource(context, R.drawable.ic_head_unknown);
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
            ChildHolder holder = null;
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.arena_user_item, null);
                holder.iv_arena_crown = (ImageView) convertView.findViewById(R.id.arena_user_crown);
                holder.tv_arena_percent = (TextView) convertView.findViewById(R.id.arena_user_percent);
                holder.rv_arena_progress = (RoundrectView) convertView.findViewById(R.id.arena_user_progress);
                holder.riv_arena_head = (RoundImageView) convertView.findViewById(R.id.arena_user_head);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            // Strips a trailing ".0" for display: ".0" becomes "0" and "12.0" becomes "12", while
            // a value such as "12.5" is shown as given.
            String percent = list.get(position).getPercentage();
            if (percent.equals(".0")) {
                percent = "0";
            } else if (percent.endsWith(".0")) {
                percent = percent.replace(".0", "");
            }
            holder.tv_arena_percent.setText(percent + "%");

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.rv_arena_progress.getLayoutParams();
            // Bar height is the raw percentage times 3/4 in dp, so "40.0" gives 30 dp and 100%
            // gives 75 dp. A non-numeric percentage makes parseFloat throw.
            params.height = ScreenUtils.dip2px(context, Float.parseFloat(list.get(position).getPercentage()) * 3 / 4);
            holder.rv_arena_progress.setLayoutParams(params);
            // colors has 10 entries, repeated for more participants.
            holder.rv_arena_progress.setSolidColor(colors[position % colors.length]);
            // The default head is set before the download, so a recycled cell does not keep the
            // previous participant's picture.
            holder.riv_arena_head.setImageBitmap(defaultHead);
            // When the download finishes, the callback looks the cell up in pullListView by this
            // uid tag, so a cell reused for another uid in the meantime is not overwritten.
            holder.riv_arena_head.setTag(list.get(position).getUid());
            mDownloader.imageDownload(list.get(position).getUpic(), holder.riv_arena_head, null,
                    "/WonderShare/userpic/", getActivity(), new OnImageDownload() {
                        @Override
                        public void onDownloadSucc(Bitmap b, String path, String tag,
                                                   byte[] bmpByte) {
                            RoundImageView imageView = (RoundImageView) pullListView
                                    .findViewWithTag(tag);
                            if (imageView != null && b != null) {
                                imageView.setImageBitmap(b);
                            }
                        }
                    });
            // When someone has won, the winner shows the crown and the others use INVISIBLE, which
            // keeps the crown's space. With no winner the crown is GONE and takes no space.
            if (getWonPosition() != -1) {
                if (list.get(position).getIswon() == 1) {
                    holder.iv_arena_crown.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_arena_crown.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.iv_arena_crown.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Class : 适配器
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;
        /**
         * Starts empty so getCount is 0 until bindData supplies the fragment's list.
         */
        private List<ActivityInfoModel> list = new ArrayList<ActivityInfoModel>();
        private Bitmap defaultPic = null;           // 默认图片
        private Bitmap pkUnknownHead = null;        // pk头像
        private Bitmap expiredPic = null;            // 结束标志
        private Bitmap ongoingPic = null;            // 进行中图片
        private int body_margin = 0;                // 页面边距
        /**
         * Pixel width available to an arena picture, computed once in the constructor and used by
         * setViewHeight.
         */
        private int width = 0;

        /**
         * Fills the two-player panel and requires a non-empty list. The first participant is
         * always drawn. The second side is cleared first and filled only when a second participant
         * exists, so a recycled row never shows another arena's opponent.
         */
        private void setPrivatePk(ArenaPrivatePKHolder holder, List<AttendActivityInfoModel> list) {
            // 用户1
            if (list.get(0).getIswon() == 1) {
                holder.iv_private_crown1.setVisibility(View.VISIBLE);
            } else {
                holder.iv_private_crown1.setVisibility(View.INVISIBLE);
            }
            holder.riv_private_user1.setImageBitmap(pkUnknownHead);
            holder.riv_private_user1.setTag(list.get(0).getUid());
            mDownloader.imageDownload(list.get(0).getUpic(), holder.riv_private_user1, null,
                    "/WonderShare/postpic/", getActivity(), new OnImageDownload() {
                        @Override
                        public void onDownloadSucc(Bitmap b, String path, String tag,
                                                   byte[] bmpByte) {
                            ImageView imageView = (ImageView) pullListView
                                    .findViewWithTag(tag);
                            if (imageView != null && b != null) {
                                imageView.setImageBitmap(b);
                            }
                        }
                    });
            holder.tv_private_nick1.setText(list.get(0).getUnickname());
            // Bar width in dp equals the percentage, e.g. "60.0" gives 60 dp.
            holder.rv_private_user1_progress.getLayoutParams().width = ScreenUtils.dip2px(context, Float.parseFloat(list.get(0).getPercentage()));

            // 重置用户2
            holder.iv_private_crown2.setVisibility(View.INVISIBLE);
            holder.riv_private_user2.setImageBitmap(pkUnknownHead);
            holder.tv_private_nick2.setText("");
            holder.rv_private_user2_progress.getLayoutParams().width = 0;

            // Only a second participant can show a crown here; no else is needed because that
            // crown was reset to INVISIBLE above.
            if (list.size() >= 2) {
                // 用户2
                if (list.get(1).getIswon() == 1) {
                    holder.iv_private_crown2.setVisibility(View.VISIBLE);
                }
                holder.riv_private_user2.setTag(list.get(1).getUid());
                mDownloader.imageDownload(list.get(1).getUpic(), holder.riv_private_user2, null,
                        "/WonderShare/postpic/", getActivity(), new OnImageDownload() {
                            @Override
                            public void onDownloadSucc(Bitmap b, String path, String tag,
                                                       byte[] bmpByte) {
                                ImageView imageView = (ImageView) pullListView
                                        .findViewWithTag(tag);
                                if (imageView != null && b != null) {
                                    imageView.setImageBitmap(b);
                                }
                            }
                        });
                holder.tv_private_nick2.setText(list.get(1).getUnickname());
                holder.rv_private_user2_progress.getLayoutParams().width = ScreenUtils.dip2px(context, Float.parseFloat(list.get(1).getPercentage()));
            }
        }

        /**
         * Function : 设置视图高
         *
         * @param view            view
         * @param customizeWidth  图片宽
         * @param customizeHeight 图片高
         */
        private void setViewHeight(View view, int customizeWidth, int customizeHeight) {

            // Scales the picture's own size to the row width. For example, a width of 1000 px with
            // 510x318 gives a ratio of about 1.96 and a height of 623 px after truncation.
            float ratio = width / (float) customizeWidth;
            float height = customizeHeight * ratio;
            FrameLayout.LayoutParams params_arena_image = (FrameLayout.LayoutParams) view
                    .getLayoutParams();
            // The cast requires the view's parent to be a FrameLayout.
            params_arena_image.height = (int) height;
            view.setLayoutParams(params_arena_image);
        }

        public MyAdapter(Context context) {
            this.context = context;
            defaultPic = FileUtils.readBitmapByResource(context, R.drawable.bg_default_gray);
            pkUnknownHead = FileUtils.readBitmapByResource(context, R.drawable.ic_head_pk_unknown);  // 未知的PK头像
            expiredPic = FileUtils.readBitmapByResource(context, R.drawable.img_flag_finished); // 结束图片
            ongoingPic = FileUtils.readBitmapByResource(context, R.drawable.img_flag_pk); // PK进行中图片

            body_margin = (int) context.getResources().getDimension(R.dimen.body_margin);
            // Screen width minus both body margins and 1 dp; for example, a 1080 px screen with 30
            // px margins gives 1020 px less that 1 dp.
            width = (int) Utils.getInstance().getPhoneWidth(context) - 2 * body_margin - ScreenUtils.dip2px(context, 1);
        }

        /**
         * Keeps the caller's list reference; the caller calls notifyDataSetChanged afterwards.
         */
        public void bindData(List<ActivityInfoModel> list) {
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

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArenaItemHolder holder = null;
            if (convertView == null) {
                holder = new ArenaItemHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.arena_item, null);

                holder.fl_arena_item = (FrameLayout) convertView.findViewById(R.id.fl_arena_item);

                // The listener is attached once per inflated row. It reads the row position from
                // the R.id.tag_first tag at click time, so it stays correct after the row is
                // recycled.
                holder.fl_arena_item.getChildAt(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArenaDetailActivity.open(getActivity(), list.get((Integer) v.getTag(R.id.tag_first)).getAid());
                    }
                });

                // privatePk
                holder.privatePkHolder.rl_private_pk = (RelativeLayout) convertView.findViewById(R.id.arena_private_pk);
                holder.privatePkHolder.rv_private_user1_progress = (RoundrectView) convertView.findViewById(R.id.rv_arena_private_user1_progress);
                holder.privatePkHolder.iv_private_crown1 = (ImageView) convertView.findViewById(R.id.iv_arena_private_crown1);
                holder.privatePkHolder.riv_private_user1 = (RoundImageView) convertView.findViewById(R.id.riv_arena_private_user1);
                holder.privatePkHolder.tv_private_nick1 = (TextView) convertView.findViewById(R.id.tv_arena_private_nick1);
                holder.privatePkHolder.rv_private_user2_progress = (RoundrectView) convertView.findViewById(R.id.rv_arena_private_user2_progress);
                holder.privatePkHolder.iv_private_crown2 = (ImageView) convertView.findViewById(R.id.iv_arena_private_crown2);
                holder.privatePkHolder.riv_private_user2 = (RoundImageView) convertView.findViewById(R.id.riv_arena_private_user2);
                holder.privatePkHolder.tv_private_nick2 = (TextView) convertView.findViewById(R.id.tv_arena_private_nick2);

                holder.iv_arena_flag = (ImageView) convertView.findViewById(R.id.arena_flag);
                holder.tv_arena_title = (TextView) convertView.findViewById(R.id.arena_title);
                holder.iv_arena_image = (ImageView) convertView.findViewById(R.id.arena_image);
                holder.tv_arena_remain_time = (TextView) convertView.findViewById(R.id.arena_remain_time);
                holder.gv_arena_users = (TouchInterceptGridView) convertView.findViewById(R.id.arena_users);
                convertView.setTag(holder);
            } else {
                holder = (ArenaItemHolder) convertView.getTag();
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.fl_arena_item.getLayoutParams();

            // Only the first row gets a top margin; other rows reset it to 0, because a recycled
            // first row would otherwise keep it.
            if (position == 0) {
                params.topMargin = body_margin;
            } else {
                params.topMargin = 0;
            }
            holder.fl_arena_item.setLayoutParams(params);
            holder.fl_arena_item.getChildAt(1).setTag(R.id.tag_first, position);

            // Hidden by default so a recycled PK row does not keep the panel. It is shown only for
            // arenas with amaxnum 2 that already have a participant.
            holder.privatePkHolder.rl_private_pk.setVisibility(View.GONE);
            if (list.get(position).getAmaxnum() == 2) {
                List<AttendActivityInfoModel> attendActivityInfoList = list.get(position).getUserlist();
                if (attendActivityInfoList != null && attendActivityInfoList.size() > 0) {
                    holder.privatePkHolder.rl_private_pk.setVisibility(View.VISIBLE);
                    setPrivatePk(holder.privatePkHolder, attendActivityInfoList);
                }
            }

            holder.tv_arena_title.setText(list.get(position).getAdetails());
            // The default picture goes in first so a recycled row does not show the previous
            // arena's image, and the aid tag lets the download callback find this view.
            holder.iv_arena_image.setImageBitmap(defaultPic);
            holder.iv_arena_image.setTag(list.get(position).getAid());
            // Expects each arena to have at least one entry in getApiclist(); only the first
            // picture is shown and sized.
            mDownloader.imageDownload(list.get(position).getApiclist()
                            .get(0).getPic(), holder.iv_arena_image, null,
                    "/WonderShare/postpic/", getActivity(), new OnImageDownload() {
                        @Override
                        public void onDownloadSucc(Bitmap b, String path, String tag,
                                                   byte[] bmpByte) {
                            ImageView imageView = (ImageView) pullListView
                                    .findViewWithTag(tag);
                            if (imageView != null && b != null) {
                                imageView.setImageBitmap(b);
                            }
                        }
                    });
            int customizeWidth = list.get(position).getApiclist()
                    .get(0).getPicwidth();
            int customizeHeight = list.get(position).getApiclist()
                    .get(0).getPicheight();
            // 未给出图片尺寸时使用默认宽高
            customizeWidth = customizeWidth <= 0 ? 510
                    : customizeWidth;
            customizeHeight = customizeHeight <= 0 ? 318
                    : customizeHeight;
            setViewHeight(holder.iv_arena_image, customizeWidth, customizeHeight);

            // A negative difference between the stored server time and the arena's end time marks
            // the arena as finished: the flag switches to the finished picture and the countdown
            // is hidden.
            long tempDifference = Utils.calculateTimeDifference(currentTime,
                    list.get(position).getAendtime());
            if (tempDifference < 0) {
                holder.tv_arena_remain_time.setVisibility(View.GONE);
                holder.iv_arena_flag.setImageBitmap(expiredPic);

            } else {
                holder.tv_arena_remain_time.setVisibility(View.VISIBLE);
                holder.iv_arena_flag.setImageBitmap(ongoingPic);

                // The fields are read by position as days, hours and minutes. For example,
                // "0,00,25" gives 还剩25分钟 and "2,05,10" gives 还剩2天. If every field after a zero day
                // count is "00", the text is empty.
                String[] time = Utils.getTimeDifference(tempDifference).split(",");

                String remainText = "";
                if (time[0].equals("0")) {
                    for (int i = 1; i < time.length; i++) {
                        if (!time[i].equals("00")) {
                            String unit = "";
                            if (i == 1) {
                                unit = "小时";
                            } else if (i == 2) {
                                unit = "分钟";
                            }
                            remainText = "还剩" + time[i] + unit;
                            break;
                        }
                    }
                } else {
                    remainText = "还剩" + time[0] + "天";
                }
                holder.tv_arena_remain_time.setText(remainText);
            }

            List<AttendActivityInfoModel> attendActivityInfoList = list.get(position).getUserlist();
            // The participant grid appears only while the PK panel is hidden, so an arena never
            // shows both. Otherwise the grid's adapter is cleared, so a recycled row drops its old
            // participants.
            if (attendActivityInfoList != null && attendActivityInfoList.size() > 0 && holder.privatePkHolder.rl_private_pk.getVisibility() == View.GONE) {
                holder.gv_arena_users.setAdapter(new MyChildAdapter(context, attendActivityInfoList));
                holder.gv_arena_users.setVisibility(View.VISIBLE);
            } else {
                holder.gv_arena_users.setAdapter(null);
                holder.gv_arena_users.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
