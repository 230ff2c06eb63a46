// Stand-in for ShareSDK's title bar of its authorize page.
package cn.sharesdk.framework.authorize;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {
	private TextView tvTitle;

	public TitleLayout(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(217, 79, 78));
		tvTitle = new TextView(context);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setTextSize(18);
		tvTitle.setGravity(Gravity.CENTER);
		int pad = cn.sharesdk.framework.utils.R.dipToPx(context, 12);
		tvTitle.setPadding(pad, pad, pad, pad);
		addView(tvTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public TextView getTvTitle() {
		return tvTitle;
	}
}
