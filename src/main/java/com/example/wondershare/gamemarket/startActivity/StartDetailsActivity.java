/*
 * Starts DetailedActivity for one App, passing the app and a location string inside a nested
 * Bundle under the "bundle" extra, then applies slide animations.
 */
package com.example.wondershare.gamemarket.startActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.example.wondershare.R;
import com.example.wondershare.gamemarket.activity.details.DetailedActivity;
import com.example.wondershare.gamemarket.entity.App;

public class StartDetailsActivity {
    public static void startDetailsActivity(App app, Context mContext,
                                            String location) {
        Intent intent1 = new Intent(mContext, DetailedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("app", app);
        bundle.putString("LOCATION", location);
        intent1.putExtra("bundle", bundle);
        // The cast after this call needs mContext to be an Activity; any other Context throws, and
        // by then the screen has already been started.
        mContext.startActivity(intent1);
        ((Activity) mContext).overridePendingTransition(
                R.anim.slide_in_from_right, R.anim.slide_out_to_right);
    }
}
