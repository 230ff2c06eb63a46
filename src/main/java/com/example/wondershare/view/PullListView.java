/*
 * Turns a downward drag at the top of the list into a pull-to-refresh gesture, and turns reaching
 * the last row or tapping the footer into a load-more request. Both are reported through
 * OnRefreshListener. onTouchEvent moves the header's top padding with the finger and steps state
 * through DONE, PULL, RELEASE and REFRESHING, and setState keeps the arrow, the tip text and the
 * padding in line with each state. The two requests exclude each other through state and
 * loadingMore, and the owner must call onRefreshComplete to end either one. Scroll callbacks are
 * also forwarded to an optional Handler.
 */
package com.example.wondershare.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.utils.Const;

/**
 * A ListView with a pull-down header (onRefresh(true)) and a load-more footer (onRefresh(false)).
 * Both always take one list position each; a hidden one only collapses to zero height, so
 * position 0 stays the header.
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {
	public interface OnRefreshListener {
		void onRefresh(boolean isHeader);
	}

	/**
	 * Header states; setState gives each its own arrow image, tip text and padding, and DONE (or
	 * any other value) hides the header.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	/** Finger distance per pixel of header shown. */
	private static final int RATIO = 2;

	private View headerView;
	private ImageView headArrow;
	private TextView headTips;
	/**
	 * Measured once in init; a top padding of -headerHeight hides the header, and 0 shows it at
	 * full height.
	 */
	private int headerHeight;
	private View footerLayout;
	private View footerLoading;
	private TextView footerText;
	private boolean headerVisible;
	private boolean footerVisible;
	private int state = DONE;
	private boolean loadingMore = false;
	/**
	 * Y where the pull started, or -1 when the press was not at position 0; in that case the first
	 * qualifying MOVE takes its own Y as the start.
	 */
	private float startY = -1;
	private OnRefreshListener onRefreshListener;
	private Handler handler;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, true, true);
	}

	/**
	 * The parameters arrive footer first while init takes header first, so the call passes them
	 * back in init's order.
	 */
	public PullListView(Context context, boolean footerVisible, boolean headerVisible) {
		super(context);
		init(context, headerVisible, footerVisible);
	}

	private void init(Context context, boolean header, boolean footer) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.listview_header, this, false);
		headArrow = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
		headTips = (TextView) headerView.findViewById(R.id.head_tipsTextView);
		// The header has not been laid out yet, so it is measured with UNSPECIFIED specs to learn
		// its natural height before it is hidden.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerHeight, 0, 0);
		// Added as a non-selectable header with no data object.
		addHeaderView(headerView, null, false);

		View footerView = inflater.inflate(R.layout.listview_footer, this, false);
		footerLayout = footerView.findViewById(R.id.footer_layout);
		footerLoading = footerView.findViewById(R.id.footer_loading);
		footerText = (TextView) footerView.findViewById(R.id.footer_text);
		// Tapping the footer goes through the same guards as reaching the end of the list.
		footerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footerView, null, false);
		setHeaderVisible(header);
		setFooterVisible(footer);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Receives Const.NOTIFI_SCROLL_CHANGED and Const.NOTIFI_SCROLLING. */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Disables pull-down; the header stays in the list, collapsed. */
	public void setHeaderVisible(boolean visible) {
		headerVisible = visible;
	}

	public void setFooterVisible(boolean visible) {
		footerVisible = visible;
		// Only the inner layout is hidden; the footer view stays in the list, so the positions do
		// not shift.
		footerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Ends either refresh; harmless when none runs. */
	public void onRefreshComplete() {
		loadingMore = false;
		footerLoading.setVisibility(View.GONE);
		footerText.setText("加载更多");
		// Going through DONE also re-hides the header, even when only a load-more was running.
		setState(DONE);
	}

	private void loadMore() {
		// Refuses while a load-more or a header refresh is running, so the listener never gets
		// overlapping requests; loadingMore stays true until onRefreshComplete.
		if (!footerVisible || loadingMore || state == REFRESHING) {
			return;
		}
		loadingMore = true;
		footerLoading.setVisibility(View.VISIBLE);
		footerText.setText(R.string.loading_more);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(false);
		}
	}

	private void setState(int newState) {
		state = newState;
		// Stops any running arrow animation before the image is swapped.
		headArrow.clearAnimation();
		switch (newState) {
		case PULL:
			headArrow.setImageResource(R.drawable.img_arrows_down);
			headTips.setText("下拉刷新");
			break;
		case RELEASE:
			headArrow.setImageResource(R.drawable.img_arrows_up);
			headTips.setText("松开刷新");
			break;
		case REFRESHING:
			headArrow.setImageResource(R.drawable.refresh);
			headTips.setText("正在刷新...");
			headerView.setPadding(0, 0, 0, 0);
			break;
		default:
			headerView.setPadding(0, -headerHeight, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press while position 0 is visible starts a pull; otherwise -1 lets a later
			// MOVE pick its start once the list reaches the top.
			startY = getFirstVisiblePosition() == 0 ? y : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!headerVisible || state == REFRESHING || loadingMore || getFirstVisiblePosition() != 0) {
				break;
			}
			if (startY < 0) {
				startY = y;
			}
			// The header shows half the finger distance; e.g. headerHeight 100 and a 250 px drag
			// give dy 125, so the state becomes RELEASE and the padding becomes 25, which
			// stretches the header past its own height.
			int dy = (int) (y - startY) / RATIO;
			if (dy > 0) {
				setState(dy >= headerHeight ? RELEASE : PULL);
				headerView.setPadding(0, dy - headerHeight, 0, 0);
				// Keeps the list pinned at the top while the padding grows; returning true
				// consumes the move so the list itself doesn't scroll.
				setSelection(0);
				return true;
			} else if (state != DONE) {
				setState(DONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// Only a release past the full header height starts a refresh; a shorter pull just
			// collapses.
			if (state == RELEASE) {
				setState(REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(true);
				}
			} else if (state == PULL) {
				setState(DONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (handler != null) {
			// arg1 carries the first visible position and arg2 the scroll state.
			handler.obtainMessage(Const.NOTIFI_SCROLL_CHANGED, getFirstVisiblePosition(), scrollState).sendToTarget();
		}
		// Fires when scrolling stops with the last position (the footer) on screen; loadMore's
		// guards drop it when the footer is hidden or a request is running.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (handler != null) {
			handler.obtainMessage(Const.NOTIFI_SCROLLING, firstVisibleItem, 0).sendToTarget();
		}
	}
}
