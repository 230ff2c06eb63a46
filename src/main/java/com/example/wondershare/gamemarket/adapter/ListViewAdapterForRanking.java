/*
 * Adapts a ranked list of App entries to ListView rows with a rank number. bindData appends
 * entries, and getView reuses or inflates a row and fills it in order: initState resets the button
 * to "下载", setApkInfo fills rank, text and icon, then setDownloadButtonState may relabel the
 * button from installed package names and the state stored through DbService. Icons come from the
 * memory cache, then a file under "WonderShare/gameimage", then an ImageTask that writes back to
 * both. The constructor binds BreakDownloadService, the list redraws once it connects so listeners
 * get the service, and unbindService releases it.
 */
package com.example.wondershare.gamemarket.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.bitmapUtils.BitmapTools;
import com.example.wondershare.gamemarket.cache.BitmapCacheUtil;
import com.example.wondershare.gamemarket.commonInfos.TestImeis;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.entity.TelephoneInfo;
import com.example.wondershare.gamemarket.getpackages.GetPakageNames;
import com.example.wondershare.gamemarket.listener.DownloadButtonListener;
import com.example.wondershare.gamemarket.sdcard.SDcardTools;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Adapter for Ranking ListView
 */
public class ListViewAdapterForRanking extends BaseAdapter {
    /**
     * Used to inflate rows, bind and unbind the service, read icon files and build click
     * listeners, and it is held strongly for the adapter's lifetime.
     */
    private Context context;
    /**
     * Only assigned by updateData, which uses it to reload installed package names.
     */
    private GetPakageNames getPakageNames;
    // all app infos.
    private List<App> list;
    // all the local apps' package
    private List<String> pakageNames;
    // to log all the ImageTasks to cancel
    private ConcurrentHashMap<String, AsyncTask> taskLogger;
    // to transmit thses infos to Service
    private DbService dbService;
    /**
     * Null until onServiceConnected runs. Listeners built for rows drawn earlier hold null until
     * the redraw on connection replaces them.
     */
    private BreakDownloadService downloadService;
    // current page's Location;
    private String location;
    /**
     * True from onServiceConnected until onServiceDisconnected, and unbindService only unbinds
     * while it is true.
     */
    private boolean serviceBind = false;

    /**
     * The item list starts empty, so getCount is 0 until bindData adds entries.
     */
    public ListViewAdapterForRanking(Context context, DbService dbService,
                                     List<String> pakageNames, List<String> finalList, String location) {
        this.context = context;
        this.dbService = dbService;
        this.pakageNames = pakageNames;
        this.location = location;
        this.list = new ArrayList<App>();
        this.taskLogger = new ConcurrentHashMap<String, AsyncTask>();
        Intent intent = new Intent(context, BreakDownloadService.class);
        // conn, a field initializer, is already set here. The connection arrives later, and
        // BIND_AUTO_CREATE starts the service if needed.
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            serviceBind = false;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds when the service hands back a
            // BreakDownloadService.LocalBinder.
            BreakDownloadService.LocalBinder binder = (BreakDownloadService.LocalBinder) service;
            downloadService = binder.getService();
            serviceBind = true;
            // update the data when be notified
            notifyDataSetChanged();
        }
    };

    /**
     * 初始化当前item的下载状态 为"下载"
     */
    private void initState(int position, ViewHolder viewHolder) {
        // Reset first because later steps only relabel in some cases, so without it a recycled row
        // could keep another app's "打开" or "取消".
        viewHolder.iv_state.setImageResource(R.drawable.btn_download);
        viewHolder.tv_state.setText("下载");
        // for test rank
        if (!TextUtils.isEmpty(TelephoneInfo.getImei()) && Arrays.asList(TestImeis.testImeis).contains(TelephoneInfo.getImei())) {
            // Shown only when the device IMEI is non-empty and listed in TestImeis.testImeis, and
            // each field is written only when the app's value is non-empty.
            viewHolder.ll_test.setVisibility(View.VISIBLE);
            App appinfo = list.get(position);
            if (!TextUtils.isEmpty(appinfo.getSource_from())) {
                viewHolder.tv_source_from.setText(appinfo.getSource_from());
            }
            if (!TextUtils.isEmpty(appinfo.getDeadline())) {
                viewHolder.tv_deadline.setText(appinfo.getDeadline());
            }
            if (!TextUtils.isEmpty(appinfo.getMoshi())) {
                viewHolder.tv_moshi.setText(appinfo.getMoshi());
            }
            if (!TextUtils.isEmpty(appinfo.getRate())) {
                viewHolder.tv_rate.setText(appinfo.getRate());
            }
        }
    }

    /**
     * Fills rank, name, download count and size, then resolves the icon from the first source that
     * has it.
     */
    private void setApkInfo(int position, ViewHolder viewHolder) {
        App app = list.get(position);
        // The rank is the zero-based position plus one, so the first entry shows "1" and position
        // 9 shows "10".
        viewHolder.tv_mask.setText((position + 1) + "");
        viewHolder.tv_name.setText(app.getName());
        viewHolder.tv_count.setText(app.getDownload());
        viewHolder.tv_size.setText(app.getSize());
        final String pictureUrl = app.getIcon();
        // 适配好图片
        viewHolder.niv_icon.setImageResource(R.drawable.img_before_small);
        // The placeholder set just above covers the recycled row until a bitmap is found. The
        // cache key is the icon URL, the same key ImageTask stores under.
        Bitmap apkIcon = BitmapCacheUtil.getInstance().getBitmapFromMemoryCache(pictureUrl);
        if (apkIcon != null) {
            viewHolder.niv_icon.setImageBitmap(apkIcon);
        } else {
            // get from internal or external map
            apkIcon = BitmapTools.getBitmapFromFile(context, SDcardTools.getInstance().getImageName(pictureUrl),
                    "WonderShare/gameimage");
            // The file name comes from SDcardTools.getImageName(url), which ImageTask also uses
            // when saving, so fetched icons are found here on later binds.
            if (apkIcon != null) {
                viewHolder.niv_icon.setImageBitmap(apkIcon);
            } else {
                // Reached only when both caches miss, and icons here are decoded to 100x100. The
                // captured position lets the task skip drawing if the row has since been rebound.
                ImageTask task = new ImageTask(viewHolder, position,
                        viewHolder.niv_icon, context, 100, 100);
                task.execute(pictureUrl);
            }
        }
    }

    private void setDownloadButtonState(final int position, ViewHolder viewHolder) {
        // Labels are set in steps that can overwrite each other: installed apps get "打开", then a
        // stored state may replace it. For example, an installed app whose stored state is "pause"
        // ends as "取消".
        App app = list.get(position);
        String pakagename = app.getPackagename();
        // 根据本地安装应用集合包含状态，进入打开状态
        if (pakagename != null && pakageNames.contains(pakagename)) {
            viewHolder.tv_state.setText("打开");
            viewHolder.iv_state.setImageResource(R.drawable.bth_open);
        }

        // 根据本地化下载任务状态，设定下载按钮状态
        String url = app.getAddress();
        // Download state is looked up by app name, not by package name or URL.
        Map<String, String> infos = dbService
                .querySimpleAppInfos(new String[]{app.getName()});

        // 就算应用被删除，map可为空
        String fileDir = SDcardTools.getInstance().getLocalFile(url);
        // The stored state is only read when getLocalFile returns a non-empty path for the
        // download URL; otherwise the earlier label stays.
        if (fileDir != null && !fileDir.equals("")) {
            File localFile = new File(fileDir);
            // The compared strings, "compelete" included, must match the stored values exactly,
            // and an unmatched state leaves the label as it was.
            if (infos != null && infos.get("state") != null) {
                if (infos.get("state").equals("loading")
                        || infos.get("state").equals("pause")) {

                    // 无论是否删除文件都显示为取消
                    viewHolder.tv_state.setText("取消");
                    viewHolder.iv_state.setImageResource(R.drawable.btn_cancel);
                } else if (infos.get("state").equals("compelete")
                        && localFile.exists()
                        && !pakageNames.contains(pakagename)) {
                    // 下载完成、文件存在且未安装时，显示为安装
                    viewHolder.tv_state.setText("安装");
                    // Install is shown only when the state is complete, the file still exists and
                    // the package is not installed; otherwise the earlier label stays.
                    viewHolder.iv_state.setImageResource(R.drawable.btn_install);
                } else if (infos.get("state").equals("retry")) {
                    viewHolder.tv_state.setText("重试");
                    viewHolder.iv_state.setImageResource(R.drawable.btn_install);
                }
            }

        }
        // Built on every bind with the current downloadService, which is null before the service
        // connects.
        DownloadButtonListener downloadListener = new DownloadButtonListener(
                position, app, viewHolder.iv_state, viewHolder.tv_state,
                context, dbService, downloadService, location);
        viewHolder.ll_state.setOnClickListener(downloadListener);
    }

    /**
     * 绑定数据的方法
     */
    public void bindData(List<App> infos) {
        // Appends without clearing, deduplicating or notifying, so the caller must call
        // notifyDataSetChanged afterwards.
        this.list.addAll(infos);
    }

    /*
     * 描述：取消所有正在异步下载的图片任务
     */
    public void cancelTasks() {
        // Only tasks whose doInBackground has started are registered, so queued ones are not
        // cancelled. A cancelled task gets onCancelled rather than onPostExecute, so its entry is
        // not removed.
        Set<Entry<String, AsyncTask>> set = taskLogger.entrySet();
        for (Entry<String, AsyncTask> entry : set) {
            AsyncTask task = entry.getValue();
            task.cancel(true);
        }
    }

    /*
     * 描述：清空所绑定的数据
     */
    public void clearData() {
        // Only empties the list: running image tasks continue and the list is not notified.
        list.clear();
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
        // The id is the position, so an id does not follow its app across bindData or clearData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = null;
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies its layout params without
            // attaching the view here.
            view = LayoutInflater.from(context).inflate(
                    R.layout.ranking_list_item_no_pro, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.niv_icon = (ImageView) view.findViewById(R.id.imageView1);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.text40);
            viewHolder.tv_count = (TextView) view.findViewById(R.id.text41);
            viewHolder.tv_size = (TextView) view.findViewById(R.id.text42);
            viewHolder.tv_mask = (TextView) view.findViewById(R.id.tv_mask);
            viewHolder.ll_state = (LinearLayout) view.findViewById(R.id.ll_state);
            viewHolder.iv_state = (ImageView) view.findViewById(R.id.iv_state);
            viewHolder.tv_state = (TextView) view.findViewById(R.id.tv_state);
            viewHolder.ll_test = (LinearLayout) view.findViewById(R.id.ll_test);
            viewHolder.tv_source_from = (TextView) view
                    .findViewById(R.id.tv_source_from);
            viewHolder.tv_deadline = (TextView) view
                    .findViewById(R.id.tv_deadline);
            viewHolder.tv_moshi = (TextView) view.findViewById(R.id.tv_moshi);
            viewHolder.tv_rate = (TextView) view.findViewById(R.id.tv_rate);
            view.setTag(viewHolder);
        } else {
            view = convertView;
        }

        // Both branches read the holder from the view tag.
        viewHolder = (ViewHolder) view.getTag();
        // The stamped position lets an ImageTask detect recycling. The fill steps below must keep
        // this order, since each may overwrite the button state set by the one before.
        viewHolder.position = position;
        // 初始化下载按钮
        initState(position, viewHolder);
        // 适配每个item的状态
        setApkInfo(position, viewHolder);
        setDownloadButtonState(position, viewHolder);

        return view;
    }

    /*
     * 描述：将Service进行Unbind
     */
    public void unbindService() {
        // Skips unbinding if the service never connected or has disconnected.
        if (serviceBind) {
            context.unbindService(conn);
        }
    }

    /*
     * 描述：重新获取已安装应用的包名并刷新列表。
     */
    public void updateData() {
        // Reloads installed package names and redraws, so buttons reflect installs and removals
        // since the last bind.
        getPakageNames = new GetPakageNames(context);
        pakageNames = getPakageNames.getInstallPakages();
        notifyDataSetChanged();
    }

    /**
     * Holds a row's child views in the view tag so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        public ImageView niv_icon;
        public TextView tv_name;
        public TextView tv_count;
        public TextView tv_size;
        public TextView tv_mask;
        public LinearLayout ll_state;
        public ImageView iv_state;
        public TextView tv_state;
        public LinearLayout ll_test;
        public TextView tv_source_from;
        public TextView tv_deadline;
        public TextView tv_moshi;
        public TextView tv_rate;
        /**
         * Last position bound to this row, read by ImageTask before drawing.
         */
        private int position;
    }

    /**
     * Fetches one icon over HTTP in the background. On the main thread it draws the icon if the
     * row still shows the same position, then stores it in the memory cache and as a file.
     */
    private class ImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak references let the view and context be collected during a slow request.
         */
        private final WeakReference<ImageView> ref_iv;

        private WeakReference<Context> ref_context;

        /**
         * Held strongly, and its position field is compared when the task finishes.
         */
        private ViewHolder mHolder;

        private final int mPosition;

        private int imageWidth, imageHeight;

        private String url;

        public ImageTask(ViewHolder mHolder, int position, ImageView iv,
                         Context context, int imageWidth, int imageHeight) {
            ref_iv = new WeakReference<ImageView>(iv);
            ref_context = new WeakReference<Context>(context);
            this.imageHeight = imageHeight;
            this.imageWidth = imageWidth;
            this.mHolder = mHolder;
            this.mPosition = position;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Kept for onPostExecute as the cache key and the taskLogger key.
            this.url = params[0];
            // Tasks for the same URL share one key, so a later task replaces an earlier entry.
            taskLogger.put(url, this);
            Bitmap apk_icon = null;
            // 构造HttpClient的实例
            HttpClient httpClient = new DefaultHttpClient();
            // 创建GET方法的实例
            HttpGet getMethod = new HttpGet(params[0]);
            try {
                // 使用GET方法获取应用图片
                HttpResponse response = httpClient.execute(getMethod);
                // 判断返回状态码是否为200
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Only a 200 response is decoded; any other status returns null.
                    byte[] result = EntityUtils.toByteArray(response.getEntity());
                    // 处理后并相应缩放成特定宽高的位图
                    apk_icon = BitmapTools.decodeBitmap(result, imageWidth,
                            imageHeight);
                }
            } catch (Exception e) {
                // Failures are only logged and yield null, leaving the placeholder in place.
                e.printStackTrace();

            }
            return apk_icon;

        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Removed whatever the result, so cancelTasks only sees tasks still running.
            taskLogger.remove(url);
            if (result != null) {
                ImageView iv = ref_iv.get();
                Context context = ref_context.get();
                // For example, a task started for position 2 whose row now shows position 7 finds
                // 7 != 2 and skips drawing, but still caches below.
                if (mHolder.position == mPosition && iv != null) {
                    iv.setImageBitmap(result);
                }

                // 若有效，则应该更新缓存
                if (context != null) {
                    // Both caches are written only while the context is still reachable, because
                    // the file save needs it.
                    BitmapCacheUtil.getInstance().addBitmapToMemoryCache(url, result);
                    // Bitmap压缩并保存
                    BitmapTools.compressBitmap(result, "WonderShare/gameimage",
                            SDcardTools.getInstance().getImageName(url),
                            context);
                }
            }
        }
    }
}
