/*
 * Keeps a header view, supplied by the listener, laid out over the top of the list and drawn after
 * the children. refreshHeader runs on every scroll and layout: it has the listener fill the header
 * for the first visible group, measures it to the list width, and shifts it up when the next
 * group's row would overlap it.
 */
package com.example.wondershare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that draws the header of the first visible group pinned on top; the next
 * group's row pushes it up as it arrives.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
	public interface OnHeaderUpdateListener {
		View getPinnedHeader();
		void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
	}

	private OnHeaderUpdateListener onHeaderUpdateListener;
	private View headerView;

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
		onHeaderUpdateListener = listener;
		// headerView is only ever set together with a listener, so refreshHeader can call the
		// listener whenever a header exists.
		headerView = listener == null ? null : listener.getPinnedHeader();
		refreshHeader();
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		refreshHeader();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerView != null && getExpandableListAdapter() != null && getExpandableListAdapter().getGroupCount() > 0) {
			// Drawn after the rows so it sits over them; it is never added as a child, so it
			// receives no touches.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

	private void refreshHeader() {
		if (headerView == null) {
			return;
		}
		int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
		if (group < 0 || getExpandableListAdapter() == null || group >= getExpandableListAdapter().getGroupCount()) {
			return;
		}
		onHeaderUpdateListener.updatePinnedHeader(headerView, group);
		headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = headerView.getMeasuredHeight();
		int headerTop = 0;
		View next = null;
		if (group + 1 < getExpandableListAdapter().getGroupCount()) {
			// The flat row index minus the first visible position gives the child index; when that
			// row isn't on screen, the index is out of range and getChildAt returns null.
			next = getChildAt(getFlatListPosition(getPackedPositionForGroup(group + 1)) - getFirstVisiblePosition());
		}
		if (next != null && next.getTop() < height) {
			// E.g. a 40 px header with the next group's row at top 25 is placed at -15, pushed up
			// by the overlap.
			headerTop = next.getTop() - height;
		}
		headerView.layout(0, headerTop, getWidth(), headerTop + height);
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		refreshHeader();
	}
}
