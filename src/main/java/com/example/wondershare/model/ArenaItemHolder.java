/*
 * Groups view references for one arena item. View fields start null until assigned, but
 * privatePkHolder is created eagerly so its fields can be set directly.
 */
package com.example.wondershare.model;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.wondershare.view.TouchInterceptGridView;

public class ArenaItemHolder {
    public ImageView iv_arena_image;
    public TextView tv_arena_title;
    public FrameLayout fl_arena_item;
    public TouchInterceptGridView gv_arena_users;
    public ImageView iv_arena_flag;
    public TextView tv_arena_remain_time;
    public ArenaPrivatePKHolder privatePkHolder = new ArenaPrivatePKHolder();
}
