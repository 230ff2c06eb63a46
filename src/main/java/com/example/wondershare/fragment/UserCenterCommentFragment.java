/*
 * Shows a paged list of the comments one user has made on activity entries, with each entry's
 * author, details and a picture grid. onCreateView reads the user from the arguments and starts
 * the first request through getUserVoteData. Pull gestures build the same request with a cursor.
 * onFinish_Task parses the reply and passes it to bindDatas, which either replaces or extends
 * userCommentModelList according to action, then feeds MyAdapter. Images load through
 * ImageDownloader, which reports per-picture loading changes to mHandler; the handler writes them
 * into the shared model list and redraws.
 */
package com.example.wondershare.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.example.wondershare.activity.ArenaCenterActivity;
import com.example.wondershare.activity.ImagesDetailActivity;
import com.example.wondershare.model.ActivityInfoModel;
import com.example.wondershare.model.ActivityPicModel;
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
import com.example.wondershare.view.layouts.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterCommentFragment extends UserCenterBaseFragment implements TaskListener {

    private SharedPreferences spOtherInfo;
    private Utils util;
    private PullListView pullListView;
    private RelativeLayout rlNetStatus;
    private AnimationDrawable animLoading;
    private ImageView ivLoading;
    private TextView tvNoData;
    /**
     * Set from the device clock on each successful reply and paired with systemTime. The
     * attend-row click passes both to Utils.getCurrentNetTime to get the current server-side time.
     */
    private String localTime = "";
    private String systemTime = "";

    private String uid = "";
    private String upic = "", unickname = "";

    /**
     * Page size sent as getcount in every request.
     */
    private int countpage = 15;
    /**
     * 0 replaces the list with the reply and 1 appends it. It starts at 1, so the first load
     * appends onto the list that getUserVoteData has just cleared.
     */
    private int action = 1;
    private MyAdapter adapter;
    private List<AttendActivityInfoModel> userCommentModelList;
    private ImageDownloader mDownloader;


    @Override
    public int getFirstVisibleIndex() {
        return pullListView.getFirstVisiblePosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must carry uid, upic and unickname. Without a Bundle the next line throws.
        View view = inflater.inflate(R.layout.user_center_content, null);
        Bundle bundle = getArguments();
        uid = bundle.getString("uid");
        upic = bundle.getString("upic");
        unickname = bundle.getString("unickname");

        userCommentModelList = new ArrayList<>();
        util = Utils.getInstance();
        spOtherInfo = util.getSharedPreferences(getActivity());
        mDownloader = new ImageDownloader();
        // The downloader posts picture loading-state messages to mHandler, which keeps the model's
        // loading flags in step.
        mDownloader.setHandler(mHandler);
        initViews(view);
        setListener();
        getUserVoteData();
        return view;
    }

    private void initViews(View view) {
        rlNetStatus = (RelativeLayout) view.findViewById(R.id.rl_net_status);
        pullListView = (PullListView) view.findViewById(R.id.user_listView);
        pullListView.setHeaderVisible(false);
        adapter = new MyAdapter(getActivity());
        pullListView.setAdapter(adapter);
        ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
        animLoading = (AnimationDrawable) ivLoading.getBackground();
        tvNoData = (TextView) view.findViewById(R.id.tv_no_data);
    }

    private void setListener() {
        rlNetStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The error panel acts as a retry button, but only while a network is available.
                if (util.isNetworkConnected(getActivity())) {
                    getUserVoteData();
                }
            }
        });
        pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {

            @Override
            public void onRefresh(boolean refreshAction) {
                // With nothing shown and no network there is nothing to page from, so the gesture
                // is simply closed.
                if ((userCommentModelList == null || userCommentModelList.size() == 0) && !util.isNetworkConnected(getActivity())) {
                    pullListView.onRefreshComplete();
                    return;
                }
                // An empty aavcid asks for the newest page. For load-more, the last item's aavcid
                // is sent as the cursor so the server returns the entries after it.
                String aavcId = "";
                if (refreshAction) {
                    action = 0;
                } else {
                    action = 1;
                    if (userCommentModelList != null && userCommentModelList.size() != 0) {
                        aavcId = userCommentModelList.get(
                                userCommentModelList.size() - 1).getAavcid();
                    }
                }
                try {
                    JSONArray jsonArr = new JSONArray();
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("ino", 50);
                    jsonObj.put("uid", uid);
                    jsonObj.put("aavcid", aavcId);
                    jsonObj.put("getcount", countpage);
                    if (util.isNetworkConnected(getActivity())) {

                        jsonArr.put(jsonObj);
                        String strPost = jsonArr.toString();
                        // The body is the form field json wrapping {"data":[...]}. For example,
                        // uid "7" on first load sends a one-element array with ino 50, uid "7",
                        // aavcid "" and getcount 15. The reply comes back through onFinish_Task.
                        TaskCore.getInstance(getActivity()).golfTask(UserCenterCommentFragment.this,
                                "json={\"data\":" + strPost + "}", spOtherInfo, "1", true);

                    } else {
                        pullListView.onRefreshComplete();
                        Toast.makeText(
                                getActivity(),
                                getActivity().getResources().getString(
                                        R.string.net_disabled),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void getUserVoteData() {
        // Clearing first means a failed load finds an empty list, and onFinish_Task then shows a
        // full-screen error or empty state instead of a toast.
        userCommentModelList.clear();

        if (!util.isNetworkConnected(getActivity())) {
            ivLoading.setVisibility(View.GONE);
            pullListView.setVisibility(View.GONE);
            rlNetStatus.setVisibility(View.VISIBLE);
            return;
        }
        JSONArray jsonArr = new JSONArray();
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ino", 50);
            jsonObj.put("uid", uid);
            jsonObj.put("aavcid", "");
            jsonObj.put("getcount", countpage);
            jsonArr.put(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The array is empty only if building the object threw, in which case no request is sent
        // and the loading views stay as they were.
        if (jsonArr.length() > 0) {
            String strPost = jsonArr.toString();
            tvNoData.setVisibility(View.GONE);
            rlNetStatus.setVisibility(View.GONE);
            pullListView.setVisibility(View.GONE);
            ivLoading.setVisibility(View.VISIBLE);
            animLoading.start();
            TaskCore.getInstance(getActivity()).golfTask(UserCenterCommentFragment.this,
                    "json={\"data\":" + strPost + "}", spOtherInfo, "1", true);

        }
    }

    @Override
    public void onFinish_Task(BasicAnalytic analytic) {
        // A reply can arrive after the fragment has left its activity. Returning here avoids
        // touching views and resources that need a context.
        if (getActivity() == null) {
            return;
        }
        if (ivLoading.getVisibility() == View.VISIBLE) {
            animLoading.stop();
            ivLoading.setVisibility(View.GONE);
        }
        // Only task 50 with code 200 is parsed. Other replies still fall through to the visibility
        // and message handling below.
        if (analytic.getTaskNO() == 50 && analytic.getC() == 200) {
            Analytic_Query data = (Analytic_Query) analytic;
            localTime = Utils.getCurrentTime();
            // The reply's object is kept as the server time that goes with localTime.
            systemTime = data.getObj().toString();
            List<AttendActivityInfoModel> list = data.getList();
            // An empty page binds nothing. If the list is also empty, the empty-text branch below
            // runs too, so both the toast and the text appear.
            if (list.size() <= 0) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
            } else {
                bindDatas(list);
            }
        }
        if (pullListView.getVisibility() == View.GONE) {
            pullListView.setVisibility(View.VISIBLE);
        }
        // Code 500 with nothing shown replaces the list with the error panel, switching its first
        // child to the connection-error image. With items already shown, only a toast appears, so
        // the existing list stays visible.
        if (analytic.getC() == 500) {
            if (userCommentModelList == null
                    || userCommentModelList.size() == 0) {
                ((ImageView) rlNetStatus.getChildAt(0))
                        .setImageResource(R.drawable.net_connect_error);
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
                                R.string.net_connect_error), Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (userCommentModelList == null
                || userCommentModelList.size() == 0) {
            // The empty-state text is a fixed literal, not a resource.
            tvNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("目前没有任何评论");
            if (pullListView.getVisibility() == View.VISIBLE) {
                pullListView.setVisibility(View.GONE);
            }
        } else if (analytic.getC() == 205) {
            Toast.makeText(
                    getActivity(),
                    getActivity().getResources().getString(
                            R.string.no_more_data), Toast.LENGTH_SHORT)
                    .show();
        }
        // Ends the pull animation for every reply that reached this point, whatever its code.
        pullListView.onRefreshComplete();
    }

    /**
     * In replace mode the reply list itself becomes userCommentModelList, and the adapter is given
     * that same reference. Later changes made by mHandler are therefore seen by both.
     */
    private void bindDatas(List<AttendActivityInfoModel> data) {
        if (action == 0) {
            userCommentModelList = data;
        } else {
            userCommentModelList = util
                    .appendListData(userCommentModelList, data, action);
        }
        adapter.bindData(userCommentModelList);
        adapter.notifyDataSetChanged();
        // Closing the pull state here as well as in onFinish_Task means both paths leave the list
        // idle.
        pullListView.onRefreshComplete();
    }


    /**
     * datas[0] must exist and holds the new user id. Setting action to 0 makes the reply replace
     * rather than extend the current list.
     */
    @Override
    public void refreshData(String... datas) {
        // When no uid was set at creation, this call does nothing.
        if (uid.equals("")) {
            return;
        }
        this.uid = datas[0];
        action = 0;
        getUserVoteData();
    }

    /**
     * Binds one row per comment. Views are inflated once and reused through ViewHolder, and each
     * bind resets every per-row value so recycled rows carry no stale state.
     */
    private class MyAdapter extends BaseAdapter {

        private List<AttendActivityInfoModel> list;
        private Context context;
        /**
         * Taken from R.dimen.body_margin. It is used for the first row's top margin and in the
         * image size.
         */
        private int body_margin = 0;

        private Bitmap defaultHead, defaultPic;

        private final int IMAGE_LINE_MAX_COUNT = 3;
        private int image_item_size = 0;
        private final int IMAGE_ITEM_MARGIN = 8;

        public MyAdapter(Context context) {
            this.context = context;
            this.list = new ArrayList<AttendActivityInfoModel>();
            defaultHead = FileUtils.readBitmapByResource(getActivity(), R.drawable.ic_head_unknown);
            defaultPic = FileUtils.readBitmapByResource(getActivity(), R.drawable.bg_default_gray);
            body_margin = (int) context.getResources().getDimension(R.dimen.body_margin);
            int image_margin = (int) context.getResources().getDimension(R.dimen.content_margin);
            // Three square cells fill a line after subtracting both body margins, one dip, four
            // content margins and two inner gaps. Example: width 1080 px, body 20, 1 dip = 3 px,
            // content 10 gives (1080-40-3-40-16)/3 = 327 px per cell.
            image_item_size = ((int) util.getPhoneWidth(getActivity()) - body_margin * 2 - ScreenUtils.dip2px(context, 1) - image_margin * (IMAGE_LINE_MAX_COUNT + 1) - IMAGE_ITEM_MARGIN * (IMAGE_LINE_MAX_COUNT - 1)) / IMAGE_LINE_MAX_COUNT;
        }

        /**
         * Runs once per inflated row. It lays out the FlowLayout's existing children as a
         * three-column grid and attaches the tap handler to each child's first view.
         */
        private void initPicItemSize(FlowLayout picList) {
            for (int i = 0; i < picList.getChildCount(); i++) {
                RelativeLayout rlItem = (RelativeLayout) picList.getChildAt(i);
                rlItem.getChildAt(0).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tags are written by loadUserPicList. The plain tag is
                        // "item,picture,pic", so index 1 gives the picture position to open within
                        // the row's image URL list.
                        if (v.getTag(R.id.tag_first) != null) {
                            ArrayList<String> images = (ArrayList<String>) v.getTag(R.id.tag_first);
                            String posInfo = v.getTag().toString();
                            String[] strInfo = posInfo.split(",");
                            int pos = Integer.parseInt(strInfo[1]);
                            ImagesDetailActivity.open(getActivity(), images, pos);
                        }
                    }
                });
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(image_item_size, image_item_size);
                // The first column has no left gap and the first line no top gap. For example,
                // child 4 gets left 8 (4 % 3 = 1) and top 8 (4 ≥ 3), while child 2 gets left 8 and
                // top 0.
                if (i % IMAGE_LINE_MAX_COUNT == 0) {
                    lp.leftMargin = 0;
                } else {
                    lp.leftMargin = IMAGE_ITEM_MARGIN;
                }

                if (i < IMAGE_LINE_MAX_COUNT) {
                    lp.topMargin = 0;
                } else {
                    lp.topMargin = IMAGE_ITEM_MARGIN;
                }
                rlItem.setLayoutParams(lp);
            }
        }

        /**
         * The number of pictures shown is capped by how many children the row's layout already
         * holds. Children beyond the item's picture count are hidden.
         */
        private void loadUserPicList(FlowLayout flPicList, int pos) {
            List<ActivityPicModel> picList = list.get(pos).getPicList();
            // A null or empty picture list hides the whole grid. The else branch must re-show it
            // because a recycled row may have hidden it.
            if (picList == null || picList.size() <= 0) {
                flPicList.setVisibility(View.GONE);
                return;
            } else {
                flPicList.setVisibility(View.VISIBLE);
            }

            ArrayList<String> images = new ArrayList<String>();
            for (ActivityPicModel item : picList) {
                images.add(item.getPic());
            }
            for (int i = 0; i < flPicList.getChildCount(); i++) {
                RelativeLayout rlItem = (RelativeLayout) flPicList.getChildAt(i);
                if (i >= picList.size()) {
                    rlItem.setVisibility(View.GONE);
                    continue;
                } else {
                    rlItem.setVisibility(View.VISIBLE);
                }

                ImageView imgView = (ImageView) rlItem.getChildAt(0);
                // The placeholder is set before the download so a recycled cell never shows
                // another item's picture while loading.
                imgView.setImageBitmap(defaultPic);
                imgView.setTag(pos + "," + i + ",pic");
                // Every cell of the row shares the same URL list, which the click handler hands to
                // ImagesDetailActivity.
                imgView.setTag(R.id.tag_first, images);
                ImageView ivLoading = (ImageView) rlItem.getChildAt(1);
                // This tag is also the key passed to the downloader. Its fourth part is the item's
                // attend id, which mHandler compares before applying a loading-state change.
                ivLoading.setTag(pos + "," + i + ",loading," + list.get(pos).getAttendid());
                AnimationDrawable animLoading = (AnimationDrawable) ivLoading.getBackground();
                // The loading flag lives in the model rather than the view, so a row rebuilt after
                // scrolling restores the spinner state of each picture.
                if (list.get(pos).getPicList().get(i).getLoadingVisibility() == View.VISIBLE) {
                    ivLoading.setVisibility(View.VISIBLE);
                    animLoading.start();
                } else {
                    animLoading.stop();
                    ivLoading.setVisibility(View.GONE);
                }
                mDownloader.imageDownload(images.get(i), imgView,
                        ivLoading.getTag().toString(),
                        "/WonderShare/activitypic/", getActivity(), new OnImageDownload() {

                            @Override
                            public void onDownloadSucc(Bitmap bitmap, String url, String tag, byte[] data) {
                                // The result is matched by tag within the list. When no view
                                // carries the tag any more, or the bitmap is null, the callback
                                // does nothing.
                                ImageView imgView = (ImageView) pullListView.findViewWithTag(tag);
                                if (imgView == null || bitmap == null) {
                                    return;
                                }
                                imgView.setImageBitmap(bitmap);
                            }
                        });
            }
        }

        /**
         * Only swaps the reference. Callers must call notifyDataSetChanged afterwards, as
         * bindDatas and mHandler do.
         */
        public void bindData(List<AttendActivityInfoModel> list) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.user_center_comment_item, null);
                viewHolder.ll_user_item = (LinearLayout) convertView.findViewById(R.id.ll_user_item);
                viewHolder.riv_head = (RoundImageView) convertView.findViewById(R.id.user_head);
                viewHolder.tv_nick = (TextView) convertView.findViewById(R.id.user_nick);
                // All rows belong to one user, so the nickname is fixed and set only when a row is
                // first inflated.
                viewHolder.tv_nick.setText(unickname);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.user_time);
                viewHolder.tv_flag = (TextView) convertView.findViewById(R.id.user_flag);
                viewHolder.tv_content = (TextView) convertView.findViewById(R.id.user_content);

                viewHolder.ll_attend_layout = (LinearLayout) convertView.findViewById(R.id.user_attend_layout);
                // One listener per inflated row. It finds the current item through the position
                // tag written on each bind, so it stays correct after recycling.
                viewHolder.ll_attend_layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses the time pair saved by onFinish_Task. Before any successful reply
                        // both strings are empty.
                        String curTime = Utils.getCurrentNetTime(localTime, systemTime);
                        AttendActivityInfoModel attendActivityInfoModel = list.get((Integer) v.getTag());
                        ActivityInfoModel data = attendActivityInfoModel.getActivityInfoModel();
                        boolean isShowDetails = false;
                        ArenaCenterActivity.open(getActivity(), isShowDetails, curTime, data, attendActivityInfoModel);
                    }
                });
                viewHolder.user_attend_head = (RoundImageView) convertView.findViewById(R.id.user_attend_head);
                viewHolder.user_attend_nick = (TextView) convertView.findViewById(R.id.user_attend_nick);
                viewHolder.user_attend_details = (LinearLayout) convertView.findViewById(R.id.user_attend_details);
                viewHolder.flow_user_attend_piclist = (FlowLayout) convertView.findViewById(R.id.user_attend_flow_piclist);
                initPicItemSize(viewHolder.flow_user_attend_piclist);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) viewHolder.ll_user_item.getLayoutParams();
            // Only the first row gets the top body margin. Other positions must reset it to 0, or
            // a recycled first row would keep the gap.
            if (position == 0) {
                llParams.topMargin = body_margin;
            } else {
                llParams.topMargin = 0;
            }
            viewHolder.ll_user_item.setLayoutParams(llParams);
            viewHolder.riv_head.setImageBitmap(defaultHead);
            // The tag is upic for every row, so findViewWithTag in the callback returns the first
            // matching head in the list.
            viewHolder.riv_head.setTag(upic);
            mDownloader.imageDownload(upic, viewHolder.riv_head,
                    null,
                    "/WonderShare/userpic/",
                    getActivity(), new OnImageDownload() {

                        @Override
                        public void onDownloadSucc(Bitmap bitmap, String url, String tag, byte[] data) {

                            RoundImageView imgview = (RoundImageView) pullListView
                                    .findViewWithTag(tag);
                            if (imgview == null || bitmap == null) {
                                return;
                            }
                            imgview.setImageBitmap(bitmap);

                        }
                    });
            // The flag text is a fixed literal, the same for every row.
            viewHolder.tv_flag.setText("已评论");
            viewHolder.tv_time.setText(Utils.mills2SimpleTime(list.get(position).getAavctime()));
            viewHolder.tv_content.setText(list.get(position).getAavccontent());
            viewHolder.ll_attend_layout.setTag(position);
            viewHolder.user_attend_head.setImageBitmap(defaultHead);
            // The aavcid tag identifies this row's author image for the download callback.
            viewHolder.user_attend_head.setTag(list.get(position).getAavcid());
            mDownloader.imageDownload(list.get(position).getUpic(),
                    viewHolder.user_attend_head, null,
                    "/WonderShare/userpic/", getActivity(),
                    new OnImageDownload() {

                        @Override
                        public void onDownloadSucc(Bitmap bitmap, String url,
                                                   String tag, byte[] data) {
                            RoundImageView imgview = (RoundImageView) pullListView
                                    .findViewWithTag(tag);
                            if (imgview == null || bitmap == null) {
                                return;
                            }
                            imgview.setImageBitmap(bitmap);
                        }
                    });
            viewHolder.user_attend_nick.setText(list.get(position).getUnickname());
            String details = list.get(position).getAttenddetails();
            // getAttenddetails must not return null. An empty string hides the details block, and
            // otherwise the text goes into the block's second child.
            if (details.equals("")) {
                viewHolder.user_attend_details.setVisibility(View.GONE);
            } else {
                viewHolder.user_attend_details.setVisibility(View.VISIBLE);
                ((TextView) viewHolder.user_attend_details.getChildAt(1)).setText(details);
            }
            loadUserPicList(viewHolder.flow_user_attend_piclist, position);
            return convertView;
        }

    }

    /**
     * Runs on the thread that created the fragment. It receives the loading-state updates that
     * mDownloader sends while pictures load.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                // loading state of a picture changed; obj is "itemIndex,picIndex"
                case 12:
                    // The string must have at least four comma-separated parts. Part 0 is the item
                    // index, part 1 the picture index and part 3 the attend id, matching the
                    // loading tags built in loadUserPicList.
                    String posInfo = msg.obj.toString();
                    String[] strInfo = posInfo.split(",");
                    int parentIndex = Integer.parseInt(strInfo[0]);
                    int childIndex = Integer.parseInt(strInfo[1]);
                    // Drops messages whose row no longer exists or now holds a different item, as
                    // happens after a refresh replaces or shortens the list.
                    if (parentIndex >= userCommentModelList.size() || !strInfo[3].equals(userCommentModelList.get(parentIndex).getAttendid())) {
                        break;
                    }
                    // arg1 is the new visibility value. getView reads it back to start or stop the
                    // spinner.
                    userCommentModelList.get(parentIndex).getPicList().get(childIndex).setLoadingVisibility(msg.arg1);
                    adapter.bindData(userCommentModelList);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Caches the row's child views at inflate time so getView avoids repeated findViewById calls
     * on recycled rows.
     */
    private class ViewHolder {
        private LinearLayout ll_user_item, user_attend_details;
        private RoundImageView riv_head, user_attend_head;
        private TextView tv_nick, tv_time, tv_flag, tv_content, user_attend_nick;
        private LinearLayout ll_attend_layout;
        private FlowLayout flow_user_attend_piclist;
    }

}
