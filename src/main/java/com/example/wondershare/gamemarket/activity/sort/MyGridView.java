/*
 * Lets a grid sit inside a scrolling parent and show every row. onMeasure swaps the height spec
 * for a very large AT_MOST bound, so the grid reports its full content height instead of a clipped
 * one.
 */
package com.example.wondershare.gamemarket.activity.sort;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView不能包含在ScrollView或者可能报错。因此在这里自定义一个可以在Scrollview中用的gridView
 */
public class MyGridView extends GridView {

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 keeps the size within the 30 bits that MeasureSpec keeps for
		// size, because the top two bits hold the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
