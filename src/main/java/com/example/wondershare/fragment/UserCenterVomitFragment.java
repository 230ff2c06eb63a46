/*
 * Shows one user's comments in a pull-to-refresh list, loading them from the server as task number
 * 34 through TaskCore and receiving each reply in onFinish_Task. onCreateView reads the uid,
 * builds the views and sends the first request; pulling down or up sends further requests from the
 * refresh listener. The action field is shared between the request code and bindDatas: 0 makes the
 * reply replace the list, and any other value hands it to Utils.appendListData. onFinish_Task then
 * switches between the list, the network-error panel and the no-data text.
 */
package com.example.wondershare.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.activity.DetailActivity;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.UserCommentModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterVomitFragment extends UserCenterBaseFragment implements TaskListener {
    private PullListView pullListView;
    private MyAdapter adapter;
    /**
     * Starts empty; refreshData does nothing while it is still empty.
     */
    private String uid = "";
    /**
     * The adapter holds this same reference after bindDatas, so replacing it here must be followed
     * by adapter.bindData.
     */
    private List<UserCommentModel> userCommentModelList;
    private Utils util;
    private SharedPreferences spOtherInfo;
    private RelativeLayout rlNetStatus;
    private ImageView ivLoading;
    private AnimationDrawable animLoading;
    private TextView tvNoData;
    /**
     * Page size, sent to the server as getcount.
     */
    private int countpage = 15;
    /**
     * 0 means the next reply replaces the list and 1 means it is appended. It starts at 1, so the
     * first load appends to the list that getUserVomitData has just cleared.
     */
    private int action = 1;
    /**
     * Sent only in the requests built by the refresh listener; the initial request carries no
     * ptype.
     */
    private int ptype = 2;

    @Override
    public int getFirstVisibleIndex() {
        // Valid only after onCreateView has run, since pullListView is null before that.
        return pullListView.getFirstVisiblePosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_center_content, null);
        // Expects arguments holding a "uid" string; getArguments() must not be null here.
        uid = getArguments().getString("uid");
        userCommentModelList = new ArrayList<>();
        util = Utils.getInstance();
        spOtherInfo = util.getSharedPreferences(getActivity());
        // initViews must run first, because both the listener setup and the first request use the
        // views it looks up.
        initViews(view);
        setListener();
        getUserVomitData();
        return view;
    }

    private void initViews(View view) {
        rlNetStatus = (RelativeLayout) view.findViewById(R.id.rl_net_status);
        pullListView = (PullListView) view.findViewById(R.id.user_listView);
        pullListView.setHeaderVisible(false);
        adapter = new MyAdapter(getActivity());
        pullListView.setAdapter(adapter);
        ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
        // The loading image's background must be an AnimationDrawable, or this cast throws.
        animLoading = (AnimationDrawable) ivLoading.getBackground();
        tvNoData = (TextView) view.findViewById(R.id.tv_no_data);
    }

    private void setListener() {
        //网络内容为空的时候，响应其点击事件 重新连接网络
        rlNetStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries only when connected; offline taps are ignored and the error panel stays.
                if (util.isNetworkConnected(getActivity())) {
                    getUserVomitData();
                }
            }
        });

        pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // && binds tighter than ||, so this proceeds when rows are already shown or the
                // device is online. With no rows and no network, it just stops the refresh
                // spinner.
                if (userCommentModelList != null && userCommentModelList.size() != 0 || util.isNetworkConnected(getActivity())) {
                    String comid = "";
                    // Pulling down asks for the newest page with an empty comid. Pulling up sends
                    // the last row's comid as a cursor: with 15 rows shown, row 14's comid goes
                    // out with getcount 15.
                    if (isPullDown) {
                        action = 0;
                    } else {
                        action = 1;
                        if (userCommentModelList != null && userCommentModelList.size() != 0) {
                            comid = userCommentModelList.get(userCommentModelList.size() - 1).getComid();
                        }
                    }
                    JSONObject obj;
                    try {
                        JSONArray array = new JSONArray();
                        obj = new JSONObject();
                        // ino 34 is the task number that onFinish_Task checks for before binding a
                        // reply.
                        obj.put("ino", 34);
                        obj.put("ptype", ptype);
                        obj.put("ptid", "");
                        obj.put("action", action);
                        obj.put("comid", comid);
                        obj.put("uid", uid);
                        obj.put("getcount", countpage);
                        // Reaching here offline is possible when rows exist, so the connection is
                        // checked again before sending.
                        if (util.isNetworkConnected(getActivity())) {
                            array.put(obj);
                            String jsonValue = array.toString();
                            // The body has the form json={"data":[{...}]}, and the reply arrives
                            // in onFinish_Task.
                            TaskCore.getInstance(getActivity()).golfTask(UserCenterVomitFragment.this, "json={\"data\":" + jsonValue + "}", spOtherInfo, "1", true);
                        } else {
                            pullListView.onRefreshComplete();
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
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

    //向服务器 请求用户评论信息
    private void getUserVomitData() {
        // The list is emptied before the network check, so it is left empty even when offline.
        userCommentModelList.clear();
        if (Utils.getInstance().isNetworkConnected(getActivity())) {
            JSONArray array = new JSONArray();
            JSONObject obj;
            try {
                obj = new JSONObject();
                obj.put("ino", 34);
                obj.put("comid", "");
                obj.put("getcount", countpage);
                obj.put("uid", uid);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The array is empty only if a JSONException stopped the put; then nothing is sent and
            // the views are left as they are.
            if (array.length() > 0) {
                String jsonValue = array.toString();
                // Everything else is hidden and the animation runs until onFinish_Task stops it.
                tvNoData.setVisibility(View.GONE);
                rlNetStatus.setVisibility(View.GONE);
                pullListView.setVisibility(View.GONE);
                ivLoading.setVisibility(View.VISIBLE);
                animLoading.start();
                TaskCore.getInstance(getActivity()).golfTask(UserCenterVomitFragment.this, "json={\"data\":" + jsonValue + "}", spOtherInfo, "1", true);
            }
        } else {
            // Offline: the network panel is shown, and its click listener retries the request.
            ivLoading.setVisibility(View.GONE);
            pullListView.setVisibility(View.GONE);
            rlNetStatus.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 绑定数据
     */
    private void bindDatas(List<UserCommentModel> data) {
        // A pull-down reply replaces the list by reference; any other action goes through
        // Utils.appendListData.
        if (action == 0) {
            userCommentModelList = data;
        } else {
            userCommentModelList = Utils.getInstance().appendListData(userCommentModelList, data, action);
        }
        adapter.bindData(userCommentModelList);
        adapter.notifyDataSetChanged();
        // Stops the pull spinner; onFinish_Task stops it again later, after choosing which views
        // to show.
        pullListView.onRefreshComplete();
    }

    @Override
    public void onFinish_Task(BasicAnalytic basicAnalytic) {
        // A null activity means the fragment is detached, and the reply is then dropped entirely.
        if (getActivity() != null) {
            if (ivLoading.getVisibility() == View.VISIBLE) {
                animLoading.stop();
                ivLoading.setVisibility(View.GONE);
            }
            //向服务器请求用户评论，返回成功时，如果列表为空，则提示没有更多数据
            if (basicAnalytic.getTaskNO() == 34 && basicAnalytic.getC() == 200) {
                Analytic_Query query = (Analytic_Query) basicAnalytic;
                // The raw list is passed on to bindDatas unchecked, as UserCommentModel items.
                List list = query.getList();

                if (list.size() <= 0) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                } else {

                    bindDatas(list);
                }

            }
            // The list is made visible after any reply; the branches below hide it again when
            // there is nothing to show.
            if (pullListView.getVisibility() == View.GONE) {
                pullListView.setVisibility(View.VISIBLE);
            }


            //如果数据为空 提示信息是网络不给力还是当前没有数据
            if (basicAnalytic.getC() == 500) {
                if (userCommentModelList != null && userCommentModelList.size() != 0) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
                } else {
                    // Relies on the first child of the status panel being an ImageView.
                    ImageView imageView = (ImageView) rlNetStatus.getChildAt(0);
                    imageView.setImageResource(R.drawable.net_connect_error);
                    if (pullListView.getVisibility() == View.VISIBLE) {
                        pullListView.setVisibility(View.GONE);
                    }
                    if (rlNetStatus.getVisibility() == View.GONE) {
                        rlNetStatus.setVisibility(View.VISIBLE);
                    }
                }
            } else {

                // For any other code, existing rows stay, and 205 adds a no-more-data toast; with
                // no rows, the no-data text replaces the list.
                if (userCommentModelList != null && userCommentModelList.size() != 0) {
                    if (basicAnalytic.getC() == 205) {//没有更多数据
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                    tvNoData.setText("目前没有任何吐槽");
                    if (pullListView.getVisibility() == View.VISIBLE) {
                        pullListView.setVisibility(View.GONE);
                    }
                }
            }
            // Runs for every reply so the pull indicator never stays spinning.
            pullListView.onRefreshComplete();
        }
    }

    @Override
    public void refreshData(String... data) {
        // data must hold at least one element. Setting action to 0 makes the reply replace the
        // list instead of appending to it.
        if (!uid.equals("")) {
            uid = data[0];
            action = 0;
            getUserVomitData();
        }
    }

    /**
     * Renders comments from its own list reference, which starts empty so getCount is 0 until
     * bindData is called.
     */
    private class MyAdapter extends BaseAdapter {
        private Context context;
        private List<UserCommentModel> list;
        private ImageDownloader mDownloader;
        private int body_margin = 0;
        private Bitmap defaultHead;

        public MyAdapter(Context context) {
            this.context = context;
            this.list = new ArrayList<>();
            // The pixel value is applied as a top margin to the first row only.
            body_margin = (int) context.getResources().getDimension(R.dimen.body_margin);
        }

        public void bindData(List<UserCommentModel> list) {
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
            // Row ids are simply positions, so they change when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A holder and its click listener are created only when a row is inflated; recycled
            // rows reuse both.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.user_center_vomit_item, null);
                viewHolder.ll_comment_item = (LinearLayout) convertView.findViewById(R.id.ll_user_comment_item);
                viewHolder.riv_comment_head = (RoundImageView) convertView.findViewById(R.id.user_comment_head);
                viewHolder.tv_comment_nick = (TextView) convertView.findViewById(R.id.user_comment_nick);
                viewHolder.tv_comment_time = (TextView) convertView.findViewById(R.id.user_comment_time);
                viewHolder.tv_comment_content = (TextView) convertView.findViewById(R.id.user_comment_content);

                viewHolder.ll_post_layout = (LinearLayout) convertView.findViewById(R.id.user_comment_post_layout);
                viewHolder.ll_post_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the row's current position from the tag set on each bind, so a
                        // recycled row opens its current post, looked up in whatever list the
                        // adapter holds at click time.
                        DetailActivity.open(getActivity(), list.get((Integer) v.getTag(R.id.tag_first)).getPostInfoModel());
                    }
                });
                viewHolder.tv_comment_post = (TextView) convertView.findViewById(R.id.user_comment_post);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.ll_comment_item.getLayoutParams();
            // The margin is reset to 0 for the other positions because a recycled row may still
            // carry the first row's margin.
            if (position == 0) {
                params.topMargin = body_margin;
            } else {
                params.topMargin = 0;
            }
            viewHolder.ll_comment_item.setLayoutParams(params);

            // The downloader and default head bitmap are created lazily on the first getView and
            // then shared by all rows.
            if (mDownloader == null) {
                mDownloader = new ImageDownloader();
            }
            if (defaultHead == null) {
                defaultHead = FileUtils.readBitmapByResource(getActivity(), R.drawable.ic_head_unknown);
            }
            // The default head is set first so that a recycled row does not briefly show the
            // previous row's avatar.
            viewHolder.riv_comment_head.setImageBitmap(defaultHead);
            viewHolder.riv_comment_head.setTag(list.get(position).getComid());
            mDownloader.imageDownload(list.get(position).getUpic(), viewHolder.riv_comment_head, null, "/WonderShare/userpic/", getActivity(), new OnImageDownload() {
                @Override
                public void onDownloadSucc(Bitmap bitmap, String storePath, String tag, byte[] bytes) {
                    // findViewWithTag returns null once no row in the list carries the tag, and
                    // the bitmap is then dropped.
                    RoundImageView roundImageView = (RoundImageView) pullListView.findViewWithTag(tag);
                    if (roundImageView != null && bitmap != null) {
                        roundImageView.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.tv_comment_nick.setText(list.get(position).getUnickname());
            viewHolder.tv_comment_time.setText(Utils.mills2SimpleTime(list.get(position).getCtime()));
            viewHolder.tv_comment_content.setText(list.get(position).getCcontent());

            PostInfoModel postInfoModel = list.get(position).getPostInfoModel();
            // A post type of 0 hides the first child of the post layout; any other type shows it
            // again on recycled rows.
            if (postInfoModel.getPtype() == 0) {
                viewHolder.ll_post_layout.getChildAt(0).setVisibility(View.GONE);
            } else {
                viewHolder.ll_post_layout.getChildAt(0).setVisibility(View.VISIBLE);
            }
            viewHolder.ll_post_layout.setTag(R.id.tag_first, position);
            viewHolder.tv_comment_post.setText(postInfoModel.getPdetails());

            return convertView;
        }

    }

    /**
     * Caches each row's view lookups so that getView calls findViewById only when a row is
     * inflated.
     */
    private class ViewHolder {
        private LinearLayout ll_comment_item;
        private RoundImageView riv_comment_head;
        private TextView tv_comment_nick;
        private TextView tv_comment_time;
        private TextView tv_comment_content;

        private LinearLayout ll_post_layout;
        private TextView tv_comment_post;
    }

}
