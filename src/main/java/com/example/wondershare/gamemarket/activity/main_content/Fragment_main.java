/*
 * Lays out the market's tab bar: a RadioGroup whose four buttons each replace the child fragment
 * in tab_content with a new tab fragment and broadcast the matching title from the navigate string
 * array. It starts the break-point download service on creation. While its view exists, a
 * background thread queries the download database every three seconds and posts the row count to a
 * main-thread handler that shows or hides a badge. The "tag" argument set by the host activity
 * selects the admin tab when it is 1.
 */
package com.example.wondershare.gamemarket.activity.main_content;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.activity.admin.FragmentPage4_admin;
import com.example.wondershare.gamemarket.activity.ranking.FragmentPage3_ranking;
import com.example.wondershare.gamemarket.activity.recommend.Fragment_recommend;
import com.example.wondershare.gamemarket.activity.sort.Fragment_sort;
import com.example.wondershare.gamemarket.db.DbService;
import com.example.wondershare.gamemarket.db.DbServiceImp;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.utils.BroadcastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Fragment_main extends Fragment {
    private TextView image_flag;
    private FragmentManager manager;
    private String[] titles;
    private DbService dbService;// 数据服务类
    private RadioGroup rgs;
    /**
     * Nothing in this class adds to this list.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    private int int_tag;
    /**
     * One poller thread per created view; onDestroyView interrupts it.
     */
    private Thread poller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Relies on the host always setting arguments, as MarketMainActivity does. A missing "tag"
        // key reads as 0.
        int_tag = bundle.getInt("tag");
        // Entries 0 to 3 are used as the four tab titles, so the array needs at least four items.
        titles = getResources().getStringArray(R.array.navigate);

        Intent intent = new Intent(getActivity(), BreakDownloadService.class);
        getActivity().startService(intent);
        dbService = new DbServiceImp(getActivity()); // 初始化数据服务类
        // The child manager nests the tab fragments inside this fragment, and they are destroyed
        // with it.
        manager = getChildFragmentManager();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main, container, false);
        /* 选项卡上的角标更新事件 */
        image_flag = (TextView) view.findViewById(R.id.flag);

        /* 字符提示 界面切换 */
        rgs = (RadioGroup) view.findViewById(R.id.tabs_rg);
        // Shows the recommend tab before the listener exists, so no title broadcast is sent for
        // the first tab.
        addRecommendFragment();
        downNumIndicator();
        rgs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every selection builds a new fragment instance, so a tab does not keep its state
                // after the user leaves it.
                switch (checkedId) {
                case R.id.tab_rb_a:
                    addRecommendFragment();
                    BroadcastUtils.sendChangeTitleBroadcast(titles[0], getString(R.string.market_name), getActivity());
                    break;
                case R.id.tab_rb_b:
                    Fragment_sort sort = new Fragment_sort();
                    manager.beginTransaction().replace(R.id.tab_content, sort).commit();
                    BroadcastUtils.sendChangeTitleBroadcast(titles[1], getString(R.string.market_name), getActivity());
                    break;
                case R.id.tab_rb_c:
                    FragmentPage3_ranking ranking_fragment = new FragmentPage3_ranking();
                    manager.beginTransaction().replace(R.id.tab_content, ranking_fragment).commit();
                    BroadcastUtils.sendChangeTitleBroadcast(titles[2], getString(R.string.market_name), getActivity());
                    break;

                case R.id.tab_rb_d:
                    FragmentPage4_admin fragment_admin = new FragmentPage4_admin();
                    manager.beginTransaction().replace(R.id.tab_content, fragment_admin).commit();
                    BroadcastUtils.sendChangeTitleBroadcast(titles[3], getString(R.string.market_name), getActivity());
                    break;
                default:
                    break;
                }
            }
        });

        // 从侧边菜单跳转到游戏管理
        if (int_tag == 1) {
            // The listener is already registered at this point, so checking the admin button runs
            // its tab_rb_d case.
            rgs.check(R.id.tab_rb_d);
            FragmentPage4_admin fragment_admin = new FragmentPage4_admin();
            manager.beginTransaction().replace(R.id.tab_content, fragment_admin).commit();
            BroadcastUtils.sendChangeTitleBroadcast(titles[3], getString(R.string.market_name), getActivity());
        }

        return view;
    }

    /**
     * 添加推荐界面的Fragment
     */
    private void addRecommendFragment() {
        Fragment_recommend recommend = new Fragment_recommend();
        Bundle bundle = new Bundle();
        bundle.putString("url_banner", "http://api.gamemarket.example/game/orderXun.php?method=adverti");
        bundle.putString("url_list", "http://api.gamemarket.example/game/orderXun.php?method=recommend&page=");
        // These location values and the two addresses are passed on as arguments; the list address
        // ends in an empty page parameter.
        bundle.putString("location_banner", "1");
        bundle.putString("location_list", "2");
        recommend.setArguments(bundle);
        manager.beginTransaction().replace(R.id.tab_content, recommend).commit();
    }

    /**
     * 下载应用数量标识
     */
    private void downNumIndicator() {
        // Created on the main thread in onCreateView, so handleMessage runs on the UI thread,
        // where image_flag may be changed.
        final Handler flag_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    // For example, two download rows show the badge with "2", and zero rows hide
                    // it.
                    if (msg.arg1 != 0) {
                        image_flag.setVisibility(View.VISIBLE);
                        image_flag.setText("" + msg.arg1); // 设置提示语
                    }
                    else {
                        image_flag.setVisibility(View.GONE);
                    }
                }
            }
        };

        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each loop queries, posts the count as arg1 of message 1, then sleeps 3000 ms. An
                // interrupt that arrives during the query leaves the interrupt flag set, so the
                // next sleep throws at once and the thread still exits.
                while (true) {
                    List<Map<String, String>> mutitInfos = dbService.queryMuitlAppInfos();
                    Message msg = flag_handler.obtainMessage(1);
                    msg.arg1 = mutitInfos.size();
                    flag_handler.sendMessage(msg);
                    try {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e) {
                        // onDestroyView interrupts the poller to end it.
                        return;
                    }
                }
            }
        });
        poller.start();
    }

    @Override
    public void onDestroyView() {
        // Stops polling before the view goes away, so the handler does not keep updating a badge
        // view that is no longer shown.
        poller.interrupt();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (dbService != null) {
            // Runs after onDestroyView, so the poller has already been told to stop before the
            // connection is released.
            dbService.releaseConn();
        }
        super.onDestroy();
    }

}
