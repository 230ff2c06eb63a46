/*
 * Starts the inherited picture viewer from any Context, passing the list of picture URLs and the
 * starting page as Intent extras.
 */
package com.example.wondershare.activity;

import android.content.Context;
import android.content.Intent;

import com.example.wondershare.gamemarket.activity.details.Details_images_activity;

import java.util.ArrayList;

/**
 * Pictures paged from an index, full screen: the market's picture viewer opened from the social
 * part.
 */
public class ImagesDetailActivity extends Details_images_activity {

	public static void open(Context context, ArrayList<String> urls, int index) {
		Intent intent = new Intent(context, ImagesDetailActivity.class);
		// The extras are keyed APP_IMAGES and POS, and any reader of this Intent has to use the
		// same strings.
		intent.putStringArrayListExtra("APP_IMAGES", urls);
		intent.putExtra("POS", index);
		context.startActivity(intent);
	}
}
