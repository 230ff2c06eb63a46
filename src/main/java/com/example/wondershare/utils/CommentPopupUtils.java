/*
 * Shows a rotating comment bubble inside a FrameLayout for one post or activity-attendance model
 * at a time. showPopup turns the model's comments into CommentModel entries and starts a
 * PopupAsyncTask. That task's background loop publishes one index every 4 s, or 8 s after the
 * last. onProgressUpdate then fills the bubble on the UI thread, places it at a random offset and
 * fades it in and out. popup_map keys running tasks by model id: a repeat call for the same id
 * only updates the vertical bounds, while any other call cancels the existing tasks first.
 */
package com.example.wondershare.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.example.wondershare.R;
import com.example.wondershare.activity.UserCenterActivity;
import com.example.wondershare.model.ActivityCommentModel;
import com.example.wondershare.model.AttendActivityInfoModel;
import com.example.wondershare.model.CommentModel;
import com.example.wondershare.model.PostCommentModel;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.view.RoundImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

public class CommentPopupUtils {
	/**
	 * One generator shared by every task to pick the bubble's random left and top margins.
	 */
	private Random		random						= null;
	private Context		context						= null;

	/**
	 * Visible height limit that setPopupItemLocation uses to cut the vertical range a bubble may
	 * land in.
	 */
	private int			area_height					= 0;
	/**
	 * 40 dp in pixels, subtracted from bottom in setMargin.
	 */
	private int			dp_40						= 0;

	/**
	 * Maps model id to a soft reference of its task; the dismiss loops remove an entry only while
	 * its referent is still reachable.
	 */
	private Map<String, SoftReference<PopupAsyncTask>>
						popup_map					= null;

	/**
	 * Empty selects the Util.uid branch in the click handler; otherwise taps on this user's own
	 * comments do nothing.
	 */
	private String		currentUid					= "";

	public CommentPopupUtils(Context context, int area_height) {
		this.context = context;
		this.area_height = area_height;

		init();
	}

	/**
	 * Cancels and removes every task whose key differs from dismiss_id; cancel(true) interrupts
	 * the sleeping loop, which then exits and onCancelled clears its layout.
	 */
	private void dismissOtherPopup(String dismiss_id){
		Iterator<Entry<String, SoftReference<PopupAsyncTask>>> iterator = popup_map.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<String, SoftReference<PopupAsyncTask>> entry = iterator.next();
			if(!entry.getKey().equals(dismiss_id)){
				PopupAsyncTask asyncTask = entry.getValue().get();
				if(asyncTask != null){
					// Removing through the iterator keeps the traversal valid while entries are
					// dropped.
					iterator.remove();
					if(!asyncTask.isCancelled()){
						asyncTask.cancel(true);
					}
				}
			}
		}
	}

	private void init() {
		random = new Random();
		dp_40 = ScreenUtils.dip2px(context, 40);
		popup_map = new HashMap<String, SoftReference<PopupAsyncTask>>();
	}

	/**
	 * Same as dismissOtherPopup but applies to every key.
	 */
	public void dismissAllPopup() {
		Iterator<Entry<String, SoftReference<PopupAsyncTask>>> iterator = popup_map.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<String, SoftReference<PopupAsyncTask>> entry = iterator.next();
			PopupAsyncTask asyncTask = entry.getValue().get();
			if(asyncTask != null){
				iterator.remove();
				if(!asyncTask.isCancelled()){
					asyncTask.cancel(true);
				}
			}
		}
	}

	public int getAreaHeight() {
		return area_height;
	}

	/**
	 * True while any entry remains, including one whose task has been garbage collected.
	 */
	public boolean hasPopuped(){
		return !popup_map.isEmpty();
	}

	public void setAreaHeight(int area_height) {
		this.area_height = area_height;
	}

	public void setCurrentUid(String currentUid){
		this.currentUid = currentUid;
	}

	/**
	 * Only PostInfoModel and AttendActivityInfoModel are read; any other type leaves model_id
	 * empty and list null, so existing popups are dismissed and nothing new starts.
	 */
	public void showPopup(FrameLayout fl_comment_popup, Object mode, int top, int bottom) {
		String model_id = "";
		int width = 0;
		int height = 0;
		List<CommentModel> list = null;

		if (mode instanceof PostInfoModel) {
			model_id = ((PostInfoModel) mode).getPid();
			width = ((PostInfoModel) mode).getComment_width();
			height = ((PostInfoModel) mode).getComment_height();

			List<PostCommentModel> comment_list = ((PostInfoModel) mode).getCommentModelList();
			if (comment_list != null) {
				list = new ArrayList<CommentModel>();
				for (int i = 0; i < comment_list.size(); i++) {
					CommentModel model = new CommentModel();
					model.setUid(comment_list.get(i).getUid());
					model.setCid(comment_list.get(i).getComid());
					model.setCpic(comment_list.get(i).getUpic());
					model.setCnick(comment_list.get(i).getUnickname());
					model.setCcontent(comment_list.get(i).getCcontent());
					// Type 0 marks post comments; onProgressUpdate attaches the click listener
					// only for this type.
					model.setCtype(0);
					list.add(model);
				}
			}
		} else if (mode instanceof AttendActivityInfoModel) {
			model_id = ((AttendActivityInfoModel) mode).getAttendid();
			width = ((AttendActivityInfoModel) mode).getComment_width();
			height = ((AttendActivityInfoModel) mode).getComment_height();

			List<ActivityCommentModel> comment_list = ((AttendActivityInfoModel) mode).getCommentModelList();
			if (comment_list != null) {
				list = new ArrayList<CommentModel>();
				for (int i = 0; i < comment_list.size(); i++) {
					CommentModel model = new CommentModel();
					model.setUid(comment_list.get(i).getUid());
					model.setCid(comment_list.get(i).getAavcid());
					model.setCpic(comment_list.get(i).getUpic());
					model.setCnick(comment_list.get(i).getUnickname());
					model.setCcontent(comment_list.get(i).getAavccontent());
					// Type 1 marks activity comments, which get no click listener.
					model.setCtype(1);
					list.add(model);
				}
			}
		}

		// Same model still running: keep its rotation, just move its vertical bounds and stop
		// every other popup.
		if(!model_id.equals("") && popup_map.containsKey(model_id)){
			PopupAsyncTask asyncTask = popup_map.get(model_id).get();
			if(asyncTask != null && !asyncTask.isCancelled()){
				asyncTask.setMargin(top, bottom);
				dismissOtherPopup(model_id);
				return;
			}
		}

		// A non-null but empty list still starts a task, whose loop ends at once because 0 < 0 is
		// false; zero width or height starts nothing.
		dismissAllPopup();
		if(height > 0 && width > 0 && list != null){
			PopupAsyncTask asyncTask = new PopupAsyncTask(fl_comment_popup, width, height, list, top, bottom);
			popup_map.put(model_id, new SoftReference<PopupAsyncTask>(asyncTask));
			// The thread pool is used because this loop sleeps forever, and on a serial executor
			// it would block every later task.
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Cycles one comment list through a single reusable bubble view until cancelled.
	 */
	private class PopupAsyncTask extends AsyncTask<Void, Integer, Boolean> {
		private FrameLayout						fl_comment_popup	= null;
		private int								top					= 0;
		private int								bottom				= 0;
		private int								content_width		= 0;
		private int								content_height		= 0;
		private int								min_width			= 0;

		private AnimationSet					animationSet		= null;
		private List<CommentModel>				list				= null;
		private ImageDownloader					mDownloader			= null;
		private Bitmap							defaultHead			= null;

		// 构造方法 初始化动画和头像下载
		public PopupAsyncTask(FrameLayout fl_comment_popup, int content_width, int content_height, List<CommentModel> list, int top, int bottom) {
			this.fl_comment_popup = fl_comment_popup;
			this.list = list;
			this.top = top;
			this.bottom = bottom;
			this.content_width = content_width;
			this.content_height = content_height;

			// Lower bound on the text width, also subtracted when computing its upper bound.
			min_width = ScreenUtils.dip2px(context, 31);

			mDownloader = new ImageDownloader();
			defaultHead = FileUtils.readBitmapByResource(context, R.drawable.ic_head_unknown);

			// Fade in over 0–1000 ms, stay opaque, then fade out over 3000–4000 ms, ending as the
			// 4000 ms sleep between items ends.
			AlphaAnimation alphaAnimation_start = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation_start.setDuration(1000);
			alphaAnimation_start.setFillAfter(true);
			alphaAnimation_start.setInterpolator(new LinearInterpolator());

			AlphaAnimation alphaAnimation_end = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation_end.setStartOffset(3000);
			alphaAnimation_end.setDuration(1000);
			alphaAnimation_end.setFillAfter(true);
			alphaAnimation_end.setInterpolator(new LinearInterpolator());

			animationSet = new AnimationSet(true);
			animationSet.addAnimation(alphaAnimation_start);
			animationSet.addAnimation(alphaAnimation_end);
			animationSet.setFillAfter(true);

			// Shows the bubble when a cycle starts and sets it GONE when it ends, so a faded
			// bubble takes no taps.
			animationSet.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (PopupAsyncTask.this.fl_comment_popup.getChildCount() > 0) {
						PopupAsyncTask.this.fl_comment_popup.getChildAt(0).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (PopupAsyncTask.this.fl_comment_popup.getChildCount() > 0) {
						PopupAsyncTask.this.fl_comment_popup.getChildAt(0).setVisibility(View.GONE);
					}
				}
			});
		}

		/**
		 * Reads the CommentModel that onProgressUpdate stored as the view's tag, so each tap acts
		 * on the comment currently shown.
		 */
		private void setClickListener() {
			fl_comment_popup.getChildAt(0).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CommentModel model = (CommentModel) v.getTag();

					if(currentUid.equals("")){
						// The author is the logged-in user: send the tab-change broadcast with 3
						// rather than opening a profile.
						if(!Util.uid.equals("") && model.getUid().equals(Util.uid)){
							BroadcastUtils.sendChangeMainTabBroadcast(context, 3);
						}else{
							UserCenterActivity.open(context, model.getUid(), model.getCpic(), model.getCnick());
						}
					}else{
						if (!model.getUid().equals(currentUid)) {
							UserCenterActivity.open(context, model.getUid(), model.getCpic(), model.getCnick());
						}
					}
				}
			});
		}

		/**
		 * Sets random left and top margins so the bubble stays inside the container and visible
		 * area; for example, content_width 600 and new_width 200 give x in [0, 400).
		 */
		private void setPopupItemLocation(View content, int new_width, int new_height){
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)content.getLayoutParams();

			int x = 0;
			int y = 0;
			int endY = 0;

			if(content_width != new_width){
				x = random.nextInt(Math.abs(content_width - new_width));
			}

			if(content_height != new_height){
				// Container starts above the visible area. With top −100, bottom 500, area 800,
				// content 600, bubble 100: y=100, endY=600−100=500, so y falls in [100, 500).
				if(top<0){
					y = Math.abs(top);
					if(bottom>area_height){
						endY = area_height + y;
					}else{
						endY = content_height;
					}
				}else if(top==0 && bottom==0){
					if(content_height>area_height){
						y = 0;
						endY = area_height;
					}else{
						y = 0;
						endY = content_height;
					}
				}else{
					// Container runs past the bottom of the visible area, so the range ends
					// area_height − top pixels down.
					if(bottom>area_height){
						y = 0;
						endY = area_height - top;
					}else{
						y = 0;
						endY = content_height;
					}
				}

				if(endY > content_height){
					endY = content_height;
				}

				// Subtracts the bubble height so its bottom edge stays inside the range.
				endY -= new_height;

				// Random.nextInt(0) throws, so an empty range is widened to 10 pixels.
				if(endY == y) {
					endY -= 10;
				}

				y += random.nextInt(Math.abs(endY - y));
			}
			layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;
			content.setLayoutParams(layoutParams);
		}

		@SuppressLint("NewApi")
		private void setPopupView(CommentModel model) {
			RelativeLayout rl_comment_content = (RelativeLayout)fl_comment_popup.getChildAt(0);

			RoundImageView riv_cpictrue = (RoundImageView) rl_comment_content.getChildAt(1);
			riv_cpictrue.invalidate();
			riv_cpictrue.setImageBitmap(defaultHead);
			// The avatar is tagged with the comment id, so a download that finishes after the
			// bubble moved on finds no view and is dropped; context must be an Activity for the
			// cast below.
			riv_cpictrue.setTag(model.getCid());
			mDownloader.imageDownload(model.getCpic(), riv_cpictrue, null, "/WonderShare/userpic/", (Activity) context, new OnImageDownload() {
				@Override
				public void onDownloadSucc(Bitmap bitmap, String imageUrl, String C_Id, byte[] array) {
					RoundImageView riv = (RoundImageView)fl_comment_popup.findViewWithTag(C_Id);
					if(riv != null && bitmap != null){
						riv.setImageBitmap(bitmap);
					}
				}
			});

			TextView comment_content = (TextView)rl_comment_content.getChildAt(0);
			LayoutParams layoutParams = (RelativeLayout.LayoutParams) comment_content.getLayoutParams();

			layoutParams.width = LayoutParams.WRAP_CONTENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;

			comment_content.setMaxHeight(content_height - layoutParams.topMargin - ScreenUtils.dip2px(context, 2));
			comment_content.setMinWidth(min_width);
			// For example, content_width 600, avatar 80, leftMargin 40, min_width 62:
			// (600−80−40−62)×4/5 = 334.
			comment_content.setMaxWidth((content_width - riv_cpictrue.getLayoutParams().width - layoutParams.leftMargin - min_width) * 4 / 5);

			comment_content.setLayoutParams(layoutParams);
			comment_content.setText(model.getCcontent());

			// Measuring with UNSPECIFIED gives the text's size before layout, which the placement
			// step needs right away.
			comment_content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			comment_content.requestLayout();

			LayoutParams content_layoutParams = (RelativeLayout.LayoutParams) comment_content.getLayoutParams();

			int new_width = comment_content.getMeasuredWidth() + content_layoutParams.leftMargin;
			int new_height = comment_content.getMeasuredHeight() + content_layoutParams.topMargin;

			setPopupItemLocation(rl_comment_content, new_width, new_height);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int i = 0;
			// Loops endlessly: 4000 ms after each item and 8000 ms after the last, then i restarts
			// at 0. It stops only on cancellation, and onCancelled then clears the bubble.
			while (i < list.size()) {
				try {
					if (!isCancelled()) {
						publishProgress(i);
						if (i == list.size() - 1) {
							i = -1;
							Thread.sleep(8000);
						} else {
							Thread.sleep(4000);
						}
						i++;
					} else {
						publishProgress(-1);
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			fl_comment_popup.removeAllViews();
			fl_comment_popup.clearAnimation();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == -1) {
				fl_comment_popup.removeAllViews();
				fl_comment_popup.clearAnimation();
			} else {
				if (fl_comment_popup.getChildCount() <= 0) {
					View root = LayoutInflater.from(context).inflate(R.layout.comment_popup, null);
					fl_comment_popup.addView(root);

					// Every item in one list shares a ctype, so checking the first shown item
					// decides it for the whole list.
					if (list.get(values[0]).getCtype() == 0) {
						setClickListener();
					}
				}

				// The tag must be set before the next tap, because the click handler reads it.
				fl_comment_popup.getChildAt(0).setTag(list.get(values[0]));
				setPopupView(list.get(values[0]));
				// Restarting the set gives each comment its own fade-in and fade-out cycle.
				fl_comment_popup.startAnimation(animationSet);
			}
		}

		/**
		 * Used on the reuse path of showPopup; bottom is reduced by 40 dp here, unlike the value
		 * given to the constructor.
		 */
		public void setMargin(int top, int bottom) {
			this.top = top;
			this.bottom = bottom - dp_40;
		}
	}
}
