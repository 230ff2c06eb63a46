/*
 * Hosts the game market screen: a holo action bar with a custom title, a left drawer holding a
 * MenuFragment, and a Fragment_main in the content area. onCreate builds the views and adds the
 * two fragments, and onResume reads the launching intent's "tag" extra to decide whether to swap
 * in the admin tab. While the activity is resumed it listens for two broadcasts, one that retitles
 * the action bar and one that closes the drawer. Destroying the activity stops the download
 * service that Fragment_main starts.
 */
package com.example.wondershare.gamemarket.activity.main;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.fragment.MenuFragment;
import com.example.wondershare.gamemarket.activity.main_content.Fragment_main;
import com.example.wondershare.gamemarket.activity.search.SearchActivity;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class MarketMainActivity extends FragmentActivity implements OnClickListener {

    private FragmentManager manager;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Static and shared by every instance; it holds whatever was last passed to setHandler, and
     * addFragment hands it to the menu fragment, so it must be set before onCreate runs.
     */
    private static Handler mHandler;
    private MyTitleChangReceiver titleChangReceiver;
    private MyCloseDrawerReceiver closeDrawerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so that the window, and the action bar
        // configured below, are built with it.
        setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.rl_title_bar).setVisibility(View.GONE); // the action bar is the market's title
        MyApplication.getInstance().addActivity(this);
        // setActionBar also creates titleChangReceiver, which onResume registers, so it has to run
        // here in onCreate.
        setActionBar();
        initMenuWidth(); // 初始化左边抽屉透明层的宽度

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Needs mDrawerLayout assigned on the line above.
        setDrawerLayout();

        addFragment();

        MobclickAgent.openActivityDurationTrack(false);
    }

    private void addFragment() {
        manager = getSupportFragmentManager();
        // A content fragment here means the fragment manager restored the fragments from saved
        // state; adding new ones would stack duplicates, so only the static handler is handed
        // again to the restored menu fragment, because a handler does not survive in saved state.
        if (manager.findFragmentById(R.id.fl_content) != null) {
            menu_fragment = (MenuFragment) manager.findFragmentById(R.id.fl_menu);
            if (menu_fragment != null) {
                menu_fragment.setHandler(mHandler);
            }
            return;
        }

        FragmentTransaction transaction = manager.beginTransaction();
        Fragment_main fragment1 = new Fragment_main();
        Bundle bundle = new Bundle();
        bundle.putInt("tag", 0);
        fragment1.setArguments(bundle);
        // Tag 0 makes Fragment_main open on its default recommend tab.
        transaction.add(R.id.fl_content, fragment1);
        transaction.commit();
        menu_fragment = new MenuFragment();
        menu_fragment.setHandler(mHandler);
        Bundle bundle1 = new Bundle();
        bundle1.putString("name", getResources().getString(R.string.market_name));
        menu_fragment.setArguments(bundle1);
        FragmentTransaction transaction1 = manager.beginTransaction();
        transaction1.add(R.id.fl_menu, menu_fragment);
        transaction1.commit();

    }

    /**
     * 初始化左边抽屉透明层的宽度
     */
    private void initMenuWidth() {
        FrameLayout menu = (FrameLayout) findViewById(R.id.fl_menu);
        DrawerLayout.LayoutParams para = (DrawerLayout.LayoutParams) menu.getLayoutParams();
        // The drawer width comes from a static value on MainActivity, so it is only correct once
        // that value has been set.
        para.width = MainActivity.menuWidth;
        menu.setLayoutParams(para);
    }

    private void setActionBar() {
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_feikan_title_bar));

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setLogo(R.drawable.ic_feikan);
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        // 自定义actionbar标题
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.actionbar_title, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        ActionBar.LayoutParams actionBarParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        getActionBar().setCustomView(view, actionBarParams);
        getActionBar().setDisplayShowCustomEnabled(true);

        // 设置标题改变菜单的广播接收器
        titleChangReceiver = new MyTitleChangReceiver(title);
    }

    private void setDrawerLayout() {
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START); // 左边抽屉的阴影

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                // invalidateOptionsMenu makes the system rebuild the action bar menu whenever the
                // drawer finishes opening or closing.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }

        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public static void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state once creation
        // has finished.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    

    private MenuFragment menu_fragment;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent and reads getIntent(), so storing the new intent here
        // lets a relaunch with a "tag" extra take effect.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // 发送广播通知侧边菜单改变
        BroadcastUtils.sendChangeAppBroadcast(this.getResources().getString(R.string.market_name), this);

        // 通知侧边菜单，用户退出wp登录，切换到游戏市场
        String uid = SharePrefUtils.readUserInfo(this).getWpUid();
        // An empty stored user id sends the logoff broadcast on every resume.
        if (uid.equals("")) {
            BroadcastUtils.sendLogoffBroadcast(this.getResources().getString(R.string.market_name), this);
        }

        // Tag 1 (from a download notification) opens the admin tab once; the extra is then dropped.
        int tag = getIntent().getIntExtra("tag", 0);
        // The extra is removed so that a later resume, for example on returning from search, reads
        // 0 and keeps the current content. With tag 1, the content is replaced by a Fragment_main
        // whose arguments carry 1, which opens the admin tab.
        getIntent().removeExtra("tag");
        if (tag == 1) {
            Fragment_main main1 = new Fragment_main();
            Bundle bundle2 = new Bundle();
            bundle2.putInt("tag", tag);
            main1.setArguments(bundle2);
            FragmentTransaction transaction2 = manager.beginTransaction();
            transaction2.replace(R.id.fl_content, main1);
            transaction2.commit();
        }

        // titleChangReceiver注册广播
        IntentFilter titleFilter = new IntentFilter();
        titleFilter.addAction("android.intent.action.marketTitleChange");
        // Registered on every resume and unregistered in onPause, so the title and the drawer
        // react only while this activity is in front.
        registerReceiver(titleChangReceiver, titleFilter);

        // closeDrawerReceiver注册广播
        closeDrawerReceiver = new MyCloseDrawerReceiver();
        // A new receiver object is made on each resume; onPause unregisters the one stored in the
        // field.
        IntentFilter closeDawerFilter = new IntentFilter("android.intent.action.closeDrawer");
        registerReceiver(closeDrawerReceiver, closeDawerFilter);

        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {

        // 取消titleChangReceiver的注册
        if (titleChangReceiver != null) {
            unregisterReceiver(titleChangReceiver);
        }

        if (closeDrawerReceiver != null) {
            unregisterReceiver(closeDrawerReceiver);
        }

        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home or up button and opens or closes the drawer; other items
        // fall through to the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_websearch:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Intent intent = new Intent(this, BreakDownloadService.class);
        // Stops the BreakDownloadService that Fragment_main starts in its onCreate.
        stopService(intent);
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishing here lets the exit use the slide-out-to-right animation; the event is
            // still passed on to super afterwards.
            finish();
            overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 用来设置title内容改变的广播接收器
     */
    private class MyTitleChangReceiver extends BroadcastReceiver {
        /**
         * A weak reference, so the registered receiver does not keep the title view alive; if the
         * view has been collected, the broadcast is ignored.
         */
        private WeakReference<TextView> titleRef;

        public MyTitleChangReceiver(TextView title) {
            titleRef = new WeakReference<>(title);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "title" extra gives null, which setText shows as empty text.
            String currentAppName = intent.getStringExtra("title");
            TextView title = titleRef.get();
            if (title != null) {
                title.setText(currentAppName);
            }
        }

    }
    private class MyCloseDrawerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes only the start (left) drawer, and only when it is open; otherwise the
            // broadcast does nothing.
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawers();
            }
        }

    }
}
