// Stand-in for ShareSDK's AuthorizeAdapter: the app's hook into the authorize page.
package cn.sharesdk.framework.authorize;

import android.app.Activity;

public class AuthorizeAdapter {
	private Activity activity;
	private String platformName;
	private TitleLayout titleLayout;

	void attach(Activity activity, String platformName, TitleLayout titleLayout) {
		this.activity = activity;
		this.platformName = platformName;
		this.titleLayout = titleLayout;
	}

	/** Called once the page is built. */
	public void onCreate() {
	}

	public Activity getActivity() {
		return activity;
	}

	public String getPlatformName() {
		return platformName;
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}
}
