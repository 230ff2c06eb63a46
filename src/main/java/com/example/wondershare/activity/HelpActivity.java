/*
 * Shows a help page bundled in the app's assets in a WebView with no title bar, and open starts it
 * from any Context.
 */
package com.example.wondershare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.example.wondershare.R;

/**
 * The help page shipped in assets.
 */
public class HelpActivity extends Activity {

	public static void open(Context context) {
		context.startActivity(new Intent(context, HelpActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The framework only accepts requestWindowFeature before content is set, so this call has
		// to stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		((WebView) findViewById(R.id.wv_help)).loadUrl("file:///android_asset/help.html");
	}
}
