// Stand-in for ShareSDK's TencentWeibo platform (sign-in and share service).
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {
	public static final String NAME = "TencentWeibo";

	public String getName() {
		return NAME;
	}
}
