/*
 * Shows a full-screen, swipeable gallery of images whose URLs come from the launching intent's
 * "APP_IMAGES" list, opening at the "POS" index. Each pager page shows a looping loading animation
 * while a background task downloads its URL and decodes it subsampled, then swaps the bitmap in.
 * Touches on the pager are routed by hand: a gesture detector handles double-tap zoom and panning,
 * and a scale detector handles pinch zoom. The pager itself gets the event only when the current
 * image does not overflow both edges. The flags mOnScale, mOnPagerScoll and mPaused decide which
 * of these consumers see an event, and the adapter's views map lets every handler find the image
 * on the current page.
 */
package com.example.wondershare.gamemarket.activity.details;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.gamemarket.dragImages.GestureDetector;
import com.example.wondershare.gamemarket.dragImages.ImageViewTouch;
import com.example.wondershare.gamemarket.dragImages.PagerAdapter;
import com.example.wondershare.gamemarket.dragImages.RotateBitmap;
import com.example.wondershare.gamemarket.dragImages.ScaleGestureDetector;
import com.example.wondershare.gamemarket.dragImages.ViewPager;
import com.example.wondershare.gamemarket.indicator.Indicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Details_images_activity extends FragmentActivity {

	private ViewPager viewPager;
	private ImageView iv_back;
	private RelativeLayout rel_indicator;
	/**
	 * Its views map, keyed by page position, is how getCurrentImageView and the page listener
	 * reach live ImageViewTouch instances.
	 */
	private ImagePagerAdapter pagerAdapter;
	private ArrayList<String> mImageList;
	private Indicator indicator;

	private static final int SHOW_HIDE_CONTROL_ANIMATION_TIME = 300;
	private static final int PAGER_MARGIN_DP = 40;
	private static final int REQUIRED_BITMAP_SIZE = 400;

	private int pos;
	/**
	 * Points only at the most recently started loading animation, because each instantiated page
	 * overwrites it.
	 */
	private AnimationDrawable animation;

	/**
	 * 防止Activity销毁，仍响应OnTouch事件
	 */
	private boolean mPaused;
	protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null);
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * True from pinch start until 300 ms after pinch end; while set, the gesture detector is
	 * bypassed, scrolls are swallowed and the pager gets no events.
	 */
	private boolean mOnScale = false;
	/**
	 * Set while the pager is being dragged or scrolled; while true, neither detector receives
	 * events.
	 */
	private boolean mOnPagerScoll = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// mPaused is set in onStop and cleared in onStart; returning true consumes the event, so
		// no view reacts while stopped.
		if (mPaused) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/* 与viewPager关联的pagerAdapter */
	private class ImagePagerAdapter extends PagerAdapter {

		/* 保存viewPager实例item(ImageViewTouch)的map */
		public Map<Integer, ImageViewTouch> views = new HashMap<Integer, ImageViewTouch>();

		@Override
		public int getCount() {
			// Sized from the intent list, so the "APP_IMAGES" extra must be present before the
			// adapter is attached.
			return mImageList.size();
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public Object instantiateItem(View container, final int position) {

			LayoutInflater inflater = LayoutInflater.from(Details_images_activity.this);
			// The layout root must be a RelativeLayout whose first child is the ImageViewTouch,
			// because destroyItem and isViewFromObject cast on that assumption.
			View view = inflater.inflate(R.layout.fragment_details_images, (ViewGroup) container, false);

			final ImageViewTouch image = (ImageViewTouch) view.findViewById(R.id.detailed_image_grid_view);
			final ImageView iv = (ImageView) view.findViewById(R.id.detailed_image_before);
			image.setBackgroundColor(Color.BLACK);
			image.setFocusableInTouchMode(true);
			// The background resource must be a frame animation, otherwise the AnimationDrawable
			// cast below fails.
			iv.setBackgroundResource(R.anim.anim_detaile_remind);
			animation = (AnimationDrawable) iv.getBackground();
			animation.start();

			// 子线程去请求网络图片
			MyTask2 task = new MyTask2(image, iv);
			task.execute(mImageList.get(position));

			((ViewPager) container).addView(view);

			// Registering the page under its position lets gesture handlers find it; a later
			// instantiation at the same position replaces the entry.
			views.put(position, image);

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			RelativeLayout layout = (RelativeLayout) object;
			ImageViewTouch image = (ImageViewTouch) layout.getChildAt(0);
			// Frees the bitmap and drops the map entry so handlers never act on a page that has
			// left the pager.
			image.mBitmapDisplayed.recycle();
			image.clear();
			((ViewPager) container).removeView(layout);
			views.remove(position);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (RelativeLayout) arg1;
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
	}

	class MyTask2 extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Weak references let a page that was destroyed before the download finished be collected;
		 * onPostExecute then skips the missing views.
		 */
		private final WeakReference<ImageViewTouch> ref;
		private final WeakReference<ImageView> ref2;

		public MyTask2(ImageViewTouch image, ImageView pro) {
			this.ref = new WeakReference<ImageViewTouch>(image);
			this.ref2 = new WeakReference<ImageView>(pro);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(params[0]);
			Bitmap bitmap = null;
			try {
				HttpResponse response = httpClient.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 response is decoded; any other status or an exception yields null.
				if (statusCode == 200) {
					byte[] data = EntityUtils.toByteArray(response.getEntity());
					bitmap = decodeBitmap(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// On a null result the loading animation stays visible and the image stays empty.
			if (result != null) {
				ImageViewTouch touch = ref.get();
				ImageView img = ref2.get();
				if (img != null) {
					img.setVisibility(View.GONE);
					img.clearAnimation();
				}
				if (touch != null) {
					touch.setImageBitmapResetBase(result, true);
				}
			}
		}
	}

	/**
	 * Decodes in two passes: bounds only, then at a power-of-two sample size. For 1600x1200, one
	 * halving gives 800x600 (scale 2); the next would give 300 in height, below 400, so it stops
	 * and decodes about 800x600. If either side is under 800, scale stays 1. If bounds cannot be
	 * read, outWidth is -1, the loop stops at once, and the second decode returns null.
	 */
	private Bitmap decodeBitmap(byte[] data) {
		int width = 0;
		int height = 0;
		Bitmap bitmap = null;
		int scale = 1;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			width = opts.outWidth;
			height = opts.outHeight;

			while (true) {
				if (width / 2 < REQUIRED_BITMAP_SIZE || height / 2 < REQUIRED_BITMAP_SIZE) {
					break;
				}
				width /= 2;
				height /= 2;
				scale *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	private class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Last scale and focus point from onScale, kept for the settle step in onScaleEnd.
		 */
		protected float currentScale;
		float currentMiddleX;
		float currentMiddleY;

		/**
		 * 当手指按下拖动中时被调用
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector, float focusX, float focusY) {
			ImageViewTouch image = getCurrentImageView();
			if (image != null) {
				// Target scale is the current scale times the detector's step factor, e.g. 1.5 ×
				// 1.2 = 1.8.
				float scale = image.getScale() * detector.getScaleFactor();
				this.currentScale = scale;
				this.currentMiddleX = focusX;
				this.currentMiddleY = focusY;
				if (detector.isInProgress()) {
					image.zoomToNoCenter(scale, focusX, focusY);
				}
			}
			return true;
		}

		/**
		 * 当手势开始的时候Detector返回的监听对象
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		/**
		 * 当手势结束的时候调用
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// 手指放开后中
			ImageViewTouch image = getCurrentImageView();
			if (image != null) {
				// Overshoot past the maximum is passed as a ratio: with max 3 and current 4.5, the
				// animation runs from 1.5 to 1 around the last focus, then the value is pinned at
				// 3.
				if (this.currentScale > image.mMaxZoom) {// 放大过大后，计算需要动画的间隔
					float startScale = this.currentScale / image.mMaxZoom;
					image.zoomToNoCenterWithAni(startScale, 1, this.currentMiddleX, this.currentMiddleY);
					this.currentScale = image.mMaxZoom;
					image.zoomToNoCenterValue(this.currentScale, this.currentMiddleX, this.currentMiddleY);
				} else if (this.currentScale < image.mMinZoom) {// 缩小过小时，计算需要动画的间隔
					image.zoomToNoCenterWithAni(this.currentScale, image.mMinZoom, this.currentMiddleX, this.currentMiddleY);
					this.currentScale = image.mMinZoom;
					image.zoomToNoCenterValue(this.currentScale, this.currentMiddleX, this.currentMiddleY);
				} else {
					image.zoomToNoCenter(this.currentScale, this.currentMiddleX, this.currentMiddleY);
				}
				image.center(true, true);
				// Clearing mOnScale only after the settle delay keeps the events right after
				// release away from the gesture detector and the pager.
				image.postDelayed(new Runnable() {
					@Override
					public void run() {
						mOnScale = false;
					}
				}, SHOW_HIDE_CONTROL_ANIMATION_TIME);
			}
		}
	}

	/**
	 * 手指触碰屏幕中的监听手势
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap is consumed with no action.
			return true;
		}

		/**
		 * 单点双击
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused) {
				return false;
			}

			ImageViewTouch image = getCurrentImageView();
			if (image != null) {
				// A base zoom below 1 means the image was fitted down, so the toggle is between 1×
				// and 3× at the tap point. Otherwise it toggles around the midpoint of the limits:
				// with min 1 and max 3, a scale above 2 returns to 1, and anything else zooms to
				// 3.
				if (image.mBaseZoom < 1.f) {
					if (image.getScale() > 2f) {
						image.zoomTo(1f);
					} else {
						image.zoomToPoint(3f, e.getX(), e.getY());
					}
				} else {
					if (image.getScale() > (image.mMinZoom + image.mMaxZoom) / 2f) {
						image.zoomTo(image.mMinZoom);
					} else {
						image.zoomToPoint(image.mMaxZoom, e.getX(), e.getY());
					}
				}
			}
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			return super.onUp(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// During a pinch the scroll is consumed without panning, so the two gestures do not
			// fight.
			if (mOnScale) {
				return true;
			}
			if (mPaused) {
				return false;
			}

			ImageViewTouch image = getCurrentImageView();
			if (image != null) {
				image.panBy(-distanceX, -distanceY);
				image.center(true, true);
				image.center(true, true);
			}
			return true;
		}
	}

	/**
	 * 初始化滑动指示器
	 */
	private void init_Indicator() {
		// One dot per image, centred in its container and starting on the first dot; onCreate
		// moves it to the real start page.
		indicator = new Indicator(this);
		RelativeLayout.LayoutParams lpIndicator = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpIndicator.addRule(RelativeLayout.CENTER_IN_PARENT);
		indicator.setLayoutParams(lpIndicator);
		indicator.setIndicatorColor(0xFFFFFFFF);
		indicator.setIndicatorCount(mImageList.size());
		indicator.setIndicatorSize(15);
		indicator.setIndicatorSpacing(20);
		indicator.moveIndicator(0);
		rel_indicator.addView(indicator);
	}

	private void setupOnTouchListeners(View rootView) {
		// The scale detector exists only on API 7 and up; onTouch repeats the same check before
		// using it, so it is never used while null.
		if (android.os.Build.VERSION.SDK_INT >= 7) {
			mScaleGestureDetector = new ScaleGestureDetector(this, new MyOnScaleGestureListener());
		}

		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mOnScale && !mOnPagerScoll) {
					mGestureDetector.onTouchEvent(event);
				}

				if (android.os.Build.VERSION.SDK_INT >= 7) {
					// The scale detector is fed even during a pinch so that it sees the whole
					// gesture, and is held back only while the pager scrolls.
					if (!mOnPagerScoll) {
						mScaleGestureDetector.onTouchEvent(event);
					}
				}

				ImageViewTouch image = getCurrentImageView();
				// The pager is considered only after the current image has a bitmap and no pinch
				// is active.
				if (image != null && !mOnScale) {
					Matrix imageViewMatrix = image.getImageViewMatrix();
					if (image.mBitmapDisplayed.getBitmap() != null) {
						// Maps the bitmap bounds to screen coordinates with a 0.1 px tolerance.
						// With left -300, right 1700 and view width 1080, both edges overflow, so
						// the drag only pans.
						RectF bounds = new RectF(0, 0, image.mBitmapDisplayed.getBitmap().getWidth(), image.mBitmapDisplayed.getBitmap().getHeight());
						imageViewMatrix.mapRect(bounds);

						// the pager only scrolls when the image does not overflow on both sides
						if (!(bounds.right > image.getWidth() + 0.1 && bounds.left < -0.1)) {
							try {
								viewPager.onTouchEvent(event);
							} catch (ArrayIndexOutOfBoundsException e) {
								// ignored
							}
						}
					}
				}
				// Always consuming the event keeps the whole touch stream coming to this listener.
				return true;
			}
		});
	}

	private ImageViewTouch getCurrentImageView() {
		// Null when the current position has no live page; every caller checks.
		return pagerAdapter.views.get(this.viewPager.getCurrentItem());
	}

	private void showControls() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		// Fill-after keeps the back button fully opaque once the 300 ms fade ends.
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(SHOW_HIDE_CONTROL_ANIMATION_TIME);
		iv_back.startAnimation(alphaAnimation);
		iv_back.setVisibility(View.VISIBLE);
	}

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
			// 1: dragging, 2: settling
			if (arg0 == 1) {
				mOnPagerScoll = true;
			} else if (arg0 == 2) {
				mOnPagerScoll = false;
			} else {
				mOnPagerScoll = false;
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Set on every scroll callback, including non-drag scrolls, and cleared only by a
			// state change. The indicator follows the leftmost visible page.
			mOnPagerScoll = true;
			indicator.moveIndicator(arg0);
		}

		@Override
		public void onPageSelected(final int position, int mCurrentPosition) {
			// Reapplies the page's own bitmap at the second argument's position through
			// setImageBitmapResetBase.
			ImageViewTouch now = pagerAdapter.views.get(mCurrentPosition);
			if (now != null) {
				now.setImageBitmapResetBase(now.mBitmapDisplayed.getBitmap(), true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_details_images);
		// Registered with the application here and removed in onDestroy.
		MyApplication.getInstance().addActivity(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		viewPager = (ViewPager) findViewById(R.id.pager);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
			}
		});
		rel_indicator = (RelativeLayout) findViewById(R.id.rel_indicator);

		Intent intent = getIntent();
		// Both extras are read before init_Indicator and the adapter, which size themselves from
		// the list.
		mImageList = intent.getStringArrayListExtra("APP_IMAGES");
		pos = intent.getIntExtra("POS", 0);

		init_Indicator();

		// Converts dp to pixels with rounding: at density 2.0, 40 × 2 + 0.5 truncates to 80 px; at
		// 1.5 it gives 60.
		int margin = (int) (PAGER_MARGIN_DP * getResources().getDisplayMetrics().density + 0.5f);
		viewPager.setPageMargin(margin);
		viewPager.setPageMarginDrawable(new ColorDrawable(0xFF000000));
		pagerAdapter = new ImagePagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(mPageChangeListener);

		// The listener is on the pager itself, so it forwards events to viewPager.onTouchEvent
		// only when panning should give way to paging.
		setupOnTouchListeners(viewPager);
		// Jumps to the start page without animation; the indicator is moved explicitly to match.
		viewPager.setCurrentItem(pos, false);
		indicator.moveIndicator(pos);
		showControls();
	}

	@Override
	protected void onDestroy() {
		// Frees the bitmap of the page on screen before unregistering from the application.
		ImageViewTouch image = getCurrentImageView();
		if (image != null) {
			image.mBitmapDisplayed.recycle();
			image.clear();
		}
		MyApplication.getInstance().removeActivity(this);
		super.onDestroy();
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back key leaves with the same slide-out transition as the back button.
			finish();
			overridePendingTransition(R.anim.default_anim_stay, R.anim.slide_out_to_right);
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		mPaused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// From here until onStart, dispatchTouchEvent swallows every touch.
		mPaused = true;
	}
}
