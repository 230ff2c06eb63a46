/*
 * Wraps a single URL in a one-item list and hands it to ImagesDetailActivity at index 0; this
 * class is not itself an activity.
 */
package com.example.wondershare.activity;

import android.content.Context;

import java.util.ArrayList;

/**
 * One picture, full screen, in the picture viewer.
 */
public class ImageActivity {

	public static void open(Context context, String url) {
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(url);
		ImagesDetailActivity.open(context, urls, 0);
	}
}
