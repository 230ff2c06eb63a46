/*
 * Controls a loading-reminder panel around a data load. Before the load, it shows an animated
 * indicator when the network is connected, or a no-network image with a retry label when it is
 * not. After the load, it hides the panel.
 */
package com.example.wondershare.gamemarket.loadDataRemind;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.net.WifiTools;

public class LoadDataRemind {

	private Context context;
	private RelativeLayout ll_remind;
	private ImageView iv_remind;
	private TextView tv_retry;
	
	public LoadDataRemind(Context context,RelativeLayout ll_remind,ImageView iv_remind,TextView tv_retry){
		this.context = context;
		this.ll_remind = ll_remind;
		this.iv_remind = iv_remind;
		this.tv_retry  = tv_retry;
	}
	
	//改变数据加载好之后的界面
	public void changeRemindStateAfter(){
		iv_remind.clearAnimation();
		ll_remind.setVisibility(View.GONE);
	}
	
	//改变数据在加载之前的状态
	public void changeRemindStateBefore(){
		if(WifiTools.isConnected(context)){
			// Clears the foreground image so that the animated background set next is not covered.
			iv_remind.setImageResource(0);
			tv_retry.setVisibility(View.GONE);
			iv_remind.setBackgroundResource(R.anim.anim_remind);
			AnimationDrawable ad = (AnimationDrawable) iv_remind.getBackground();
			ad.start();
		}else{
			// The animation is stopped only if the background is still the animation, since a
			// previous offline call may already have cleared it.
			if(iv_remind.getBackground() instanceof AnimationDrawable){
				AnimationDrawable ad = (AnimationDrawable) iv_remind.getBackground();
				ad.stop();
				iv_remind.clearAnimation();
				iv_remind.setBackgroundResource(0);
			}
			
			iv_remind.setImageResource(R.drawable.net_disable);
			tv_retry.setVisibility(View.VISIBLE);
			// Only the offline branch forces the panel visible; the connected branch leaves the
			// panel's visibility unchanged.
			ll_remind.setVisibility(View.VISIBLE);
		}
		
	}
}
