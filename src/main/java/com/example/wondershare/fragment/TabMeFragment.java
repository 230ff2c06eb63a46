/*
 * Shows the signed-in user's profile: a head image, a gender icon, and five tabs that hold
 * per-user list pages in a pager that cannot be swiped, or a not-logged-in panel instead.
 * onCreateView builds the views, computes a list height, puts it with the user fields into one
 * shared Bundle, creates the five pages, and then picks the login or logoff state from Util.uid.
 * Broadcast receivers registered in onAttach switch that state later or refresh the counts and
 * pages. Tab highlighting follows the pager through setTabSelection. The StickyLayout asks
 * giveUpTouchEvent whether the header may take a touch.
 */
package com.example.wondershare.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.model.UserAttendCountModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.FileUtils;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.ScreenUtils;
import com.example.wondershare.utils.SharePrefUtils;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.LoadOnePagerAdapter;
import com.example.wondershare.view.NoScrollViewPager;
import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.StickyLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMeFragment extends Fragment implements StickyLayout.OnGiveUpTouchEventListener {
	private StickyLayout stickyLayout;
    private LinearLayout sticky_header;
    private NoScrollViewPager viewPager;
    private LoadOnePagerAdapter pagerAdapter;

    private RelativeLayout rl_not_login;

    private LinearLayout user_tab_layout;
    private LinearLayout ll_user_tab;
    /**
     * Starts at -1 so the first setTabSelection(0) always differs from it and paints the first
     * tab. giveUpTouchEvent uses it as a list index, so it must be set by initViewPager before any
     * touch arrives.
     */
    private int currentSelection = -1;// record the current selection
    private List<Fragment> pagerItemList = new ArrayList<Fragment>();

    private RoundImageView riv_user_head;
    private ImageView iv_user_gender;

    /**
     * Filled only by setUserLogin from the stored user info. It is passed to the pages and sent
     * with the count request.
     */
    private String uid = "";
    private String upic="";
    private String unickname="";
    /**
     * The logoff image; unknownHead is shown while a logged-in user's head is still downloading.
     */
    private Bitmap defaultHead;
    private Bitmap unknownHead;
    
    // listView-content-best height
    private int list_content_height = 0;
    
    private String appName = "";

    private SharedPreferences spOtherInfo;
    private ImageDownloader mDownloader;

    private MyLoginReceiver loginReceiver;    
    private MyRefreshReceiver refreshReceiver; 
    
    /**
     * One Bundle object is given as arguments to all five pages, so later putString calls on it
     * change what every page reads.
     */
    private Bundle bundle;
    
    // reset all tab items to the unselected look
    private void clearSelection() {
        // Tabs sit at even child indexes and odd children are skipped. Each tab's child 0 holds
        // the count TextView and the label TextView, and its child 1 is the indicator that is
        // hidden here.
        for (int i = 0; i < ll_user_tab.getChildCount(); i = i + 2) {
            LinearLayout curr = (LinearLayout) ll_user_tab
                    .getChildAt(i);
            LinearLayout textContainer = (LinearLayout) curr.getChildAt(0);
            ((TextView) textContainer.getChildAt(0)).setTextColor(getResources().getColor(R.color.darkgray));
            ((TextView) textContainer.getChildAt(1)).setTextColor(getResources().getColor(R.color.darkgray));
            curr.getChildAt(1).setVisibility(View.INVISIBLE);
        }
    }
    
    private void getUserCount(){
		if(Utils.getInstance().isNetworkConnected(getActivity())){
			// The request is a one-element array holding task number 33 and the uid, wrapped as
			// json={"data":[...]}.
			JSONArray data = new JSONArray();
			try{
				JSONObject tmpObj = new JSONObject();
				tmpObj.put("ino", 33);
				tmpObj.put("uid", uid);
				data.put(tmpObj);
			}catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The array is empty only when building the object threw. In that case no request is
			// sent.
			if (data.length() > 0) {
				String jsonList = data.toString();
				// request the user's attend counts
				TaskCore.getInstance(getActivity()).golfTask(new TaskListener() {

					@Override
					public void onFinish_Task(BasicAnalytic aly) {
						// The reply is used only when it belongs to task 33 and carries code 200.
						// Any other reply leaves the counts as they are.
						if(aly.getTaskNO()==33 && aly.getC()==200){
							UserAttendCountModel response = (UserAttendCountModel)((Analytic_Query) aly).getObj();
							setCountTextViews(response);
						}
					}
				}, "json={\"data\":" + jsonList + "}",spOtherInfo,"1", true);
			}
		}
	}
    
    /**
     * Fills the count TextView of each tab, in the order post, comment, activity, vote, activity
     * comment. Tab child i gets results[i/2]; for example, child 4 is the third tab and shows the
     * activity count.
     */
    public void setCountTextViews(UserAttendCountModel response){
    	 List<Integer> results = new ArrayList<Integer>();
    	 results.add(Integer.valueOf(response.getPostcount()));
    	 results.add(Integer.valueOf(response.getCommentcount()));
    	 results.add(Integer.valueOf(response.getActivitycount()));
    	 results.add(Integer.valueOf(response.getVotecount()));
    	 results.add(Integer.valueOf(response.getActivitycommentcount()));
    	 
    	 for (int i = 0; i < ll_user_tab.getChildCount(); i = i + 2) {
            // Stops when there are more tabs than the five counts, so an extra tab keeps its old
            // text.
            if((i/2)<results.size()){
            	LinearLayout curr = (LinearLayout) ll_user_tab.getChildAt(i);
                LinearLayout textContainer = (LinearLayout) curr.getChildAt(0);
                TextView textCount=(TextView)textContainer.getChildAt(0);
                textCount.setText(""+results.get(i/2));
            } else {
            	break;
            }
        }
    }


    private void initTabView() {
        for (int i = 0; i < ll_user_tab.getChildCount(); i += 2) {
            // The tag is the page index, so tab children 0, 2, 4 map to pages 0, 1, 2.
            ll_user_tab.getChildAt(i).setTag(i / 2);
            ll_user_tab.getChildAt(i).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Jumps to the page without animation. The resulting onPageSelected then moves
                    // the highlight, so the click handler does not touch the tab colours.
                    viewPager.setCurrentItem(Integer.parseInt(v.getTag().toString()), false);
                }
            });
        }
    }

    private void initViewPager() {
    	UserCenterPublishFragment userCenterPublishFragment=new UserCenterPublishFragment();
    	userCenterPublishFragment.setArguments(bundle);
    	
		UserCenterVomitFragment userCenterVomitFragment=new UserCenterVomitFragment();
		userCenterVomitFragment.setArguments(bundle);
		
		UserCenterArenaFragment userCenterArenaFragment=new UserCenterArenaFragment();
		userCenterArenaFragment.setArguments(bundle);
		
		UserCenterVoteFragment userCenterVoteFragment=new UserCenterVoteFragment();
		userCenterVoteFragment.setArguments(bundle);
		
		UserCenterCommentFragment userCenterCommentFragment=new UserCenterCommentFragment();
		userCenterCommentFragment.setArguments(bundle);
		
		// The list order must match the tab order, because tab tag n, setSelection(n) and refresh
		// index n all address pagerItemList[n].
		pagerItemList.clear();
        pagerItemList.add(userCenterPublishFragment);
        pagerItemList.add(userCenterVomitFragment);
        pagerItemList.add(userCenterArenaFragment);
        pagerItemList.add(userCenterVoteFragment);
        pagerItemList.add(userCenterCommentFragment);

        pagerAdapter = new LoadOnePagerAdapter(this.getChildFragmentManager(), viewPager,pagerItemList);
        viewPager.setAdapter(pagerAdapter);
        // setTabSelection sets currentSelection from -1 to 0 before setCurrentItem reads it. The
        // page listener is attached only after this, so this first selection is not reported back.
        setTabSelection(0);
        viewPager.setCurrentItem(currentSelection, false);// set default selection
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    private void setUserLogin() {
    	stickyLayout.setmIsSticky(true);

        // The user fields are taken from the stored user info, not from Util.uid.
        UserInfoModel wp = SharePrefUtils.readUserInfo(getActivity());
        uid = wp.getWpUid();
        upic=wp.getHead();
        unickname=wp.getNick();
        BroadcastUtils.sendChangeTitleBroadcast(3, appName, getActivity());
        // Shows the placeholder first. The callback replaces it only when a non-null bitmap comes
        // back.
        riv_user_head.setImageBitmap(unknownHead);
        mDownloader.imageDownload(wp.getHead(), riv_user_head,null, "/WonderShare/userpic/", getActivity(),new OnImageDownload() {
					@Override
					public void onDownloadSucc(Bitmap image,String url, String path,byte[] imgData) {
						if (image != null) {
							riv_user_head.setImageBitmap(image);
						}
					}
				});
        
        resetUserGender(wp.getGender());
        rl_not_login.setVisibility(View.GONE);
        user_tab_layout.setVisibility(View.VISIBLE);
        getUserCount();
        viewPager.setVisibility(View.VISIBLE);
        
        // Updates the shared Bundle so that pages not yet added read the new user on creation.
        bundle.putString("uid",uid);
        bundle.putString("upic", upic);
        bundle.putString("unickname", unickname);

		// Pages already added are refreshed directly. The rest get the Bundle again as arguments.
		for (int i = 0; i < pagerItemList.size(); i++) {
			if (pagerItemList.get(i).isAdded()) {
				((UserCenterBaseFragment) pagerItemList.get(i)).refreshData(uid,upic,unickname);
			} else {
				pagerItemList.get(i).setArguments(bundle);
			}
		}
    }

    /**
     * Hides the tabs and pages and shows the login panel. The uid, upic and unickname fields keep
     * their last values.
     */
    private void setUserLogoff() {
    	BroadcastUtils.sendChangeTitleBroadcast(3, appName, getActivity());
    	
        riv_user_head.setImageBitmap(defaultHead);
        rl_not_login.setVisibility(View.VISIBLE);
        resetUserGender("0");
        user_tab_layout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
    }

    /**
     * "0" hides the icon, "1" shows the male image and "2" the female image. Any other value makes
     * the icon visible with whatever image it last held.
     */
    private void resetUserGender(String gender) {
        if (gender.equals("0")) {// hide the gender icon
            iv_user_gender.setVisibility(View.INVISIBLE);
        } else {
            iv_user_gender.setVisibility(View.VISIBLE);
            if (gender.equals("1")) {// male
                iv_user_gender.setImageResource(R.drawable.ic_male);
            } else if (gender.equals("2")) {// female
                iv_user_gender.setImageResource(R.drawable.ic_female);
            }
        }
    }
    
    private void setSelection(int selectIndex) {
        // Tab n is child n*2 of the tab row, matching the even-index layout used by
        // clearSelection.
        LinearLayout curr = (LinearLayout) ll_user_tab.getChildAt(selectIndex * 2);
        LinearLayout textContainer = (LinearLayout) curr.getChildAt(0);
        ((TextView) textContainer.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_red));
        ((TextView) textContainer.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_red));
        curr.getChildAt(1).setVisibility(View.VISIBLE);
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setTabSelection(position);
        }
    }

    private void setTabSelection(int index) {
        // Repeating the current index does nothing, so a page reselect does not repaint the tabs.
        if (currentSelection != index) {
            currentSelection = index;
            clearSelection();
            setSelection(index);
        }
    }
    
    @Override
    public boolean giveUpTouchEvent(MotionEvent event) {
    	Fragment fragment=pagerItemList.get(currentSelection);
    	
    	if(fragment instanceof UserCenterPublishFragment){
    		((UserCenterPublishFragment)fragment).setCommentHeight(list_content_height-sticky_header.getLayoutParams().height);
    	}
    	
    	if (fragment instanceof UserCenterBaseFragment) {
			if (((UserCenterBaseFragment) fragment).getFirstVisibleIndex() == 0) {
				return true;
			}
		}

		return false;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);

    	loginReceiver = new MyLoginReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.weiboLoginWupin");
    	activity.registerReceiver(loginReceiver, intentFilter);
    	
    	refreshReceiver = new MyRefreshReceiver();
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("android.intent.action.refreshData");
    	activity.registerReceiver(refreshReceiver, refreshFilter);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if (loginReceiver!=null){getActivity().unregisterReceiver(loginReceiver);}
    	
    	if (refreshReceiver!=null){getActivity().unregisterReceiver(refreshReceiver);}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.user_center_body, null);
    	
    	mDownloader = new ImageDownloader();
		spOtherInfo = Utils.getInstance().getSharedPreferences(getActivity());
		
    	defaultHead = FileUtils.readBitmapByResource(getActivity(), R.drawable.ic_head_default);
        unknownHead = FileUtils.readBitmapByResource(getActivity(), R.drawable.ic_head_unknown);
    	appName = getResources().getString(R.string.app_name);
    	
    	initViews(view);
    	initTabView();
 
    	// The list height is the screen height minus a 50dp padding, the header and tab-row layout
    	// heights, and nine 10dp gaps. For example, at density 3 on a 1920px screen with a 600px
    	// header and a 150px tab row: 1920-150-600-150-270 = 750.
    	int padding=ScreenUtils.dip2px(getActivity(), 50.0F);
    	int phoneHeight=(int) Utils.getInstance().getPhoneHeight(getActivity());
    	// These are the layout-parameter heights read before any layout pass, so they carry the
    	// values set in the layout rather than measured sizes.
    	int tabHeight=ll_user_tab.getLayoutParams().height;
    	int tabListSpace= ScreenUtils.dip2px(getActivity(), 10.0F);
    	
    	list_content_height=phoneHeight-padding-sticky_header.getLayoutParams().height-tabHeight-tabListSpace*9;
    	
    	// The Bundle must exist before initViewPager hands it to the pages, and before
    	// setUserLogin writes into it.
    	bundle = new Bundle();
    	bundle.putString("uid",uid);
        bundle.putString("upic", upic);
        bundle.putString("unickname", unickname);
        bundle.putInt("listContentHeight", list_content_height);
        bundle.putBoolean("isFromMain", true);
    	
    	initViewPager();
    	
    	// An empty Util.uid means no one is logged in. This choice runs last because setUserLogin
    	// needs the views, the Bundle and the pages already set up.
    	if(Util.uid.equals("")){
    		setUserLogoff();
    	}else{
    		setUserLogin();
    	}
    	
    	return view;
    }
    
    private void initViews(View view){
    	rl_not_login=(RelativeLayout)view.findViewById(R.id.rl_not_login);
    	// The first child of the not-logged-in panel opens the login screen.
    	rl_not_login.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		LoginActivity.open(getActivity());
            }
        });
    	
    	stickyLayout = (StickyLayout) view.findViewById(R.id.sticky_layout);
        stickyLayout.setOnGiveUpTouchEventListener(this);
    	
        sticky_header=(LinearLayout)view.findViewById(R.id.sticky_header);
        
    	riv_user_head=(RoundImageView)view.findViewById(R.id.riv_user_head);
        riv_user_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The head opens login only while logged off. Once logged in, a tap on it does
                // nothing.
                if (Util.uid.equals("")) {
                    LoginActivity.open(getActivity());
                }
            }
        });
        
    	iv_user_gender=(ImageView)view.findViewById(R.id.iv_user_gender);
    	
    	user_tab_layout=(LinearLayout)view.findViewById(R.id.user_center_tab_layout);
    	ll_user_tab = (LinearLayout) view.findViewById(R.id.ll_user_center_tab);
    	viewPager = (NoScrollViewPager)view.findViewById(R.id.user_center_noScrollViewPager);
    }
    
    
    private class MyLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean isLogOff = intent.getBooleanExtra("logoff", false);
        	boolean isLogin = intent.getBooleanExtra("login", false);
        	
        	// If both extras are true, logoff wins and login is ignored.
        	if(isLogOff){
        		setUserLogoff();
        	}else if(isLogin){
        		setUserLogin();
        	}
        }
    }
    
    private class MyRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Counts are requested only while the tab row is shown, which is the logged-in state.
        	if(user_tab_layout.getVisibility()==View.VISIBLE){
        		getUserCount();
        	}
        	
        	// The page refresh reads "refresh_mine" only while the pager is visible, so a
        	// logged-off screen ignores it.
        	if(viewPager.getVisibility()==View.VISIBLE){
        		String fragmentIndex = intent.getStringExtra("refresh_mine");
    			// A null, empty, non-numeric or out-of-range index is ignored. Only a page that is
    			// already added is refreshed, with the uid, head and nick.
    			if (fragmentIndex != null && !fragmentIndex.equals("")) {
    				int index;
    				try {
    					index = Integer.parseInt(fragmentIndex);
    				} catch (NumberFormatException e) {
    					return;
    				}
    				if (index >= 0 && index < pagerItemList.size() && (pagerItemList.get(index).isAdded())) {
    					((UserCenterBaseFragment) pagerItemList.get(index)).refreshData(uid, upic, unickname);
    				}
    			}
    		}
        }
    }

}
