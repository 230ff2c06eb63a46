/*
 * Shows an adapter's items one screen-width apiece and keeps at most three child views loaded: the
 * current item and its direct neighbours. resetViews rebuilds that window whenever the index, the
 * adapter or its data change, scrolls the current item into view and notifies the indicator and
 * listener. On release, snapToScreen chooses a target and starts the Scroller, and computeScroll
 * drives it; when the scroll ends, the new index triggers another resetViews. autoFlow uses the
 * same snap path on a Handler timer.
 */
package com.example.wondershare.gamemarket.slideBanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.example.wondershare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向滑动切换的广告条:一次显示适配器的一项,可自动轮播;mSideBuffer为实际图片张数(指示器圆点数)
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * Fling speed in pixels per second (velocity is computed per 1000 ms) above which a release
	 * moves one item, however far the strip was dragged.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Adapter mAdapter;
	private int mSideBuffer;
	private int mCurrentAdapterIndex;
	private int mFirstLoaded;// 已加载子视图中第一个的适配器位置
	private List<View> mLoadedViews = new ArrayList<View>();
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mLastMotionX;
	private boolean mDragging;
	private int mTouchSlop;
	/**
	 * Adapter position that a running scroll animation is heading to, or -1 when none is pending;
	 * computeScroll consumes it once the Scroller finishes.
	 */
	private int mNextScreen = -1;
	private FlowIndicator mIndicator;
	private ViewSwitchListener mViewSwitchListener;
	private long timeSpan = 3000;
	private Handler handler = new Handler();

	private Runnable autoFlow = new Runnable() {
		@Override
		public void run() {
			// Advances only while a next item exists, yet reposts itself every time, so on the
			// last item the chain keeps firing without moving until stopAutoFlowTimer removes it.
			if (mAdapter != null && mCurrentAdapterIndex + 1 < mAdapter.getCount()) {
				snapToScreen(mCurrentAdapterIndex + 1);
			}
			handler.postDelayed(this, timeSpan);
		}
	};

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
		mSideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, 1);
		a.recycle();
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	int getSideBuffer() {
		return mSideBuffer;
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		handler.removeCallbacks(autoFlow);
		handler.postDelayed(autoFlow, timeSpan);
	}

	public void stopAutoFlowTimer() {
		handler.removeCallbacks(autoFlow);
	}

	public void setOnViewSwitchListener(ViewSwitchListener l) {
		mViewSwitchListener = l;
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setViewFlow(this);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		mCurrentAdapterIndex = 0;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		resetViews();
	}

	@Override
	public View getSelectedView() {
		int i = mCurrentAdapterIndex - mFirstLoaded;
		return i >= 0 && i < mLoadedViews.size() ? mLoadedViews.get(i) : null;
	}

	@Override
	public void setSelection(int position) {
		mCurrentAdapterIndex = position;
		resetViews();
	}

	// 重新加载当前项及其左右各一项
	private void resetViews() {
		// Keeps the previous children so the adapter can reuse them as convertView, taken in order
		// from the front.
		List<View> old = new ArrayList<View>(mLoadedViews);
		mLoadedViews.clear();
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// With an empty adapter count - 1 is -1, so the index becomes 0 and last becomes -1; the
		// loop below then never runs and a null adapter is never dereferenced.
		mCurrentAdapterIndex = Math.max(0, Math.min(mCurrentAdapterIndex, count - 1));
		// Loads the previous, current and next items where they exist; e.g. current 4 of 10 loads
		// 3 to 5, and current 0 loads 0 to 1.
		mFirstLoaded = Math.max(0, mCurrentAdapterIndex - 1);
		int last = Math.min(count - 1, mCurrentAdapterIndex + 1);
		for (int pos = mFirstLoaded; pos <= last; pos++) {
			View child = mAdapter.getView(pos, old.isEmpty() ? null : old.remove(0), this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
			mLoadedViews.add(child);
		}
		// With current 4 and first loaded 3 the strip scrolls one width; at position 0 it stays at
		// 0.
		scrollTo((mCurrentAdapterIndex - mFirstLoaded) * getWidth(), 0);
		requestLayout();
		invalidate();
		View selected = getSelectedView();
		if (selected != null) {
			if (mIndicator != null) {
				mIndicator.onSwitched(selected, mCurrentAdapterIndex);
			}
			if (mViewSwitchListener != null) {
				mViewSwitchListener.onSwitched(selected, mCurrentAdapterIndex);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scrollTo((mCurrentAdapterIndex - mFirstLoaded) * w, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionX = ev.getX();
			// A touch that lands while an animation is still running is taken over at once;
			// otherwise the children get events until a horizontal move passes the touch slop.
			mDragging = !mScroller.isFinished();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
			mDragging = true;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0 || getWidth() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			int max = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(max, getScrollX() + dx)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			// Picks the child nearest the centre: width 1000, first loaded 3 and scrollX 1600 give
			// (1600 + 500) / 1000 = 2, so item 5.
			int screen = mFirstLoaded + (getScrollX() + getWidth() / 2) / getWidth();
			// A fast fling overrides that: a finger moving right (positive velocity) goes to the
			// previous item, one moving left to the next.
			if (velocityX > SNAP_VELOCITY) {
				screen = mCurrentAdapterIndex - 1;
			} else if (velocityX < -SNAP_VELOCITY) {
				screen = mCurrentAdapterIndex + 1;
			}
			snapToScreen(screen);
			break;
		}
		return true;
	}

	private void snapToScreen(int position) {
		// Targets are limited to the loaded children; e.g. a fling to the previous item at
		// position 0 stays at 0.
		position = Math.max(mFirstLoaded, Math.min(position, mFirstLoaded + getChildCount() - 1));
		mNextScreen = position;
		// Distance from the current scroll to the target's slot; it is zero while the width is
		// still 0.
		int dx = (position - mFirstLoaded) * getWidth() - getScrollX();
		if (dx == 0) {
			// 尚未布局或已在目标位置,直接切换
			mNextScreen = -1;
			if (position != mCurrentAdapterIndex) {
				mCurrentAdapterIndex = position;
				resetViews();
			}
			return;
		}
		// The duration is 2 ms per pixel, so a 1000 px move takes 2000 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		} else if (mNextScreen != -1) {
			int next = mNextScreen;
			mNextScreen = -1;
			if (next != mCurrentAdapterIndex) {
				mCurrentAdapterIndex = next;
				resetViews();
			}
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// 换算成相对第一项的绝对偏移
			int offset = mFirstLoaded * getWidth();
			// E.g. with first loaded 3, width 1000 and scrollX 1000, the indicator gets 4000, the
			// offset of item 4.
			mIndicator.onScrolled(h + offset, v, oldh + offset, oldv);
		}
	}
}
