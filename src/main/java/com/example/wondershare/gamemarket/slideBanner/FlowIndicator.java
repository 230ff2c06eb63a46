/*
 * Contract for a position indicator attached to a ViewFlow, receiving its view-switch events and
 * scroll offsets.
 */
package com.example.wondershare.gamemarket.slideBanner;

/**
 * FlowIndicator 显示当前轮播的水平条接口
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	
	public void setViewFlow(ViewFlow view);
	//当前滑动时调用
	public void onScrolled(int h, int v, int oldh, int oldv);
}
