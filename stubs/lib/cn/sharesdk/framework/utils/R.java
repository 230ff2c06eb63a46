// Stand-in for ShareSDK's resource helper: the app's own drawables by name, and dp to px.
package cn.sharesdk.framework.utils;

import android.content.Context;

public class R {
	/** The drawable named so, lower-cased, in the app's package; 0 when there is none. */
	public static int getBitmapRes(Context context, String name) {
		return context.getResources().getIdentifier(name.toLowerCase(), "drawable",
				context.getPackageName());
	}

	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
