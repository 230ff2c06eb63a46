/*
 * Reports scroll changes of this ScrollView to one optional listener, sorting each change into
 * reaching the bottom, being at the top, or somewhere in between with the current offset.
 */
package com.example.wondershare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class RefreshableScrollView extends ScrollView {
	public interface OnScrollListener {
		void onTop();
		void onBottom();
		void onScroll(int distance);
	}
	private OnScrollListener onScrollListener = null;
	
	public RefreshableScrollView(Context context) {
		super(context);
	}
	
	public RefreshableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshableScrollView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(onScrollListener != null) {
			// Bottom is checked before top, so content no taller than the view reports onBottom
			// even when t is 0.
			if(getHeight() + t >= computeVerticalScrollRange()) {
				onScrollListener.onBottom();
			} else if(t == 0){
				onScrollListener.onTop();
			} else {
				onScrollListener.onScroll(t);
			}
		}
	}
	
	public void setOnScrollListener(final OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}
}
