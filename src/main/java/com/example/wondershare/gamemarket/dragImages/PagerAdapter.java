package com.example.wondershare.gamemarket.dragImages;

/**
 * 图片浏览页的适配器:沿用support库PagerAdapter以View为容器的方法
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
