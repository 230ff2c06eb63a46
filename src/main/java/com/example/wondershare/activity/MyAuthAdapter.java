/*
 * Sets the title of ShareSDK's authorization page to a localized label for Sina Weibo or Tencent
 * Weibo.
 */
package com.example.wondershare.activity;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.example.wondershare.R;

public class MyAuthAdapter extends AuthorizeAdapter {
	@Override
	public void onCreate() {
		String platformName = getPlatformName();
		// Any other platform gets an empty title.
		String titleLabelText = "";
		if(platformName.equals(SinaWeibo.NAME)){
			titleLabelText = getActivity().getApplicationContext().getResources().getString(R.string.sina_weibo);
		}else if(platformName.equals(TencentWeibo.NAME)){
			titleLabelText = getActivity().getApplicationContext().getResources().getString(R.string.tencent_weibo);
		}
		getTitleLayout().getTvTitle().setText(titleLabelText);

	}
}
