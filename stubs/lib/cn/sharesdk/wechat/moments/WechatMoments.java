// Stand-in for ShareSDK's WechatMoments platform (sign-in and share service).
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	public String getName() {
		return NAME;
	}
}
