// Stand-in for ShareSDK's authorize page: asks to sign in with the account ShareSDK.properties gives the platform.
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * The manifest entry names the app's AuthorizeAdapter subclass in meta-data "Adapter"; its onCreate
 * runs once the page is built. "授权" signs in, "取消" or Back cancels.
 */
public class AuthorizeActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_PLATFORM = "platform";
	public static final String META_ADAPTER = "Adapter";
	private Platform platform;
	private Button btnAuthorize;
	private boolean answered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra(EXTRA_PLATFORM);
		platform = ShareSDK.getPlatform(name);
		// A local form replaces the platform's web login page that the real AuthorizeActivity
		// shows, so no network or real account is involved.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		TitleLayout title = new TitleLayout(this);
		title.getTvTitle().setText(name);
		root.addView(title);

		int pad = cn.sharesdk.framework.utils.R.dipToPx(this, 16);
		TextView tvAccount = new TextView(this);
		tvAccount.setTextColor(Color.DKGRAY);
		tvAccount.setPadding(pad, pad, pad, pad);
		String nickname = ShareSDK.getSettings().getProperty(name + ".nickname");
		tvAccount.setText(nickname == null ? "没有可用的" + name + "账号"
				: "以 " + nickname + " 的身份授权 " + getApplicationInfo().loadLabel(getPackageManager()));
		root.addView(tvAccount);
		btnAuthorize = addButton(root, "授权", Color.rgb(217, 79, 78));
		addButton(root, "取消", Color.GRAY);
		setContentView(root);

		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			String adapterClass = info.metaData == null ? null : info.metaData.getString(META_ADAPTER);
			if (adapterClass != null) {
				AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(adapterClass).newInstance();
				adapter.attach(this, name, title);
				adapter.onCreate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Button addButton(LinearLayout root, String text, int color) {
		Button button = new Button(this);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(color);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = cn.sharesdk.framework.utils.R.dipToPx(this, 16);
		lp.setMargins(margin, 0, margin, margin);
		root.addView(button, lp);
		return button;
	}

	public void onClick(View v) {
		answer(v == btnAuthorize);
	}

	@Override
	public void onBackPressed() {
		answer(false);
	}

	private void answer(boolean granted) {
		if (!answered) {
			answered = true;
			platform.finishAuthorize(granted);
		}
		finish();
	}
}
