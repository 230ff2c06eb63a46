/*
 * Holds view references for the private PK block: a RelativeLayout plus two parallel sets,
 * suffixed 1 and 2, of RoundImageView, RoundrectView, TextView and ImageView. All start null until
 * assigned.
 */
package com.example.wondershare.model;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.wondershare.view.RoundImageView;
import com.example.wondershare.view.RoundrectView;

public class ArenaPrivatePKHolder {
    public RelativeLayout rl_private_pk;
    public RoundImageView riv_private_user1;
    public RoundrectView rv_private_user1_progress;
    public TextView tv_private_nick1;
    public ImageView iv_private_crown1;
    public RoundImageView riv_private_user2;
    public RoundrectView rv_private_user2_progress;
    public TextView tv_private_nick2;
    public ImageView iv_private_crown2;
}
