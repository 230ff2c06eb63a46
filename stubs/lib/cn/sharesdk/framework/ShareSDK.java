// Stand-in for ShareSDK (sign-in and share service): four platforms, accounts from ShareSDK.properties, no network.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class ShareSDK {
	private static Context context;
	private static Platform[] platforms;
	private static Properties settings;

	public static void initSDK(Context ctx) {
		// Only keeps the context; the real initSDK also reads the app's ShareSDK configuration.
		context = ctx.getApplicationContext();
	}

	static Context getContext() {
		return context;
	}

	/**
	 * The accounts the authorize page signs in with, keyed "<platform>.<field>".
	 */
	public static synchronized Properties getSettings() {
		if (settings == null) {
			settings = new Properties();
			InputStream in = ShareSDK.class.getResourceAsStream("ShareSDK.properties");
			try {
				if (in != null) {
					settings.load(new InputStreamReader(in, "UTF-8"));
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return settings;
	}

	/**
	 * The stand-in's page keeps no cookies, so there is nothing to remove.
	 */
	public static void removeCookieOnAuthorize(boolean remove) {
	}

	/**
	 * In the order of the share popup's grid: Moments, WeChat, Sina Weibo, Tencent Weibo.
	 */
	public static synchronized Platform[] getPlatformList(Context ctx) {
		initSDK(ctx);
		return platforms();
	}

	private static Platform[] platforms() {
		if (platforms == null) {
			// A fixed list, whereas the real SDK lists the platforms enabled in the app's ShareSDK
			// configuration.
			platforms = new Platform[] { new WechatMoments(), new Wechat(), new SinaWeibo(),
					new TencentWeibo() };
		}
		return platforms;
	}

	public static Platform getPlatform(Context ctx, String name) {
		initSDK(ctx);
		return getPlatform(name);
	}

	public static synchronized Platform getPlatform(String name) {
		for (Platform p : platforms()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
