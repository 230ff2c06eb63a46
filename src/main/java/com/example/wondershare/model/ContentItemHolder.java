/*
 * Groups view references for one content item: nickname and time text, praise and step rows with
 * their icons, counts and plus-one labels, a picture frame holding a GifImageView, comment
 * controls, a share button and a round head image. Fields are public and null until assigned, and
 * the class has no logic.
 */
package com.example.wondershare.model;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wondershare.view.RoundImageView;

import pl.droidsonroids.gif.GifImageView;

public class ContentItemHolder {
    public TextView tv_nick;
    public TextView tv_time;
    public LinearLayout ll_praise;
    public LinearLayout ll_step;
    public LinearLayout ll_user_info;
    public LinearLayout ll_content_item;
    public TextView tv_details;
    public FrameLayout fl_pic;
    public GifImageView giv_pic;
    public ImageView iv_gif_icon;
    public ImageView iv_loading_circle;
    public FrameLayout fl_comment_popup;
    public ImageButton ibtn_share;
    public ImageView iv_praise_icon;
    public TextView tv_praise_count;
    public TextView tv_praise_plus_one;
    public ImageView iv_step_icon;
    public TextView tv_step_count;
    public TextView tv_step_plus_one;
    public LinearLayout ll_comment;
    public TextView tv_comment_count;
    public RoundImageView riv_head;
}
